/*
 * Draws the marker position as a green circle outline, 8 dp in radius with a 4-pixel stroke. No
 * observable is returned.
 */
package com.normetia.viewranger.android.fragments.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.MarkerOverlay;

import rx.Observable;

public class BearingPointOverlay extends MarkerOverlay {

    private int state = 0;

    public BearingPointOverlay() {
        super(null);
    }

    @Override
    public Observable<Object> drawTo(MapDrawer mapDrawer, ITileProvider tileProvider, Canvas canvas, int originaLeft, int originalTop, int zoom, float mapScale, @Deprecated float density, float rotation, float rotationOffset, MapDrawInfo state) {
        if (position == null)
            return null;

        paint.setColor(mColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        // Tile coordinates are cached per zoom level, so the position is projected only once for
        // each level.
        VRDoublePoint point = cache.get(zoom);
        if (point == null) {
            point = tileProvider.toTileCoordinates(position, zoom);
            cache.put(zoom, point);
        }

        // Offset from the view origin in tile units, scaled by mapScale; y is negated when
        // drawing.
        float x = (float) (point.x * mapScale - originaLeft * mapScale);
        float y = (float) (point.y * mapScale - originalTop * mapScale);

        paint.setColor(0xFF00AA00);
        canvas.drawCircle(x, -y, ScreenUtils.dpF(8), paint);

        return null;
    }
}
