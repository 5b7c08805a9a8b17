/*
 * Exercises adding, editing, deleting and reordering systems from the drawer, plus changing the
 * password. It runs against a panel server read from stubs/panel.txt and a push server, both
 * started before and stopped after each test. player is the user id kept in MyPrefs.
 * push.tags(player) maps channel names to the "0" or "1" sent for that id. Saves finish
 * asynchronously, so tests wait on a dialog, on the settings activity finishing, or on tags
 * reaching the server.
 */
package gr.jalnero.android.smobile.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import gr.jalnero.android.smobile.AppDriver;
import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.systems.details.PartitionsFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.PanelServer;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class SystemsTest extends AppDriver {
	PanelServer panel;
	PushServer push;
	Database db;
	/**
	 * User id read from MyPrefs, under which the push server records tags.
	 */
	String player;

	@Before
	public void startStandIns() throws Exception {
		panel = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		push = PushServer.start(Paths.get("target/push"), 80, 443);
		db = Database.getInstance(RuntimeEnvironment.getApplication());
		player = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("userId", null);
	}

	@After
	public void stopStandIns() {
		panel.stop();
		push.stop();
	}

	@Test
	public void addingASystemStoresWhatThePanelHasAndOpensIt() throws Exception {
		DrawerActivity drawer = startDrawer();
		// addSystem returns the stored system's id.
		int id = addSystem(drawer, "Home", panel.getPort(), "1234");

		gr.jalnero.android.smobile.logic.System home = db.db_get_system_by_id(id);
		// The unique number is taken from the panel.
		assertEquals(panel.unique(), home.getUniqueNum());
		assertEquals(2, home.getPartitions().size());
		// The partition state is stored as the app's disarmed string.
		assertEquals(drawer.getString(R.string.disarmed), home.getPartitions().get(0).getState());
		assertEquals(2, db.db_get_pgms(id).size());
		assertEquals(1, db.db_get_thermostats(id).size());
		assertEquals(id, ((PartitionsFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.main_content)).getSystemId());
		assertTrue(isSystem(drawerList(drawer).getAdapter().getItem(0), "Home"));
		// A new system has push events off, so its event channel is tagged "0".
		waitFor(() -> "0".equals(push.tags(player).get("CH" + panel.unique() + "_event")));

		// A second system in the same run
		PanelServer second = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		try {
			int shop = addSystem(drawer, "Shop", second.getPort(), "1234");
			assertEquals(2, db.db_get_system_by_id(shop).getPartitions().size());
			assertEquals(2, db.db_get_systems().size());
		} finally {
			second.stop();
		}
	}

	@Test
	public void addingRefusesAWrongCodeASameNameASameSystemAndAnAddressWithNoPanel() throws Exception {
		DrawerActivity drawer = startDrawer();
		// The settings are filled with an empty code.
		SystemSettingsActivity settings = fillNewSystem(drawer, "Home", panel.getPort(), "");
		// Save stays disabled until tf4, the code field, has text.
		assertFalse(settings.findViewById(R.id.btn_save).isEnabled());
		type(settings, R.id.tf4, "1234");
		assertTrue(settings.findViewById(R.id.btn_save).isEnabled());
		save(drawer, settings);

		// A wrong code against the running panel shows wrong_pass and stores nothing.
		trySave(drawer, "Other", panel.getPort(), "9999");
		assertEquals(drawer.getString(R.string.wrong_pass), dialogMessage());
		assertNull(db.db_get_system_by_name("Other"));

		// Port plus one is another address, but the name is taken, so the name check refuses it.
		trySave(drawer, "Home", panel.getPort() + 1, "1234");
		assertEquals(drawer.getString(R.string.system_settings_same_system_name), dialogMessage());

		// A new name on the same address and port is refused as the same system.
		trySave(drawer, "Other", panel.getPort(), "1234");
		assertEquals(drawer.getString(R.string.system_settings_same_system), dialogMessage());

		// Starting and then stopping a server leaves a port where no panel answers.
		PanelServer gone = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		gone.stop();
		trySave(drawer, "Other", gone.getPort(), "1234");
		assertEquals(drawer.getString(R.string.no_connection), dialogMessage());
		// Only the first Home was ever stored.
		assertEquals(1, db.db_get_systems().size());
	}

	@Test
	public void editingANameStoresItWithoutConnectingAndChangedPushFlagsAreSent() {
		DrawerActivity drawer = startDrawer();
		int id = addSystem(drawer, "Home", panel.getPort(), "1234");
		// The panel is stopped, so the rename can only succeed without connecting.
		panel.stop();

		SystemSettingsActivity settings = editSystem(drawer, "Home");
		type(settings, R.id.tf1, "Cottage");
		save(drawer, settings);
		assertEquals("Cottage", db.db_get_system_by_id(id).getName());
		assertTrue(isSystem(drawerList(drawer).getAdapter().getItem(0), "Cottage"));

		settings = editSystem(drawer, "Cottage");
		((CheckBox) settings.findViewById(R.id.checkbox_push_events)).setChecked(true);
		// Turning push events on stores the flag and sends "1" for the event channel.
		save(drawer, settings);
		assertTrue(db.db_get_system_by_id(id).hasPushEvent());
		assertEquals("1", push.tags(player).get("CH" + panel.unique() + "_event"));

		// Renamed with a flag changed: both are stored and the flag is sent
		settings = editSystem(drawer, "Cottage");
		// The name and the action flag change in one save.
		type(settings, R.id.tf1, "Villa");
		((CheckBox) settings.findViewById(R.id.checkbox_push_actions)).setChecked(true);
		save(drawer, settings);
		assertEquals("Villa", db.db_get_system_by_id(id).getName());
		assertTrue(db.db_get_system_by_id(id).hasPushAction());
		assertEquals("1", push.tags(player).get("CH" + panel.unique() + "_action"));
	}

	@Test
	public void editingTheConnectionReconnectsReplacesTheSystemAndDropsItAsDefault() throws Exception {
		DrawerActivity drawer = startDrawer();
		int id = addSystem(drawer, "Home", panel.getPort(), "1234");
		// Tapping Home makes it the default.
		tapRow(drawerList(drawer), item -> isSystem(item, "Home"));
		assertEquals(id, Utils.getDefaultSystem(drawer));

		Path data = Files.createTempFile("panel", ".txt");
		// A copy of the panel data with another unique number, so a different panel answers at the
		// new port.
		Files.writeString(data, Files.readString(Paths.get("stubs/panel.txt")).replace("unique 70012345", "unique 555"));
		PanelServer moved = PanelServer.start(data, 0, null);
		try {
			SystemSettingsActivity settings = editSystem(drawer, "Home");
			// tf3 holds the port. Changing it changes the connection.
			type(settings, R.id.tf3, String.valueOf(moved.getPort()));
			// Saving a changed connection asks for confirmation, and the positive button accepts
			// it.
			settings.findViewById(R.id.btn_save).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(settings::isFinishing);
			// The finished settings' result is handed back to the drawer.
			returnResult(drawer, settings);
		} finally {
			moved.stop();
		}
		gr.jalnero.android.smobile.logic.System home = db.db_get_system_by_id(id);
		assertEquals(String.valueOf(moved.getPort()), home.getPort());
		// The system now carries the new panel's unique number and partitions.
		assertEquals("555", home.getUniqueNum());
		assertEquals(2, home.getPartitions().size());
		// -1 is the value for no default. Editing the connection dropped the default, and nothing
		// is left on show.
		assertEquals(-1, Utils.getDefaultSystem(drawer));
		assertNull(drawer.getSupportFragmentManager().findFragmentById(R.id.main_content));
		// The old channel's action tag is reset to "0", and a tag is sent for the new unique
		// number's channel.
		waitFor(() -> "0".equals(push.tags(player).get("CH70012345_action")) && push.tags(player).containsKey("CH555_action"));
	}

	@Test
	public void deletingASystemRemovesItItsTagsAndItAsDefault() {
		DrawerActivity drawer = startDrawer();
		int id = addSystem(drawer, "Home", panel.getPort(), "1234");
		tapRow(drawerList(drawer), item -> isSystem(item, "Home"));
		// Tags are cleared so the wait below can be met only by the deletion.
		push.tags(player).clear();

		tapOption(drawer, R.string.drawer_edit);
		ListView list = drawerList(drawer);
		// In edit mode row 0 is Home. Its delete button opens a dialog whose continue confirms.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();

		assertNull(db.db_get_system_by_id(id));
		assertEquals(-1, Utils.getDefaultSystem(drawer));
		// With no systems left, the first drawer item is a plain view.
		assertTrue(list.getAdapter().getItem(0) instanceof View);
		// Deleting sends "0" for the system's event channel.
		waitFor(() -> "0".equals(push.tags(player).get("CH" + panel.unique() + "_event")));
	}

	@Test
	public void draggingSystemsInEditModeStoresTheirOrder() {
		Database.getInstance(RuntimeEnvironment.getApplication());
		db.db_save_system("First", "127.0.0.1", "1", "1");
		db.db_save_system("Second", "127.0.0.1", "2", "2");
		DrawerActivity drawer = startDrawer();
		// Opened without its slide, which no frame is drawn here to run
		drawer.getDrawerLayout().openDrawer(drawer.getDrawerList(), false);
		shadowOf(Looper.getMainLooper()).idle();
		tapOption(drawer, R.string.drawer_edit);
		ListView list = drawerList(drawer);

		// getChildAt sees only laid-out rows, which opening the drawer provided. Index 1 is
		// "Second".
		View second = list.getChildAt(1);
		View grabber = second.findViewById(R.id.grabber);
		// x is the grabber's horizontal centre and stays the same for all three events, so only y
		// moves.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, second.getTop() + second.getHeight() / 2f);
		// y of 1 is at the list's top edge, above the first row.
		touch(list, MotionEvent.ACTION_MOVE, x, 1);
		touch(list, MotionEvent.ACTION_UP, x, 1);

		// The new order is stored, with "Second" first.
		assertEquals("Second", db.db_get_systems().get(0).getName());
		drawer.finish();
		// A new drawer reads the same order back.
		assertTrue(isSystem(drawerList(startDrawer()).getAdapter().getItem(0), "Second"));
	}

	@Test
	public void changingThePasswordFromTheDrawer() {
		DrawerActivity drawer = startDrawer();
		tapOption(drawer, R.string.navbar_change_pass);
		Activity change = next(drawer);
		type(change, R.id.tf1, "1");
		type(change, R.id.tf2, "2");
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals(change.getString(R.string.passwds_not_match), dialogMessage());
		type(change, R.id.tf2, "1");
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals("1", Utils.getPassword(change));
		assertTrue(change.isFinishing());

		tapOption(drawer, R.string.navbar_change_pass);
		change = next(drawer);
		// Both fields empty: the bypass dialog appears, and continue stores an empty password.
		change.findViewById(R.id.btn_ok).performClick();
		assertEquals(change.getString(R.string.bypass_passwd), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		assertEquals("", Utils.getPassword(change));
		assertTrue(change.isFinishing());
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event goes straight to the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Enters edit mode, taps the system's row, leaves edit mode, then returns the settings
	 * activity.
	 */
	private SystemSettingsActivity editSystem(DrawerActivity drawer, String name) {
		tapOption(drawer, R.string.drawer_edit);
		tapRow(drawerList(drawer), item -> isSystem(item, name));
		tapOption(drawer, R.string.drawer_edit_done);
		return openSettings(drawer);
	}

	private void trySave(DrawerActivity drawer, String name, int port, String code) {
		SystemSettingsActivity settings = fillNewSystem(drawer, name, port, code);
		// The message from before the save is kept, so a dialog left from an earlier try is not
		// taken as this save's answer.
		String before = dialogMessage();
		settings.findViewById(R.id.btn_save).performClick();
		// && binds tighter than ||: the wait ends when a non-null message differs from the earlier
		// one, or when the settings finish.
		waitFor(() -> dialogMessage() != null && !dialogMessage().equals(before) || settings.isFinishing());
	}
}
