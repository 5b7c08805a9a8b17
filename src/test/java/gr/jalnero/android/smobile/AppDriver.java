package gr.jalnero.android.smobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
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
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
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

	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the first row of the list whose item the matcher accepts. */
	public static void tapRow(ListView list, java.util.function.Predicate<Object> matcher) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (matcher.test(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no such row");
	}
}
