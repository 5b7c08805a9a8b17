/*
 * Runs one command against a server over a TCP socket on a background task and hands the open
 * connection to a listener. The caller builds the task, sets the listener with
 * setOnResultsListener, then executes it with the command as the first argument. Before the work
 * starts, a busy indicator can be shown. The background step opens the socket and passes the
 * socket, its streams and the connection details to the listener, which reads the reply. On a
 * connection failure, the indicator is hidden and an alert is chosen from the exception type and
 * the row index.
 */
package gr.jalnero.android.smobile.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ServerCommunication extends AsyncTask<String, Void, String> {
	
		final String TAG = "ServerCommunication";
		
        Activity mContext;
        public String mSystemName, mSystemUniqueNum, mIP, mPort, mCode, mCmd;
        public int mRowIndex;
        InputStreamReader mIn;
        PrintWriter mOut;
        Socket mSocket;
        IxionCallback callback;
        boolean showActInd;
        
        /**
         * A row index of -1 marks a connection not tied to a list row, which changes how an
         * unknown host is reported.
         */
        public ServerCommunication(Activity context, String system_name, String ip, String port, String code, int row_index, boolean showActInd) {
        	mContext = context;
        	mSystemName = system_name;
        	mIP = ip;
        	mPort = port;
            mCode = code;
            mRowIndex = row_index;
            this.showActInd = showActInd;
        }
        
        /**
         * Uses no row (-1) and always shows the busy indicator.
         */
        public ServerCommunication(Activity context, String system_name, String ip, String port, String code) {
        	this(context, system_name, ip, port, code, -1, true);
        }

        /**
         * Must be called before execute, because connectAndCommand calls the listener without a
         * null check.
         */
        public void setOnResultsListener(IxionCallback listener){
            this.callback = listener;
        }
        
        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before doInBackground, so the indicator is up before the
        	// socket is opened.
        	if (showActInd) {
        		Utils.actIndShow(mContext, mSystemName);
        	}
        }
        
        @Override
        protected String doInBackground(String... command) {
            String result = new String();
            this.connectAndCommand(command[0]);
            return result;
        }
 
        @Override
        protected void onPostExecute(String result) {
        }
 
        //connectAndCommand macro
        public void connectAndCommand(String command) {
            mCmd = command;
            try {
            	Log.e("jdoe_SRV", "1..."+command);
            	mSocket = new Socket();
            	// The read timeout is set before connecting, so each later read on the listener's
            	// side is bounded by TIMEOUT_RESPONSE. The connect call below gets its own limit,
            	// TIMEOUT_CONNECTION.
            	mSocket.setSoTimeout(Utils.TIMEOUT_RESPONSE);
            	SocketAddress sockaddr = new InetSocketAddress(mIP, Integer.parseInt(mPort));
            	mSocket.connect(sockaddr, Utils.TIMEOUT_CONNECTION);
                // Auto-flush is on, so each println the listener makes is sent at once.
                mOut = new PrintWriter(mSocket.getOutputStream(), true);
                mIn = new InputStreamReader(mSocket.getInputStream(), "UTF-8");
                // The listener receives the live socket and streams, and nothing here closes them,
                // so closing them is the listener's job.
                callback.onResultCallback(mIn, mOut, mSocket, command, mSystemName, mIP, mPort, mCode, mRowIndex);
                
            } catch (UnknownHostException e) {
            	if (showActInd) Utils.actIndHide(mContext);
            	// A request tied to a row gets a short alert and has that row disabled. A request
            	// without a row (-1) gets a titled no-connection alert.
            	if (mRowIndex != -1) {
            		Utils.alertNoTitle(mContext, mContext.getString(R.string.systems_no_connection), true);
            		callback.func_disable_row(mRowIndex);
            	} else {
            		Utils.alert(mContext, mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
            	}
            } catch (SocketTimeoutException e) {
            	if (showActInd) Utils.actIndHide(mContext);
            	// The message text separates a timeout while connecting from a timeout while
            	// waiting for a reply.
            	if (e.getMessage().contains("failed to connect")) {
            		Utils.alert(mContext, mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
            	} else {
            		Utils.alert(mContext, mContext.getString(R.string.error), mContext.getString(R.string.no_response_timeout));
            	}
            } catch (java.net.SocketException e) {
            	if (showActInd) Utils.actIndHide(mContext);
            	Utils.alert(mContext, mContext.getString(R.string.title_no_connection), mContext.getString(R.string.no_connection));
            } catch (IOException e) {
            	if (showActInd) Utils.actIndHide(mContext);
            }
        }
        
        //command macro
        public void command(String command) {
        	
        }

        /**
         * Pads a value below 10 with a leading zero, for example 7 becomes "07" and 12 stays "12".
         */
        private String stuffDateWithZeros(int date) {
            if (date < 10) {
                return "0" + String.valueOf(date);
            }
            return String.valueOf(date);
        }

}
