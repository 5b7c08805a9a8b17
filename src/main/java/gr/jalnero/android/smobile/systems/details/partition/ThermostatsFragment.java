/*
 * Shows one partition's thermostats in a drag-sortable list, taking names and order from the local
 * Database and live temperature and on/off state from the remote system over a socket exchange.
 * refresh sends the partition number through ServerCommunication. readCallbackStatus answers the
 * handshake and sends the code; on a reply containing TEMP it fills StatusTable and rebuilds
 * ThermostatsAdapter on the UI thread. A row switch sends th_on or th_off, and thermStateCallback
 * steps through command, status request and rebuild using make_call. Edit mode swaps each row to a
 * rename layout, and leaving it writes the names and the dragged order back to the database before
 * reloading the list.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.ServerCommunication;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.logic.Thermostat;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.DrawerList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The current fragment holds a dynamic list of the thermostats
 * of the System
 */
public class ThermostatsFragment extends PartitionFragment implements SystemableFragment {

    /**
     * Log tag, used when the wait inside thermStateCallback is interrupted.
     */
    private final String TAG    = "ThermostatsFragment";

    private DrawerActivity mParent;
    private ThermostatsAdapter mAdapter;

    /**
     * Read from the fragment arguments in onCreateView; getSystemId reports -1 while it is still
     * null.
     */
    private gr.jalnero.android.smobile.logic.System mSystem      = null;
    private Partition mPartition  = null;
    /**
     * Set true at the end of onCreateView and false in onPause, so showView only triggers a
     * refresh while a view exists.
     */
    private boolean created     = false;
    Database db;

    private Button mBtnMenu;
    private Button btn_refresh;
    /**
     * Replaced by a new connection on every switch click; only the most recent one stays
     * referenced.
     */
    ServerCommunication mServer;

    /**
     * Index of this page, compared with PartitionDetailsFragment.curFragment so that only the
     * visible page refreshes.
     */
    private int frNum               = 3;

    private Button btn_edit;
    private Button btn_edit_done;
    /**
     * Read by showHideViews on every getView, so changing it only takes effect once the adapter
     * redraws its rows.
     */
    private boolean editMode;


    @Override
    public void onPause(){
        super.onPause();
        created = false;
    }

    /**
     * Adapters are built over this same list object, so reordering or renaming items here changes
     * what the current adapter shows.
     */
    ArrayList<Thermostat> mThermostats = new ArrayList<>();

    private DragSortListView mDSLV;
    private DragSortController mController;
    private final DragSortListView.DropListener mDropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves the item and shifts the rest: with [A,B,C], from=0 and to=2 removes A
                    // to give [B,C], then inserts it at 2 to give [B,C,A]. Nothing is saved until
                    // edit mode is left.
                    if (from != to) {
                        Thermostat item = mThermostats.get(from);
                        mThermostats.remove(item);
                        mThermostats.add(to, item);
                        mAdapter.notifyDataSetChanged();

                    }
                }
            };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host activity must be a DrawerActivity; the cast fails otherwise, and mParent serves
        // as both the Context and the drawer owner.
        mParent         = (DrawerActivity) getActivity();
        View rootView   = inflater.inflate(R.layout.partition_fragment_thermostats, container, false);
        db              = Database.getInstance(mParent);
        Bundle args     = getArguments();

        // The arguments must carry both "system" and "partition" as Serializable values, or the
        // later calls on them fail with a NullPointerException.
        mSystem         = (gr.jalnero.android.smobile.logic.System) args.getSerializable("system");
        mPartition      = (Partition) args.getSerializable("partition");

        mDSLV           = (DragSortListView) rootView.findViewById(R.id.tableview);

        // Thermostats are loaded by system id; the partition is used only for the title and the
        // status request.
        mThermostats    = db.db_get_thermostats(mSystem.getId());
        // The controller has to be both the float view manager and the touch listener, or dragging
        // by the grabber handle does not start.
        mController     = buildController(mDSLV);
        mDSLV.setFloatViewManager(mController);
        mDSLV.setOnTouchListener(mController);
        mDSLV.setDragEnabled(true);
        mDSLV.setDropListener(mDropListener);

        /**Nav bar */
        initNavBar(rootView);

        // created must be true before showView runs, because showView checks it before calling
        // refresh.
        created = true;

        showView();
        return rootView;
    }

    /**
     * Wires the title, the drawer menu button and the refresh and edit buttons; the edit buttons
     * toggle editMode and the rows follow it.
     */
    private void initNavBar(View rootView){

        TextView txt_title = (TextView) rootView.findViewById(R.id.navbar_title);
        txt_title.setText(mPartition.getName());

        mBtnMenu        = (Button) rootView.findViewById(R.id.btn_menu);
        mBtnMenu.setVisibility(View.VISIBLE);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
            }
        });

        btn_refresh = (Button) rootView.findViewById(R.id.btn_refresh);
        btn_edit        = (Button) rootView.findViewById(R.id.btn_edit2);
        btn_edit_done   = (Button) rootView.findViewById(R.id.btn_edit_done2);

        btn_refresh.setVisibility(View.VISIBLE);
        // Edit stays hidden until a status reply shows at least one thermostat.
        btn_edit.setVisibility(View.GONE);

        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });

        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btn_edit.setVisibility(View.GONE);
                btn_edit_done.setVisibility(View.VISIBLE);
                // Refresh is disabled while editing, since it reloads mThermostats from the
                // database and would drop names and order not yet saved.
                btn_refresh.setEnabled(false);
                editMode = true;

                // Redrawing makes every row call showHideViews again, which switches it to the
                // rename layout.
                mAdapter.notifyDataSetChanged();

            }
        });

        btn_edit_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btn_edit_done.setVisibility(View.GONE);
                btn_edit.setVisibility(View.VISIBLE);
                btn_refresh.setEnabled(true);
                editMode = false;

                // Closes the keyboard that may still be open from a rename field.
                hideSoftKeyboard(view);

                // Ids are stored in the current list order: after a drag giving ids 7,4,9 the
                // array is [7,4,9], and that sequence is passed to db_update_thermostat_ordering.
                int[] order_arr = new int[mThermostats.size()];

                for (int i = 0; i < mThermostats.size(); i++) {
                    Thermostat thermostat = mThermostats.get(i);

                    /**
                     * On done clicked, we update the new names to the database
                     * by using the thermostat's id
                     */
                    // The rows' text watchers keep the typed name in list item i.
                    String new_name = thermostat.getName();
                    db.db_update_thermostat_name(thermostat.getId(), new_name);

                    /**
                     * Add the new order
                     */
                    order_arr[i] = thermostat.getId();

                }

                /**
                 * Save the new ordering of the thermostats
                 */
                db.db_update_thermostat_ordering(order_arr);

                /**
                 * Refresh the listView
                 */
                mThermostats = db.db_get_thermostats(mSystem.getId());
                // A fresh adapter over the list reloaded from the database, so the rows show what
                // was actually stored.
                mAdapter = new ThermostatsAdapter(mParent, mThermostats);
                mDSLV.setAdapter(mAdapter);
            }
        });
    }

    /**
     * ON_DOWN starts a drag as soon as the grabber view is pressed; touches outside the grabber do
     * not start one.
     */
    protected DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.grabber);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        return controller;
    }


    /**
     * Step counter for one th_on/th_off exchange, advanced on each status reply: 0 sends the
     * command, 1 waits and asks for "status", 2 rebuilds the table and list and goes back to 0.
     * Each exchange starts it at 0.
     */
    int make_call = 0;

    /**
     * It is called on the view creation, on refresh button press and
     * every time the user gives focus to this partition from any other
     */
    private void refresh(){

        // Cleared so that rows rebuilt after the status reply use the normal layout.
        editMode = false;

        mThermostats = db.db_get_thermostats(mSystem.getId());

        // Each refresh opens a new connection using the system's stored name, ip, port and code.
        ServerCommunication communication = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
        communication.setOnResultsListener(new IxionCallback() {
            @Override
            public void func_disable_row(int row_id) {}

            @Override
            public void onResultCallback(InputStreamReader in, PrintWriter out, Socket socket, String message, String sys_name, String ip, String port, String code, int rowId) {
                // The reader and writer belong to the socket that ServerCommunication opened;
                // readCallbackStatus closes it.
                readCallbackStatus(in,out,sys_name,ip,port,code,message,socket);

            }
        });
        /**
         * We send the partition number
         */
        communication.execute("partition="+mPartition.getPartitionNum());
    }


    /**
     * Reads server replies until the end of the stream and answers each according to its text: ID:
     * gets the time, a Version reply with OK gets the code, TEMP is the status table, and ERROR:
     * or anything else ends the exchange with an alert.
     */
    public void readCallbackStatus(InputStreamReader in, PrintWriter out, String sys_name, String ip, String port, String code,
                                   String message, Socket socket) {

        // Each read fills up to 1024 chars, so a longer reply would arrive split over several
        // reads.
        char[] chars = new char[1024];

        try {

            int count;
            while((count = in.read(chars, 0, chars.length)) != -1) {

                // The string is built from the chars of this read only, trimmed. Each read is
                // handled as one complete reply.
                String return_str = new String(chars, 0, count).trim();

                // ERROR: is tested first, so an error reply is handled as an error even if it also
                // contains one of the later keywords.
                if (return_str.indexOf("ERROR:") != -1) {

                    if (socket.isConnected()) {
                        socket.close();
                    }

                    Utils.actIndHide(mParent);

                    // An ERROR: text that matches none of these closes the socket and hides the
                    // indicator without showing an alert.
                    if (return_str.indexOf("ERROR:Security Code") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
                    } else if (return_str.indexOf("ERROR:Acces Denied") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
                    } else if (return_str.indexOf("ERROR:blocked") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
                    } else if (return_str.indexOf("ERROR:Busy") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
                    } else if (return_str.indexOf("ERROR:Open Zones") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones));
                    }

                } else if (return_str.indexOf("ID:") != -1) {
                    // Handshake: answer with the current time, plus the stored system's unique
                    // number when one matches ip, port and code.
                    gr.jalnero.android.smobile.logic.System repeated_sys = db.db_get_system(ip, port, code);

                    // A null result means no stored system matches this ip, port and code, so only
                    // the time is sent.
                    if (repeated_sys == null) {
                        // If system does not exist on database
                        out.println(Utils.getNow());
                    } else {
                        out.println(Utils.getNow() + "," + repeated_sys.getUniqueNum());
                    }

                } else if (return_str.indexOf("Version") != -1 && return_str.indexOf("OK") != -1) {

                    // The stored system code is sent as the login once the server reports its
                    // version as OK.
                    out.println("code=" + code);

                } else if (return_str.indexOf("TEMP") != -1) {

                    if (socket.isConnected()) {
                        socket.close();
                    }

                    // The table is rebuilt before the UI runnable is posted, so the new adapter's
                    // getView reads the fresh THERMSK, TEMP and THERM values.
                    StatusTable.createStatusTable(return_str);

                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Built on the UI thread because setting the adapter changes views.
                            mAdapter = new ThermostatsAdapter(mParent, mThermostats);
                            mDSLV.setAdapter(mAdapter);
                            // Edit appears only when there are rows to rename or reorder.
                            btn_edit.setVisibility(mThermostats.size() == 0 ? View.GONE : View.VISIBLE);

                        }
                    });

                    Utils.actIndHide(mParent);

                } else {

                    // Any reply matching no known keyword ends the exchange and shows the raw text
                    // to the user.
                    if (socket.isConnected()) {
                        socket.close();
                    }

                    Utils.actIndHide(mParent);
                    Utils.alert(mParent, "Error:\n" + return_str);
                }
            }

            // Reaching the end of the stream while the socket still reports connected is reported
            // as a timeout: the exception thrown here is caught just below and turned into the
            // no_response_timeout alert.
            if (socket.isConnected()) {
                socket.close();
                throw new SocketTimeoutException();
            }

        } catch(IOException e) {
            Utils.actIndHide(mParent);

            // Other I/O failures are only printed, and the user sees only the indicator being
            // hidden.
            if (e instanceof SocketTimeoutException){
                Utils.alert(mParent, mParent.getString(R.string.error),mParent.getString(R.string.no_response_timeout));
            }else {
                 e.printStackTrace();
            }
        }

    }



    /**
     * The simple adapter that handles the view of each thermostat
     */
    private class ThermostatsAdapter extends ArrayAdapter<Thermostat>{

        /**
         * Caches a row's views. position is the row it was inflated for, and it stays right
         * because each position has its own view type, so a row view is only ever reused for the
         * same position.
         */
        private class ViewHolder {
            TextView nameView;
            TextView tempView;
            ToggleButton switchButton;

            TextView nameViewOnEdit;
            Button iconOnEdit;

            int position;

        }

        private final Context context;
        private ArrayList<Thermostat> values;
        /**
         * Per-row checked state, indexed like values; getView overwrites it from the THERM status
         * on each bind.
         */
        private ArrayList<Boolean> switchState = new ArrayList<Boolean>();

        public ThermostatsAdapter(Context context, ArrayList<Thermostat> vals) {
            super(context, R.layout.partition_fragment_thermostats_row, vals);
            this.context = context;
            this.values = vals;

            /**
             * Initial on/off state of each thermostat's switch
             */
            for (int i=0;i<vals.size();i++){
                // The starting state comes from the stored Thermostat, before any status reply has
                // been applied.
                switchState.add(vals.get(i).getState());
            }
        }

        @Override
        public int getViewTypeCount() {
            // One view type per row, at least one because ListView requires a count of one or
            // more; with 4 thermostats this gives 4 types, matching getItemViewType's 0 to 3.
            return values.size() == 0 ? 1 : values.size();
        }


        @Override
        public View getView(int position, View rowView, ViewGroup parent) {

            // A new row is inflated only when there is no view to reuse, so everything tied to the
            // position is set up here once.
            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.partition_fragment_thermostats_row, null);

                // configure view holder
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) rowView.findViewById(R.id.type_lbl);
                viewHolder.tempView = (TextView) rowView.findViewById(R.id.temp_lbl);
                viewHolder.switchButton = (ToggleButton) rowView.findViewById(R.id.btn_switch);
                // The click handler later reads the row position from this tag.
                viewHolder.switchButton.setTag(position);

                viewHolder.nameViewOnEdit = (EditText) rowView.findViewById(R.id.rename_tf_on_edit);
                viewHolder.iconOnEdit = (Button) rowView.findViewById(R.id.rename_icon_on_edit);
                // The edit icon carries its EditText as its tag, so its click handler can focus
                // the right field.
                viewHolder.iconOnEdit.setTag(viewHolder.nameViewOnEdit);

                viewHolder.position = position;

                /**
                 * The switch is shown only if the thermostat can be turned on/off
                 */
                String thermsk_res = StatusTable.get("THERMSK")[mThermostats.get(position).getThermostatNum()-1];
                // Thermostat numbers are 1-based: thermostat 3 reads THERMSK entry 2, and only "1"
                // shows the switch.
                int vis = thermsk_res.equals("1")        ? View.VISIBLE :
                          View.GONE;


                /**
                 * Triggering the tag Id and polling the correct switch button
                 * to be opened or closed for the current thermostat
                 */
                viewHolder.switchButton.setVisibility(vis);
                // Each click opens a new connection and sends the command; the row is redrawn only
                // after thermStateCallback gets the final status.
                viewHolder.switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the position set when the row was inflated.
                        int position = (int) v.getTag();
                        ToggleButton switchButton = (ToggleButton) v;

                        // A ToggleButton has already flipped its checked state when onClick runs,
                        // so isChecked is the state the user asked for.
                        if (switchButton.isChecked()) {
                            switchState.set(position, true);
                            switchButton.setChecked(true);

                            /**
                             * We send the turn on action to the system
                             */
                            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                            mServer.setOnResultsListener(new IxionCallback() {
                                @Override
                                public void func_disable_row(int row_id) {}

                                @Override
                                public void onResultCallback(InputStreamReader in, PrintWriter out, Socket socket, String message, String sys_name, String ip, String port, String code, int rowId) {
                                    thermStateCallback(in,out,sys_name,ip,port,code,message,socket);

                                }
                            });
                            // The command uses the device's thermostat number, not the list
                            // position: a row at position 0 holding thermostat 3 sends th_on=3.
                            int therm_num = values.get(position).getThermostatNum();

                            mServer.execute("th_on="+therm_num);

                        } else {
                            switchState.set(position, false);
                            switchButton.setChecked(false);

                            /**
                             * We send the turn off action to the system
                             */
                            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                            mServer.setOnResultsListener(new IxionCallback() {
                                @Override
                                public void func_disable_row(int row_id) {}

                                @Override
                                public void onResultCallback(InputStreamReader in, PrintWriter out, Socket socket, String message, String sys_name, String ip, String port, String code, int rowId) {
                                    thermStateCallback(in,out,sys_name,ip,port,code,message,socket);

                                }
                            });
                            int therm_num = values.get(position).getThermostatNum();

                            mServer.execute("th_off="+therm_num);

                        }
                    }
                });

                // Focuses the rename field, opens the keyboard and places the cursor after the
                // existing text.
                viewHolder.iconOnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        EditText editText = (EditText) view.getTag();
                        editText.requestFocus();

                        showSoftKeyboard(editText);

                        editText.setSelection(editText.getText().length());

                    }
                });

                viewHolder.nameView.setTypeface(Utils.TYPEFACE.Bold(mParent));
                viewHolder.tempView.setTypeface(Utils.TYPEFACE.Normal(mParent));
                viewHolder.nameViewOnEdit.setTypeface(Utils.TYPEFACE.Bold(mParent));

                rowView.setTag(viewHolder);

            }

            // Works for both new and reused rows, because the holder was stored as the row's tag
            // when it was inflated.
            final ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.nameView.setText(values.get(position).getName());

            String td = mParent.getResources().getString(R.string.sign_celcius);
            // The temperature comes from the TEMP entry at thermostat number minus one, followed
            // by the sign_celcius string; thermostat 2 reads TEMP entry 1.
            holder.tempView.setText(StatusTable.get("TEMP")[values.get(position).getThermostatNum()-1] + td);
            holder.nameViewOnEdit.setText(values.get(position).getName());
            // A watcher is added on every bind, so one field can carry several, each writing the
            // typed text into mThermostats at holder.position, where the edit-done handler reads
            // it.
            holder.nameViewOnEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    Thermostat thermostat = mThermostats.get(holder.position);

                    thermostat.setName(s.toString());

                }
            });

            // The live THERM status decides the switch state on every bind, replacing both the
            // stored state and any earlier click.
            String thermo_str = StatusTable.get("THERM")[mThermostats.get(position).getThermostatNum()-1];
            boolean thermo_state = thermo_str.equals("1");

            switchState.set(position, thermo_state);

            if (switchState.get(position)) {
                holder.switchButton.setChecked(true);
            } else {
                holder.switchButton.setChecked(false);
            }

            // Picks the normal or rename layout from editMode each time the row is bound.
            showHideViews(rowView);

            return rowView;
        }

        /**
         * Exactly one of the two layouts is visible: the rename layout in edit mode, the normal
         * one otherwise.
         */
        private void showHideViews(View rootView){

            RelativeLayout content_view = (RelativeLayout) rootView.findViewById(R.id.content_view_outer);
            RelativeLayout content_view_on_edit = (RelativeLayout) rootView.findViewById(R.id.content_view_on_edit_outer);

            if (!editMode){
                content_view_on_edit.setVisibility(View.GONE);
                content_view.setVisibility(View.VISIBLE);
            }else{
                content_view.setVisibility(View.GONE);
                content_view_on_edit.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes each row its own view type; see getViewTypeCount.
            return position;
        }
    }

    /**
     * Same reply handling as readCallbackStatus, except that a TEMP reply only counts when message
     * holds a th_ command, and three of them are needed to finish.
     */
    public void thermStateCallback(InputStreamReader in, PrintWriter out, String sys_name, String ip, String port, String code,
                                   String message, Socket socket) {

        char[] chars = new char[1024];
        int count;
        make_call = 0;
        try {

            while((count = in.read(chars, 0, chars.length)) != -1) {

                String return_str = new String(chars, 0, count).trim();

                if (return_str.indexOf("ERROR:") != -1) {

                    if (socket.isConnected()) {
                        socket.close();
                    }

                    Utils.actIndHide(mParent);

                    if (return_str.indexOf("ERROR:Security Code") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
                    } else if (return_str.indexOf("ERROR:Acces Denied") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
                    } else if (return_str.indexOf("ERROR:blocked") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
                    } else if (return_str.indexOf("ERROR:Busy") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
                    } else if (return_str.indexOf("ERROR:Open Zones") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones));
                    }

                } else if (return_str.indexOf("ID:") != -1) {
                    gr.jalnero.android.smobile.logic.System repeated_sys = db.db_get_system(ip, port, code);

                    if (repeated_sys == null) {
                        // If system does not exist on database
                        out.println(Utils.getNow());
                    } else {
                        out.println(Utils.getNow() + "," + repeated_sys.getUniqueNum());
                    }

                } else if (return_str.indexOf("Version") != -1 && return_str.indexOf("OK") != -1) {

                    out.println("code=" + code);

                } else if (return_str.indexOf("TEMP") != -1) {

                    // A TEMP reply for any message without th_ is ignored and the loop keeps
                    // reading.
                    if (message.indexOf("th_") != -1) {

                        // First send the command, then ask for the status, then show it
                        if (make_call == 0) {
                            // First TEMP reply: the stored command, such as th_off=2, is sent and
                            // make_call becomes 1.
                            make_call++;
                            out.println(message);

                        } else if (make_call == 1) {
                            try {
                                // Second TEMP reply: the callback thread waits 3 seconds before
                                // asking for status, and make_call becomes 2.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            make_call++;
                            out.println("status");

                        } else if (make_call == 2) {
                            if (socket.isConnected()) {
                                socket.close();
                            }

                            // Third TEMP reply holds the state after the command and replaces the
                            // status table.
                            StatusTable.createStatusTable(return_str);

                            // Besides rebuilding the rows, the drawer's system list is reloaded
                            // from the database.
                            mParent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter = new ThermostatsAdapter(mParent, mThermostats);
                                    mDSLV.setAdapter(mAdapter);
                                    btn_edit.setVisibility(mThermostats.size() == 0 ? View.GONE : View.VISIBLE);
                                    ((DrawerList.ListControl) mParent.getDrawerList().getListView()).refreshSystemsFromDb();

                                }
                            });

                            // Set back to 0 so a later TEMP reply on this stream would start a new
                            // round.
                            make_call = 0;
                            Utils.actIndHide(mParent);
                        }


                    }

                } else {

                    if (socket.isConnected()) {
                        socket.close();
                    }

                    Utils.actIndHide(mParent);
                    Utils.alert(mParent, "Error:\n" + return_str);
                }

            }

            // As in readCallbackStatus, an end of stream while still connected is reported as a
            // timeout.
            if (socket.isConnected()) {
                socket.close();
                throw new SocketTimeoutException();
            }
        } catch (IOException e) {
            Utils.actIndHide(mParent);

            if (e instanceof SocketTimeoutException){
                Utils.alert(mParent, mParent.getString(R.string.error),mParent.getString(R.string.no_response_timeout));
            }else {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the soft keyboard
     */
    public void showSoftKeyboard(View view) {
        // SHOW_IMPLICIT asks for the keyboard without forcing it; the focused view must already be
        // attached.
        InputMethodManager imm = (InputMethodManager) this.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the soft keyboard
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so any view in the window can be passed.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void refreshTitle() {
    }

    @Override
    public void showView() {
        // Runs focusView and refresh only when the view has been created and this page, number 3,
        // is the current one.
        if (created && frNum==PartitionDetailsFragment.curFragment){
            focusView();
            refresh();
        }
    }

    @Override
    public int getSystemId() {

        // Returns -1 when no system has been loaded yet.
        return mSystem != null ? mSystem.getId() : -1;
    }

    @Override
    public void focusView() {
    }
}
