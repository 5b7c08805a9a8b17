/*
 * Stand-in for the drag-sort-listview library (com.mobeta.android.dslv, not served by any
 * registry here): a ListView whose rows are reordered by dragging a row's grabber. Only the
 * members the app calls; the dragged row does not float under the finger.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		public void drop(int from, int to);
	}

	private DropListener mDropListener;
	private boolean mDragEnabled = true;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFloatViewManager(DragSortController manager) {
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return mDragEnabled;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	/**
	 * Called by the controller when a drag ends; positions are adapter positions.
	 */
	void drop(int from, int to) {
		if (mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}
}
