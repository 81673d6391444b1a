/*
 * Draws a filled circle at one map coordinate, in a fixed colour while selected and in mColor
 * otherwise, and treats taps within the tolerance of its screen position as hits. Tile coordinates
 * of the position are cached per zoom step. setPosition clears that cache so a moved marker is not
 * drawn at its old spot.
 */
package com.normetia.viewranger.map.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.collection.SparseArrayCompat;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;

import rx.Observable;

/**
 * This marker is being so basic that it does not require much explanation about how it works.
 */
public class MarkerOverlay extends Overlay {

    protected VRCoordinate position;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Tile coordinates of position for each step; they are valid only for the current position,
     * hence cleared in setPosition.
     */
    protected SparseArrayCompat<VRDoublePoint> cache = new SparseArrayCompat<VRDoublePoint>();
    /**
     * Passed straight to drawCircle, not multiplied by scale, so the size does not change with
     * zoom.
     */
    private float mRadius = 10;
    protected int mColor = 0xffff0000;

    public MarkerOverlay(double latitude, double longitude) {
        position = new VRLatLonCoordinate(latitude, longitude);
    }

    public MarkerOverlay(VRCoordinate point) {
        position = point;
    }

    @Override
    public Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int xFullmap, int yFullmap, int step, float scale, @Deprecated float mapScale, float mapCentreX, float mapCentreY, MapDrawInfo mapDrawInfo) {
        // The colour set here is overwritten below by the selection check.
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);


        VRDoublePoint tileCoordinates = cache.get(step);
        if (tileCoordinates == null) {
            tileCoordinates = provider.toTileCoordinates(position, step);
            cache.put(step, tileCoordinates);
        }
        // Offset from the view origin in pixels; drawCircle uses −posY, the same sign as the other
        // overlays.
        float posX = (float) (scale * tileCoordinates.x - (double) scale * xFullmap);
        float posY = (float) (scale * tileCoordinates.y - (double) scale * yFullmap);
        if (isSelected()) {
            paint.setColor(0xff5555ee);
        } else {
            paint.setColor(mColor);
        }

        canvas.drawCircle(posX, -posY, mRadius, paint);
        return null;
    }

    @Override
    public void recalculateBounds() {
        bounds = new VRCoordinateRect(position.getLatitude(), position.getLongitude(), position.getLatitude(), position.getLongitude());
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

    public void setPosition(VRCoordinate position) {
        // Cleared first so that drawTo recomputes tile coordinates for the new position at every
        // step.
        this.cache.clear();
        this.position = position;
    }

    public VRCoordinate getPosition() {
        return position;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Affects only drawing; hit still uses hitTolerance, not this radius.
     */
    public void setSize(float radius) {
        mRadius = radius;
    }
}
