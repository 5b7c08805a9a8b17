/*
 * Stand-in for the drag-sort-listview library's controller (see DragSortListView): a touch
 * listener that starts a drag when a row is pressed on its drag handle and, when the finger is
 * lifted, drops the row at the position under it.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

	public static final int ON_DOWN = 0;

	private final DragSortListView mDslv;
	private int mDragHandleId;
	private boolean mSortEnabled = true;
	private int mDragFrom = AdapterView.INVALID_POSITION;

	public DragSortController(DragSortListView dslv) {
		mDslv = dslv;
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setDragInitMode(int mode) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragFrom = AdapterView.INVALID_POSITION;
			if (mSortEnabled && mDslv.isDragEnabled() && onDragHandle(x, y)) {
				mDragFrom = mDslv.pointToPosition(x, y);
			}
			return mDragFrom != AdapterView.INVALID_POSITION;
		case MotionEvent.ACTION_MOVE:
			return mDragFrom != AdapterView.INVALID_POSITION;
		case MotionEvent.ACTION_UP:
			if (mDragFrom == AdapterView.INVALID_POSITION) {
				return false;
			}
			int to = mDslv.pointToPosition(x, y);
			if (to == AdapterView.INVALID_POSITION) {
				// Above the first row or below the last one
				to = y < 0 ? 0 : mDslv.getCount() - 1;
			}
			int from = mDragFrom;
			mDragFrom = AdapterView.INVALID_POSITION;
			mDslv.drop(from, to);
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragFrom = AdapterView.INVALID_POSITION;
			return false;
		}
		return false;
	}

	private boolean onDragHandle(int x, int y) {
		int position = mDslv.pointToPosition(x, y);
		if (position == AdapterView.INVALID_POSITION) {
			return false;
		}
		View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragHandleId);
		if (handle == null || !handle.isShown()) {
			return false;
		}
		Rect hit = new Rect();
		handle.getHitRect(hit);
		// The handle's rectangle in list coordinates
		for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent()) {
			hit.offset(p.getLeft(), p.getTop());
		}
		hit.offset(row.getLeft(), row.getTop());
		return hit.contains(x, y);
	}
}
