/*
 * Drives MainActivity under Robolectric on the sample town through the user's gestures. Long
 * presses on the render layer open menus that set the route's ends and then ask for the vehicle.
 * Taps on route markers open instruction balloons, the measure button turns map taps into a
 * running distance, and the share button sends the position through a chooser. The DrawnText
 * shadow records the text of every drawn TextView, so tests can read balloon text that ends up
 * inside bitmaps. start() runs AsyncTask work inline, and every helper idles the main looper so
 * that posted work is done before the asserts.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Routing on the sample town's graph, distance measuring, sharing the position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutingMeasureShareTest.DrawnText.class)
public class RoutingMeasureShareTest {

	static final LatLong START = new LatLong(SampleTown.START_LAT, SampleTown.START_LON);
	static final LatLong END = new LatLong(SampleTown.END_LAT, SampleTown.END_LON);
	/**
	 * CORNER takes START's latitude and END's longitude, so START→CORNER→END is a right-angled
	 * path along both streets.
	 */
	static final LatLong CORNER = new LatLong(SampleTown.START_LAT, SampleTown.END_LON); // Mill Road / Church Lane

	/** Records the text of every TextView drawn, e.g. into a map balloon. */
	@Implements(TextView.class)
	public static class DrawnText extends ShadowTextView {
		/**
		 * Static, so it collects text from every shadowed view; start() clears it between tests.
		 */
		static final List<String> texts = new ArrayList<>();
		@RealObject TextView view;

		@Implementation
		protected void onDraw(Canvas canvas) {
			texts.add(view.getText().toString());
			// Calls the real TextView.onDraw through the reflector, so the view still draws after
			// its text is recorded.
			reflector(TextViewReflector.class, view).onDraw(canvas);
		}

		@ForType(TextView.class)
		interface TextViewReflector {
			@Direct
			void onDraw(Canvas canvas);
		}
	}

	MainActivity activity;

	/** Starts the app; AsyncTask work (graph loading, routing) runs at once on the calling thread. */
	MainActivity start() throws Exception {
		// Runnable::run executes each submitted task at once, so the graph loads and routes are
		// computed before start() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Without the clear, text left over from an earlier test could satisfy a contains check.
		DrawnText.texts.clear();
		return activity = SampleTown.startApp();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A long press on the map, as mapsforge hands it to the map layer; returns the dialog it opens. */
	AlertDialog longPress(LatLong at) {
		// The same zero point is passed for both screen positions; only the LatLong varies.
		activity.renderLayer.onLongPress(at, new Point(0, 0), new Point(0, 0));
		idle();
		return latestDialog();
	}

	/** A tap right on the layer's point, as mapsforge hands it on. */
	static boolean tap(org.mapsforge.map.layer.Layer layer, LatLong at) {
		// Layer point and tap point are both (0,0), so the tap lands right on the layer's own
		// position.
		boolean taken = layer.onTap(at, new Point(0, 0), new Point(0, 0));
		idle();
		return taken;
	}

	/** Long press "route from here", long press "route to here", then the vehicle (0 car, 1 bike, 2 foot). */
	void route(LatLong from, LatLong to, int vehicle) {
		AlertDialog menu = longPress(from);
		assertEquals("Route from here", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		idle();
		menu = longPress(to);
		assertEquals("Route to here", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		idle();
		// The third dialog is the vehicle choice, and the item index selects the vehicle.
		shadowOf(latestDialog()).clickOnItem(vehicle);
		idle();
	}

	@Test
	public void routesAlongMillRoadAndTurnsLeft() throws Exception {
		start();
		route(START, END, 0);
		Layers layers = activity.mapView.getLayerManager().getLayers();
		assertTrue(layers.contains(activity.routeLine) && layers.contains(activity.routeShadowLine));
		assertEquals(3, activity.routeMarkers.size()); // continue, turn left, arrive
		for (Object marker : activity.routeMarkers)
			assertTrue(layers.contains((Marker) marker));
		// The toast gives the route length with three decimals in km.
		assertEquals("Route length: 0.598 km", ShadowToast.getTextOfLatestToast());
		assertEquals("Please note", shadowOf(latestDialog()).getTitle().toString());
		assertTrue(layers.contains(activity.routeStartMarker) && layers.contains(activity.routeEndMarker));

		Marker turn = (Marker) activity.routeMarkers.get(1);
		// The marker's layer point is (0,0) and the tap is at (200,0), so the tap misses it and no
		// balloon is created.
		assertFalse(turn.onTap(END, new Point(0, 0), new Point(200, 0))); // 200 px beside it: no balloon
		assertNull(activity.instructionMarker);
		assertTrue(tap(turn, turn.getLatLong()));
		assertTrue(layers.contains(activity.instructionMarker));
		assertTrue(DrawnText.texts.contains("Turn left onto Church Lane"));
	}

	@Test
	public void instructionBalloonShowsIconOfItsSign() throws Exception {
		start();
		route(START, END, 0);
		for (int i = 0; i < 3; i++) {
			Marker marker = (Marker) activity.routeMarkers.get(i);
			tap(marker, marker.getLatLong());
			// The expected icon for each of the three markers, in route order: continue, turn
			// left, arrive.
			String icon = new String[] { "routing_turn_straight", "routing_turn_left", "routing_finish" }[i];
			assertTrue(icon, shows(activity.instructionMarker, icon));
		}
		// After the last tap the balloon holds the finish icon, so the earlier turn-left balloon
		// was replaced.
		assertFalse(shows(activity.instructionMarker, "routing_turn_left"));
	}

	/** Whether the marker's picture holds the drawable (its opaque pixels) somewhere. */
	static boolean shows(Marker marker, String drawable) throws Exception {
		// Brute force: tries every offset where the icon fits inside the balloon. If the icon is
		// wider or taller than the balloon, the loops never run and the result is false.
		Bitmap balloon = AndroidGraphicFactory.getBitmap(marker.getBitmap());
		Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				ResourceLookup.drawableId(drawable));
		int w = icon.getWidth(), h = icon.getHeight(), bw = balloon.getWidth();
		int[] b = new int[bw * balloon.getHeight()], c = new int[w * h];
		balloon.getPixels(b, 0, bw, 0, 0, bw, balloon.getHeight());
		icon.getPixels(c, 0, w, 0, 0, w, h);
		for (int x = 0; x + w <= bw; x++)
			search: for (int y = 0; y + h <= balloon.getHeight(); y++) {
				// Only fully opaque icon pixels (alpha 255) must match, so the balloon's
				// background may show through transparent ones. The index is row-major; for
				// example, with w = 2, i = 3 refers to icon row 1, column 1.
				for (int i = 0; i < c.length; i++)
					if (c[i] >>> 24 == 255 && b[(y + i / w) * bw + x + i % w] != c[i])
						continue search;
				return true;
			}
		return false;
	}

	@Test
	public void vehicleChoiceReachesRequest() throws Exception {
		start();
		double[] kmh = new double[3];
		for (int vehicle = 0; vehicle < 3; vehicle++) {
			route(START, END, vehicle);
			// Path distance in metres over time in milliseconds, times 3600, gives km/h. For
			// example, 598 m in 71760 ms gives 0.00833 × 3600 = 30.
			kmh[vehicle] = activity.routePath.getDistance() / activity.routePath.getTime() * 3600;
		}
		assertEquals(30, kmh[0], 1); // car on a residential road
		assertEquals(18, kmh[1], 1); // bike
		assertEquals(5, kmh[2], 0.5); // foot
	}

	@Test
	public void disclaimerStopsWhenTicked() throws Exception {
		start();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The first pass leaves the box unticked and the second ticks it; the preference flips
		// only after the tick.
		for (boolean tick : new boolean[] { false, true }) {
			route(START, END, 0);
			AlertDialog notice = latestDialog();
			assertEquals("Please note", shadowOf(notice).getTitle().toString());
			((CheckBox) notice.findViewById(ResourceLookup.viewId("skip"))).setChecked(tick);
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The read defaults to true, so an unticked box must leave the preference true or
			// unset.
			assertEquals(!tick, prefs.getBoolean("dont_warning_routingmessage", true));
		}
		route(START, END, 0); // no notice this time: the vehicle choice is the latest dialog
		assertEquals("How do you travel?", shadowOf(latestDialog()).getTitle().toString());
		assertEquals("Route length: 0.598 km", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noRouteSaysSoAndClears() throws Exception {
		start();
		// The end point lies far outside the town's roads. The failure shows a toast, clears
		// markers and path, and resets the long-press menu so a new route can start.
		route(START, new LatLong(47.53, 10.05), 0); // far outside the town's roads
		assertEquals("No route found between these points.", ShadowToast.getTextOfLatestToast());
		Layers layers = activity.mapView.getLayerManager().getLayers();
		assertFalse(layers.contains(activity.routeStartMarker) || layers.contains(activity.routeEndMarker)
				|| layers.contains(activity.centerMarker));
		assertNull(activity.routePath);
		assertEquals("Route from here", longPress(START).getListView().getAdapter().getItem(0));
	}

	@Test
	public void longPressOffersFavouriteOnlyUntilGraphLoaded() throws Exception {
		List<Runnable> pending = new ArrayList<>();
		// Tasks are collected instead of run, so the graph stays unloaded until they are run by
		// hand.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		activity = SampleTown.startApp();
		// Before the graph loads, a long press offers only the Favourites dialog.
		assertEquals("Favourites", shadowOf(longPress(START)).getTitle().toString());
		assertFalse(pending.isEmpty());
		// Running the held tasks completes the graph load, after which routing is offered.
		pending.forEach(Runnable::run);
		idle();
		assertEquals("Route from here", longPress(START).getListView().getAdapter().getItem(0));
	}

	@Test
	public void measuresTappedPathInKmOrMiles() throws Exception {
		start();
		View measure = activity.findViewById(ResourceLookup.viewId("imageMeasure"));
		View clear = activity.findViewById(ResourceLookup.viewId("imageButtonMeasureClear"));
		// Taps before the measure button add no marker.
		tap(activity.renderLayer, START); // not measuring yet
		assertNull(activity.measureStartMarker);
		for (String unit : new String[] { "km", "mi" }) {
			// commit() writes at once, so the unit is set before the next click reads it.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("measure_unit", unit).commit();
			measure.performClick();
			assertEquals(View.VISIBLE, clear.getVisibility());
			for (LatLong p : new LatLong[] { START, CORNER, END })
				tap(activity.renderLayer, p);
			// The east leg is 0.005° × 111317 × cos 47.499° ≈ 376.1 m, and the north leg is 0.002°
			// × 111317 ≈ 222.6 m, for a sum of ≈ 598.7 m.
			assertEquals(598.6, activity.measureDistance, 0.5);
			// 598.6 m is 0.599 km, and 598.6 / 1609.344 gives 0.372 mi; the balloon text is the
			// last text drawn.
			assertEquals(unit.equals("km") ? "0.599 km" : "0.372 mi", DrawnText.texts.get(DrawnText.texts.size() - 1));
			Layers layers = activity.mapView.getLayerManager().getLayers();
			assertTrue(layers.contains(activity.measureLine) && layers.contains(activity.measureMarker)
					&& layers.contains(activity.measureStartMarker));
			// One point for each tap: START, CORNER and END.
			assertEquals(3, activity.measureLine.getLatLongs().size());
			Marker balloon = activity.measureMarker;
			// Clear removes the balloon and swaps the buttons back, ready for the second unit's
			// pass.
			clear.performClick();
			assertFalse(layers.contains(balloon));
			assertEquals(View.VISIBLE, measure.getVisibility());
			assertEquals(View.GONE, clear.getVisibility());
		}
		assertTrue(DrawnText.texts.contains("0.376 km")); // the running sum after the second point
	}

	@Test
	public void sharesPositionThroughChooser() throws Exception {
		// The permission is granted before start() so the activity can receive the simulated fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(START.latitude);
		fix.setLongitude(START.longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		idle();
		View share = activity.findViewById(ResourceLookup.viewId("imageButtonInfo"));
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My location", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The coordinates are rounded to three decimals: 47.4990 becomes 47.499 and 9.9950 becomes
		// 9.995.
		assertTrue(text, text.startsWith("My location: \n\nLatitude: 47.499\n\nLongitude: 9.995\n\n"));
		assertTrue(text, text.contains("http://www.openstreetmap.org/?mlat=47.499&mlon=9.995#map=18/47.499/9.995"));
		assertTrue(text, text.endsWith("Sent with Map Your Town"));
	}
}
