/*
 * Shows a partition's history as two expandable lists, events and actions, with rows grouped under
 * date headers, fetched page by page from the system over a socket. refreshEvents/refreshActions
 * request the page that starts at a running row index, while searchEvents/searchActions request
 * the rows of a date chosen with the plus/minus picker. Each request builds a ServerCommunication
 * whose callback runs readEventsCallback or readActionsCallback. These answer the login handshake,
 * collect data lines into events_bulk_result and, at an end or more marker, call parseEvents,
 * which appends rows to mEvents/mActions. Finished pages are shown by building a new
 * HistoryAdapter on the UI thread. Indexes and maps keep growing across pages until reset() clears
 * them, so reset() runs before every fresh listing or search.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.IxionCallback;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class HistoryFragment extends PartitionFragment implements SystemableFragment {

	private static final String TAG = "HistoryFragment";
	
	//Constants
	static final int MIN_YEAR = 1970;
	/**
	 * Date picker bounds; years therefore holds 2050 - 1970 + 1 = 81 entries.
	 */
	static final int MAX_YEAR = 2050;
	static final int MIN_DAY = 1;
	static final int MAX_DAY = 31;
	static final int MIN_MONTH = 1;
	static final int MAX_MONTH = 12;
	
	
	// Events
	private HistoryAdapter mAdapterEvents;
	private ExpandableListView mTableviewEvents;
	// Actions
	private HistoryAdapter mAdapterActions;
	private ExpandableListView mTableviewActions;

	// General
	LinkedHashMap<String, ArrayList<HistoryObject>> mEvents;
	/**
	 * Keyed by the header text from toDateString; LinkedHashMap keeps the groups in arrival order,
	 * which HistoryAdapter copies into its header list.
	 */
	LinkedHashMap<String, ArrayList<HistoryObject>> mActions;
	private DrawerActivity mParent;
	Button mBtnMenu;
	ServerCommunication mServer;
	Database db;
	RelativeLayout view_no_data;
	private Button btn_filter_events, btn_filter_actions;
	LinearLayout filters_view;
	Button btn_refresh, btn_search;

	// Search view
	LinearLayout pick_date_view_container;
	Button btn_plus_day, btn_plus_month, btn_plus_year;
	TextView lbl_day, lbl_month, lbl_year;
	Button btn_minus_day, btn_minus_month, btn_minus_year;
	Button btn_do_search;
	Button btnLoadMoreEvents, btnLoadMoreActions;
	/**
	 * Positions in days/months/years of the values shown in lbl_day/lbl_month/lbl_year; the
	 * plus/minus handlers wrap them at both ends.
	 */
	int cur_day_index, cur_month_index, cur_year_index;
	View nodata1, nodata2;
	/**
	 * Raw data lines, each ending in CRLF, appended by both readers and cleared by parseEvents
	 * once parsed.
	 */
	String events_bulk_result;
	int events_index_overall = 0;
	int events_index = 0;
	/**
	 * The next row number to request; it starts at 1, and parseEvents adds one per parsed row, so
	 * after a first page of 10 rows "More" asks from 11.
	 */
	int events_index_from = 1;
	int actions_index_overall = 0;
	int actions_index = 0;
	int actions_index_from = 1;
	/**
	 * Group count after the previous page, used to offset the scroll position so that headers
	 * already above the new rows are counted.
	 */
	int mPreviousEventsGroupsCount = 0;
	int mPreviousActionsGroupsCount = 0;
	FrameLayout footerViewEvents, footerViewActions;
	/**
	 * Set when the server sends #EventsEnd#; reset() clears it.
	 */
	boolean endEventsReached = false;
	boolean endActionsReached = false;
	/**
	 * The filter buttons load a list only while its flag is still true, so switching back to a
	 * list keeps the pages already fetched until reset() sets the flags true again.
	 */
	boolean eventsFirstTime = true;
	boolean actionsFirstTime = true;
	boolean eventsSearchFirstTime = true;
	boolean actionsSearchFirstTime = true;
	/**
	 * Filled with 1..31, 1..12 and 1970..2050 by populateDates.
	 */
	int[] days = new int[MAX_DAY];
	int[] months = new int[MAX_MONTH];
	int[] years = new int[MAX_YEAR - MIN_YEAR + 1];
	/**
	 * The current date group and its header; a new group starts only when a row's date differs
	 * from the previous one, and this carries across pages until reset().
	 */
	ArrayList<HistoryObject> section_events = new ArrayList<HistoryObject>();
	String prev_section_events = new String();
	ArrayList<HistoryObject> section_actions = new ArrayList<HistoryObject>();
	String prev_section_actions = new String();
	/**
	 * True after a date search: the filter buttons then search the picked date instead of paging,
	 * until reset() clears it.
	 */
	boolean searchMode = false;

	private gr.jalnero.android.smobile.logic.System mSystem=null;
	private Partition mPartition = null;
	private boolean created=false;
	/**
	 * showView loads data only when created is true and this number matches
	 * PartitionDetailsFragment.curFragment.
	 */
	private int frNum=2;
	@Override
	public void onPause() {
		super.onPause();
		created = false;
	}
	
	/**
	 * Fresh maps are made here, so the adapters set below start with zero groups and the expand
	 * loops do nothing until data arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (DrawerActivity)getActivity();
		mEvents = new LinkedHashMap<String, ArrayList<HistoryObject>>();
		mActions = new LinkedHashMap<String, ArrayList<HistoryObject>>();

		View view = inflater.inflate(R.layout.partition_fragment_history, container, false);
		db = Database.getInstance(mParent);

		Bundle bundle = getArguments();
		// The arguments must carry the serializable "system" and "partition" entries; every
		// request reads name, address, port and code from them.
		mSystem = (gr.jalnero.android.smobile.logic.System) bundle.getSerializable("system");
		mPartition = (Partition) bundle.getSerializable("partition");

		filters_view = (LinearLayout) view.findViewById(R.id.filters_view);
		btn_filter_events = (Button) view.findViewById(R.id.btn_filter_events);
		btn_filter_actions = (Button) view.findViewById(R.id.btn_filter_actions);
		view_no_data = (RelativeLayout) view.findViewById(R.id.view_no_data);

		pick_date_view_container = (LinearLayout) view.findViewById(R.id.pick_date_view_container);
		btn_plus_day = (Button) view.findViewById(R.id.btn_plus_day);
		btn_plus_month = (Button) view.findViewById(R.id.btn_plus_month);
		btn_plus_year = (Button) view.findViewById(R.id.btn_plus_year);
		lbl_day = (TextView) view.findViewById(R.id.lbl_day);
		lbl_month = (TextView) view.findViewById(R.id.lbl_month);
		lbl_year = (TextView) view.findViewById(R.id.lbl_year);
		btn_minus_day = (Button) view.findViewById(R.id.btn_minus_day);
		btn_minus_month = (Button) view.findViewById(R.id.btn_minus_month);
		btn_minus_year = (Button) view.findViewById(R.id.btn_minus_year);
		btn_do_search = (Button) view.findViewById(R.id.btn_do_search);
		TextView lbl_instruction = (TextView) view.findViewById(R.id.lbl_instruction);

		btn_filter_events.setTypeface(Utils.TYPEFACE.Bold(mParent));
		btn_filter_actions.setTypeface(Utils.TYPEFACE.Bold(mParent));
		lbl_instruction.setTypeface(Utils.TYPEFACE.Bold(mParent));

		// Must come after the lbl_* views are found, because it writes today's date into them.
		populateDates();

		//EVENTS
		mTableviewEvents = (ExpandableListView) view.findViewById(R.id.tableview_events);
		mTableviewEvents.setEmptyView(view_no_data);
		// The "More" button is not part of the layout; the readers place it inside the footer
		// frame once a page has been shown.
		btnLoadMoreEvents = new Button(mParent);
		btnLoadMoreEvents.setText(R.string.more);
		btnLoadMoreEvents.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						refreshEvents();

					}
				}
				);

		// The footer frame is added before setAdapter and stays in place; only the button inside
		// it is swapped in and out.
		footerViewEvents = new FrameLayout(mParent);
		mTableviewEvents.addFooterView(footerViewEvents);

		mAdapterEvents = new HistoryAdapter(mParent, mEvents);
		mTableviewEvents.setAdapter(mAdapterEvents);
		for(int i=0; i < mAdapterEvents.getGroupCount(); i++)
			mTableviewEvents.expandGroup(i);

		// Returning true consumes group clicks, so the date groups stay expanded.
		mTableviewEvents.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		//ACTIONS
		mTableviewActions = (ExpandableListView) view.findViewById(R.id.tableview_actions);
		mTableviewActions.setEmptyView(nodata2);
		mAdapterActions = new HistoryAdapter(mParent, mActions);
		mTableviewActions.setAdapter(mAdapterActions);
		for(int i=0; i < mAdapterActions.getGroupCount(); i++)
			mTableviewActions.expandGroup(i);

		mTableviewActions.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		btnLoadMoreActions = new Button(mParent);
		btnLoadMoreActions.setText(R.string.more);
		btnLoadMoreActions.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {

						refreshActions();

					}
				}
				);

		footerViewActions = new FrameLayout(mParent);
		mTableviewActions.addFooterView(footerViewActions);

		nodata1 = inflater.inflate(R.layout.partition_fragment_history_no_data, mTableviewEvents, false);
		nodata2 = inflater.inflate(R.layout.partition_fragment_history_no_data, mTableviewActions, false);

		btn_filter_events.setOnClickListener(
				new OnClickListener() {
					// The disabled filter button marks the active list; refresh, search and
					// showView all test btn_filter_events.isEnabled() to decide which list to
					// load.
					public void onClick(View v) {
						btn_filter_events.setEnabled(false);
						btn_filter_actions.setEnabled(true);
						mTableviewActions.setVisibility(View.GONE);
						mTableviewEvents.setVisibility(View.VISIBLE);
						mTableviewEvents.setEmptyView(view_no_data);
						if(!searchMode) {
							if(eventsFirstTime) {
								eventsFirstTime = false;
								refreshEvents();
							}
						} else {
							// Date text in DD-MM-YYYY form, built from the zero-padded picker
							// labels.
							String event_date = lbl_day.getText()+"-"+lbl_month.getText()+"-"+lbl_year.getText();
							if(eventsSearchFirstTime) {
								eventsSearchFirstTime = false;
								searchEvents(event_date);
							}
						}	
					}
				}
				);

		btn_filter_actions.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						btn_filter_actions.setEnabled(false);
						btn_filter_events.setEnabled(true);
						mTableviewEvents.setVisibility(View.GONE);
						mTableviewActions.setVisibility(View.VISIBLE);
						mTableviewActions.setEmptyView(view_no_data);
						if(!searchMode) {
							if(actionsFirstTime) {
								actionsFirstTime = false;
								refreshActions();
							}
						} else {
							String event_date = lbl_day.getText()+"-"+lbl_month.getText()+"-"+lbl_year.getText();
							if(actionsSearchFirstTime) {
								actionsSearchFirstTime = false;
								searchActions(event_date);
							}
						}
						
					}
				}
				);

		//DATE SEARCH
		btn_plus_day.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_day_index++;
						// Forward wrap: from index 30 (day 31), ++ gives 31 == days.length, which
						// becomes 0 (day 1); the modulo leaves any other index unchanged.
						cur_day_index = cur_day_index == days.length ? 0 : cur_day_index%days.length;
						int d = days[cur_day_index];
						lbl_day.setText(zeroStuff(d));
					}
				}
				);
		btn_plus_month.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_month_index++;
						cur_month_index = cur_month_index == months.length ? 0 : cur_month_index%months.length;
						int m = months[cur_month_index];
						lbl_month.setText(zeroStuff(m));
					}
				}
				);
		btn_plus_year.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_year_index++;
						cur_year_index = cur_year_index == years.length ? 0 : cur_year_index%years.length;
						int y = years[cur_year_index];
						// zeroStuff has no effect on years, since they are all well above 9.
						lbl_year.setText(zeroStuff(y));
					}
				}
				);
		btn_minus_day.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_day_index--;
						// Backward wrap: from index 0, -- gives -1, which becomes days.length-1 =
						// 30 (day 31); the day range does not depend on the chosen month.
						cur_day_index = cur_day_index == -1 ? days.length-1 : cur_day_index%days.length;
						int d = days[cur_day_index];
						lbl_day.setText(zeroStuff(d));
					}
				}
				);
		btn_minus_month.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_month_index--;
						cur_month_index = cur_month_index == -1 ? months.length-1 : cur_month_index%months.length;
						int m = months[cur_month_index];
						lbl_month.setText(zeroStuff(m));

					}
				}
				);
		btn_minus_year.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						cur_year_index--;
						cur_year_index = cur_year_index == -1 ? years.length-1 : cur_year_index%years.length;
						int y = years[cur_year_index];
						lbl_year.setText(zeroStuff(y));
					}
				}
				);
		btn_do_search.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// reset() sets searchMode to false, so searchMode is set to true only
						// after it; the order matters.
						reset();
						pick_date_view_container.setVisibility(View.GONE);
						btn_search.setVisibility(View.VISIBLE);
						btn_refresh.setVisibility(View.VISIBLE);
						filters_view.setVisibility(View.VISIBLE);
						searchMode = true;
						String event_date = lbl_day.getText()+"-"+lbl_month.getText()+"-"+lbl_year.getText();
						if(!btn_filter_events.isEnabled()) {//(events active)
							// The search flag for the active list is cleared so that clicking its
							// filter button does not run the same search again.
							eventsSearchFirstTime = false;
							mTableviewEvents.setVisibility(View.VISIBLE);
							searchEvents(event_date);
						} else { //(actions active)
							actionsSearchFirstTime = false;
							mTableviewActions.setVisibility(View.VISIBLE);
							searchActions(event_date);
						}

					}
				}
				);

		// initNavBar assigns btn_search and btn_refresh, which the search handler uses, and
		// created must be true before showView or showView does nothing.
		initNavBar(view);
		created=true;
		showView();
		return view;
	}

	private void initNavBar(View view) {
		TextView nav_bar_label = (TextView) view.findViewById(R.id.navbar_title);	
		nav_bar_label.setText(mPartition.getName());

		mBtnMenu = (Button) view.findViewById(R.id.btn_menu);
		mBtnMenu.setVisibility(View.VISIBLE);
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
			}
		});

		btn_refresh =(Button)view.findViewById(R.id.btn_refresh);
		btn_search = (Button)view.findViewById(R.id.btn_search);
		btn_refresh.setVisibility(View.VISIBLE);
		btn_search.setVisibility(View.VISIBLE);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops all loaded pages and the search mode, then fetches the first page of the
				// active list again.
				reset();
				if(!btn_filter_events.isEnabled()) {
					eventsFirstTime = false;
					refreshEvents();
				} else {
					actionsFirstTime = false;
					refreshActions();
				}

			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only shows the date picker; results are requested when btn_do_search is pressed.
				btn_search.setVisibility(View.GONE);
				btn_refresh.setVisibility(View.GONE);
				filters_view.setVisibility(View.GONE);
				mTableviewEvents.setVisibility(View.GONE);
				mTableviewActions.setVisibility(View.GONE);

				pick_date_view_container.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * A new ServerCommunication is built on every call. The command is
	 * "event_from=<partition>,<start row>"; for example, partition 1 after 10 loaded rows sends
	 * "event_from=1,11".
	 */
	public void refreshEvents() {
		mServer = new ServerCommunication(mParent, mSystem.getName(),
				mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
		mServer.setOnResultsListener(new IxionCallback() {
			public void onResultCallback(InputStreamReader in, PrintWriter out,
					Socket socket, String cmd, String system_name, String ip, String port, String code, int row_index) {

				readEventsCallback(in, out, system_name, ip, port, code, cmd, socket);	
			}
			public void func_disable_row(int index) {

			}

		});	

		// Written as the reply to the server's PARMASK prompt in readEventsCallback.
		String event_line = "event_from="+mPartition.getPartitionNum()+","+String.valueOf(events_index_from);
		Log.e("devlog--->", event_line);
		mServer.execute(event_line);
	}

	public void refreshActions() {
		mServer = new ServerCommunication(mParent, mSystem.getName(),
				mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
		mServer.setOnResultsListener(new IxionCallback() {
			public void onResultCallback(InputStreamReader in, PrintWriter out,
					Socket socket, String cmd, String system_name, String ip, String port, String code, int row_index) {

				readActionsCallback(in, out, system_name, ip, port, code, cmd, socket);

			}
			public void func_disable_row(int index) {

			}
		});

		String action_line = "action_from="+mPartition.getPartitionNum()+","+String.valueOf(actions_index_from);
		mServer.execute(action_line);
	}

	/**
	 * Sends "events=<partition>,<DD-MM-YYYY>"; the reply goes through the same reader and parser
	 * as paging, so the row indexes advance here too.
	 */
	public void searchEvents(String date) {
		mServer = new ServerCommunication(mParent, mSystem.getName(),
				mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
		mServer.setOnResultsListener(new IxionCallback() {
			public void onResultCallback(InputStreamReader in, PrintWriter out,
					Socket socket, String cmd, String system_name, String ip, String port, String code, int row_index) {

				readEventsCallback(in, out, system_name, ip, port, code, cmd, socket);	
			}
			public void func_disable_row(int index) {

			}

		});
		String event_line = "events="+mPartition.getPartitionNum()+","+date;
		mServer.execute(event_line);
	}

	public void searchActions(String date) {
		mServer = new ServerCommunication(mParent, mSystem.getName(),
				mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
		mServer.setOnResultsListener(new IxionCallback() {
			public void onResultCallback(InputStreamReader in, PrintWriter out,
					Socket socket, String cmd, String system_name, String ip, String port, String code, int row_index) {

				readActionsCallback(in, out, system_name, ip, port, code, cmd, socket);

			}
			public void func_disable_row(int index) {

			}
		});

		String action_line = "actions="+mPartition.getPartitionNum()+","+date;
		mServer.execute(action_line);
	}

	/**
	 * Splits events_bulk_result into CRLF lines of space-separated words: [1] date D-M-Y, [2]
	 * time, [3] zone, [4] icon index, and from [5] on the title. Rows go to mEvents or mActions,
	 * as chosen by list. It returns the row count as text or "no_data", and the readers use that
	 * result for scrolling and for hiding an empty list.
	 */
	private String parseEvents(String list) {
		String ret = new String("OK");

		String[] lines = events_bulk_result.split("\r\n");
		events_index = 0;
		actions_index = 0;
		// String.split drops trailing empty strings, so one line plus its CRLF gives a length of
		// 1, and an empty buffer gives the single element "".
		if(!(lines.length > 1)) {
			// a single non-empty line still holds one row
			boolean one_row = lines.length == 1;
			one_row = one_row && !lines[0].equals("");
			if(!one_row) {
				// With no rows, the chosen map is replaced by an empty one; the previous section
				// header is kept.
				ret = "no_data";
				if(list.equals("events"))
					mEvents = new LinkedHashMap<String, ArrayList<HistoryObject>>();
				else
					mActions = new LinkedHashMap<String, ArrayList<HistoryObject>>();
			} else {
				ret = String.valueOf(lines.length);
				for(int i = 0; i < lines.length; i++) {
					String[] words = lines[i].split(" ");
					// Rows with fewer than five words or non-numeric fields throw here, since the
					// indexes and parseInt are not guarded.
					String row_date = toDateString(words[1]);
					int icon = Integer.parseInt(words[4]);
					int zone = Integer.parseInt(words[3]);
					if(list.equals("events")) {
						events_index_from++;
						events_index++;
						events_index_overall++;
						// A row whose date differs from the last row's date opens a new group, so
						// consecutive rows of one date share a single header.
						if(!prev_section_events.equals(row_date)) {
							prev_section_events = row_date;
							section_events = new ArrayList<HistoryObject>();
							mEvents.put(row_date, section_events);
						}
						String hour = words[2];
						String title = new String();
						// The title is the words from index 5 on, joined with single spaces and
						// trimmed.
						for(int j = 5; j < words.length; j++) {
							title += words[j]+" ";
						}
						title = title.trim();
						section_events.add(new HistoryObject(title, hour, icon));
					} else if(list.equals("actions")) {
						actions_index_from++;
						actions_index++;
						actions_index_overall++;
						if(!prev_section_actions.equals(row_date)) {
							prev_section_actions = row_date;
							section_actions = new ArrayList<HistoryObject>();
							mActions.put(row_date, section_actions);
						}
						String hour = words[2];
						String title = new String();
						for(int j = 5; j < words.length; j++) {
							title += words[j]+" ";
						}
						title = title.trim();
						section_actions.add(new HistoryObject(title, hour, icon));
					}

				}
			}
		} else {
			// More than one line: the same per-row handling as the single-row branch.
			ret = String.valueOf(lines.length);
			for(int i = 0; i < lines.length; i++) {
				String[] words	= lines[i].split(" ");
				String row_date = toDateString(words[1]);
				int icon = Integer.parseInt(words[4]);
				int zone = Integer.parseInt(words[3]);
				if(list.equals("events")) {
					events_index_from++;
					events_index++;
					events_index_overall++;
					//add event
					if(!prev_section_events.equals(row_date)) {
						prev_section_events = row_date;
						section_events = new ArrayList<HistoryObject>();
						mEvents.put(row_date, section_events);
					}
					String hour = words[2];
					String title = new String();
					for(int j = 5; j < words.length; j++) {
						title += words[j]+" ";
					}
					title = title.trim();
					section_events.add(new HistoryObject(title, hour, icon));
				} else if(list.equals("actions")) {
					actions_index_from++;
					actions_index++;
					actions_index_overall++;
					if(!prev_section_actions.equals(row_date)) {
						prev_section_actions = row_date;
						section_actions = new ArrayList<HistoryObject>();
						mActions.put(row_date, section_actions);
					}
					String hour = words[2];
					String title = new String();
					for(int j = 5; j < words.length; j++) {
						title += words[j]+" ";
					}
					title = title.trim();
					section_actions.add(new HistoryObject(title, hour, icon));
				}
			}
		}
		// Cleared so that the next response starts from an empty buffer.
		events_bulk_result = "";
		return ret;
	}

	/**
	 * Turns "D-M-YYYY" into "<weekday> D/M/YYYY": the month is reduced by one because Calendar
	 * months start at 0, and DAY_OF_WEEK (1 = Sunday) minus one indexes Utils.DAYS_OF_THE_WEEK.
	 * Leading zeros are dropped, so "05-03-…" shows as 5/3. The lenient calendar rolls day 31 of
	 * month 4 over to 1/5.
	 */
	private String toDateString(String dateString) {
		String[] dates = dateString.split("-");
		int day = Integer.parseInt(dates[0]);
		int month = Integer.parseInt(dates[1])-1;
		int year = Integer.parseInt(dates[2]);
		Calendar cal = new GregorianCalendar(year, month, day);
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		return getActivity().getResources().getString(Utils.DAYS_OF_THE_WEEK[weekday-1]) +" "+String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) +"/"+String.valueOf(cal.get(Calendar.MONTH)+1) +"/"+String.valueOf(cal.get(Calendar.YEAR));
	}

	private void populateDates() {
		//DAYS
		for(int i=0; i<days.length; i++)
			days[i] = MIN_DAY + i;
		//MONTHS
		for(int i=0; i<months.length; i++)
			months[i] = MIN_MONTH + i;
		//YEARS
		for(int i=0; i<years.length; i++)
			years[i] = MIN_YEAR + i;
		// The picker starts at today's date; if today's year were outside 1970..2050,
		// cur_year_index would keep its earlier value while the label still showed today's year.
		Calendar cal = Calendar.getInstance();
		int today_day = cal.get(Calendar.DAY_OF_MONTH);
		int today_month = cal.get(Calendar.MONTH)+1;
		int today_year = cal.get(Calendar.YEAR);
		cur_day_index = today_day - 1;
		cur_month_index = today_month - 1;
		for(int i=0; i<years.length; i++) {
			if(years[i] == today_year)
				cur_year_index = i;
		}
		lbl_day.setText(zeroStuff(today_day));
		lbl_month.setText(zeroStuff(today_month));
		lbl_year.setText(zeroStuff(today_year));
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private String zeroStuff(int value) {
		return value < 10 ? "0"+String.valueOf(value) : String.valueOf(value);
	}

	/**
	 * Treats each read of up to 1024 chars as one server message. new String(buf) takes the whole
	 * array, and trim removes the zero chars of a fresh array, which is why some branches replace
	 * buf: otherwise chars left from a longer earlier message would trail a shorter one. The
	 * branches are tried in order, so an ERROR text wins over every marker.
	 */
	public void readEventsCallback(InputStreamReader in, PrintWriter out, String system_name, String ip, String port, String code, String cmd, Socket socket) {
		char buf[] = new char[1024];
		try {
			while(in.read(buf, 0, buf.length) != -1) {

				String recv = new String(buf).trim();
				Log.e("devlog_EVENTS", recv);
				if (recv.contains("ERROR:")) {
					if(socket.isConnected()) socket.close();
					Utils.actIndHide(mParent);
					if(recv.contains("ERROR:Security Code")) {
						Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
					} else if(recv.contains("ERROR:Acces Denied")) {
						Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
					} else if(recv.contains("ERROR:blocked")) {
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
					} else if(recv.contains("ERROR:Busy")) {
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
					} else if(recv.contains("ERROR:Open Zones")) {	
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones));
					}
				} else if (recv.contains("ID:")) {
					//check if system exists
					gr.jalnero.android.smobile.logic.System system = db.db_get_system(ip, port, code);
					// The reply to "ID:" is Utils.getNow(), followed by ",<unique number>" when
					// the database already knows this ip/port/code.
					String id = "";
					if(system == null)
						id = Utils.getNow();
					else
						id = Utils.getNow()+","+system.getUniqueNum();
					out.println(id);
				} else if(recv.contains("Version") && recv.contains("OK")) {
					// Sends the stored code after the server reports a version and OK.
					out.println("code="+code);
				} else if(recv.contains("PARMASK")) {
					buf = new char[1024];
					Log.e(TAG,"---------------------------------");
					// The history command is sent only after the PARMASK prompt, which ends the
					// handshake.
					out.println(cmd);
				}else if (recv.contains("#EventsStart#") || recv.contains("#EventsContinue#")) {

				} else if (recv.contains("#EventsEnd#") || recv.contains("#EventsMore#")) {
					if(socket.isConnected()) socket.close();
					// Parsed on the reading thread; only the list rebuild below is posted to the
					// UI thread.
					final String res = parseEvents("events");

					mParent.runOnUiThread(new Runnable() {
						public void run() {

							// A new adapter is needed because HistoryAdapter copies the group keys
							// when it is built and does not see groups added later.
							mAdapterEvents = new HistoryAdapter(mParent, mEvents);
							mTableviewEvents.setAdapter(mAdapterEvents);
							for(int i=0; i < mAdapterEvents.getGroupCount(); i++)
								mTableviewEvents.expandGroup(i);
							try {
								// The scroll target is events_index_from minus (rows + 1 -
								// previous groups), as for the actions: the group headers above
								// the new rows count as list items. For example, a first page of 10
								// rows gives 11 - (10 + 1 - 0) = 0. A "no_data" result throws
								// NumberFormatException here, which skips the scroll, the footer
								// and the group-count update.
								int offset = 0;
								if(Integer.parseInt(res) != 0) {
									offset = Integer.parseInt(res) + 1;
									offset = offset - mPreviousEventsGroupsCount;
								}
								mTableviewEvents.setSelectionFromTop(events_index_from - offset, 0);
								footerViewEvents.removeAllViews();
								footerViewEvents.addView(btnLoadMoreEvents);
								mPreviousEventsGroupsCount = mAdapterEvents.getGroupCount();
							} catch (NumberFormatException nfe) {

							}
						}
					});

					// #EventsEnd# means no further pages. Runnables posted with runOnUiThread run
					// in posting order, so the removal below comes after the block above has
					// placed the "More" button.
					if(recv.contains("#EventsEnd#")) {

						endEventsReached = true;
						if(res.equals("no_data")) { // (no data)
							mParent.runOnUiThread(new Runnable() {
								public void run() {
									mAdapterEvents = new HistoryAdapter(mParent, mEvents);
									mTableviewEvents.setAdapter(mAdapterEvents);
									// With no rows, the list is hidden.
									mTableviewEvents.setVisibility(View.GONE);
								}
							});
						} else { // (data retrieved)	
							mParent.runOnUiThread(new Runnable() {
								public void run() {
									footerViewEvents.removeView(btnLoadMoreEvents);
								}
							});
						}
					}
					Utils.actIndHide(mParent);
				} else if (!recv.contains("#EventsStart#") && !recv.contains("#EventsEnd#") && !recv.contains("#EventsMore#") && !recv.contains("#EventsContinue#")) {
					buf = new char[1024];
					events_bulk_result += recv.trim();
					events_bulk_result += "\r\n";
				} else {
					if(socket.isConnected()) socket.close();
					Utils.actIndHide(mParent);
					Utils.alert(mParent, "Error:\n" + recv);
				}
			}
			// The stream ended while the socket still reports connected: it is closed and reported
			// through the catch as a timeout alert.
			if(socket.isConnected()) {
				socket.close();
				throw new SocketTimeoutException();
			}
		} catch (IOException e) {
			Utils.actIndHide(mParent);
			if (e instanceof SocketTimeoutException) {
				Utils.alert(mParent, mParent.getString(R.string.error), mParent.getString(R.string.no_response_timeout));
				Log.e(TAG,"SocketTimeoutException");
			} else {
				e.printStackTrace();            
			}
		}
	}

	/**
	 * Mirrors readEventsCallback with the action markers; its rows are also collected in
	 * events_bulk_result, and the open-zones alert uses the partition string.
	 */
	public void readActionsCallback(InputStreamReader in, PrintWriter out, String system_name, String ip, String port, String code, String cmd, Socket socket) {

		char buf[] = new char[1024];
		try {
			while(in.read(buf, 0, buf.length) != -1) {

				String recv = new String(buf).trim();
				Log.e("devlog_ACTIONS", recv);
				if (recv.contains("ERROR:")) {
					if(socket.isConnected()) socket.close();
					Utils.actIndHide(mParent);
					if(recv.contains("ERROR:Security Code")) {
						Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
					} else if(recv.contains("ERROR:Acces Denied")) {
						Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
					} else if(recv.contains("ERROR:blocked")) {
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
					} else if(recv.contains("ERROR:Busy")) {
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
					} else if(recv.contains("ERROR:Open Zones")) {	
						Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones_partition));
					}
				} else if (recv.contains("ID:")) {
					//check if system exists
					gr.jalnero.android.smobile.logic.System system = db.db_get_system(ip, port, code);
					String id = "";
					if(system == null)
						id = Utils.getNow();
					else
						id = Utils.getNow()+","+system.getUniqueNum();
					out.println(id);
				} else if(recv.contains("Version") && recv.contains("OK")) {
					out.println("code="+code);
				} else if(recv.contains("PARMASK")) {
					buf = new char[1024];
					out.println(cmd);
				} else if (recv.contains("#ActionsStart#") || recv.contains("#ActionsContinue#")) {

				} else if (recv.contains("#ActionsEnd#") || recv.contains("#ActionsMore#")) {
					if(socket.isConnected()) socket.close();
					final String res = parseEvents("actions");
					mParent.runOnUiThread(new Runnable() {
						public void run() {
							mAdapterActions = new HistoryAdapter(mParent, mActions);
							mTableviewActions.setAdapter(mAdapterActions);
							for(int i=0; i < mAdapterActions.getGroupCount(); i++)
								mTableviewActions.expandGroup(i);
							try {
								int offset = 0;
								if(Integer.parseInt(res) != 0) {
									offset = Integer.parseInt(res) + 1;
									offset = offset - mPreviousActionsGroupsCount;
								}
								mTableviewActions.setSelectionFromTop(actions_index_from - offset, 0);
								footerViewActions.removeAllViews();
								footerViewActions.addView(btnLoadMoreActions);

							} catch (NumberFormatException nfe) {

							}
							// Updated outside the try, so here the group count is also stored when
							// the result is "no_data".
							mPreviousActionsGroupsCount = mAdapterActions.getGroupCount();
						}
					});
					if(recv.contains("#ActionsEnd#")) {
						if(res.equals("no_data")) { // (no data)
							mParent.runOnUiThread(new Runnable() {
								public void run() {
									mAdapterActions = new HistoryAdapter(mParent, mActions);
									mTableviewActions.setAdapter(mAdapterActions);
									mTableviewActions.setVisibility(View.GONE);
								}
							});
						} else { // (data retrieved)	
							mParent.runOnUiThread(new Runnable() {
								public void run() {
									footerViewActions.removeView(btnLoadMoreActions);
								}
							});
						}
					}
					Utils.actIndHide(mParent);
				} else if (!recv.contains("#ActionsStart#") && !recv.contains("#ActionsEnd#") && !recv.contains("#ActionsMore#") && !recv.contains("#ActionsContinue#")) {
					buf = new char[1024];
					events_bulk_result += recv.trim();
					events_bulk_result += "\r\n";
				} else {
					if(socket.isConnected()) socket.close();
					Utils.actIndHide(mParent);
					Utils.alert(mParent, "Error:\n" + recv);
				}
			}
			if(socket.isConnected()) {
				socket.close();
				throw new SocketTimeoutException();
			}
		}catch (IOException e) {
			Utils.actIndHide(mParent);
			if (e instanceof SocketTimeoutException) {
				Utils.alert(mParent, mParent.getString(R.string.error), mParent.getString(R.string.no_response_timeout));
			} else {
				e.printStackTrace();            
			}
		}
	}

	/**
	 * Clears both lists' paging state, maps, section headers, buffer and flags. The adapters are
	 * not touched, so the lists keep showing old rows until the next response builds new adapters.
	 */
	private void reset() {
		searchMode = false;

		section_events = new ArrayList<HistoryObject>();
		mEvents = new LinkedHashMap<String, ArrayList<HistoryObject>>();
		prev_section_events = new String();
		section_actions = new ArrayList<HistoryObject>();
		mActions = new LinkedHashMap<String, ArrayList<HistoryObject>>();
		prev_section_actions = new String();
		actions_index_from = 1;
		events_index_from = 1;
		events_index_overall = 0;
		events_index = 0;
		actions_index_overall = 0;
		actions_index = 0;
		mPreviousEventsGroupsCount = 0;
		mPreviousActionsGroupsCount = 0;
		events_bulk_result = new String();
		endActionsReached = false;
		endEventsReached = false;
		actionsFirstTime = true;
		eventsFirstTime = true;
		actionsSearchFirstTime = true;
		eventsSearchFirstTime = true;
	}

	/**
	 * Adapter over a date-to-rows map: group positions index a key list copied at construction,
	 * and child positions index that key's row list.
	 */
	private class HistoryAdapter  extends BaseExpandableListAdapter  {

		private final Context context;
		private LayoutInflater inflater;
		private ArrayList<String> valuesHeader;
		private HashMap<String, ArrayList<HistoryObject>> values;

		public HistoryAdapter(Context context, HashMap<String, ArrayList<HistoryObject>> values) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			valuesHeader = new ArrayList<String>();
			// Iterates in the map's insertion order, which for the LinkedHashMaps passed here is
			// the order in which the groups arrived.
			Iterator it = values.keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				valuesHeader.add(key);
			}
			this.values = values;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return values.get(valuesHeader.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			String action = ((HistoryObject)getChild(groupPosition, childPosition)).getAction();
			String hour = ((HistoryObject)getChild(groupPosition, childPosition)).getTime();
			int icon = ((HistoryObject)getChild(groupPosition, childPosition)).getIconId();

			if(convertView == null) {	
				// Rows are inflated with a null parent and then reused through convertView.
				convertView = inflater.inflate(R.layout.partition_fragment_history_row, null);
			}

			ImageView icon_state = (ImageView) convertView.findViewById(R.id.icon_state);
			TextView lbl_title = (TextView) convertView.findViewById(R.id.lbl_title);
			TextView lbl_time = (TextView) convertView.findViewById(R.id.lbl_time);

			lbl_title.setTypeface(Utils.TYPEFACE.Bold(mParent));

			lbl_title.setText(action);
			lbl_time.setText(hour);

			// The drawable is found by name, "icon" plus Utils.HISTORY_ICONS at the server's icon
			// index; getIdentifier returns 0 when no such drawable exists.
			int iconId = HistoryFragment.this.getResources().getIdentifier("icon"+Utils.HISTORY_ICONS[icon], "drawable", mParent.getPackageName());
			icon_state.setImageResource(iconId);

			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return values.get(valuesHeader.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return valuesHeader.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return this.valuesHeader.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			String headerTitle = (String) getGroup(groupPosition);
			if(convertView == null) {	
				convertView = inflater.inflate(R.layout.partition_fragment_history_section, null);
			}
			TextView item = (TextView) convertView.findViewById(R.id.headerTitle);
			item.setTypeface(Utils.TYPEFACE.Bold(mParent));

			item.setText(headerTitle);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are only positions, which change whenever a new adapter is set.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * One history row: its title text, time text and icon index as parsed by parseEvents.
	 */
	private class HistoryObject {

		String action;
		String time;
		int iconId;

		public HistoryObject(String a, String t, int icon) {
			action = a;
			time = t;
			iconId = icon;
		}

		public String getAction() {
			return action;
		}
		public String getTime() {
			return time;
		}
		public int getIconId() {
			return iconId;
		}
	}

	@Override
	public int getSystemId() {
		// -1 when no system has been read from the arguments.
		return (mSystem!=null ? mSystem.getId() : -1);
	}

	/**
	 * Runs only after onCreateView and only while this fragment is the current one. It resets all
	 * state and fetches the first page of the active list; in the actions branch the list
	 * visibility is left unchanged.
	 */
	@Override
	public void showView() {
		if(created && frNum == PartitionDetailsFragment.curFragment) {
			reset();
			focusView();
			if(!btn_filter_events.isEnabled()) {//(events active)
				mTableviewEvents.setVisibility(View.VISIBLE);
				mTableviewActions.setVisibility(View.GONE);
				refreshEvents();
				eventsFirstTime = false;
			} else { //(actions active)
				refreshActions();
				actionsFirstTime = false;
			}

		}

	}

	@Override
	public void focusView() {
	}

	@Override
	public void refreshTitle() {
	}
}
