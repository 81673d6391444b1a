/*
 * Draws map overlay objects onto the Canvas held by the VRMapDrawer base: routes, recorded tracks,
 * route-search results, buddies with their trails, marker icons and navigation alarm circles. Each
 * object is turned from map coordinates into display pixels through VRMapViewState.mapToDisplay.
 * Each public draw method filters by visibility and takes colours and widths from the UserSettings
 * singleton. Markers then pass through drawMarkerIconAtMapLocation or
 * drawMarkerIconAtDisplayLocation into drawBitmapIcon, and tracks go through drawTrackSection and
 * drawTrackTick. Icons live in a static VRBitmapCache shared by every instance, while scratch
 * points, paints and counters are instance fields reused from call to call, so overlapping calls
 * on one drawer would share them.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.normetia.util.VRColor;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.DrawPhotoWithFrame;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapDrawer;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRObjectDrawer;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.IconSizeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.Vector;

public class VRAndroidObjectDrawer extends VRMapDrawer implements VRObjectDrawer {

    /**
     * Static, so one cache serves every drawer instance. It holds framed route icons under keys
     * built from an icon type and a name, and it also holds marker icons loaded through
     * getVRIconAndCache.
     */
    private static VRBitmapCache sBitmapsCache = new VRBitmapCache();

    /**
     * Frees the icons cached for all drawers; they are loaded again when next drawn.
     */
    public static void recycleBitmaps() {
        // After this call, bitmaps handed out earlier may be recycled. drawBitmapIcon treats a
        // recycled bitmap as missing and draws only the outline or highlight for it.
        sBitmapsCache.clearAndRecycle();
    }

    /**
     * Clears the static cache, so it affects every drawer and not only this one.
     */
    public void releaseImageResources() {
        recycleBitmaps();
    }

    // Shared paints for navigation alarm hints and buddies
    private static Paint naviAlarmPaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both static paints get anti-aliasing only where ScreenUtils.dpF(1) is at most 1.2; denser
     * screens get a plain Paint. They are shared by all drawers, and each use sets style, width
     * and colour again before drawing.
     */
    private static Paint buddyPaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Overwritten with UserSettings.getInstance() by drawTrack and drawBitmapIcon. drawRoute and
     * drawNaviAlarmHints use a local variable of the same name instead.
     */
    private UserSettings doc;

    /**
     * These defaults are in raw pixels and stay in use only when the constructor gets a null
     * Context; otherwise the constructor rebuilds them scaled by density. Each dash array
     * alternates on and off lengths.
     */
    private PathEffect mCornerEffect = new CornerPathEffect(10);
    /**
     * ComposePathEffect applies the inner effect first, so track outlines are rounded at corners
     * and then dashed. The route effects below have no rounding.
     */
    private PathEffect mTrackDotDashEffect = new ComposePathEffect(new DashPathEffect(new float[]{15, 5, 8, 5}, 0), mCornerEffect);
    private PathEffect mTrackDotEffect = new ComposePathEffect(new DashPathEffect(new float[]{8, 5}, 0), mCornerEffect);
    private PathEffect mTrackDashEffect = new ComposePathEffect(new DashPathEffect(new float[]{15, 5}, 0), mCornerEffect);
    private PathEffect mRouteDotDashEffect = new DashPathEffect(new float[]{15, 5, 8, 5}, 0);
    private PathEffect mRouteDotEffect = new DashPathEffect(new float[]{8, 5}, 0);
    private PathEffect mRouteDashEffect = new DashPathEffect(new float[]{15, 5}, 0);
    private PathEffect mBuddyDashEffect = new DashPathEffect(new float[]{15, 5}, 0);
    /**
     * A 1-on, 1-off dash gives a dotted outline for a buddy whose connection is not valid. The
     * constructor never rescales it.
     */
    private PathEffect mBuddyInvalidDashEffect = new DashPathEffect(new float[]{1, 1}, 0);

    /**
     * Pixel thresholds and stroke widths. The values here apply when there is no Context;
     * otherwise the constructor recomputes each one as round(dp × density).
     */
    private int mRouteDrawIconThresholdPx = 32;
    private int mRouteTickSizePx = 5;
    private int mRouteWidthPx = 2;

    /**
     * With a Context this becomes 64 dp, far above this unscaled default of 2, so ticks on small
     * tracks appear only when no Context was given.
     */
    private int mTrackDrawTicksThresholdPx = 2;
    private int mTrackTickSizePx = 5;
    /**
     * drawTrackSection uses this value divided by 4 with integer division. The default 2 gives 0,
     * so any movement at all keeps a point; at density 3 it becomes 6, giving 1.
     */
    private int mTrackMinPixelsPx = 2;
    private int mTrackWidthPx = 2;

    private int mIconOutlineWidthPx = 2;
    /**
     * Icons larger than these limits are scaled down in drawBitmapIcon unless they are drawn as a
     * watermark.
     */
    private int mIconMaxWidthPx = 30;
    private int mIconMaxHeightPx = 30;

    private int mNaviAlarmStrokeWidthPx = 2;
    private int mBuddyStrokeWidthPx = 2;

    /**
     * Frame styles applied by DrawPhotoWithFrame: one for route-search results, and one for route
     * icons drawn zoomed out or for search items that carry a local route.
     */
    private DrawPhotoWithFrame.ImageFrameArgs imgFrameArgs_searchRoutes = null;
    private DrawPhotoWithFrame.ImageFrameArgs imgFrameArgs_routeLocalZooomedOut = null;

    /**
     * Scratch corners for projecting a bounding box. After tl.subtract(br), tl holds the on-screen
     * extent of the box.
     */
    private VRIntegerPoint tl = new VRIntegerPoint();
    private VRIntegerPoint br = new VRIntegerPoint();

    /**
     * Rounds half up for positive values and uses density 1 when there is no Context. Example: 3
     * dp at density 2.625 gives 7.875 + 0.5 = 8.375, which becomes 8.
     */
    private int dpToPx(int dp) {
        final float scale = this.mContext != null ? this.mContext.getResources().getDisplayMetrics().density : 1.0f;
        int px = (int) (dp * scale + 0.5f);
        return px;
    }

    /**
     * Builds both frame styles, then rescales every pixel size and path effect by the display
     * density of the Context.
     */
    public VRAndroidObjectDrawer(Context context, Canvas c) {
        super(context, c);

        // Stores the context in the base-class field, which dpToPx and the icon loaders read
        // later.
        mContext = context;
        imgFrameArgs_searchRoutes = new DrawPhotoWithFrame.ImageFrameArgs();
        imgFrameArgs_searchRoutes.picWidth = ScreenUtils.dp(22);
        imgFrameArgs_searchRoutes.tailHeight = ScreenUtils.dp(6);
        // The tail is as wide as it is high.
        imgFrameArgs_searchRoutes.tailWidth = imgFrameArgs_searchRoutes.tailHeight;
        imgFrameArgs_searchRoutes.frameWidth = ScreenUtils.dp(2);
        imgFrameArgs_searchRoutes.frameColor = 0xfff58110;
        imgFrameArgs_searchRoutes.expandPicToFillFrame = true;

        imgFrameArgs_routeLocalZooomedOut = new DrawPhotoWithFrame.ImageFrameArgs();
        imgFrameArgs_routeLocalZooomedOut.picWidth = ScreenUtils.dp(22);
        imgFrameArgs_routeLocalZooomedOut.tailHeight = ScreenUtils.dp(6);
        imgFrameArgs_routeLocalZooomedOut.tailWidth = imgFrameArgs_routeLocalZooomedOut.tailHeight;
        imgFrameArgs_routeLocalZooomedOut.frameWidth = ScreenUtils.dp(2);
        imgFrameArgs_routeLocalZooomedOut.frameColor = 0xff198ebe;
        imgFrameArgs_routeLocalZooomedOut.expandPicToFillFrame = true;

        final float scale = context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
        // The labelled block lets a null Context skip every rescaling step, so the raw-pixel field
        // defaults stay in place.
        verGE15:
        {
            if (context == null) {
                break verGE15;
            }

            // Each value is (int)(dp × scale + 0.5). At scale 1.5, 5 dp gives 8.0, which becomes
            // 8, and 2 dp gives 3.5, which becomes 3.
            mRouteTickSizePx = (int) (5.0f * scale + 0.5f);
            mRouteWidthPx = (int) (2.0f * scale + 0.5f);
            mRouteDrawIconThresholdPx = (int) (32.0f * scale + 0.5f);

            mTrackTickSizePx = (int) (5.0f * scale + 0.5f);
            mTrackMinPixelsPx = (int) (2.0f * scale + 0.5f);
            mTrackWidthPx = (int) (2.0f * scale + 0.5f);
            mTrackDrawTicksThresholdPx = (int) (64.0f * scale + 0.5f);

            mIconOutlineWidthPx = (int) (2.0f * scale + 0.5f);

            mIconMaxWidthPx = (int) (30.0f * scale + 0.5f);
            mIconMaxHeightPx = (int) (30.0f * scale + 0.5f);

            mNaviAlarmStrokeWidthPx = (int) (2.0f * scale + 0.5f);

            mBuddyStrokeWidthPx = (int) (2.0f * scale + 0.5f);

            // At scale 2 the long dash is 30 px, the short dash 16 px and the gap 10 px. The gap
            // reuses the track tick size, so any change to that size also changes every dash gap.
            int dashLenLong = (int) (15.0f * scale + 0.5f);
            int dashLenShort = (int) (8.0f * scale + 0.5f);
            int dashSpace = mTrackTickSizePx;

            // The corner effect is rebuilt before the composed track effects so that they pick up
            // the scaled radius and not the 10 px default.
            mCornerEffect = new CornerPathEffect((int) (10.0f * scale + 0.5f));

            mTrackDotDashEffect = new ComposePathEffect(new DashPathEffect(new float[]{
                    dashLenLong, dashSpace, dashLenShort, dashSpace
            }, 0), mCornerEffect);

            mTrackDotEffect = new ComposePathEffect(new DashPathEffect(new float[]{
                    dashLenShort, dashSpace
            }, 0), mCornerEffect);

            mTrackDashEffect = new ComposePathEffect(new DashPathEffect(new float[]{
                    dashLenLong, dashSpace
            }, 0), mCornerEffect);

            // Route dashes use the same lengths as track dashes but have no corner rounding.
            mRouteDotDashEffect = new DashPathEffect(new float[]{
                    dashLenLong, dashSpace, dashLenShort, dashSpace
            }, 0);

            mRouteDotEffect = new DashPathEffect(new float[]{
                    dashLenShort, dashSpace
            }, 0);

            mRouteDashEffect = new DashPathEffect(new float[]{
                    dashLenLong, dashSpace
            }, 0);

            // The valid-buddy dash matches the route dash pattern. The invalid dotted effect is
            // left unscaled.
            mBuddyDashEffect = new DashPathEffect(new float[]{
                    dashLenLong, dashSpace
            }, 0);

        }
    }

    /**
     * checks if only an icon will be drawn for the route
     */
    @Override
    public boolean willOnlyDrawRouteIcon(VRRoute route, VRMapViewState mapState) {
        // Projects the two corners of the route's bounds to the display. The answer is true only
        // when both the width and the height are below the threshold. At density 2 the threshold
        // is 64 px, so a route 40 × 70 px returns false. Unlike drawRoute, this check ignores
        // whether the route is being edited.
        VRRectangle bnds = route.getBounds();
        tl.set(bnds.left, bnds.top);
        br.set(bnds.right, bnds.bottom);
        mapState.mapToDisplay(tl);
        mapState.mapToDisplay(br);
        // Using absolute values keeps the extent positive whichever way the display y axis runs.
        tl.subtract(br);

        return (Math.abs(tl.x) < mRouteDrawIconThresholdPx && Math.abs(tl.y) < mRouteDrawIconThresholdPx);
    }

    /**
     * Draws a route in one of two forms. When it is small on screen and not being edited, it
     * becomes a single framed icon at the centre of its bounds. Otherwise it is drawn as a
     * polyline with direction arrows, followed by waypoint markers thinned out by distance.
     */
    @Override
    public void drawRoute(VRRoute route, VRMapViewState mapState, VRRectangle visibleRect, VRBaseObject ob) {
        if (route == null) {
            return;
        }

        if (route.isHidden()) {
            return;
        }

        // The route's bounds are tested against visibleRect before any projection, so routes that
        // are wholly off-screen cost no coordinate conversion.
        if (route.getBounds().intersects(visibleRect) == false) {
            return;
        }

        boolean isSelected = false;
        if (ob != null && route.equals(ob)) {
            isSelected = true;
        }

        /* if small on screen, draw just an icon */
        VRRectangle bnds = route.getBounds();
        tl.set(bnds.left, bnds.top);
        br.set(bnds.right, bnds.bottom);
        mapState.mapToDisplay(tl);
        mapState.mapToDisplay(br);
        tl.subtract(br);
        // This local variable shadows the doc field, which stays untouched by this method.
        UserSettings doc = UserSettings.getInstance();

        // The route counts as "on route" when it is the selected object itself or when
        // VRObjectEditor.getRoute maps the selected object to this route. In that case it gets the
        // selection colour and highlighted icons.
        boolean isOnRoute = isSelected || route.equals(VRObjectEditor.getRoute(ob));
        // cursor modes 5 and 6 are the route editing modes
        boolean isModifying = isOnRoute && (mapState.getCursorMode() == VRMapCursorMode.CREATE_ROUTE || mapState.getCursorMode() == VRMapCursorMode.MOVE_POI);


        // While this route is being edited in one of the two cursor modes, it is always drawn in
        // full, however small it appears.
        if (!isModifying && Math.abs(tl.x) < mRouteDrawIconThresholdPx && Math.abs(tl.y) < mRouteDrawIconThresholdPx) {
            String iconName = route.getIconName();
            // Uses the routePoint field as scratch. Note that the waypoint loop further down may
            // have pointed this field at an element of routeViewPoints.
            this.routePoint.set(route.getBounds().getCenterPoint());
            mapState.mapToDisplay(routePoint);

            // Type 2 is used both in the cache key and when drawing, so the framed icon is
            // anchored at its bottom-middle on the point.
            final String bmpKey = VRBitmapCache.Key.forTypeAndName(2, iconName);
            Bitmap bmp = sBitmapsCache.getCached(bmpKey);
            if (null == bmp) {
                int areaDp = iconName == null ? ScreenUtils.dp(32) : -1;
                // Loads the raw icon without caching it and wraps it in the zoomed-out frame. The
                // raw bitmap is recycled at once, because only the framed copy is cached.
                Bitmap raw = sBitmapsCache.getVRIconWithoutCaching(mContext, iconName, areaDp, true, true, false);
                if (raw != null) {
                    bmp = DrawPhotoWithFrame.imageWithPicureFrame(raw, mContext, imgFrameArgs_routeLocalZooomedOut);
                    raw.recycle();
                }
                // fall back to the default waypoint icon
                if (bmp == null) {
                    // find if default icon cached and use it
                    bmp = sBitmapsCache
                            .getCached(VRBitmapCache.Key.forTypeAndName(2, VRIcons.getDefaultWptIcon()));
                    // The framed default icon is cached under its own key here, and again under
                    // this route's key further down. The same Bitmap object therefore sits under
                    // two keys.
                    if (bmp == null) {
                        String defaultIconName = VRIcons.getDefaultWptIcon();
                        Bitmap defaultRaw = sBitmapsCache.getVRIconWithoutCaching(mContext, defaultIconName, -1,
                                true, true, false);
                        if (defaultRaw != null) {
                            Bitmap tmp = DrawPhotoWithFrame.imageWithPicureFrame(defaultRaw, mContext,
                                    imgFrameArgs_routeLocalZooomedOut);
                            if (tmp != null) {
                                sBitmapsCache.putInCache(
                                        VRBitmapCache.Key.forTypeAndName(2, defaultIconName),
                                        tmp);
                                bmp = tmp;
                            }
                        }
                    }
                }

                // Caching under the route's key means later frames skip loading for this name. If
                // even the default icon fails, nothing is cached, and loading is tried again on
                // every draw.
                if (bmp != null) {
                    sBitmapsCache.putInCache(bmpKey, bmp);
                }
            }
            // draw icon
            if (null != bmp) {
                // Drawn as type 2, highlighted when on route, and enlarged by the draw-large
                // setting. Watermark is true, so the framed bitmap keeps its natural size.
                drawBitmapIcon(bmp, 2, routePoint, isOnRoute, null, doc.getDrawLarge(), false, false, false, true, mapState.getRotationAngle());
            }

        } else {
            // A true result ends this call with nothing drawn for the line or the waypoints.
            if (route.loadPointDataIfNeccessary(false)) {
                return;
            }
            // The draw-large setting doubles stroke widths, arrow sizes and waypoint spacing
            // thresholds.
            int largeMult = doc.getDrawLarge() ? 2 : 1;
            double tick_size = mRouteTickSizePx * largeMult;
            {
                if (route.getUseOwnLineWidth()) {
                    int brushWidth = dpToPx(route.getLineWidth());

                    // With its own line width, the arrow size is at least 1.6 × the brush width.
                    // Example: 5 dp at density 2 gives 10 px, so the arrow size is max(16, 10) =
                    // 16.
                    tick_size = Math.max(brushWidth * 1.6, tick_size);
                }
            }
            // The shared routePaint comes back with the dash effect for this route. The arrows
            // below clear it for a moment so they draw solid.
            Paint brush = getPaintForRoute(largeMult, route.getLineStyleDotted(), route.getLineStyleDashed());
            if (route.count() > 0) {
                VRColor col = null;
                if (isOnRoute) {
                    col = doc.getSelectionColour();
                } else {
                    col = route.getColor();
                }

                // Without its own opacity, the route uses the global route opacity. With its own
                // opacity, only the selection colour needs the route's alpha copied onto it,
                // because the route's own colour already carries that alpha.
                if (!route.getUseOwnOpacity()) {
                    col.setAlpha(doc.getRouteOpacity());
                } else {
                    if (isOnRoute) {
                        col.setAlpha(route.getColor().alpha());
                    }
                }

                brush.setColor(col.asInt());
                {
                    // A route's own width is given in dp and converted here; both kinds of width
                    // are then multiplied by the draw-large factor.
                    int brushWidth = route.getUseOwnLineWidth() ? dpToPx(route.getLineWidth()) : mRouteWidthPx;
                    brush.setStrokeWidth(brushWidth * largeMult);
                }
                // routeViewPoints grows as needed and is never shrunk. Only the first count
                // entries are refreshed each draw, so entries past that point hold values from
                // larger routes drawn earlier.
                if (routeViewPoints.size() > 0) {
                    routeViewPoints.elementAt(0).set(route.getWaypoint(0).getCenterPoint());
                } else {
                    routeViewPoints.add(new VRIntegerPoint(route.getWaypoint(0).getCenterPoint()));
                }

                // last_pt now refers to the list element itself, so mapToDisplay converts the
                // stored point in place.
                last_pt = routeViewPoints.elementAt(0);
                mapState.mapToDisplay(last_pt);

                int len = (int) tick_size;

                for (int i = 1; i < route.count(); i++) {
                    if (routeViewPoints.size() > i) {
                        routeViewPoints.elementAt(i).set(route.getWaypoint(i).getCenterPoint());
                    } else {
                        routeViewPoints.add(new VRIntegerPoint(route.getWaypoint(i).getCenterPoint()));
                    }
                    mapState.mapToDisplay(routeViewPoints.elementAt(i));
                    vector.set(routeViewPoints.elementAt(i).x, routeViewPoints.elementAt(i).y);
                    vector.subtract(last_pt);

                    double veclen = vector.length();

                    mCanvas.drawLine(last_pt.x, last_pt.y, routeViewPoints.elementAt(i).x, routeViewPoints.elementAt(i).y, brush);

                    // no arrows
                    if (route.getHideArrows()) {
                        last_pt = routeViewPoints.elementAt(i);
                        continue;
                    }
                    // no arrow if the line segment is too short
                    if (veclen <= len * 3) {
                        last_pt = routeViewPoints.elementAt(i);
                        continue;
                    }
                    // The arrow's apex sits at the midpoint of the segment.
                    mid_pt.x = last_pt.x + ((int) vector.x / 2);
                    mid_pt.y = last_pt.y + ((int) vector.y / 2);
                    // vector is scaled to length tick_size along the segment, and perp is that
                    // vector turned 90°. For a segment heading right with tick 10, vector is
                    // (10,0) and perp is (0,−10). The two back ends come out at (mid.x−10,
                    // mid.y∓10), giving a chevron that points the way the route runs.
                    vector.multiply(tick_size / veclen);
                    perp.set(vector.y, -vector.x);

                    top_point.set(mid_pt.x, mid_pt.y);
                    top_point.subtract(vector);
                    bot_point.set(top_point.x, top_point.y);
                    bot_point.subtract(perp);
                    top_point.add(perp);

                    // The dash effect is saved and cleared so that the arrowheads are solid, then
                    // restored for the next segment line.
                    PathEffect pathEffect = brush.getPathEffect();
                    brush.setPathEffect(null);
                    mCanvas.drawLine((int) top_point.x, (int) top_point.y, mid_pt.x, mid_pt.y, brush);
                    mCanvas.drawLine(mid_pt.x, mid_pt.y, (int) bot_point.x, (int) bot_point.y, brush);
                    brush.setPathEffect(pathEffect);
                    last_pt = routeViewPoints.elementAt(i);
                }
            }
            brush.setPathEffect(null);

            // draw waypoints
            if (route.count() > 0) {
                // Second pass over the waypoints. last_pt follows the last waypoint that was given
                // an icon, so spacing is measured from that icon and not from the previous
                // waypoint.
                int pt_count = route.count();
                if (routeViewPoints.size() > 0) {
                    last_pt = routeViewPoints.get(0);
                } else {
                    last_pt = route.getWaypoint(0).getCenterPoint();
                    mapState.mapToDisplay(last_pt);
                }

                // The threshold is 150, or 600 when drawing large. It is compared with the value
                // from distanceSqd divided by the screen density.
                int pixelTreshold = largeMult * largeMult * 150;
                VRUserMarkerPoint ump;

                int last = route.count() - 1;
                for (int i = 0; i <= last; i++) {
                    ump = route.getWaypoint(i);

                    // Since i never exceeds count − 1, the projected list entry is used whenever
                    // the list is long enough. Note that this reassigns the routePoint field to
                    // the list element itself.
                    if (pt_count > i && routeViewPoints.size() > i) {

                        routePoint = routeViewPoints.get(i);
                    } else {
                        routePoint = ump.getCenterPoint();
                        mapState.mapToDisplay(routePoint);
                    }

                    boolean drawIcon = false;
                    double dispDistRelativeSqd = last_pt.distanceSqd(routePoint) / ScreenUtils.getDensity();
                    // Every waypoint gets an icon on a route that is on route. Otherwise icons go
                    // to the first waypoint and to any waypoint far enough from the last one
                    // drawn. The last waypoint needs only the smaller threshold of 16, or 64 when
                    // drawing large.
                    if (isOnRoute || i == 0 || dispDistRelativeSqd > pixelTreshold) {
                        drawIcon = true;
                    } else if (i == last && dispDistRelativeSqd > (largeMult * largeMult * 16)) {
                        drawIcon = true;
                    }
                    if (drawIcon) {
                        // marker type 3 for the first and last waypoint
                        int markerType = 0;
                        if (i == 0 || i == last) {
                            markerType = 3;
                        }

                        String preMyDefaultIcons = ump.getIconToDisplay();
                        // An end waypoint that uses the user's default waypoint icon falls back to
                        // marker type 0.
                        if (preMyDefaultIcons != null
                                && preMyDefaultIcons.equals(UserSettings.getInstance().getDefaultWaypointIcon())) {
                            if (markerType == 3) markerType = 0;
                        }

                        // marker type 4 for shaping points
                        if (preMyDefaultIcons != null
                                && preMyDefaultIcons.equalsIgnoreCase(VRIcons.getDefaultShapingWptIcon())) {
                            markerType = 4;
                        }

                        // The highlight is decided by object identity with the selected object,
                        // and the icon is drawn as a waypoint.
                        drawMarkerIconAtDisplayLocation(preMyDefaultIcons, mapState, routePoint, ump == ob, true, markerType);
                        last_pt = routePoint;
                    }
                }
            }
        }
    }

    /**
     * draws a track onto the canvas
     */
    @Override
    public void drawTrack(VRTrack track, VRMapViewState mapState, VRRectangle visibleRect, VRBaseObject ob) {
        // A track is selected when the selected object is a VRTrack with the same POI ID; object
        // equality is not used here.
        boolean bSelected = false;
        if (track != null) {
            if (ob != null) {
                if (ob instanceof VRTrack) {
                    if (ob.getPOIID() == track.getPOIID()) {
                        bSelected = true;
                    }
                }
            }
        } else {
            return;
        }

        // draw track as a block
        if (track.getBounds().intersects(visibleRect) == false) {
            return;
        }

        count = track.getCount();
        // At least two points and loaded point data are needed, because drawing works segment by
        // segment.
        if (2 > count || !track.isPointDataLoaded()) {
            return;
        }

        doc = UserSettings.getInstance();
        factor = doc.getDrawLarge() ? 2 : 1;
        tick_size = mTrackTickSizePx * factor;
        dotted = doc.isTrackDotted();
        dashed = doc.isTrackDashed();

        // Colour priority: the selection colour first, then the recording-track colour when this
        // is the track being recorded, then the track's own colour.
        colour = bSelected ? doc.getSelectionColour() : VRRecordTrackControllerKeeper.isRecordTrack(track) ?
                UserSettings.getInstance().getRecordTrackColour() : track.getColour();

        if (doc.isTrackTransparent()) {
            colour.setAlpha(doc.getRouteOpacity());
        }

        // draw_pts only ever grows. A point equal to (0,0) marks an entry that has not been
        // converted yet; a point that truly projects to (0,0) is just converted again.
        if (draw_pts == null || draw_pts.length < count) {
            draw_pts = new VRIntegerPoint[count];
        }

        // A spacing time of 0 turns time ticks off further down.
        this.spacing_time = doc.getTrackMarkTime();
        VRRectangle bnds_trk = track.getBounds();
        tl.set(bnds_trk.left, bnds_trk.top);
        br.set(bnds_trk.right, bnds_trk.bottom);
        mapState.mapToDisplay(tl);
        mapState.mapToDisplay(br);
        tl.subtract(br);

        // Ticks are drawn only when the projected track spans more than the threshold on both
        // axes.
        drawTicks = Math.abs(tl.x) > mTrackDrawTicksThresholdPx &&
                Math.abs(tl.y) > mTrackDrawTicksThresholdPx;

        pt_0 = track.getPoint(0);
        if (pt_0 == null) {
            return;
        }
        pt_0_time = pt_0.getTime();
        pt_i_prv = pt_0;

        int draw_run_first = -1;

        // Clearing the first entry makes the loop convert point 0 when it first needs it.
        if (draw_pts[0] != null) {
            draw_pts[0].set(0, 0);
        }
        for (int i = 1; i < count; i++) {
            pt_i = track.getPoint(i);

            boolean skip = false;
            if (pt_i == null || pt_i_prv == null) skip = true;
            else if (pt_i.hasPosition() == false || pt_i_prv.hasPosition() == false) skip = true;
            else {
                // A segment is skipped when both ends are outside the visible rect and the
                // segment's bounding box does not intersect it either.
                skip = visibleRect.isPointInRect(pt_i.getENPoint()) == false &&
                        visibleRect.isPointInRect(pt_i_prv.getENPoint()) == false;
                if (skip) {
                    // Both ends lie outside the view, but the segment can still cross it. Its
                    // normalized bounding box catches that case; the box test can keep a few
                    // segments that only pass near a corner.
                    prect.setRect(pt_i.getENPoint(), pt_i_prv.getENPoint());
                    prect.normalizeRect();
                    skip = prect.intersects(visibleRect) == false;
                }
            }

            // IMPORTANT: we must complete any pending straight segments or curves
            if (skip) {
                // Zeroing the entry makes a later visible segment convert this point again as its
                // start.
                if (draw_pts[i] != null) {
                    draw_pts[i].set(0, 0);
                }
                pt_i_prv = pt_i;
                // we're skipping until the next visible section so complete any
                // already under way
                if (draw_run_first >= 0 && i > draw_run_first) {
                    drawTrackSection(draw_pts, draw_run_first, i - 1,
                            factor, colour, dotted, dashed, false);
                    draw_run_first = -1;
                }
                continue;
            } else if (draw_run_first < 0) {
                // A visible segment from i − 1 to i opens a new run at i − 1.
                draw_run_first = i - 1;
            }

            if (draw_pts[i] == null) {
                draw_pts[i] = new VRIntegerPoint();
            }

            draw_pts[i].set(pt_i.getENPoint());
            mapState.mapToDisplay(draw_pts[i]); // get display coord

            if (draw_pts[i - 1] == null) {
                draw_pts[i - 1] = new VRIntegerPoint();
            }
            if (draw_pts[i - 1].isZero()) {
                // last point was skipped - need to convert its position now
                draw_pts[i - 1].set(pt_i_prv.getENPoint());
                mapState.mapToDisplay(draw_pts[i - 1]); // get diplay coord
            }

            // At a new segment start, the run is drawn through i with thick_start set, so the jump
            // into the new segment appears as a thin line. The next visible point then opens a
            // fresh run at i.
            if (pt_i.isSegmentStart()) {
                if (draw_run_first >= 0 && i >= draw_run_first) {
                    drawTrackSection(draw_pts, draw_run_first, i,
                            factor, colour, dotted, dashed, true);
                    draw_run_first = -1;
                }
            } else if (i == count - 1) {
                drawTrackSection(draw_pts, draw_run_first, i,
                        factor, colour, dotted, dashed, false);
            }

            pt_i_prv_time = pt_i_prv.getTime();
            if (!drawTicks) {
                pt_i_prv = pt_i;
                continue;
            }

            // A zero time on the previous point or the first point, or a zero spacing, means no
            // tick is placed on this segment.
            if (pt_i_prv_time == 0 || pt_0_time == 0 || spacing_time == 0) {
                pt_i_prv = pt_i;
                continue;
            }

            // arrived here so we have a valid current point and one following to
            // draw from and we have to decide whether or not to place the ticks
            // along the vector between them
            tick_count = (pt_i_prv_time - pt_0_time) / spacing_time;
            last_tick_time = pt_0_time + (tick_count * spacing_time);
            pt_i_time = pt_i.getTime();
            delta_t = pt_i_time - last_tick_time;
            // compare the actual delta time with the minimum spacing time required
            if (delta_t < spacing_time) {
                pt_i_prv = pt_i;
                continue;
            }
            // Time span of this segment, used below to turn a tick's time into a fraction of the
            // segment.
            this_delta_time = pt_i_time - pt_i_prv_time;

            // still here so a tick has to be placed between the two points
            delta.set(draw_pts[i]);
            delta.subtract(draw_pts[i - 1]);
            norm_delta.set(delta.x, delta.y);
            delta_len = norm_delta.length();
            // Segments shorter than 4 px, or 8 px when drawing large, give too unsteady a
            // direction for a tick.
            min_vec_length = factor * 4;

            // Walks back through earlier points, converting any that were skipped, until the line
            // from point j to point i is long enough to give a direction.
            if (delta_len < min_vec_length && i >= 2) {
                // the component is too short so go backwards to a segment where
                // it is not
                for (int j = i - 2; j >= 0; j--) {
                    if (draw_pts[j] == null) {
                        draw_pts[j] = new VRIntegerPoint();
                    }
                    if (draw_pts[j].isZero()) {
                        // need a screen position
                        draw_pts[j].set(track.getPoint(j).getENPoint());
                        mapState.mapToDisplay(draw_pts[j]);
                    }
                    delta_working.set(draw_pts[i]);
                    delta_working.subtract(draw_pts[j]);
                    norm_delta.set(delta_working.x, delta_working.y);
                    delta_len = norm_delta.length();
                    if (delta_len >= min_vec_length) {
                        break;
                    }
                }
            }

            // With no long enough stretch found, this segment gets no ticks.
            if (delta_len < min_vec_length) {
                last_tick_time += delta_t;
                pt_i_prv = pt_i;
                continue;
            }
            // steady - now we can scale the vector to meet the requirement
            norm_delta.multiply(tick_size / delta_len);

            // now find out how frequently a tick must be placed along the vector to
            // keep the spacing time correct and calculate a vector between the two
            // positions and then place the ticks according to the correct
            // proportion along the vector
            delta_t = pt_i_time - last_tick_time;
            num_ticks = (delta_t / spacing_time);
            // Segments that would need more than 200 ticks get none.
            if (num_ticks > 200) {
                // limit the number of ticks drawn for one segment
                last_tick_time += (num_ticks * spacing_time);
                pt_i_prv = pt_i;
                continue;
            }

            proportion = 0;
            for (int j = 0; j < num_ticks; j++) {
                last_tick_time += spacing_time;
                // The fraction of the segment's time at which the tick falls places it by
                // straight-line interpolation in screen space. In the example above the tick at
                // 180 lands at (180−130)/70 ≈ 0.71 of the way along.
                proportion = last_tick_time - pt_i_prv_time;//Calc proportion between pt 'a' and pt 'b'
                proportion /= this_delta_time;
                trk_base_pt.x = (draw_pts[i - 1].x + (delta.x * proportion));
                trk_base_pt.y = (draw_pts[i - 1].y + (delta.y * proportion));
                drawTrackTick(trk_base_pt, norm_delta, colour, factor);
            }

            pt_i_prv = pt_i;
        }
    }

    /**
     * draws a smooth line through the points pt0 to pt_n
     *
     * @param pts
     * @param pt0
     * @param pt_n
     * @param factor
     * @param colour
     * @param dotted
     * @param dashed
     * @param thick_start
     */
    public void drawTrackSection(VRIntegerPoint[] pts,
                                 int pt0,
                                 int pt_n,
                                 int factor,
                                 VRColor colour,
                                 boolean dotted,
                                 boolean dashed,
                                 boolean thick_start) {
        // Draws pts[pt0..pt_n] as one path in the track paint. Points that have not moved more
        // than a quarter of the minimum pixel distance since the last kept point are dropped.
        paint = getPaintForTrack(factor, dotted, dashed);
        paint.setColor(colour.asInt());

        pointCount = pt_n - pt0 + 1;

        // A run of one point or none draws nothing.
        if (pointCount <= 1) return;

        //draw start & end segment lines as straights
        if (thick_start) --pointCount;

        if (pointCount >= 2) {
            path.rewind();
            // incReserve only pre-sizes the path's storage for the expected number of points.
            path.incReserve(pointCount + 2);
            path.moveTo(pts[pt0].x, pts[pt0].y);

            lastKeptIndex = 0;

            for (currentIndex = 1; currentIndex < pointCount; ++currentIndex) {
                // A point is kept when it differs from the last kept point by more than
                // mTrackMinPixelsPx / 4 in x or y, in either direction. The last point is always
                // kept, so the path ends exactly on it.
                if ((pts[pt0 + currentIndex].x - pts[pt0 + lastKeptIndex].x) > (mTrackMinPixelsPx / 4) ||
                        (pts[pt0 + currentIndex].y - pts[pt0 + lastKeptIndex].y) > mTrackMinPixelsPx / 4 ||
                        (pts[pt0 + lastKeptIndex].x - pts[pt0 + currentIndex].x) > mTrackMinPixelsPx / 4 ||
                        (pts[pt0 + lastKeptIndex].y - pts[pt0 + currentIndex].y) > mTrackMinPixelsPx / 4 ||
                        currentIndex == pointCount - 1) {
                    lastKeptIndex = currentIndex;
                    path.lineTo(pts[pt0 + currentIndex].x, pts[pt0 + currentIndex].y);
                }
            }

            mCanvas.drawPath(path, paint);

            // reset empties the shared path so it can hold the single end segment.
            path.reset();

            //draw end segment as straight
            path.moveTo(pts[pt0 + pointCount - 1].x,
                    pts[pt0 + pointCount - 1].y);
            path.lineTo(pts[pt0 + pointCount - 2].x,
                    pts[pt0 + pointCount - 2].y);
            mCanvas.drawPath(path, paint);
        }

        if (thick_start) {
            // This stroke width stays on trackPaint until the next getPaintForTrack call sets it
            // again.
            paint.setStrokeWidth(1.0f * factor);
            mCanvas.drawLine(pts[pt0 + pointCount - 1].x,
                    pts[pt0 + pointCount - 1].y,
                    pts[pt0 + pointCount].x,
                    pts[pt0 + pointCount].y,
                    paint);
            mCanvas.drawLine(pts[pt0 + pointCount].x,
                    pts[pt0 + pointCount].y,
                    pts[pt0 + pointCount - 1].x,
                    pts[pt0 + pointCount - 1].y,
                    paint);
        }
    }

    /**
     * draws a track tick
     */
    public void drawTrackTick(VRDoublePoint pt,
                              VRDoublePoint vec,
                              VRColor colour, int factor) {
        // Uses the same chevron geometry as the route arrows: pt is the apex, and vec runs along
        // the track with length tick_size. It shares the top_point, bot_point and perp fields with
        // drawRoute.
        top_point.set(pt);
        top_point.subtract(vec);
        perp.set(vec.y, -vec.x);
        bot_point.set(top_point);
        bot_point.subtract(perp);
        top_point.offset(perp.x, perp.y);

        // tickPaint never has a path effect, so ticks are always solid even on dashed tracks.
        tickPaint.setStrokeWidth(mTrackWidthPx * factor);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(colour.asInt());

        mCanvas.drawLine((float) top_point.x, (float) top_point.y,
                (float) pt.x, (float) pt.y, tickPaint);

        mCanvas.drawLine((float) pt.x, (float) pt.y,
                (float) bot_point.x, (float) bot_point.y, tickPaint);
    }

    /**
     * Draws a marker at the given point on the canvas denoted by the iconID.
     *
     * @param location       -- the location in map coordinates
     * @param iconName       -- the iconID
     * @param withHighlight  -- draw the highlight combination if one is available
     */
    private void drawMarkerIconAtMapLocation(String iconName, VRMapViewState mapState,
                                             VRIntegerPoint location, boolean withHighlight, boolean asWaypoint, boolean iconBeforeHighlight, boolean isOn,boolean connectValid, int markType) {
        // Converts into the displayPt scratch field and then delegates. Note that
        // iconBeforeHighlight feeds drawAsBuddy, and isOn feeds connectionReporting.
        displayPt.set(location);
        mapState.mapToDisplay(displayPt);
        drawMarkerIconAtDisplayLocation(iconName, mapState, displayPt, withHighlight, asWaypoint, iconBeforeHighlight, isOn,connectValid, markType);
    }

    /**
     * Draws the given icon at the given point.
     *
     * @param iconName   -- the resource id of the icon
     * @param location   -- the position of the icon on the mapview
     * @param selectedIcon -- is the icon selected
     * @param asWaypoint -- draw the icon as a waypoint
     */
    @Override
    public void drawMarkerIcon(String iconName, VRMapViewState mapState, VRIntegerPoint location, boolean selectedIcon, boolean asWaypoint) {
        // Type 0 centres the icon on the point, and none of the buddy flags are set.
        drawMarkerIconAtMapLocation(iconName, mapState, location, selectedIcon, asWaypoint, false, false, false, 0);
    }

    private void drawMarkerIconAtDisplayLocation(String iconName, VRMapViewState mapState, VRIntegerPoint location,
                                                 boolean withHighlight, boolean asWaypoint, int markType) {
        // Same as the fuller overload, with all buddy flags false.
        drawMarkerIconAtDisplayLocation(iconName, mapState, location, withHighlight, asWaypoint, false, false, false, markType);
    }

    /**
     * Draws the icon at a location given in display coordinates.
     */
    private void drawMarkerIconAtDisplayLocation(String iconName, VRMapViewState mapState, VRIntegerPoint location,
                                                 boolean withHighlight, boolean asWaypoint, boolean drawAsBuddy,
                                                 boolean connectionReporting, boolean connectionValid, int markType) {
        // a highlighted icon is shown as a shaping point while a route is being edited
        String iconToDraw;
        if (withHighlight && (mapState.getCursorMode() == VRMapCursorMode.MOVE_POI || mapState.getCursorMode() == VRMapCursorMode.CREATE_ROUTE)) {
            iconToDraw = VRIcons.getDefaultShapingWptIcon();
        } else {
            iconToDraw = iconName;
        }
        // The size comes from IconSizeUtils with a 16 dp default, and the int cast drops the
        // fractional pixels.
        float iconSize = (int) IconSizeUtils.getIconsize(iconToDraw, ScreenUtils.dpF(16.0f));
        Bitmap bmp = sBitmapsCache.getVRIconAndCache(mContext, iconToDraw, iconSize, asWaypoint, true, false);
        // When the icon cannot be loaded, the default waypoint or default POI icon is used, chosen
        // by asWaypoint. If that also fails, drawBitmapIcon still draws the outline at the maximum
        // icon size.
        if (bmp == null) {
            bmp = sBitmapsCache.getVRIconAndCache(mContext,
                    asWaypoint ? VRIcons.getDefaultWptIcon() : VRIcons.getDefaultPoiIcon(),
                    iconSize, asWaypoint, true, false);
        }
        drawBitmapIcon(bmp, markType, location, withHighlight, null, false, drawAsBuddy, connectionReporting,
                connectionValid, false, mapState.getRotationAngle());
    }


    /**
     * Draws a route-search result as a framed icon. It uses the cache owned by
     * VRRouteSearchController rather than the static cache, with the same load, frame and fallback
     * steps as the small-route icon in drawRoute.
     */
    @Override
    public void drawRouteSearchIcon(VRRouteSearchItem rsi, VRMapViewState mapState, VRIntegerPoint pt, VRBaseObject selOb) {
        if (null == rsi) return;

        boolean selected = rsi.equals(selOb);

        rsiDisplayPt.set(pt);
        mapState.mapToDisplay(rsiDisplayPt);

        // Type 1 uses the search frame and type 2 the local-route frame; both are anchored
        // bottom-middle. Because the type is part of the key, one name can be cached once per
        // frame style.
        int iconType = 1;
        DrawPhotoWithFrame.ImageFrameArgs imageFrameArgs = imgFrameArgs_searchRoutes;
        String iconName = rsi.getIconName();
        if (null != rsi && rsi.getRoute() != null) {
            iconType = 2;
            imageFrameArgs = imgFrameArgs_routeLocalZooomedOut;
        }

        // The controller's cache is fetched again on every call.
        routesSearchCache = VRRouteSearchController.shared().getBitmapCache();
        final String bmpKey = VRBitmapCache.Key.forTypeAndName(iconType,
                iconName);
        Bitmap bmp = routesSearchCache.getCached(bmpKey);
        if (null == bmp) {
            Bitmap raw = routesSearchCache.getVRIconWithoutCaching(mContext, iconName, -1, false, true, false);
            if (raw != null) {
                bmp = DrawPhotoWithFrame.imageWithPicureFrame(raw, mContext, imageFrameArgs);
                raw.recycle();
            }

            // We couldn't find the image name in the icon cache so we'll just draw
            // the default route icon.
            if (bmp == null) {
                Bitmap defaultBmp = routesSearchCache.getBitmapOnSameThread(mContext, R.drawable.ic_user_default_routes);
                if (defaultBmp != null) {
                    bmp = DrawPhotoWithFrame.imageWithPicureFrame(defaultBmp, mContext, imageFrameArgs);
                }
            }
            if (bmp != null) {
                routesSearchCache.putInCache(bmpKey, bmp);
            }
        }

        // Watermark is true, so the framed icon is drawn at its natural size without scaling down.
        drawBitmapIcon(bmp, iconType, rsiDisplayPt, selected, null, false, false,false,false, true, mapState.getRotationAngle());
    }


    /**
     * Draws a bitmap(icon) on this map at the given point.
     *
     * @param bmp            -- the bitmap to draw
     * @param location       -- the location in display coordinates
     * @param drawMidBottom  -- draw the selection highlight around the icon
     * @param with_high_col  -- if not null, a highlight colour is drawn around the icon
     * @param watermark      -- if true, the icon is not scaled down to the max icon size
     */
    private void drawBitmapIcon(Bitmap bmp, int type, VRIntegerPoint location,
                                boolean drawMidBottom, VRColor with_high_col, boolean drawLarge, boolean drawAsBuddy, boolean connectionReporting,boolean connectionValid, boolean watermark, float rotationAngle) {
        // Draws the bitmap at the anchor, then a buddy outline and a selection highlight around
        // it, all inside a canvas rotated against the map. With no bitmap, only the outline or
        // highlight is drawn, sized by the maximum icon size.
        doc = UserSettings.getInstance();

        // A recycled bitmap is treated as missing and is not drawn.
        if (bmp != null && bmp.isRecycled()) {
            bmp = null;
        }

        if (bmp != null) {
            srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        } else {
            srcRect.set(0, 0, 0, 0);
        }

        size.set(mIconMaxWidthPx, mIconMaxHeightPx);

        if (bmp != null) {
            size.set(bmp.getWidth(), bmp.getHeight());
        }

        // Scales down keeping the aspect ratio, using integer multiply then divide. With a limit
        // of 60, a 90 × 60 bitmap becomes 60 × 40.
        if (watermark == false) {
            int width = size.x;
            if (width > mIconMaxWidthPx) {
                size.multiply(mIconMaxWidthPx);
                size.divide(width);
            }
            int height = size.y;
            if (height > mIconMaxWidthPx) {
                size.multiply(mIconMaxHeightPx);
                size.divide(height);
            }
        }

        // Types 1 and 2 sit with their bottom-middle on the point; others are centred. A 40 × 40
        // icon at (100,100) starts at (80,60) when anchored bottom-middle and at (80,80) when
        // centred.
        if (bmp != null && type_drawMidBtm_atPoint(type)) {
            base_pt.set(location.x - (size.x / 2), location.y - size.y);
        } else {
            base_pt.set(location.x - (size.x / 2), location.y - (size.y / 2));
        }

        dstRect.set(base_pt.x, base_pt.y, base_pt.x + size.x, base_pt.y + size.y);

        boolean needRevert = false;
        // Rotates the canvas by the negative of the map rotation around the anchor. The bitmap,
        // outline and highlight are all drawn in that frame, and the matching restore comes at the
        // end.
        if (rotationAngle != 0) {
            mCanvas.save();
            needRevert = true;
            mCanvas.rotate(-rotationAngle, location.x, location.y);
        }
        if (bmp != null) {
            mCanvas.drawBitmap(bmp, srcRect, dstRect, null);
        }

        // Uses the shared factor field, also used by drawTrack. It is 1 or 2 from settings,
        // doubled again when drawLarge is set.
        factor = doc.getDrawLarge() ? 2 : 1;
        if (drawLarge) {
            factor *= 2;
        }
        iconPaint.setStrokeWidth(mIconOutlineWidthPx * factor);
        iconPaint.setStyle(Paint.Style.STROKE);

        // Enlarges base_pt and size into an outline rectangle. With factor 1 it moves out 2 px and
        // grows by 3; with factor 2 it moves out 3 px and grows by 5.
        base_pt.x -= factor * 2;
        base_pt.y -= factor * 2;

        if (factor == 2) {
            base_pt.x += 1;
            base_pt.y += 1;
        }
        size.x += (factor * 2) + 1;
        size.y += (factor * 2) + 1;

        // draw buddy outline
        if (drawAsBuddy && doc.showBuddyOutline()) {
            VRColor buddyColor = null;
            if (connectionReporting && connectionValid) {
                buddyColor = doc.getBuddyReportingColor();
            } else {
                buddyColor = doc.getBuddyOutlineColor();
            }
            iconPaint.setColor(buddyColor.asInt());

            // An invalid connection gets a 1 px dotted outline. The effect is cleared afterwards,
            // and the width is set again before the highlight.
            if (connectionValid == false) {
                iconPaint.setStrokeWidth(1);
                iconPaint.setPathEffect(mBuddyInvalidDashEffect);
            }

            mCanvas.save();
            mCanvas.rotate(45, location.x, location.y);
            mCanvas.drawRect(
                    base_pt.x,
                    base_pt.y,
                    base_pt.x + size.x,
                    base_pt.y + size.y,
                    iconPaint);
            mCanvas.restore();
            iconPaint.setPathEffect(null);
        }

        // highlight
        if (with_high_col != null || drawMidBottom) {
            if (with_high_col == null) {
                with_high_col = doc.getSelectionColour();
            }

            iconPaint.setStrokeWidth(mIconOutlineWidthPx * factor);
            iconPaint.setColor(with_high_col.asInt());
            iconPaint.setStyle(Paint.Style.STROKE);

            // draw round highlight lines
            {
                mRectSelcted.set(dstRect);
                // The corner radius is 5% of the icon's width; the inner rectangle uses one pixel
                // less.
                final float cornerFactor = mRectSelcted.width() * 0.05f;
                // At least 1 px. Example: with an outline width of 2 and factor 1, not large, it
                // is 3; when drawLarge is set, it is (2 × factor + 1) × 0.75.
                float selectStrokeWidth = Math.max(
                        1,
                        (mIconOutlineWidthPx * factor + 1.0f)
                                * (drawLarge ? 0.75f : 1));

                if (drawLarge) {
                    mRectSelcted.left -= (int) (selectStrokeWidth / 2) + 1;
                    mRectSelcted.top -= (int) (selectStrokeWidth / 2) + 1;
                    mRectSelcted.right += (int) (selectStrokeWidth / 2) + 1;
                    mRectSelcted.bottom += (int) (selectStrokeWidth / 2) + 1;
                }

                // The outer glow rectangle and the inner rectangle are both grown by half a
                // stroke, so their strokes are centred on the same edge.
                mRectSelctedOuter.set(mRectSelcted);
                mRectSelctedOuter.left -= (int) (selectStrokeWidth * 0.5f);
                mRectSelctedOuter.top -= (int) (selectStrokeWidth * 0.5f);
                mRectSelctedOuter.right += (int) (selectStrokeWidth * 0.5f);
                mRectSelctedOuter.bottom += (int) (selectStrokeWidth * 0.5f);

                mRectSelcted.left -= (int) (selectStrokeWidth * 0.5f);
                mRectSelcted.top -= (int) (selectStrokeWidth * 0.5f);
                mRectSelcted.right += (int) (selectStrokeWidth * 0.5f);
                mRectSelcted.bottom += (int) (selectStrokeWidth * 0.5f);

                // A faint, wide stroke at alpha 30 is drawn first, then an opaque, narrower stroke
                // over it. The earlier setColor supplied the RGB for both.
                iconPaint.setAlpha(30);
                iconPaint.setStrokeWidth(selectStrokeWidth * (drawLarge ? 1.5f : 2));
                mCanvas.drawRoundRect(mRectSelctedOuter, cornerFactor, cornerFactor,
                        iconPaint);

                iconPaint.setAlpha(255);
                iconPaint.setStrokeWidth((Math.max(1, selectStrokeWidth)));

                mCanvas.drawRoundRect(mRectSelcted, cornerFactor - 1, cornerFactor - 1,
                        iconPaint);
            }
        }

        if (needRevert) {
            mCanvas.restore();
        }
    }

    /**
     * Sets up the shared trackPaint on each call. Tracks that are neither dotted nor dashed still
     * get corner rounding.
     */
    private Paint getPaintForTrack(int factor, boolean dottedTrack, boolean dashedTrack) {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);

        if (dottedTrack && dashedTrack) {
            trackPaint.setPathEffect(mTrackDotDashEffect);
        } else if (dottedTrack) {
            trackPaint.setPathEffect(mTrackDotEffect);
        } else if (dashedTrack) {
            trackPaint.setPathEffect(mTrackDashEffect);
        } else {
            trackPaint.setPathEffect(mCornerEffect);
        }

        trackPaint.setStrokeWidth(mTrackWidthPx * factor);
        return trackPaint;
    }

    /**
     * Sets up the shared routePaint on each call. A solid route has no path effect, so its corners
     * are left unrounded.
     */
    private Paint getPaintForRoute(int factor, boolean dottedRoute, boolean dashedRoute) {
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setStrokeJoin(Paint.Join.ROUND);

        if (dottedRoute && dashedRoute) {
            routePaint.setPathEffect(mRouteDotDashEffect);
        } else if (dottedRoute) {
            routePaint.setPathEffect(mRouteDotEffect);
        } else if (dashedRoute) {
            routePaint.setPathEffect(mRouteDashEffect);
        } else {
            routePaint.setPathEffect(null);
        }

        routePaint.setStrokeWidth(mRouteWidthPx * factor);
        return routePaint;
    }

    // icon types 1 and 2 are drawn with their bottom middle at the point
    static boolean type_drawMidBtm_atPoint(int iconType) {
        return iconType == 1 || iconType == 2;
    }

    /**
     * Draws two circles around the object, for the arrival alarm distance and for the route
     * achievement distance, but only while the object's centre lies in the visible map rectangle.
     * Metres are turned into map units using the pixel size at the object's latitude.
     */
    public void drawNaviAlarmHints(VRMapViewState mapState, VRBaseObject object, boolean selected) {
        if (mapState.getVisibleRectMap().isPointInRect(object.getCenterPoint())) {

            UserSettings doc = UserSettings.getInstance();
            double pixelSize = VRCoordConvertor.getConvertor().getPixelSizeMetresForLat(object.getCoordinate().getLatitude());

            if (selected) {
                naviAlarmPaint.setColor(doc.getSelectionColour().asInt());
            } else {
                naviAlarmPaint.setColor(0xff000000);
            }

            int largeScale = doc.getDrawLarge() ? 2 : 1;
            naviAlarmPaint.setStrokeWidth(mNaviAlarmStrokeWidthPx * largeScale);
            naviAlarmPaint.setStyle(Paint.Style.STROKE);
            VRIntegerPoint pointMiddle = object.getCenterPoint();

            double gpsAlarm = object.getArrivalAlarmDistance();
            if (gpsAlarm < 0) {// negative: use the global alarm distance
                gpsAlarm = doc.getArrivalAlarmDistance();
            }

            // A zero pixel size uses the distance as it is. Example: an alarm of 50 m with a pixel
            // size of 2 gives a radius of 25 map units.
            int pixRadius = (int) (pixelSize != 0 ? (gpsAlarm / pixelSize) : gpsAlarm);

            VRIntegerPoint topPoint = new VRIntegerPoint(pointMiddle.x - pixRadius, pointMiddle.y - pixRadius);
            VRIntegerPoint downPoint = new VRIntegerPoint(pointMiddle.x + pixRadius, pointMiddle.y + pixRadius);

            mapState.mapToDisplay(topPoint);
            mapState.mapToDisplay(downPoint);

            RectF rect = new RectF(topPoint.x, downPoint.y, downPoint.x, topPoint.y);
            mCanvas.drawOval(rect, naviAlarmPaint);

            // The second circle always uses a fixed 2 px stroke, not scaled by density or the
            // draw-large setting.
            naviAlarmPaint.setStrokeWidth(2.0f);
            pixRadius = (int) (pixelSize != 0 ? ((double) doc.getRouteAchievalDistance() / pixelSize) : doc.getRouteAchievalDistance());

            topPoint = new VRIntegerPoint(pointMiddle.x - pixRadius, pointMiddle.y - pixRadius);
            downPoint = new VRIntegerPoint(pointMiddle.x + pixRadius, pointMiddle.y + pixRadius);

            mapState.mapToDisplay(topPoint);
            mapState.mapToDisplay(downPoint);

            rect = new RectF(topPoint.x, downPoint.y, downPoint.x, topPoint.y);
            mCanvas.drawOval(rect, naviAlarmPaint);
        }
    }

    /**
     * Scratch rectangles for the selection highlight in drawBitmapIcon.
     */
    private RectF mRectSelcted = new RectF();
    private RectF mRectSelctedOuter = new RectF();

    private VRIntegerPoint displayPt = new VRIntegerPoint();

    /**
     * Per-instance paints, set up again by getPaintForTrack, getPaintForRoute, drawTrackTick and
     * drawBitmapIcon before each use.
     */
    private Paint trackPaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint routePaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tickPaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);

    private VRIntegerPoint size = new VRIntegerPoint();
    private Point base_pt = new Point();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Paint iconPaint = ScreenUtils.dpF(1.0f) > 1.2 ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * drawRoute may point this field at an element of routeViewPoints, after which writing to it
     * changes that element.
     */
    private VRIntegerPoint routePoint = new VRIntegerPoint();
    private VRIntegerPoint last_pt = new VRIntegerPoint();
    /**
     * Scratch vectors shared by the route arrows in drawRoute and by drawTrackTick.
     */
    VRDoublePoint vector = new VRDoublePoint();
    VRIntegerPoint mid_pt = new VRIntegerPoint();
    VRDoublePoint perp = new VRDoublePoint();
    VRDoublePoint top_point = new VRDoublePoint();
    VRDoublePoint bot_point = new VRDoublePoint();
    Vector<VRIntegerPoint> routeViewPoints = new Vector<>();
    /**
     * Time state for track ticks, in the units returned by VRTrackPoint.getTime. It is kept in
     * fields but set fresh on each drawTrack call.
     */
    private long last_tick_time;
    private long delta_t;
    private long pt_0_time;
    private long pt_i_prv_time;
    private long pt_i_time;
    private long this_delta_time;
    private double tick_size;
    private long tick_count;

    private boolean dotted;
    private boolean dashed;
    private boolean drawTicks;

    /**
     * Loop state for path thinning in drawTrackSection.
     */
    private int currentIndex;
    private int pointCount;
    private int lastKeptIndex;

    private int factor;
    private double proportion;
    private Paint paint;
    private VRColor colour;
    private long spacing_time;
    private VRTrackPoint pt_0 = null;
    private VRTrackPoint pt_i = null;
    private VRTrackPoint pt_i_prv = null;

    private VRIntegerPoint[] draw_pts = null;
    private VRRectangle prect = new VRRectangle();

    private VRDoublePoint trk_base_pt = new VRDoublePoint();
    private VRIntegerPoint delta = new VRIntegerPoint();
    private VRDoublePoint norm_delta = new VRDoublePoint();
    private VRIntegerPoint delta_working = new VRIntegerPoint();
    private int count;
    private long num_ticks;
    private double delta_len;
    private double min_vec_length;
    private Path path = new Path();
    private VRIntegerPoint rsiDisplayPt = new VRIntegerPoint();

    private VRBitmapCache routesSearchCache = null;

    /**
     * Scratch values for drawBuddy.
     */
    private VRRectangle b_bnds = new VRRectangle();
    private VRIntegerPoint bpt = new VRIntegerPoint();
    private VRIntegerPoint prv_pt = new VRIntegerPoint();
    private VRIntegerPoint nxt_pt = new VRIntegerPoint();
    int n_pts = 0;
    double dist = 0;


    /**
     * Draws a buddy's stored trail as a dashed black line, then a heading crosshair when speed and
     * heading are known, then its icon with the buddy outline.
     */
    @Override
    public void drawBuddy(VRBuddy buddy, VRMapViewState mapState, VRRectangle visibleRect, VRBaseObject ob, boolean isOn) {
        boolean isSelected = false;
        if (buddy != null && buddy.equals(ob)) {
            isSelected = true;
        }

        // skip buddies that can't be shown on the map
        if (!buddy.isDisplayableOnMap()) {
            return;
        }

        // Nothing at all is drawn unless the trail bounds are non-zero and meet the visible
        // rectangle, and that includes the icon.
        b_bnds.setRect(buddy.getTrackBounds());
        //draw track
        bpt.set(buddy.getLastPoint(0));
        if (b_bnds.isRectZero() == false && visibleRect.intersects(b_bnds)) {
            n_pts = buddy.getNumberStoredPoints();
            if (n_pts > 1) {
                buddyPaint.setStyle(Paint.Style.STROKE);
                buddyPaint.setPathEffect(mBuddyDashEffect);
                buddyPaint.setStrokeWidth(mBuddyStrokeWidthPx);
                buddyPaint.setARGB(255, 0, 0, 0);
                for (int i = 1; i < n_pts; i++) {
                    // A pair with a missing point is skipped, leaving a gap in the trail.
                    if (buddy.getLastPoint(i - 1) != null && buddy.getLastPoint(i) != null) {
                        prv_pt.set(buddy.getLastPoint(i - 1));
                        mapState.mapToDisplay(prv_pt);
                        nxt_pt.set(buddy.getLastPoint(i));
                        mapState.mapToDisplay(nxt_pt);
                        mCanvas.drawLine(prv_pt.x, prv_pt.y, nxt_pt.x, nxt_pt.y, buddyPaint);
                    }
                }
            }

            //draw crosshair

            if (buddy.getLastSpeedKmh() >= 0f && buddy.getLastHeading() >= 0) {
                // A negative speed or heading means no crosshair is drawn.
                buddyPaint.setStyle(Paint.Style.STROKE);
                buddyPaint.setPathEffect(null);
                buddyPaint.setStrokeWidth(mBuddyStrokeWidthPx);
                buddyPaint.setARGB(255, 0, 0, 0);

                // Dividing by 3.6 turns km/h into m/s, and multiplying by the heading vector time
                // gives a distance. That distance is multiplied by 10, divided by the scale
                // factor, and divided by the pixel size at the centre when that is non-zero.
                // Example: 36 km/h over 60 gives 600, then 6000, which with a scale factor of 10
                // and a pixel size of 5 is 120.
                dist = UserSettings.getInstance().getHeadingVectorTime() * buddy.getLastSpeedKmh() / 3.6 * 10.0 / mapState.getScaleFactor();  //heading line length
                if (mapState.getPixelSizeMetresAtCentre() != 0) {
                    dist /= mapState.getPixelSizeMetresAtCentre();
                }

                drawGPSCrossHair(mapState,
                        bpt,
                        true,
                        true,
                        false,
                        buddy.getLastHeading(),
                        (int) dist,
                        false,
                        0.0f
                );
            }
            //draw point
            drawMarkerIconAtMapLocation(buddy.getIconName(), mapState, bpt, isSelected, false, true, isOn,buddy.isOn(), 0);

        }
    }

}
