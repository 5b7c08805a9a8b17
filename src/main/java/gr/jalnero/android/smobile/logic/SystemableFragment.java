/*
 * Contract for a screen tied to one system: refresh its title and report that system's id.
 */
package gr.jalnero.android.smobile.logic;

public interface SystemableFragment {
	public void refreshTitle();
	public int getSystemId();
}
