/*
 * Sends debug messages to the Android log under the caller's tag.
 */
package org.prirerel.mapyourtown;

import android.util.Log;

public final class AppLogger {

    private AppLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
