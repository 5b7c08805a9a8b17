/*
 * Robolectric tests that feed panel-style text to the app's parsers and to the database singleton,
 * then read the results back. Parsing is driven in three ways: through StatusTable, through
 * private fragment methods reached by reflection, and through the drawer started by AppDriver. The
 * tests share one Database instance, which is taken once per test object. Each call made by
 * reflection idles the main looper afterwards, so posted UI work has finished before an assertion
 * runs.
 */
package gr.jalnero.android.smobile.systems.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import gr.jalnero.android.smobile.AppDriver;
import gr.jalnero.android.smobile.R;
import gr.jalnero.android.smobile.Utils;
import gr.jalnero.android.smobile.logic.BitUtils;
import gr.jalnero.android.smobile.logic.Database;
import gr.jalnero.android.smobile.logic.Partition;
import gr.jalnero.android.smobile.logic.StatusTable;
import gr.jalnero.android.smobile.logic.Zone;
import gr.jalnero.android.smobile.systems.DrawerActivity;
import gr.jalnero.android.smobile.systems.details.partition.HistoryFragment;
import gr.jalnero.android.smobile.systems.details.partition.PartitionDetailsFragment;
import gr.jalnero.android.smobile.systems.details.partition.ZonesFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the operating jobs rest on, each fed what a panel could send. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppDriver {
	Database db = Database.getInstance(RuntimeEnvironment.getApplication());

	// ---- status table and bitmasks ----

	@Test
	public void statusTableReadsMasksAsBigEndianBytesWithItemOneInTheLowestBit() {
		// PARMASK=05 sets bits 1 and 3, so partitions 1 and 3 are enabled. MASK=01,80 is read
		// big-endian as 0x0180, which sets bit 7 (item 8) and bit 8 (item 9) across 16 slots.
		StatusTable.createStatusTable("Partition:all\r\nPARMASK=05\r\nPART=02,00,24\r\nMASK=01,80\r\n<Connected>\r\nALARM=24,3,Kitchen Window\r\n");
		assertEquals(Arrays.asList(1, 3), items(StatusTable.get("PARMASK")));
		assertEquals(Arrays.asList(8, 9), items(StatusTable.get("MASK")));
		assertEquals(16, StatusTable.get("MASK").length);
		assertNull(StatusTable.get("BYPASS"));
		// ALARM is split on commas, and the text after the last comma keeps its inner space.
		assertEquals(Arrays.asList("24", "3", "Kitchen Window"), Arrays.asList(StatusTable.get("ALARM")));
		// A partition whose PARMASK bit is clear reads "0", whatever its field
		assertEquals(Arrays.asList("02", "0", "24"),
				Arrays.asList(BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX"))));

		// A new table replaces the old one entirely, so keys it lacks read null rather than
		// keeping their earlier values.
		StatusTable.createStatusTable("PARMASK=01\r\nPART=00\r\n");
		assertNull(StatusTable.get("ALARM"));
		assertNull(StatusTable.get("MASK"));
	}

	/**
	 * Turns a "1"/"0" bit array into the 1-based positions of its set bits.
	 */
	static List<Integer> items(String[] bits) {
		List<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < bits.length; i++) if (bits[i].equals("1")) items.add(i + 1);
		return items;
	}

	// ---- partition state (field XY: X & 2 alarm, Y arming) ----

	@Test
	public void partitionsScreenAndDrawerDecodeEveryStateFieldAlike() throws Exception {
		// Eight partitions start at "-" so the test can see which ones each path overwrites.
		int home = db.db_save_system("Home", "panel.invalid", "9000", "1234");
		for (int p = 1; p <= 8; p++) db.db_save_partition(p, "P" + p, home, "-");
		Utils.setDefaultSystem(RuntimeEnvironment.getApplication(), home);
		DrawerActivity drawer = startDrawer();
		shadowOf(Looper.getMainLooper()).idle();
		// PARMASK=7F enables partitions 1 to 7. For example, B0 has B & 2 set and reads as alarm,
		// 85 has 8 & 2 clear and Y=5, and partition 8 is masked out, so its "02" is never decoded
		// and it stays "-".
		String table = "PARMASK=7F\r\nPART=01,13,85,0A,26,B0,49,02\r\n";
		List<String> expected = Arrays.asList("Αφοπλισμένο", "Οπλισμένο", "Οπλισμός παραμονής", "Οπλισμός παραμονής",
				"Συναγερμός", "Συναγερμός", "Οπλισμένο", "-");

		// Decodes through the screen fragment hosted in main_content.
		call(drawer.getSupportFragmentManager().findFragmentById(R.id.main_content), "refreshPartitions", table);
		assertEquals(expected, states(home));

		// Resetting every state to "-" first proves that storeStates, and not the earlier refresh,
		// wrote the expected values.
		for (int p = 1; p <= 8; p++) db.db_update_partition_state(p, home, "-");
		StatusTable.createStatusTable(table);
		call(drawerList(drawer), "storeStates", db.db_get_system_by_id(home),
				BitUtils.getPartitionsStates(StatusTable.get("PARMASK"), StatusTable.get("PART_HEX")));
		assertEquals(expected, states(home));
	}

	/**
	 * Reads each stored partition state back in the order the database lists the partitions.
	 */
	List<String> states(int system) {
		List<String> states = new ArrayList<String>();
		for (Partition p : db.db_get_partitions(system)) states.add(p.getState());
		return states;
	}

	// ---- zone names and history lines ----

	@Test
	public void zoneNameLinesGiveTheNameByNumberAndSkipWhatIsNoZone() throws Exception {
		ZonesFragment zones = new ZonesFragment();
		// "x" is not a number, 81 is out of range and "3" has no name, so only zones 1 and 10 are
		// named. Words are joined with a trailing space.
		field(zones, "zones_bulk_result").set(zones, "1 Front Door\r\n10 Workshop\r\nx Bad line\r\n81 Too far\r\n3\r\n");
		call(zones, "parseZoneNames");
		String[] names = (String[]) field(zones, "mZonesNames").get(zones);
		assertEquals("Front Door ", names[0]);
		assertEquals("Workshop ", names[9]);
		assertEquals(2, Arrays.stream(names).filter(n -> n != null).count());

		// A later list forgets the earlier names
		field(zones, "zones_bulk_result").set(zones, "2 Hall\r\n");
		// The same array object is cleared and refilled in place, which is why the old reference
		// sees names[0] become null.
		call(zones, "parseZoneNames");
		assertNull(names[0]);
		assertEquals("Hall ", names[1]);
	}

	@Test
	public void historyLinesGroupByDateAcrossPagesAndAnEmptyPageMeansNoData() throws Exception {
		// Reset before the drawer starts, since this static field is shared between tests.
		PartitionDetailsFragment.curFragment = 0;
		DrawerActivity drawer = startDrawer();
		HistoryFragment history = new HistoryFragment();
		Bundle args = new Bundle();
		args.putSerializable("system", new gr.jalnero.android.smobile.logic.System(1, "Home", "panel.invalid", "9000", "1234", "1", 0, 0, 0, new ArrayList<Partition>()));
		args.putSerializable("partition", new Partition(1, "Ground floor"));
		history.setArguments(args);
		drawer.getSupportFragmentManager().beginTransaction().add(history, "history").commitNow();
		// Starts with an empty buffer so the first page parses from a clean state.
		field(history, "events_bulk_result").set(history, "");

		// The fifth field becomes the row's icon number. Lines with the same date join one
		// section, even when they arrive on different pages.
		assertEquals("2", page(history, "1 01-03-2024 19:30 9 1 Alarm zone 9 Garage Door\r\n2 01-03-2024 07:05 0 29 Panic\r\n"));
		// The next page goes on with the same day, then an earlier one; a page of one line
		assertEquals("2", page(history, "3 01-03-2024 06:00 0 14 Disarmed Garage\r\n4 28-02-2024 23:41 3 1 Alarm zone 3\r\n"));
		assertEquals("1", page(history, "5 27-02-2024 22:00 0 13 Armed\r\n"));
		assertEquals(Arrays.asList(
				"Παρασκευή 1/3/2024: 19:30 Alarm zone 9 Garage Door (1), 07:05 Panic (29), 06:00 Disarmed Garage (14)",
				"Τετάρτη 28/2/2024: 23:41 Alarm zone 3 (1)", "Τρίτη 27/2/2024: 22:00 Armed (13)"), sections(history, "mEvents"));
		// After events 1 to 5, the next page index is 6.
		assertEquals(6, field(history, "events_index_from").get(history));

		// An empty page reports "no_data" and empties the map.
		assertEquals("no_data", page(history, ""));
		assertEquals(Arrays.asList(), sections(history, "mEvents"));
	}

	/**
	 * Loads one page of raw lines and returns parseEvents' result, which is the number of lines
	 * parsed as a string, or "no_data".
	 */
	static String page(HistoryFragment history, String lines) throws Exception {
		field(history, "events_bulk_result").set(history, lines);
		return (String) call(history, "parseEvents", "events");
	}

	/** Each date section of the history's map as "date: time title (icon), ...". */
	static List<String> sections(HistoryFragment history, String map) throws Exception {
		List<String> sections = new ArrayList<String>();
		for (Map.Entry<?, ?> section : ((Map<?, ?>) field(history, map).get(history)).entrySet()) {
			List<String> rows = new ArrayList<String>();
			for (Object row : (List<?>) section.getValue())
				rows.add(field(row, "time").get(row) + " " + field(row, "action").get(row) + " (" + field(row, "iconId").get(row) + ")");
			sections.add(section.getKey() + ": " + String.join(", ", rows));
		}
		return sections;
	}

	// ---- the database's orderings ----

	@Test
	public void systemsGoLastKeepTheirNewOrderAndCloseTheGapOfADeletedOne() {
		int a = db.db_save_system("A", "127.0.0.1", "1", "1"), b = db.db_save_system("B", "127.0.0.1", "2", "1"),
				c = db.db_save_system("C", "127.0.0.1", "3", "1");
		// The array lists system ids in their new display order.
		db.db_update_systems_ordering(new int[] {c, a, b});
		assertEquals(Arrays.asList("C", "A", "B"), systemNames());
		db.db_delete_system(c);
		// After C is deleted, a new system is placed after A and B, so the gap left by C does not
		// reorder the rest.
		db.db_save_system("D", "127.0.0.1", "4", "1");
		assertEquals(Arrays.asList("A", "B", "D"), systemNames());
	}

	List<String> systemNames() {
		List<String> names = new ArrayList<String>();
		for (gr.jalnero.android.smobile.logic.System s : db.db_get_systems()) names.add(s.getName());
		return names;
	}

	@Test
	public void zonesAreOrderedWithinTheirSystemAndListedByPartition() {
		int home = db.db_save_system("Home", "127.0.0.1", "1", "1"), shop = db.db_save_system("Shop", "127.0.0.1", "2", "1");
		// Arguments are system, partition, name, type and number. Ordering counts across the whole
		// system, so Hall gets 3 after Garage takes 2 in partition 2.
		db.db_save_zone(home, 1, "Ζώνη 1", "Door", 1);
		int garage = (int) db.db_save_zone(home, 2, "Ζώνη 9", "Garage", 9);
		int hall = (int) db.db_save_zone(home, 1, "Ζώνη 2", "Hall", 2);
		db.db_save_zone(shop, 1, "Ζώνη 1", "Till", 1);
		assertEquals(Arrays.asList(1, 3), orderings(db.db_get_zones(home, 1)));
		// Shop's first zone starts again at 1, because orderings are kept per system.
		assertEquals(1, db.db_get_zones(shop, 1).get(0).getOrdering());

		// The ids are given in the new order, Hall before Door.
		db.db_update_zone_ordering(new int[] {hall, (int) db.db_get_zones(home, 1).get(0).getId()});
		assertEquals(Arrays.asList("Hall", "Door"), zoneNames(db.db_get_zones(home, 1)));
		assertEquals(garage, db.db_get_zones(home, 2).get(0).getId());
	}

	static List<Integer> orderings(List<Zone> zones) {
		List<Integer> orderings = new ArrayList<Integer>();
		for (Zone z : zones) orderings.add(z.getOrdering());
		return orderings;
	}

	/**
	 * Collects each zone's type, which holds the text that was saved as the fourth argument.
	 */
	static List<String> zoneNames(List<Zone> zones) {
		List<String> names = new ArrayList<String>();
		for (Zone z : zones) names.add(z.getType());
		return names;
	}

	// ---- reaching the code's own members ----

	static Field field(Object target, String name) throws Exception {
		// Searches from the runtime class up through its superclasses, so fields declared in a
		// base fragment are also found.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// Looks only at methods declared on the target's own class and takes the first one whose
		// name and argument count match. Argument types are not checked.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(target, args);
				// Lets work the invoked method posted to the main thread run before the caller
				// reads any state.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
