/*
 * Turns an Android view into a mapsforge bitmap for drawing on the map, and builds mapsforge
 * paints; all members are static.
 */
package org.prirerel.mapyourtown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/** Helpers for map balloons and lines: views drawn into mapsforge bitmaps, paints. */
public final class BalloonUtil {

    private BalloonUtil() {
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** Measures, lays out and draws the view at its natural size into a mapsforge bitmap. */
    public static Bitmap viewToBitmap(Context context, View view) {
        // UNSPECIFIED lets the view report the size its content wants, with no limit set by a
        // parent.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // Layout must follow measure and come before draw; without it the view has no bounds to
        // draw into.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap.createBitmap rejects a zero width or height, so an empty view still gets a 1x1
        // bitmap.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        // Wrapped in a BitmapDrawable because the mapsforge converter takes a Drawable.
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bmp));
    }

    public static Paint createPaint(int color, float strokeWidth, Style style) {
        // Created through the Android graphic factory, the same one used for the bitmaps above.
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }
}
