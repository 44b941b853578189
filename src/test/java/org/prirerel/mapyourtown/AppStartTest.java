package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the sample town in the map folder, MainActivity started as Android starts it, a picture of the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsOnSampleTown() throws Exception {
		MainActivity activity = SampleTown.startApp();
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		drawTiles(screen, picture);
		assertTrue(activity.mapView.getLayerManager().getLayers().contains(activity.renderLayer));
		// The start centre must lie inside the map file's bounds.
		assertTrue(activity.dataStore.boundingBox().contains(activity.mapView.getModel().mapViewPosition.getCenter()));
		ListView drawer = activity.findViewById(ResourceLookup.viewId("list_slidermenu"));
		// Six entries in the unpaid app; the paid app has five.
		assertEquals(6, drawer.getAdapter().getCount());
		byte zoom = activity.mapView.getModel().mapViewPosition.getZoomLevel();
		activity.zoomInButton.performClick();
		assertEquals(zoom + 1, activity.mapView.getModel().mapViewPosition.getZoomLevel());
		// Zooming back out makes the saved picture show the start zoom.
		activity.zoomOutButton.performClick();
		drawTiles(screen, picture);
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The map's frame buffer hands a new frame over only when the screen draws, as Android's UI thread does. */
	private static void drawTiles(View screen, Bitmap picture) throws InterruptedException {
		// 30 rounds of 100 ms give the render threads about 3 s. Each draw lets a finished frame
		// through.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			screen.draw(new Canvas(picture));
		}
	}
}
