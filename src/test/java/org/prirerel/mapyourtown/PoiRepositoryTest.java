/*
 * Checks the static lookups of PoiRepository against the sample town that SampleTown installs into
 * a fresh "maps" folder before each test. The tests cover listing maps, loading places, the
 * address search at each level and mode, the house check, box searches for points of interest and
 * the distance formula. The search helper always uses the map key "town". One test writes rows
 * straight into town.smdb to show that the limited modes stop at 50 items.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.PoiItem;

@RunWith(RobolectricTestRunner.class)
public class PoiRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// TemporaryFolder gives each test a new folder, so the rows inserted by limitsAndBuildings
		// never reach another test.
		dir = tmp.newFolder("maps");
		SampleTown.install(dir);
	}

	private ArrayList<PoiItem> search(AddressLevel level, SearchMode mode, long parent, String text) {
		// Every search here passes null as the first argument.
		return PoiRepository.search(null, dir, "town", level, mode, parent, text);
	}

	/**
	 * Joins names with commas in list order, so one string assertion checks both the items and
	 * their order; an empty list gives "".
	 */
	private static String names(ArrayList<PoiItem> items) {
		StringBuilder s = new StringBuilder();
		for (PoiItem item : items)
			s.append(s.length() > 0 ? "," : "").append(item.name);
		return s.toString();
	}

	@Test
	public void mapsAndPlaces() {
		ArrayList<PoiItem> maps = PoiRepository.listMaps(dir, "org.prirerel.mapyourtown");
		assertEquals(1, maps.size());
		assertEquals("town", maps.get(0).mapKey);
		assertEquals("town", maps.get(0).city);
		ArrayList<PoiItem> places = PoiRepository.loadPois(dir, "town");
		assertEquals("Alderby,Brookfield", names(places));
		assertEquals(47.4995, places.get(0).latitude, 1e-9);
		// A folder that does not exist gives an empty list, not a failure.
		assertEquals(0, PoiRepository.listMaps(new File(dir, "none"), "x").size());
	}

	@Test
	public void searchModes() {
		// At city level, First50 ignores both the parent 99 and the text "zzz" and returns every
		// place.
		assertEquals("Alderby,Brookfield", names(search(AddressLevel.City, SearchMode.First50, 99, "zzz")));
		assertEquals("Brookfield", names(search(AddressLevel.City, SearchMode.ByOneLetter, 0, "B")));
		assertEquals("Church Lane,Mill Road,Orchard Way", names(search(AddressLevel.Street, SearchMode.First50, 1, "")));
		// Lower-case "m" finds Mill Road, so the one-letter match ignores case.
		assertEquals("Mill Road", names(search(AddressLevel.Street, SearchMode.ByOneLetter, 1, "m")));
		// a street of Alderby lying in Brookfield carries that place, so the dialog tags it
		ArrayList<PoiItem> streets = search(AddressLevel.Street, SearchMode.All, 1, "way");
		assertEquals("Orchard Way", names(streets));
		assertEquals("Brookfield", streets.get(0).city);
		assertEquals("Alderby", search(AddressLevel.Street, SearchMode.All, 1, "Road").get(0).city);
		// The order 1,3,12 is numeric; text order would give 1,12,3.
		assertEquals("1,3,12", names(search(AddressLevel.House, SearchMode.First50, 10, "")));
		// "1" is matched as a prefix: 1 and 12 match, 3 does not.
		assertEquals("1,12", names(search(AddressLevel.House, SearchMode.ByOneLetter, 10, "1")));
		// An unknown map key gives an empty list.
		assertEquals(0, PoiRepository.search(null, dir, "nothing", AddressLevel.City, SearchMode.All, 0, "").size());
	}

	@Test
	public void limitsAndBuildings() {
		assertTrue(PoiRepository.hasBuildings(dir, "town", 10));
		assertFalse(PoiRepository.hasBuildings(dir, "town", 11));
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "town.smdb").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE)) {
			// Sixty houses, numbered 100 to 159, so every one of them starts with "1".
			for (int n = 100; n < 160; n++)
				db.execSQL("INSERT INTO addresses (parent, level, name, lat, lon) VALUES (11, 2, ?, 47.5, 10)",
						new Object[] { String.valueOf(n) });
		}
		assertTrue(PoiRepository.hasBuildings(dir, "town", 11));
		// Both limited modes stop at 50, while All returns all 60 matches.
		assertEquals(50, search(AddressLevel.House, SearchMode.First50, 11, "").size());
		assertEquals(50, search(AddressLevel.House, SearchMode.ByOneLetter, 11, "1").size());
		assertEquals(60, search(AddressLevel.House, SearchMode.All, 11, "1").size());
	}

	@Test
	public void poisInBox() {
		// the cafes from the pharmacy, box around the whole town
		ArrayList<PoiItem> cafes = PoiRepository.searchPois(dir, 47.4988, 9.9960, "town", "en", 0, 47.51, 47.49, 10.01, 9.99);
		assertEquals(2, cafes.size());
		for (PoiItem cafe : cafes)
			assertEquals(PoiRepository.distanceMeters(47.4988, 9.9960, cafe.latitude, cafe.longitude), cafe.distance, 1e-6);
		// a box without Brook Cafe; the German name where the data has one
		ArrayList<PoiItem> de = PoiRepository.searchPois(dir, 47.5, 10, "town", "de", 0, 47.51, 47.49, 10.001, 9.99);
		assertEquals("Eckcafe", names(de));
		// The same box with the category argument set to 1 gives one item.
		assertEquals(1, PoiRepository.searchPois(dir, 47.5, 10, "town", "en", 1, 47.51, 47.49, 10.01, 9.99).size());
		// nearest first
		assertEquals("Brook Cafe,Corner Cafe,Alderby Pharmacy",
				names(PoiRepository.searchNearby(dir, 47.5022, 10.0049, "town", "en", 47.51, 47.49, 10.01, 9.99)));
		// A box west and south of the town holds nothing.
		assertEquals(0, PoiRepository.searchNearby(dir, 47.5, 10, "town", "en", 47.5, 47.49, 9.99, 9.98).size());
	}

	@Test
	public void greatCircle() {
		// One degree of latitude at a fixed longitude is 6378000·π/180 ≈ 111317.1 m, so the
		// formula uses a sphere of radius 6378000 m.
		assertEquals(6378000 * Math.PI / 180, PoiRepository.distanceMeters(47, 10, 48, 10), 1e-6);
		assertEquals(0, PoiRepository.distanceMeters(47.5, 10, 47.5, 10), 0);
	}
}
