/*
 * Checks the app's push handling. On registration the OneSignal ids are stored, and each stored
 * system's channels are sent with its flags. A delivered push becomes a notification and popup
 * titled with the system it names. The test also covers the receiver for push broadcasts and the
 * plain attention popup. deliver hands a push to OneSignal and then runs the notification extender
 * service the app asked to start. It returns the newest notification posted.
 */
package gr.jalnero.android.smobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.onesignal.OneSignal;

import gr.jalnero.android.smobile.logic.Database;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppDriver {
	/**
	 * Test application used as the context for preferences, the database, broadcasts and started
	 * activities.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstRegistrationStoresTheIdsAndSendsTheStoredSystemsOnce() throws Exception {
		String[] ids = new String[2];
		// An array receives the ids because a lambda may only write through an effectively final
		// holder. ids[0] is the user id and ids[1] the registration id.
		OneSignal.idsAvailable((userId, registrationId) -> { ids[0] = userId; ids[1] = registrationId; });
		SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// Registration has already run at application start, so MyPrefs must hold the same ids.
		assertEquals(ids[0], prefs.getString("userId", null));
		assertEquals(ids[1], prefs.getString("registrationId", null));

		// An install updated from an earlier version: systems stored, nothing in MyPrefs yet
		Database db = Database.getInstance(app);
		// The last two arguments are the event and action push flags: Home (1111) has events only
		// and Shop (2222) actions only, as the map below checks.
		db.db_update_system(db.db_save_system("Home", "127.0.0.1", "9000", "1234"), "Home", "127.0.0.1", "9000", "1234", "1111", 1, 0);
		int shop = db.db_save_system("Shop", "127.0.0.1", "9001", "1234");
		db.db_update_system(shop, "Shop", "127.0.0.1", "9001", "1234", "2222", 0, 1);
		// Clearing MyPrefs makes the next onCreate register again while the systems stay stored.
		prefs.edit().clear().commit();
		PushServer push = PushServer.start(Paths.get("target/push"), 80, 443);
		try {
			app.onCreate();
			assertEquals(ids[0], prefs.getString("userId", null));
			// Each system gives an event and an action channel, so four entries mean both systems
			// were sent.
			waitFor(() -> push.channels(ids[0]).size() == 4);
			// Flags 1 and 0 arrive as true and false, e.g. Home's 1,0 gives CH1111_event true and
			// CH1111_action false.
			assertEquals(Map.of("CH1111_event", true, "CH1111_action", false, "CH2222_event", false, "CH2222_action", true),
					push.channels(ids[0]));

			// A later start sends nothing
			db.db_update_system(shop, "Shop", "127.0.0.1", "9001", "1234", "2222", 1, 1);
			// Shop's event flag is now 1. Because MyPrefs holds the ids again, this start must not
			// send it.
			app.onCreate();
			// There is no request to wait for when nothing should be sent, so the test waits a
			// fixed second before checking.
			Thread.sleep(1000);
			// The server still has the value sent first, false.
			assertEquals(false, push.channels(ids[0]).get("CH2222_event"));
		} finally {
			push.stop();
		}
	}

	@Test
	public void aPushForAStoredSystemIsPostedAndPoppedUpUnderItsName() throws Exception {
		Database.getInstance(app).db_save_system("Home", "127.0.0.1", "9000", "1234");
		Notification posted = deliver("Alarm", "from the service", "127.0.0.1:9000", "Fire in zone 3");
		assertEquals("Home", shadowOf(posted).getContentTitle());
		assertEquals("Fire in zone 3", shadowOf(posted).getContentText());

		// The push also started PushPopup, which is built from that started intent.
		Activity popup = start(PushPopup.class, shadowOf(app).getNextStartedActivity());
		assertEquals("Home", popup.getTitle());
		assertEquals("Fire in zone 3", ((TextView) popup.findViewById(R.id.text)).getText().toString());
		popup.findViewById(R.id.btnOk).performClick();
		assertTrue(popup.isFinishing());

		// Tapping the notification runs the opened handler
		posted.contentIntent.send();
		// The tap starts the extender service again, and running it reaches the opened handler
		// that writes this log.
		runExtender();
		assertTrue(ShadowLog.getLogsForTag("abinop_OneSignal").stream().anyMatch(l -> l.msg.equals("notificationOpened")));
	}

	@Test
	public void pushBroadcastReachesTheReceiverWhichLogsItsExtras() {
		// The category and package address the broadcast to this app's own receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("message", "Armed"));
		// The broadcast is delivered from the main looper, so the looper runs before the log is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Bundle's text form writes each extra as key=value, hence "message=Armed".
		assertTrue(ShadowLog.getLogsForTag("MyCustomReceiver").stream().anyMatch(l -> l.msg.contains("message=Armed")));
	}

	@Test
	public void showPopUpShowsTheMessageUnderTheAttentionTitle() {
		Activity popup = start(ShowPopUp.class, new Intent(app, ShowPopUp.class).putExtra("msg", "Low battery"));
		assertEquals(app.getString(R.string.attention), popup.getTitle());
		assertEquals("Low battery", ((TextView) popup.findViewById(R.id.text)).getText().toString());
		popup.findViewById(R.id.btnOk).performClick();
		assertTrue(popup.isFinishing());
	}

	// ---- rules ----

	@Test
	public void theSystemIsLookedUpByItsAddressAndPortElseItsRawValueStandsIn() throws Exception {
		Database.getInstance(app).db_save_system("Home", "127.0.0.1", "9000", "1234");
		// Port 9001 matches no stored system, so the raw value becomes the title of both the
		// notification and the popup.
		Notification posted = deliver("Alarm", "from the service", "127.0.0.1:9001", "Fire");
		assertEquals("127.0.0.1:9001", shadowOf(posted).getContentTitle());
		Activity popup = start(PushPopup.class, shadowOf(app).getNextStartedActivity());
		assertEquals("127.0.0.1:9001", popup.getTitle());
		assertEquals("Fire", ((TextView) popup.findViewById(R.id.text)).getText().toString());

		// Another address with the stored port also misses. An empty body still starts the popup,
		// which gets the raw value as its "title" extra.
		assertEquals("127.0.0.2:9000", shadowOf(deliver("Alarm", "", "127.0.0.2:9000", "Fire")).getContentTitle());
		assertEquals("127.0.0.2:9000", shadowOf(app).getNextStartedActivity().getStringExtra("title"));

		// An empty system, or no data at all: no popup, the notification as it came
		posted = deliver("Alarm", "from the service", "", "Fire");
		// With an empty system, title and body stay as delivered.
		assertEquals("Alarm", shadowOf(posted).getContentTitle());
		assertEquals("from the service", shadowOf(posted).getContentText());
		// No popup is started for an empty system.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Data with no system key behaves the same.
		posted = deliver("Alarm", "from the service", null);
		assertEquals("Alarm", shadowOf(posted).getContentTitle());
		assertEquals("from the service", shadowOf(posted).getContentText());
	}

	@Test
	public void theIntentServiceTakesAPushWhateverItsSystemAndPartitionValues() throws Exception {
		Database.getInstance(app).db_save_system("Home", "127.0.0.1", "9000", "1234");
		// The service is created through Robolectric, and its onHandleIntent is then called
		// directly.
		MyCustomIntentService service = Robolectric.buildService(MyCustomIntentService.class).create().get();
		// A known system with a numeric and a non-numeric partition, and a system with no port: each is taken
		for (String[] push : new String[][] {{"127.0.0.1:9000", "1"}, {"127.0.0.1:9000", "A"}, {"127.0.0.1", "1"}}) {
			// The three pushes share the alert, zone name and zone number and differ only in
			// system and partition. The test passes as long as no call throws.
			JSONObject data = new JSONObject().put("alert", "Alarm").put("system", push[0]).put("pnum", push[1])
					.put("zname", "Hall").put("znum", "3");
			// The service reads the channel and the JSON data from these two extras.
			service.onHandleIntent(new Intent().putExtra("com.parse.Channel", "CH1_event").putExtra("com.parse.Data", data.toString()));
		}
	}

	/** A push reaches the device; returns the notification it posted. */
	private Notification deliver(String title, String body, String system, String alert) throws Exception {
		// Push data carrying the system and the custom alert that becomes the notification text.
		return deliver(title, body, new JSONObject().put("system", system).put("custom_alert", alert));
	}

	private Notification deliver(String title, String body, JSONObject data) {
		OneSignal.deliver(app, title, body, data);
		// The notification exists only after the extender service has run.
		runExtender();
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The last notification in the list is the one this push posted.
		return all.get(all.size() - 1);
	}

	/** The host's part: runs the service that the app asked to start. */
	private void runExtender() {
		// Builds the extender with the intent of the service the app last asked to start, then
		// creates and starts it.
		Robolectric.buildService(NotificationExtenderSMobile.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}
}
