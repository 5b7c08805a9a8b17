/*
 * Operates a stored system's screens against a panel server that both the app and the test talk
 * to. It covers the partitions list, a partition's state, zones, history and thermostat pages, the
 * automations list, and the drawer's pull to refresh. Before each test a panel from
 * stubs/panel.txt is started and Home is added, which leaves the partitions screen on show.
 * Changes made by the app are checked at the panel and in the database. Changes made around the
 * app are sent with keypad. Taps go through tap, which waits in settle until the AsyncTask pool is
 * idle.
 */
package gr.jalnero.android.smobile.systems.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import gr.jalnero.android.smobile.AppDriver;
import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.Zone;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.DrawerList;
import gr.jalnero.android.smobile.systems.details.partition.HistoryFragment;
import gr.jalnero.android.smobile.systems.details.partition.PartitionDetailsFragment;
import gr.jalnero.android.smobile.systems.details.partition.StateFragment;
import gr.jalnero.android.smobile.systems.details.partition.ThermostatsFragment;
import gr.jalnero.android.smobile.systems.details.partition.ZonesFragment;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class OperatingTest extends AppDriver {
	PanelServer panel;
	DrawerActivity drawer;
	Database db;
	/**
	 * Id of Home, added before each test.
	 */
	int home;

	@Before
	public void addHome() throws Exception {
		panel = PanelServer.start(Paths.get("stubs/panel.txt"), 0, null);
		db = Database.getInstance(RuntimeEnvironment.getApplication());
		drawer = startDrawer();
		home = addSystem(drawer, "Home", panel.getPort(), "1234");
	}

	@After
	public void stopPanel() {
		panel.stop();
	}

	@Test
	public void partitionsScreenRefreshesActsOnAllPartitionsAndStoresEdits() throws Exception {
		// Adding the system left its partitions screen on show.
		PartitionsFragment partitions = (PartitionsFragment) shown();
		ListView list = (ListView) partitions.getView().findViewById(R.id.tableview);
		// Rows are read as name|state with the panel's partition names.
		assertEquals(Arrays.asList("Διαμέρισμα1|Αφοπλισμένο", "Διαμέρισμα2|Αφοπλισμένο"), rows(list, R.id.lbl_partition_name, R.id.lbl_state));

		// Arms partition 2 without the app, so only a refresh can show it.
		keypad("arm=2");
		tap(partitions, R.id.btn_refresh);
		assertEquals("Διαμέρισμα2|Οπλισμένο", rows(list, R.id.lbl_partition_name, R.id.lbl_state).get(1));
		// The refresh also stores the new state.
		assertEquals("Οπλισμένο", db.db_get_partitions(home).get(1).getState());

		// Zone 3 is open: the panel refuses and nothing changes
		tap(partitions, R.id.btn_arm);
		// Arming first shows the arm confirmation. Continuing sends the command.
		assertEquals(R.drawable.systems_popup_arm, confirm());
		assertEquals(drawer.getString(R.string.open_zones), dialogMessage());
		assertEquals("disarmed", panel.partitionState(1));

		// Bypassed at the keypad: the disabled-zones dialog comes first
		keypad("bypass_on=3");
		// A refresh first, so the app learns that zone 3 is bypassed before arming.
		tap(partitions, R.id.btn_refresh);
		tap(partitions, R.id.btn_arm);
		// With a bypassed zone, the disabled-zones picture replaces the arm one.
		assertEquals(R.drawable.systems_popup_disabled_zones, confirm());
		assertEquals("armed", panel.partitionState(1));
		tap(partitions, R.id.btn_disarm);
		assertEquals(R.drawable.systems_popup_disarm, confirm());
		tap(partitions, R.id.btn_peripheral_arm);
		assertEquals(R.drawable.systems_popup_disabled_zones, confirm());
		assertEquals("stay", panel.partitionState(1));
		// This screen's buttons act on every partition, so both are now stay.
		assertEquals("stay", panel.partitionState(2));
		assertEquals(Arrays.asList("Διαμέρισμα1|Οπλισμός παραμονής", "Διαμέρισμα2|Οπλισμός παραμονής"), rows(list, R.id.lbl_partition_name, R.id.lbl_state));
		assertEquals("Οπλισμός παραμονής", db.db_get_partitions(home).get(0).getState());

		// Edit: rename the first, drag the second above it
		tap(partitions, R.id.btn_edit2);
		((EditText) row(list, 0).findViewById(R.id.rename_tf_on_edit)).setText("Ground floor");
		// Drags partition 2's row onto the first row.
		drag(list, 1, 0);
		tap(partitions, R.id.btn_edit_done2);
		assertEquals(Arrays.asList("Διαμέρισμα2|Οπλισμός παραμονής", "Ground floor|Οπλισμός παραμονής"), rows(list, R.id.lbl_partition_name, R.id.lbl_state));
		// The drag stored the order, partition 2 first.
		assertEquals(Arrays.asList(2, 1), numbers(db.db_get_partitions(home)));
		assertEquals("Ground floor", db.db_get_partitions(home).get(1).getName());

		// A tap on a partition opens its details; the automations button opens the automations
		list.performItemClick(row(list, 1), 1, 1);
		// The details screen receives the tapped partition as its "partition" argument.
		assertEquals("Ground floor", ((Partition) shown().getArguments().getSerializable("partition")).getName());
		// Its pages finish loading before going back, so no panel talk runs after the pop.
		settle();
		drawer.getSupportFragmentManager().popBackStackImmediate();
		tap(partitions, R.id.btn_automations);
		assertTrue(shown() instanceof AutomationsFragment);
	}

	@Test
	public void stateTabActsOnThePartitionRaisesAnEmergencyAndShowsTheAlarm() throws Exception {
		View state = page(openPartition(home, 1), StateFragment.class).getView();
		TextView title = (TextView) state.findViewById(R.id.lbl_partition_name), label = (TextView) state.findViewById(R.id.lbl_partition_state);
		assertEquals("Αφοπλισμένο", label.getText().toString());

		// Zone 3 is open: the alert, and nothing changes at the panel
		tap(state.findViewById(R.id.btn_arm));
		// The state page has its own confirmation picture and the open_zones_partition message.
		assertEquals(R.drawable.systems_partition_state_popup_arm, confirm());
		assertEquals(drawer.getString(R.string.open_zones_partition), dialogMessage());
		assertEquals("disarmed", panel.partitionState(1));

		// Closing zone 3 lets arming go through.
		panel.setZoneOpen(3, false);
		tap(state.findViewById(R.id.btn_stay));
		assertEquals(R.drawable.systems_partition_state_popup_stay, confirm());
		assertEquals("stay", panel.partitionState(1));
		// The label follows the new state.
		assertEquals("Οπλισμός παραμονής", label.getText().toString());
		tap(state.findViewById(R.id.btn_disarm));
		confirm();
		assertEquals("disarmed", panel.partitionState(1));
		// Disarming is stored as well.
		assertEquals("Αφοπλισμένο", db.db_get_partitions(home).get(0).getState());

		tap(state.findViewById(R.id.btn_police));
		assertEquals(R.drawable.systems_partition_state_popup_call_police, confirm());
		// The police button raises an alarm at the panel, logged first as "Panic".
		assertTrue(panel.isAlarm(1));
		assertEquals("Panic", panel.events().get(0));

		// An alarm in partition 1 on zone 3. After a refresh the title shows the alarm string and
		// the label shows the zone's name.
		panel.triggerAlarm(1, 3);
		tap(state.findViewById(R.id.btn_refresh));
		assertEquals(drawer.getString(R.string.alarm), title.getText().toString());
		assertEquals("Kitchen Window", label.getText().toString());
	}

	@Test
	public void zonesTabStoresTheZonesShowsThemSwitchesBypassAndStoresTheOrder() throws Exception {
		PartitionDetailsFragment details = openPartition(home, 1);
		tap(details, R.id.btn_zones);
		ZonesFragment zones = page(details, ZonesFragment.class);
		ListView list = (ListView) zones.getView().findViewById(R.id.tableview);
		// Columns: zone type, place, state icon colour and bypass switch.
		int[] row = {R.id.type_lbl, R.id.place_lbl, R.id.state_icon, R.id.btn_switch};
		assertEquals(Arrays.asList("Front Door|Ζώνη 1|green|on", "Living Room|Ζώνη 2|green|on",
				"Kitchen Window|Ζώνη 3|red|on", "Hallway|Ζώνη 4|green|on"), rows(list, row));
		// Zones are stored in panel order.
		assertEquals(Arrays.asList(1, 2, 3, 4), zoneNumbers());

		// Switching zone 3 off bypasses it at the panel. Its row turns green and off.
		tap(row(list, 2).findViewById(R.id.btn_switch));
		assertTrue(panel.isBypassed(3));
		assertEquals("Kitchen Window|Ζώνη 3|green|off", rows(list, row).get(2));

		tap(zones, R.id.btn_edit2);
		// Dragging the last zone to the top stores 4, 1, 2, 3.
		drag(list, 3, 0);
		tap(zones, R.id.btn_edit_done2);
		assertEquals(Arrays.asList(4, 1, 2, 3), zoneNumbers());
		assertEquals("Hallway|Ζώνη 4|green|on", rows(list, row).get(0));
	}

	@Test
	public void historyTabPagesTheEventsSearchesADayAndShowsActions() throws Exception {
		// Ten alarms before opening, so the first page holds all of them under today's header.
		for (int i = 0; i < 10; i++) panel.triggerAlarm(1, 0);
		PartitionDetailsFragment details = openPartition(home, 1);
		tap(details, R.id.btn_history);
		View history = page(details, HistoryFragment.class).getView();
		ExpandableListView events = (ExpandableListView) history.findViewById(R.id.tableview_events);
		LocalDate now = LocalDate.now();
		// ISO day numbers run Monday 1 to Sunday 7, so % 7 gives Sunday 0 and Monday 1, the index
		// order of DAYS_OF_THE_WEEK. The date is unpadded d/M/yyyy, e.g. 1/3/2024.
		String today = drawer.getString(Utils.DAYS_OF_THE_WEEK[now.getDayOfWeek().getValue() % 7]) + " "
				+ now.getDayOfMonth() + "/" + now.getMonthValue() + "/" + now.getYear() + ": ";
		// Ten copies joined with ", ", the same way entries joins a section's titles.
		String tenAlarms = today + String.join(", ", Collections.nCopies(10, "Alarm Ground floor"));
		assertEquals(Arrays.asList(tenAlarms), entries(events));

		// Scrolls to the last row so the footer is laid out and row() can return it.
		events.setSelection(events.getCount() - 1);
		ViewGroup footer = (ViewGroup) row(events, events.getCount() - 1);
		// The footer's first child loads older events.
		tap(footer.getChildAt(0));
		// The older sections follow today's, newest first.
		assertEquals(Arrays.asList(tenAlarms, friday + "Panic", "Τετάρτη 28/2/2024: Alarm zone 3 Kitchen Window"), entries(events));
		// The footer is emptied once the older events are in.
		assertEquals(0, footer.getChildCount());

		// A day with no events shows the no-data view and hides the list.
		searchDay(history, "02", "03", "2024");
		assertEquals(View.VISIBLE, history.findViewById(R.id.view_no_data).getVisibility());
		assertEquals(View.GONE, events.getVisibility());
		searchDay(history, "01", "03", "2024");
		// 1/3/2024 holds only the panic event.
		assertEquals(Arrays.asList(friday + "Panic"), entries(events));
		assertEquals(View.GONE, history.findViewById(R.id.view_no_data).getVisibility());

		// The actions filter shows that day's actions and hides the events.
		tap(history.findViewById(R.id.btn_filter_actions));
		assertEquals(Arrays.asList(friday + "PGM 2 on"), entries((ExpandableListView) history.findViewById(R.id.tableview_actions)));
		assertEquals(View.GONE, events.getVisibility());
	}

	@Test
	public void thermostatsTabShowsReadingsSwitchesAndStoresEdits() throws Exception {
		Path data = Paths.get("target/panel-thermostats.txt");
		// Stub data plus a third thermostat, switchable and on.
		Files.writeString(data, Files.readString(Paths.get("stubs/panel.txt")) + "thermostat 3 18.0 switchable on\n");
		PanelServer villa = PanelServer.start(data, 0, null);
		try {
			int id = addSystem(drawer, "Villa", villa.getPort(), "1234");
			PartitionDetailsFragment details = openPartition(id, 1);
			tap(details, R.id.btn_thermostat);
			ThermostatsFragment thermostats = page(details, ThermostatsFragment.class);
			ListView list = (ListView) thermostats.getView().findViewById(R.id.tableview);
			int[] row = {R.id.type_lbl, R.id.temp_lbl, R.id.btn_switch};
			// Rows read as name|temperature|switch.
			assertEquals(Arrays.asList("Θερμοστάτης 1|21.5°C|off", "Θερμοστάτης 3|18.0°C|on"), rows(list, row));

			tap(row(list, 0).findViewById(R.id.btn_switch));
			// The switch turned thermostat 1 on at the panel.
			assertTrue(villa.isThermostatOn(1));
			assertEquals("Θερμοστάτης 1|21.5°C|on", rows(list, row).get(0));

			tap(thermostats, R.id.btn_edit2);
			((EditText) row(list, 0).findViewById(R.id.rename_tf_on_edit)).setText("Living room");
			drag(list, 1, 0);
			tap(thermostats, R.id.btn_edit_done2);
			// After the drag, thermostat 3 comes first and the renamed one second.
			assertEquals(Arrays.asList("Θερμοστάτης 3|18.0°C|on", "Living room|21.5°C|on"), rows(list, row));
			assertEquals("Living room", db.db_get_thermostats(id).get(1).getName());
			// The stored order is held by thermostat number.
			assertEquals(3, db.db_get_thermostats(id).get(0).getThermostatNum());
		} finally {
			villa.stop();
		}
	}

	@Test
	public void automationsScreenShowsSwitchesAndStoresEdits() throws Exception {
		tap(shown(), R.id.btn_automations);
		AutomationsFragment automations = (AutomationsFragment) shown();
		ListView list = (ListView) automations.getView().findViewById(R.id.tableview);
		// Rows read as name|switch.
		assertEquals(Arrays.asList("PGM 1|off", "PGM 2|on"), rows(list, R.id.name_lbl, R.id.btn_switch));

		tap(row(list, 0).findViewById(R.id.btn_switch));
		assertTrue(panel.isPgmOn(1));
		assertEquals("PGM 1|on", rows(list, R.id.name_lbl, R.id.btn_switch).get(0));

		tap(automations, R.id.btn_edit2);
		((EditText) row(list, 0).findViewById(R.id.rename_tf_on_edit)).setText("Garden lights");
		drag(list, 1, 0);
		tap(automations, R.id.btn_edit_done2);
		assertEquals(Arrays.asList("PGM 2|on", "Garden lights|on"), rows(list, R.id.name_lbl, R.id.btn_switch));
		assertEquals("Garden lights", db.db_get_pgms(home).get(1).getName());
		// Stored order: automation 2 first.
		assertEquals(2, db.db_get_pgms(home).get(0).getAutomationNum());
	}

	@Test
	public void detailsShownAgainAfterAPauseOrFromTheBackStackStillAskTheirPages() throws Exception {
		PartitionDetailsFragment details = openPartition(home, 1);
		View state = page(details, StateFragment.class).getView();
		panel.setZoneOpen(3, false);
		// The partition is armed at the panel while the app is paused.
		keypad("arm=1");
		// After a pause and resume, refresh must still reach the panel and update the label.
		pauseAndResume(drawer);
		tap(state.findViewById(R.id.btn_refresh));
		assertEquals("Οπλισμένο", ((TextView) state.findViewById(R.id.lbl_partition_state)).getText().toString());

		// Automations, then back: the pages on show are still the ones asked for the system
		tap(state.findViewById(R.id.btn_automations));
		drawer.getSupportFragmentManager().popBackStackImmediate();
		settle();
		// Coming back through the back stack leaves the details bound to Home.
		assertEquals(home, details.getSystemId());
	}

	@Test
	public void renamingARowBelowTheScreenStoresItsName() throws Exception {
		// Panel data with twenty each of partitions, PGMs and thermostats, e.g. "partition 20
		// disarmed P20", enough rows to run past the screen.
		StringBuilder data = new StringBuilder("code 1234\nunique 9\n");
		for (int i = 1; i <= 20; i++)
			data.append("partition " + i + " disarmed P" + i + "\npgm " + i + " off\nthermostat " + i + " 20.0 switchable off\n");
		Path file = Paths.get("target/panel-large.txt");
		Files.writeString(file, data);
		PanelServer large = PanelServer.start(file, 0, null);
		try {
			int id = addSystem(drawer, "Large", large.getPort(), "1234");
			Fragment partitions = shown();
			// The 20th partition is index 19 in the stored list.
			renameLast(partitions, "Attic");
			assertEquals("Attic", db.db_get_partitions(id).get(19).getName());
			tap(partitions, R.id.btn_automations);
			renameLast(shown(), "Pump");
			assertEquals("Pump", db.db_get_pgms(id).get(19).getName());
			PartitionDetailsFragment details = openPartition(id, 1);
			tap(details, R.id.btn_thermostat);
			renameLast(page(details, ThermostatsFragment.class), "Loft");
			assertEquals("Loft", db.db_get_thermostats(id).get(19).getName());
		} finally {
			large.stop();
		}
	}

	@Test
	public void aPanelWithNoPartitionsOpensAnEmptyPartitionsList() throws Exception {
		Path file = Paths.get("target/panel-bare.txt");
		// Data with a code, a unique number and one PGM but no partition.
		Files.writeString(file, "code 1234\nunique 8\npgm 1 on\n");
		PanelServer bare = PanelServer.start(file, 0, null);
		try {
			addSystem(drawer, "Bare", bare.getPort(), "1234");
			assertEquals(0, ((ListView) shown().getView().findViewById(R.id.tableview)).getAdapter().getCount());
		} finally {
			bare.stop();
		}
	}

	@Test
	public void detailButtonsSwitchPagesAndEachPageLoadsWhenShown() throws Exception {
		PartitionDetailsFragment details = openPartition(home, 1);
		ViewPager pager = (ViewPager) details.getView().findViewById(R.id.tabbedPager);
		// Each button's index equals the page it selects.
		int[] buttons = {R.id.btn_state, R.id.btn_zones, R.id.btn_history, R.id.btn_thermostat};
		panel.setZoneOpen(3, false);
		keypad("arm=1");
		// Visits pages 1, 2 and 3, then returns to 0, so each page comes on show after the keypad
		// change.
		for (int page : new int[] {1, 2, 3, 0}) {
			tap(details, buttons[page]);
			assertEquals(page, pager.getCurrentItem());
			// Only the current page's button is disabled, e.g. on page 2 buttons 0, 1 and 3 stay
			// enabled.
			for (int b = 0; b < 4; b++) assertEquals(b != page, details.getView().findViewById(buttons[b]).isEnabled());
		}
		// Each page read the panel when it came on show
		assertEquals(4, db.db_get_zones(home, 1).size());
		// The history page read two date sections.
		assertEquals(2, entries((ExpandableListView) page(details, HistoryFragment.class).getView().findViewById(R.id.tableview_events)).size());
		assertEquals(Arrays.asList("Θερμοστάτης 1|21.5°C"), rows((ListView) page(details, ThermostatsFragment.class).getView().findViewById(R.id.tableview), R.id.type_lbl, R.id.temp_lbl));
		assertEquals("Οπλισμένο", ((TextView) page(details, StateFragment.class).getView().findViewById(R.id.lbl_partition_state)).getText().toString());
		// The state page shows the arm made at the keypad.
		assertEquals("armed", panel.partitionState(1));
	}

	@Test
	public void pullingTheDrawerDownRefreshesEachSystemAndDisablesOneThatCannotBeReached() throws Exception {
		// The .invalid top-level domain is reserved and never resolves, so this system cannot be
		// reached.
		int cabin = db.db_save_system("Cabin", "panel.invalid", "9000", "1234");
		db.db_save_partition(1, "Cabin floor", cabin, "Αφοπλισμένο");
		drawer.finish();
		// The drawer is restarted so it lists Cabin.
		drawer = startDrawer();
		keypad("arm=2");

		DrawerList pulled = drawer.getDrawerList();
		// A pull at x 50, from y 20 through 120 to 220: 200 pixels down.
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 120, 0));
		pulled.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 220, 0));
		// Waits until every system's refresh has finished.
		settle();
		assertEquals("armed", panel.partitionState(2));
		assertEquals("Οπλισμένο", db.db_get_partitions(home).get(1).getState());
		ListView list = drawerList(drawer);
		assertEquals(Arrays.asList("Home|", "Διαμέρισμα1|Αφοπλισμένο", "Διαμέρισμα2|Οπλισμένο"), rows(list, R.id.lbl_title, R.id.lbl_state).subList(0, 3));
		// Home takes rows 0–3, so Cabin is row 4.
		assertEquals("Cabin", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.lbl_title)).getText().toString());
		assertTrue(list.getAdapter().isEnabled(0));
		// The unreachable system's row is disabled and the no-connection dialog is shown.
		assertFalse(list.getAdapter().isEnabled(4));
		assertEquals(drawer.getString(R.string.systems_no_connection), dialogMessage());
	}

	// ---- what a user does ----

	Fragment shown() {
		// Runs queued main-thread work so any pending fragment transaction is committed first.
		shadowOf(Looper.getMainLooper()).idle();
		return drawer.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Opens the partition's details from the drawer and lets its first page load. */
	PartitionDetailsFragment openPartition(int system, int number) {
		// Matches the drawer's partition item by its system id and partition number.
		tapRow(drawerList(drawer), item -> item instanceof Partition && ((Partition) item).getSystemId() == system
				&& ((Partition) item).getPartitionNum() == number);
		PartitionDetailsFragment details = (PartitionDetailsFragment) shown();
		// Lets the first page's read finish before returning.
		settle();
		return details;
	}

	static <T extends Fragment> T page(PartitionDetailsFragment details, Class<T> type) {
		// Pages are child fragments of the details screen. Only pages the pager has created are
		// found.
		for (Fragment page : details.getChildFragmentManager().getFragments())
			if (type.isInstance(page)) return type.cast(page);
		throw new AssertionError("no page " + type);
	}

	/** Runs the main looper until no talk with a panel is left running (three quiet looks in a row). */
	static void settle() {
		// AsyncTask's shared pool, cast so its active count and queue can be read.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A one-element array lets the lambda keep its count between calls.
		int[] quiet = {0};
		// A quiet look adds one, and a busy look resets to 0. For example quiet, quiet, busy,
		// quiet gives 1, 2, 0, 1 and keeps waiting. Three quiet looks in a row keep a gap between
		// a finished task and the next one it leads to from ending the wait early.
		waitFor(() -> (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? ++quiet[0] : (quiet[0] = 0)) >= 3);
	}

	static void tap(Fragment screen, int button) {
		tap(screen.getView().findViewById(button));
	}

	static void tap(View button) {
		// performClick runs the listener whatever the view's state, so this check limits taps to
		// buttons a user could press.
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		settle();
	}

	/** The row on show at this position, after the list has been laid out. */
	static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Only laid-out rows are children, counted from the first visible one. A row off screen
		// gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** In edit mode, scrolls to the last row, renames it and taps done. */
	static void renameLast(Fragment screen, String name) {
		tap(screen, R.id.btn_edit2);
		ListView list = (ListView) screen.getView().findViewById(R.id.tableview);
		int last = list.getAdapter().getCount() - 1;
		// Scrolls the last row into view so row() can find it.
		list.setSelection(last);
		((EditText) row(list, last).findViewById(R.id.rename_tf_on_edit)).setText(name);
		// Done stores the new name.
		tap(screen, R.id.btn_edit_done2);
	}

	/** Drags the row at from by its grabber and drops it on the row at to. */
	static void drag(ListView list, int from, int to) {
		View grabber = row(list, from).findViewById(R.id.grabber);
		int[] g = new int[2], l = new int[2];
		grabber.getLocationInWindow(g);
		list.getLocationInWindow(l);
		// Window positions are subtracted to give the grabber's centre in the list's own frame,
		// which the touch events use.
		float x = g[0] - l[0] + grabber.getWidth() / 2f, y = g[1] - l[1] + grabber.getHeight() / 2f;
		View target = row(list, to);
		// getTop is already relative to the list.
		float y2 = target.getTop() + target.getHeight() / 2f;
		// Event times 0, 10 and 20 give down, move and up in order.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y2, 0));
		// Lets the drop's work run before the caller reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row of a list as its views joined with "|": texts, switches on/off, the state icon's colour. */
	static List<String> rows(ListView list, int... views) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			List<String> parts = new ArrayList<String>();
			for (int id : views) {
				View v = row.findViewById(id);
				// A view not visible reads "-". CompoundButton is tested before TextView because
				// it is a TextView subclass. Any other view is read by its ColorDrawable
				// background: "red" if it equals R.color.red, anything else "green".
				parts.add(v.getVisibility() != View.VISIBLE ? "-" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "on" : "off")
						: v instanceof TextView ? ((TextView) v).getText().toString().trim()
						: ((ColorDrawable) v.getBackground()).getColor() == list.getResources().getColor(R.color.red) ? "red" : "green");
			}
			rows.add(String.join("|", parts));
		}
		return rows;
	}

	/**
	 * Header prefix for 1 March 2024, as entries writes it.
	 */
	static final String friday = "Παρασκευή 1/3/2024: ";

	/** Each date section of a history list as "date: title, title, ...". */
	static List<String> entries(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> sections = new ArrayList<String>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			List<String> titles = new ArrayList<String>();
			for (int c = 0; c < a.getChildrenCount(g); c++)
				titles.add(((TextView) a.getChildView(g, c, false, null, list).findViewById(R.id.lbl_title)).getText().toString());
			// One string per date section, e.g. the friday header followed by "Panic".
			sections.add(((TextView) a.getGroupView(g, true, null, list).findViewById(R.id.headerTitle)).getText() + ": " + String.join(", ", titles));
		}
		return sections;
	}

	/** Searches the history for a day, picked with the date panel's buttons. */
	static void searchDay(View history, String day, String month, String year) {
		tap(history.findViewById(R.id.btn_search));
		// Day and month are stepped up and the year is stepped down.
		int[][] pickers = {{R.id.lbl_day, R.id.btn_plus_day}, {R.id.lbl_month, R.id.btn_plus_month}, {R.id.lbl_year, R.id.btn_minus_year}};
		String[] wanted = {day, month, year};
		// Each loop clicks until the label equals the wanted text exactly. Values must be written
		// as the label shows them, such as "02", or the loop never stops.
		for (int i = 0; i < 3; i++)
			while (!((TextView) history.findViewById(pickers[i][0])).getText().toString().equals(wanted[i]))
				history.findViewById(pickers[i][1]).performClick();
		tap(history.findViewById(R.id.btn_do_search));
	}

	List<Integer> zoneNumbers() {
		List<Integer> numbers = new ArrayList<Integer>();
		// Zones in the order the database returns them.
		for (Zone z : db.db_get_zones(home, 1)) numbers.add(z.getZoneNum());
		return numbers;
	}

	static List<Integer> numbers(List<Partition> partitions) {
		List<Integer> numbers = new ArrayList<Integer>();
		for (Partition p : partitions) numbers.add(p.getPartitionNum());
		return numbers;
	}

	/** Taps "continue" on the dialog on show; returns the resource of its popup's picture. */
	static int confirm() {
		// The picture is read before continue is tapped, because the dialog is gone afterwards.
		View popup = ShadowDialog.getLatestDialog().findViewById(R.id.popup);
		int picture = shadowOf(popup.getBackground()).getCreatedFromResId();
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue));
		return picture;
	}

	/** Sends one command to the panel as its own keypad would, not through the app. */
	void keypad(String command) throws Exception {
		// Connects to the panel directly. The socket is closed when the block ends.
		try (Socket s = new Socket("127.0.0.1", panel.getPort())) {
			InputStream in = s.getInputStream();
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// Before each line and after the last, one read waits for the panel's reply.
			byte[] b = new byte[4096];
			in.read(b);
			// Sends in turn a date, the panel's code and the command.
			out.println("01-01-2024");
			in.read(b);
			out.println("code=" + panel.code());
			in.read(b);
			out.println(command);
			in.read(b);
		}
	}
}
