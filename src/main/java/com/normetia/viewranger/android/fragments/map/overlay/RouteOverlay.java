/*
 * Draws the route being navigated as a line over a wider white outline, with waypoint icons along
 * it. RouteOverlayPoints takes the waypoints from the navigator and turns them into
 * RouteRenderPoint objects. drawTo draws the current render points and returns the observable of
 * any pending recalculation. Icons load asynchronously by name into mBitmapCache, and each bitmap
 * that arrives triggers a map redraw. Simple rendering draws a white line and no icons.
 */
package com.normetia.viewranger.android.fragments.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.communication.ImageLoader;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.AbstractPathOverlay;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class RouteOverlay extends AbstractPathOverlay {
    private RouteOverlayPoints mPoints = null;

    private boolean mSimpleRendering = false;

    // 0 = no icons, 3 = also a default icon for interesting waypoints without one
    private int mDrawIcons = 3;
    /**
     * Maps icon name to bitmap. A null value means a load was started but has delivered nothing,
     * which keeps loadIcon from running twice for a name. A failed load leaves the null, so that
     * name is not requested again.
     */
    HashMap<String, Bitmap> mBitmapCache = new HashMap<>();

    private Paint mWaypointPaint;

    public RouteOverlay() {
        setColor(0xFF0000FF);
        mWaypointPaint = new Paint();
        mWaypointPaint.setStyle(Paint.Style.FILL);
        mWaypointPaint.setAntiAlias(true);
        setStrokeWidth(ScreenUtils.dpF(2.5f));

        mPoints = new RouteOverlayPoints();
    }

    public boolean hasRoute() {
        return mPoints.hasRoute();
    }

    public void setSimpleRendering(boolean enabled) {
        mSimpleRendering = enabled;
    }

    @Override
    public int getColor() {
        if (mSimpleRendering)
            return Color.WHITE;
        return super.getColor();
    }

    public void refresh() {
        mPoints.reset();
    }

    @Override
    protected void recalculateBounds() {
        bounds = mPoints.getBounds();
    }

    @Override
    public Observable<Object> drawTo(MapDrawer mapDrawer, ITileProvider tileProvider, Canvas canvas, int originalLeft, int originalTop, int zoom, float mapScale, @Deprecated float density, float rotation, float rotationOffset, MapDrawInfo state) {
        // When this observable is non-null it is returned on every exit path, including the ones
        // where nothing can be drawn yet.
        Observable<Boolean> calculation = mPoints.updatePointsToRender(mapDrawer, tileProvider, state);

        ArrayList<RouteRenderPoint> toRender = mPoints.getRenderPoints(state);
        if (toRender == null) {
            if (calculation != null)
                return calculation.cast(Object.class);
            return null;
        }
        float[] lines = getLineForPoints(toRender, state);

        if (lines == null) {
            if (calculation != null)
                return calculation.cast(Object.class);
            return null;
        }
        // Draw a wider white outline first, then the route line on top.
        float originalLineWidth = mStrokeWidth;

        // The outline is 1.7 stroke widths wide, so 0.35 widths of white show on each side of the
        // coloured line drawn next.
        mLinePaint.setStrokeWidth(1.7f * mStrokeWidth);
        mLinePaint.setColor(0xFFFFFFFF);
        canvas.drawLines(lines, mLinePaint);
        // Icons are drawn in both passes: white, enlarged silhouettes after the outline, then
        // coloured icons after the route line. Each icon therefore ends up above the line with a
        // white rim.
        if (!mSimpleRendering && mDrawIcons != 0)
            drawIcons(canvas, mapDrawer, toRender, state, true);

        // Restored because the outline pass widened the paint.
        mLinePaint.setStrokeWidth(originalLineWidth);
        mLinePaint.setColor(getColor());
        canvas.drawLines(lines, mLinePaint);
        if (!mSimpleRendering && mDrawIcons != 0)
            drawIcons(canvas, mapDrawer, toRender, state, false);

        if (calculation != null)
            return calculation.cast(Object.class);

        return null;
    }

    /**
     * The icon name is null when the waypoint uses the default icon.
     */
    private class RouteRenderPoint extends RenderPoint {
        private float iconSize = -1;
        boolean mIsImportant = false;
        private VRDoublePoint mMapCoordinate;
        private VRCoordinate mCoordinate;
        private String mIcon;

        public RouteRenderPoint(RouteWaypoint waypoint, VRDoublePoint mapCoord) {
            super();

            mMapCoordinate = mapCoord;
            mIsImportant = waypoint.isInteresting();
            mCoordinate = waypoint.getCoordinate();
            String icon = waypoint.getIcon();
            mIcon = waypoint.isIconDefault() ? null : icon;
        }

        @Override
        public VRCoordinate getCoordinate() {
            return mCoordinate;
        }

        @Override
        public VRDoublePoint getMapCoordinate() {
            return mMapCoordinate;
        }

        public boolean isInteresting() {
            return mIsImportant;
        }

        public String getIcon() {
            return mIcon;
        }

    }


    /**
     * With withOutline set, a SRC_IN filter turns each icon into a translucent white silhouette,
     * and the target rectangle is enlarged to form the rim.
     */
    private void drawIcons(Canvas canvas, MapDrawer drawer, List<RouteRenderPoint> points, MapDrawInfo state, boolean withOutline) {
        if (points == null)
            return;

        if (withOutline)
            mWaypointPaint.setColorFilter(new PorterDuffColorFilter(0xBBFFFFFF, PorterDuff.Mode.SRC_IN));
        else
            mWaypointPaint.setColorFilter(null);

        Rect source = new Rect();
        RectF target = new RectF();

        float lastX = 0;
        float lastY = 0;
        float iconSize = ScreenUtils.dpF(10);
        // minDist is compared with a squared distance and equals (10 dp in px)². At density 2 it
        // is 400, so icons within 20 px of the last drawn one are skipped.
        float minDist = iconSize * ScreenUtils.dpF(10);

        synchronized (points) {
            for (RouteRenderPoint point : points) {
                String iconName = point.getIcon();
                if (iconName == null) {
                    // Waypoints without an own icon get the default icon only when interesting.
                    if (mDrawIcons >= 3 && point.isInteresting())
                        iconName = "defaultwaypoint";
                    else
                        continue;
                }

                if (iconName.equals("empty"))
                    continue;

                VRDoublePoint coordinate = point.getMapCoordinate();
                float x = (float) ((coordinate.x - state.leftEasting) / state.mapUnitsPerPixel);
                float y = (float) ((coordinate.y - state.bottomNorthing) / state.mapUnitsPerPixel);
                Bitmap icon = null;

                // The first request for a name stores null and starts a load, so later draws use
                // the default icon until the bitmap arrives.
                if (mBitmapCache.containsKey(iconName)) {
                    icon = mBitmapCache.get(iconName);
                } else {
                    mBitmapCache.put(iconName, null);
                    loadIcon(iconName, drawer); //will start async loading an icon
                }
                if (icon == null) { //use default icon if no icon loaded
                    // The default icon loads only after some waypoint asks for defaultwaypoint.
                    // Until then, icons that are still loading are skipped.
                    icon = mBitmapCache.get("defaultwaypoint");
                    if (icon == null)
                        continue;
                }

                // Skip icons too close to the last drawn one.
                float dx = x - lastX;
                float dy = y - lastY;
                // lastX and lastY start at 0, so the first icon is also skipped when it lies that
                // close to the canvas origin.
                if (dx * dx + dy * dy < minDist)
                    continue;

                // The icon is centred on the point and spans width - 1 by height - 1 pixels.
                target.left = x - icon.getWidth() / 2;
                target.right = target.left + (icon.getWidth() - 1);
                target.top = -y - icon.getHeight() / 2;
                target.bottom = target.top + (icon.getHeight() - 1);

                if (withOutline) {
                    // Each side grows by 0.35 stroke widths, the same margin the outline line has;
                    // e.g. a 5 px stroke adds 1.75 px per side.
                    float diff = (mStrokeWidth * 1.7f - mStrokeWidth) / 2f;
                    target.left -= diff;
                    target.right += diff;
                    target.top -= diff;
                    target.bottom += diff;
                }
                source.left = 0;
                source.top = 0;
                source.right = icon.getWidth();
                source.bottom = icon.getHeight();
                canvas.drawBitmap(icon, source, target, mWaypointPaint); //render icon
                // Only icons that are actually drawn move the spacing reference.
                lastX = x;
                lastY = y;
            }
        }
    }

    private void loadIcon(final String iconName, final MapDrawer mapDrawer) {
        // The default icon loads at 10 dp, named icons at 13 dp.
        final int size = ScreenUtils.dp(iconName.equals("defaultwaypoint") ? 10 : 13);
        // Delivery moves to the main thread, where the cache is updated and a redraw is requested.
        ImageLoader.loadIcon(iconName, size)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Errors are ignored, and the cache keeps its null entry for the name.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Bitmap iconBitmap) {
                        if (iconBitmap != null) {
                            mBitmapCache.put(iconName, iconBitmap);
                            mapDrawer.requestRedraw();
                        }
                    }
                });
    }

    private class RouteOverlayPoints extends OverlayPoints<RouteWaypoints, RouteWaypoint, RouteRenderPoint> {

        public RouteOverlayPoints() {
            super();
        }

        public boolean hasRoute() {
            return mHasRoute;
        }

        boolean mHasRoute = false;

        /**
         * Emits the navigator's navigation object while navigating, and otherwise an Observable of
         * null. mHasRoute is updated on each call, so hasRoute reflects the latest fetch.
         */
        @Override
        protected Observable<RouteWaypoints> getObjectWithPoints(MapDrawer map, MapDrawInfo state, CancelIndicator c) {
            IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator != null && navigator.isNavigating()) {
                RouteWaypoints w = navigator.getNavigationObject();
                if (w != null) {
                    mHasRoute = true;
                    return Observable.just(w);
                }
                mHasRoute = false;
                return Observable.just(null);
            }
            mHasRoute = false;
            return Observable.just(null);
        }

        @Override
        protected int getPointCount(RouteWaypoints object) {
            return object.count();
        }

        @Override
        protected RouteWaypoint getPointAtIndex(RouteWaypoints object, int index) {
            // Out-of-range indexes return null before getWaypoint is reached.
            if (index >= object.count())
                return null;
            RouteWaypoint point = object.getWaypoint(index);

            if (point == null)
                return null;

            return point;
        }

        @Override
        protected RouteRenderPoint createRenderPoint(RouteWaypoint coord, VRDoublePoint map, int zoom, int cacheIndex) {
            return new RouteRenderPoint(coord, map);
        }

        /**
         * Half the line's stroke width, given to the base class as its minimum render distance.
         */
        @Override
        protected double getMinRenderDistance() {
            return mStrokeWidth / 2.0;
        }
    }

}
