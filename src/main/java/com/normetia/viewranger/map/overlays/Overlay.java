/*
 * Base type for map overlays: each one draws onto a canvas, tests taps in screen pixels and
 * reports its geographic bounds. The visibility and selection flags are kept here. Bounds are
 * computed lazily, on first request, through recalculateBounds.
 */
package com.normetia.viewranger.map.overlays;

import android.graphics.Canvas;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;

import rx.Observable;

public abstract class Overlay {
    protected VRCoordinateRect bounds;
    /**
     * Starts false until setVisible is called.
     */
    private boolean visible;
    private boolean selected;

    public VRCoordinateRect getBounds() {
        // Recomputes only while bounds is null, so a subclass whose shape changes must call
        // recalculateBounds itself.
        if (bounds == null) {
            recalculateBounds();
        }
        return bounds;
    }

    protected abstract void recalculateBounds();

    public abstract Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int xFullmap, int yFullmap, int step, float scale, @Deprecated float mapScale, float mapCentreX, float mapCentreY, MapDrawInfo mapDrawInfo);

    public abstract boolean hit(MapView mapView, VRDoublePoint screenPt, int hitTolerance);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean isClickable) {

    }

    public boolean isSelected() {
        return selected;
    }
}
