/*
 * Shows the state of one alarm-panel partition and lets the user arm it, stay-arm it, disarm it,
 * or send a panic, fire or medical command to the panel over a socket. onCreateView reads the
 * System and Partition from the fragment arguments, paints the cached state and calls showView,
 * which asks the panel for this partition's status. Each action button opens a confirmation
 * dialog. Confirming builds a ServerCommunication whose IxionCallback hands the socket to
 * readCallback or emergCallback. Those methods walk a text exchange with the panel: an ID line, a
 * version line, the security code, then two PARMASK status reports, counted by make_call or
 * emerg_call. refreshPartition then parses the final report into the screen, the database and the
 * drawer list. The created flag, set in onCreateView and onResume and cleared in onPause, decides
 * whether showView does anything.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.BitUtils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.IxionCallback;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.System;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.DrawerList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Partition tab that implements SystemableFragment, so the hosting activity can ask for its system
 * id and trigger showView, refreshTitle and focusView. All panel traffic starts from showView or a
 * confirmed dialog and ends in one of the two callback methods below. Those methods also share the
 * StatusTable that check_for_disabled_zones reads.
 */
public class StateFragment extends PartitionFragment implements SystemableFragment{

    /* ------------------------------------------------------------------------------------------ */
    /* Variables definition                                                                       */
    /* ------------------------------------------------------------------------------------------ */
    private final String TAG = "StateFragment";
    //The parent activity
    private DrawerActivity mParent;
    //Interface for the selected automation
    public interface OnAutomationSelectedListener { public void onAutomationSelected(Bundle b); }
    /**
     * Set from the activity in onAttach and cleared in onDetach, so it is only valid while
     * attached. The automations button uses it to pass the system id up to the activity.
     */
    OnAutomationSelectedListener mAutomationSelectedListener;
    //System and partition objects
    private System mSystem = null;
    /**
     * Both objects come from the fragment arguments in onCreateView. mPartition's number is
     * 1-based, since refreshPartition subtracts one from it to index the per-partition states.
     * That number is appended to every arm, stay and disarm command and to the status request.
     */
    private Partition mPartition = null;
    //Check if view is created
    private boolean created = false;
    /**
     * Compared with PartitionDetailsFragment.curFragment in showView. A status request goes out
     * only when the two values are equal.
     */
    private int frNum = 0;
    //Database instance
    Database db;
    //Server communication instance
    ServerCommunication mServer;
    /**
     * Step counters for PARMASK status reports, one for readCallback and one for emergCallback. At
     * 0 the first report, which follows the login, has not been seen, so the queued command is
     * still to be sent. At 1 the command was sent and the next report is its result. Each callback
     * resets its counter to 0 on entry and again after the result.
     */
    int  make_call = 0;
    int  emerg_call = 0;

    /* ------------------------------------------------------------------------------------------ */
    /* Initialize UI Variables                                                                    */
    /* ------------------------------------------------------------------------------------------ */
    TextView lbl_instruction;
    /**
     * lbl_partition_name normally shows the partition name. During an alarm, refreshPartition
     * writes the alarm word into it and puts the zone into lbl_partition_state.
     * enable_disable_buttons relies on that swap to detect an alarm.
     */
    TextView lbl_partition_name;
    TextView lbl_partition_state;
    TextView lbl_emergency;

    /**
     * Its background drawable is swapped per state, both at creation and by refreshPartition.
     */
    ImageView icon_state;

    /**
     * btn_arm, btn_disarm and btn_stay are enabled or disabled from the displayed state text by
     * enable_disable_buttons, which runs at creation and after every status refresh.
     */
    Button btn_arm;
    Button btn_disarm;
    Button btn_stay;
    Button btn_automations;
    
    /**
     * These emergency buttons send panic, fire or medical with no partition number. The panel's
     * answer is handled by emergCallback.
     */
    Button btn_police;
    Button btn_fire;
    Button btn_medical;

    /**
     * Both sit in the navigation bar and are bound in initNavBar.
     */
    Button mBtnMenu;
    Button btn_refresh;

    /* ------------------------------------------------------------------------------------------ */
    /* Check if is attached to Activity                                                           */
    /* ------------------------------------------------------------------------------------------ */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast makes a host activity that lacks OnAutomationSelectedListener fail at attach
        // time with a clear message, instead of at the first click on the automations button.
        try {
            mAutomationSelectedListener = (OnAutomationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAutomationSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the listener after detach keeps the fragment from holding on to the activity it
        // has left.
        super.onDetach();
        //Nullify the reference
        mAutomationSelectedListener = null;
    }
    
    @Override
    public void onPause(){
        super.onPause();
        // Clearing created makes showView do nothing while the fragment is paused, so a refresh
        // asked for by the host is ignored until onResume sets the flag again.
        created = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // onCreateView also sets created, so the flag is true both for the first status request
        // and after every resume.
        created = true;
    }



    /* ------------------------------------------------------------------------------------------ */
    /* Create view for StateFragment                                                              */
    /* ------------------------------------------------------------------------------------------ */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Obtain reference to the parent activity
        mParent = (DrawerActivity) getActivity();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.partition_fragment_state, container, false);

        //---------------------------------------------------------------------------------------------
        // Assign to variables their cooresponding xml elements
        //---------------------------------------------------------------------------------------------
        lbl_instruction = (TextView) view.findViewById(R.id.lbl_instruction);
        lbl_partition_name = (TextView) view.findViewById(R.id.lbl_partition_name);
        lbl_partition_state = (TextView) view.findViewById(R.id.lbl_partition_state);
        lbl_emergency = (TextView) view.findViewById(R.id.lbl_emergency);

        icon_state = (ImageView) view.findViewById(R.id.icon_state);

        btn_arm = (Button) view.findViewById(R.id.btn_arm);
        btn_disarm = (Button) view.findViewById(R.id.btn_disarm);
        btn_stay = (Button) view.findViewById(R.id.btn_stay);
        btn_automations = (Button) view.findViewById(R.id.btn_automations);
        
        btn_police = (Button) view.findViewById(R.id.btn_police);
        btn_fire = (Button) view.findViewById(R.id.btn_fire);
        btn_medical = (Button) view.findViewById(R.id.btn_medical);

        //---------------------------------------------------------------------------------------------
        // Set the typefaces
        //---------------------------------------------------------------------------------------------
        lbl_instruction.setTypeface(Utils.TYPEFACE.Bold(mParent));
        lbl_partition_name.setTypeface(Utils.TYPEFACE.Bold(mParent));
        lbl_partition_state.setTypeface(Utils.TYPEFACE.Normal(mParent));
        lbl_emergency.setTypeface(Utils.TYPEFACE.Bold(mParent));

        // Obtain a DB connector
        db = Database.getInstance(mParent);

        //---------------------------------------------------------------------------------------------
        // Obtain the arguments passed with this fragment
        //---------------------------------------------------------------------------------------------
        Bundle args = getArguments();
        //We must pass System and Partition arguments
        mSystem = (System) args.getSerializable("system");
        // getArguments must supply both the "system" and the "partition" serializables. Every
        // later call on mSystem and mPartition depends on them.
        mPartition = (Partition) args.getSerializable("partition");

        //Set the appropriate texts
        lbl_partition_name.setText(mPartition.getName());
        // This is the state cached in the Partition object. It stays on screen until the panel's
        // reply arrives through showView and refreshPartition.
        lbl_partition_state.setText(mPartition.getState());

        //---------------------------------------------------------------------------------------------
        // Change the icon according to partition's state
        //---------------------------------------------------------------------------------------------
        btn_automations.setVisibility(View.VISIBLE);
        //Set the appropriate icon according to partition's state
        String state = mPartition.getState();
        // States are compared with localized resource strings. The cached state must equal one of
        // these four strings for an icon and colors to be chosen; any other text keeps the layout
        // defaults. Here an alarm colors the state label red. refreshPartition instead colors the
        // name label red, because in that case the name label holds the alarm word.
        if(state.equals(getResources().getString(R.string.alarm))){
            icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_alert);
            lbl_partition_name.setTextColor(getResources().getColor(R.color.grey));
            lbl_partition_state.setTextColor(getResources().getColor(R.color.red));
        }
        else if(state.equals(getResources().getString(R.string.armed))){
            icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_armed);
            lbl_partition_name.setTextColor(getResources().getColor(R.color.grey));
            lbl_partition_state.setTextColor(getResources().getColor(R.color.red));
        }
        else if(state.equals(getResources().getString(R.string.disarmed))){
            icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_disarmed);
            lbl_partition_name.setTextColor(getResources().getColor(R.color.grey));
            lbl_partition_state.setTextColor(getResources().getColor(R.color.green));
        }
        else if(state.equals(getResources().getString(R.string.stay_armed))){
            icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_stay);
            lbl_partition_name.setTextColor(getResources().getColor(R.color.grey));
            lbl_partition_state.setTextColor(getResources().getColor(R.color.orange));
        }

        // Enable or disable buttons
        enable_disable_buttons();

        // Navbar
        initNavBar(view);

        //---------------------------------------------------------------------------------------------
        // Set click listeners according to which button is pressed
        //---------------------------------------------------------------------------------------------
        // ARM SYSTEM
        btn_arm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If some zone is both masked and bypassed, arming first shows the disabled-zones
                // warning instead of the plain arm prompt. Confirming either dialog sends the same
                // arm command for this partition.
                if(check_for_disabled_zones()){
                    alertDialogZones(mParent,
                            mParent.getString(R.string.partition_disabled_zones_arm),
                            "arm");
                }
                else {
                    alertDialog(mParent,
                            mParent.getString(R.string.partition_arm),
                            "arm");
                }
            }
        });

        // DISARM SYSTEM
        btn_disarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Prepare the prompt
                alertDialog(mParent,
                        mParent.getString(R.string.partition_disarm),
                        "disarm");
            }
        });

        // STAY ARM
        btn_stay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stay arming uses the word home on the wire. It goes through the same
                // disabled-zones check and the same pair of dialogs as arming.
                if(check_for_disabled_zones()){
                    alertDialogZones(mParent,
                            mParent.getString(R.string.partition_disabled_zones_arm),
                            "home");
                }
                else {
                    alertDialog(mParent,
                            mParent.getString(R.string.partition_stay),
                            "home");
                }
            }
        });

        // GO TO AUTOMATIONS
        btn_automations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create the arguments to pass in the fragment
                Bundle bundle = new Bundle();
                // Only the system id is passed; the activity decides which automations screen to
                // open.
                bundle.putInt("systemId", mSystem.getId());
                // Inform parent activity for user's selection via the interface
                mAutomationSelectedListener.onAutomationSelected(bundle);
            }
        });
        
        btn_police.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // panic, fire and medical go through alertDialog. Its confirm path routes them to
                // emergCallback and sends them without a partition number.
                alertDialog(mParent,
                        getResources().getString(R.string.call_police),
                        "panic");
            }
        });
        
        btn_fire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog(mParent,
                        getResources().getString(R.string.call_fire),
                        "fire");
            }
        });
        
        btn_medical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog(mParent,
                        getResources().getString(R.string.call_amb),
                        "medical");
            }
        });

        // Set here so that the showView below, which runs before onResume, can send the first
        // status request. That request still goes out only if this tab is the current one.
        created = true;
        showView();

        return view;
    }

    /**
     * Initialize the navigation bar
     */
    private void initNavBar(View view) {
        // Set the System Name
        ((TextView) view.findViewById(R.id.navbar_title)).setText(mSystem.getName());

        mBtnMenu = (Button) view.findViewById(R.id.btn_menu);
        // The menu button opens the activity's navigation drawer.
        mBtnMenu.setVisibility(View.VISIBLE);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
            }
        });

        // Refresh
        btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
        btn_refresh.setVisibility(View.VISIBLE);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh repeats the status request, behind the same two checks as the
                // first load: created must be set and this tab must be the current one.
                showView();
            }
        });
    }

    /************ SLOT  *****************/
    public void readCallback(InputStreamReader in, PrintWriter out, String str_name, String str_ip_addr,
           String str_port, String str_security_code, String str_command, Socket sc) {
        // Each read of up to 1024 characters is trimmed and handled as one panel message. For
        // example, showView queues partition=3. The panel sends ID: and gets the time back, then
        // sends a line with Version and OK and gets the code. Its first PARMASK report triggers
        // sending partition=3, and the second PARMASK report is parsed by refreshPartition.
        char[] buffer = new char[1024];
        int count;
        // Reset so that each new connection starts at the first-PARMASK step, even if an earlier
        // exchange ended early.
        make_call = 0;
        try {
            // Loops until the panel ends the stream (read returns -1) or a read throws. The
            // branches that end the exchange close the socket, and the next read then fails into
            // the catch block below.
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                String response = new String(buffer, 0, count).trim();
                //------------------------------------------------------------------------------------
                //The response is: "ERROR:Security Code not correct"
                //------------------------------------------------------------------------------------
                if (response.contains("ERROR:")) { 
                    // On any reply containing ERROR:, the socket is closed and the progress
                    // indicator hidden before the message is chosen. Text matching none of the
                    // five known cases closes without an alert.
                    if (sc.isConnected()) { sc.close(); }
                    //Dismiss Activity Indicator
                    Utils.actIndHide(mParent);
                    //----------------------------------------------------------------------------------
                    // 1st Case error for security code
                    //----------------------------------------------------------------------------------
                    if (response.contains("ERROR:Security Code")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.title_no_installer_pass),
                                mParent.getString(R.string.no_installer_pass));
                    }
                    //----------------------------------------------------------------------------------
                    // 2nd Case Access Denied
                    //----------------------------------------------------------------------------------
                    else if (response.contains("ERROR:Acces Denied")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.title_wrong_pass),
                                mParent.getString(R.string.wrong_pass));
                    }
                    //----------------------------------------------------------------------------------
                    // 3rd Case Blocked
                    //----------------------------------------------------------------------------------
                    else if (response.contains("ERROR:blocked")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.blocked));
                    }
                    //----------------------------------------------------------------------------------
                    // 4th Case Busy
                    //----------------------------------------------------------------------------------
                    else if (response.contains("ERROR:Busy")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.busy));
                    }
                    //----------------------------------------------------------------------------------
                    // 5th Case Open Zones
                    //----------------------------------------------------------------------------------
                    else if (response.contains("ERROR:Open Zones")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.open_zones_partition));
                    }
                }
                //------------------------------------------------------------------------------------
                // Read ID -> "ID:"
                //------------------------------------------------------------------------------------
                else if (response.contains("ID:")) {
                    // The panel asks for an identity. The reply is the current time from
                    // Utils.getNow. If the database already holds a system with this address, port
                    // and code, a comma and that system's unique number follow.
                    System tmp_system = db.db_get_system(str_ip_addr, str_port, str_security_code);
                    //If this system exists to database use its id
                    if (tmp_system == null) { out.println(Utils.getNow()); }
                    else { out.println(Utils.getNow() + "," + tmp_system.getUniqueNum()); }
                } 
                //Send the security code
                else if (response.contains("Version") && response.contains("OK")) {
                	// Once the panel reports its version together with OK, the security code is
                	// sent as code= followed by the code.
                	out.println("code="+str_security_code);
                }
                //------------------------------------------------------------------------------------
                //This is an unexpected result
                //------------------------------------------------------------------------------------
                else if(response.contains("ERROR:Is Armed") || response.contains("ERROR:Is disarmed")){
                    if (sc.isConnected()) { sc.close(); }    //Close the socket and...
                    Utils.actIndHide(mParent);   //Dismiss Activity Indicator
                }
                else {

                	// Any other reply must contain PARMASK to count as a status report. Reports
                	// are consumed in two steps tracked by make_call.
                	if(response.contains("PARMASK")){
                		// First report, which follows the login: wait one second, move to step 1
                		// and send the queued command, for example arm=2 or partition=2.
                		if(make_call == 0){
	                        /** Let the partitions read their current status **/
	                        try                                                 {Thread.sleep(1000);}
	                        catch (InterruptedException e)                      {Log.e(TAG, e.getMessage());}
                        	make_call++;
                        	out.println(str_command);
                		}
                		else if(make_call == 1 ){
	                        /** Let the partitions read their current status **/
	                        try                                                 {Thread.sleep(1000);}
	                        catch (InterruptedException e)                      {Log.e(TAG, e.getMessage());}
	                        
	                        //Refresh the status of the current partition
	                        refreshPartition(response);
	
	                        // Second report, which reflects the command's effect: after another
	                        // second it is parsed by refreshPartition. Then the socket is closed,
	                        // the indicator hidden and make_call reset to 0, ready for the next
	                        // connection.
	                        if (sc.isConnected()) { sc.close(); } // Close the socket
	
	                        /** hiding progress dialog **/
	                        Log.e("abinop_mc","actIndHide");
	                        Utils.actIndHide(mParent);
	                        
	                        make_call = 0;
                		}
                	}
                    else{
	                    // A reply that is not an error, a handshake line or a status report ends
	                    // the exchange. It is logged and shown to the user word for word.
	                    if (sc.isConnected()) { sc.close(); }    //Close the socket
	                    //Dismiss Activity Indicator
	                    Utils.actIndHide(mParent);
	                    Log.e(TAG, "Error:\n" + response);
	                    //Prompt alertDialog with the error
	                    Utils.alert(mParent, "Error:\n" + response);
                    }
                }
            }

            // Reaching this point means the panel ended the stream. If the socket still reports
            // itself connected, it is closed and the case is treated as a timeout through the same
            // catch block.
            if (sc.isConnected()) {
                sc.close();
                throw new SocketTimeoutException();
            }
        } catch (IOException e) {

            //Dismiss Activity Indicator
            Utils.actIndHide(mParent);
            // Timeouts, whether thrown by a read or raised just above, get a localized no-response
            // alert. Any other IOException is only printed, after the indicator has been hidden.
            if (e instanceof SocketTimeoutException) {
                Utils.alert(mParent,
                        mParent.getString(R.string.error),
                        mParent.getString(R.string.no_response_timeout));
                Log.e(TAG, "SocketTimeoutException");
            } else {
                e.printStackTrace();
            }
        }
    }

    /************ SLOT  *****************/
    public void emergCallback(InputStreamReader in, PrintWriter out, String str_name, String str_ip_addr,
            String str_port, String str_security_code, String str_command, Socket sc) {
         // Same handshake as readCallback, but the emergency result is not parsed and there is no
         // one-second wait. The second PARMASK report just closes the socket and hides the
         // indicator, so the displayed partition state stays as it was.
         char[] buffer = new char[1024];
         int count;
         emerg_call = 0;
         try {
             while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                 String response = new String(buffer, 0, count).trim();
                 //---------------------------------------------------------------------------------
                 // ERROR:
                 //---------------------------------------------------------------------------------
                 if (response.contains("ERROR:")) { 
                	 // Same error handling as in readCallback, except that the open-zones case
                	 // uses the general open_zones text rather than the partition-specific one.
                	 if (sc.isConnected()) { sc.close(); }
                     //Dismiss Activity Indicator
                     Utils.actIndHide(mParent);
                     //-----------------------------------------------------------------------------
                     //Case error for security code
                     //-----------------------------------------------------------------------------
                     if (response.contains("ERROR:Security Code")) {
                         //Prompt alertDialog
                         Utils.alert(mParent,
                                 mParent.getString(R.string.title_no_installer_pass),
                                 mParent.getString(R.string.no_installer_pass));
                     }
                     else if(response.contains("ERROR:Acces Denied")) {
                         //Prompt alertDialog
                         Utils.alert(mParent,
                                 mParent.getString(R.string.title_wrong_pass),
                                 mParent.getString(R.string.wrong_pass));
                     }
       	             else if (response.contains("ERROR:blocked")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.blocked));
                     }
       	             else if (response.contains("ERROR:Busy")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.busy));
                     }
       	             else if (response.contains("ERROR:Open Zones")) {
                        //Prompt alertDialog
                        Utils.alert(mParent,
                                mParent.getString(R.string.attention),
                                mParent.getString(R.string.open_zones));
                     }
                 }
                 //---------------------------------------------------------------------------------
                 // Give the Unique Number -> "ID:"
                 //---------------------------------------------------------------------------------
                 else if (response.contains("ID:")) {
                     // Identity reply built exactly as in readCallback: the time, plus the stored
                     // unique number when the system is already in the database.
                     System tmp_system = db.db_get_system(str_ip_addr, str_port, str_security_code);
                     //If this system exists to database use its id
                     if (tmp_system == null) { out.println(Utils.getNow()); }
                     else { out.println(Utils.getNow() + "," + tmp_system.getUniqueNum()); }
                 }
                 //---------------------------------------------------------------------------------
                 // Send the security code
                 //---------------------------------------------------------------------------------
                 else if (response.contains("Version") && response.contains("OK")) {
                	out.println("code="+str_security_code);
                 }
                 
                 //---------------------------------------------------------------------------------
                 // In any other case
                 //---------------------------------------------------------------------------------
                 else {
                	 if(response.contains("PARMASK")){
                		 // First report, which follows the login: send the bare command, such as
                		 // fire, with no partition suffix.
                		 if(emerg_call == 0){
                			 emerg_call++;
                			 out.println(str_command);

                		 }
                		 else if(emerg_call == 1 ){
                      		// Second report ends the exchange without loading anything into
                      		// StatusTable or touching the screen.
                      		if (sc.isConnected()) { sc.close(); }
                      		emerg_call = 0;
                              //Dismiss Activity Indicator
                              Utils.actIndHide(mParent);
                    	 }
                	 }
                	 else{
                		 // Unexpected replies reset the counter, close the socket and show the raw
                		 // text.
                		 if (sc.isConnected()) { sc.close(); }
                		 emerg_call = 0;
                         //Dismiss Activity Indicator
                         Utils.actIndHide(mParent);
	                     Utils.alert(mParent, "Error:\n" + response);
                 	}

                 }
             }
             // End of stream while the socket is still marked connected is reported as a timeout,
             // as in readCallback.
             if (sc.isConnected()) {
                 sc.close();
                 throw new SocketTimeoutException();
             }
         } catch (IOException e) {
             Utils.actIndHide(mParent);
             if (e instanceof SocketTimeoutException){
                 Utils.alert(mParent,
                         mParent.getString(R.string.error),
                         mParent.getString(R.string.no_response_timeout));
             }
             else{
                 e.printStackTrace();
             }
         }
    }

    /** Function to check for disabled zones during Arming **/
    private boolean check_for_disabled_zones(){

        // Reads the MASK and BYPASS rows of the shared StatusTable, which the last
        // refreshPartition filled. If no status has been parsed yet, MASK is null: an alert says
        // so, and returning false lets arming go ahead with the plain prompt.
        if(StatusTable.get("MASK") == null){ Utils.alert(mParent,mParent.getString(R.string.attention), "MASK is null"); }
        else{
            // BYPASS is indexed by the same positions as MASK, so it must have at least as many
            // entries.
            int n_zon = StatusTable.get("MASK").length;
            for(int i = 0; i < n_zon; i++){
                // A zone counts as disabled when it is "1" in MASK and also "1" in BYPASS, and the
                // first such zone returns true. For example, MASK 1,1,0 and BYPASS 0,1,1 returns
                // true at index 1. Index 2 is never looked at as a candidate because its MASK
                // entry is 0.
                if(StatusTable.get("MASK")[i].equals("1")){
                    if(StatusTable.get("BYPASS")[i].equals("1")){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Function to enable and disable buttons according to partition's state **/
    private void enable_disable_buttons(){

        // Enable or disable buttons by partition state
        String currentPartitionState = lbl_partition_state.getText().toString();
        // Works from the text on screen, not from mPartition. Armed allows only disarm; disarmed
        // allows arm and stay; stay armed allows arm and disarm. Any other text leaves the buttons
        // as they were.
        if(currentPartitionState.equals(getString(R.string.armed))){
            btn_arm.setEnabled(false);
            btn_disarm.setEnabled(true);
            btn_stay.setEnabled(false);

        }
        else if(currentPartitionState.equals(getResources().getString(R.string.disarmed))){
            btn_arm.setEnabled(true);
            btn_disarm.setEnabled(false);
            btn_stay.setEnabled(true);
        }
        else if (currentPartitionState.equals(getResources().getString(R.string.stay_armed))) {
            btn_arm.setEnabled(true);
            btn_disarm.setEnabled(true);
            btn_stay.setEnabled(false);
        }

        // Enable or disable buttons by current alarm state
        if(lbl_partition_name.getText().toString().equals(getResources().getString(R.string.alarm))){
            // During an alarm, refreshPartition puts the alarm word in the name label. This check
            // therefore overrides the rules above and leaves only disarm enabled.
            btn_arm.setEnabled(false);
            btn_disarm.setEnabled(true);
            btn_stay.setEnabled(false);
        }
    }
    
    
    /**
     * The background drawable picked from command gives the dialog its prompt; a command not
     * listed keeps the layout's default background. On continue, the command decides which
     * callback and which wire format are used.
     */
    private void alertDialog(Context context, String text, final String command) {
        // Create and show the warning dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent because the dialog supplies its own window. The buttons are
        // looked up in this view after show.
        View alertLayout = inflater.inflate(R.layout.dialog_arm_emerg_multiple, null);
        // Set the background according to the command
        RelativeLayout popup = (RelativeLayout) alertLayout.findViewById(R.id.popup);
        if(command.equals("arm")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_arm);
        }
        else if(command.equals("disarm")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_disarm);
        }
        else if(command.equals("home")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_stay);
        }
        else if(command.equals("panic")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_call_police);
        }
        else if(command.equals("fire")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_call_fire);
        }
        else if(command.equals("medical")){
            popup.setBackgroundResource(R.drawable.systems_partition_state_popup_call_medical);	
        }



        // Set the view and show the dialog
        alertDialog.setView(alertLayout);
        final AlertDialog dialog = alertDialog.create();
        // Not cancelable, so the dialog closes only through cancel or continue, and only continue
        // opens a connection.
        dialog.setCancelable(false);
        dialog.show();

        Button btn_cancel = (Button) alertLayout.findViewById(R.id.btn_cancel);
        Button btn_continue = (Button) alertLayout.findViewById(R.id.btn_continue);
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
                // Send command to server
            	if(command.equals("medical") || command.equals("fire") || command.equals("panic")){

            		// Emergency commands go to emergCallback and are sent bare, for example fire.
            		ServerCommunication server = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                    server.setOnResultsListener(new IxionCallback() {
                        public void onResultCallback(InputStreamReader reader, PrintWriter writer, Socket socket, String str_command, String str_name, String str_ip_addr, String str_port, String str_security_code, int row_index){emergCallback(reader, writer, str_name, str_ip_addr, str_port, str_security_code, str_command, socket);};

                        //Not Used
                        public void func_disable_row(int row) {};
                    });
                    server.execute(command);

           		}
            	else{
	                // Arm, stay and disarm go to readCallback, so that the panel's second status
	                // report refreshes this partition on screen and in the database.
	                ServerCommunication server = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
	                // Set callback function
	                server.setOnResultsListener(new IxionCallback() {
	                	
	                    public void onResultCallback(InputStreamReader reader, PrintWriter writer, Socket socket, String str_command, String str_name, String str_ip_addr, String str_port, String str_security_code, int row_index){readCallback(reader, writer, str_name, str_ip_addr, str_port, str_security_code, str_command, socket);};
	
	                    //Not Used
	                    public void func_disable_row(int row) {};
	                });
	
	                // For partition 2 and command home, this sends home=2.
	                String cmd = command + "=" + mPartition.getPartitionNum();
	                //Fire command
	                server.execute(cmd);
            	}
            }
        });
    }
    
    /**
     * Warning shown when arming with disabled zones. Its confirm path matches the non-emergency
     * branch of alertDialog; only the layout and background differ.
     */
    private void alertDialogZones(Context context, String text, final String command) {
        // Create and show the warning dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View alertLayout = inflater.inflate(R.layout.dialog_disabled_zones_multiple, null);
        RelativeLayout popup = (RelativeLayout) alertLayout.findViewById(R.id.popup);
        popup.setBackgroundResource(R.drawable.systems_partition_state_popup_disabled_zones);

        // Set the view and show the dialog
        alertDialog.setView(alertLayout);
        final AlertDialog dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();

        Button btn_cancel = (Button) alertLayout.findViewById(R.id.btn_cancel);
        Button btn_continue = (Button) alertLayout.findViewById(R.id.btn_continue);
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
                // Send command to server
                ServerCommunication server = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                // Set callback function
                server.setOnResultsListener(new IxionCallback() {

                    public void onResultCallback(InputStreamReader reader, PrintWriter writer, Socket socket, String str_command, String str_name, String str_ip_addr, String str_port, String str_security_code, int row_index){readCallback(reader, writer, str_name, str_ip_addr, str_port, str_security_code, str_command, socket);};

                    //Not Used
                    public void func_disable_row(int row) {};
                });

                // command is arm or home here, since only those two buttons open this dialog.
                String cmd = command + "=" + mPartition.getPartitionNum();
                //Fire command
                server.execute(cmd);
            }
        });
    }

    @Override
    public void refreshTitle() {}

    @Override
    public int getSystemId() {
        // -1 means no system yet, before onCreateView has read the arguments.
        return mSystem != null ? mSystem.getId() : -1;
    }

    @Override
    public void showView() {
        // Needs created to be set and this tab to be the one PartitionDetailsFragment marks as
        // current; otherwise nothing is sent.
        if(created){
        	// Only update when this is the current fragment
            if(frNum == PartitionDetailsFragment.curFragment){focusView();}else{return;}
            // Asks the panel for the status of this partition. The reply goes through
            // readCallback, whose second PARMASK report reaches refreshPartition.
            String cmd = "partition=" + mPartition.getPartitionNum();
	        //Open socket and read the partition status
            ServerCommunication server = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
            // Set callback function
            server.setOnResultsListener(new IxionCallback() {

                public void onResultCallback(InputStreamReader reader, PrintWriter writer, Socket socket, String str_command, String str_name, String str_ip_addr, String str_port, String str_security_code, int row_index){readCallback(reader, writer, str_name, str_ip_addr, str_port, str_security_code, str_command, socket);};

                //Not Used
                public void func_disable_row(int row) {};
            });
            // Fire command
            server.execute(cmd);

        }
    }

    @Override
    // Focus to view
    public void focusView() {
    	
    }

    /**
     * Parses the report into the shared StatusTable on the calling thread. View changes, the
     * database write, the button update and the drawer reload are posted through runOnUiThread,
     * because views must be changed on the main thread.
     */
    private void refreshPartition(String response){
        // Re-create status table from data returned
        StatusTable.createStatusTable(response);

        //Now StatusTable contains all the info for all partitions
        final String[] part_states = BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX"));

        // After the state branches, enable_disable_buttons reads the new label text. The drawer
        // list then reloads its systems from the database that was just updated.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String state;
                //If the current partition has a state
                if(!part_states[mPartition.getPartitionNum()-1].equals("0")){
                    // The first character of this partition's entry decides whether it is in
                    // alarm. 2, 3, 6, 7, A, B, E and F mean alarm; every other character falls
                    // through to the arm-state check on the second character. An entry equal to
                    // "0" skips both checks and only refreshes the buttons and the drawer.
                    switch(part_states[mPartition.getPartitionNum()-1].charAt(0)) {
                        case '2': case '3': case '6': case '7':case 'A': case 'B': case 'E': case 'F':
                                // The ALARM row holds a state at index 0, the zone number at index
                                // 1 and an optional zone name at index 2. With exactly two
                                // entries, the label is a fixed prefix plus the zone number;
                                // otherwise it is the trimmed zone name.
                                state = StatusTable.get("ALARM")[0];
                                String zone = StatusTable.get("ALARM")[1];
                                //If there is no zone name, show the zone number
                                String name_of_line = StatusTable.get("ALARM").length == 2 ? "\u0396\u03ce\u03bd\u03b7 "+zone : StatusTable.get("ALARM")[2].trim();

                                // The alarm word goes into the name label and the zone into the
                                // state label, which is what enable_disable_buttons checks.
                                mPartition.setState(getResources().getString(R.string.alarm));
                                lbl_partition_name.setText(getResources().getString(R.string.alarm));
                                lbl_partition_state.setText(name_of_line);

                                icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_alert);
                                lbl_partition_state.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                                lbl_partition_name.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                                // Saved so that the drawer list, reloaded from the database at the
                                // end, shows the same state.
                                db.db_update_partition(mPartition.getPartitionNum(), mPartition.getName(), mSystem.getId(), mPartition.getState());
                            break; //Alarm
                        case '0': case '1': case '4': case '5': case '8': case '9': /*relax */
                            default:
                                lbl_partition_name.setText(mPartition.getName());

                                // The second character gives the arm state: 2, 3, 6, 7, 8 and 9
                                // mean armed; 4, 5 and A to F mean stay armed; 0 and 1 mean
                                // disarmed. Any other character changes nothing but the name
                                // label. For example, entry "04" is not an alarm and shows stay
                                // armed.
                                switch(part_states[mPartition.getPartitionNum()-1].charAt(1)) {
                                    case '2': case '3': case '6': case '7': case '8': case '9': /*arm */
                                        mPartition.setState(getResources().getString(R.string.armed));
                                        lbl_partition_state.setText(getResources().getString(R.string.armed));

                                        icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_armed);

                                        lbl_partition_name.setTextColor(ContextCompat.getColor(getContext(),R.color.grey));
                                        lbl_partition_state.setTextColor(ContextCompat.getColor(getContext(),R.color.red));

                                        db.db_update_partition(mPartition.getPartitionNum(), mPartition.getName(), mSystem.getId(), mPartition.getState());
                                        break; //Arm
                                    case '4': case '5': case 'A': case 'B': case 'C': case 'D': case 'E': case 'F': /*home */
                                        mPartition.setState(getResources().getString(R.string.stay_armed));
                                        lbl_partition_state.setText(getResources().getString(R.string.stay_armed));

                                        icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_stay);
                                        lbl_partition_name.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                                        lbl_partition_state.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                                        db.db_update_partition(mPartition.getPartitionNum(), mPartition.getName(), mSystem.getId(), mPartition.getState());
                                        break; //Home
                                    case '0': case '1':                           /*release */
                                        mPartition.setState(getResources().getString(R.string.disarmed));
                                        lbl_partition_state.setText(getResources().getString(R.string.disarmed));

                                        icon_state.setBackgroundResource(R.drawable.systems_partition_state_icon_disarmed);
                                        // The green and grey colors are applied only while the
                                        // fragment is attached to an activity.
                                        if(getActivity() != null)
                                        {
                                            lbl_partition_name.setTextColor(ContextCompat.getColor(getContext(), R.color.grey));
                                            lbl_partition_state.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                                        }
                                        db.db_update_partition(mPartition.getPartitionNum(), mPartition.getName(), mSystem.getId(), mPartition.getState());
                                        break; //Disarm
                                    default:
                                        break;
                                }
                                break;
                    }
                }

                // Enable or disable buttons by real-time partition state
                enable_disable_buttons();

                //--------------------------------------------------------------------------------------
                // Refresh drawer list
                //--------------------------------------------------------------------------------------
                ((DrawerList.ListControl)mParent.getDrawerList().getListView()).refreshSystemsFromDb();
            }
        });
    }
}
