/*
 * Shows the partitions of one stored alarm system in a drag-sortable list, lets the user rename
 * and reorder them, and sends arm, stay and disarm commands to the panel. A button opens a
 * confirmation dialog, which starts a ServerCommunication; the replies pass through readCallback,
 * which answers the handshake and hands status data to refreshPartitions. That method writes each
 * partition's state to the Database, reloads the list and rebuilds the adapter on the UI thread.
 * mPartitions is shared by the adapter's text watchers, the drop listener and the edit-done
 * handler, while the static StatusTable filled by status replies is later read by
 * check_for_disabled_zones. The host activity must be a DrawerActivity implementing both listener
 * interfaces, and the arguments must carry "systemId".
 */
package gr.jalnero.android.smobile.systems.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.DrawerList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Implements SystemableFragment so the host can ask which system is shown and ask for the title to
 * be reloaded.
 */
public class PartitionsFragment extends Fragment implements SystemableFragment {
	
	private final String TAG = "PartitionsFragment";
	
	/**
	 * Copied from the "systemId" argument in onCreateView; getSystemId reads the id from mSystem
	 * instead.
	 */
	private int mSystemId;
	
	Database db;
	
	DrawerActivity mParent;
	
	/**
	 * Holds the rows in display order. The adapter, the drop listener and the rename watchers all
	 * work on this list, and it is replaced whenever the partitions are reloaded from the
	 * Database.
	 */
	private ArrayList<Partition> mPartitions = new ArrayList<Partition>();
    
    /********** NAV BAR **********/
    private TextView navbar_title;
    private Button mBtnMenu, btn_refresh, btn_edit, btn_edit_done;
    /********** NAV BAR **********/
    
    private PartitionsAdapter mAdapter;
    /**
     * Used by calculateTableviewDims, the drop listener and every adapter rebuild, so it must be
     * set before any of them runs.
     */
    private DragSortListView mDSLV;
    private DragSortController mController;
    
    /**
     * Read by the adapter's showHideViews on every getView, so changing it only takes effect after
     * notifyDataSetChanged or a new adapter.
     */
    private boolean editMode = false;
    /**
     * Loaded from the Database by id and reloaded in refresh and refreshTitle. Its name, IP, port
     * and code set up each ServerCommunication.
     */
    private gr.jalnero.android.smobile.logic.System mSystem = null;
    
    private Button btn_arm, btn_disarm, btn_peripheral_arm, btn_automations;
	
    /**
     * Holds only the connection made by refresh; the arm dialogs build their own local
     * ServerCommunication.
     */
    ServerCommunication mServer;
    
    /********** OUR INTERFACE **********/
    OnPartitionSelectedListener mPartitionSelectedListener;
    /**
     * Both listeners are the host activity itself, set in onAttach and cleared in onDetach.
     */
    OnAutomationSelectedListener mAutomationSelectedListener;
    
    /**
     * Called when a row is tapped, with a Bundle holding the serialized "partition" and "system"
     * and the row's list position.
     */
    public interface OnPartitionSelectedListener {
    	public void onPartitionSelected(Bundle bundle, int position);
    }
    
    /**
     * Called by the automations button with a Bundle holding only "systemId".
     */
    public interface OnAutomationSelectedListener {
    	public void onAutomationSelected(Bundle bundle);
    }
    /********** OUR INTERFACE **********/
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure the Activity implements the interfaces
		try {
			// Both casts sit in one try, so the host must implement both interfaces. If either is
			// missing, the ClassCastException is rethrown with a message naming both.
			mPartitionSelectedListener = (OnPartitionSelectedListener) activity;
			mAutomationSelectedListener = (OnAutomationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPartitionSelectedListener AND OnAutomationSelectedListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Cleared so the fragment holds no reference to a detached activity.
		mPartitionSelectedListener = null;
		mAutomationSelectedListener = null;
	}
     
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Casting to DrawerActivity means the fragment can only be hosted by that class or a
    	// subclass; the menu button, list refresh and screen-size code all go through mParent.
    	mParent = (DrawerActivity) getActivity();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.partitions_activity, container, false);
		
		((TextView) view.findViewById(R.id.lbl_title)).setTypeface(Utils.TYPEFACE.Bold(mParent));
		
		// The arm and stay handlers check for bypassed zones through StatusTable, which only has
		// data after a status reply has been parsed in this process.
		btn_arm = (Button) view.findViewById(R.id.btn_arm);
		btn_disarm = (Button) view.findViewById(R.id.btn_disarm);
		btn_peripheral_arm = (Button) view.findViewById(R.id.btn_peripheral_arm);
		btn_automations = (Button) view.findViewById(R.id.btn_automations);

		db = Database.getInstance(mParent);

		// Initialize partitions
		mSystemId = getArguments().getInt("systemId");
		// mPartitions must be filled before calculateTableviewDims, which sizes the list from its
		// count. If no system matches, the list stays empty.
		mSystem = db.db_get_system_by_id(getArguments().getInt("systemId"));
		if (mSystem != null) {
			mPartitions = mSystem.getPartitions();
		}
		
		mDSLV = (DragSortListView) view.findViewById(R.id.tableview);
		
		// Runs after mDSLV is found, since it changes that view's layout params.
		calculateTableviewDims();
	
		mAdapter = new PartitionsAdapter(mParent, mPartitions);
		
		mDSLV.setAdapter(mAdapter);
		// The same controller is used both as the float view manager and as the touch listener, so
		// drags start only from the R.id.grabber handle.
		mController = buildController(mDSLV);
		mDSLV.setFloatViewManager(mController);
		mDSLV.setOnTouchListener(mController);
		mDSLV.setDragEnabled(true);
		// The drop listener reorders mPartitions in memory only; the new order is saved when edit
		// mode ends.
		mDSLV.setDropListener(mDropListener);
		
		mDSLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position,
					long id) {
				Bundle args = new Bundle();
				// putSerializable needs Partition and System to be Serializable. The position
				// indexes mPartitions, which matches the adapter's list because both are set
				// together.
				args.putSerializable("partition", mPartitions.get(position));
				args.putSerializable("system", mSystem);
				mPartitionSelectedListener.onPartitionSelected(args, position);
			}
			
		});
		
		// Set button listeners
		btn_arm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If any zone in the last parsed status is bypassed, the warning dialog is shown
				// first; either way, continuing sends "arm=all\r".
				if (check_for_disabled_zones()) {
					alertDialogZones(mParent, mParent.getString(R.string.system_disabled_zones_arm), "arm");
				} else {
					alertDialog(mParent, mParent.getString(R.string.system_arm), "arm");
				}
			}
		});
		btn_disarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog(mParent, mParent.getString(R.string.system_disarm), "disarm");
			}
		});
		btn_peripheral_arm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same check as arm, but continuing sends "home=all\r".
				if (check_for_disabled_zones()) {
					alertDialogZones(mParent, mParent.getString(R.string.system_disabled_zones_stay), "home");
				} else {
					alertDialog(mParent, mParent.getString(R.string.system_stay), "home");
				}
			}
		});
		btn_automations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt("systemId", mSystem.getId());
				mAutomationSelectedListener.onAutomationSelected(args);
			}
		});
		
		// Runs after mPartitions is loaded, because the edit button is hidden when there are no
		// partitions.
		initNavBar(view);
		
		return view;
	}
	
	/**
	 * Sets up the title, menu, refresh and edit controls. Edit mode only switches visibility and
	 * editMode; the changes are saved when editing ends.
	 */
	private void initNavBar(View view) {
		
		navbar_title = (TextView) view.findViewById(R.id.navbar_title);
		navbar_title.setText(mSystem.getName());
		
		/********** MENU BUTTON CLICK EVENT **********/
		// Add menu button click event
		mBtnMenu = (Button) view.findViewById(R.id.btn_menu);
		mBtnMenu.setVisibility(View.VISIBLE);
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
		    }
		});
		/********** MENU BUTTON CLICK EVENT **********/
		
		btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
		btn_refresh.setVisibility(View.VISIBLE);
		
		btn_edit = (Button) view.findViewById(R.id.btn_edit2);
		btn_edit_done = (Button) view.findViewById(R.id.btn_edit_done2);
		
		// The edit button is hidden when the list is empty. Toggling the edit buttons later sets
		// it visible again without rechecking the count.
		btn_edit.setVisibility(mPartitions.size() == 0 ? View.GONE : View.VISIBLE);

		/*********** REFRESH BUTTON ACTION **********/
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		/********** EDIT BUTTON CLICK EVENT **********/
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_edit.setVisibility(View.GONE);
				btn_edit_done.setVisibility(View.VISIBLE);
				// Refresh is disabled while editing, because it would swap in a fresh list from
				// the Database and drop unsaved renames and moves.
				btn_refresh.setEnabled(false);
				editMode = true;
				// Redraws the rows so showHideViews swaps each row to its rename layout.
				mAdapter.notifyDataSetChanged();
			}
		});
		/********** EDIT BUTTON CLICK EVENT **********/
		
		/********** EDIT DONE BUTTON CLICK EVENT **********/
		btn_edit_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					btn_edit_done.setVisibility(View.GONE);
					btn_edit.setVisibility(View.VISIBLE);
					btn_refresh.setEnabled(true);
					editMode = false;
					hideSoftKeyboard(v);

					// One slot per row, filled in display order, so partitionOrder[i] is the id of
					// the partition now shown at row i.
					int[] partitionOrder = new int[mPartitions.size()];

					for (int i = 0; i < mPartitions.size(); i++) {
						Partition part = mPartitions.get(i);
						String newTitle = part.getName();
						// Names come from mPartitions, which the rename watchers update as the
						// user types. The stored state is written back unchanged.
						db.db_update_partition(part.getPartitionNum(), newTitle, part.getSystemId(), part.getState() /* state */);
						partitionOrder[i] = part.getId();
					}

					// Update partition ordering
					db.db_update_partition_ordering(partitionOrder);

					// The list is reloaded after saving so it shows the stored names and order,
					// and a new adapter replaces the one tied to the old list.
					mPartitions = db.db_get_partitions(mSystem.getId());

					mAdapter = new PartitionsAdapter(mParent, mPartitions);
					mDSLV.setAdapter(mAdapter);
			}
		});
		/********** EDIT DONE BUTTON CLICK EVENT **********/
	}
	
	/**
	 * Moves one item within mPartitions. For [A,B,C], drop(0,2) removes A to give [B,C], then
	 * inserts at 2 to give [B,C,A].
	 */
	private final DragSortListView.DropListener mDropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Partition item = mPartitions.get(from);
				// Removing by object drops the first element equal to item, so the insert index is
				// applied to the shortened list.
				mPartitions.remove(item);
				mPartitions.add(to, item);
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	protected DragSortController buildController(DragSortListView dslv) {
    	DragSortController controller = new DragSortController(dslv);
    	controller.setDragHandleId(R.id.grabber);
    	controller.setSortEnabled(true);
    	// ON_DOWN starts the drag as soon as the handle is touched.
    	controller.setDragInitMode(DragSortController.ON_DOWN);
    	return controller;
    }
	
	/**
	 * Leaves edit mode, reloads the system and partitions from the Database, shows them, and then
	 * asks the panel for a fresh status. The reply updates the list again through readCallback.
	 */
	private void refresh() {
		
		editMode = false;
		
		mSystem = db.db_get_system_by_id(mSystem.getId());
		mPartitions = db.db_get_partitions(mSystem.getId());
		
		navbar_title.setText(mSystem.getName());

		mAdapter = new PartitionsAdapter(mParent, mPartitions);
		mDSLV.setAdapter(mAdapter);

		mServer = new ServerCommunication(
			mParent,
			mSystem.getName(),
			mSystem.getIp(),
			mSystem.getPort(),
			mSystem.getCode()
		);

		mServer.setOnResultsListener(new IxionCallback() {
			@Override
			public void onResultCallback(InputStreamReader is, PrintWriter pw, Socket s,
											String command, String name, String ip, String port,
											String code, int row) {
				readCallback(is, pw, name, ip, port, code, command, s, -1);
			}

			@Override
			public void func_disable_row(int row) {
			}
		});
		// The reply is handled by readCallback. Row -1 is passed on because this screen has no
		// per-row connection.
		mServer.execute("status");
	}
	
	/**
	 * Shared by all connections. readCallback resets it at the start of each call and uses it to
	 * tell the first status reply of a command from the second.
	 */
	boolean executed = false; // protect multiple executions
	
	/**
	 * Handles the server responses. For commands other than "status" the command is sent
	 * after the first status reply and the partitions are refreshed on the next one.
	 */
	public void readCallback(InputStreamReader is, PrintWriter pw, String name, String ip,
			String port, String code, String command, Socket s, int row) {
		// Reads the socket in chunks of up to 1024 chars and treats each trimmed chunk as one
		// message. The checks run in order, so a chunk containing "ERROR:" is handled as an error
		// even if it also has "PARMASK". Example for "arm=all\r": "ID:" is answered with the time,
		// then the Version/OK line with "code=...", the first PARMASK reply with the command, and
		// the second PARMASK reply refreshes the partitions and closes the socket.
		String data;
		char buffer[] = new char[1024];
		int count;
		executed = false;
		try {
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				data = (new String(buffer, 0, count)).trim();

				// Any error closes the socket and hides the loading indicator. Only the listed
				// error texts show an alert; any other "ERROR:" closes silently.
				if (data.indexOf("ERROR:") != -1) {
					// Check to close the connection
					if (s.isConnected())
						s.close();
	   				Utils.actIndHide(mParent);
					if (data.indexOf("ERROR:Security Code") != -1) {
						Utils.alert(
							mParent,
							mParent.getString(R.string.title_no_installer_pass),
							mParent.getString(R.string.no_installer_pass));
					} else if (data.indexOf("ERROR:Acces Denied") != -1) {
						Utils.alert(
							mParent,
							mParent.getString(R.string.title_wrong_pass),
							mParent.getString(R.string.wrong_pass));
					} else if (data.indexOf("ERROR:blocked") != -1) {
						Utils.alert(
							mParent,
							mParent.getString(R.string.attention),
							mParent.getString(R.string.blocked));
					} else if (data.indexOf("ERROR:Busy") != -1) {
						Utils.alert(
							mParent,
							mParent.getString(R.string.attention),
							mParent.getString(R.string.busy));
					} else if (data.indexOf("ERROR:Open Zones") != -1) {
						Utils.alert(
							mParent,
							mParent.getString(R.string.attention),
							mParent.getString(R.string.open_zones));
					}
				} else if (data.indexOf("ID:") != -1) {
					// Get the Ixion system by IP, PORT and CODE
					gr.jalnero.android.smobile.logic.System ixionSystem = db.db_get_system(ip, port, code);

					String now = Utils.getNow();

					// The reply is the current time from Utils.getNow(), followed by "," and the
					// system's unique number when a stored system matches this IP, port and code.
					data = (ixionSystem == null) ? now : (now + "," + ixionSystem.getUniqueNum());
					pw.println(data);
				} else if (data.indexOf("Version") != -1 && data.indexOf("OK") != -1) {
					// The security code is sent only after a reply containing both "Version" and
					// "OK".
					pw.println("code=" + code);
				} else if (data.indexOf("PARMASK") != -1) {
					// A plain status request finishes on its first PARMASK reply. Any other
					// command is sent at that point and finishes on the next one.
					if (command.equals("status")) {
						// Refresh partitions from the status
						refreshPartitions(data);

						// Check to close the connection
						if (s.isConnected())
							s.close();
		   				Utils.actIndHide(mParent);
					} else {
						if (!executed) {
							executed = true;
							pw.println(command);
							// A fresh buffer is used for the reads that follow sending the
							// command.
							buffer = new char[1024];
						} else {
							refreshPartitions(data);

							// Check to close the connection
							if (s.isConnected())
								s.close();
			   				Utils.actIndHide(mParent);
			   				
							// Cleared so a later reply on a reused fragment starts from the
							// first-reply branch.
							executed = false;
						}
					}
				} else {
					// Check to close the connection
					if (s.isConnected())
						s.close();
	   				Utils.actIndHide(mParent);
					// Any chunk that matches none of the known markers ends the exchange and is
					// shown to the user as raw text.
					Utils.alert(mParent, "Error:\n" + data);
				}
			}

			// Reaching the end of the stream while still connected is reported as a timeout: the
			// socket is closed and a SocketTimeoutException is thrown into the catch below.
			if (s.isConnected()) {
				s.close();
				throw new SocketTimeoutException();
			}
    	} catch (IOException e) { 
    		// Close the loading dialog
			Utils.actIndHide(mParent);
    		// Timeouts get a user alert; other IO errors are only printed after the loading
    		// indicator is hidden.
    		if (e instanceof SocketTimeoutException) {
    			Utils.alert(mParent, mParent.getString(R.string.error),
						mParent.getString(R.string.no_response_timeout));
			} else {
				e.printStackTrace();
			}
    	}
	}

	/**
	 * Parses a status reply, saves each partition's state to the Database and redraws the list.
	 * StatusTable is static, so this parse is also what check_for_disabled_zones reads later.
	 */
	private void refreshPartitions(String data) {
		StatusTable.createStatusTable(data);

		// One state string per partition; index i is partition number i + 1 in the Database
		// updates below.
		String[] states = BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX"));

		mPartitions = new ArrayList<Partition>();

		for (int i = 0; i < states.length; i++) {
			// A "0" entry is skipped, so that partition keeps the state already stored.
			if (!states[i].equals("0")) {
				// The first character alone decides the alarm state; only when it is not in that
				// set does the second character choose between disarmed, stay armed and armed.
				switch (states[i].charAt(0)) {
					case 'E':
					case 'F':
					case '6':
					case '7':
					case 'A':
					case 'B':
					case '2':
					case '3':
						db.db_update_partition_state(i + 1, mSystem.getId(),
								getResources().getString(R.string.alarm));
						break;
					default:
						// A second character outside the listed cases matches no branch, so the
						// stored state is left unchanged.
						switch (states[i].charAt(1)) {
							case '0':
							case '1':
								db.db_update_partition_state(i + 1, mSystem.getId(),
										getResources().getString(R.string.disarmed));
								break;
							case '4':
							case '5':
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								db.db_update_partition_state(i + 1, mSystem.getId(),
										getResources().getString(R.string.stay_armed));
								break;
							case '6':
							case '7':
							case '8':
							case '9':
							case '2':
							case '3':
								db.db_update_partition_state(i + 1, mSystem.getId(),
										getResources().getString(R.string.armed));
								break;
						}
						break;
				}
			}
		}

		// Reloads rather than using the states above, so the list shows the stored names and order
		// together with the new states.
		mPartitions = db.db_get_partitions(mSystem.getId());

		// Update List view
    	mParent.runOnUiThread(new Runnable() {
    	     // Adapter and view changes are posted to the UI thread, so refreshPartitions can be
    	     // called from the thread reading the socket.
    	     public void run() {
				mAdapter = new PartitionsAdapter(mParent, mPartitions);
				mDSLV.setAdapter(mAdapter);

				// Update the drawer list
				((DrawerList.ListControl) mParent.getDrawerList().getListView()).refreshSystemsFromDb();
    	     }
    	});
	}

	/**
	 * Returns true when any of the first n "BYPASS" entries equals "1", where n is the length of
	 * the "MASK" entry.
	 */
	private boolean check_for_disabled_zones() {
		// true if any zone is bypassed
		try {
			int len = StatusTable.get("MASK").length; 
			for (int i = 0; i < len; i++) {
				if (StatusTable.get("BYPASS")[i].equals("1")) {
					return true;
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException, such as when StatusTable has no "MASK" or "BYPASS" yet
			// because no status was parsed, counts as no bypassed zones.
			return false;
		}
		
		return false;
	}

	/**
	 * Shows a confirmation popup whose background matches the command ("arm", "disarm" or "home").
	 * Continue sends the command for all partitions.
	 */
	private void alertDialog(Context _context, String message, final String command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
    	LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_arm_emerg_multiple, null);
		
		RelativeLayout popup = (RelativeLayout) view.findViewById(R.id.popup);
		if (command.equals("arm")) {
			popup.setBackgroundResource(R.drawable.systems_popup_arm);
		} else if (command.equals("disarm")) {
			popup.setBackgroundResource(R.drawable.systems_popup_disarm);
		} else if (command.equals("home")) {
			popup.setBackgroundResource(R.drawable.systems_popup_stay);
		}

		builder.setView(view);

		// create alert dialog
		final AlertDialog dialog = builder.create();
		// Not cancelable, so only the two buttons close the popup.
		dialog.setCancelable(false);
		dialog.show();
		
		/** Declare all button the layout */
		Button btn_cancel     = (Button) 		view.findViewById(R.id.btn_cancel);
		Button btn_continue = (Button) 	  	view.findViewById(R.id.btn_continue);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				dialog.dismiss();
				// All partitions
				ServerCommunication server = new ServerCommunication(
						mParent,
						mSystem.getName(),
						mSystem.getIp(),
						mSystem.getPort(),
						mSystem.getCode()
				);
				
				server.setOnResultsListener(new IxionCallback() {
					@Override
					public void onResultCallback(InputStreamReader is, PrintWriter pw, Socket s,
													String command, String name, String ip, String port,
													String code, int row) {
						readCallback(is, pw, name, ip, port, code, command, s, -1);
					}

					@Override
					public void func_disable_row(int row) {
					}
				});
				// With command "disarm", the text sent is "disarm=all\r". The reply runs through
				// readCallback, which sends it again after the first status reply.
				server.execute(command + "=all\r");
			}
		});
	}
	
	/**
	 * Same flow as alertDialog, but with the bypassed-zones layout and background for every
	 * command.
	 */
	private void alertDialogZones(Context _context, String message, final String command) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
    	LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_disabled_zones_multiple, null);
		
		RelativeLayout popup = (RelativeLayout) view.findViewById(R.id.popup);
		popup.setBackgroundResource(R.drawable.systems_popup_disabled_zones);

		builder.setView(view);

		// create alert dialog
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		
		/** Declare all button the layout */
		Button btn_cancel     = (Button) 		view.findViewById(R.id.btn_cancel);
		Button btn_continue = (Button) 	  	view.findViewById(R.id.btn_continue);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				dialog.dismiss();
				// All partitions
				ServerCommunication server = new ServerCommunication(
						mParent,
						mSystem.getName(),
						mSystem.getIp(),
						mSystem.getPort(),
						mSystem.getCode()
				);

				server.setOnResultsListener(new IxionCallback() {
					@Override
					public void onResultCallback(InputStreamReader is, PrintWriter pw, Socket s,
													String command, String name, String ip, String port,
													String code, int row) {
						readCallback(is, pw, name, ip, port, code, command, s, -1);
					}

					@Override
					public void func_disable_row(int row) {
					}
				});
				// The command is sent only after the user accepts the bypassed-zones warning.
				server.execute(command + "=all\r");
			}
		});
	}
	
	/**
	 * Caps the list height so it fits beside the rest of the screen. Example: screen height 1920
	 * and other elements 600 leave 1320; 10 rows of 150 need 1500, which is at least 1320, so the
	 * height is set to 1320. With 5 rows (750), the layout height is left as it is.
	 */
	private void calculateTableviewDims() {
		
		/**
		 * Calculate and set the height in pixels for the tableview dynamically.
		 */
		int screenY = getScreenDimensions()[1];
		
		int restY = Math.round(getResources().getDimension(R.dimen.partitionsRestElementsHeight));
		int comodatedListY = screenY - restY;
		
		int partitionsCount = mPartitions.size();
		int rowHeight = Math.round(getResources().getDimension(R.dimen.tableviewPaddedRowHeight));
		int estimatedListY = rowHeight * partitionsCount;
		
		// Only shrinks the list; a short list keeps its layout height.
		if (estimatedListY >= comodatedListY) {
			// Set tableview the max comodated height
			ViewGroup.LayoutParams params = mDSLV.getLayoutParams();
			params.height = comodatedListY;
			mDSLV.setLayoutParams(params);
			mDSLV.requestLayout();
		}
	}
    
	// Return screen dimensions in pixels
	@SuppressLint("NewApi")
	public int[] getScreenDimensions() {
    	int[] dims = new int[2];
    	
    	// Before API 14, Display.getWidth and getHeight are used, since Display.getSize is not
    	// available there.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		// Old devices before API version 14
    		dims[0] = 	mParent.getWindowManager().getDefaultDisplay().getWidth();
    		dims[1] = 	mParent.getWindowManager().getDefaultDisplay().getHeight();
    	} else {
    		// New devices with API version >= 14
    		Display display = mParent.getWindowManager().getDefaultDisplay();
    		Point size = new Point();
    	    display.getSize(size);
    	    dims[0] = 	size.x;
    		dims[1] = 	size.y;
    	}

    	return dims;
    }
	
	/**
	 * Used by the rename icon in each row to open the keyboard for its text field.
	 */
	public void showSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Called when edit mode ends, with the done button, whose window token is the screen's window.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Builds each row from a Partition, switching between the display and rename layouts through
	 * editMode.
	 */
	private class PartitionsAdapter extends ArrayAdapter<Partition> {
		private final Context context;
		private ArrayList<Partition> values;
		
		public PartitionsAdapter(Context context, ArrayList<Partition> values) {
			super(context, R.layout.partition_row, values);
			this.context = context;
			this.values = values;
		}
		
		@Override
		public int getViewTypeCount() {
			// Used to set the number of rows; the list needs at least one view type
			return values.size() == 0 ? 1 : values.size();
		}
		
		/**
		 * Each position has its own view type, so a recycled convertView is only handed back to
		 * the position it was built for. This keeps holder.position in step with the row.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is built only when no recycled one exists. Its icon and color come from
			// the Partition's stored state.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.partition_row, parent, false);

				final ViewHolder holder = new ViewHolder();
		    	holder.stateIcon = (ImageView) convertView.findViewById(R.id.icon_state);
				holder.nameView = (TextView) convertView.findViewById(R.id.lbl_partition_name);
				holder.stateView = (TextView) convertView.findViewById(R.id.lbl_state);
				
				holder.nameViewOnEdit = (EditText) convertView.findViewById(R.id.rename_tf_on_edit);
				holder.iconOnEdit = (Button) convertView.findViewById(R.id.rename_icon_on_edit);
				// The rename icon carries its own EditText as the tag, so the click handler needs
				// no position lookup.
				holder.iconOnEdit.setTag(holder.nameViewOnEdit);
				
				holder.data = values.get(position);
				holder.position = position;
				
				holder.iconOnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText et = (EditText) v.getTag();
						et.requestFocus();
						showSoftKeyboard(et);
						et.setSelection(et.getText().length());
					}
				});
				
				// Set bold typeface the title
				holder.nameView.setTypeface(Utils.TYPEFACE.Bold(context));

				String state = values.get(position).getState();

				// The match is against localized strings, so a stored state must be one of these
				// resource strings to get an icon; any other text gets none.
				if (state.equals(getString(R.string.armed))) {
					holder.stateIcon.setImageResource(R.drawable.systems_icon_armed);
					holder.stateView.setTextColor(getResources().getColor(R.color.red));
				} else if (state.equals(getResources().getString(R.string.disarmed))) {
					holder.stateIcon.setImageResource(R.drawable.systems_icon_disarmed);
					holder.stateView.setTextColor(getResources().getColorStateList(R.color.green));
				} else if (state.equals(getResources().getString(R.string.stay_armed))) {
					holder.stateIcon.setImageResource(R.drawable.systems_icon_peripheral_armed);
					holder.stateView.setTextColor(getResources().getColorStateList(R.color.orange));
				} else if (state.equals(getResources().getString(R.string.alarm))) {
					holder.stateIcon.setImageResource(R.drawable.systems_icon_alert);
					holder.stateView.setTextColor(getResources().getColorStateList(R.color.red));
				}

				holder.nameView.setText(values.get(position).getName());
				holder.stateView.setText(state);
				
				convertView.setTag(holder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			
			// Runs for new and recycled rows alike, so names changed in the Database show after
			// notifyDataSetChanged.
			holder.nameView.setText(values.get(position).getName());
			
			holder.nameViewOnEdit.setText(values.get(position).getName());
			// Each keystroke in a row writes the new name into mPartitions at the row's position;
			// the edit-done handler saves it. The size check covers an empty list.
			holder.nameViewOnEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					if (mPartitions.size() != 0)
						mPartitions.get(holder.position).setName(s.toString());
				}
			});

			// For recycled rows, the icon and color are taken again from the text already in the
			// state label, not from the Partition.
			String state = holder.stateView.getText().toString();

			if (state.equals(getResources().getString(R.string.armed))) {
				holder.stateIcon.setImageResource(R.drawable.systems_icon_armed);
				holder.stateView.setTextColor(getResources().getColor(R.color.red));
			} else if (state.equals(getResources().getString(R.string.disarmed))) {
				holder.stateIcon.setImageResource(R.drawable.systems_icon_disarmed);
				holder.stateView.setTextColor(getResources().getColorStateList(R.color.green));
			} else if (state.equals(getResources().getString(R.string.stay_armed)) ){
				holder.stateIcon.setImageResource(R.drawable.systems_icon_peripheral_armed);
				holder.stateView.setTextColor(getResources().getColorStateList(R.color.orange));
			} else if (state.equals(getResources().getString(R.string.alarm))) {
				holder.stateIcon.setImageResource(R.drawable.systems_icon_alert);
				holder.stateView.setTextColor(getResources().getColorStateList(R.color.red));
			}
			
			// Runs on every bind, so a notifyDataSetChanged after editMode changes switches every
			// row between display and edit layouts.
			showHideViews(convertView);

			return convertView;
		}
		
		private void showHideViews(View view) {
			RelativeLayout contentViewOuter = (RelativeLayout) view.findViewById(R.id.content_view_outer);
			RelativeLayout contentViewOnEditOuter = (RelativeLayout) view.findViewById(R.id.content_view_on_edit_outer);

			if (!editMode) {
				contentViewOnEditOuter.setVisibility(View.GONE);
				contentViewOuter.setVisibility(View.VISIBLE);
			} else {
				contentViewOuter.setVisibility(View.GONE);
				contentViewOnEditOuter.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Caches a row's views together with the position it was built for, which the rename watcher
	 * uses to find its Partition.
	 */
	static class ViewHolder {
		ImageView stateIcon;
		TextView nameView;
		TextView stateView;
		Partition data;
		int position;
		
		EditText nameViewOnEdit;
		Button iconOnEdit;
	}

	@Override
	public int getSystemId() {
		// Read from mSystem, so this needs a matching system to have been loaded in onCreateView.
		return mSystem.getId();
	}
	
	@Override
	public void refreshTitle() {
		// Reloads the system so renames made elsewhere show in the title. The view check covers
		// calls made before the view exists, and the null check covers a system that no longer
		// exists.
		mSystem = db.db_get_system_by_id(mSystem.getId());
		
		if (navbar_title != null) {
			if (mSystem != null) {
				navbar_title.setText(mSystem.getName());
			}
		}
	}
}
