/*
 * Drives MainActivity under Robolectric with simulated locations and satellite status. It checks
 * the location overlay, the my-place button, the GPS info dialog and the start position. Helpers
 * grant fine-location permission, build Location objects and push them through the shadowed
 * LocationManager, then idle the main looper so queued listener callbacks run before the
 * assertions. drawRow and radius render the overlay offscreen at zoom 18 and turn the drawn circle
 * into metres. Permission must be granted before the activity starts for the overlay to exist, as
 * myPlaceAsksPermission shows by finding none without it.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.LocationPermissions;

/** My position: the location overlay, the my-location button, GPS info and the start view, with simulated fixes. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * fix() reuses LON for every location, so only latitude moves the position; the outside-map
	 * tests use latitude 48.0 as a point off the sample map.
	 */
	static final double LAT = 47.4995, LON = 9.9960; // inside the sample town
	static final String GPS = LocationManager.GPS_PROVIDER, NET = LocationManager.NETWORK_PROVIDER;
	/**
	 * Only fine location is asked for; grant() and the permission-result calls in
	 * myPlaceAsksPermission share this array.
	 */
	static final String[] PERMS = { Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Application-level LocationManager; its Robolectric shadow accepts simulated locations,
	 * provider states and GNSS status.
	 */
	static LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
	}

	/**
	 * An accuracy of 0 or less leaves the Location without accuracy, which the overlay draws with
	 * the same 40 m radius as the capped case, as the t + 3000 step checks.
	 */
	static Location fix(String provider, double lat, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(LON);
		if (accuracy > 0)
			l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	/**
	 * Simulated locations are dispatched through the main looper, so idling it makes the listeners
	 * run before the caller asserts.
	 */
	static void send(Location l) {
		shadowOf(lm()).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when no LocationOverlay is among the map layers, which is the case when the
	 * activity started without location permission.
	 */
	static LocationOverlay overlay(MainActivity a) {
		for (Layer l : a.mapView.getLayerManager().getLayers())
			if (l instanceof LocationOverlay)
				return (LocationOverlay) l;
		return null;
	}

	/** Draws the overlay at zoom 18 centred on its position; returns the pixel row through the centre. */
	static int[] drawRow(MainActivity a, LocationOverlay o) {
		// The bitmap is 300 pixels square and the drawing origin is half of that above and left of
		// the position's pixel, so the position lands on column 150 of the returned middle row.
		int w = 300;
		// Map size in pixels at zoom 18 for the display's tile size; getPixel maps the overlay's
		// position to absolute pixel coordinates on that map.
		long mapSize = MercatorProjection.getMapSize((byte) 18, o.getDisplayModel().getTileSize());
		Point c = MercatorProjection.getPixel(new LatLong(o.getLatitude(), o.getLongitude()), mapSize);
		// Created with transparency, so pixels the overlay leaves untouched read as 0.
		org.mapsforge.core.graphics.Bitmap bitmap = AndroidGraphicFactory.INSTANCE.createBitmap(w, w, true);
		Canvas canvas = AndroidGraphicFactory.INSTANCE.createCanvas();
		canvas.setBitmap(bitmap);
		o.draw(a.dataStore.boundingBox(), (byte) 18, canvas, new Point(c.x - w / 2, c.y - w / 2));
		int[] row = new int[w];
		// Copies only row w/2, all w pixels from column 0, as ARGB ints.
		AndroidGraphicFactory.getBitmap(bitmap).getPixels(row, 0, w, 0, w / 2, w, 1);
		return row;
	}

	/** The drawn circle's radius in metres, measured from the centre to the right. */
	static double radius(MainActivity a, LocationOverlay o) {
		int[] row = drawRow(a, o);
		// Walks right from centre column 150 until the first fully transparent pixel or the bitmap
		// edge 150 pixels away; r is the drawn radius in pixels, marker included.
		int r = 0;
		while (r < 150 && row[150 + r] != 0)
			r++;
		long mapSize = MercatorProjection.getMapSize((byte) 18, o.getDisplayModel().getTileSize());
		// Divides by pixels per metre at this latitude and zoom; e.g. if one metre spans 1.5
		// pixels, r = 60 gives 40 metres.
		return r / MercatorProjection.metersToPixels(1, o.getLatitude(), mapSize);
	}

	static void myPlace(MainActivity a) throws Exception {
		// Clicks the my-place image and idles so the dialog, permission request or map move it
		// causes has already happened.
		a.findViewById(ResourceLookup.viewId("imageMyPlace")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Dialog d, String id) throws Exception {
		return ((TextView) d.findViewById(ResourceLookup.viewId(id))).getText().toString();
	}

	@Test
	public void fixDrawsPositionAndCircle() throws Exception {
		// Granted before the activity is built so that setup adds the location overlay.
		grant();
		// Installs the sample town into the app's storage path first, since this test builds the
		// activity itself rather than through SampleTown.startApp.
		SampleTown.install(new File(storage.StorageInfo.from(RuntimeEnvironment.getApplication()).path));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		LocationOverlay o = overlay(a);
		assertNotNull(o);
		View info = a.findViewById(ResourceLookup.viewId("imageButtonInfo"));
		// Current time keeps the locations recent; each later one is a second newer so it replaces
		// the previous one.
		long t = System.currentTimeMillis();
		send(fix(GPS, LAT, 100, t));
		assertEquals(LAT, o.getLatitude(), 1e-9);
		assertEquals(View.INVISIBLE, info.getVisibility());
		// The top byte of the centre pixel is its alpha; 0xff means the marker is drawn opaque
		// there.
		assertEquals(0xff, drawRow(a, o)[150] >>> 24); // the marker
		// An accuracy of 100 m is drawn as a circle of only about 40 m.
		assertEquals(40, radius(a, o), 1); // capped
		send(fix(GPS, LAT, 50, t + 1000));
		assertEquals(View.VISIBLE, info.getVisibility());
		send(fix(GPS, LAT + 0.0001, 20, t + 2000));
		assertEquals(LAT + 0.0001, o.getLatitude(), 1e-9);
		assertEquals(20, radius(a, o), 1);
		send(fix(GPS, LAT, 0, t + 3000)); // no accuracy
		// A location without accuracy gets the same 40 m circle.
		assertEquals(40, radius(a, o), 1);
		c.pause().resume(); // e.g. back from the share chooser: locating goes on
		send(fix(GPS, LAT + 0.0002, 20, t + 4000));
		assertEquals(LAT + 0.0002, o.getLatitude(), 1e-9);
		// Tracking is on before destroy, so the zero count below is checked with tracking enabled.
		o.setTracking(true);
		c.pause().stop().destroy(); // the overlay no longer hears the satellites
		// One satellite is reported after destroy; a count of 0 rather than 1 shows no GNSS
		// callback reached the overlay.
		shadowOf(lm()).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, o.getSatelliteCount());
	}

	@Test
	public void chooseBetterLocation() throws Exception {
		grant();
		LocationOverlay o = overlay(SampleTown.startApp());
		// Fixed times keep age comparisons exact: 61 000 ms apart for the much-newer and
		// much-older cases, 1000 ms for slightly newer or older ones.
		long t = 1_000_000;
		Location cur = fix(GPS, LAT, 20, t);
		// n is reassigned in each case while cur stays the 20 m GPS location at t, so every case
		// compares against the same location.
		Location n;
		// With no current location the new one is returned as it is.
		assertSame(cur, o.chooseBetterLocation(cur, null));
		assertSame(n = fix(GPS, LAT, 500, t + 61_000), o.chooseBetterLocation(n, cur)); // much newer wins
		assertSame(cur, o.chooseBetterLocation(fix(GPS, LAT, 5, t - 61_000), cur)); // much older loses
		assertSame(n = fix(NET, LAT, 10, t - 1000), o.chooseBetterLocation(n, cur)); // more accurate wins
		assertSame(n = fix(NET, LAT, 20, t + 1000), o.chooseBetterLocation(n, cur)); // newer, as accurate
		// Accuracy 180 against 20, newer and same provider, still wins; 181, or 180 from another
		// provider, loses below, which pins the boundary of the accuracy rule.
		assertSame(n = fix(GPS, LAT, 180, t + 1000), o.chooseBetterLocation(n, cur)); // newer, same provider
		assertSame(cur, o.chooseBetterLocation(fix(NET, LAT, 180, t + 1000), cur)); // other provider
		assertSame(cur, o.chooseBetterLocation(fix(GPS, LAT, 181, t + 1000), cur)); // far less accurate
		assertSame(cur, o.chooseBetterLocation(fix(GPS, LAT, 30, t - 1000), cur)); // older, less accurate
	}

	@Test
	public void myPlaceCentresOnFix() throws Exception {
		grant();
		MainActivity a = SampleTown.startApp();
		// A recent 20 m location inside the town; the button then centres on it at zoom 18.
		send(fix(GPS, LAT, 20, System.currentTimeMillis()));
		myPlace(a);
		IMapViewPosition p = a.mapView.getModel().mapViewPosition;
		assertEquals(18, p.getZoomLevel());
		assertEquals(LAT, p.getCenter().latitude, 1e-9);
		assertEquals(LON, p.getCenter().longitude, 1e-9);
	}

	@Test
	public void myPlaceOutsideMap() throws Exception {
		grant();
		MainActivity a = SampleTown.startApp();
		// Latitude 48.0 is off the sample map, so the button shows a list dialog instead of moving
		// the map.
		send(fix(GPS, 48.0, 20, System.currentTimeMillis()));
		myPlace(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This position is outside the map.", shadowOf(d).getTitle().toString());
		// Item 0 starts a market view intent, item 1 a share chooser, item 2 shows the whole map
		// at zoom 17 centred on the map data's bounding box.
		ListView items = d.getListView();
		shadowOf(items).performItemClick(0);
		assertEquals("market://details?id=com.example.offlinemaps", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(items).performItemClick(1);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		shadowOf(items).performItemClick(2);
		IMapViewPosition p = a.mapView.getModel().mapViewPosition;
		assertEquals(17, p.getZoomLevel());
		assertEquals(a.dataStore.boundingBox().getCenterPoint(), p.getCenter());
	}

	@Test
	public void myPlaceWithLocationOff() throws Exception {
		grant();
		// Both providers are off before startup, so the button reports location off and its
		// positive button opens the system location settings.
		shadowOf(lm()).setProviderEnabled(GPS, false);
		shadowOf(lm()).setProviderEnabled(NET, false);
		MainActivity a = SampleTown.startApp();
		myPlace(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location is off", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void myPlaceAsksPermission() throws Exception {
		// No permission is granted here, so the activity starts without a location overlay.
		MainActivity a = SampleTown.startApp();
		assertNull(overlay(a));
		assertTrue(!LocationPermissions.hasPermission(a));
		myPlace(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("Your position is unknown."));
		// The positive button requests the permission with request code 1.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		// A granted result shows no new dialog, so the latest stays d; the denied result below
		// opens a different one.
		a.onRequestPermissionsResult(1, PERMS, new int[] { PackageManager.PERMISSION_GRANTED });
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		a.onRequestPermissionsResult(1, PERMS, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(denied != d);
		assertTrue(shadowOf(denied).getMessage().toString().startsWith("Location access denied"));
		// grant() changes only the shadow's permissions; the next click then creates the overlay
		// and, with no location yet, toasts that the position is unknown.
		grant(); // granted: the button starts locating
		assertTrue(LocationPermissions.hasPermission(a));
		myPlace(a);
		assertNotNull(overlay(a));
		assertEquals("Your position is not known yet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsInfoFollowsFixes() throws Exception {
		grant();
		// The network provider is enabled so the NET location near the end is delivered.
		shadowOf(lm()).setProviderEnabled(NET, true);
		MainActivity a = SampleTown.startApp();
		ListView drawer = a.findViewById(ResourceLookup.viewId("list_slidermenu"));
		// Drawer position 2 opens the GPS info dialog, which stays showing and updates as
		// locations and satellite status arrive.
		drawer.performItemClick(null, 2, 2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		long t = System.currentTimeMillis();
		// Before GNSS has started, quality reads GPS off even for a GPS location.
		send(fix(GPS, LAT, 150, t));
		assertEquals("GPS off", text(d, "qualityText"));
		shadowOf(lm()).simulateGnssStatusStarted();
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 6; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, false, false, 0, false, 0);
		shadowOf(lm()).simulateGnssStatus(sats.build());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6", text(d, "satsTotalText"));
		assertEquals("0", text(d, "satsUsedText"));
		assertEquals("Waiting for a fix", text(d, "qualityText"));
		// Once the first lock is reported, accuracy sets the label: 101 m Unusable, 100 Bad, 30
		// Fair, 10 Good, so 100 and 101 straddle one threshold.
		shadowOf(lm()).simulateGnssStatusFirstFix(1000);
		String[] expected = { "Unusable", "Bad", "Fair", "Good" };
		float[] accuracy = { 101, 100, 30, 10 };
		for (int i = 0; i < 4; i++) {
			// Each location is a second newer so it is accepted; speed 10 m/s is later shown as 36
			// km/h (10 × 3.6).
			Location l = fix(GPS, LAT, accuracy[i], t + 1000 * (i + 1));
			l.setSpeed(10);
			send(l);
			assertEquals(expected[i], text(d, "qualityText"));
		}
		shadowOf(lm()).simulateGnssStatus(sats.build()); // the fix is lost
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Waiting for a fix", text(d, "qualityText"));
		// Coordinates keep the last location, printed with six decimals.
		assertEquals("47.499500", text(d, "latitudeText"));
		assertEquals("9.996000", text(d, "longitudeText"));
		assertEquals("36 km/h", text(d, "speedText"));
		// After GNSS stops, a network location brings the label back to GPS off.
		shadowOf(lm()).simulateGnssStatusStopped();
		send(fix(NET, LAT, 60, t + 6000));
		assertEquals("GPS off", text(d, "qualityText"));
	}

	@Test
	public void startViewAtLastKnownPosition() throws Exception {
		grant();
		// Sent before the activity starts, so it is the last known location the start view uses:
		// zoom 18 centred on it.
		send(fix(GPS, LAT, 20, System.currentTimeMillis()));
		MainActivity a = SampleTown.startApp();
		IMapViewPosition p = a.mapView.getModel().mapViewPosition;
		assertEquals(18, p.getZoomLevel());
		assertEquals(new LatLong(LAT, LON), p.getCenter());
	}

	@Test
	public void startViewOutsideMap() throws Exception {
		grant();
		// A last known location off the map: startup shows the outside-map dialog and falls back
		// to zoom 17 at the bounding box centre.
		send(fix(GPS, 48.0, 20, System.currentTimeMillis()));
		MainActivity a = SampleTown.startApp();
		assertEquals("This position is outside the map.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		IMapViewPosition p = a.mapView.getModel().mapViewPosition;
		assertEquals(17, p.getZoomLevel());
		assertEquals(a.dataStore.boundingBox().getCenterPoint(), p.getCenter());
	}
}
