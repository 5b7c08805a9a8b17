/*
 * Wraps a drag-sortable list of the stored systems in a frame that turns a downward pull, made
 * while the list is scrolled to its top, into a call to the refresh listener. The inner list keeps
 * one flat item list of mixed types (systems, partitions, push history entries and option rows)
 * and rebuilds it from the database on every refresh. Edit mode hides partitions and history
 * entries, shows drag handles and delete buttons, and turns the pull gesture off. The status
 * refresh asks each system's panel over a socket, decodes and stores its partitions' states, then
 * rebuilds the list on the UI thread. setUp must run before either refresh method, because it
 * creates the database handle and the option rows they use.
 */
package gr.jalnero.android.smobile.systems;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.BitUtils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.IxionCallback;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.logic.SystemsOptions;
import gr.jalnero.android.smobile.login.PasswordChangeActivity;
import gr.jalnero.android.smobile.systems.details.PushHistoryFragment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The drawer: a pull-to-refresh container around the list of the stored systems, each followed by
 * its partitions and its push history entry, then the options (add, edit, change password).
 */
public class DrawerList extends FrameLayout {

	/**
	 * Called from onTouchEvent once a pull is released far enough down.
	 */
	public interface onListRefreshListener {
		public void Refresh(DrawerList view);
	}

	public interface onListLoadMoreListener {
		public void LoadMore(DrawerList view);
	}

	/**
	 * Implemented by SystemsListView; setUp has to come first, since the other two methods read
	 * what it creates.
	 */
	public interface ListControl {
		public void setUp(DrawerActivity activity, DrawerLayout drawerLayout, DrawerList drawerList);
		public void refreshSystemsFromDb();
		public void tablepullingRefresh();
	}

	private final SystemsListView mListView;
	private onListRefreshListener mRefreshListener;
	private onListLoadMoreListener mLoadMoreListener;
	/**
	 * Minimum downward distance between the press and the release that starts a refresh; it stays
	 * 0 until set.
	 */
	private int mDragLength;
	private float mDownY;
	/**
	 * True while the current gesture is a downward pull taken from the list.
	 */
	private boolean mPulling;

	public DrawerList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mListView = new SystemsListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public DragSortListView getListView() { return mListView; }

	public void setOnListRefreshListener(onListRefreshListener listener) { mRefreshListener = listener; }
	public void setOnListLoadMoreListener(onListLoadMoreListener listener) { mLoadMoreListener = listener; }
	public void setDragLength(int length) { mDragLength = length; }

	/**
	 * An empty list counts as being at the top; otherwise row 0 must be the first visible row and
	 * must not be scrolled above the frame.
	 */
	private boolean listAtTop() {
		return mListView.getChildCount() == 0
				|| (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In edit mode every touch goes straight to the list, so drag sorting works and no pull
		// can start.
		if (mListView.editMode) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on the press leaves the list its normal tap and scroll handling
			// unless a later move is taken.
			mDownY = ev.getY();
			mPulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// For example, a press at y=100 and a move to y=130 with the list at its top returns
			// true, and from then on this frame's onTouchEvent gets the gesture instead of the
			// list.
			mPulling = ev.getY() > mDownY && listAtTop();
			return mPulling;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPulling) {
			mPulling = false;
			// With a drag length of 200, a press at 100 and a release at 320 (220 pixels)
			// refreshes, while a release at 250 does not.
			if (ev.getY() - mDownY >= mDragLength && mRefreshListener != null) {
				mRefreshListener.Refresh(this);
			}
		}
		return true;
	}

	/** The entry under a system that opens its push messages. */
	private static class PushHistoryEntry {
		final gr.jalnero.android.smobile.logic.System system;

		PushHistoryEntry(gr.jalnero.android.smobile.logic.System system) { this.system = system; }
	}

	private class SystemsListView extends DragSortListView implements ListControl {
		private DrawerActivity mActivity;
		private DrawerLayout mDrawerLayout;
		private Database db;
		private SystemsOptions mData;
		/**
		 * Backs the adapter, so a click position indexes it directly: each system, then (outside
		 * edit mode) its partitions and a history entry, and finally the three option rows.
		 */
		private final ArrayList<Object> mItems = new ArrayList<Object>();
		/**
		 * Holds indexes into the systems list, the row_index passed to ServerCommunication, not
		 * positions in mItems.
		 */
		private final HashSet<Integer> mDisabledRows = new HashSet<Integer>();
		private final DrawerAdapter mAdapter = new DrawerAdapter();
		/**
		 * Package-visible so the enclosing frame can check it before taking a touch.
		 */
		boolean editMode = false;

		SystemsListView(Context context) {
			super(context, null);
		}

		@Override
		public void setUp(DrawerActivity activity, DrawerLayout drawerLayout, DrawerList drawerList) {
			mActivity = activity;
			mDrawerLayout = drawerLayout;
			db = Database.getInstance(activity);

			// onEntrySelected finds add and edit through DrawerActivity constants minus one, so
			// those constants must match the positions used here.
			View[] options = new View[3];
			options[0] = optionView(R.string.drawer_add_system);
			options[1] = optionView(R.string.drawer_edit);
			options[2] = optionView(R.string.navbar_change_pass);
			mData = new SystemsOptions(db.db_get_systems(), options);

			setAdapter(mAdapter);
			DragSortController controller = new DragSortController(this);
			controller.setDragHandleId(R.id.grabber);
			controller.setSortEnabled(true);
			controller.setDragInitMode(DragSortController.ON_DOWN);
			setFloatViewManager(controller);
			setOnTouchListener(controller);
			setDragEnabled(true);
			setDropListener(new DropListener() {
				@Override
				public void drop(int from, int to) {
					// Drag handles exist only in edit mode, where systems fill the first positions
					// of mItems, so list positions equal system indexes; a drop onto an option row
					// fails the size check. With [A, B, C], drop(0, 2) gives [B, C, A] and stores
					// their ids in that order.
					ArrayList<gr.jalnero.android.smobile.logic.System> systems = mData.getSystem();
					if (from == to || to >= systems.size()) return;
					systems.add(to, systems.remove(from));
					int[] order = new int[systems.size()];
					for (int i = 0; i < order.length; i++) order[i] = systems.get(i).getId();
					db.db_update_systems_ordering(order);
					// Rebuilds from the stored order, so the list shows what was written.
					refreshSystemsFromDb();
				}
			});
			setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onEntrySelected(mItems.get(position));
				}
			});
			refreshSystemsFromDb();
		}

		private View optionView(int text) {
			// Inflated against this list but not attached, so the row gets the list's layout
			// params and the adapter can add it later.
			View row = LayoutInflater.from(getContext()).inflate(R.layout.drawer_row, this, false);
			((TextView) row.findViewById(R.id.lbl_title)).setText(text);
			return row;
		}

		@Override
		public void refreshSystemsFromDb() {
			// The systems, with their partitions and states, are read again each time, so stored
			// changes show up.
			mData.setSystem(db.db_get_systems());
			mItems.clear();
			for (gr.jalnero.android.smobile.logic.System system : mData.getSystem()) {
				mItems.add(system);
				if (!editMode) {
					mItems.addAll(system.getPartitions());
					mItems.add(new PushHistoryEntry(system));
				}
			}
			// The same option View instances are appended on every rebuild, which lets
			// onEntrySelected compare them by identity; after them, the edit option's label is set
			// from the current mode.
			for (View option : mData.getOptions()) mItems.add(option);
			((TextView) mData.getOptions()[DrawerActivity.OPTION_EDIT - 1].findViewById(R.id.lbl_title))
					.setText(editMode ? R.string.drawer_edit_done : R.string.drawer_edit);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Asks each system's panel for its status, stores its partitions' states and redraws the
		 * list. A system whose panel can't be reached has its row disabled.
		 */
		@Override
		public void tablepullingRefresh() {
			// Cleared first so that a panel reachable again gets its row back; rows are disabled
			// again only through func_disable_row.
			mDisabledRows.clear();
			ArrayList<gr.jalnero.android.smobile.logic.System> systems = mData.getSystem();
			for (int i = 0; i < systems.size(); i++) {
				final gr.jalnero.android.smobile.logic.System system = systems.get(i);
				// The loop index i is passed as the row index and comes back in func_disable_row.
				ServerCommunication server = new ServerCommunication(mActivity, system.getName(),
						system.getIp(), system.getPort(), system.getCode(), i, false);
				server.setOnResultsListener(new IxionCallback() {
					@Override
					public void onResultCallback(InputStreamReader in, PrintWriter out, Socket socket, String cmd,
							String name, String ip, String port, String code, int row_index) {
						readStatus(in, out, socket, system, code);
					}

					@Override
					public void func_disable_row(final int row_index) {
						// The disabled set and the adapter are changed on the UI thread.
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								mDisabledRows.add(row_index);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				server.execute("status");
			}
		}

		private void readStatus(InputStreamReader in, PrintWriter out, Socket socket,
				gr.jalnero.android.smobile.logic.System system, String code) {
			// A new buffer is taken after each read because new String(buffer) uses the whole
			// array; trim drops the trailing zero chars, but characters left over from a longer
			// earlier read would stay.
			char[] buffer = new char[1024];
			try {
				while (in.read(buffer, 0, buffer.length) != -1) {
					String data = new String(buffer).trim();
					buffer = new char[1024];
					// ERROR ends the exchange, ID is answered with the current time and the
					// system's unique number, a Version line with OK is answered with the code,
					// and a PARMASK reply carries the status table, whose states are stored before
					// the loop ends.
					if (data.contains("ERROR:")) {
						break;
					} else if (data.contains("ID:")) {
						out.println(Utils.getNow() + "," + system.getUniqueNum());
					} else if (data.contains("Version") && data.contains("OK")) {
						out.println("code=" + code);
					} else if (data.contains("PARMASK")) {
						StatusTable.createStatusTable(data);
						storeStates(system, BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX")));
						break;
					}
				}
				// The socket is closed after a break or at end of stream; an IOException skips the
				// close, but the redraw below is still posted.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					refreshSystemsFromDb();
				}
			});
		}

		/** Field XY of each partition: X & 2 is the alarm, Y the arming (0-1 off, 4-5 and A-F stay). */
		private void storeStates(gr.jalnero.android.smobile.logic.System system, String[] states) {
			// Entry i belongs to partition number i+1; entries equal to "0" are skipped and keep
			// their stored state.
			for (int i = 0; i < states.length; i++) {
				if (states[i].equals("0")) continue;
				int x = Character.digit(states[i].charAt(0), 16);
				int y = Character.digit(states[i].charAt(1), 16);
				// Worked values: "20" has x=2 and gives alarm; "01" gives disarmed; "0A" has y=10
				// and gives stay armed; "03" gives armed.
				int state = (x & 2) != 0 ? R.string.alarm
						: y <= 1 ? R.string.disarmed
						: (y == 4 || y == 5 || y >= 10) ? R.string.stay_armed : R.string.armed;
				db.db_update_partition_state(i + 1, system.getId(), mActivity.getString(state));
			}
		}

		private void onEntrySelected(Object entry) {
			View[] options = mData.getOptions();
			// Options are matched by identity first, and the edit-mode System branch must come
			// before the plain System branch, or a tap in edit mode would open the system instead
			// of its settings.
			if (entry == options[DrawerActivity.OPTION_ADD - 1]) {
				mActivity.startActivityForResult(new Intent(mActivity, SystemSettingsActivity.class),
						DrawerActivity.EDITED_CONNECTION);
			} else if (entry == options[DrawerActivity.OPTION_EDIT - 1]) {
				editMode = !editMode;
				refreshSystemsFromDb();
			} else if (entry == options[2]) {
				mActivity.startActivity(new Intent(mActivity, PasswordChangeActivity.class));
			} else if (entry instanceof gr.jalnero.android.smobile.logic.System && editMode) {
				Intent intent = new Intent(mActivity, SystemSettingsActivity.class);
				intent.putExtra("system", (gr.jalnero.android.smobile.logic.System) entry);
				mActivity.startActivityForResult(intent, DrawerActivity.EDITED_NAME);
			} else if (entry instanceof gr.jalnero.android.smobile.logic.System) {
				// Outside edit mode a tapped system becomes the default one and is opened.
				Utils.setDefaultSystem(mActivity, ((gr.jalnero.android.smobile.logic.System) entry).getId());
				mActivity.openDefaultSystem();
				mDrawerLayout.closeDrawer(DrawerList.this);
			} else if (entry instanceof Partition) {
				Partition partition = (Partition) entry;
				Bundle args = new Bundle();
				// A Partition carries only its system's id, so the system is loaded from the
				// database; the partition's position in mItems goes along.
				args.putSerializable("system", db.db_get_system_by_id(partition.getSystemId()));
				args.putSerializable("partition", partition);
				mActivity.onPartitionSelected(args, mItems.indexOf(entry));
				mDrawerLayout.closeDrawer(DrawerList.this);
			} else if (entry instanceof PushHistoryEntry) {
				PushHistoryFragment fragment = new PushHistoryFragment();
				Bundle args = new Bundle();
				args.putSerializable("system", ((PushHistoryEntry) entry).system);
				fragment.setArguments(args);
				// The history screen replaces the main content and goes on the back stack, so Back
				// returns to the previous screen.
				mActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.main_content, fragment).addToBackStack(null).commit();
				mDrawerLayout.closeDrawer(DrawerList.this);
			}
		}

		private void confirmDelete(final gr.jalnero.android.smobile.logic.System system) {
			View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_delete_system_multiple, null);
			((TextView) layout.findViewById(R.id.message)).setText(mActivity.getString(R.string.drawer_delete_system, system.getName()));
			final AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(layout).create();
			// Not cancelable, so only the two buttons close it.
			dialog.setCancelable(false);
			dialog.show();
			layout.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			layout.findViewById(R.id.btn_continue).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The deleted system stops being the default (-1), and if the shown screen
					// belongs to it, the whole back stack is popped so none of its screens stay
					// reachable.
					db.db_delete_system(system.getId());
					Utils.removeSystem(mActivity.getApplicationContext(), Utils.CHANNEL_PREFIX + system.getUniqueNum());
					if (Utils.getDefaultSystem(mActivity) == system.getId()) {
						Utils.setDefaultSystem(mActivity, -1);
					}
					FragmentManager fm = mActivity.getSupportFragmentManager();
					SystemableFragment shown = (SystemableFragment) fm.findFragmentById(R.id.main_content);
					if (shown != null && shown.getSystemId() == system.getId()) {
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					refreshSystemsFromDb();
				}
			});
		}

		private class DrawerAdapter extends BaseAdapter {
			@Override
			public int getCount() { return mItems.size(); }

			@Override
			public Object getItem(int position) { return mItems.get(position); }

			@Override
			public long getItemId(int position) { return position; }

			@Override
			public boolean isEnabled(int position) {
				// Only system rows can be disabled; partitions, history entries and options are
				// not in the systems list, so indexOf gives -1 and they stay enabled. With {1}
				// disabled, the second system's row is greyed.
				int index = mData.getSystem().indexOf(mItems.get(position));
				return index == -1 || !mDisabledRows.contains(index);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Object item = mItems.get(position);
				// Option rows are returned as they are; every other row is inflated anew, and
				// convertView is never reused.
				if (item instanceof View) return (View) item;

				View row = LayoutInflater.from(getContext()).inflate(R.layout.drawer_row, parent, false);
				TextView title = (TextView) row.findViewById(R.id.lbl_title);
				TextView state = (TextView) row.findViewById(R.id.lbl_state);
				if (item instanceof gr.jalnero.android.smobile.logic.System) {
					final gr.jalnero.android.smobile.logic.System system = (gr.jalnero.android.smobile.logic.System) item;
					title.setTypeface(Utils.TYPEFACE.Bold(getContext()));
					title.setText(system.getName());
					// A system whose panel could not be reached is drawn at 40% opacity.
					row.setAlpha(isEnabled(position) ? 1f : 0.4f);
					if (editMode) {
						row.findViewById(R.id.grabber).setVisibility(VISIBLE);
						Button delete = (Button) row.findViewById(R.id.btn_delete);
						delete.setVisibility(VISIBLE);
						delete.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								confirmDelete(system);
							}
						});
					}
				} else if (item instanceof Partition) {
					title.setText(((Partition) item).getName());
					state.setText(((Partition) item).getState());
				} else {
					// The only remaining item type is the push history entry.
					title.setText(R.string.drawer_push_history);
				}
				return row;
			}
		}
	}
}
