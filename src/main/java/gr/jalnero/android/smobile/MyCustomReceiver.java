/*
 * Logs the extras of each broadcast it receives, after getting the Database instance. The private
 * handler builds a text from a push JSON with the keys custom_alert, system, pnum, zname and znum.
 * It shows that text in ShowPopUp when the app is in front, or posts a notification otherwise. The
 * static countPUSHES is shared by both notification methods and serves as the notification id.
 */
package gr.jalnero.android.smobile;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.login.LoginActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver which logs the extras of incoming push broadcasts.
 */
public class MyCustomReceiver extends BroadcastReceiver {

	private static final String TAG = "MyCustomReceiver";
	private Database db;
	private Context mContext;
	/**
	 * It is incremented before each notify call, so every notification gets a new id and none
	 * replaces an earlier one. It goes back to 0 when the process restarts.
	 */
	public static int countPUSHES=0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The helpers read mContext and db, so these fields must be set before any of them runs.
		mContext = context;
		/*
		 * Without a Database instance we will not be able to get related
		 * systems for the received push.
		 */
		db = Database.getInstance(mContext);

		Log.e(TAG, "BroadcastReceiver called!");

		if (intent.getExtras() != null) {
			
			
			Log.e("abinop_OneSignal", "*******************");
            Log.e(TAG, intent.getExtras().toString());
			
		}
	}

	/*
	 * HANDLE PUSH NOTIFICATION MESSAGE
	 */
	
	private void handlePushNotificationMessage(
			JSONObject data, String channel) {
		gr.jalnero.android.smobile.logic.System system = null;
		String lala = new String();
		String log = new String();
		String title = new String();
		try {
			// Each getString throws if its key is missing. The catch ends the method with nothing
			// shown.
			log += data.getString("custom_alert") + "\n";

			if (!data.getString("system").equals("")) {
				// A value such as "3:7" becomes the lookup arguments "3" and "7". A value without
				// ':' throws ArrayIndexOutOfBoundsException, which the JSONException catch does
				// not handle.
				system = db.db_get_system_name(
						data.getString("system").split(":")[0],
						data.getString("system").split(":")[1]);
				if(system!=null) {
					log += "Σύστημα: "
							+ system.getName() + "\n";
					title = system.getName();
				} else {
					log += "Σύστημα: " + data.getString("system") + "\n";
					title = data.getString("system");
				}
				
			}

			if (!data.getString("pnum").equals("")) {
				if (system != null) {
					// pnum is parsed with Integer.parseInt, so a non-numeric pnum throws
					// NumberFormatException here, outside the catch.
					String partition = db.db_get_partition_name(
							Integer.parseInt(data.getString("pnum")),
							system.getId());
					log += mContext.getResources().getString(
							R.string.partition)
							+ ": " + partition + "\n";
				} else {
					log += mContext.getResources().getString(
							R.string.partition)
							+ ": " + data.getString("pnum") + "\n";
				}
			}

			// With zname "Door" and znum "5" this gives "<zone>: Door(5)". With an empty zname it
			// gives "<zone>: 5". A znum of "0" or "" adds nothing.
			if (!data.getString("zname").trim().equals("")) {
				log += mContext.getResources().getString(R.string.zone)
						+ ": " + data.getString("zname").trim();
			}

			if (!data.getString("znum").equals("0")
					&& !data.getString("znum").equals("")) {
				if (!data.getString("zname").trim().equals("")) {
					log += "(" + data.getString("znum") + ")";
				} else {
					log += mContext.getResources().getString(R.string.zone)
							+ ": " + data.getString("znum");
				}
			}

			// In the foreground the popup shows the whole built text. In the background the
			// notification shows only the system title and custom_alert.
			if (isAppInForeground(mContext)) {
				/*
				 * App in foreground; show a popup to user
				 */
				
				Intent myIntent = new Intent(mContext, ShowPopUp.class);
				myIntent.putExtra("msg", log);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_TASK is required because the start comes from a receiver context, not from
				// an activity.
				mContext.getApplicationContext().startActivity(myIntent);
				
			} else {
				/*
				 * App not in foreground; show push notification
				 */
				
				sendNotification(title, data.getString("custom_alert"));
			}
		} catch (JSONException e) {
		}
	}
	
	// Returns true if the application is in foreground.
	public boolean isAppInForeground(Context context) {
		// Only the top running task is checked. An empty task list is also counted as foreground.
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(1);
		return tasks.isEmpty()
				|| tasks.get(0).topActivity.getPackageName().equals(
						context.getPackageName());
	}

	// Displays a notification
	private void sendNotification(String title, String content) {

		// Tapping the notification opens LoginActivity. SINGLE_TOP reuses it when it is already on
		// top.
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Creates the PendingIntent
		PendingIntent notifyIntent = PendingIntent.getActivity(
		        mContext,
		        0,
		        intent,
		        0
		);
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(mContext);
        
		mBuilder.setSmallIcon(R.drawable.ic_notify);
        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        mBuilder.setContentText(content);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setContentIntent(notifyIntent);
        // The notification is removed from the shade once it is tapped.
        mBuilder.setAutoCancel(true);
        
        // Light
        mBuilder.setLights(Color.YELLOW, 1, 2);
        
        // The counter rises before notify, so the first notification gets id 1.
        countPUSHES++;
        
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = 
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(countPUSHES, mBuilder.build());
    }
	
	/**
	 * Works like sendNotification, but uses the launcher icon and sets no content intent, so
	 * tapping it opens nothing.
	 */
	private void sendNotification2(String title, String content) {
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(mContext);
      
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
      mBuilder.setContentTitle(title);
      mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
      mBuilder.setContentText(content);
      mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      mBuilder.setAutoCancel(true);
      
      // Light
      mBuilder.setLights(Color.YELLOW, 1, 2);
      
      countPUSHES++;
      
      // Gets an instance of the NotificationManager service
      String ns = Context.NOTIFICATION_SERVICE;
      NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
      // Builds the notification and issues it.
      Notification notification = mBuilder.build();
		mNotificationManager.notify(countPUSHES, notification);
  }

}
