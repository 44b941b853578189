/*
 * Loads the user's flags from one private preferences file, together with the map folder chosen by
 * storage.StorageInfo, and saves them back. History and favourites are not cached: each read
 * parses a JSON array string from the preferences, and each change reads the list, edits it and
 * writes the whole array again, so the last write wins. History is one array under "history";
 * favourites are one array per map, under "favorites_" followed by the map key.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's data, kept in SharedPreferences: purchase and rating state, launch count, the search
 * history and the favourites of each map (JSON arrays). mapPath is the folder storage.StorageInfo keeps.
 */
public class StorageInfo {

	private static final String PREFS = "user_data";
	private static final String KEY_HISTORY = "history";
	private static final String KEY_FAVORITES = "favorites_";
	// Drawable ids favourites were once stored with, in colour order 1..8.
	private static final int[] OLD_COLOR_IDS = { 2130837662, 2130837664, 2130837666, 2130837668,
			2130837670, 2130837672, 2130837674, 2130837676 };

	public boolean purchased;
	public boolean rated;
	public boolean declinedRating;
	public int launchCount;
	public String mapPath;

	public static StorageInfo load(Context context) {
		SharedPreferences prefs = prefs(context);
		StorageInfo info = new StorageInfo();
		info.purchased = prefs.getBoolean("purchased", false);
		info.rated = prefs.getBoolean("rated", false);
		info.declinedRating = prefs.getBoolean("declinedRating", false);
		info.launchCount = prefs.getInt("launchCount", 0);
		// The folder is looked up and prepared on every load, and only its path is kept.
		storage.StorageInfo folder = storage.StorageInfo.from(context);
		folder.prepare(context);
		info.mapPath = folder.path;
		return info;
	}

	public void save(Context context) {
		// apply() updates the in-memory preferences at once and writes to disk in the background;
		// mapPath is not stored here.
		prefs(context).edit().putBoolean("purchased", purchased).putBoolean("rated", rated)
				.putBoolean("declinedRating", declinedRating).putInt("launchCount", launchCount).apply();
	}

	/**
	 * Writes only the purchase flag, leaving the other values as stored.
	 */
	public void savePurchased(Context context) {
		prefs(context).edit().putBoolean("purchased", purchased).apply();
	}

	/** The search history, newest first. */
	public List<Bookmark> getHistory(Context context) {
		List<Bookmark> history = new ArrayList<Bookmark>();
		JSONArray array = readArray(context, KEY_HISTORY);
		for (int i = 0; i < array.length(); i++) {
			// Entries that are not objects are skipped; missing fields read as "", NaN or 0.
			JSONObject o = array.optJSONObject(i);
			if (o == null)
				continue;
			Bookmark bookmark = new Bookmark();
			bookmark.setName(o.optString("name"));
			bookmark.setLatitude(o.optDouble("latitude"));
			bookmark.setLongitude(o.optDouble("longitude"));
			bookmark.setDate(o.optString("date"));
			bookmark.setType(o.optInt("type"));
			history.add(bookmark);
		}
		return history;
	}

	public void addHistory(Context context, Bookmark bookmark) {
		List<Bookmark> history = getHistory(context);
		// Index 0 keeps the list newest first. There is no duplicate check, so searching the same
		// place twice gives two entries.
		history.add(0, bookmark);
		writeHistory(context, history);
	}

	public void removeHistory(Context context, Bookmark bookmark) {
		List<Bookmark> history = getHistory(context);
		// Only the first entry equal in all five fields is removed, and nothing is written when
		// none matches.
		for (int i = 0; i < history.size(); i++) {
			Bookmark b = history.get(i);
			if (same(b.getName(), bookmark.getName()) && b.getLatitude() == bookmark.getLatitude()
					&& b.getLongitude() == bookmark.getLongitude() && same(b.getDate(), bookmark.getDate())
					&& b.getType() == bookmark.getType()) {
				history.remove(i);
				writeHistory(context, history);
				return;
			}
		}
	}

	/** The favourites of one map, oldest first; colours are 1..8. */
	public List<Favorite> getFavorites(Context context, String mapKey) {
		List<Favorite> favorites = new ArrayList<Favorite>();
		// For example, mapKey "berlin" reads the key "favorites_berlin"; a map with no favourites
		// gives an empty list.
		JSONArray array = readArray(context, KEY_FAVORITES + mapKey);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null)
				continue;
			Favorite favorite = new Favorite();
			favorite.setName(o.optString("name"));
			favorite.setLatitude(o.optDouble("latitude"));
			favorite.setLongitude(o.optDouble("longitude"));
			favorite.setDate(o.optString("date"));
			int color = o.optInt("color");
			// Values already in 1..8 pass through unchanged; the migrated numbers are stored on
			// the next write for this map.
			for (int c = 0; c < OLD_COLOR_IDS.length; c++) {
				if (color == OLD_COLOR_IDS[c])
					color = c + 1;
			}
			favorite.setColor(color);
			favorite.setMapKey(mapKey);
			favorites.add(favorite);
		}
		return favorites;
	}

	public void addFavorite(Context context, Favorite favorite, String mapKey) {
		List<Favorite> favorites = getFavorites(context, mapKey);
		// Appended, so the list stays oldest first.
		favorites.add(favorite);
		writeFavorites(context, favorites, mapKey);
	}

	/** Replaces the favourite matching old with updated. */
	public void updateFavorite(Context context, Favorite updated, Favorite old, String mapKey) {
		List<Favorite> favorites = getFavorites(context, mapKey);
		// indexOf ignores colour, so an edit that only changes the colour still finds the stored
		// entry.
		int i = indexOf(favorites, old);
		if (i >= 0) {
			favorites.set(i, updated);
			writeFavorites(context, favorites, mapKey);
		}
	}

	public void removeFavorite(Context context, Favorite favorite, String mapKey) {
		List<Favorite> favorites = getFavorites(context, mapKey);
		int i = indexOf(favorites, favorite);
		if (i >= 0) {
			favorites.remove(i);
			writeFavorites(context, favorites, mapKey);
		}
	}

	/**
	 * Matches on name, coordinates and date; the first match wins, and the result is -1 when none
	 * matches.
	 */
	private static int indexOf(List<Favorite> favorites, Favorite favorite) {
		for (int i = 0; i < favorites.size(); i++) {
			Favorite f = favorites.get(i);
			if (same(f.getName(), favorite.getName()) && f.getLatitude() == favorite.getLatitude()
					&& f.getLongitude() == favorite.getLongitude() && same(f.getDate(), favorite.getDate()))
				return i;
		}
		return -1;
	}

	private static boolean same(String a, String b) {
		// a missing JSON string reads back as ""
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	private void writeHistory(Context context, List<Bookmark> history) {
		JSONArray array = new JSONArray();
		try {
			for (Bookmark b : history) {
				// org.json drops a key whose value is null, which is why same() treats null and ""
				// alike.
				array.put(new JSONObject().put("name", b.getName()).put("latitude", b.getLatitude())
						.put("longitude", b.getLongitude()).put("date", b.getDate()).put("type", b.getType()));
			}
		} catch (JSONException x) {
			// latitude or longitude NaN
			x.printStackTrace();
			// On error nothing is written, so the stored history stays as it was.
			return;
		}
		prefs(context).edit().putString(KEY_HISTORY, array.toString()).apply();
	}

	private void writeFavorites(Context context, List<Favorite> favorites, String mapKey) {
		JSONArray array = new JSONArray();
		try {
			for (Favorite f : favorites) {
				array.put(new JSONObject().put("name", f.getName()).put("latitude", f.getLatitude())
						.put("longitude", f.getLongitude()).put("date", f.getDate()).put("color", f.getColor()));
			}
		} catch (JSONException x) {
			x.printStackTrace();
			return;
		}
		// Replaces the whole array of this map.
		prefs(context).edit().putString(KEY_FAVORITES + mapKey, array.toString()).apply();
	}

	private static JSONArray readArray(Context context, String key) {
		try {
			// A missing key parses as an empty array. Corrupt text also gives an empty list, and
			// the next write replaces it.
			return new JSONArray(prefs(context).getString(key, "[]"));
		} catch (JSONException x) {
			x.printStackTrace();
			return new JSONArray();
		}
	}

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
