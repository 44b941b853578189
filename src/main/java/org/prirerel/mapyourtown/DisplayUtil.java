/*
 * Converts dp to pixels using the current display density.
 */
package org.prirerel.mapyourtown;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** Density-independent pixels to screen pixels. */
    public static float dpToPx(int dp, Context context) {
        // For example, 12 dp at density 2.0 gives 24.0 px; callers round as they need.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
