/*
 * Exercises POI search, search history and favourites on the sample town through the activity's
 * own dialogs, clicking views and items and idling the main looper after each step. AsyncTask work
 * is captured in a list instead of run, so the activity acts as if its routing graph were still
 * loading until a test runs those tasks. Helpers walk dialog view trees to find edit fields and
 * lists, and read list rows as text1|text2. They compare map markers with named drawables by
 * centre pixel, and read stored favourites back through StorageInfo to check what was saved.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import data.Bookmark;
import data.Favorite;
import data.StorageInfo;

/** POI search, the search history and favourites on the sample town, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PoiHistoryFavoritesTest {

	/**
	 * CORNER_CAFE is where the sample data's Corner Cafe lies; WORK is the point of a favourite
	 * saved directly.
	 */
	static final LatLong CORNER_CAFE = new LatLong(47.4992, 9.9998), WORK = new LatLong(47.501, 10);
	/**
	 * Set on every built bookmark and favourite; list rows show it as their second line.
	 */
	static final String DATE = "2024-05-01 10:00:00";
	/**
	 * Replaced by a freshly built activity in favouritesListAndMarkers, so helpers act on
	 * whichever activity is current.
	 */
	MainActivity activity;
	/** AsyncTask work held back: the routing graph is still loading. */
	final List<Runnable> loading = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		// Must precede startApp so the AsyncTasks the activity starts at creation are queued into
		// loading rather than executed.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		activity = SampleTown.startApp();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Opens the search menu and clicks an item: the tests use 1 for POI categories and 2 for
	 * history.
	 */
	void searchMenu(int item) throws Exception {
		activity.findViewById(ResourceLookup.viewId("imageSearch")).performClick();
		idle();
		shadowOf(latest()).clickOnItem(item);
		idle();
	}

	void assertCentre(LatLong at) {
		assertEquals(at, activity.mapView.getModel().mapViewPosition.getCenter());
		// Every jump to a result or list entry in these tests also sets zoom 19.
		assertEquals(19, activity.mapView.getModel().mapViewPosition.getZoomLevel());
	}

	/**
	 * Depth-first, parent before children, so the indexes given to view() count in layout order;
	 * found is filled and returned.
	 */
	static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v))
			found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/**
	 * Index i picks the i-th match, e.g. EditText 0 is a list's filter field and EditText 1 the
	 * name field of a favourite dialog.
	 */
	static <T extends View> T view(Dialog d, Class<T> type, int i) {
		return views(d.getWindow().getDecorView(), type, new ArrayList<T>()).get(i);
	}

	static String row(ListView list, int i) {
		// Builds the row through the adapter at position i, so it reflects the current filter.
		View r = list.getAdapter().getView(i, null, list);
		return ((TextView) r.findViewById(android.R.id.text1)).getText() + "|"
				+ ((TextView) r.findViewById(android.R.id.text2)).getText();
	}

	/** Opens the colour picker of a favourite dialog and picks colour 1..8. */
	static void pickColour(Dialog favourite, int colour) {
		// Colour pickers are the ImageViews tagged with an Integer; each opens a dialog whose
		// colour images are indexed from 0, so colour 3 clicks index 2, and picking must close it.
		for (ImageView picker : views(favourite.getWindow().getDecorView(), ImageView.class, new ArrayList<ImageView>()))
			if (picker.getTag() instanceof Integer) {
				picker.performClick();
				idle();
				view(ShadowDialog.getLatestDialog(), ImageView.class, colour - 1).performClick();
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
	}

	/** The markers on the map by the centre pixel of their picture, compared with the drawables named. */
	void assertMarkers(String... drawables) throws Exception {
		// Compared in order, expected in argument order and shown in layer order, so markers must
		// have been added in that order.
		List<Integer> expected = new ArrayList<Integer>(), shown = new ArrayList<Integer>();
		for (String name : drawables)
			expected.add(centrePixel(BitmapFactory.decodeResource(activity.getResources(), ResourceLookup.drawableId(name))));
		for (Layer layer : activity.mapView.getLayerManager().getLayers())
			if (layer instanceof Marker)
				shown.add(centrePixel(AndroidGraphicFactory.getBitmap(((Marker) layer).getBitmap())));
		assertEquals(expected, shown);
	}

	static int centrePixel(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	String favourites() {
		// Entries are joined as name/colour/LatLong with spaces and trimmed, so no favourites
		// yields an empty string.
		String s = "";
		for (Favorite f : StorageInfo.load(activity).getFavorites(activity, "town"))
			s += f.getName() + "/" + f.getColor() + "/" + new LatLong(f.getLatitude(), f.getLongitude()) + " ";
		return s.trim();
	}

	/** A tap dy pixels below the point, handed to the layers topmost first as mapsforge hands it. */
	void tap(LatLong at, int dy) {
		// Target pixel of the tap; a negative dy lands above the point, where a marker's picture
		// sits.
		Point xy = activity.mapView.getMapViewProjection().toPixels(at);
		Layers layers = activity.mapView.getLayerManager().getLayers();
		// Layers are offered from last added to first, each with its own position in pixels; the
		// first one that consumes the tap ends the loop.
		for (int i = layers.size() - 1; i >= 0; i--)
			if (layers.get(i).onTap(at, activity.mapView.getMapViewProjection().toPixels(layers.get(i).getPosition()),
					new Point(xy.x, xy.y + dy)))
				break;
		idle();
	}

	/** A long press on the map, as mapsforge hands it to the map layer. */
	AlertDialog longPress(LatLong at) {
		// Only the geographic point is used by the test; both pixel points are passed as zero.
		activity.renderLayer.onLongPress(at, new Point(0, 0), new Point(0, 0));
		idle();
		return latest();
	}

	@Test
	public void poiSearch() throws Exception {
		// nearer to Brook Cafe, which the search data lists second
		activity.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(47.502, 10.004), (byte) 17));
		// Item 1 opens the category list, whose first entry is Cafe.
		searchMenu(1);
		assertEquals("Cafe", latest().getListView().getAdapter().getItem(0));
		shadowOf(latest()).clickOnItem(0);
		idle();
		AlertDialog pois = latest();
		ListView list = view(pois, ListView.class, 0);
		assertEquals(2, list.getAdapter().getCount());
		// Sorted by distance from the map centre: 78 m before 444 m.
		assertEquals("Brook Cafe|78 m", row(list, 0));
		assertEquals("Corner Cafe|444 m", row(list, 1));
		// Lowercase corner still matches Corner Cafe and keeps one row.
		view(pois, EditText.class, 0).setText("corner");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		idle();
		assertFalse(pois.isShowing());
		assertCentre(CORNER_CAFE);
		// Picking a result puts it first in history with type 2, the type the history test also
		// gives a POI.
		Bookmark visited = activity.userData.getHistory(activity).get(0);
		assertEquals("Corner Cafe/2", visited.getName() + "/" + visited.getType());
		// the balloon offers it as a favourite, in the colour picked
		tap(CORNER_CAFE, -10);
		AlertDialog add = latest();
		assertEquals("Corner Cafe", view(add, EditText.class, 1).getText().toString());
		pickColour(add, 3);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Corner Cafe/3/" + CORNER_CAFE, favourites());
		// Colour 3 shows as the fav_green marker.
		assertMarkers("fav_green");
		// nothing of the category near the map centre: no list
		activity.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(47.6, 10), (byte) 17));
		searchMenu(1);
		AlertDialog categories = latest();
		shadowOf(categories).clickOnItem(0);
		idle();
		// The category dialog stays the latest, as no POI list opened.
		assertSame(categories, latest());
	}

	static Bookmark bookmark(String name, double lat, double lon, int type) {
		Bookmark b = new Bookmark();
		b.setName(name);
		b.setLatitude(lat);
		b.setLongitude(lon);
		b.setDate(DATE);
		b.setType(type);
		return b;
	}

	@Test
	public void history() throws Exception {
		// With empty history the menu shows the not-found message.
		searchMenu(2);
		assertEquals(activity.getString(ResourceLookup.stringId("search_not_found")), shadowOf(latest()).getMessage());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// an address and a POI found before
		activity.userData.addHistory(activity, bookmark("Mill Road, Alderby", 47.499, 9.997, 1));
		activity.userData.addHistory(activity, bookmark("Corner Cafe", 47.4992, 9.9998, 2));
		searchMenu(2);
		AlertDialog history = latest();
		ListView list = view(history, ListView.class, 0);
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: Corner Cafe was added last.
		assertEquals("Corner Cafe|" + DATE, row(list, 0));
		// Uppercase MILL still matches, so filtering ignores case.
		view(history, EditText.class, 0).setText("MILL");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Mill Road, Alderby|" + DATE, row(list, 0));
		view(history, EditText.class, 0).setText("");
		// a long press asks, then deletes that entry
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		// Confirming removes the entry from both the shown list and stored history.
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		List<Bookmark> left = StorageInfo.load(activity).getHistory(activity);
		assertEquals("Mill Road, Alderby", left.get(0).getName());
		assertEquals(1, left.size());
		// a tap goes there
		list.performItemClick(null, 0, 0);
		idle();
		assertFalse(history.isShowing());
		assertCentre(new LatLong(47.499, 9.997));
	}

	@Test
	public void favouriteByLongPress() throws Exception {
		// while the graph loads a long press asks straight for a favourite, named after the POI there
		AlertDialog add = longPress(CORNER_CAFE);
		// The name field is prefilled with the POI's name at the pressed point.
		assertEquals("Corner Cafe", view(add, EditText.class, 1).getText().toString());
		pickColour(add, 7);
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// nothing within 10 m, no name given: the coordinates
		LatLong empty = new LatLong(47.50123, 10.00456);
		add = longPress(empty);
		assertEquals("", view(add, EditText.class, 1).getText().toString());
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// An empty name is stored as the coordinates rounded to 47.501, 10.005, and no colour pick
		// leaves colour 1.
		assertEquals("Corner Cafe/7/" + CORNER_CAFE + " 47.501, 10.005/1/" + empty, favourites());
		// Colours 7 and 1 show as fav_red and fav_blue, in the order they were added.
		assertMarkers("fav_red", "fav_blue");
		// once the graph is loaded the long press offers a route or a favourite
		for (Runnable r : loading)
			r.run();
		// Running the held tasks finishes the graph load; idling delivers their results on the
		// main thread.
		idle();
		AlertDialog menu = longPress(CORNER_CAFE);
		// Two items, and item 1 opens the same prefilled favourite dialog.
		assertEquals(2, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		idle();
		assertEquals("Corner Cafe", view(latest(), EditText.class, 1).getText().toString());
	}

	static Favorite favourite(String name, double lat, double lon, int colour) {
		Favorite f = new Favorite();
		f.setName(name);
		f.setLatitude(lat);
		f.setLongitude(lon);
		f.setDate(DATE);
		f.setColor(colour);
		return f;
	}

	void openFavourites() throws Exception {
		((ListView) activity.findViewById(ResourceLookup.viewId("list_slidermenu"))).performItemClick(null, 0, 0);
		idle();
	}

	@Test
	public void favouritesListAndMarkers() throws Exception {
		openFavourites();
		// With no favourites the drawer entry shows only a message.
		assertEquals(activity.getString(ResourceLookup.stringId("mp_nofavorites")), shadowOf(latest()).getMessage());
		// favourites saved before: on the map after the next start
		activity.userData.addFavorite(activity, favourite("Home", 47.4995, 9.996, 2), "town");
		activity.userData.addFavorite(activity, favourite("Work", WORK.latitude, WORK.longitude, 5), "town");
		// A new activity reloads stored favourites, so the ones added straight to userData get
		// markers.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Colours 2 and 5 show as fav_brown and fav_pink.
		assertMarkers("fav_brown", "fav_pink");
		openFavourites();
		AlertDialog list = latest();
		ListView rows = view(list, ListView.class, 0);
		assertEquals("Home|" + DATE, row(rows, 0));
		view(list, EditText.class, 0).setText("wo");
		assertEquals("Work|" + DATE, row(rows, 0));
		assertEquals(1, rows.getAdapter().getCount());
		view(list, EditText.class, 0).setText("");
		// a long press asks, then deletes the favourite and its marker
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		idle();
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Home is gone, so Work is now row 0.
		assertEquals("Work|" + DATE, row(rows, 0));
		assertMarkers("fav_pink");
		// a tap goes there
		rows.performItemClick(null, 0, 0);
		idle();
		assertFalse(list.isShowing());
		assertCentre(WORK);
		// its marker: edit name and colour, share, delete
		tap(WORK, -5);
		AlertDialog edit = latest();
		assertEquals("Work", view(edit, EditText.class, 1).getText().toString());
		view(edit, EditText.class, 1).setText("Office");
		pickColour(edit, 8);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Office/8/" + WORK, favourites());
		// Colour 8 shows as fav_yellow.
		assertMarkers("fav_yellow");
		tap(WORK, -5);
		// The neutral button shares; the started chooser wraps the share intent, whose text holds
		// the name and coordinates.
		latest().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		String text = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Office") && text.contains("47.501,10."));
		tap(WORK, -5);
		// The negative button deletes: storage is empty and no marker remains.
		latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("", favourites());
		assertMarkers();
	}
}
