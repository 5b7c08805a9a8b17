/*
 * Shows the push-message history of one system as an expandable list grouped by day, and lets the
 * user delete one message or all of them. onCreateView reads the system from the arguments, wires
 * the nav-bar buttons and calls fetchPushMessages, whose success handler rebuilds mPushMessages as
 * Sections and installs a new PushHistoryActionAdapter with every group expanded. The editMode
 * flag links the delete/done buttons to the adapter: flipping it and calling notifyDataSetChanged
 * makes each bound row swap its normal layout for its edit layout. Deleting one message posts its
 * id and then refetches; deleting all empties the list and pops the fragment after a short delay.
 */
package gr.jalnero.android.smobile.systems.details;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHistoryFragment extends Fragment implements SystemableFragment {

	private ExpandableListView mTableview;
	private TextView navbar_title;
	private Button mBtnMenu;
	private Button btn_delete_push_all;
	private Button btn_delete_push;
	private Button btn_delete_push_done;
	private PushHistoryActionAdapter mAdapter;
	DrawerActivity mParent;
	private final String TAG = "PushHistoryFragment";
	/**
	 * False shows each row's normal content, true shows the edit content with its delete button;
	 * showHideViews reads it each time a row is bound.
	 */
	private boolean editMode = false;

	private gr.jalnero.android.smobile.logic.System mSystem = null;
	/**
	 * One Section per day, in the order the server returns messages. Each reload or clear assigns
	 * a new list, and the adapter built right after holds that same instance, so a row removal
	 * made through this field changes what the adapter reads.
	 */
	private ArrayList<Section> mPushMessages = new ArrayList<Section>();
	/**
	 * Filled by fetchPushMessages; deleteMessages reads it, so a fetch has to have run first,
	 * which onCreateView ensures.
	 */
	ArrayList<String> channelsRegistered;

	@Override
	public int getSystemId() {
		return -1;
	}

	// called only the first time the fragment is displayed
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a DrawerActivity. The activity indicator shown here is hidden by the
		// fetch handlers.
		mParent = (DrawerActivity) getActivity();
		Utils.actIndShow(mParent);
	}

	// called every time the fragment is displayed
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.push_fragment_history, container, false);
		// Requires a "system" argument; initNavBar and fetchPushMessages both read mSystem, so it
		// must be set before they run.
		mSystem = (gr.jalnero.android.smobile.logic.System) getArguments().getSerializable("system");
		mTableview = (ExpandableListView) root.findViewById(R.id.tableview);
		mTableview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the click, so the groups expanded after each fetch stay
				// open.
				return true; // This way the expander cannot be collapsed
			}
		});

		initNavBar(root);
		fetchPushMessages();

		return root;
	}

	@Override
	public void refreshTitle() { }

	private void initNavBar(View view) {
		navbar_title = (TextView) view.findViewById(R.id.navbar_title);
		navbar_title.setText(mSystem.getName());

		mBtnMenu               = (Button)view.findViewById(R.id.btn_menu);
		mBtnMenu.setVisibility(View.VISIBLE);
		// Both delete buttons start hidden and become visible only when a fetch returns at least
		// one section.
		btn_delete_push_all    = (Button)view.findViewById(R.id.btn_delete_push_all);
		btn_delete_push_all.setVisibility(View.GONE);
		btn_delete_push        = (Button)view.findViewById(R.id.btn_delete_push);
		btn_delete_push.setVisibility(View.GONE);
		btn_delete_push_done   = (Button)view.findViewById(R.id.btn_delete_push_done);
		
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
			}
		});

		btn_delete_push_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog(mParent, mParent.getString(R.string.push_notifs_delete));
			}
		});

		btn_delete_push.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entering edit mode swaps the delete button for the done button and rebinds the
				// rows so each one shows its edit layout.
				editMode = true;
				btn_delete_push.setVisibility(View.GONE);
				btn_delete_push_done.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		});

		btn_delete_push_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editMode = false;
				btn_delete_push_done.setVisibility(View.GONE);
				btn_delete_push.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void fetchPushMessages() {

		// get(0) needs at least one channel. Exactly two channels send both; any other count sends
		// "-1" as channel2, e.g. ["a_event"] gives channel1=a_event, channel2=-1.
		channelsRegistered = mSystem.getAllChannels();
		AsyncHttpClient client = new AsyncHttpClient();

		// userId is null when nothing was ever stored under that key.
		String userId = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("userId", null);
		RequestParams params = new RequestParams();
		params.put("userid", userId);
		params.put("channel1", channelsRegistered.get(0));
		if (channelsRegistered.size() == 2) {
			params.put("channel2", channelsRegistered.get(1));
		}
		else {
			params.put("channel2", "-1");
		}

		Log.e("devlog", params.toString());
		// The success handler expects a JSON array of message objects carrying insdate, message,
		// eid and id.
		client.get("http://push.alarmvendor.example/smobile_get_messages.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
				Log.e("devlog_OneSignal", "onFailure1:" + arg2);
				Utils.actIndHide(mParent);
			}

			// A failure with no body (no connection, timeout) comes here
			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2, JSONObject arg3) {
				super.onFailure(arg0, arg1, arg2, arg3);
				Utils.actIndHide(mParent);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);

				Utils.actIndHide(mParent);

				// a reload replaces the sections instead of appending to them
				mPushMessages = new ArrayList<Section>();

				ArrayList<JSONObject> msgs = null;
				JSONObject eachMsg;
				String date = new String();
				String dateCompare = new String();

				for (int i = 0; i < response.length(); i++) {
					try {
						eachMsg = response.getJSONObject(i);

						// insdate is expected to start with "YYYY-MM-DD"; the three substrings
						// reorder it into "DD/MM/YYYY" for the section title.
						date = eachMsg.getString("insdate").substring(8, 10) + "/" + eachMsg.getString("insdate").substring(5, 7) + "/" + eachMsg.getString("insdate").substring(0, 4);

						// A new Section starts whenever the date differs from the previous
						// message's, so grouping relies on the server's ordering: dates A, A, B
						// give sections A(2) and B(1), while A, B, A would give three sections.
						if (!date.equals(dateCompare)) {
							dateCompare = date;

							msgs = new ArrayList<JSONObject>();

							mPushMessages.add(new Section(date, msgs));
						}
						// msgs is the list already placed inside the current Section, so adding
						// here fills that Section in place.
						msgs.add(eachMsg);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The delete buttons appear only when there is at least one section to delete.
				if (mPushMessages.size() != 0) {
					btn_delete_push_all.setVisibility(View.VISIBLE);
					btn_delete_push.setVisibility(View.VISIBLE);
				}
				else {
					btn_delete_push_all.setVisibility(View.GONE);
					btn_delete_push.setVisibility(View.GONE);
				}

				mAdapter = new PushHistoryActionAdapter(mParent, mPushMessages);
				mTableview.setAdapter(mAdapter);

				// Every group is expanded; together with the consumed group clicks, all days stay
				// open.
				for(int i=0; i < mAdapter.getGroupCount(); i++)
					mTableview.expandGroup(i);

				Utils.actIndHide(mParent);
			}
		});
	}

	static class ChildViewHolder {
		ImageView iconState;
		TextView titleView;
		TextView timeView;
		TextView titleViewOnEdit;
		TextView timeViewOnEdit;
		Button btnDelete;
	}

	/**
	 * Each row layout holds both content_view and content_view_on_edit, and exactly one is visible
	 * depending on editMode. Rows are recycled, so this runs on every bind.
	 */
	private void showHideViews(View convertView) {
		RelativeLayout content_view = (RelativeLayout) convertView.findViewById(R.id.content_view);
		RelativeLayout content_view_on_edit = (RelativeLayout) convertView.findViewById(R.id.content_view_on_edit);

		if (editMode == false) {
			content_view_on_edit.setVisibility(View.GONE);
			content_view.setVisibility(View.VISIBLE);
		}
		else {
			content_view.setVisibility(View.GONE);
			content_view_on_edit.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the list and adapter, hides all three delete buttons, then after 500 ms hides the
	 * indicator and pops this fragment off the back stack. The delayed task runs on the Timer's
	 * own thread.
	 */
	private void clearedPushMessages() {
		mPushMessages = new ArrayList<Section>();

		mAdapter = new PushHistoryActionAdapter(mParent, mPushMessages);
		mTableview.setAdapter(mAdapter);

		btn_delete_push_all.setVisibility(View.GONE);
		btn_delete_push_done.setVisibility(View.GONE);
		btn_delete_push.setVisibility(View.GONE);

		new Timer().schedule(
				new TimerTask() {
					@Override
					public void run() {
						Utils.actIndHide(mParent);
						mParent.getSupportFragmentManager().popBackStack();
					}
				},
				500
		);
	}

	private String dateFormatDate(Date d) {
		// Date.getYear counts from 1900 and getMonth is 0-based, matching GregorianCalendar's
		// month argument.
		Calendar c = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the weekday array from
		// 0; MONTH is 0-based, so 1 is added. The result reads "Weekday d/M/yyyy" without zero
		// padding.
		return getActivity().getResources().getString(Utils.DAYS_OF_THE_WEEK[c.get(Calendar.DAY_OF_WEEK) - 1]) + " " + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(c.get(Calendar.MONTH) + 1) + "/" + String.valueOf(c.get(Calendar.YEAR));
	}

	private String dateFormatTime(Date d) {
		// Gives HH:mm, e.g. hours 9 and minutes 5 become "09:05".
		return stuffDateWithZeros(d.getHours()) + ":" + stuffDateWithZeros(d.getMinutes());
	}

	private String stuffDateWithZeros(int i) {
		// Only values below 10 get a leading zero; two-digit values pass through unchanged.
		if( i < 10)
			return "0" + String.valueOf(i);
		else
			return String.valueOf(i);
	}

	/* Prompt an alert-dialog for deleting all push messages */
	private void alertDialog(final Context mContext, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.dialog_delete_system_multiple, null);

		TextView messageTextView = (TextView) layout.findViewById(R.id.message);
		messageTextView.setTypeface(Utils.TYPEFACE.Bold(mContext));
		messageTextView.setText(message);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		// Not cancelable, so only the cancel and continue buttons close the dialog.
		dialog.setCancelable(false);
		dialog.show();

		Button btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
		Button btn_continue = (Button) layout.findViewById(R.id.btn_continue);

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Without a network connection, a no-connection alert is shown and nothing is
				// sent.
				if(Utils.isNetworkOnline(mContext)) {
					mParent.runOnUiThread(new Runnable() {
						public void run() {
							deleteMessages();
						}
					});
				}
				else {
					Utils.alertNoTitle(mParent, mParent.getString(R.string.systems_no_connection), true);
				}
			}
		});
	}
	/**
	 * Clears every message of the user's first channel on the server, and in both handlers empties
	 * the local list and leaves the screen through clearedPushMessages.
	 */
	private void deleteMessages() {
		AsyncHttpClient client = new AsyncHttpClient();

		String userId = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("userId", null);
		RequestParams params = new RequestParams();
		params.put("userid", userId);
		// The suffixes are stripped to get the base channel name, e.g. "x_event" or "x_action"
		// becomes "x".
		params.put("channel", channelsRegistered.get(0).replace("_event", "").replace("_action", ""));

		client.post("http://push.alarmvendor.example/smobile_del_messages.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);
				Log.e("devlog_Nok", response);

				mPushMessages = new ArrayList<Section>();

				mAdapter = new PushHistoryActionAdapter(mParent, mPushMessages);
				mTableview.setAdapter(mAdapter);

				clearedPushMessages();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				Log.e("devlog_ok", response);

				mPushMessages = new ArrayList<Section>();

				mAdapter = new PushHistoryActionAdapter(mParent, mPushMessages);
				mTableview.setAdapter(mAdapter);

				clearedPushMessages();
			}
		});
	}
	/**
	 * Deletes one message by id; both outcomes refetch the whole list, so the screen is rebuilt
	 * from the server's state.
	 */
	private void deleteAMessage(String msgId) {
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("id", msgId);

		client.post("http://push.alarmvendor.example/smobile_del_a_message.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				super.onFailure(statusCode, headers, response, throwable);

				// Refetching after a failure brings back a row the delete button had already
				// removed locally.
				fetchPushMessages();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				Log.e("devlog_ok", response);

				fetchPushMessages();
			}
		});
	}

	/* class PushHistoryActionAdapter */
	private class PushHistoryActionAdapter extends BaseExpandableListAdapter {

		private final Context context;
		private ArrayList<String> valuesHeader;
		private ArrayList<Section> values;
		private LayoutInflater inflater;

		public PushHistoryActionAdapter(Context context, ArrayList<Section> values) {

			this.context = context;
			inflater = (LayoutInflater)  this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.valuesHeader = new ArrayList<String>();

			for (Section section : values) {
				valuesHeader.add(section.getSectionTitle());
			}

			this.values = values;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return values.get(groupPosition).getMsgs().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Rows are recycled: a view is inflated only when convertView is null, and every bind
		 * resets texts, icon, listener and visibility.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.push_fragment_history_row, parent, false);
			}

			ImageView iconState = (ImageView)convertView.findViewById(R.id.icon_state);
			TextView titleView = (TextView)convertView.findViewById(R.id.lbl_title);
			TextView timeView = (TextView)convertView.findViewById(R.id.lbl_time);
			TextView titleViewOnEdit = (TextView)convertView.findViewById(R.id.lbl_title_on_edit);
			TextView timeViewOnEdit = (TextView)convertView.findViewById(R.id.lbl_time_on_edit);
			Button  btnDelete = (Button)convertView.findViewById(R.id.btn_delete);

			// The listener is replaced on each bind with that bind's positions, so a recycled row
			// deletes the message it currently shows. The row is removed from the Section list
			// before the request; the indicator shown here is hidden by the refetch.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					JSONObject dataToDelete = mPushMessages.get(groupPosition).getMsgs().remove(childPosition);

					try {
						Utils.actIndShow(mParent);
						deleteAMessage(dataToDelete.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			titleView.setTypeface(Utils.TYPEFACE.Bold(context));
			timeView.setTypeface(Utils.TYPEFACE.Normal(context));

			titleViewOnEdit.setTypeface(Utils.TYPEFACE.Bold(context));
			timeViewOnEdit.setTypeface(Utils.TYPEFACE.Normal(context));

			JSONObject mPush = null;

			try {
				mPush = (JSONObject) getChild(groupPosition, childPosition);
				String title = mPush.getString("message");
				// Everything from index 10 onward, i.e. the time part after the date, including
				// the separator before it.
				String time = mPush.getString("insdate").substring(10);
				String eid = mPush.getString("eid");

				titleView.setText(title);
				timeView.setText(time);

				titleViewOnEdit.setText(title);
				timeViewOnEdit.setText(time);

				// The drawable is looked up by name, "icon" plus getIcon's result, e.g. eid 997
				// gives "icon997".
				iconState.setImageResource( eid != null ?
						getResources().getIdentifier("icon" + getIcon(Integer.valueOf(eid)), "drawable", mParent.getPackageName()) :
						getResources().getIdentifier("icon_default", "drawable", mParent.getPackageName())
				);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Show-Hide delete buttons/titles
			showHideViews(convertView);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return values.get(groupPosition).getMsgs().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return valuesHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return valuesHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.partition_fragment_history_section, null);
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.headerTitle);
			lblListHeader.setTypeface(Utils.TYPEFACE.Bold(mParent));
			lblListHeader.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift after a delete, so they are not stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable; deletion goes only through each row's delete button.
			return false;
		}

		/**
		 * eid 996 to 999 map to themselves, any other value above 900 maps to 0, e.g. 950 gives
		 * "icon0"; values of 900 or less index Utils.HISTORY_ICONS directly.
		 */
		private int getIcon(int eid) {
			if (eid > 900) {
				switch (eid) {

					case 996:
					case 997:
					case 998:
					case 999:
						return eid;
					default:
						return 0;
				}
			} else {
				return Utils.HISTORY_ICONS[eid];
			}
		}

	}// class PushHistoryActionAdapter

	/**
	 * One day's title plus the message objects received for that day; the msgs list is shared by
	 * reference with the adapter and the fetch loop.
	 */
	class Section {

		private String  sectionTitle="";

		private ArrayList<JSONObject> msgs;

		public Section(String sectionTitle,ArrayList<JSONObject> msgs) {
			this.sectionTitle=sectionTitle;
			this.msgs=msgs;
		}

		public String getSectionTitle() {
			return sectionTitle;
		}

		public void setSectionTitle(String sectionTitle) {
			this.sectionTitle = sectionTitle;
		}

		public ArrayList<JSONObject> getMsgs() {
			return msgs;
		}

		public void setMsgs(ArrayList<JSONObject> msgs) {
			this.msgs = msgs;
		}

	} // class Section
}
