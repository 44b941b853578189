/*
 * Static helpers around ACCESS_FINE_LOCATION: they check it, ask for it under a request code, and
 * turn the answer the system passes back for that request into a Result.
 */
package data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Fine location permission: check, request and the answer to a request. */
public final class LocationPermissions {

	public static final class Result {
		private final boolean granted;

		Result(boolean granted) {
			this.granted = granted;
		}

		public boolean isGranted() {
			return granted;
		}
	}

	private LocationPermissions() {
	}

	public static boolean hasPermission(Context context) {
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity, int code) {
		activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, code);
	}

	public static Result checkResult(String[] permissions, int[] grantResults) {
		// Walks the parallel arrays up to the shorter length, and the first fine-location entry
		// decides. An empty answer, as when the request is interrupted, falls through to not
		// granted.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]))
				return new Result(grantResults[i] == PackageManager.PERMISSION_GRANTED);
		}
		return new Result(false);
	}
}
