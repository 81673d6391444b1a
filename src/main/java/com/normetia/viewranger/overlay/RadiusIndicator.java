/*
 * Draws a circle of fixed ground radius around a map point, with a faint fill and a stronger
 * outline. The radius is kept in kilometres and turned into pixels on every draw, so the circle
 * keeps its ground size as the map zooms.
 */
package com.normetia.viewranger.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.VRMapViewState;

public class RadiusIndicator extends VRBaseObject {

    private VRIntegerPoint mPosition;
    /**
     * Radius in kilometres; setRadius takes the same unit.
     */
    private float kmRadius;

    private Paint mPaint;

    public RadiusIndicator(VRIntegerPoint position, float radius) {
        this.mPosition = position;
        this.kmRadius = radius;
    }

    @Override
    public void drawInto(VRObjectDrawer objectDrawer, VRMapViewState currentViewState, VRRectangle screenBounds, VRBaseObject selectedObject) {

        mPaint = new Paint();

        // Works only with an Android drawer; any other VRObjectDrawer throws ClassCastException.
        Canvas canvas = ((VRAndroidObjectDrawer)objectDrawer).getCanvas();

        float mRadius = kmRadius * 1000.0f;

        VRIntegerPoint newP = new VRIntegerPoint(mPosition);
        // These points stay in map coordinates and are used for the ground distance; the Px copies
        // below are turned into screen pixels.
        VRIntegerPoint left = new VRIntegerPoint(screenBounds.left, screenBounds.getCenterPoint().y);
        VRIntegerPoint right = new VRIntegerPoint(screenBounds.right, screenBounds.getCenterPoint().y);

        VRIntegerPoint leftPx = new VRIntegerPoint(screenBounds.left, screenBounds.getCenterPoint().y);
        VRIntegerPoint rightPx = new VRIntegerPoint(screenBounds.right, screenBounds.getCenterPoint().y);
        currentViewState.mapToDisplay(leftPx);
        currentViewState.mapToDisplay(rightPx);
        double mapDist = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(left, right);
        double pxDist = leftPx.distance(rightPx);

        currentViewState.mapToDisplay(newP);

        // Pixels per metre times metres: with a 2 km radius and a screen 1000 px wide spanning
        // 10000 m, this gives 2000 × 1000 / 10000 = 200 px.
        float radius = (float)(((mRadius * pxDist) / mapDist));

        // Draw a semi-transparent filled circle with a stronger outline.
        mPaint.setStyle(Paint.Style.FILL);
        // ARGB colours share one hue, with alpha 0x11 for the fill and 0x33 for the outline.
        mPaint.setColor(0x1100D5FF);
        canvas.drawCircle(newP.x, newP.y, radius, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Draw.dp(3));
        mPaint.setColor(0x3300D5FF);
        canvas.drawCircle(newP.x, newP.y, radius, mPaint);

    }

    /**
     * Takes kilometres; the new value is used on the next draw.
     */
    public void setRadius(float rad) {
        kmRadius = rad;
    }
}
