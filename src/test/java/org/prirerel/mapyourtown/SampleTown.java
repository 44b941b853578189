package org.prirerel.mapyourtown;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Installs the made-up sample town (sample/) into a map folder: town.map, town.smdb and graph/. */
public class SampleTown {

	/** On Mill Road and on Church Lane, strictly inside the bounds: the route between them turns once. */
	public static final double START_LAT = 47.4990, START_LON = 9.9950, END_LAT = 47.5010, END_LON = 10.0000;

	/**
	 * Safe to call again on the same folder: the map is overwritten, the database is rebuilt, and
	 * the graph is imported or loaded.
	 */
	public static void install(File mapDir) throws IOException {
		mapDir.mkdirs();
		Files.copy(Paths.get("sample/town.map"), new File(mapDir, "town.map").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File smdb = new File(mapDir, "town.smdb");
		// So the scripts always run on an empty database, never on top of rows from before.
		smdb.delete();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(smdb, null)) {
			// The schema comes first, then the town's rows.
			for (String file : new String[] { "src/main/sql/smdb.sql", "sample/town.sql" }) {
				// Whole comment lines are dropped before the split on ';', since a ';' in a
				// comment would cut a statement. The scripts must hold no ';' inside a literal.
				String sql = Files.readAllLines(Paths.get(file)).stream().filter(l -> !l.startsWith("--"))
						.collect(Collectors.joining("\n"));
				// execSQL runs one statement at a time, so the script is split.
				for (String statement : sql.split(";"))
					if (statement.trim().length() > 0)
						db.execSQL(statement);
			}
		}
		GraphHopper gh = new GraphHopperOSM().forDesktop();
		gh.setDataReaderFile("sample/town.osm");
		gh.setGraphHopperLocation(new File(mapDir, "graph").getPath());
		gh.setEncodingManager(new EncodingManager("car,bike,foot"));
		// No contraction-hierarchy preparation, which keeps the import quick; every vehicle is
		// routed on the plain graph.
		gh.setCHEnabled(false);
		// GraphHopper otherwise drops small road networks, and the town's few roads could all go.
		gh.setMinNetworkSize(0, 0);
		gh.importOrLoad();
		// Closed so the app opens the graph files on its own.
		gh.close();
	}

	/** Installs the town into the app's map folder and starts MainActivity as Android starts it. */
	public static MainActivity startApp() throws IOException {
		// The folder StorageInfo names is the one the app reads its maps from.
		install(new File(storage.StorageInfo.from(RuntimeEnvironment.getApplication()).path));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted while the activity started.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
