package org.prirerel.mapyourtown;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import data.PoiItem;

/**
 * Reads the maps of the map folder and their search data: <key>.smdb (SQLite, schema in
 * src/main/sql/smdb.sql) beside <key>.map. A missing file gives an empty list.
 */
class PoiRepository {

	/**
	 * Metres, so every distance below is in metres.
	 */
	static final double EARTH_RADIUS = 6378000;
	/**
	 * Cap of rows for First50 and ByOneLetter searches.
	 */
	private static final int LIMIT = 50;
	/**
	 * Columns follow query's order: id, name, city, lat, lon. City is always ''. A name in the
	 * given language wins over p.name.
	 */
	private static final String POI_SQL = "SELECT p.id, COALESCE(n.name, p.name), '', p.lat, p.lon FROM pois p"
			+ " LEFT JOIN poi_names n ON n.poi_id = p.id AND n.lang = ?"
			+ " WHERE p.lat BETWEEN ? AND ? AND p.lon BETWEEN ? AND ?";

	/** One item per *.map in dir; city is the key of its search data, "" when it has none. */
	static ArrayList<PoiItem> listMaps(File dir, String appPackage) {
		ArrayList<PoiItem> maps = new ArrayList<PoiItem>();
		// A null or unreadable folder gives an empty list.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return maps;
		// Sorted by file name, so maps come in alphabetical order.
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !name.endsWith(".map"))
				continue;
			PoiItem item = new PoiItem();
			// Drops ".map" (4 chars), e.g. "berlin.map" gives key "berlin".
			item.mapKey = name.substring(0, name.length() - 4);
			item.name = item.mapKey;
			// city is "berlin" only if berlin.smdb exists beside it.
			item.city = new File(dir, item.mapKey + ".smdb").isFile() ? item.mapKey : "";
			maps.add(item);
		}
		return maps;
	}

	/** The places (cities) of a map. */
	static ArrayList<PoiItem> loadPois(File dir, String mapKey) {
		// Level 0 rows are the places, ordered by name.
		return query(dir, mapKey, "SELECT id, name, city, lat, lon FROM addresses WHERE level = 0 ORDER BY name");
	}

	/**
	 * Places, the streets of a place or the houses of a street (parentId; ignored for places).
	 * First50 ignores text, ByOneLetter takes names starting with it, All names containing it.
	 */
	static ArrayList<PoiItem> search(Context context, File dir, String city, AddressLevel level,
			SearchMode mode, long parentId, String text) {
		ArrayList<String> args = new ArrayList<String>();
		// the schema's levels 0, 1, 2 are the order of AddressLevel
		String sql = "SELECT id, name, city, lat, lon FROM addresses WHERE level = ?";
		args.add(String.valueOf(level.ordinal()));
		// Places are top level, so parentId is ignored for them.
		if (level != AddressLevel.City) {
			sql += " AND parent = ?";
			args.add(String.valueOf(parentId));
		}
		if (mode != SearchMode.First50) {
			sql += " AND name LIKE ?";
			// Characters % and _ in text act as LIKE wildcards.
			args.add((mode == SearchMode.All ? "%" : "") + text + "%");
		}
		// house numbers in numeric order
		sql += " ORDER BY CAST(name AS INTEGER), name";
		// Non-numeric names cast to 0 and then sort by name. Numbers sort by value, so "2" comes
		// before "10". Only All is unlimited.
		if (mode != SearchMode.All)
			sql += " LIMIT " + LIMIT;
		return query(dir, city, sql, args.toArray(new String[0]));
	}

	static boolean hasBuildings(File dir, String city, long streetId) {
		// LIMIT 1 is enough; only whether a row exists matters.
		return !query(dir, city, "SELECT id, name, city, lat, lon FROM addresses WHERE level = 2 AND parent = ? LIMIT 1",
				String.valueOf(streetId)).isEmpty();
	}

	/** POIs of a category in the box, named in the language where the data has it. */
	static ArrayList<PoiItem> searchPois(File dir, double lat0, double lon0, String mapKey, String language,
			int category, double latMax, double latMin, double lonMax, double lonMin) {
		// BETWEEN wants the low bound first, so min goes before max even though the parameters
		// list max first. Bounds are inclusive. Rows come in database order.
		ArrayList<PoiItem> pois = query(dir, mapKey, POI_SQL + " AND p.category = ?", language,
				String.valueOf(latMin), String.valueOf(latMax), String.valueOf(lonMin), String.valueOf(lonMax),
				String.valueOf(category));
		setDistances(pois, lat0, lon0);
		return pois;
	}

	/** All POIs in the box, nearest to lat/lon first. */
	static ArrayList<PoiItem> searchNearby(File dir, double lat, double lon, String mapKey, String language,
			double latMax, double latMin, double lonMax, double lonMin) {
		ArrayList<PoiItem> pois = query(dir, mapKey, POI_SQL, language,
				String.valueOf(latMin), String.valueOf(latMax), String.valueOf(lonMin), String.valueOf(lonMax));
		setDistances(pois, lat, lon);
		// Sorted in ascending distance, nearest first.
		Collections.sort(pois, new Comparator<PoiItem>() {
			@Override
			public int compare(PoiItem a, PoiItem b) {
				return Double.compare(a.distance, b.distance);
			}
		});
		return pois;
	}

	/** Great-circle distance in metres (haversine). */
	static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		// For example, one degree of latitude gives about 111317 m with this radius.
		double sLat = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double sLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double a = sLat * sLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sLon * sLon;
		// Rounding can push a slightly above 1; asin would then return NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, a)));
	}

	private static void setDistances(ArrayList<PoiItem> pois, double lat0, double lon0) {
		for (PoiItem poi : pois)
			poi.distance = distanceMeters(lat0, lon0, poi.latitude, poi.longitude);
	}

	/** Runs sql on <key>.smdb; each row is id, name, city, lat, lon. */
	private static ArrayList<PoiItem> query(File dir, String key, String sql, String... args) {
		ArrayList<PoiItem> items = new ArrayList<PoiItem>();
		// Search data lives beside the map as <key>.smdb.
		File file = new File(dir, key + ".smdb");
		// A missing folder, key or file gives an empty list instead of an error.
		if (dir == null || key == null || !file.isFile())
			return items;
		// Opened read-only; try-with-resources closes the cursor first, then the database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery(sql, args)) {
			while (c.moveToNext()) {
				PoiItem item = new PoiItem();
				item.id = c.getLong(0);
				item.name = c.getString(1);
				item.city = c.getString(2);
				item.latitude = c.getDouble(3);
				item.longitude = c.getDouble(4);
				// Items carry the key they were read from. For address searches, that is the city
				// key.
				item.mapKey = key;
				items.add(item);
			}
		}
		return items;
	}
}
