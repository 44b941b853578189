/*
 * Checks under Robolectric the per-map favourites and the search history that data.StorageInfo
 * keeps in SharedPreferences. Results are read through a fresh load, so only what was persisted is
 * seen. One test adds, updates and removes entries across two map keys. The other writes raw
 * favourites JSON under user_data and checks how the stored colour values are read.
 */
package data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the history and the favourites of each map kept in SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class StorageInfoTest {

	final Context context = RuntimeEnvironment.getApplication();

	static Favorite favourite(String name, String date, int colour) {
		Favorite f = new Favorite();
		f.setName(name);
		f.setLatitude(47.5);
		f.setLongitude(10);
		f.setDate(date);
		f.setColor(colour);
		return f;
	}

	/**
	 * Joins the name and colour of each favourite of one map with single spaces, for example
	 * "Home1 Office8".
	 */
	String names(String mapKey) {
		String s = "";
		for (Favorite f : StorageInfo.load(context).getFavorites(context, mapKey))
			s += f.getName() + f.getColor() + " ";
		return s.trim();
	}

	@Test
	public void updateAndRemoveTouchOnlyTheMatchingEntryAndMap() {
		StorageInfo info = StorageInfo.load(context);
		// same name and place, another date: another entry
		info.addFavorite(context, favourite("Home", "2024-01-01", 1), "town");
		info.addFavorite(context, favourite("Home", "2024-02-02", 2), "town");
		info.addFavorite(context, favourite("Home", "2024-01-01", 3), "other");
		// The entry to replace is matched by name, place and date, so only the second Home of map
		// town changes. Home1 stays, Home2 becomes Office8, and map other is untouched.
		info.updateFavorite(context, favourite("Office", "2024-03-03", 8), favourite("Home", "2024-02-02", 0), "town");
		assertEquals("Home1 Office8", names("town"));
		assertEquals("Home3", names("other"));
		info.removeFavorite(context, favourite("Home", "2024-01-01", 0), "other");
		// A date that matches no entry removes nothing.
		info.removeFavorite(context, favourite("Home", "2024-09-09", 0), "town");
		assertEquals("", names("other"));
		assertEquals("Home1 Office8", names("town"));
		for (int type = 1; type <= 2; type++) {
			Bookmark b = new Bookmark();
			b.setName("Mill Road");
			b.setType(type);
			info.addHistory(context, b);
		}
		// The two entries differ only in type. Removing index 0 leaves type 1, so the type 2 entry
		// added last was listed first.
		info.removeHistory(context, info.getHistory(context).get(0));
		List<Bookmark> history = StorageInfo.load(context).getHistory(context);
		assertEquals(1, history.size());
		assertEquals(1, history.get(0).getType());
	}

	@Test
	public void oldDrawableIdColoursReadAsOneToEight() {
		int[] stored = { 2130837662, 2130837664, 2130837666, 2130837668, 2130837670, 2130837672, 2130837674, 2130837676, 5 };
		String json = "";
		for (int colour : stored)
			json += ",{\"name\":\"f\",\"latitude\":47.5,\"longitude\":10,\"date\":\"d\",\"color\":" + colour + "}";
		context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
				.putString("favorites_town", "[" + json.substring(1) + "]").commit();
		// The eight large values read back as colours 1 to 8 in order, while 5 is kept as it is.
		assertEquals("f1 f2 f3 f4 f5 f6 f7 f8 f5", names("town"));
	}
}
