/*
 * Callback contract for a server connection: it gets the open streams, socket and command once
 * connected, or a row index to disable when the host is unknown.
 */
package gr.jalnero.android.smobile.logic;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public interface IxionCallback {
	public void onResultCallback(InputStreamReader in, PrintWriter out, Socket server_socket, String cmd, String system_name, String ip, String port, String code, int row_index);
	public void func_disable_row(int row_index);
}
