package gr.jalnero.android.smobile;

import android.support.v4.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import gr.jalnero.android.smobile.logic.Database;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the title and text of OneSignal notifications before they are displayed.
 */
public class NotificationExtenderSMobile extends NotificationExtenderService {
	private Database db;
	
	@Override
	protected boolean onNotificationProcessing(final OSNotificationReceivedResult receivedResult) {
		OverrideSettings overrideSettings = new OverrideSettings();
		overrideSettings.extender = new NotificationCompat.Extender() {
		  @Override
		  public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
		  
			  JSONObject data = receivedResult.payload.additionalData;
	            db = Database.getInstance(getApplicationContext());
	            String lala = new String();
				String log = new String();
				String title = new String();
				
				try {
					// Only payloads with a non-empty "system" are changed. A known system gives
					// its name as the title and "custom_alert" as the text. An unknown one shows
					// the raw value. Any other payload, or one whose "system" has no ':', keeps
					// OneSignal's own title and text.
					if (data != null && !data.getString("system").equals("")) {
						gr.jalnero.android.smobile.logic.System system = null;
						system = db.db_get_system_name(
								data.getString("system").split(":")[0],
								data.getString("system").split(":")[1]);
						if(system!=null) {
							log += data.getString("custom_alert");
							title = system.getName();
						} else {
							log += "Σύστημα2: "
									+ data.getString("system") + "\n";
							title = data.getString("system");
						}
						builder.setContentTitle(title).setContentText(log);
						
					}
				} catch (JSONException | ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				
		    return builder;
		  }
		};
		// Displays the notification with the extender above applied.
		displayNotification(overrideSettings);
		return false;
		
	}
	

}
