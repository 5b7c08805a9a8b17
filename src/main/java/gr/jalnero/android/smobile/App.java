/*
 * Starts OneSignal when the process starts, and on first launch sends each locally stored system's
 * push settings to the server. When OneSignal reports its ids and a non-null registrationId, both
 * ids are saved in "MyPrefs" and firstTimeLoadOldChannels runs. That method uses the
 * "firstTimeLoaded" flag so that updateDBWithSystemData sends one request per System from the
 * Database only on the first run. A received notification with a non-empty "system" opens
 * PushPopup, titled with the system's local name. Opened notifications are only logged.
 */
package gr.jalnero.android.smobile;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import gr.jalnero.android.smobile.logic.Database;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application{

    @Override
    public void onCreate() {
    	
        super.onCreate();

        // OSInFocusDisplayOption.None stops OneSignal drawing anything while the app is in focus,
        // so the received handler's PushPopup is the only in-app display.
        OneSignal.startInit(this)
        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
        .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
        .setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
        .init();

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
			
			@Override
			public void idsAvailable(String userId, String registrationId) {
				Log.e("abinop_OneSignal", "User:" + userId);
		        Log.e("abinop_OneSignal", "registrationId:" + registrationId);
		        // A null registrationId skips both the saving and the upload; they run on a later
		        // callback that carries an id.
		        if(registrationId!=null) {
		        	SharedPreferences sp=getSharedPreferences("MyPrefs", MODE_PRIVATE);
		        	// Each put uses its own editor and a synchronous commit, so both values are on
		        	// disk before the upload begins.
		        	sp.edit().putString("registrationId", registrationId).commit();
		        	sp.edit().putString("userId", userId).commit();
		        	
		        	//first time run; load old channels from database and register to onesignal db
		        	firstTimeLoadOldChannels(userId);
		        }
			}
		});
        
        
    }
    
    /**
     * The flag is written before any request is sent, so later launches skip the upload whatever
     * the server answered.
     */
    void firstTimeLoadOldChannels(String userId) {
    	SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    	Boolean firstTime = false;
    	String firstTimeLoaded = sp.getString("firstTimeLoaded", null);
    	if (firstTimeLoaded == null) {
    	    // This is the first time run
    	    firstTime = true;
    	    sp.edit().putString("firstTimeLoaded", "1").commit();
    	}
    	Database db = Database.getInstance(this);
    	ArrayList<String> channels = new ArrayList<String>();
    	ArrayList<String> tmpSubs = new ArrayList<String>(channels);
    	// systems2 is a copy of the same list, so index i picks the same item in both lists.
    	ArrayList<Object> systems = new ArrayList<Object>(db.db_get_systems());
    	ArrayList<Object> systems2 = new ArrayList<Object>(systems);
    	
    	for(int i=0;i<systems.size();i++) {
					// After the first run firstTime stays false, and the loop goes through every
					// system without doing anything.
					if(firstTime) {
						//for each system, check if has save data from previous versions, and do the same for onesignal
						updateDBWithSystemData(userId, systems2, i);
					}
		}
    }
    
    /**
     * Items that are not a System are skipped. For a System with a push action but no push event,
     * the GET carries action=1, event= (empty), channel=uniqueNum and the OneSignal userId.
     */
    public void updateDBWithSystemData(String userId, ArrayList<Object> listItems, int position) {
    	if (listItems.get(position) instanceof gr.jalnero.android.smobile.logic.System) {
			gr.jalnero.android.smobile.logic.System system;
			system = (gr.jalnero.android.smobile.logic.System) listItems
					.get(position);
			system.getRegisteredChannels();
			
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams rp = new RequestParams();
			
			if(system.hasPushAction()) {
				Log.e("abinop_OneSignal", "hasPushAction CH"+system.getUniqueNum());
				rp.put("action", "1");
			} else {
				rp.put("action", "");
			}
			if(system.hasPushEvent()) {
				Log.e("abinop_OneSignal", "hasPushEvent CH"+system.getUniqueNum());
				rp.put("event", "1");
			} else {
				rp.put("event", "");
			}
			rp.put("channel", system.getUniqueNum());
			rp.put("userid", userId);
			
			
			Log.e("abinopset_system", rp.toString());
			
			// The request is asynchronous and nothing waits for it. A failure is only logged, and
			// a JSON array reply goes to the base handler without being used.
			client.get("https://push.alarm-service.example/smobile_set_system.php", rp, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Log.e("abinop_OneSignal", "onFailure:"+responseString);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONArray response) {

					super.onSuccess(statusCode, headers, response);
				}
			});
			
		}
	}
    
    //This fires when a notification is opened by tapping on it.
    class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
          OSNotificationAction.ActionType actionType = result.action.type;
          JSONObject data = result.notification.payload.additionalData;
          
          Log.e("abinop_OneSignal", "notificationOpened");
        }
    }
    
    class ExampleNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            // The text comes from the notification's additionalData, so pushes without it do
            // nothing here.
            JSONObject data = notification.payload.additionalData;

            if (data != null) {
            	Database.getInstance(getApplicationContext());
                Database db = Database.getInstance(getApplicationContext());
            	String lala = new String();
    			String log = new String();
    			String title = new String();
    			
    			try {
    				// "system" is expected as "a:b", split on ':' into the two lookup arguments. A
    				// missing key, or a value without ':', throws and is caught below, so no popup
    				// opens.
    				if (!data.getString("system").equals("")) {
    					gr.jalnero.android.smobile.logic.System system = null;
    					system = db.db_get_system_name(
    							data.getString("system").split(":")[0],
    							data.getString("system").split(":")[1]);
    					if(system!=null) {
    						log += "Σύστημα: " + system.getName() + "\n";
    						title = system.getName();
    					} else {
    						// An unknown system shows its raw "a:b" value as the title.
    						log += "Σύστημα: " + data.getString("system") + "\n";
    						title = data.getString("system");
    					}
    					
    				}
    				
    				if (!data.getString("system").equals("")) {
	    				Intent myIntent = new Intent(getApplicationContext(), PushPopup.class);
	    				// The popup text is the raw "custom_alert" value, not the built log
	    				// string.
	    				myIntent.putExtra("msg", data.getString("custom_alert"));//description
	    				myIntent.putExtra("title", title);
	    				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
	    				// the Application context, not from an activity.
	    				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    				startActivity(myIntent);
    				}

    			} catch (Exception e) {
    				e.printStackTrace();
    				Log.e("abinop", e.getLocalizedMessage());
    			}

            }
        }
    }
}
