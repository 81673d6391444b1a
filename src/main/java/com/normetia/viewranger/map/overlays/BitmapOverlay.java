/*
 * Draws one bitmap centred on a map coordinate, and counts a tap as a hit when it lands within the
 * tolerance of that coordinate's screen position. The position's tile coordinates are cached per
 * zoom step, so each step converts it only once. This class never changes the position after
 * construction, so cached entries stay valid.
 */
package com.normetia.viewranger.map.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.collection.SparseArrayCompat;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;

import rx.Observable;

public class BitmapOverlay extends Overlay {

    protected VRCoordinate position;
    private Bitmap bitmap;
    private Paint paint = new Paint();
    /**
     * Keyed by step; each entry holds the position as converted by toTileCoordinates.
     */
    protected SparseArrayCompat<VRDoublePoint> cache = new SparseArrayCompat<VRDoublePoint>();

    public BitmapOverlay(VRCoordinate point, Bitmap bitmap) {
        this.position = point;
        this.bitmap = bitmap;
    }

    @Override
    public Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int xFullmap, int yFullmap, int step, float scale, @Deprecated float mapScale, float mapCentreX, float mapCentreY, MapDrawInfo mapDrawInfo) {
        // Draws nothing without a position; this method always returns null, so no asynchronous
        // work is reported.
        if (position == null) {
            return null;
        }

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        VRDoublePoint tileCoordinates = cache.get(step);
        if (tileCoordinates == null) {
            tileCoordinates = provider.toTileCoordinates(position, step);
            cache.put(step, tileCoordinates);
        }
        // Pixel offset of the position from the view origin: scale × (tile coordinate − xFullmap).
        double posX = scale * tileCoordinates.x - (double) scale * xFullmap;
        double posY = scale * tileCoordinates.y - (double) scale * yFullmap;
        RectF rectF = new RectF();
        paint.setColor(Color.RED);
        paint.setColorFilter(null);
        // y is negated for the canvas, and half the bitmap's width and height are subtracted so
        // the image is centred on the point.
        canvas.drawBitmap(bitmap, (float) (posX) - bitmap.getWidth() / 2.0F, -(float) (posY) - bitmap.getHeight() / 2.0F, paint);

        return null;
    }

    @Override
    public boolean hit(MapView mapView, VRDoublePoint screenPt, int hitTolerance) {
        if (position == null) {
            return false;
        }

        VRDoublePoint ourPoint = mapView.getScreenCoordinates(position);
        double distance = ourPoint.distance(screenPt);
        // Strict comparison: a tap exactly hitTolerance away is a miss.
        return (distance < hitTolerance);
    }

    @Override
    public void recalculateBounds() {
        // A zero-size rectangle at the position; this requires a non-null position.
        bounds = new VRCoordinateRect(position.getLatitude(), position.getLongitude(), position.getLatitude(), position.getLongitude());
    }

    public VRCoordinate getPosition() {
        return position;
    }
}
