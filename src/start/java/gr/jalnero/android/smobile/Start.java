package gr.jalnero.android.smobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OneSignal;

import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PanelServer;
import standin.PushServer;

/**
 * The launcher: does the host's part and no more. It starts the push-server and panel stand-ins,
 * lets Robolectric create the app from the manifest (so App.onCreate runs), starts SplashScreen,
 * lets its delay pass and prints the screen it reached; with -Dpush.alert it then delivers a push.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		PushServer push = PushServer.start(Paths.get("target/push"), 80, 443);
		PanelServer panel = PanelServer.start(Paths.get(System.getProperty("panel.data", "stubs/panel.txt")),
				Integer.getInteger("panel.port", 9000), "http://127.0.0.1:" + push.httpPort());
		System.out.println("Panel stand-in on 127.0.0.1:" + panel.getPort() + " (code " + panel.code()
				+ "), push-server stand-in on ports " + push.httpPort() + " and " + push.httpsPort());

		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		System.out.println("Reached screen: " + reached.getClass().getSimpleName());

		// -Dpush.alert=<text> [-Dpush.system=<ip>:<port>]: a push reaches the device, and the host
		// runs the push service that the app declares
		String alert = System.getProperty("push.alert");
		if (alert != null) {
			Application app = RuntimeEnvironment.getApplication();
			OneSignal.deliver(app, "Push", alert, new JSONObject().put("custom_alert", alert)
					.put("system", System.getProperty("push.system", "127.0.0.1:" + panel.getPort())));
			Robolectric.buildService(NotificationExtenderSMobile.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
			}
			Intent popup = shadowOf(app).getNextStartedActivity();
			if (popup != null) {
				System.out.println("Popup: " + popup.getStringExtra("title") + ": " + popup.getStringExtra("msg"));
			}
		}

		panel.stop();
		push.stop();
	}
}
