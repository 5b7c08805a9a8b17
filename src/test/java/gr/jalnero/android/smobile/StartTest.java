/*
 * Follows the app's start paths. A first start goes through the terms and password creation. An
 * empty password can be bypassed. The drawer lists stored systems and reopens the one last tapped,
 * and a later start checks the password at login. Tests that skip a screen set its preference
 * through Utils first, e.g. terms acceptance or a stored password.
 */
package gr.jalnero.android.smobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.login.LoginActivity;
import gr.jalnero.android.smobile.login.PasswordCreationActivity;
import gr.jalnero.android.smobile.login.TermsOfServiceActivity;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.details.PartitionsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

	@Test
	public void firstStartGoesThroughTermsAndPasswordCreationToTheDrawer() {
		Activity terms = startApp();
		assertTrue(terms instanceof TermsOfServiceActivity);
		terms.findViewById(R.id.btn_ok).performClick();
		// Accepting the terms leads to password creation.
		Activity creation = next(terms);
		assertTrue(creation instanceof PasswordCreationActivity);

		type(creation, R.id.tf1, "1234");
		type(creation, R.id.tf2, "9999");
		creation.findViewById(R.id.btn_ok).performClick();
		// Differing entries show the mismatch dialog.
		assertEquals(creation.getString(R.string.passwds_not_match), dialogMessage());

		type(creation, R.id.tf2, "1234");
		creation.findViewById(R.id.btn_ok).performClick();
		// Matching entries store the password.
		assertEquals("1234", Utils.getPassword(creation));
		assertTrue(next(creation) instanceof DrawerActivity);
	}

	@Test
	public void emptyPasswordsAskToBypassAndContinueStoresTheEmptyPassword() {
		// Terms are accepted first so password creation can be built directly.
		Utils.setTermsAcceptance(RuntimeEnvironment.getApplication());
		Activity creation = Robolectric.buildActivity(PasswordCreationActivity.class).setup().get();
		// Both fields are left empty.
		creation.findViewById(R.id.btn_ok).performClick();
		assertEquals(creation.getString(R.string.bypass_passwd), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		assertEquals("", Utils.getPassword(creation));
		assertTrue(next(creation) instanceof DrawerActivity);

		// With an empty password the next start goes straight to the drawer
		assertTrue(startApp() instanceof DrawerActivity);
	}

	@Test
	public void drawerListsStoredSystemsAndOpensTheTappedOneAsDefault() {
		Utils.setTermsAcceptance(RuntimeEnvironment.getApplication());
		Utils.setPassword(RuntimeEnvironment.getApplication(), "");
		Database db = Database.getInstance(RuntimeEnvironment.getApplication());
		int home = db.db_save_system("Home", "127.0.0.1", "9000", "1234");
		// Partition states are stored as text, and the drawer shows that text as given.
		db.db_save_partition(1, "Ground floor", home, "Οπλισμένο");
		db.db_save_partition(2, "Garage", home, "Αφοπλισμένο");
		int shop = db.db_save_system("Shop", "127.0.0.1", "9001", "1234");
		db.db_save_partition(1, "Shop floor", shop, "Αφοπλισμένο");

		DrawerActivity drawer = (DrawerActivity) startApp();
		ListView list = drawer.getDrawerList().getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is read as title|state. A system row has an empty state.
			rows.add(((TextView) row.findViewById(R.id.lbl_title)).getText() + "|" + ((TextView) row.findViewById(R.id.lbl_state)).getText());
		}
		// Home and its two partitions fill rows 0–2. Row 3 follows them and is not checked, and
		// Shop starts at row 4.
		assertEquals(Arrays.asList("Home|", "Ground floor|Οπλισμένο", "Garage|Αφοπλισμένο"), rows.subList(0, 3));
		assertEquals(Arrays.asList("Shop|", "Shop floor|Αφοπλισμένο"), rows.subList(4, 6));

		tapRow(list, item -> item instanceof gr.jalnero.android.smobile.logic.System
				&& ((gr.jalnero.android.smobile.logic.System) item).getName().equals("Home"));
		// Runs the queued fragment transaction so the partitions screen is in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PartitionsFragment);
		// The tapped system becomes the default.
		assertEquals(home, Utils.getDefaultSystem(drawer));

		// The next start opens it again
		drawer.finish();
		// A new start shows the default system's partitions without any tap.
		DrawerActivity again = (DrawerActivity) startApp();
		shadowOf(Looper.getMainLooper()).idle();
		PartitionsFragment shown = (PartitionsFragment) again.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertEquals(home, shown.getSystemId());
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
		// A wrong password starts no activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		type(login, R.id.tf, "1234");
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(next(login) instanceof DrawerActivity);
	}
}
