package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.prirerel.mapyourtown.TownMapApplication;

/**
 * The folder the maps are kept in, ending in a separator. Until one is chosen it is
 * <first external volume>/Android/data/<package>/.
 */
public class StorageInfo {

	private static final String PREFS = "storage";
	private static final String KEY_PATH = "path";

	public String path;

	public static StorageInfo from(Context context) {
		StorageInfo info = new StorageInfo();
		// null means prepare() has never saved a folder.
		info.path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATH, null);
		if (info.path == null) {
			File[] dirs = TownMapApplication.getExternalDirs(context);
			// Falls back to the external storage root when the app-specific list is missing or its
			// first volume is unavailable.
			File first = dirs != null && dirs.length > 0 && dirs[0] != null ? dirs[0] : Environment.getExternalStorageDirectory();
			// e.g. "/storage/emulated/0/Android/data/<package>/files" gives
			// "/storage/emulated/0/Android/data/<package>/".
			info.path = volumeRoot(first) + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
		}
		return info;
	}

	/** The root of the volume dir lies on (the part before Android/data), ending in a separator. */
	public static String volumeRoot(File dir) {
		String p = dir.getAbsolutePath();
		// e.g. "/mnt/sd/Android/data/x/files" gives "/mnt/sd/". A path without that part is
		// returned whole, plus a separator.
		int i = p.indexOf(File.separator + "Android" + File.separator + "data");
		return (i >= 0 ? p.substring(0, i) : p) + File.separator;
	}

	/** Creates the folder and keeps path as the map folder. */
	public void prepare(Context context) {
		new File(path).mkdirs();
		// Once saved, from() returns this path instead of the default.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PATH, path).apply();
	}
}
