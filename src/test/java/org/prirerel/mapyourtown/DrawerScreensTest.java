/*
 * Exercises under Robolectric the screens MainActivity opens from its side drawer and at start-up,
 * mostly with the app started on the sample town. Drawer rows are clicked by position: 1
 * coordinates, 3 settings, 4 about, 5 purchase. Network state is set through the
 * ConnectivityManager shadow and decides whether the about screen's network buttons and the rating
 * prompt are offered. Stored flags such as purchased, launchCount, rated and declinedRating are
 * written before a start or read after it through data.StorageInfo.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import data.Favorite;
import data.StorageInfo;

/** The drawer's screens: coordinates, settings, about, purchase; the rating prompt; the ad under the open drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The click runs the drawer's item listener, and idling lets the dialog or activity it starts
	 * appear.
	 */
	private static void clickDrawer(MainActivity activity, int position) throws Exception {
		ListView drawer = activity.findViewById(ResourceLookup.viewId("list_slidermenu"));
		drawer.performItemClick(null, position, position);
		idle();
	}

	private static AlertDialog latestAlert() {
		// Takes the latest dialog of any kind, so a plain Dialog there makes the cast throw
		// ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online is a connected Wi-Fi network. Offline is no active network at all, so
		// getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	@Test
	public void coordinatesShowOnMap() throws Exception {
		MainActivity activity = SampleTown.startApp();
		LatLong centre = activity.mapView.getModel().mapViewPosition.getCenter();
		clickDrawer(activity, 1);
		AlertDialog dialog = latestAlert();
		EditText lat = dialog.findViewById(ResourceLookup.viewId("et_Latitude"));
		EditText lon = dialog.findViewById(ResourceLookup.viewId("et_Longitude"));
		// The coordinates dialog opens filled with the current centre, correct to 1e-5.
		assertEquals(centre.getLatitude(), Double.parseDouble(lat.getText().toString()), 1e-5);
		assertEquals(centre.getLongitude(), Double.parseDouble(lon.getText().toString()), 1e-5);
		lat.setText(String.valueOf(SampleTown.START_LAT));
		lon.setText(String.valueOf(SampleTown.START_LON));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Valid coordinates centre the map there at zoom 19 and add one marker.
		assertEquals(19, activity.mapView.getModel().mapViewPosition.getZoomLevel());
		assertEquals(new LatLong(SampleTown.START_LAT, SampleTown.START_LON), activity.mapView.getModel().mapViewPosition.getCenter());
		assertEquals(1, markers(activity)); // the balloon

		// outside the map, then no number: the map stays where it is
		String[][] cases = { { "10.0", "20.0", activity.getString(ResourceLookup.stringId("outsideLocation1")) },
				{ "north", "9.99", "Incorrect coordinates!" } };
		// Each case shows its toast and leaves the centre at the first jump's point. The second
		// case expects a fixed message text rather than a string resource.
		for (String[] c : cases) {
			clickDrawer(activity, 1);
			dialog = latestAlert();
			((EditText) dialog.findViewById(ResourceLookup.viewId("et_Latitude"))).setText(c[0]);
			((EditText) dialog.findViewById(ResourceLookup.viewId("et_Longitude"))).setText(c[1]);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertEquals(new LatLong(SampleTown.START_LAT, SampleTown.START_LON), activity.mapView.getModel().mapViewPosition.getCenter());
		}
	}

	@Test
	public void settingsTakeEffectBackOnTheMap() throws Exception {
		// The favourite is stored before the app starts, so the show-favourites setting has one
		// marker to hide later.
		Favorite home = new Favorite();
		home.setName("Home");
		home.setLatitude(SampleTown.START_LAT);
		home.setLongitude(SampleTown.START_LON);
		StorageInfo.load(RuntimeEnvironment.getApplication()).addFavorite(RuntimeEnvironment.getApplication(), home, "town");
		// The sample map goes into the folder storage.StorageInfo reports, which is where the app
		// looks on start.
		SampleTown.install(new File(storage.StorageInfo.from(RuntimeEnvironment.getApplication()).path));
		// The controller is kept so the activity can be paused, stopped and restarted around the
		// settings screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(Filter.NONE, activity.mapView.getModel().displayModel.getFilter());
		assertEquals(View.VISIBLE, activity.zoomInButton.getVisibility());
		assertEquals(1, markers(activity));

		// Robolectric only records the started intent, so the test builds QuickPrefsActivity from
		// it.
		clickDrawer(activity, 3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(QuickPrefsActivity.class.getName(), intent.getComponent().getClassName());
		controller.pause().stop();
		QuickPrefsActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class, intent).setup().get();
		ListView list = prefs.getListView();
		// Clicking each boolean entry flips it. The text size entry, clicked last, opens the size
		// list read next.
		for (String key : new String[] { "is_showzoombuttons", "is_keepscreenon", "is_NightMode", "is_showfavorites",
				"settextmapsize_vector" })
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) == prefs.findPreference(key))
					list.performItemClick(null, i, i);
		idle();
		ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Index 3 is "Extra large", which the later check expects as a text scale of 1.6.
		sizes.performItemClick(null, 3, 3); // "Extra large"
		idle();
		prefs.finish();
		// The result comes back as cancelled rather than 1, so MainActivity picks up the changes
		// only through restart and resume.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		idle();
		// The activity stays open with every changed setting in force: zoom buttons hidden,
		// keep-screen-on off, inverted colours, larger text, no favourite marker.
		assertFalse(activity.isFinishing());
		assertEquals(View.INVISIBLE, activity.zoomInButton.getVisibility());
		assertEquals(View.INVISIBLE, activity.zoomOutButton.getVisibility());
		assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(Filter.INVERT, activity.mapView.getModel().displayModel.getFilter());
		assertEquals(1.6f, activity.renderLayer.getTextScale(), 0f);
		assertEquals(0, markers(activity));
	}

	private static int markers(MainActivity activity) {
		// Only Marker layers are counted, so the render layer and other overlays are skipped.
		int n = 0;
		for (Layer layer : activity.mapView.getLayerManager().getLayers())
			if (layer instanceof Marker)
				n++;
		return n;
	}

	@Test
	public void aboutDialog() throws Exception {
		MainActivity activity = SampleTown.startApp();
		clickDrawer(activity, 4);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((android.widget.TextView) about.findViewById(ResourceLookup.viewId("appVersion_Text2"))).getText().toString());
		assertNotNull(about.findViewById(ResourceLookup.viewId("appIcon")).getBackground());
		// Rate starts a market VIEW intent for the app's package. Email starts a wrapping intent
		// whose EXTRA_INTENT is a SENDTO.
		about.findViewById(ResourceLookup.viewId("btnRate")).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=org.prirerel.mapyourtown", rate.getDataString());
		about.findViewById(ResourceLookup.viewId("btnEmail")).performClick();
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("support@vendor.example", email.getData().getSchemeSpecificPart());
		about.findViewById(ResourceLookup.viewId("btnPrivacyPolicy")).performClick();
		idle();
		AlertDialog privacy = latestAlert();
		// The privacy policy dialog's view is a WebView, checked through the last URL it loaded.
		WebView web = (WebView) ((ShadowAlertDialog) shadowOf(privacy)).getView();
		assertEquals("https://www.vendor.example/privacy_policy.html", shadowOf(web).getLastLoadedUrl());
		privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		about.findViewById(ResourceLookup.viewId("btnExit")).performClick();
		assertFalse(about.isShowing());

		// Offline, the three buttons that need the network are disabled, while Exit stays usable.
		setOnline(false);
		clickDrawer(activity, 4);
		about = ShadowDialog.getLatestDialog();
		for (String button : new String[] { "btnRate", "btnEmail", "btnPrivacyPolicy" })
			assertFalse(about.findViewById(ResourceLookup.viewId(button)).isEnabled());
		assertTrue(about.findViewById(ResourceLookup.viewId("btnExit")).isEnabled());
	}

	@Test
	public void purchaseUnavailableKeepsAppUnpaid() throws Exception {
		MainActivity activity = SampleTown.startApp();
		assertNotNull(activity.adView);
		// With purchase unavailable, nothing changes: not purchased in memory or in storage, the
		// ad still shown, six drawer rows.
		clickDrawer(activity, 5);
		idle();
		assertFalse(activity.isFinishing());
		assertFalse(StorageInfo.load(activity).purchased);
		assertFalse(activity.userData.purchased);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		ListView drawer = activity.findViewById(ResourceLookup.viewId("list_slidermenu"));
		assertEquals(6, drawer.getAdapter().getCount());
	}

	@Test
	public void paidAppHasNoPurchaseEntryAndNoAd() throws Exception {
		StorageInfo info = StorageInfo.load(RuntimeEnvironment.getApplication());
		// A purchase saved before start removes the purchase row, leaving five rows, and no ad
		// view is created.
		info.purchased = true;
		info.save(RuntimeEnvironment.getApplication());
		MainActivity activity = SampleTown.startApp();
		ListView drawer = activity.findViewById(ResourceLookup.viewId("list_slidermenu"));
		assertEquals(5, drawer.getAdapter().getCount());
		assertNull(activity.adView);
	}

	@Test
	public void drawerHidesAd() throws Exception {
		MainActivity activity = SampleTown.startApp();
		// Opening the drawer takes animation frames before the ad is hidden, and closing it shows
		// the ad again.
		activity.openDrawerPanel(null);
		drawFrames(activity);
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		((DrawerLayout) activity.findViewById(ResourceLookup.viewId("drawer_layout"))).closeDrawers();
		drawFrames(activity);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	/** The drawer slides while the screen draws, as Android's UI thread draws it frame by frame. */
	private static void drawFrames(MainActivity activity) {
		View screen = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			// 60 frames of 16 ms give the drawer close to a second to slide fully.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	@Test
	public void ratingPromptOnFourthLaunch() throws Exception {
		StorageInfo info = StorageInfo.load(RuntimeEnvironment.getApplication());
		// Three saved launches make this start the fourth, which shows the first rating prompt.
		info.launchCount = 3;
		info.save(RuntimeEnvironment.getApplication());
		MainActivity activity = SampleTown.startApp();
		AlertDialog like = latestAlert();
		assertTrue(like.isShowing());
		// Yes leads to a second dialog with "Remind me later" and "No, thanks". Accepting it opens
		// the market page and saves rated.
		like.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog thanks = latestAlert();
		assertEquals("Remind me later", thanks.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("No, thanks", thanks.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=org.prirerel.mapyourtown", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(StorageInfo.load(activity).rated);
	}

	@Test
	public void ratingPromptRules() throws Exception {
		StorageInfo info = StorageInfo.load(RuntimeEnvironment.getApplication());
		// Starting from two saved launches, the third start shows no prompt. The fourth, offline,
		// still counts the launch but shows nothing. The fifth, online, shows the prompt.
		info.launchCount = 2;
		info.save(RuntimeEnvironment.getApplication());
		SampleTown.startApp(); // third launch
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		setOnline(false);
		SampleTown.startApp(); // fourth, offline
		assertEquals(4, StorageInfo.load(RuntimeEnvironment.getApplication()).launchCount);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		setOnline(true);
		MainActivity activity = SampleTown.startApp();
		// Declining opens an email chooser and saves declinedRating. The shown-dialog count stays
		// at 1 after the next start, so the prompt is not offered again.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(StorageInfo.load(activity).declinedRating);
		SampleTown.startApp();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
