/*
 * Shows the zones of one partition of a system as a drag-sortable list, loading the zones from the
 * local Database and their live status from the panel over a ServerCommunication socket exchange.
 * refresh picks the request. If no zones are stored yet, it first sends "zones=N", and
 * readCallbackZoneNames collects and parses the names before it starts a "partition=N" status
 * request. Otherwise it sends the status request directly. readCallbackStatus parses each status
 * reply into the static StatusTable, saves zones when save_to_db is set, reloads mZones from the
 * database and rebuilds the adapter on the UI thread. Row toggles send bypass requests through the
 * same status callback, and edit mode lets the user reorder rows, with the order written to the
 * database when editing ends.
 */
package gr.jalnero.android.smobile.systems.details.partition;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import gr.jalnero.android.smobile.logic.System;
import gr.jalnero.android.smobile.logic.SystemableFragment;
import gr.jalnero.android.smobile.logic.Zone;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.DrawerList;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class ZonesFragment extends PartitionFragment implements SystemableFragment {
    /**
     * Log tag, used only for the timeout message in readCallbackStatus.
     */
    private final String TAG = "ZonesFragment";
    private DragSortListView mDSLV;
    private DrawerActivity mParent;
    private Button mBtnMenu;
    private System mSystem = null;
    private Partition mPartition = null;
    private DragSortController mController;
    private Button btn_edit, btn_edit_done, btn_refresh;
    /**
     * Read by ZonesAdapter.showHideViews to choose the normal or the edit row layout. The edit
     * buttons set it and refresh clears it.
     */
    private boolean editMode;
    /**
     * True from the end of onCreateView until onPause, and showView refreshes only while it is
     * set.
     */
    private boolean created = false;
    /**
     * Position of this fragment among the partition detail pages, compared with
     * PartitionDetailsFragment.curFragment in showView.
     */
    private int frNum = 1;
    /**
     * Step counter for the MASK replies within one connection in readCallbackStatus. It is reset
     * to 0 when a read starts and after the final step.
     */
    int make_call = 0;
    /**
     * Accumulates the zone name lines received between the start and end markers, separated by
     * "\r\n", for parseZoneNames.
     */
    String zones_bulk_result = new String();
    /**
     * Set by refresh when the database holds no zones for this partition, so that the next status
     * reply creates zone rows from its MASK.
     */
    boolean save_to_db = false;
    private ZonesAdapter mAdapter;
    Database db;
    ServerCommunication mServer;
    View nodata;
    /**
     * Zone names indexed by zone number minus one (80 slots), filled by parseZoneNames. A null
     * slot means no name was received for that zone.
     */
    String mZonesNames[] = new String[80];
    /**
     * The rows in displayed order. The drop listener reorders this list in place, and the
     * edit-done button persists its order.
     */
    ArrayList<Zone> mZones = new ArrayList<Zone>();

    public ZonesFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        created = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mParent = (DrawerActivity) this.getActivity();

        View view = inflater.inflate(R.layout.partition_fragment_zones, container, false);
        // The no-data view is added into the root layout so the list can use it as its empty view.
        nodata = inflater.inflate(R.layout.partition_fragment_history_no_data, (ViewGroup) view, false);
        ((ViewGroup) view).addView(nodata);
        db = Database.getInstance(mParent);
        Bundle bundle = this.getArguments();
        // Both arguments are dereferenced below, so the fragment must be created with "system" and
        // "partition" in its arguments.
        mSystem = (System) bundle.getSerializable("system");
        mPartition = (Partition) bundle.getSerializable("partition");
        mDSLV = (DragSortListView) view.findViewById(R.id.tableview);
        mDSLV.setEmptyView(nodata);
        // No adapter is set here. The list is filled only when the refresh started from showView
        // gets its status reply.
        mZones = db.db_get_zones(mSystem.getId(), mPartition.getPartitionNum());
        // The one controller serves as both the float view manager and the touch listener, so
        // dragging starts from the row's grabber view.
        mController = buildController(mDSLV);
        mDSLV.setFloatViewManager(mController);
        mDSLV.setOnTouchListener(mController);
        mDSLV.setDragEnabled(true);
        mDSLV.setDropListener(mDropListener);
        initNavBar(view);
        // created is set before showView because showView refreshes only when it is true and this
        // page is current.
        created = true;
        showView();
        return view;
    }

    /**
     * Sets the title to the partition name and wires the drawer, refresh and edit buttons. Edit
     * and edit-done swap visibility, and refresh is disabled while editing.
     */
    private void initNavBar(View root) {
        TextView title = (TextView) root.findViewById(R.id.navbar_title);
        title.setText(mPartition.getName());
        mBtnMenu = (Button) root.findViewById(R.id.btn_menu);
        mBtnMenu.setVisibility(View.VISIBLE);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.getDrawerLayout().openDrawer(mParent.getDrawerList());
            }
        });
        btn_refresh = (Button) root.findViewById(R.id.btn_refresh);
        btn_refresh.setVisibility(View.VISIBLE);
        btn_edit = (Button) root.findViewById(R.id.btn_edit2);
        btn_edit_done = (Button) root.findViewById(R.id.btn_edit_done2);
        // The edit button stays hidden until a status reply shows that zones exist.
        btn_edit.setVisibility(View.GONE);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                btn_edit.setVisibility(View.GONE);
                btn_edit_done.setVisibility(View.VISIBLE);
                // Refresh is disabled during editing so a server reply cannot replace mZones while
                // rows are being reordered.
                btn_refresh.setEnabled(false);
                editMode = true;
                mAdapter.notifyDataSetChanged();
            }
        });
        btn_edit_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_edit_done.setVisibility(View.GONE);
                btn_edit.setVisibility(View.VISIBLE);
                btn_refresh.setEnabled(true);
                editMode = false;
                // zoneOrder lists zone ids in the current display order. For example, after
                // dragging the zone with id 7 above id 3, the array starts [7, 3, ...].
                int[] zoneOrder = new int[mZones.size()];
                for (int i = 0; i < mZones.size(); i++) {
                    zoneOrder[i] = mZones.get(i).getId();
                }
                db.db_update_zone_ordering(zoneOrder);
                // Reloading from the database and setting a new adapter makes the list show the
                // stored order, and rows switch back to the normal layout.
                mZones = db.db_get_zones(mSystem.getId(), mPartition.getPartitionNum());
                mAdapter = new ZonesAdapter(mParent, mZones);
                mDSLV.setAdapter(mAdapter);
            }
        });
    }

    /**
     * Called in onCreateView. Override this to provide a custom
     * DragSortController.
     */
    protected DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.grabber);
        controller.setSortEnabled(true);
        // ON_DOWN starts the drag as soon as the grabber is touched, without waiting for a long
        // press.
        controller.setDragInitMode(DragSortController.ON_DOWN);
        return controller;
    }

    /**
     * Chooses the request from the stored zones. An empty database means names must be fetched
     * first and the zones saved, otherwise only status is requested.
     */
    private void refresh() {
        editMode = false;
        mZones = db.db_get_zones(mSystem.getId(), mPartition.getPartitionNum());
        if (mZones.size() == 0) {
            // save_to_db stays true through the names exchange, so the status request started from
            // readCallbackZoneNames stores the zones.
            save_to_db = true;
            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
            mServer.setOnResultsListener(new IxionCallback() {
                @Override
                public void onResultCallback(InputStreamReader responseData, PrintWriter sentData, Socket socket, String request, String system_name, String ip, String port, String code, int row) {
                    readCallbackZoneNames(responseData, sentData, system_name, ip, port, code, request, socket);
                }

                @Override
                public void func_disable_row(int row) {
                }
            });
            // For partition 2 this sends "zones=2". The reply goes to readCallbackZoneNames.
            mServer.execute("zones=" + mPartition.getPartitionNum());
        } else {
            // Zones already exist, so the status reply only refreshes the display and nothing is
            // written.
            save_to_db = false;
            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
            mServer.setOnResultsListener(new IxionCallback() {
                @Override
                public void onResultCallback(InputStreamReader responseData, PrintWriter sentData, Socket socket, String request, String system_name, String ip, String port, String code, int row) {
                    readCallbackStatus(responseData, sentData, system_name, ip, port, code, request, socket);
                }

                @Override
                public void func_disable_row(int row) {
                }
            });
            mServer.execute("partition=" + mPartition.getPartitionNum());
        }
    }

    /**
     * Each chunk read from the stream is treated as one message and dispatched on the substrings
     * it contains: an error, the "ID:" and "Version…OK" handshake prompts, or a MASK status reply.
     * A MASK reply advances make_call, and what the step does depends on whether the request was a
     * partition status or a bypass command.
     */
    public void readCallbackStatus(InputStreamReader responseData, PrintWriter sentData, String system_name, String ip, String port, String code, String request, Socket tmp_socket) {
        char[] buffer = new char[1024];
        String received;
        int count;
        // Restarts the MASK step count for this connection.
        make_call = 0;
        try {
            /* read up to 1024 chars at a time from the stream. */
            while ((count = responseData.read(buffer, 0, buffer.length)) != -1) {
                // Only the chars of this read become the string, trimmed below.
                received = new String(buffer, 0, count);
                received = received.trim();
                // Any reply containing "ERROR:" closes the socket and hides the activity
                // indicator. An alert is shown only for the five error texts matched below.
                if (received.indexOf("ERROR:") != -1) {
                    if (tmp_socket.isConnected()) tmp_socket.close();
                    Utils.actIndHide(mParent);
                    if (received.indexOf("ERROR:Security Code") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
                    } else if (received.indexOf("ERROR:Acces Denied") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
                    } else if (received.indexOf("ERROR:blocked") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
                    } else if (received.indexOf("ERROR:Busy") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
                    } else if (received.indexOf("ERROR:Open Zones") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones));
                    }
                } else if (received.indexOf("ID:") != -1) {
                    System systemFromDB = db.db_get_system(ip, port, code);
                    // The handshake answer is the current time from Utils.getNow, followed by ","
                    // and the system's unique number only when the database knows this ip, port
                    // and code.
                    String response = Utils.getNow() + ((systemFromDB == null) ? "" : ("," + systemFromDB.getUniqueNum()));
                    sentData.println(response);
                } else if (received.indexOf("Version") != -1 && received.indexOf("OK") != -1) {
                    // The security code is sent only after a reply containing both "Version" and
                    // "OK".
                    sentData.println("code=" + code);
                } else if (received.indexOf("MASK") != -1) {
                    if (request.indexOf("partition=") != -1) {
                        // For a partition request, the first MASK reply is answered by sending the
                        // request, and the second MASK reply carries the status that is used.
                        if (make_call == 0) {
                            make_call++;
                            sentData.println(request);
                        } else if (make_call == 1) {
                            if (tmp_socket.isConnected()) tmp_socket.close();
                            mZones = new ArrayList<Zone>();
                            // The reply is parsed into the static StatusTable.
                            // ZonesAdapter.getView later reads its ZONES and BYPASS arrays.
                            StatusTable.createStatusTable(received);
                            if (save_to_db == true) {
                                // Each index whose MASK entry is "1" becomes zone i+1, labelled
                                // with the zone string and the number. For example, MASK values
                                // 1,0,1 save zones 1 and 3.
                                for (int i = 0; i < StatusTable.get("MASK").length; i++) {
                                    if (StatusTable.get("MASK")[i].equals("1")) {
                                        if (i < mZonesNames.length && mZonesNames[i] != null) {
                                            db.db_save_zone(mSystem.getId(), mPartition.getPartitionNum(), getResources().getString(R.string.zone) + " " + (i + 1), mZonesNames[i], i + 1);
                                        } else {
                                            // A fixed fallback name is stored when no name was
                                            // parsed for this zone.
                                            db.db_save_zone(mSystem.getId(), mPartition.getPartitionNum(), getResources().getString(R.string.zone) + " " + (i + 1), "Ραντάρ", i + 1);
                                        }
                                    }
                                }
                            }
                            // Reloading from the database gives the rows their stored ids and
                            // order, including any just saved.
                            mZones = db.db_get_zones(mSystem.getId(), mPartition.getPartitionNum());
                            // The adapter and the edit button are replaced through runOnUiThread,
                            // so the views are changed on the UI thread.
                            mParent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter = new ZonesAdapter(mParent, mZones);
                                    mDSLV.setAdapter(mAdapter);
                                    // The edit button appears only when at least one zone is
                                    // stored.
                                    btn_edit.setVisibility((mZones.size() == 0 ? View.GONE : View.VISIBLE));
                                }

                            });
                            make_call = 0;
                            Utils.actIndHide(mParent);
                        }
                    } else if (request.indexOf("bypass") != -1) {
                      /*
                      * bypass_on=%d
                      * bypass_off=%d
                      */
                        if (make_call == 0) {
                            make_call++;
                            sentData.println("partition=" + mPartition.getPartitionNum());
                        } else if (make_call == 1) {
                            make_call++;
                            sentData.println(request);
                        } else if (make_call == 2) {
                            if (tmp_socket.isConnected()) tmp_socket.close();
                            StatusTable.createStatusTable(received);
                            mZones = db.db_get_zones(mSystem.getId(), mPartition.getPartitionNum());
                            mParent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter = new ZonesAdapter(mParent, mZones);
                                    mDSLV.setAdapter(mAdapter);
                                    btn_edit.setVisibility((mZones.size() == 0 ? View.GONE : View.VISIBLE));
                                    ((DrawerList.ListControl) mParent.getDrawerList().getListView()).refreshSystemsFromDb();
                                }
                            });
                            make_call = 0;
                            Utils.actIndHide(mParent);
                        }
                    }
                } else {
                    // Any reply text not recognised above closes the socket and is shown verbatim
                    // in an error alert.
                    if (tmp_socket.isConnected()) tmp_socket.close();
                    Utils.actIndHide(mParent);
                    Utils.alert(mParent, "Error:\n" + received);
                }
            }
            // When the read loop ends and isConnected still reports true, the socket is closed and
            // a SocketTimeoutException is thrown, so the catch below shows the timeout alert.
            if (tmp_socket.isConnected()) {
                tmp_socket.close();
                throw new SocketTimeoutException();
            }
        } catch (IOException e) {
            Utils.actIndHide(mParent);
            if (e instanceof SocketTimeoutException) {
                Utils.alert(mParent, mParent.getString(R.string.error), mParent.getString(R.string.no_response_timeout));
                Log.e(TAG, "SocketTimeoutException");
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the same handshake as readCallbackStatus, answers the "Partition:" prompt with the
     * "zones=N" request, and appends every unrecognised chunk to zones_bulk_result. At the end
     * marker it parses the names and starts the status request that saves the zones.
     */
    public void readCallbackZoneNames(InputStreamReader responseData, PrintWriter sentData, String system_name, String ip, String port, String code, String request, Socket tmp_socket) {
        char[] buffer = new char[1024];
        String received;
        int count;
        try {
            /* read up to 1024 chars at a time from the stream. */
            while ((count = responseData.read(buffer, 0, buffer.length)) != -1) {
                received = new String(buffer, 0, count);
                received = received.trim();
                if (received.indexOf("ERROR:") != -1) {
                    if (tmp_socket.isConnected()) tmp_socket.close();
                    Utils.actIndHide(mParent);
                    if (received.indexOf("ERROR:Security Code") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_no_installer_pass), mParent.getString(R.string.no_installer_pass));
                    } else if (received.indexOf("ERROR:Acces Denied") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.title_wrong_pass), mParent.getString(R.string.wrong_pass));
                    } else if (received.indexOf("ERROR:blocked") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.blocked));
                    } else if (received.indexOf("ERROR:Busy") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.busy));
                    } else if (received.indexOf("ERROR:Open Zones") != -1) {
                        Utils.alert(mParent, mParent.getString(R.string.attention), mParent.getString(R.string.open_zones_partition));
                    }
                } else if (received.indexOf("ID:") != -1) {
                    System systemFromDB = db.db_get_system(ip, port, code);
                    String response = Utils.getNow() + ((systemFromDB == null) ? "" : ("," + systemFromDB.getUniqueNum()));
                    sentData.println(response);
                } else if (received.indexOf("Version") != -1 && received.indexOf("OK") != -1) {
                    sentData.println("code=" + code);
                } else if (received.indexOf("Partition:") != -1) {
                    buffer = new char[1024];
                    sentData.println(request);
                } else if (received.indexOf("#ZonesStart#") != -1) {
                    // start marker of the zone name list, nothing to store
                } else if (received.indexOf("#ZonesEnd#") != -1) {
                    if (tmp_socket.isConnected()) tmp_socket.close();
                    // The names are parsed into mZonesNames, and the text is then cleared so a
                    // later fetch starts empty.
                    parseZoneNames();
                    zones_bulk_result = new String();
                    // The status request is created and started on the UI thread. Its reply goes
                    // to readCallbackStatus while save_to_db is still true, so the zones get
                    // stored with the parsed names.
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                            mServer.setOnResultsListener(new IxionCallback() {
                                @Override
                                public void onResultCallback(InputStreamReader responseData, PrintWriter sentData, Socket socket, String request, String system_name, String ip, String port, String code, int row) {
                                    readCallbackStatus(responseData, sentData, system_name, ip, port, code, request, socket);
                                }

                                @Override
                                public void func_disable_row(int row) {
                                }
                            });
                            Utils.actIndHide(mParent);
                            mServer.execute("partition=" + mPartition.getPartitionNum());
                        }
                    });
                } else {
                    buffer = new char[1024];
                    // Each chunk is trimmed and ended with "\r\n" so parseZoneNames can split it
                    // into lines. A chunk holding several lines keeps its inner line breaks as
                    // received.
                    zones_bulk_result += received.trim();
                    zones_bulk_result += "\r\n";
                }
            }
            if (tmp_socket.isConnected()) {
                tmp_socket.close();
                throw new SocketTimeoutException();
            }
        } catch (IOException e) {
            Utils.actIndHide(mParent);
            if (e instanceof SocketTimeoutException) {
                Utils.alert(mParent, mParent.getString(R.string.error), mParent.getString(R.string.no_response_timeout));
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects lines of the form "number name…". For example, "3 Front door" sets mZonesNames[2] to
     * "Front door " (the trailing space is kept). All 80 slots are cleared first so names from an
     * earlier fetch do not remain.
     */
    private void parseZoneNames() {
        String[] perLine = zones_bulk_result.split("\r\n");
        for (int i = 1; i <= 80; i++) {
            mZonesNames[i - 1] = null;
        }
        for (int i = 1; i <= perLine.length; i++) {
            String lineTmp = perLine[i - 1].trim();
            // Lines whose second space-separated token is empty are skipped. This includes a
            // single-token line and "3  Front" with a double space.
            if ((lineTmp.split(" ").length > 1) && !lineTmp.split(" ")[1].trim().equals("")) {
                String name = new String();
                for (int j = 1; j < lineTmp.split(" ").length; j++) {
                    name += (lineTmp.split(" ")[j]) + " ";
                }
                int zoneIndex;
                try {
                    zoneIndex = Integer.parseInt(lineTmp.split(" ")[0].trim()) - 1;
                } catch (NumberFormatException e) {
                    // A first token that is not a number skips the line.
                    continue;
                }
                // Zone numbers outside 1 to mZonesNames.length are ignored rather than written out
                // of bounds.
                if (zoneIndex < 0 || zoneIndex >= mZonesNames.length) {
                    continue;
                }
                mZonesNames[zoneIndex] = name;
            }
        }
    }

    @Override
    public void showView() {
        // A refresh starts only once the view exists and this fragment is the current partition
        // page.
        if (created && frNum == PartitionDetailsFragment.curFragment) {
            focusView();
            refresh();
        }
    }

    @Override
    public int getSystemId() {
        // Returns -1 until the arguments have been read in onCreateView.
        return (mSystem != null) ? mSystem.getId() : -1;
    }

    @Override
    public void focusView() {
    }

    @Override
    public void refreshTitle() {
    }

    /**
     * Because each position is its own view type, the list only recycles a row view for the same
     * position. The position tag set on the switch when the row is built therefore stays correct.
     */
    public class ZonesAdapter extends ArrayAdapter<Zone> {
        private final Context context;
        private ArrayList<Zone> values;
        /**
         * Checked state per position, first taken from Zone.getState and then overwritten from
         * StatusTable's BYPASS entry on each getView.
         */
        private ArrayList<Boolean> switchState = new ArrayList<Boolean>();

        public ZonesAdapter(Context context, ArrayList<Zone> values) {
            super(context, R.layout.partition_fragment_thermostats_row, values);
            this.context = context;
            this.values = values;
            for (int i = 0; i < values.size(); i++) {
                switchState.add(values.get(i).getState());
            }
        }

        @Override
        public int getViewTypeCount() {
            // The list requires at least one view type, so an empty list reports 1.
            return (values.size() == 0) ? 1 : values.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View oldView, ViewGroup parent) {
            View newView = oldView;
            if (newView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                newView = vi.inflate(R.layout.partition_fragment_zones_row, null);
                ViewHolder holder = new ViewHolder();
                holder.typeView = (TextView) newView.findViewById(R.id.type_lbl);
                holder.placeView = (TextView) newView.findViewById(R.id.place_lbl);
                holder.stateIcon = newView.findViewById(R.id.state_icon);
                holder.switchButton = (ToggleButton) newView.findViewById(R.id.btn_switch);
                holder.switchButton.setTag(position);
                holder.typeViewOnEdit = (TextView) newView.findViewById(R.id.lbl_type_on_edit);
                holder.placeViewOnEdit = (TextView) newView.findViewById(R.id.lbl_place_on_edit);
                holder.switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int taggedPosition = (Integer) view.getTag();
                        ToggleButton toggle = (ToggleButton) view;
                        // A checked switch sends "bypass_off=zone" and an unchecked one sends
                        // "bypass_on=zone". Both replies go through the three-step bypass path in
                        // readCallbackStatus, which rebuilds the list.
                        if (toggle.isChecked()) {
                            switchState.set(taggedPosition, true);
                            toggle.setChecked(true);
                            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                            mServer.setOnResultsListener(new IxionCallback() {
                                @Override
                                public void onResultCallback(InputStreamReader responseData, PrintWriter sentData, Socket socket, String request, String system_name, String ip, String port, String code, int row) {
                                    readCallbackStatus(responseData, sentData, system_name, ip, port, code, request, socket);
                                }

                                @Override
                                public void func_disable_row(int row) {
                                }
                            });
                            int zoneNum = values.get(position).getZoneNum();
                            mServer.execute("bypass_off=" + zoneNum);
                        } else {
                            switchState.set(taggedPosition, false);
                            toggle.setChecked(false);
                            mServer = new ServerCommunication(mParent, mSystem.getName(), mSystem.getIp(), mSystem.getPort(), mSystem.getCode());
                            mServer.setOnResultsListener(new IxionCallback() {
                                @Override
                                public void onResultCallback(InputStreamReader responseData, PrintWriter sentData, Socket socket, String request, String system_name, String ip, String port, String code, int row) {
                                    readCallbackStatus(responseData, sentData, system_name, ip, port, code, request, socket);
                                }

                                @Override
                                public void func_disable_row(int row) {
                                }
                            });
                            int zoneNum = values.get(position).getZoneNum();
                            mServer.execute("bypass_on=" + zoneNum);
                        }
                    }
                });
                holder.typeView.setTypeface(Utils.TYPEFACE.Bold(mParent));
                holder.placeView.setTypeface(Utils.TYPEFACE.Normal(mParent));
                holder.typeViewOnEdit.setTypeface(Utils.TYPEFACE.Bold(mParent));
                holder.placeViewOnEdit.setTypeface(Utils.TYPEFACE.Normal(mParent));
                newView.setTag(holder);
            }
            int zoneNum = values.get(position).getZoneNum();
            String type = values.get(position).getType();
            String name = getResources().getString(R.string.zone) + " " + values.get(position).getZoneNum();
            // ZONES and BYPASS are indexed by zone number minus one, so StatusTable must hold
            // entries for this zone before rows are drawn.
            String[] zones = StatusTable.get("ZONES");
            // A zone is drawn red when its ZONES flag is "1" and it is not bypassed, and green
            // otherwise. For zone 4 with ZONES[3]="1" and BYPASS[3]="0", statusColorId is 1, so
            // the row is red.
            int statusColorId = ((zones[zoneNum - 1].equals("1")) && (!StatusTable.get("BYPASS")[zoneNum - 1].equals("1")) ? 1 : 0);
            // The switch is checked when the zone is not bypassed (BYPASS "0").
            boolean stateSwitch = (StatusTable.get("BYPASS")[zoneNum - 1].equals("0"));
            switchState.set(position, stateSwitch);
            ViewHolder holder = (ViewHolder) newView.getTag();
            holder.typeView.setText(type);
            holder.placeView.setText(name);
            holder.stateIcon.setBackgroundColor(statusColorId == 0 ? mParent.getResources().getColor(R.color.green) : mParent.getResources().getColor(R.color.red));
            holder.typeViewOnEdit.setText(values.get(position).getType());
            holder.placeViewOnEdit.setText(getResources().getString(R.string.zone) + " " + values.get(position).getZoneNum());
            holder.switchButton.setChecked(switchState.get(position));
            // The edit layout or the normal layout is shown according to editMode, so
            // notifyDataSetChanged after an edit button switches every visible row.
            showHideViews(newView);
            return newView;
        }

        private void showHideViews(View newView) {
            RelativeLayout contentViewOuter = (RelativeLayout) newView.findViewById(R.id.content_view_outer);
            RelativeLayout contentViewOnEditOuter = (RelativeLayout) newView.findViewById(R.id.content_view_on_edit_outer);
            if (editMode == false) {
                contentViewOnEditOuter.setVisibility(View.GONE);
                contentViewOuter.setVisibility(View.VISIBLE);
            } else {
                contentViewOuter.setVisibility(View.GONE);
                contentViewOnEditOuter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so getView fills a reused row without looking
     * the views up again.
     */
    static class ViewHolder {
        TextView typeView;
        TextView placeView;
        TextView typeViewOnEdit;
        TextView placeViewOnEdit;
        View stateIcon;
        ToggleButton switchButton;
        Zone data;
    }

    /**
     * The drag moves the item within mZones only. For example, dropping from 0 to 2 turns [A, B,
     * C] into [B, C, A]. The order reaches the database only when the edit-done button is pressed.
     */
    private final DragSortListView.DropListener mDropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        Zone item = mZones.get(from);
                        mZones.remove(item);
                        mZones.add(to, item);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
}
