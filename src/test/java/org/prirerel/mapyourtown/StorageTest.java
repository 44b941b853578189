/*
 * Tests the storage screen and the stored map path on two fake external volumes, which are added
 * inside a temporary folder before each test. The Volumes shadow makes getExternalFilesDirs return
 * the app folder of every volume. The main test walks from the drawer into settings and then the
 * storage screen. It runs the move and passes each result back up the chain, then restarts
 * MainActivity and checks that it reads the map from the new folder. Other tests cover a failed
 * move, the choice rules and the path that data.StorageInfo.load reads; awaitMove polls because
 * the move runs on its own thread.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import common.StorageItem;

/** The storage screen: the volumes, the choice rules, the move and the map read from the new folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.Volumes.class)
public class StorageTest {

	/** Android lists the app folder of every volume (as Environment knows them); Robolectric's ContextImpl only one. */
	@Implements(className = "android.app.ContextImpl")
	public static class Volumes extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Builds one app folder per volume registered with ShadowEnvironment, and creates each
			// so it exists as it would on a device.
			File[] dirs = Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName());
			for (File dir : dirs)
				dir.mkdirs();
			return dirs;
		}
	}

	private static final String APP_DIR = "Android/data/org.prirerel.mapyourtown";
	private File internal, sdcard;
	private final Context app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder volumes = new TemporaryFolder();

	@Before
	public void addVolumes() {
		internal = ShadowEnvironment.addExternalDir(new File(volumes.getRoot(), "internal").getPath());
		sdcard = ShadowEnvironment.addExternalDir(new File(volumes.getRoot(), "sdcard").getPath());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog choose(StorageActivity activity, int position) {
		// Clicks the wrapped list with the position also used as the id.
		activity.storageList.getWrappedList().performItemClick(null, position, position);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private String string(String name) throws Exception {
		// Looks strings up by name, so the asserts follow the app's own text.
		return app.getString(ResourceLookup.stringId(name));
	}

	/** Waits for the move's thread and the done step on the UI thread; returns the message shown. */
	private static String awaitMove(StorageActivity activity) throws Exception {
		// At most 200 rounds of 10 ms, about 2 s. The loop stops once progressDialog is cleared,
		// and the assert below fails if the move is still running.
		for (int i = 0; i < 200 && activity.progressDialog != null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertNull(activity.progressDialog);
		return message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void movesMapsFromSettingsAndReloadsThemFromNewVolume() throws Exception {
		MainActivity main = SampleTown.startApp();
		File oldDir = main.getMapDirectory();
		assertEquals(new File(internal, APP_DIR), oldDir);
		// The graph file names are taken before the move so the moved set can be compared with
		// them.
		String[] graph = new File(oldDir, "graph").list();
		// These files are not among the map files; the asserts below show they stay in the old
		// folder and are not moved.
		new File(oldDir, "notes.txt").createNewFile();
		new File(oldDir, "tiles").mkdirs();
		new File(oldDir, "tiles/old.map").createNewFile();

		ListView drawer = main.findViewById(ResourceLookup.viewId("list_slidermenu"));
		// The test opens settings through drawer item 3.
		drawer.performItemClick(null, 3, 3);
		IntentForResult settingsStart = shadowOf(main).getNextStartedActivityForResult();
		QuickPrefsActivity settings = Robolectric.buildActivity(QuickPrefsActivity.class, settingsStart.intent).setup().get();
		idle();
		ListAdapter prefs = settings.getPreferenceScreen().getRootAdapter();
		int entry = 0;
		// Finds the storage_location entry by key, so the test does not depend on the order of the
		// preferences.
		while (!"storage_location".equals(((Preference) prefs.getItem(entry)).getKey()))
			entry++;
		settings.getListView().performItemClick(null, entry, entry);
		IntentForResult storageStart = shadowOf(settings).getNextStartedActivityForResult();
		StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, storageStart.intent).setup().get();

		// Position 1 is the sdcard volume.
		AlertDialog question = choose(storage, 1);
		assertEquals(string("storage_move_file"), message(question));
		press(question, DialogInterface.BUTTON_NEUTRAL);
		String doneMessage = awaitMove(storage);
		ProgressDialog progress = null;
		// Keeps the last ProgressDialog among all dialogs shown.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof ProgressDialog)
				progress = (ProgressDialog) shown;
		assertEquals(string("moving_maps"), shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("storage_moved"), doneMessage);
		press(done, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(storage.isFinishing());

		File newDir = new File(sdcard, APP_DIR);
		// The map and database exist only in the new folder afterwards, so they were moved rather
		// than copied.
		for (String moved : new String[] { "town.map", "town.smdb" }) {
			assertTrue(new File(newDir, moved).isFile());
			assertFalse(new File(oldDir, moved).exists());
		}
		String[] movedGraph = new File(newDir, "graph").list();
		Arrays.sort(graph);
		Arrays.sort(movedGraph);
		assertEquals(Arrays.asList(graph), Arrays.asList(movedGraph));
		// The old graph folder stays behind, but it is empty.
		assertEquals(0, new File(oldDir, "graph").list().length);
		assertTrue(new File(oldDir, "notes.txt").exists());
		assertTrue(new File(oldDir, "tiles/old.map").exists());
		assertFalse(new File(newDir, "notes.txt").exists());
		assertFalse(new File(newDir, "tiles").exists());

		// Each activity's result code is passed to its starter: storage to settings, then settings
		// to main. Each one finishes, and main starts a new MainActivity.
		shadowOf(settings).receiveResult(storageStart.intent, shadowOf(storage).getResultCode(), null);
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(settingsStart.intent, shadowOf(settings).getResultCode(), null);
		assertTrue(main.isFinishing());
		MainActivity reloaded = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		assertEquals(newDir, reloaded.getMapDirectory());
		assertTrue(reloaded.mapView.getLayerManager().getLayers().contains(reloaded.renderLayer));
		// The restarted map is centred inside the moved map's bounding box.
		assertTrue(reloaded.dataStore.boundingBox().contains(reloaded.mapView.getModel().mapViewPosition.getCenter()));
	}

	@Test
	public void failedMoveIsReported() throws Exception {
		File oldDir = new File(storage.StorageInfo.from(app).path);
		oldDir.mkdirs();
		new File(oldDir, "town.map").createNewFile();
		// Because the map's target path is a folder, the move fails, and the old map must remain a
		// file.
		new File(sdcard, APP_DIR + "/town.map").mkdirs(); // a folder in the way: the map cannot be written there
		StorageActivity screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
		press(choose(screen, 1), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(string("storage_not_moved"), awaitMove(screen));
		assertTrue(new File(oldDir, "town.map").isFile());
	}

	@Test
	public void choiceRules() throws Exception {
		// the maps were moved to the second volume before
		storage.StorageInfo kept = storage.StorageInfo.from(app);
		kept.path = new File(sdcard, APP_DIR) + File.separator;
		kept.prepare(app);
		new File(kept.path, "town.map").createNewFile();

		StorageActivity screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
		assertEquals(2, screen.storageList.getAdapter().getCount());
		StorageItem card = (StorageItem) screen.storageList.getItemAtPosition(1);
		assertEquals(sdcard + File.separator, card.path);
		// A tolerance of 1 << 24, that is 16 MiB, because free space can change between the two
		// reads.
		assertEquals(sdcard.getUsableSpace(), card.size, 1 << 24);
		// Choosing the volume already in use shows storage_already_set, and its neutral button
		// finishes the screen.
		AlertDialog already = choose(screen, 1);
		assertEquals(string("storage_already_set"), message(already));
		press(already, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
		StorageItem target = (StorageItem) screen.storageList.getItemAtPosition(0);
		// A size equal to the volume's free space shows storage_enough_memory, while one byte less
		// leads to the move question, so the boundary lies at equality.
		screen.currentSize = target.size;
		assertEquals(string("storage_enough_memory"), message(choose(screen, 0)));
		screen.currentSize = target.size - 1;
		AlertDialog question = choose(screen, 0);
		assertEquals(string("storage_move_file"), message(question));
		// The positive button closes the question without moving: no progress dialog appears, and
		// the map and kept path stay as they were.
		press(question, DialogInterface.BUTTON_POSITIVE);
		assertFalse(question.isShowing());
		assertNull(screen.progressDialog);
		assertTrue(new File(kept.path, "town.map").exists());
		assertEquals(kept.path, storage.StorageInfo.from(app).path);
	}

	@Test
	public void loadReadsKeptFolder() {
		// With nothing kept, the path is the internal volume's app folder with a trailing
		// separator.
		assertEquals(new File(internal, APP_DIR) + File.separator, data.StorageInfo.load(app).mapPath);
		storage.StorageInfo kept = storage.StorageInfo.from(app);
		kept.path = new File(sdcard, "maps") + File.separator;
		kept.prepare(app);
		assertEquals(kept.path, data.StorageInfo.load(app).mapPath);
		// The asserts show the kept folder exists after prepare().
		assertTrue(new File(sdcard, "maps").isDirectory());
	}
}
