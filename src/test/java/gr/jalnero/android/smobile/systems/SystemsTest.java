package gr.jalnero.android.smobile.systems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import gr.jalnero.android.smobile.AppDriver;
import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.systems.details.PartitionsFragment;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PanelServer;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class SystemsTest extends AppDriver {
	PanelServer panel;
	PushServer push;
	Database db;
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
		int id = addSystem(drawer, "Home", panel.getPort(), "1234");

		gr.jalnero.android.smobile.logic.System home = db.db_get_system_by_id(id);
		assertEquals(panel.unique(), home.getUniqueNum());
		assertEquals(2, home.getPartitions().size());
		assertEquals(drawer.getString(R.string.disarmed), home.getPartitions().get(0).getState());
		assertEquals(2, db.db_get_pgms(id).size());
		assertEquals(1, db.db_get_thermostats(id).size());
		assertEquals(id, ((PartitionsFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.main_content)).getSystemId());
		assertTrue(isSystem(drawerList(drawer).getAdapter().getItem(0), "Home"));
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
		addSystem(drawer, "Home", panel.getPort(), "1234");

		trySave(drawer, "Other", panel.getPort(), "9999");
		assertEquals(drawer.getString(R.string.wrong_pass), dialogMessage());
		assertNull(db.db_get_system_by_name("Other"));

		trySave(drawer, "Home", panel.getPort() + 1, "1234");
		assertEquals(drawer.getString(R.string.system_settings_same_system_name), dialogMessage());

		trySave(drawer, "Other", panel.getPort(), "1234");
		assertEquals(drawer.getString(R.string.system_settings_same_system), dialogMessage());

		PanelServer gone = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		gone.stop();
		trySave(drawer, "Other", gone.getPort(), "1234");
		assertEquals(drawer.getString(R.string.no_connection), dialogMessage());
		assertEquals(1, db.db_get_systems().size());
	}

	private void trySave(DrawerActivity drawer, String name, int port, String code) {
		tapOption(drawer, R.string.drawer_add_system);
		SystemSettingsActivity settings = openSettings(drawer);
		type(settings, R.id.tf1, name);
		type(settings, R.id.tf2, "127.0.0.1");
		type(settings, R.id.tf3, String.valueOf(port));
		type(settings, R.id.tf4, code);
		String before = dialogMessage();
		settings.findViewById(R.id.btn_save).performClick();
		waitFor(() -> dialogMessage() != null && !dialogMessage().equals(before) || settings.isFinishing());
	}
}
