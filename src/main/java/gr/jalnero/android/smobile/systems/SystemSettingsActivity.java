/*
 * Lets the user add a new alarm-system connection or edit one passed in the intent extra "system",
 * stores it through Database and returns the system id to the caller with setResult. Text watchers
 * and checkbox listeners re-run check_fields_and_enable_save_btn, so save is enabled only for a
 * complete form or, when editing, a changed one. A new system, or an edited address, port or code,
 * runs ServerCommunication with "status", whose callback hands the panel's replies to
 * readCallback. readCallback answers them in turn, saves partitions, PGMs and thermostats through
 * addSystem, and sends push tag values over HTTP.
 */
package gr.jalnero.android.smobile.systems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.BitUtils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.IxionCallback;
import gr.jalnero.android.smobile.logic.PGM;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.Thermostat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SystemSettingsActivity extends Activity {

	private final String			TAG				= "SystemSettingsActivity";
	/**
	 * Null means create mode and non-null means edit mode; onClick, readCallback and the
	 * save-button check all branch on it.
	 */
	private gr.jalnero.android.smobile.logic.System	mSystem			= null;
	Database				db;
	ServerCommunication			mServer;
	Activity				mContext;
	EditText				tf1, tf2, tf3, tf4;
	CheckBox				checkbox_push_events, checkbox_push_actions;
	/**
	 * Unique number of the edited system, read from the database when save is pressed;
	 * readCallback removes the push channel built from it after a reconnecting edit.
	 */
	String					oldChannel		= "";
	/**
	 * Checkbox states as 0 or 1, captured once in onCreate; a difference from the current state
	 * counts as a change of push settings.
	 */
	int pushEventsInitial;
        int pushActionsInitial;
	Button					btn_save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.system_settings_activity);

		final TextView navbar_title = (TextView) findViewById(R.id.navbar_title);
		// getSerializableExtra returns null when the extra is absent, which puts the screen in
		// create mode.
		mSystem = (gr.jalnero.android.smobile.logic.System) getIntent().getSerializableExtra("system");

		mContext = this;
		db = Database.getInstance(this);
		tf1 = (EditText) findViewById(R.id.tf1);
		tf2 = (EditText) findViewById(R.id.tf2);
		tf3 = (EditText) findViewById(R.id.tf3);
		tf4 = (EditText) findViewById(R.id.tf4);
		btn_save = (Button) findViewById(R.id.btn_save);
		checkbox_push_events = (CheckBox) findViewById(R.id.checkbox_push_events);
		checkbox_push_actions = (CheckBox) findViewById(R.id.checkbox_push_actions);

		if (mSystem != null) {
			navbar_title.setText(R.string.navbar_systems_change);
			tf1.setText(mSystem.getName());
			tf2.setText(mSystem.getIp());
			tf3.setText(mSystem.getPort());
			tf4.setText(mSystem.getCode());
			checkbox_push_events.setChecked(mSystem.hasPushEvent());
			checkbox_push_actions.setChecked(mSystem.hasPushAction());
		} else {
			navbar_title.setText(R.string.navbar_systems_creation);
		}
		
		// The form starts with save disabled; these texts are set before any watcher is attached,
		// so filling them in does not enable it.
		btn_save.setEnabled(false);
		checkbox_push_events.setTypeface(Utils.TYPEFACE.Bold(this));
		checkbox_push_actions.setTypeface(Utils.TYPEFACE.Bold(this));
		// Taken after setChecked, so in edit mode the baseline is the stored setting and in create
		// mode it is the layout default.
		pushEventsInitial = checkbox_push_events.isChecked()?1:0;
		pushActionsInitial = checkbox_push_actions.isChecked()?1:0;
		
		/* custom text watcher to un/enable save button */
		tf1.addTextChangedListener(new MyTextWatcher());
		tf2.addTextChangedListener(new MyTextWatcher());
		tf3.addTextChangedListener(new MyTextWatcher());
		tf4.addTextChangedListener(new MyTextWatcher());

		// Toggling a checkbox re-runs the check too, because an edit that only changes push
		// settings must be saveable.
		checkbox_push_events.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btn_save.setEnabled(check_fields_and_enable_save_btn());
			}
		});
		
		checkbox_push_actions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btn_save.setEnabled(check_fields_and_enable_save_btn());
			}
		});
		

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Name, IP and port are trimmed but the code is not, so spaces in the code count
				// in every comparison below.
				String name = tf1.getText().toString().trim();
				String ip = tf2.getText().toString().trim();
				String port = tf3.getText().toString().trim();
				String code = tf4.getText().toString();				
				// Create mode rejects a name already in use, then an existing IP, port and code
				// triple, before contacting the panel.
				if (mSystem == null) {
					if (db.db_get_system_by_name(name) == null) {
						gr.jalnero.android.smobile.logic.System ss = db.db_get_system(ip,port, code);
						if (ss == null) {
							// The callback passes 0 as systemConnectionEdited, which readCallback
							// returns to the caller to mark an add.
							mServer = new ServerCommunication(mContext, name, ip, port, code);
							mServer.setOnResultsListener(new IxionCallback() {
								@Override
								public void onResultCallback(InputStreamReader mInStreamReader, PrintWriter mOutStreamWriter, Socket mSocket, String cmd,
										String name, String ip, String port, String code, int row_index) {
									// 0: Add, 1: Edit
									readCallback(mInStreamReader, mOutStreamWriter, name, ip, port, code, cmd, mSocket, 0);
								}

								@Override
								public void func_disable_row(int row_index) {
									
								}

							});

							mServer.execute("status");
						} else {
							Utils.alert(mContext, R.string.system_settings_same_system);
						}
					} else {
						Utils.alert(mContext, R.string.system_settings_same_system_name);
					}
				} else {
					
					int check_eve=0,check_act=0;
					if(checkbox_push_events.isChecked()){
						 check_eve=1;
					}else{
						check_eve=0;
					}
					
					if(checkbox_push_actions.isChecked()){
						 check_act=1;
					}else{
						check_act=0;
					}
					oldChannel = db.db_get_system_by_id(mSystem.getId()).getUniqueNum();
					// IP, port and code unchanged: the panel is not contacted and only the
					// database and push tags are updated.
					if (mSystem.getIp().equals(ip) && mSystem.getPort().equals(port) && mSystem.getCode().equals(code)) {
						
						// Only the name changed while both checkboxes match their baseline, so the
						// row is updated and the screen finishes at once with
						// systemConnectionEdited 0.
						if (!mSystem.getName().equals(name) && pushEventsInitial == check_eve && pushActionsInitial == check_act) {
							db.db_update_system(mSystem.getId(), name, ip, port, code, null, check_eve, check_act);
							Intent inte = new Intent();
							inte.putExtra("systemId", mSystem.getId());
							inte.putExtra("systemConnectionEdited", 0);
							setResult(RESULT_OK, inte);
							finish();
						}else{
							// Push settings changed, with or without a new name. The database is
							// written before the request, and the screen finishes only when the
							// HTTP call succeeds; on failure an alert is shown and the stored
							// values remain.
							if ((pushEventsInitial != check_eve) || (pushActionsInitial != check_act)) {
								if(Utils.isNetworkOnline(SystemSettingsActivity.this)){
										
																   //STORE IN DB
									db.db_update_system(mSystem.getId(), name, ip, port, code, null,check_eve,check_act);	
									AsyncHttpClient client = new AsyncHttpClient();
									RequestParams params = new RequestParams();
									SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
									String user_id = prefs.getString("userId", null);
										
										params.put("playerid", user_id);
										
										
										// The row is looked up by IP, port and code to get its
										// unique number; with unique number 42 the keys become the
										// channel prefix followed by "42_action" and "42_event".
										gr.jalnero.android.smobile.logic.System sys=db.db_get_system(ip, port, code);
										String channel = Utils.CHANNEL_PREFIX + sys.getUniqueNum();
										String actionKey=channel+"_"+"action";
										String eventKey=channel+"_"+"event";
										params.put("actionKey",actionKey );
										params.put("eventKey", eventKey);
																		
										if(check_eve==1){
											params.put("eventVal", "1");
										}else{
											params.put("eventVal", "0");
										}
										
										if(check_act==1){
											params.put("actionVal", "1");
										}else{
											params.put("actionVal", "0");
										}
										
										Log.e("dev_OneSignal", "params1:" + params.toString());	
									client.get("http://push.example/set_tags.php", params, new AsyncHttpResponseHandler() {
																
										@Override
										public void onSuccess(int statusCode, Header[] header, byte[] responseString) {
												Intent inte = new Intent();
												inte.putExtra("systemId", mSystem.getId());
												inte.putExtra("systemConnectionEdited", 0);
												setResult(RESULT_OK, inte);
												finish();
										}
														
										@Override
										public void onFailure(int statusCode, Header[] arg1, byte[] response,Throwable arg3) {
										Log.e("dev_OneSignal", "onFailure1111:");
										Utils.alert(mContext , mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
										}
									});
								}else{
										Utils.alert(mContext , mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
																	
								}
							}							
						}
					} else {
						// IP, port or code changed: a confirmation dialog asks before
						// reconnecting, and No just closes the dialog.
						AlertDialog.Builder mDialogFail = Utils.alert(SystemSettingsActivity.this, R.string.attention, R.string.system_settings_changed);
						mDialogFail.setPositiveButton(mContext.getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The fields are read again when Yes is pressed, and the callback
								// passes 1 so the caller sees a connection edit.
								String name = tf1.getText().toString().trim();
								String ip = tf2.getText().toString().trim();
								String port = tf3.getText().toString().trim();
								String code = tf4.getText().toString();

								mServer = new ServerCommunication(SystemSettingsActivity.this, name, ip, port, code);
								mServer.setOnResultsListener(new IxionCallback() {
									@Override
									public void onResultCallback(InputStreamReader mInStreamReader, PrintWriter mOutStreamWriter, Socket mSocket, String cmd,
											String name, String ip, String port, String code, int row_index) {
										// 1: Edit
										readCallback(mInStreamReader, mOutStreamWriter, name, ip, port, code, cmd, mSocket, 1);
									}

									@Override
									public void func_disable_row(int row_index) {
										
									}

								});
								mServer.execute("status");
								
							
							}
						});
						mDialogFail.setNegativeButton(mContext.getResources().getString(R.string.btn_no), null);
						mDialogFail.show();
						
					}

				}
			}
		});
	}

	/**
	 * Reads the panel's replies in chunks of up to 1024 chars, trims each and answers by the first
	 * substring branch that matches. name, ip, port and code are the values the connection was
	 * opened with; newName and the others are what the fields hold now. When the stream ends with
	 * the socket still connected, it is closed and a SocketTimeoutException is thrown, which the
	 * catch shows as a timeout alert.
	 */
	private void readCallback(InputStreamReader mInStreamReader, PrintWriter mOutStreamWriter, String name, String ip, String port, String code, String cmd,
			Socket mSocket, int systemConnectionEdited) {
		// Text length is 1024
		char[] serverData = new char[1024];
		int count;
		String response;
		// Get everything from edited fields
		String newName = tf1.getText().toString().trim();
		String newIp = tf2.getText().toString().trim();
		String newPort = tf3.getText().toString().trim();
		String newCode = tf4.getText().toString();
		
		int check_eve=0;
		int check_act=0;
		if(checkbox_push_events.isChecked()){
			check_eve=1;
		}
		if(checkbox_push_actions.isChecked()){
			check_act=1;
		}
		
		try {
			// Each read is handled as one whole message; read returns -1 only at end of stream,
			// which ends the loop.
			while ((count = mInStreamReader.read(serverData, 0, serverData.length)) != -1) {
				response = new String(serverData, 0, count).trim();
				// Every error reply closes the socket and hides the activity indicator; error
				// texts other than the five checked below show no alert.
				if (response.contains("ERROR:")) {
					if (mSocket.isConnected())
						mSocket.close();
					Utils.actIndHide(mContext);
					if (response.contains("ERROR:Security Code")) {
						Utils.alert(mContext , mContext.getString(R.string.title_no_installer_pass), mContext.getString(R.string.no_installer_pass));
					} else if (response.contains("ERROR:Acces Denied")) {
						Utils.alert(mContext , mContext.getString(R.string.title_wrong_pass), mContext.getString(R.string.wrong_pass));
					} else if (response.contains("ERROR:blocked")) {
						Utils.alert(mContext , mContext.getString(R.string.attention), mContext.getString(R.string.blocked));
					} else if (response.contains("ERROR:Busy")) {
						Utils.alert(mContext , mContext.getString(R.string.attention), mContext.getString(R.string.busy));
					} else if (response.contains("ERROR:Open Zones")) {
						Utils.alert(mContext , mContext.getString(R.string.attention), mContext.getString(R.string.open_zones));
					}
				} else if (response.contains("ID:")) {
					// Answers the ID prompt with the current time, adding ",<unique number>" when
					// a system with these IP, port and code is already stored, e.g. "<now>,7".
					gr.jalnero.android.smobile.logic.System ss = db.db_get_system(ip,port, code);
					String command;
					if (ss == null)
						command = Utils.getNow();
					else
						command = Utils.getNow() + "," + ss.getUniqueNum();
					mOutStreamWriter.println(command);

				} else if (response.contains("Version") && response.contains("OK")) {
					// After a version reply with OK the panel is sent the code as "code=<code>".
					mOutStreamWriter.println("code=" + code);
					
				} else if (response.contains("PARMASK")) {
					// New Connection
					if (mSystem == null) {
						int systemId = db.db_save_system(name, ip, port, code);
						addSystem(db.db_get_system_by_id(systemId), response);
						mOutStreamWriter.println("unique");
						serverData = new char[1024];
					} else {
						// Edit connection
						db.db_update_system(mSystem.getId(), newName, newIp, newPort, newCode, null,check_eve,check_act);
						db.db_delete_system_components(mSystem.getId());
						gr.jalnero.android.smobile.logic.System sys = db.db_get_system(ip,port, code);
						addSystem(sys, response);
						if (Utils.isNetworkOnline(this)) {
							Log.e("dev_OneSignal", "deleteTag1");
							// Gives the current thread a Looper if it has none before the push
							// removal call is made.
							if (Looper.myLooper() == null) Looper.prepare();
							Utils.removeSystem(getApplicationContext(),Utils.CHANNEL_PREFIX + oldChannel);
							
						} else {
							Utils.actIndHide(mContext);
							Utils.alert(mContext , mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
						}
						mOutStreamWriter.println("unique");
						serverData = new char[1024];
					}
					
				} else if (response.contains("UNIQUE=")) {
					
					// Splitting on "=" puts the unique number at index 1, e.g. "UNIQUE=42" gives
					// ["UNIQUE", "42"].
					String[] responseValues = response.trim().split("=");
					
					// Add new unique number in db system
					db.db_update_system(db.db_get_system(ip,port, code).getId(), newName, newIp, newPort, newCode, responseValues[1],check_eve,check_act);
					if (mSocket.isConnected())
						mSocket.close();

					if (Utils.isNetworkOnline(SystemSettingsActivity.this)) {
						if (Looper.myLooper() == null) Looper.prepare();

						
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams params = new RequestParams();
						
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
						String user_id = prefs.getString("userId", null);
						
						// The channel is built from the unique number just received, not from the
						// one stored before.
						String channel = Utils.CHANNEL_PREFIX + responseValues[1];
						String actionKey=channel+"_"+"action";
						String eventKey=channel+"_"+"event";
						
						//PARAMS
						params.put("playerid", user_id);
						params.put("actionKey",actionKey );
						params.put("eventKey", eventKey);
															
											
						if(check_eve==1){
							params.put("eventVal", "1");
						}else{
							params.put("eventVal", "0");
						}
						if(check_act==1){
							params.put("actionVal", "1");
						}else{
							params.put("actionVal", "0");
						}									
														
						

						// The reply is only logged on failure; the screen finishes below without
						// waiting for the request.
						client.get("http://push.example/set_tags.php", params,new JsonHttpResponseHandler() {
														
							@Override
							 public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								   // Called when an error occurs

								  super.onFailure(statusCode, headers, responseString, throwable);
								  Log.e("dev_OneSignal", "onFailure2:"+responseString);
								 }
								 
							 @Override
							 public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
								  super.onSuccess(statusCode, headers, responseObject);
								  }
														
							});
					} else {
						Utils.actIndHide(mContext);
						Utils.alert(mContext , mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
					}
					if (mSocket.isConnected())
						mSocket.close();
					Utils.actIndHide(mContext);
					Intent inte = new Intent();
					// Returns the id of the row found by the connection values, and
					// systemConnectionEdited 0 for an add or 1 for an edit.
					inte.putExtra("systemId", db.db_get_system(ip,port, code).getId());
					inte.putExtra("systemConnectionEdited", systemConnectionEdited);
					setResult(RESULT_OK, inte);
					finish();
				}
			}
			if (mSocket.isConnected()) {
				mSocket.close();
				throw new SocketTimeoutException();
			}
		} catch (IOException e) {
			Utils.actIndHide(mContext);
			// Only a timeout shows an alert; other I/O errors are printed to the log.
			if (e instanceof java.net.SocketTimeoutException) {
				Utils.alert(mContext , mContext.getString(R.string.error), mContext.getString(R.string.no_response_timeout));
			} else
				e.printStackTrace();
		}
	}

	/**
	 * Parses the status reply into the static StatusTable, then builds partitions, PGMs and
	 * thermostats from its masks and saves each with the id of sys, which must not be null. A
	 * partition entry of "0" is skipped; otherwise its second char picks the state: 0–1 disarmed,
	 * 2–3 and 6–9 armed, 4–5 and A–F stay armed, and any other char, lowercase hex included, drops
	 * the partition. All numbers are 1-based, e.g. index 0 becomes partition 1 named with the
	 * partition string plus "1".
	 */
	public void addSystem(gr.jalnero.android.smobile.logic.System sys, String response) {
		StatusTable.createStatusTable(response);
		String[] parmStatus = BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX"));
		ArrayList<Partition> partitionList = new ArrayList<Partition>();

		for (int i = 0; i < parmStatus.length; i++) {
			if (parmStatus[i].equals("0"))
				continue;
			Partition partition = new Partition(i + 1, getResources().getString(R.string.partition) + String.valueOf(i + 1));
			// Each entry that is not "0" must have at least two chars, or charAt(1) throws.
			char c = parmStatus[i].charAt(1);
			switch (c) {
			case '0':
			case '1':
				partition.setState(getResources().getString(R.string.disarmed));
				partitionList.add(partition);
				break;
			case '2':
			case '3':
				partition.setState(getString(R.string.armed));
				partitionList.add(partition);
				break;
			case '4':
			case '5':
				partition.setState(getResources().getString(R.string.stay_armed));
				partitionList.add(partition);
				break;
			case '6':
			case '7':
			case '8':
			case '9':
				partition.setState(getString(R.string.armed));
				partitionList.add(partition);
				break;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				partition.setState(getResources().getString(R.string.stay_armed));
				partitionList.add(partition);
				break;
			}
		}

		ArrayList<PGM> pgmList = new ArrayList<PGM>();
		// Each PGMMASK entry equal to "1" adds a PGM numbered by its position plus one, e.g.
		// ["0","1","1"] gives PGM 2 and PGM 3.
		String[] pgmMask = StatusTable.get("PGMMASK");
		for (int i = 0; i < pgmMask.length; i++) {
			if (StatusTable.get("PGMMASK")[i].equals("1")) {
				PGM pgm = new PGM(i + 1, "PGM " + String.valueOf(i + 1));
				pgmList.add(pgm);
			}
		}

		ArrayList<Thermostat> thermostatList = new ArrayList<Thermostat>();
		// Thermostats follow the same rule with the THERMSK mask and a fixed Greek label.
		String[] thermosksMask = StatusTable.get("THERMSK");
		for (int i = 0; i < thermosksMask.length; i++) {
			if (StatusTable.get("THERMSK")[i].equals("1")) {
				Thermostat thermostat = new Thermostat(i + 1, "Θερμοστάτης " + String.valueOf(i + 1));
				thermostatList.add(thermostat);
			}
		}

		// Save partitions
		for (int i = 0; i < partitionList.size(); i++) {
			// Partitions are saved with the state worked out above; PGMs and thermostats below are
			// saved with name and number only.
			Partition partition = partitionList.get(i);
			db.db_save_partition(partition.getPartitionNum(), partition.getName(), sys.getId(), partition.getState());
		}

		// Save pgms
		for (int i = 0; i < pgmList.size(); i++) {
			PGM pgm = pgmList.get(i);
			db.db_save_pgm(sys.getId(), pgm.getName(), pgm.getAutomationNum());
		}
		// Save thermostats
		for (int i = 0; i < thermostatList.size(); i++) {
			Thermostat thermostat = thermostatList.get(i);
			db.db_save_thermostat(sys.getId(), thermostat.getName(), thermostat.getThermostatNum());
		}
	}
	
	/**
	 * Returns whether save may be enabled. In create mode all four fields must be non-empty and
	 * the checkboxes are ignored. In edit mode the fields must also be non-empty, and at least one
	 * field or checkbox must differ from the stored system or the baseline; toggling only push
	 * events, for instance, returns true.
	 */
	private boolean check_fields_and_enable_save_btn() {
		
		String name = tf1.getText().toString().trim();
		String ip = tf2.getText().toString().trim();
		String port = tf3.getText().toString().trim();
		String code = tf4.getText().toString();
		int check_eve=0;
		int check_act=0;
		if(checkbox_push_events.isChecked()){
			check_eve=1;
		}
		if(checkbox_push_actions.isChecked()){
			check_act=1;
		}
		
		if(mSystem != null){
			//editing: an emptied field can't be saved
			if(name.equals("") || ip.equals("") || port.equals("") || code.equals("")){
				return false;
			}
			if( (!name.equals(mSystem.getName())) || (!ip.equals(mSystem.getIp())) ||(!port.equals(mSystem.getPort())) ||(!code.equals(mSystem.getCode())) || (check_eve!=pushEventsInitial)|| (check_act!=pushActionsInitial)){
				return true;
			}
		}else{
			//creating
			if(name.equals("")){
				return false;
			}
			if(ip.equals("")){
				return false;
			}
			if(port.equals("")){
				return false;
			}
			
			if(code.equals("")){
				return false;
			}
			
			return true;
		}

		// Reached only in edit mode when nothing differs from the stored values.
		return false;
	}
	
	/**
	 * Only afterTextChanged acts; it re-runs the same check as the checkbox listeners, and the
	 * other two callbacks are empty.
	 */
	class MyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {			
			// Re-evaluate whether the save button may be enabled
			if(check_fields_and_enable_save_btn()){
				btn_save.setEnabled(true);
			}else{
				btn_save.setEnabled(false);
			}
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
		
	}
	static void updateDB(){
		
	}
}
