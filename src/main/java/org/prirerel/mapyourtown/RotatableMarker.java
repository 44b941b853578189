/*
 * Draws a bitmap marker turned by a bearing in degrees around its own map point, and skips the
 * draw when the bitmap's box misses the canvas. It keeps its own copies of position, bitmap and
 * offsets because draw reads these fields. Callers set latLong and bearing directly. Draw projects
 * latLong to pixels, centres the bitmap there, rotates the canvas and restores it.
 */
package org.prirerel.mapyourtown;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Adds rotation to the marker.
 */
class RotatableMarker extends Marker {

    protected float bearing = 0;
    protected float pivotX = 0;
    protected float pivotY = 0;
    /**
     * Read by draw. While it is null, as it is after construction with a null position, draw
     * paints nothing.
     */
    protected LatLong latLong;

    private Bitmap bitmap;
    private int offsetX;
    private int offsetY;

    public RotatableMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.latLong = latLong;
        this.bitmap = bitmap;
        this.offsetX = horizontalOffset;
        this.offsetY = verticalOffset;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte drawZoomLevel, Canvas canvas, Point topLeftPoint) {

        if (this.latLong != null && this.bitmap != null) {
            // Draw the Marker & rotate canvas by its bearing.
            long mapSize = MercatorProjection.getMapSize(drawZoomLevel, displayModel.getTileSize());
            // These are absolute pixels at this zoom; subtracting topLeftPoint below makes them
            // canvas-relative.
            double pixelX = MercatorProjection.longitudeToPixelX(this.latLong.longitude, mapSize);
            double pixelY = MercatorProjection.latitudeToPixelY(this.latLong.latitude, mapSize);

            int halfBitmapWidth = this.bitmap.getWidth() / 2;
            int halfBitmapHeight = this.bitmap.getHeight() / 2;

            // For example, with a bitmap 20 wide, the point 110 px right of topLeftPoint and
            // offset 0: left = 110 - 10 = 100 and right = 120, so the bitmap is centred on the
            // point.
            int left = (int) ((pixelX - topLeftPoint.x) - halfBitmapWidth + this.offsetX);
            int top = (int) ((pixelY - topLeftPoint.y) - halfBitmapHeight + this.offsetY);
            int right = left + this.bitmap.getWidth();
            int bottom = top + this.bitmap.getHeight();

            Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
            Rectangle canvasRectangle = new Rectangle(0.0D, 0.0D, canvas.getWidth(), canvas.getHeight());

            if (!canvasRectangle.intersects(bitmapRectangle)) {
                // The marker is not on the current canvas exit here!
                return;
            }
            final android.graphics.Canvas androidCanvas = AndroidGraphicFactory.getCanvas(canvas);
            // The save, paired with the restore below, keeps the rotation from carrying over to
            // later layers drawn on this canvas.
            androidCanvas.save();


            // Store the center of the canvas
            this.pivotX = (float) (canvas.getWidth()) / 2.0f;
            // These hold the canvas centre, but the rotation below pivots on the marker point
            // instead.
            this.pivotY = (float) (canvas.getHeight()) / 2.0f;

            // Rotate around the marker position
            androidCanvas.rotate(this.bearing, (float) (pixelX - topLeftPoint.x), (float) (pixelY  - topLeftPoint.y));
            // draw the rotated bitmap at the adjusted translated point
            canvas.drawBitmap(this.bitmap,left, top);

            androidCanvas.restore();
        }

    }
}
