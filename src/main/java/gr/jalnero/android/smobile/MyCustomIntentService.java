package gr.jalnero.android.smobile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import gr.jalnero.android.smobile.logic.Database;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link IntentService} grabs the notification data off the incoming
 * intent and builds a message string from it.
 */
public class MyCustomIntentService extends IntentService {
	private static final String TAG = "MyCustomIntentService";
	private Database db;
	private Context mContext;

	public MyCustomIntentService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		db = Database.getInstance(mContext);
	}

	/**
	 * The channel comes from "com.parse.Channel" and the payload is the JSON in "com.parse.Data".
	 * The count is increased only if that JSON parses.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			String channel = intent.getExtras().getString(
					"com.parse.Channel");
			JSONObject json = new JSONObject(intent.getExtras().getString(
					"com.parse.Data"));
			
			/*
			 * Count received pushes
			 */
			db.db_increase_systems_push_count(channel);

			/*
			 * Debugging only - make a list of all keys received in the JSON
			 * payload
			 */
			Iterator itr = json.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
			}

			handlePushNotificationMessage(json);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
	
	/*
	 * HANDLE PUSH NOTIFICATION MESSAGE
	 */
	
	private void handlePushNotificationMessage(
			JSONObject data) {
		// Builds the text from alert, system, partition and zone. Each getString needs its key
		// present; a missing key, or a "system" with no ':', stops the build at that point.
		gr.jalnero.android.smobile.logic.System system = null;
		String lala = new String();
		String log = new String();
		String title = new String();
		try {
			db = Database.getInstance(MyCustomIntentService.this);

			log += data.getString("alert") + "\n";

			if (!data.getString("system").equals("")) {
				system = db.db_get_system_name(
						data.getString("system").split(":")[0],
						data.getString("system").split(":")[1]);
				if(system!=null) {
					log += getResources().getString(R.string.system)
							+ ": " + system.getName() + "\n";
				} else {
					log += getResources().getString(R.string.system)
							+ ": " + data.getString("system") + "\n";
				}
				
			}

			if (!data.getString("pnum").equals("")) {
				// A partition name lookup needs a known system and a numeric "pnum". Otherwise the
				// raw "pnum" is shown.
				if (system != null && data.getString("pnum").matches("\\d+")) {
					String partition = db.db_get_partition_name(
							Integer.parseInt(data.getString("pnum")),
							system.getId());
					log += getResources().getString(
							R.string.partition)
							+ ": " + partition + "\n";
				} else {
					log += getResources().getString(
							R.string.partition)
							+ ": " + data.getString("pnum") + "\n";
				}
			}

			if (!data.getString("zname").trim().equals("")) {
				log += getResources().getString(R.string.zone)
						+ ": " + data.getString("zname").trim();
			}

			// A "znum" of "0" or empty means no zone number. With a zone name present, the number
			// is appended in parentheses, e.g. zname "Hall", znum "3" gives "<zone>: Hall(3)".
			if (!data.getString("znum").equals("0")
					&& !data.getString("znum").equals("")) {
				if (!data.getString("zname").trim().equals("")) {
					log += "(" + data.getString("znum") + ")";
				} else {
					log += getResources().getString(R.string.zone)
							+ ": " + data.getString("znum");
				}
			}

		} catch (JSONException | ArrayIndexOutOfBoundsException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}
	}
}
