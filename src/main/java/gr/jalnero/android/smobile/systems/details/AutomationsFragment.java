package gr.jalnero.android.smobile.systems.details;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.IxionCallback;
import gr.jalnero.android.smobile.logic.PGM;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class AutomationsFragment extends Fragment implements SystemableFragment {	
	//Tag name to use with log messages
	private final String TAG = "AutomationsFragment";
	
	// Refers to Activity of this fragment
	DrawerActivity mParent;
	
	// Variables related to System 
	private gr.jalnero.android.smobile.logic.System mSystem = null;
	/**
	 * Stays -1 when the arguments carry no systemId.
	 */
	private int mSystemId = -1;
	
	// Server for communication with server
	ServerCommunication mServer;
	
	// Layout's components
	private TextView navbar_title;			// Holds navbar's title
	private Button mBtnMenu;				// Button that shows menu
	private Button btn_refresh;
	private Button btn_edit;				// Button that show edit view
	private Button btn_edit_done;
	
	// Database
	Database db;
	
	// Variables related Automations list 
	private ArrayList<PGM> mAutomations = new ArrayList<PGM>();   // List where all Automations are hold
	private AutomationsAdapter mAdapter;							  // Adapter for viewing Automations Activity
	private boolean editMode;
	
	private DragSortListView mDSLV;
	private DragSortController mController;
	
    private final DragSortListView.DropListener mDropListener =
            new DragSortListView.DropListener() {
                public void drop(int from, int to) {
                    if (from != to) {	
                    	// The item is removed first and then inserted at the target index. Moving
                    	// from 0 to 2 turns [A,B,C] into [B,C,A].
                    	PGM item = mAutomations.get(from);
                    	// Remove item from array and add it to correct position
                        mAutomations.remove(item);
                        mAutomations.add(to, item);
                        // Notify adapter about the new ordering of items
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
    
    
    //======================================================================================================================================================
  	// 																	METHODS																	  //
  	//======================================================================================================================================================	
  	
  	
  	//======================================================================================================================================================
	// 																	System Implemented METHODS															  //
  	//======================================================================================================================================================   	
	
  	/**
  	 * On create method for Fragment
  	 */
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		// The fragment must be hosted by a DrawerActivity, or this cast fails.
  		mParent = (DrawerActivity) getActivity();
  	}
  	
  	/**
  	 * On create view method for Fragment
  	 */
  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container,
  							 Bundle savedInstanceState) {
  		
  		// Inflate view
  		View view = inflater.inflate(R.layout.automations_activity, container, false);
  		
  		// Get system id from bundle
  		mSystemId = getArguments().getInt("systemId", -1);
  		
  		// Get a reference of Database
  		db = Database.getInstance(mParent);
  		
  		// Get DSLV inside view
  		mDSLV = (DragSortListView) view.findViewById(R.id.tableview);
  		
  		// Get all previous automations that belong in this system
  		mAutomations = db.db_get_pgms(mSystemId);
  		
  		// The controller is both the float view manager and the touch listener, so drags start
  		// from its touch handling.
  		mController = buildController(mDSLV);
		  mDSLV.setFloatViewManager(mController);
		  mDSLV.setOnTouchListener(mController);
		  mDSLV.setDragEnabled(true);
        
  		// Set real time reorder listener
        mDSLV.setDropListener(mDropListener);
        
  		// Item clicks do nothing
  		mDSLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  			@Override
  			public void onItemClick(AdapterView<?> parent, View view,
  					int position, long id) {
  			}
  		});
  		
  		// Init navbar
  		initNavBar(view);
  		
  		return view;
  	}
  	
  	/**
  	 * On resume for Fragment
  	 */
  	@Override
  	public void onResume() {
  		super.onResume();
  		
  		refresh();
  	}
  	
  	/**
  	 * Init navbar of activity
  	 */
  	private void initNavBar(View v) {
  		// Find navbar's components
  		navbar_title = (TextView) v.findViewById(R.id.navbar_title);
  		navbar_title.setText(R.string.navbar_pgms);
  		mBtnMenu = (Button) v.findViewById(R.id.btn_menu);
  		mBtnMenu.setVisibility(View.VISIBLE);
  		mBtnMenu.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
  			}
  		});
  		btn_refresh = (Button) v.findViewById(R.id.btn_refresh);
  		btn_refresh.setVisibility(View.VISIBLE);
  		btn_edit = (Button) v.findViewById(R.id.btn_edit2);
  		btn_edit_done = (Button) v.findViewById(R.id.btn_edit_done2);
  		// The edit button stays hidden until a status reply shows that the list is not empty.
  		btn_edit.setVisibility(View.GONE);
  		
  		// Refresh button click listener
  		btn_refresh.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				refresh();
  			}
  		});
  		
  		// Edit button click listener, switches to edit mode
  		btn_edit.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				btn_edit.setVisibility(View.GONE);
  				btn_edit_done.setVisibility(View.VISIBLE);
  				// Refresh stays disabled during edit mode, because a reload would replace
  				// mAutomations and drop names and ordering not yet saved.
  				btn_refresh.setEnabled(false);
  				editMode = true;
  				mAdapter.notifyDataSetChanged();
  			}
  		});
  		
  		// Done button click listener, saves names and ordering
  		btn_edit_done.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				btn_edit_done.setVisibility(View.GONE);
  				btn_edit.setVisibility(View.VISIBLE);
  				btn_refresh.setEnabled(true);
  				editMode = false;
  				hideSoftKeyboard(v);
  				
  				// ids is filled in the current list order, so the database ordering follows any
  				// drags made in edit mode.
  				int[] ids = new int[mAutomations.size()];
  				// Loop all automations and update their names
  				for (int i = 0; i < mAutomations.size(); i++) {
  					PGM entry = mAutomations.get(i);
  					
  					// The rows' text watchers keep the typed name in the list item
  					String name = entry.getName();
  					
  					db.db_update_pgm_name(entry.getId(), name);
  					
  					ids[i] = entry.getId();
  				}
  				
  				db.db_update_pgm_ordering(ids);
  				
  				// mSystem was set by refresh(), which onResume always runs, so it is loaded by the
  				// time Done can be pressed.
  				mAutomations = db.db_get_pgms(mSystem.getId());
				
  				mAdapter = new AutomationsAdapter(mParent, mAutomations);
  				mDSLV.setAdapter(mAdapter);
  			}
  		});
  	}
  	
    protected DragSortController buildController(DragSortListView dslv) {
    	DragSortController controller = new DragSortController(dslv);
    	// Drags start only from the view with id grabber inside a row.
    	controller.setDragHandleId(R.id.grabber);
    	controller.setSortEnabled(true);
    	controller.setDragInitMode(DragSortController.ON_DOWN);
   		
    	return controller;
    }
  	
  	/**
  	 * Refresh method for Automations Activity
  	 */
  	private void refresh() {
  		
  		// Every refresh leaves edit mode, and the adapters built afterwards show the normal rows.
  		editMode = false;
  		
  		// Get system
  		mSystem = db.db_get_system_by_id(mSystemId);
  		
  		// Get all previous automations that belong in this system
  		mAutomations = db.db_get_pgms(mSystemId);
  		
  		// Request the current status of the automations
  		mServer = new ServerCommunication(mParent, 
  									   mSystem.getName(), mSystem.getIp(), 
  									   mSystem.getPort(), mSystem.getCode());
  		// A new ServerCommunication is created on every refresh. Its replies are handled by
  		// readCallbackStatus.
  		mServer.setOnResultsListener(new IxionCallback() {

  			public void func_disable_row(int id) { }
  			public void onResultCallback(InputStreamReader in, PrintWriter out,
  									     Socket clientSocket, String command,
  							 			 String name, String ip, String port,
  							 			 String code, int timeout) {
  				readCallbackStatus(in, out, name, ip, port, code, command, clientSocket);
  			}
  		});
  		mServer.execute("status");
  	}
  	
  	/**
  	 * Method used as callback when send status command for automations.
  	 * It fills this activity listview with Automations found
  	 * 
  	 * @param in
  	 * @param out
  	 * @param name
  	 * @param ip
  	 * @param port
  	 * @param code
  	 * @param command
  	 * @param clientSocket
  	 */
  	public void readCallbackStatus(InputStreamReader in, PrintWriter out,
						    		  String name, String ip, String port,
						    		  String code, String command, Socket clientSocket) {
  		char[] myBuff = new char[1024];
  		int count;
  		try {
  			// Each read fills at most 1024 chars of myBuff. The trimmed chars read are then matched
  			// against the expected replies, and the order of the checks sets which reply wins.
  			while ((count = in.read(myBuff, 0, myBuff.length)) != -1) {
  				String line = new String(myBuff, 0, count).trim();
  				if (line.indexOf("ERROR:") != -1) { // Error
  					if (clientSocket.isConnected())
  						clientSocket.close();
  					Utils.actIndHide(mParent);
  					if (line.indexOf("ERROR:Security Code") != -1) {
  						Utils.alert(mParent, 
  									mParent.getString(R.string.title_no_installer_pass), 
  									mParent.getString(R.string.no_installer_pass));
  					} else if (line.indexOf("ERROR:Acces Denied") != -1) {
  						Utils.alert(mParent,
  									mParent.getString(R.string.title_wrong_pass),
  									mParent.getString(R.string.wrong_pass));
  					} else if (line.indexOf("ERROR:blocked") != -1) {
  						Utils.alert(mParent,
  									mParent.getString(R.string.attention), 
  									mParent.getString(R.string.blocked));
  					} else if (line.indexOf("ERROR:Busy") != -1) {
  						Utils.alert(mParent,
  									mParent.getString(R.string.attention),
  									mParent.getString(R.string.busy));
  					} else if (line.indexOf("ERROR:Open Zones") != -1) {
  						Utils.alert(mParent, 
  									mParent.getString(R.string.attention),
  									mParent.getString(R.string.open_zones));
  					}
  				} else if (line.indexOf("ID:") != -1) { 
  					
  					// Handshake step: an unknown system gets only the current time. A known one
  					// gets the time plus its unique number, comma separated.
  					gr.jalnero.android.smobile.logic.System system = db.db_get_system(ip, port, code);
  					if (system == null) {// System does not exist in database yet
  						String answer = Utils.getNow();
  						out.println(answer);
  					} else { // System does exist in database
  						String answer = Utils.getNow() + "," + system.getUniqueNum();
  						out.println(answer);
  					}
  				} else if (line.indexOf("Version") != -1 && 
  						   line.indexOf("OK") != -1) { 
  					// Sent after the version reply to authenticate with this system's code.
  					out.println("code=" + code);	
  				} else if (line.indexOf("PGM") != -1) { 
  					// The PGM line is the last expected reply, so the socket is closed before the
  					// status table is parsed.
  					if (clientSocket.isConnected())
  						clientSocket.close();
  					
  					// Get automations status into a table (eg. PGMs: 11110000000000..)
  					StatusTable.createStatusTable(line);
  					
  					// Run throw UI thread so no problems occur
  					mParent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							// Fill list view
							mAdapter = new AutomationsAdapter(mParent, mAutomations);
							mDSLV.setAdapter(mAdapter);
							
							// Check if edit button needs to be shown
							btn_edit.setVisibility(mAutomations.size() == 0 ? View.GONE : View.VISIBLE);
							
							// Stop showing circle progress dialog with a little delay
							Handler h = new Handler();
							// Runs on the UI thread, so the Handler posts there. The indicator is
							// hidden 500 ms after the list is filled.
							h.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									Utils.actIndHide(mParent);
								}
							}, 500);
						} 
  					});
  				} else {
  					// Any reply that matches none of the expected forms ends the exchange and is
  					// shown raw to the user.
  					if (clientSocket.isConnected())
  						clientSocket.close();
  					Utils.actIndHide(mParent);
  					Utils.alert(mParent, "Error:\n" + line);
  				}
  			}
  			// The stream ended while the socket still counts as connected. Throwing here sends
  			// this case to the same no-response alert as a real timeout.
  			if (clientSocket.isConnected()) {
  				clientSocket.close();
  				throw new SocketTimeoutException();
  			}
  		} catch (IOException e) {
  			Utils.actIndHide(mParent);
  			if (e instanceof SocketTimeoutException)
  				Utils.alert(mParent, 
  							mParent.getString(R.string.error),
  							mParent.getString(R.string.no_response_timeout));
  			else
  				e.printStackTrace();
  		}
  	}
  	
  	//when clicked a standar automation to turn it on or off, it calls this function
  	
  	int make_call = 0;
  	
  	public void pgmStateCallback(InputStreamReader in, PrintWriter out, 
			    		  String name, String ip, String port,
			    		  String code, String command, Socket clientSocket) {
		char[] myBuff = new char[1024];
		int count;
		make_call = 0;
		
		try {
			while ((count = in.read(myBuff, 0, myBuff.length)) != -1) {
				String line = new String(myBuff, 0, count).trim();
				if (line.indexOf("ERROR:") != -1) { // Error
					if (clientSocket.isConnected())
						clientSocket.close();
					Utils.actIndHide(mParent);
					if (line.indexOf("ERROR:Security Code") != -1) {
						Utils.alert(mParent, 
									mParent.getString(R.string.title_no_installer_pass), 
									mParent.getString(R.string.no_installer_pass));
					} else if (line.indexOf("ERROR:Acces Denied") != -1) {
						Utils.alert(mParent,
								    mParent.getString(R.string.title_wrong_pass),
								    mParent.getString(R.string.wrong_pass));
					} else if (line.indexOf("ERROR:blocked") != -1) {
						Utils.alert(mParent,
								    mParent.getString(R.string.attention), 
								    mParent.getString(R.string.blocked));
					} else if (line.indexOf("ERROR:Busy") != -1) {
						Utils.alert(mParent,
									mParent.getString(R.string.attention),
									mParent.getString(R.string.busy));
					} else if (line.indexOf("ERROR:Open Zones") != -1) {
						Utils.alert(mParent, 
								    mParent.getString(R.string.attention),
								    mParent.getString(R.string.open_zones));
					}
				} else if (line.indexOf("ID:") != -1) { 
					
					gr.jalnero.android.smobile.logic.System system = db.db_get_system(ip, port, code);
					if (system == null) {// System does not exist in database yet
						String answer = Utils.getNow();
						out.println(answer);
					} else { // System does exist in database
						String answer = Utils.getNow() + "," + system.getUniqueNum();
						out.println(answer);
					}
				} else if (line.indexOf("Version") != -1 && 
							line.indexOf("OK") != -1) { 
					out.println("code=" + code);	
				} else if (line.indexOf("PGM") != -1) { 

					// First send the pgm command, then ask for status, then show the result
					if(command.indexOf("pgm_") != -1){
						// make_call is a field, so its step survives between reads; each exchange
						// starts it at 0. On the 1st PGM line the pgm command is sent. On the 2nd,
						// after a pause, status is requested. On the 3rd, the status is shown and
						// the counter goes back to 0.
						if(make_call == 0){
							make_call++;
							out.println(command);
						}
						else if(make_call == 1){
							try {
								// Waits 3000 ms after the pgm command before asking for status.
								Thread.sleep(3000);
							} catch (InterruptedException e) {
							    Log.e(TAG, e.getMessage());
							}
							
							make_call++;
							out.println("status");
						}
						else if(make_call == 2){
							if (clientSocket.isConnected())
								clientSocket.close();
							// Get automations status into a table (eg. PGMs: 11110000000000..)
							StatusTable.createStatusTable(line);
							
							mParent.runOnUiThread(new Runnable() {
								 
								@Override
								public void run() {
									
									//Fill listview
									mAdapter = new AutomationsAdapter(mParent, mAutomations);
									mDSLV.setAdapter(mAdapter);
								
									//Check if edit button visible
									btn_edit.setVisibility(mAutomations.size() == 0 ? View.GONE : View.VISIBLE);
								}
							});
							try {
								// Gives the posted list refresh a second before the progress
								// indicator is hidden.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							    Log.e(TAG, e.getMessage());
							}
							Utils.actIndHide(mParent);
							// Goes back to step 0 so the next pgm command starts the cycle again.
							make_call = 0;
						}
					}
					
				} else {
					if (clientSocket.isConnected())
						clientSocket.close();
					Utils.actIndHide(mParent);
					Utils.alert(mParent, "Error:\n" + line);
				}
			}
			if (clientSocket.isConnected()) {
				clientSocket.close();
				throw new SocketTimeoutException();
			}
			} catch (IOException e) { 
				Utils.actIndHide(mParent);
				if (e instanceof SocketTimeoutException)
					Utils.alert(mParent, 
								mParent.getString(R.string.error),
								mParent.getString(R.string.no_response_timeout));
				else
				e.printStackTrace();
			}
	}
    //======================================================================================================================================================
  	// 															Helping METHODS																  //
  	//======================================================================================================================================================
  	
    /**
     * Adapter for the automations listview (used to customize listview element).
     */
  	private class AutomationsAdapter extends ArrayAdapter<PGM> {
  		private final Context context;
  		private ArrayList<PGM> values;
  		private ArrayList<Boolean> switchState = new ArrayList<Boolean>();
  		
  		public AutomationsAdapter(Context context, ArrayList<PGM> values) {
  			super(context, R.layout.automations_row, values);
  			this.context = context;
  			this.values = values;
  			
  			// Fill switchStates
  			for (int i=0; i<values.size(); i++)
  				switchState.add(values.get(i).getState());
  		}
  		
  		/**
  		 * Each position gets its own view type, so a recycled convertView is only ever handed back
  		 * for the same position. The tag and holder.position, set once when the row is created,
  		 * depend on this. With 5 automations there are 5 view types.
  		 */
  		@Override
  		public int getItemViewType(int position) {
  			return position;
  		}
  		
  		@Override
  		public int getViewTypeCount() {
  			// The adapter needs at least one view type, so an empty list reports 1 instead of 0.
  			return values.size() == 0 ? 1 : values.size();
  		}
  		
  		public View getView(int pos, View convertView, ViewGroup parent) {
  			if (convertView == null) {
  				final LayoutInflater inflater = (LayoutInflater) context
  						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  				convertView = inflater.inflate(R.layout.automations_row, null);
  				final ViewHolder holder = new ViewHolder();
  				holder.nameView = (TextView) convertView.findViewById(R.id.name_lbl);
  				holder.switchButton = (ToggleButton) convertView.findViewById(R.id.btn_switch);
  				// The row's position is kept in the tag because the click listener is created only
  				// once per row.
  				holder.switchButton.setTag(pos);
  				holder.nameViewOnEdit = (EditText) convertView.findViewById(R.id.rename_tf_on_edit);
  				holder.iconOnEdit = (Button) convertView.findViewById(R.id.rename_icon_on_edit);
  				// The rename icon carries its row's EditText so the click handler can focus it
  				// without a lookup.
  				holder.iconOnEdit.setTag(holder.nameViewOnEdit);
  				
  				holder.data = values.get(pos);
  				holder.position = pos;

  				// Set click listener for switchButton
  				holder.switchButton.setOnClickListener(new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						int pos = (Integer) v.getTag();
  						ToggleButton tb = (ToggleButton) v;
  						// Check if switch is on
  						if (tb.isChecked()) {
  							switchState.set(pos, true);
  							tb.setChecked(true);
  							
  							mServer = new ServerCommunication(mParent, 
		   									   mSystem.getName(), mSystem.getIp(), 
		   									   mSystem.getPort(), mSystem.getCode());
  							mServer.setOnResultsListener(new IxionCallback() {
  				  				public void func_disable_row(int id) { }
  				  				public void onResultCallback(InputStreamReader in, PrintWriter out,
  				  										     Socket clientSocket, String command,
  				  										     String name, String ip, String port,
  				  										     String code, int timeout) {
  				  					pgmStateCallback(in, out, name, ip, port, code, command, clientSocket);
  				  				}
  				  			});
  							
  							int autNum = values.get(pos).getAutomationNum();
  							// Automation 4 sends "pgm_on=4". pgmStateCallback only runs its
  							// send-and-recheck steps for commands containing "pgm_".
  							mServer.execute("pgm_on=" + autNum);
  						// Switch if off
  						} else {
  							switchState.set(pos, false);

  							tb.setChecked(false);
  							
  							mServer = new ServerCommunication(mParent, 
		   									   mSystem.getName(), mSystem.getIp(), 
		   									   mSystem.getPort(), mSystem.getCode());
  							mServer.setOnResultsListener(new IxionCallback() {
  				  				public void func_disable_row(int id) { }
  				  				public void onResultCallback(InputStreamReader in, PrintWriter out,
  				  										     Socket clientSocket, String command,
  				  										     String name, String ip, String port,
  				  										     String code, int timeout) {
  				  					pgmStateCallback(in, out, name, ip, port, code, command, clientSocket);
  				  				}
  				  			});
  							
  							int autNum = values.get(pos).getAutomationNum();
  							mServer.execute("pgm_off=" + autNum);
  						}
  					}
  				});
  				
  				holder.iconOnEdit.setOnClickListener(new View.OnClickListener() {
  					
  					@Override
  					public void onClick(View v) {
  						EditText nameView = (EditText) v.getTag();
  						
  						nameView.requestFocus();
  						
  						showSoftKeyboard(nameView);
  						
  						int pos = nameView.getText().length();
  						// Puts the caret after the last character of the current name.
  						nameView.setSelection(pos);
  					}
  				});

  				holder.nameView.setTypeface(Utils.TYPEFACE.Bold(this.context));
  				holder.nameViewOnEdit.setTypeface(Utils.TYPEFACE.Bold(this.context));
  				convertView.setTag(holder);
  			}

  			final ViewHolder holder = (ViewHolder) convertView.getTag();
  		    holder.nameView.setText(values.get(pos).getName());
  			holder.nameViewOnEdit.setText(values.get(pos).getName());
			holder.nameViewOnEdit.addTextChangedListener(new TextWatcher() {
												
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {	
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				// Writes each edit straight into mAutomations at the row's position, so the Done
				// handler sees renamed items in the current order.
				@Override
				public void afterTextChanged(Editable s) {
					// Update corresponding automation's name
					mAutomations.get(holder.position).setName(s.toString());		
				}			
			});

  			// Automation numbers start at 1 and the PGM status table starts at 0. Automation 3
  			// reads entry 2, and "1" there means on.
  			boolean state = StatusTable.get("PGM")[mAutomations.get(pos).getAutomationNum() - 1].equals("1");
  			switchState.set(pos, state);
  			// Check if it's open
  			if (switchState.get(pos))
  				holder.switchButton.setChecked(true);
  			else
  				holder.switchButton.setChecked(false);
  			
  			showHideViews(convertView);

  			return convertView;
  		}
  		
  		private void showHideViews(View convertView) {
  			RelativeLayout contentView = (RelativeLayout) convertView.findViewById(R.id.content_view_outer);
  			RelativeLayout contentViewOnEdit = (RelativeLayout) convertView.findViewById(R.id.content_view_on_edit_outer);
  			
  			// Show edit mode view if edit mode is activated
  			if (!editMode) {
  				contentViewOnEdit.setVisibility(View.GONE);
  				contentView.setVisibility(View.VISIBLE);
  			} else {
  				contentView.setVisibility(View.GONE);
  				contentViewOnEdit.setVisibility(View.VISIBLE);
  			}
  		}
  	}
  	
  	static class ViewHolder {
  		TextView nameView;
  		ToggleButton switchButton;
  		EditText nameViewOnEdit;
  		Button iconOnEdit;
  		PGM data;
  		int position;
  	}
  	
    /**
     * Method used to show soft keyboard when gained focus
     * 
     * @param tf edit text of list item
     */
  	public void showSoftKeyboard(View tf) {   
        InputMethodManager keyboard = (InputMethodManager)mParent
        		    .getSystemService(Context.INPUT_METHOD_SERVICE);
        
        keyboard.showSoftInput(tf, InputMethodManager.SHOW_IMPLICIT);
  	}
  	
  	/**
  	 * Method used to hide keyboard
  	 * 
  	 * @param v current view of clicked button
  	 */
  	public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)mParent
        							 .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  	}
  	
  	//======================================================================================================================================================
  	// 																	Getters - Setters																  //
  	//======================================================================================================================================================	
  	@Override
	public int getSystemId() { return mSystemId; }
  	
	@Override
	public void refreshTitle() {  }
}
