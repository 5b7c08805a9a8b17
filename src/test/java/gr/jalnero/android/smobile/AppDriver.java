package gr.jalnero.android.smobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.SystemSettingsActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests: what they do as a user would (start screens, type, tap, wait for the panel's
 * answers), and the end of a test's process, which forgets what the static fields kept.
 */
public abstract class AppDriver {

	@After
	public void endProcess() throws Exception {
		Field instance = Database.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null) ((Database) instance.get(null)).close();
		instance.set(null, null);
		DrawerActivity.loaded = false;
		controllers.clear();
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Another screen comes over this one, and when it has finished this one gets its result. */
	public static void returnResult(Activity to, Activity from) {
		ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
		controllers.get(to).pause();
		shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		controllers.get(to).resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen goes off and on again: the activity is paused and resumed. */
	public static void pauseAndResume(Activity a) {
		controllers.get(a).pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts SplashScreen, lets its delay pass and starts the screen it asked for. */
	public static Activity startApp() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return next(splash);
	}

	/** Starts the activity that the given one asked for last. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper, and waits for the background work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		fail("timed out");
	}

	/** Starts the app with no password, so it opens the drawer. */
	public static DrawerActivity startDrawer() {
		Utils.setTermsAcceptance(RuntimeEnvironment.getApplication());
		Utils.setPassword(RuntimeEnvironment.getApplication(), "");
		return (DrawerActivity) startApp();
	}

	public static ListView drawerList(DrawerActivity drawer) {
		return drawer.getDrawerList().getListView();
	}

	/** Taps the drawer's option with this text. */
	public static void tapOption(DrawerActivity drawer, int text) {
		tapRow(drawerList(drawer), item -> item instanceof View
				&& ((TextView) ((View) item).findViewById(R.id.lbl_title)).getText().toString().equals(drawer.getString(text)));
	}

	public static boolean isSystem(Object item, String name) {
		return item instanceof gr.jalnero.android.smobile.logic.System
				&& ((gr.jalnero.android.smobile.logic.System) item).getName().equals(name);
	}

	/** Opens the settings screen that the drawer asked for with startActivityForResult. */
	public static SystemSettingsActivity openSettings(DrawerActivity drawer) {
		Intent intent = shadowOf(drawer).peekNextStartedActivityForResult().intent;
		return start(SystemSettingsActivity.class, intent);
	}

	/** Saves the settings screen and, once it has finished, hands its result to the drawer. */
	public static void save(DrawerActivity drawer, SystemSettingsActivity settings) {
		settings.findViewById(R.id.btn_save).performClick();
		waitFor(settings::isFinishing);
		returnResult(drawer, settings);
	}

	/** Opens the drawer's "add" screen and fills it in for a panel on this machine. */
	public static SystemSettingsActivity fillNewSystem(DrawerActivity drawer, String name, int port, String code) {
		tapOption(drawer, R.string.drawer_add_system);
		SystemSettingsActivity settings = openSettings(drawer);
		type(settings, R.id.tf1, name);
		type(settings, R.id.tf2, "127.0.0.1");
		type(settings, R.id.tf3, String.valueOf(port));
		type(settings, R.id.tf4, code);
		return settings;
	}

	/** Adds a system through the drawer's "add" option, as a user would; returns its id. */
	public static int addSystem(DrawerActivity drawer, String name, int port, String code) {
		SystemSettingsActivity settings = fillNewSystem(drawer, name, port, code);
		save(drawer, settings);
		return shadowOf(settings).getResultIntent().getIntExtra("systemId", -1);
	}

	/** The message of the last dialog shown with one (progress dialogs have none). */
	public static String dialogMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			TextView message = (TextView) shown.get(i).findViewById(R.id.message);
			if (message != null) return message.getText().toString();
		}
		return null;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the first row of the list whose item the matcher accepts. */
	public static void tapRow(ListView list, java.util.function.Predicate<Object> matcher) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (matcher.test(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no such row");
	}
}
