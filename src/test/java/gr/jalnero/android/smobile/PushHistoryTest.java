/*
 * Tests a system's push history screen from start to finish. Each test first sets up a system,
 * either by adding it against a panel or by storing it straight in the database. It then puts
 * messages on the push server under that system's channels and opens the screen from the drawer.
 * Rows are read through the expandable list's adapter, so checks do not depend on which rows are
 * laid out. Waits compare adapters to tell when the list has been read again. A new push server is
 * started before each test and stopped after it, so messages never carry over.
 */
package gr.jalnero.android.smobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.details.PushHistoryFragment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PanelServer;
import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest extends AppDriver {
	/**
	 * Push server for the running test; it is created in startPushServer and stopped in
	 * stopPushServer.
	 */
	PushServer push;

	@Before
	public void startPushServer() throws Exception {
		push = PushServer.start(Paths.get("target/push"), 80, 443);
	}

	@After
	public void stopPushServer() {
		push.stop();
	}

	@Test
	public void historyListsTheSystemsMessagesAndDeletesOneThenAll() throws Exception {
		// The panel is needed only while the system is added, which stores the unique number used
		// below for channel names. It is stopped in finally even if adding fails.
		PanelServer panel = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		DrawerActivity drawer;
		try {
			drawer = startDrawer();
			addSystem(drawer, "Home", panel.getPort(), "1234");
		} finally {
			panel.stop();
		}
		// Channel names are "CH" plus the panel's unique number, then "_event" or "_action". The
		// third message goes to another number, so the screen must leave it out.
		String ch = "CH" + panel.unique();
		push.addMessage(ch + "_event", 9, "Fire");
		push.addMessage(ch + "_action", 0, "Armed");
		push.addMessage("CH1_event", 9, "Another system's");

		PushHistoryFragment history = openHistory(drawer);
		assertEquals("Home", ((TextView) history.getView().findViewById(R.id.navbar_title)).getText().toString());
		// Only this system's two messages show. "Armed" was added after "Fire" and comes first.
		assertEquals(List.of("Armed", "Fire"), titles(history));

		// In delete mode a row's delete button deletes that message, and the list is read again
		history.getView().findViewById(R.id.btn_delete_push).performClick();
		// Runs pending main-thread work so the list is in delete mode before a row is built from
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// The current adapter is kept so the wait below can tell that the list was read again: a
		// different adapter marks a new read.
		ExpandableListAdapter before = table(history).getExpandableListAdapter();
		child(history, 0, 0).findViewById(R.id.btn_delete).performClick();
		waitFor(() -> table(history).getExpandableListAdapter() != before);
		assertEquals(List.of("Fire"), titles(history));
		// The deletion reached the server, not just the screen.
		assertTrue(push.messages(ch + "_action").isEmpty());

		// "Delete all" asks first; with no connection it shows the no-connection alert
		ConnectivityManager cm = (ConnectivityManager) drawer.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are marked disconnected, so neither network type reports a
		// connection.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		deleteAll(history);
		assertEquals(drawer.getString(R.string.systems_no_connection), dialogMessage());
		// The refused delete-all left the server's message in place.
		assertEquals(1, push.messages(ch + "_event").size());

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		deleteAll(history);
		// With Wi-Fi connected the delete goes through, and the wait ends once main_content no
		// longer holds the history fragment.
		waitFor(() -> !(drawer.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PushHistoryFragment));
		assertTrue(push.messages(ch + "_event").isEmpty());
		// Another system's message survives, so delete-all reaches only this system's channels.
		assertEquals(1, push.messages("CH1_event").size());
	}

	// ---- rules ----

	@Test
	public void messagesAreGroupedByTheirDateNewestFirst() throws Exception {
		DrawerActivity drawer = drawerWithSystem("1234");
		// Dates are given explicitly. Each shows under a dd/MM/yyyy header, e.g. "2024-03-02
		// 10:00:00" falls under "02/03/2024".
		push.addMessage("CH1234_event", 9, "a", "2023-03-02 10:00:00");
		push.addMessage("CH1234_action", 0, "b", "2024-03-01 09:00:00");
		push.addMessage("CH1234_event", 9, "c", "2024-03-02 08:00:00");
		push.addMessage("CH1234_action", 0, "d", "2024-03-02 10:00:00");

		PushHistoryFragment history = openHistory(drawer);
		List<String> shown = new ArrayList<String>();
		ExpandableListView table = table(history);
		for (int g = 0; g < table.getExpandableListAdapter().getGroupCount(); g++) {
			shown.add(((TextView) table.getExpandableListAdapter().getGroupView(g, true, null, table)).getText().toString());
			for (int c = 0; c < table.getExpandableListAdapter().getChildrenCount(g); c++) {
				shown.add(((TextView) child(history, g, c).findViewById(R.id.lbl_title)).getText().toString());
			}
		}
		// Groups run newest date first. Within 02/03/2024, "d" at 10:00 comes before "c" at 08:00,
		// so rows are newest first too.
		assertEquals(List.of("02/03/2024", "d", "c", "01/03/2024", "b", "02/03/2023", "a"), shown);
	}

	@Test
	public void eachRowHasTheIconOfItsEid() throws Exception {
		DrawerActivity drawer = drawerWithSystem("1234");
		// Each eid pairs with the icon at the same index, e.g. eid 62 must show icon16 and eid 950
		// must show icon0.
		int[] eids = {0, 13, 62, 996, 999, 950};
		int[] icons = {R.drawable.icon1, R.drawable.icon4, R.drawable.icon16, R.drawable.icon996, R.drawable.icon999, R.drawable.icon0};
		// Messages are added in reverse so that, with the newest shown first, row i of group 0
		// holds eids[i].
		for (int i = eids.length - 1; i >= 0; i--) push.addMessage("CH1234_event", eids[i], "eid " + eids[i]);

		PushHistoryFragment history = openHistory(drawer);
		for (int i = 0; i < eids.length; i++) {
			ImageView icon = (ImageView) child(history, 0, i).findViewById(R.id.icon_state);
			// The eid text is the failure message, naming the row that went wrong. The drawable is
			// checked by the resource it was created from.
			assertEquals("eid " + eids[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void withNoPushServerTheHistoryStopsLoading() {
		DrawerActivity drawer = drawerWithSystem("1234");
		// The server stops before the tap, so the history read gets no answer.
		push.stop();
		tapHistory(drawer);
		// The dialog on show after the tap must close once the read fails.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Stores a system directly with the given unique number and both push flags 0, with no panel
	 * contacted, then starts the drawer so it lists the system.
	 */
	private static DrawerActivity drawerWithSystem(String unique) {
		Database db = Database.getInstance(RuntimeEnvironment.getApplication());
		// db_save_system returns the new id, which db_update_system takes first to set the unique
		// number.
		db.db_update_system(db.db_save_system("Home", "127.0.0.1", "9000", "1234"), "Home", "127.0.0.1", "9000", "1234", unique, 0, 0);
		return startDrawer();
	}

	/** Taps the push history entry under the system. */
	private static void tapHistory(DrawerActivity drawer) {
		// The predicate picks the drawer item that is none of a view, a partition or a system.
		tapRow(drawerList(drawer), item -> !(item instanceof View || item instanceof Partition
				|| item instanceof gr.jalnero.android.smobile.logic.System));
	}

	/** Taps the push history entry under the system and waits for its messages. */
	private static PushHistoryFragment openHistory(DrawerActivity drawer) {
		tapHistory(drawer);
		// Runs the queued fragment transaction so the history fragment is in main_content before
		// it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		PushHistoryFragment history = (PushHistoryFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.main_content);
		// The wait treats a set adapter as the end of the first read of messages.
		waitFor(() -> table(history).getExpandableListAdapter() != null);
		return history;
	}

	private static void deleteAll(PushHistoryFragment history) {
		history.getView().findViewById(R.id.btn_delete_push_all).performClick();
		// The confirmation dialog must come first. Continue is then tapped and the looper run so
		// its outcome shows.
		assertEquals(history.getString(R.string.push_notifs_delete), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ExpandableListView table(PushHistoryFragment history) {
		return (ExpandableListView) history.getView().findViewById(R.id.tableview);
	}

	private static View child(PushHistoryFragment history, int group, int child) {
		// Builds a fresh row view from the adapter with nothing to reuse, so any row can be read
		// or clicked whether or not it is laid out.
		return table(history).getExpandableListAdapter().getChildView(group, child, false, null, table(history));
	}

	private static List<String> titles(PushHistoryFragment history) {
		List<String> titles = new ArrayList<String>();
		ExpandableListAdapter adapter = table(history).getExpandableListAdapter();
		// Walks groups in order and each group's children in order, giving titles in display order
		// across all date groups.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				titles.add(((TextView) child(history, g, c).findViewById(R.id.lbl_title)).getText().toString());
			}
		}
		return titles;
	}
}
