/*
 * Draws the GPS fix as a crosshair of four line segments, coloured by the age and accuracy of the
 * last Location passed to setLocation. The marker position comes from the coordinate held by the
 * base overlay. drawTo reads location, so setLocation must be called before any draw with a
 * non-null position. enable(false) hides the crosshair without clearing either value.
 */
package com.normetia.viewranger.android.fragments.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.SystemClock;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.MarkerOverlay;

import java.util.concurrent.TimeUnit;

import rx.Observable;

public class GPSOverlay extends MarkerOverlay {

    private int state = 0;
    private Location location;
    private boolean enabled = true;

    public GPSOverlay(VRCoordinate coord) {
        super(coord);
    }

    @Override
    public Observable<Object> drawTo(MapDrawer mapDrawer, ITileProvider tileProvider, Canvas canvas, int originaLeft, int originalTop, int zoom, float mapScale, @Deprecated float density, float rotation, float rotationOffset, MapDrawInfo state) {
        if (position == null)
            return null;

        if (!enabled)
            return null;

        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        // Projection cached per zoom level.
        VRDoublePoint point = cache.get(zoom);
        if (point == null) {
            point = tileProvider.toTileCoordinates(position, zoom);
            cache.put(zoom, point);
        }

        float x = (float) (point.x * mapScale - originaLeft * mapScale);
        // Ages use the elapsed-realtime clock. Gray needs a fix under 120 s old whose accuracy is
        // either unreported or under 200 m. E.g. a 45 s old fix at 30 m fails the red test on age
        // and is drawn gray, while a 10 s old fix at 250 m is not drawn at all.
        float y = (float) (point.y * mapScale - originalTop * mapScale);

        // Recent and accurate fix: red; older or less accurate fix: gray; otherwise not drawn.
        if ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) < TimeUnit.SECONDS.toNanos(30) && location.hasAccuracy() && location.getAccuracy() < 50)
            paint.setColor(Color.RED);
        else if ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) < TimeUnit.SECONDS.toNanos(120) && !(location.hasAccuracy() && !(location.getAccuracy() < 200)))
            paint.setColor(Color.GRAY);
        else
            return null;


        // Each arm runs from 5 dp to 20 dp from the centre, which leaves a 10 dp gap around the
        // fix.
        int LINE_LENGTH = ScreenUtils.dp(20);
        int LINE_GAP = ScreenUtils.dp(5);
        canvas.drawLine(x - LINE_LENGTH, -y, x - LINE_GAP, -y, paint);
        canvas.drawLine(x + LINE_GAP, -y, x + LINE_LENGTH, -y, paint);
        canvas.drawLine(x, -y - LINE_LENGTH, x, -y - LINE_GAP, paint);
        canvas.drawLine(x, -y + LINE_GAP, x, -y + LINE_LENGTH, paint);

        return null;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
