/*
 * Draws a route as a coloured line with waypoint icons, or as a single framed icon at the route's
 * centre when the whole route would span less than 20dp on screen. drawTo asks the nested
 * RouteOverlayPoints to refresh its render points; that class chooses between loading waypoints
 * through the WaypointsLoader and setting mShowMapHead, and it wraps each waypoint in a
 * RouteRenderPoint that picks the waypoint's icon. When the path is drawn, the order is a wider
 * white line, white icon silhouettes, the coloured line, and finally the real icons, so each layer
 * sits on top of the one before. Icon bitmaps are kept in mBitmapCache by name, and the map-head
 * bitmap is built once and reused.
 */
package com.normetia.viewranger.map_new.overlays;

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
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.DrawPhotoWithFrame;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.AbstractPathOverlay;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.ui.utils.IconSizeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class RouteOverlay2 extends AbstractPathOverlay {
    private WaypointsLoader mLoader;

    private RouteOverlayPoints mPoints = null;
    private Paint mWaypointPaint;
    private boolean mSimpleRendering = false;
    /**
     * Icon level compared with the ROUTE_ICONS constants using >=: 0 draws none, 1 adds start and
     * finish icons, and 3 also adds icons for interesting waypoints.
     */
    private int mDrawIcons = 3;
    /**
     * Base icon size in dp, converted to pixels and passed to IconSizeUtils for each icon.
     */
    private float mBaseIconSize = 16.0f;
    private VRCoordinate mCenterPos = null;
    private String mRouteIcon = null;
    /**
     * Route centre in map coordinates, computed on the first map-head draw with that call's
     * country and then reused.
     */
    private VRDoublePoint mCenterInMapCoordinates = null;
    private Bitmap mMapHeadBitmap = null;

    /**
     * Icon bitmaps by name only, so the first size requested for a name is the size used for that
     * name from then on.
     */
    HashMap<String, Bitmap> mBitmapCache = new HashMap<>();

    public interface WaypointsLoader {
        Observable<RouteWaypoints> loadWaypoints(CancelIndicator cancel);
    }

    public RouteOverlay2(WaypointsLoader loader, VRCoordinateRect rr, String routeIcon) {
        mLoader = loader;
        bounds = rr;
        // The centre of the given rect is where the map head is drawn while the route is too small
        // to show as a line.
        mCenterPos = rr.center();

        setColor(0xFF0000FF);
        mWaypointPaint = new Paint();
        mWaypointPaint.setStyle(Paint.Style.FILL);
        mWaypointPaint.setAntiAlias(true);

        setStrokeWidth(ScreenUtils.dpF(2.5f));

        mPoints = new RouteOverlayPoints();
        mRouteIcon = routeIcon;
    }

    public void setSimpleRendering(boolean simpleRendering) {
        mSimpleRendering = simpleRendering;
    }

    /**
     * Simple rendering draws the route in plain white, whatever colour was set.
     */
    @Override
    public int getColor() {
        if (mSimpleRendering) {
            return Color.WHITE;
        } else {
            return super.getColor();
        }
    }

    public void setDrawIcons(int drawIcons) {
        mDrawIcons = drawIcons;
    }

    public void setBaseIconSize(float baseIconSize) {
        mBaseIconSize = baseIconSize;
    }

    @Override
    public Observable<Object> drawTo(MapDrawer mapDrawer, ITileProvider tileProvider, Canvas screen, int w, int h, int zoomLevel, float hypsometricRotation, @Deprecated float hypsometricRotation2, float northing, float easting, MapDrawInfo mapDrawInfo) {
        // The Observable, when not null, reports the loading of new render points; every path out
        // of drawTo returns it so the caller can wait for the load.
        Observable<Boolean> pointsToRenderLoadingObservable = mPoints.updatePointsToRender(mapDrawer, tileProvider, mapDrawInfo);

        List<RouteRenderPoint> pathToRender = mPoints.getRenderPoints(mapDrawInfo);
        if (pathToRender == null) {
            // No path means the route is not loaded or is too small; in the second case only the
            // centre icon is drawn.
            if (mPoints.mShowMapHead) {
                drawMapHead(tileProvider, screen, mapDrawInfo);
            }

            if (pointsToRenderLoadingObservable != null) {
                return pointsToRenderLoadingObservable.cast(Object.class);
            } else {
                return null;
            }
        }

        float[] routeToRender = getLineForPoints(pathToRender, mapDrawInfo);

        if (routeToRender == null) {
            if (pointsToRenderLoadingObservable != null) {
                return pointsToRenderLoadingObservable.cast(Object.class);
            } else {
                return null;
            }
        }

        float strokeWidth = this.mStrokeWidth;

        if (!mSimpleRendering) {
            // The white line is 1.7 times the stroke width, so after the coloured line is drawn on
            // top, a white border of 0.35 stroke widths shows on each side.
            mLinePaint.setStrokeWidth(strokeWidth * 1.7f);
            mLinePaint.setColor(0xFFFFFFFF);

            screen.drawLines(routeToRender, mLinePaint);
        }

        if (!mSimpleRendering) {
            if (mDrawIcons != ROUTE_ICONS_NONE) {
                drawIcons(screen, mapDrawer, pathToRender, mapDrawInfo, true);
            }
        }

        // The shared paint was widened and whitened for the border, so width and colour must be
        // set back before the main line is drawn.
        mLinePaint.setStrokeWidth(strokeWidth);
        mLinePaint.setColor(getColor());

        screen.drawLines(routeToRender, mLinePaint);

        if (!mSimpleRendering) {
            // The real icons come last so that they sit above both lines and above their white
            // silhouettes.
            if (mDrawIcons != ROUTE_ICONS_NONE) {
                drawIcons(screen, mapDrawer, pathToRender, mapDrawInfo, false);
            }
        }

        if (pointsToRenderLoadingObservable != null) {
            return pointsToRenderLoadingObservable.cast(Object.class);
        } else {
            return null;
        }
    }

    private void drawMapHead(ITileProvider tileProvider, Canvas screen, MapDrawInfo mapDrawInfo) {
        if (mCenterInMapCoordinates == null) {
            mCenterInMapCoordinates = mCenterPos.getEN(tileProvider.getCountry());
        }

        VRDoublePoint pt = mCenterInMapCoordinates;

        // The y value is negated when used below, because the canvas y axis runs opposite to
        // northing.
        float posX = (float) ((pt.x - mapDrawInfo.leftEasting) / mapDrawInfo.mapUnitsPerPixel);
        float posY = (float) ((pt.y - mapDrawInfo.bottomNorthing) / mapDrawInfo.mapUnitsPerPixel);

        Rect src = new Rect();
        RectF dst = new RectF();

        Bitmap iconBitmap = mMapHeadBitmap;
        if (iconBitmap == null) {
            // The route's own icon is used if it has one, otherwise the default waypoint icon.
            String route = mRouteIcon == null ? VRIcons.getDefaultWptIcon() : mRouteIcon;

            Bitmap icon = loadIcon(route, null, ScreenUtils.dp(20f), VRIcons.getDefaultWptIcon());


            DrawPhotoWithFrame.ImageFrameArgs params = new DrawPhotoWithFrame.ImageFrameArgs();
            params.picWidth = ScreenUtils.dp(22);
            params.tailWidth = params.tailHeight = ScreenUtils.dp(6);
            params.frameWidth = ScreenUtils.dp(2);
            params.frameColor = 0xFF198EBE;
            params.expandPicToFillFrame = true;

            // The framed bitmap does not change between draws, so it is built once and kept in
            // mMapHeadBitmap.
            iconBitmap = DrawPhotoWithFrame.imageWithPicureFrame(icon, VRApplication.getAppContext(), params);
            mMapHeadBitmap = iconBitmap;
        }

        dst.left = posX - iconBitmap.getWidth() / 2;
        dst.right = dst.left + iconBitmap.getWidth() - 1;

        // The bitmap is centred horizontally and raised by its height divided by 1.2; for a 60 px
        // bitmap the top is 50 px above the point and the bottom 9 px below it.
        dst.top = -posY - (int) ((iconBitmap.getHeight()) / 1.2);
        dst.bottom = dst.top + iconBitmap.getHeight() - 1;

        src.left = src.top = 0;
        src.right = iconBitmap.getWidth();
        src.bottom = iconBitmap.getHeight();

        screen.drawBitmap(iconBitmap, src, dst, mWaypointPaint);
    }

    private static final int ROUTE_ICONS_NONE = 0x00;
    private static final int ROUTE_ICONS_START_FINISH = 0x01;
    private static final int ROUTE_ICONS_INTERESTING = 0x03;

    private void drawIcons(Canvas screen, MapDrawer mapDrawer, List<RouteRenderPoint> pathToRender, MapDrawInfo dr, boolean forShadow) {
        if (pathToRender == null) {
            return;
        }

        if (forShadow) {
            // The SRC_IN filter keeps only the icon's shape and fills it with translucent white,
            // giving the silhouette drawn under the lines.
            mWaypointPaint.setColorFilter(new PorterDuffColorFilter(0xBBFFFFFF, PorterDuff.Mode.SRC_IN));
        } else {
            mWaypointPaint.setColorFilter(null);
        }

        Rect src = new Rect();
        RectF dst = new RectF();

        float previousPointRenderX = 0;
        float previousPointRenderY = 0;

        float minimumDistanceBetweenIcons = ScreenUtils.dpF(10f);
        // The distance is squared so that the check below can compare squared distances without a
        // square root.
        minimumDistanceBetweenIcons *= minimumDistanceBetweenIcons;

        for (int i = 0; i < pathToRender.size(); i++) {
            RouteRenderPoint pt = pathToRender.get(i);

            String icon = pt.getIcon();

            // Points without an icon, or with the name "empty", draw nothing and do not change the
            // distance check.
            if (icon == null || icon.equals("empty")) {
                continue;
            }

            VRDoublePoint mapCoordinate = pt.getMapCoordinate();

            float posX = (float) ((mapCoordinate.x - dr.leftEasting) / dr.mapUnitsPerPixel);
            float posY = (float) ((mapCoordinate.y - dr.bottomNorthing) / dr.mapUnitsPerPixel);

            Bitmap iconBitmap = loadIcon(icon, mapDrawer, pt.iconSize, VRIcons.getDefaultWptIcon());

            // The first and last points are always drawn; an inner icon is skipped if it lies
            // within 10dp of the last inner icon drawn, or of the screen origin before any inner
            // icon has been drawn.
            if (i <= 0 || (i >= pathToRender.size() - 1)) {
                //This is the first or last point, so we don't skip
            } else {
                float rdx = posX - previousPointRenderX;
                float rdy = posY - previousPointRenderY;

                if (rdx * rdx + rdy * rdy < minimumDistanceBetweenIcons) {
                    continue;
                }

                previousPointRenderX = posX;
                previousPointRenderY = posY;
            }

            dst.left = posX - iconBitmap.getWidth() / 2;
            dst.right = dst.left + iconBitmap.getWidth() - 1;

            dst.top = -posY - iconBitmap.getHeight() / 2;
            dst.bottom = dst.top + iconBitmap.getHeight() - 1;

            if (forShadow) {
                // The silhouette is enlarged on each side by the white border's width beyond the
                // line; with a 10 px stroke that is (17 - 10) / 2 = 3.5 px.
                float indent = ((mStrokeWidth * 1.7f) - mStrokeWidth) / 2f;
                dst.left -= indent;
                dst.right += indent;
                dst.top -= indent;
                dst.bottom += indent;
            }

            src.left = src.top = 0;
            src.right = iconBitmap.getWidth();
            src.bottom = iconBitmap.getHeight();

            screen.drawBitmap(iconBitmap, src, dst, mWaypointPaint);
        }
    }

    private Bitmap loadIcon(String name, MapDrawer mapDrawer, float iconSize, String defaultName) {

        Bitmap iconBitmap = mBitmapCache.get(name);

        if (iconBitmap == null) {
            VRBitmapCache bitmapCache = new VRBitmapCache();
            // On a miss the icon is loaded at the requested size; if that fails, the default is
            // loaded once with no further fallback, so the recursion stops after one step.
            iconBitmap = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), name, iconSize, true, false, false);

            if (iconBitmap == null && defaultName != null) {
                iconBitmap = loadIcon(defaultName, mapDrawer, iconSize, null);
            }

            // The result is stored even when it is null, so a missing icon is not looked up again.
            mBitmapCache.put(name, iconBitmap);
        }

        return iconBitmap;
    }

    @Override
    protected void recalculateBounds() {
        bounds = mPoints.getBounds();
    }

    private class RouteRenderPoint extends AbstractPathOverlay.RenderPoint {
        boolean mIsInteresting = false;
        private VRCoordinate mCoordinate;
        private VRDoublePoint mMapCoordinate;
        private String mIcon;
        private float iconSize = -1f;

        public RouteRenderPoint(RouteWaypoint waypoint, VRDoublePoint pt, int i, int size) {
            mMapCoordinate = pt;
            // The waypoint's own icon is used unless it is marked default; only then is an icon
            // chosen from the icon level and the point's position.
            mIsInteresting = waypoint.isInteresting();
            mCoordinate = waypoint.getCoordinate();

            String icon = waypoint.getIcon();

            if (waypoint.isIconDefault()) {
                icon = null;
            }

            if (icon == null) {
                // Example: at level 1 an interesting waypoint in the middle of the route gets no
                // icon, while index 0 gets "start" and index size - 1 gets "finish".
                if (mDrawIcons >= ROUTE_ICONS_INTERESTING && isInteresting()) {
                    icon = "defaultwaypoint";
                } else if (mDrawIcons >= ROUTE_ICONS_START_FINISH && i == 0) {
                    icon = "start";
                } else if (mDrawIcons >= ROUTE_ICONS_START_FINISH && i == size - 1) {
                    icon = "finish";
                }
            }

            if (icon != null) {
                // The size is cut to whole pixels; it stays -1 when the point has no icon.
                iconSize = (int) IconSizeUtils.getIconsize(icon, ScreenUtils.dpF(mBaseIconSize));
            }

            mIcon = icon;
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
            return mIsInteresting;
        }

        public String getIcon() {
            return mIcon;
        }
    }

    @Override
    public OverlayPoints getPoints() {
        return mPoints;
    }

    private class RouteOverlayPoints extends AbstractPathOverlay.OverlayPoints<RouteWaypoints, RouteWaypoint, RouteRenderPoint> {
        /**
         * Set to true once the loader delivers a non-null set of waypoints.
         */
        boolean mHasRoute;
        private double mHeightMeters = Double.NaN;
        private double mWidthMeters = Double.NaN;
        private boolean mShowMapHead = false;

        public RouteOverlayPoints() {
        }

        @Override
        protected Observable<RouteWaypoints> getObjectWithPoints(MapDrawer mapDrawer, MapDrawInfo mapDrawInfo, CancelIndicator cancel) {
            // The route size is taken from bounds only on the first call; NaN marks that it has
            // not yet been read.
            if (Double.isNaN(mHeightMeters) || Double.isNaN(mWidthMeters)) {
                mWidthMeters = bounds.width();
                mHeightMeters = bounds.height();
            }

            // The route is drawn as a line when its larger side covers at least 20dp of screen;
            // for example 2000 m at 50 m per pixel gives 40 px.
            boolean canDraw = !(Math.max(mWidthMeters, mHeightMeters) / mapDrawInfo.metersPerPixel < ScreenUtils.dp(20f));
            if (canDraw) {
                mShowMapHead = false;
                // Results are moved to the cpu scheduler before they are checked and handed back.
                return mLoader.loadWaypoints(cancel).observeOn(VRSchedulers.cpu()).map(new Func1<RouteWaypoints, RouteWaypoints>() {
                    @Override
                    public RouteWaypoints call(RouteWaypoints waypoints) {
                        if (waypoints != null) {
                            mHasRoute = true;
                        }
                        return waypoints;
                    }
                });
            } else {
                mShowMapHead = true;
                // A too-small route loads no waypoints; it emits null and the flag makes drawTo
                // draw the centre icon.
                return Observable.just(null);
            }
        }

        @Override
        protected int getPointCount(RouteWaypoints routeWaypoints) {
            return routeWaypoints.count();
        }

        @Override
        protected RouteWaypoint getPointAtIndex(RouteWaypoints routeWaypoints, int index) {
            if (index >= routeWaypoints.count()) {
                return null;
            }
            RouteWaypoint wp = routeWaypoints.getWaypoint(index);
            if (wp == null) {
                return null;
            }

            return wp;
        }

        @Override
        protected RouteRenderPoint createRenderPoint(RouteWaypoint point, VRDoublePoint mapCoordinates, int index, int size) {
            return new RouteRenderPoint(point, mapCoordinates, index, size);
        }

        @Override
        protected double getMinRenderDistance() {
            // Half the stroke width is given to the base class as the minimum render distance
            // between points.
            return (double) mStrokeWidth / 2d;
        }
    }
}
