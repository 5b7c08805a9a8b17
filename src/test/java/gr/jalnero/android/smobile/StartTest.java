package gr.jalnero.android.smobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import gr.jalnero.android.smobile.login.LoginActivity;
import gr.jalnero.android.smobile.login.PasswordCreationActivity;
import gr.jalnero.android.smobile.login.TermsOfServiceActivity;
import gr.jalnero.android.smobile.systems.DrawerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts SplashScreen, lets its delay pass and starts the screen it asked for. */
	static Activity startApp() {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return next(splash);
	}

	static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void firstStartGoesThroughTermsAndPasswordCreationToTheDrawer() {
		Activity terms = startApp();
		assertTrue(terms instanceof TermsOfServiceActivity);
		terms.findViewById(R.id.btn_ok).performClick();
		Activity creation = next(terms);
		assertTrue(creation instanceof PasswordCreationActivity);

		type(creation, R.id.tf1, "1234");
		type(creation, R.id.tf2, "9999");
		creation.findViewById(R.id.btn_ok).performClick();
		assertEquals(creation.getString(R.string.passwds_not_match), dialogMessage());

		type(creation, R.id.tf2, "1234");
		creation.findViewById(R.id.btn_ok).performClick();
		assertEquals("1234", Utils.getPassword(creation));
		assertTrue(next(creation) instanceof DrawerActivity);
	}

	@Test
	public void emptyPasswordsAskToBypassAndContinueStoresTheEmptyPassword() {
		Utils.setTermsAcceptance(RuntimeEnvironment.getApplication());
		Activity creation = Robolectric.buildActivity(PasswordCreationActivity.class).setup().get();
		creation.findViewById(R.id.btn_ok).performClick();
		assertEquals(creation.getString(R.string.bypass_passwd), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		assertEquals("", Utils.getPassword(creation));
		assertTrue(next(creation) instanceof DrawerActivity);

		// With an empty password the next start goes straight to the drawer
		assertTrue(startApp() instanceof DrawerActivity);
	}

	@Test
	public void laterStartAsksForThePassword() {
		Utils.setTermsAcceptance(RuntimeEnvironment.getApplication());
		Utils.setPassword(RuntimeEnvironment.getApplication(), "1234");
		Activity login = startApp();
		assertTrue(login instanceof LoginActivity);

		type(login, R.id.tf, "0000");
		login.findViewById(R.id.btn_ok).performClick();
		assertEquals(login.getString(R.string.wrong_passwd), dialogMessage());
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		type(login, R.id.tf, "1234");
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(next(login) instanceof DrawerActivity);
	}
}
