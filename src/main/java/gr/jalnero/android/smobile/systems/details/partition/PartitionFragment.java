/*
 * Base for the partition pages; the pager calls showView when a page is selected.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.support.v4.app.Fragment;

abstract public class PartitionFragment extends Fragment {

	public abstract void showView();
	public abstract void focusView();
	
}
