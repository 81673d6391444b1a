/*
 * Draws a tiled map by keeping a pixel offset (mOffset), a draw scale and the start tile of the
 * drawer's loaded rectangle, and translating and scaling the canvas so that MapDrawer renders
 * tiles, grid and overlays in tile space. Zoom, position, focus and animation calls all rewrite
 * mOffset through setPositionInternal and then call recalculateRect, which pushes the needed tile
 * rectangle to the drawer and triggers a redraw. Width and height recorded in onLayout must be
 * non-zero before most positioning calls have any effect. Size, center and zoom changes are
 * published through Rx subjects, and drawer tile updates feed back into invalidation.
 */
package com.normetia.viewranger.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.collection.LruCache;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.overlays.Overlay;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Tile y grows upward: a tile point (tx, ty) appears on screen at x = tx * tileSize + mOffset.x
 * and y = mHeight - ty * tileSize + mOffset.y, and every conversion below keeps this pair of
 * formulas consistent.
 */
public class MapView extends View {

    /**
     * Reused on each draw to hold the translation to the start tile, so no Matrix is allocated per
     * frame.
     */
    private Matrix matrix = new Matrix();

    private MapDrawer mMapDrawer;
    private Subscription mUpdatesSubscription;

    /**
     * These hold the tile the drawer's rectangle starts at, including the preload margin; the
     * initial value matters only as the first comparison in recalculateRect.
     */
    private int mCurrentStartX = -100;
    private int mCurrentStartY = -100;

    private int mWidth;
    private int mHeight;

    /**
     * Extra tiles loaded on each side, so setMapRect gets the visible width plus twice this
     * margin.
     */
    private int mPreloadX = 0;
    private int mPreloadY = 0;

    protected VRDoublePoint mOffset = new VRDoublePoint(); // map position in pixels

    private float mDrawScale = 1.f;
    private float extensionScale = 1.f; // affects tile loading
    private double mScaleFocusX = 0.f; // in pixels
    private double mScaleFocusY = 0.f; // in pixels

    /**
     * While false, recalculateRect still updates the start tile and notifies listeners but does
     * not send a new rectangle to the drawer.
     */
    private boolean enableRecalculate = true;

    /**
     * View zoom (drawer zoom divided by mDrawScale) is clamped to this range in setZoom and
     * setDrawScale.
     */
    private int mMaxOuterZoom = 5000000;
    private int mMaxInnerZoom = 1;

    private String mLegendText;
    private int mLegendBackgroundColor;
    private Paint mLegendPaint = new Paint();
    private Rect mLegendTextBounds = new Rect();
    private int mLegendTextColor = Color.WHITE;
    private int mLegendShadowColor = Color.BLACK;
    private int mLegendPadding = 5;
    private Rect legendPosition;

    private boolean mLegendEnabled = false;
    private boolean mAttributionEnabled = false;

    private Drawable mAttributionDrawable;
    private Bitmap mAttributeBitmap;

    /**
     * The androidx LruCache counts each entry as 1 by default, so this keeps at most five bitmaps.
     */
    private LruCache<String, Bitmap> mBitmapCache = new LruCache<>(5);

    private boolean mMapTilesEnabled = true;

    /**
     * Subjects only relay events; callers receive them through the get...Observable methods.
     */
    PublishSubject<VRIntegerPoint> mSizeChangedSubject = PublishSubject.create();
    PublishSubject<Object> mCenterCoordinateChangedSubject = PublishSubject.create();
    PublishSubject<Float> mZoomChangedSubject = PublishSubject.create();

    private ValueAnimator zoomAnimation;
    private ValueAnimator locationAnimation;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read in a try block so the TypedArray is recycled even if reading one
        // throws.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MapView, 0, 0);

        try {
            mPreloadX = styledAttributes.getInteger(R.styleable.MapView_preloadX, 0);
            mPreloadY = styledAttributes.getInteger(R.styleable.MapView_preloadY, 0);
            mLegendBackgroundColor = styledAttributes.getColor(R.styleable.MapView_legend_background, 0x77000000);
            mLegendTextColor = styledAttributes.getColor(R.styleable.MapView_legend_textColor, Color.WHITE);
            mLegendShadowColor = styledAttributes.getColor(R.styleable.MapView_legend_shadowColor, Color.BLACK);
            // The default padding is 5 dp truncated to whole pixels; at density 2.75 that is
            // 13.75, stored as 13.
            mLegendPadding = styledAttributes.getDimensionPixelOffset(R.styleable.MapView_legend_padding, (int) dp(5));
            mLegendEnabled = styledAttributes.getBoolean(R.styleable.MapView_legend_enabled, false);

            int left = styledAttributes.getDimensionPixelOffset(R.styleable.MapView_legend_left, 0);
            int right = styledAttributes.getDimensionPixelOffset(R.styleable.MapView_legend_right, -9980);
            int top = styledAttributes.getDimensionPixelOffset(R.styleable.MapView_legend_top, 0);
            int bottom = styledAttributes.getDimensionPixelOffset(R.styleable.MapView_legend_bottom, -9980);
            // The floor of 8 keeps the default text at least 8 px on screens with density below 1.
            int fontSize = styledAttributes.getDimensionPixelSize(R.styleable.MapView_legend_text_size, Math.max((int) dp(8), 8));

            legendPosition = new Rect(left, top, right, bottom);
            mLegendPaint.setTextSize(fontSize);
            mLegendPaint.setAntiAlias(true);
            mLegendPaint.setStrokeWidth(dp(1));

            mAttributionEnabled = styledAttributes.getBoolean(R.styleable.MapView_attribution_enabled, false);
            mAttributionDrawable = styledAttributes.getDrawable(R.styleable.MapView_attribution_drawable);

        } finally {
            styledAttributes.recycle();
        }
    }

    /**
     * Converts density-independent units to pixels using the current display density, e.g. 8 at
     * density 2 gives 16.
     */
    private float dp(float value) {
        return value * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a drawer is set and reports ready; the info object is refreshed
        // each frame before rendering.
        if (mMapDrawer != null && mMapDrawer.isReady()) {
            MapDrawInfo info = mMapDrawer.getInfo();
            info.visibleBounds = getVisibleBounds();
            info.center = getVisibleBounds().center();
            info.tileSizeMeters = getMapDrawer().getTileProvider().getTileSizeMeters(info.center.getLatitude(), info.step);

            double tileSize = getTileSize();

            // Meters per screen pixel follow from one tile's ground size over its drawn size, e.g.
            // a 1000 m tile drawn at 512 px gives about 1.95 m per pixel.
            info.metersPerPixel = info.tileSizeMeters / tileSize;

            ITileProvider tileProvider = getMapDrawer().getTileProvider();
            VRDoublePoint pointA = tileProvider.mapCoordinateFromTileCoordinate(mCurrentStartX, mCurrentStartY, info.step);
            // Two horizontally adjacent tile corners give the map-unit width of one tile, which
            // divided by the drawn tile size yields map units per pixel.
            VRDoublePoint pointB = tileProvider.mapCoordinateFromTileCoordinate(mCurrentStartX + 1, mCurrentStartY, info.step);

            double proj = Math.abs(pointB.x - pointA.x) / 1.0;
            info.mapUnitsPerPixel = proj / tileSize;
            info.ongoingInteraction = hasOngoingInteraction();

            float needMapOffsetX, needMapOffsetY;

            // The translation puts the canvas origin at the screen position of the start tile,
            // using the same formulas as getScreenCoordinates, so the drawer can draw relative to
            // its own rectangle.
            needMapOffsetX = (float) (mOffset.x + mCurrentStartX * tileSize);
            needMapOffsetY = (float) (mOffset.y - mCurrentStartY * tileSize + getHeight());

            matrix.setTranslate(needMapOffsetX, needMapOffsetY);
            canvas.save();
            canvas.concat(matrix);
            // After scaling, the grid and tiles are drawn in unscaled tile pixels; the same scale
            // is passed so the drawer can size strokes and tiles.
            canvas.scale(mDrawScale * getResizeScale(), mDrawScale * getResizeScale());
            mMapDrawer.drawGrid(canvas, mDrawScale * getResizeScale());
            if (mMapTilesEnabled) mMapDrawer.renderTo(canvas, mDrawScale * getResizeScale());
            canvas.restore();

            // Overlays get only the translation, not the scale, and receive the offsets and info
            // to place themselves.
            canvas.save();
            canvas.concat(matrix);
            Observable<Object> waitObservable = mMapDrawer.renderOverlay(canvas, mDrawScale * getResizeScale(), needMapOffsetX, needMapOffsetY, info);
            if (waitObservable != null) {
                // When the overlay's pending work emits, the view redraws so the finished overlay
                // content appears.
                waitObservable.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        postInvalidate();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
            canvas.restore();

            if (mLegendEnabled && mLegendText != null)
                InternalMapUtils.drawLegend(canvas, mWidth, mHeight, mLegendText, legendPosition, mLegendTextBounds, mLegendBackgroundColor, mLegendTextColor, mLegendShadowColor, mLegendPadding, mLegendPaint);

            // The attribution drawable must be a BitmapDrawable, otherwise the cast throws
            // ClassCastException; its bitmap is cached under its toString key and drawn flush to
            // the bottom-right corner.
            if (mAttributionEnabled && mAttributionDrawable != null) {
                String cacheId = getBitmapCacheId(mAttributionDrawable.toString());
                Bitmap bitmap = mBitmapCache.get(cacheId);
                if (bitmap == null) {
                    bitmap = ((BitmapDrawable) mAttributionDrawable).getBitmap();
                    mBitmapCache.put(cacheId, bitmap);
                }
                canvas.drawBitmap(bitmap, mWidth - bitmap.getWidth(), mHeight - bitmap.getHeight(), mLegendPaint);
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is ignored until a ready drawer exists, so width and height stay at zero and
        // positioning calls are no-ops until then.
        if (mMapDrawer == null || !mMapDrawer.isReady())
            return;

        super.onLayout(changed, left, top, right, bottom);

        // On a resize the center is read with the old size, the size is updated, and the same
        // coordinate is restored so the map does not jump; the first layout only records the size.
        if (mWidth > 0 && mHeight > 0) {

            VRCoordinate position = getCenterCoordinate();

            mWidth = getWidth();
            mHeight = getHeight();

            setPositionInternal(position);
            recalculateRect(true);

        } else {
            mWidth = getWidth();
            mHeight = getHeight();
        }
    }

    /**
     * Stops any previous drawer before replacing it; the replacement must not be null because it
     * is used at once.
     */
    public void setMapDrawer(MapDrawer mapDrawer) {
        if (mMapDrawer != null) mMapDrawer.stop();
        mMapDrawer = mapDrawer;
        mMapDrawer.setDip(getContext().getResources().getDisplayMetrics().density);
        if (mUpdatesSubscription != null) {
            mUpdatesSubscription.unsubscribe();
        }
        // Sampling at 100 ms turns a burst of tile arrivals into at most one redraw per 100 ms
        // window.
        mUpdatesSubscription = mMapDrawer.getMapUpdatesObservable().sample(100, TimeUnit.MILLISECONDS).subscribe(new Action1<MapTile>() {
            @Override
            public void call(MapTile s) {
                postInvalidate();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        // Requesting layout makes onLayout run again now that a drawer is present, so the size
        // gets recorded.
        requestLayout();
        String copyright = mapDrawer.getCopyright();
        mLegendText = copyright;
        // Text bounds are measured once here for drawLegend; setLegendText does not remeasure
        // them.
        if (copyright != null) mLegendPaint.getTextBounds(copyright, 0, copyright.length(), mLegendTextBounds);
    }

    public MapDrawer getMapDrawer() {
        return mMapDrawer;
    }

    /**
     * Works out which tiles cover the view and, when the start tile moved or a redraw is forced,
     * hands the drawer a rectangle widened by the preload margins. When zoomed out (mDrawScale
     * below 1) the rectangle is computed for zoom divided by mDrawScale, so the drawer loads the
     * data for the effective zoom.
     */
    protected void recalculateRect(boolean forceRedraw) {
        if (mMapDrawer == null) return;
        if (mWidth == 0 || mHeight == 0) return;

        // If MapView is zoomed out - mMapDrawer must load 1/mDrawScale zoom data

        VRRectangle rect = InternalMapUtils.getTilesRectForOffset(mOffset, mMapDrawer, mMapDrawer.getZoom() / mDrawScale, mWidth, mHeight, getResizeScale());
        // The start uses the bottom and left edges because tile y grows upward; both are shifted
        // by the preload margin.
        int y = rect.bottom - mPreloadY;
        int x = rect.left - mPreloadX;

        if (x != mCurrentStartX || y != mCurrentStartY || forceRedraw) {
            if (enableRecalculate) {
                mMapDrawer.setMapRect(x, y, (rect.width() + mPreloadX * 2), (rect.height() + mPreloadY * 2));
            }
        }
        mCurrentStartX = x;
        mCurrentStartY = y;

        mCenterCoordinateChangedSubject.onNext(null);
        postInvalidate();
    }

    /**
     * Reports the effective zoom, e.g. drawer zoom 4000 with draw scale 2 gives 2000; returns 0
     * with no drawer.
     */
    public int getZoom() {
        if (mMapDrawer == null) return 0;
        return Math.round(mMapDrawer.getZoom() / mDrawScale);
    }

    /**
     * Clamps the request, lets the drawer pick a zoom it supports, and makes up any difference
     * with mDrawScale, keeping the center or focus coordinate fixed. Example: a request of
     * 10,000,000 clamps to 5,000,000 with default limits. Listeners receive the drawer's adjusted
     * zoom, not the requested one.
     */
    public void setZoom(float zoom) {
        if (mWidth == 0 || mHeight == 0) return;

        Log.w("MapViewDebug", "setZoom " + zoom);

        float oldZoom = mMapDrawer.getZoom();

        // The minimum is applied last, so if the inner limit ever exceeds the outer one the inner
        // limit wins.
        float clampedZoom = Math.max(Math.min(zoom, mMaxOuterZoom), mMaxInnerZoom);

        // Read before the scale changes, because the tile size used for the conversion depends on
        // mDrawScale.
        VRCoordinate position = getCenterCoordinate();

        float adjustedZoom = clampedZoom;
        if (mDrawScale >= 0 || mDrawScale <= 0) {
            adjustedZoom = mMapDrawer.adjustZoom(clampedZoom);
        }

        if (adjustedZoom != clampedZoom) {
            mDrawScale = mMapDrawer.getDrawScaleForZoom(clampedZoom);
        } else {
            mDrawScale = 1f;
        }

        setPositionInternal(position);
        // A forced redraw is needed only when the drawer zoom really changed, because the start
        // tile may be unchanged while the tiles themselves differ.
        recalculateRect(adjustedZoom != oldZoom);

        mZoomChangedSubject.onNext(adjustedZoom);
        Log.w("MapViewDebug", "setZoom " + adjustedZoom);
    }

    // Set point in view where we want to scale.
    public void setFocus(float x, float y) {
        // The y value is flipped to count from the bottom, e.g. y 400 in a 1920 px view becomes
        // 1520; a zero in either value leaves the focus unset, since both must be positive to be
        // used.
        mScaleFocusX = (x == 0 ? 0 : x);
        mScaleFocusY = (y == 0 ? 0 : mHeight - y);
    }

    /**
     * @return Returns scale that is used to better fit map tile on screen DPI.
     */
    public float getResizeScale() {
        // Needs a drawer set, since the dip scale comes from it.
        return extensionScale * mMapDrawer.getDipScale();
    }

    public float getDrawScale() {
        return mDrawScale;
    }

    public void setExtensionScale(float scale) {
        extensionScale = scale;
    }

    /**
     * Rejects scales that would take the effective zoom past a limit, e.g. drawer zoom 1000 with
     * scale 0.0001 gives 10,000,000 and is ignored. The center is kept but no new tile rectangle
     * is requested here.
     */
    public void setDrawScale(float scale) {
        float zoom = mMapDrawer.getZoom();
        float requestZoom = zoom / scale;
        if (requestZoom > mMaxOuterZoom || requestZoom < mMaxInnerZoom) return;

        VRCoordinate position = getCenterCoordinate();
        mDrawScale = scale;
        setPositionInternal(position);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    protected float getTileSize() {
        // The drawn tile size in screen pixels is the drawer's base size times the draw scale and
        // the density-based resize scale.
        float tileSize = mMapDrawer.getTileSize();

        return tileSize * mDrawScale * getResizeScale();
    }

    public void setCenterCoordinate(VRCoordinate mapPosition) {
        setPositionInternal(mapPosition);
        recalculateRect(false);
    }

    /**
     * Solves the screen formulas for mOffset so that the coordinate lands on the focus point, or
     * the view center if no focus is set. Example: tile size 256, view 1080x1920, tile point
     * (10.5, 20.25) gives offset (-2148, 4224).
     */
    private void setPositionInternal(VRCoordinate mapPosition) {

        if (mWidth == 0 || mHeight == 0) return;

        float tileSize = getTileSize();
        VRDoublePoint doublePoint = mMapDrawer.toTileCoordinates(mapPosition);

        // If the scale focus isn't set - we use the center of the screen
        double centerX = mWidth / 2.0;
        double centerY = mHeight / 2.0;

        // The focus must be set in both axes to be used.
        if (mScaleFocusX > 0 && mScaleFocusY > 0) {
            centerX = mScaleFocusX;
            centerY = mScaleFocusY;
        }
        mOffset = new VRDoublePoint((-doublePoint.x) * tileSize + centerX,
                (doublePoint.y) * tileSize - centerY);
    }

    /**
     * Returns (0, 0) until the view has a size, because a zero-sized view has no center to
     * convert.
     */
    public VRCoordinate getCenterCoordinate() {
        if (mWidth == 0 || mHeight == 0) return new VRLatLonCoordinate(0.0, 0.0);

        double centerX = mWidth / 2.0;
        double centerY = mHeight / 2.0;

        if (mScaleFocusX > 0 && mScaleFocusY > 0) {
            centerX = mScaleFocusX;
            centerY = mScaleFocusY;
        }
        return getPositionFromScreen(centerX, centerY);
    }

    protected boolean hasOngoingInteraction() {
        return false;
    }

    public VRCoordinate getPositionFromScreen(double x, double y) {
        // Inverse of getScreenCoordinates with y counted upward from the bottom, which is why the
        // center and focus values can be passed in directly.
        VRDoublePoint doublePoint = new VRDoublePoint(-(mOffset.x - x) / getTileSize(), (mOffset.y + y) / getTileSize());
        return mMapDrawer.toLatLong(doublePoint);
    }

    public VRDoublePoint getScreenCoordinates(VRCoordinate coordinate) {
        VRDoublePoint doublePoint = mMapDrawer.toTileCoordinates(coordinate);
        double x = doublePoint.x * getTileSize() + mOffset.x;
        // Screen y counts downward, so the tile y is subtracted from the view height.
        double y = mHeight - doublePoint.y * getTileSize() + mOffset.y;
        return new VRDoublePoint(x, y);
    }

    public void fit(Overlay item) {
        VRCoordinateRect rect = item.getBounds();
        moveToBounds(rect);
    }

    /**
     * Recalculation is disabled while zoom and center change so the drawer does not load an
     * in-between rectangle. The final call is forced when the zoom changed because setZoom has
     * already moved the stored start tile, so the comparison alone could miss the new tiles.
     */
    public void moveToBounds(VRCoordinateRect boundsInPx) {
        if (mWidth == 0 || mHeight == 0) return;

        float oldZoom = mMapDrawer.getZoom();
        enableRecalculate = false;
        scaleToBounds(boundsInPx);
        setPositionInternal(boundsInPx.center());
        enableRecalculate = true;
        recalculateRect(mMapDrawer.getZoom() != oldZoom);
    }

    public void moveToPosition(VRCoordinate center) {
        if (mWidth == 0 || mHeight == 0) return;

        // setPositionInternal does not call recalculateRect, so only the final call here updates
        // the tiles.
        enableRecalculate = false;
        setPositionInternal(center);
        enableRecalculate = true;
        recalculateRect(false);
    }

    /**
     * Animates zoom and position together from the current view: target tiles are preloaded first,
     * then each frame sets an interpolated zoom and an interpolated latitude and longitude.
     * Without a drawer or tile provider it jumps straight to the target.
     */
    public void animateTo(final VRCoordinate location, final int zoom, final int duration) {

        final VRCoordinate startPos = getCenterCoordinate();
        final VRDoublePoint diff = new VRDoublePoint(startPos.getLatitude() - location.getLatitude(), startPos.getLongitude() - location.getLongitude());
        int ancientZoom = getZoom();

        if (getMapDrawer() == null || getMapDrawer().getTileProvider() == null) {
            setCenterCoordinate(location);
            setZoom(zoom);
            return;
        }

        final int step = getMapDrawer().getTileProvider().getStepForZoom(zoom);
        final VRRectangle rect = InternalMapUtils.getTilesRectForPositionAtStep(location, getMapDrawer().getTileProvider(), step, getWidth(), getHeight(), getResizeScale());
        getMapDrawer().preload(rect.left, rect.bottom, rect.width() + mPreloadX * 2, rect.height() + mPreloadY * 2, step);

        // FALSE when the target zoom is larger than the current one, TRUE when smaller, null when
        // equal; this decides the easing of the position below.
        final Boolean zoomIn = getZoom() < zoom ? Boolean.FALSE : getZoom() > zoom ? Boolean.TRUE : null;
        final int startZoom = ancientZoom;

        if (zoomAnimation != null) {
            zoomAnimation.cancel();
        }

        // Interpolating log2 of zoom makes the zoom change geometrically, e.g. from 1000 to 8000
        // the midpoint is about 2828 rather than 4500.
        zoomAnimation = ValueAnimator.ofFloat((float) VRMath.logBase2(getZoom()), (float) VRMath.logBase2(zoom));
        zoomAnimation.setDuration(duration);
        zoomAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        zoomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float z = (float) Math.pow(2, (Float) animation.getAnimatedValue());
                setZoom(z);

                float factor;
                // For a zoom span under 3 the position simply follows the animation fraction.
                // Otherwise it follows zoom progress, squared when the target is larger and
                // square-rooted when smaller. Example: 1000 to 8000 at z 2828 gives 0.261, squared
                // 0.068, so the pan lags; 8000 to 1000 at z 2828 gives 0.739, root 0.86, so the
                // pan leads.
                if (Math.abs(startZoom - zoom) < 3) {
                    factor = animation.getAnimatedFraction();
                } else {
                    factor = (z - startZoom) / (zoom - startZoom);

                    if (zoomIn != null && !zoomIn) {
                        factor = (float) Math.pow(factor, 2);
                    } else if (zoomIn != null && zoomIn) {
                        factor = (float) Math.pow(factor, 0.5);
                    }
                }

                // The interpolated center overrides the one setZoom just restored; the step is
                // skipped when any value is NaN.
                if (!Double.isNaN((double) factor) && !Double.isNaN(diff.x) && !Double.isNaN(diff.y)) {
                    VRLatLonCoordinate coordinate = new VRLatLonCoordinate(startPos.getLatitude() - (diff.x * factor), startPos.getLongitude() - (diff.y * factor));
                    setPositionInternal(coordinate);
                }

                recalculateRect(false);
            }
        });
        zoomAnimation.start();
    }

    public void animateTo(VRCoordinateRect boundsInLL) {
        animateTo(boundsInLL, 1500);
    }

    public void animateTo(VRCoordinateRect boundsInLL, int duration) {
        // Picks the zoom that fits the bounds in the current view size, then animates to their
        // center.
        int zoom = InternalMapUtils.getZoomForBounds(mMapDrawer, boundsInLL, mWidth, mHeight, getResizeScale());

        animateTo(boundsInLL.center(), zoom, duration);
    }

    /**
     * Also cancels preloading started by animateTo; needs a drawer set.
     */
    public void stopAnimation() {
        if (zoomAnimation != null) zoomAnimation.cancel();
        if (locationAnimation != null) locationAnimation.cancel();
        getMapDrawer().stopPreload();
    }

    /**
     * Converts the midpoints of the left, right, bottom and top edges of the view to coordinates,
     * always from the view center rather than the focus, and builds the rectangle from those four.
     */
    public VRCoordinateRect getVisibleBounds() {
        VRCoordinate topLeft = mMapDrawer.toLatLong(new VRDoublePoint(-mOffset.x / getTileSize(),
                (mOffset.y + (mHeight / 2.f)) / getTileSize()));

        VRCoordinate topRight = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - mWidth) / getTileSize(),
                (mOffset.y + (mHeight / 2.f)) / getTileSize()));

        VRCoordinate bottomLeft = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - (mWidth / 2.f)) / getTileSize(),
                mOffset.y / (double) getTileSize()));

        VRCoordinate bottomRight = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - (mWidth / 2.f)) / getTileSize(),
                (mOffset.y + mHeight) / getTileSize()));

        return VRCoordinateRect.fromCoordinates(topLeft, topRight, bottomLeft, bottomRight);
    }

    @Deprecated
    public VRDoubleRectangle getViewBounds() {
        VRCoordinate topLeft = mMapDrawer.toLatLong(new VRDoublePoint(-mOffset.x / getTileSize(),
                (mOffset.y + (mHeight / 2.f)) / getTileSize()));

        VRCoordinate topRight = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - mWidth) / getTileSize(),
                (mOffset.y + (mHeight / 2.f)) / getTileSize()));

        VRCoordinate bottomLeft = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - (mWidth / 2.f)) / getTileSize(),
                mOffset.y / (double) getTileSize()));

        VRCoordinate bottomRight = mMapDrawer.toLatLong(new VRDoublePoint(-(mOffset.x - (mWidth / 2.f)) / getTileSize(),
                (mOffset.y + mHeight) / getTileSize()));

        // Built from the left and right midpoints' longitudes and the bottom and top midpoints'
        // latitudes, in the argument order shown.
        return new VRDoubleRectangle(topLeft.getLongitude(), bottomRight.getLatitude(), topRight.getLongitude(), bottomLeft.getLatitude());
    }

    public void scaleToBounds(VRCoordinateRect boundsInLL) {
        setZoom(InternalMapUtils.getZoomForBounds(mMapDrawer, boundsInLL, mWidth, mHeight, getResizeScale()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The subscription is dropped and the drawer stopped so no redraws are posted after the
        // view leaves the window.
        if (mUpdatesSubscription != null) {
            mUpdatesSubscription.unsubscribe();
        }
        if (mMapDrawer != null) mMapDrawer.stop();
        if (mAttributeBitmap != null) {
            mAttributeBitmap.recycle();
            mAttributeBitmap = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mUpdatesSubscription != null) {
            mUpdatesSubscription.unsubscribe();
        }
        if (mMapDrawer != null) {
            // Unlike setMapDrawer, this subscription is not sampled, so each tile update posts an
            // invalidate.
            mUpdatesSubscription = mMapDrawer.getMapUpdatesObservable().subscribe(new Action1<MapTile>() {
                @Override
                public void call(MapTile s) {
                    postInvalidate();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    public int getMaxInnerZoom() {
        return mMaxInnerZoom;
    }

    public int getMaxOuterZoom() {
        return mMaxOuterZoom;
    }

    public void setMaxInnerZoom(int maxInnerZoom) {
        // Never below 1.
        mMaxInnerZoom = Math.max(maxInnerZoom, 1);
    }

    public void setMaxOuterZoom(int maxOuterZoom) {
        // Never below the current inner limit, which should be set first.
        mMaxOuterZoom = Math.max(maxOuterZoom, mMaxInnerZoom);
        Log.w("MapViewDebug", "set max zoom " + mMaxOuterZoom);
    }

    /**
     * With reloadData the drawer's cache is cleared and a new rectangle is forced; otherwise the
     * drawer is only updated if the start tile moved.
     */
    public void refresh(boolean reloadData) {
        if (mMapDrawer != null && reloadData)
            mMapDrawer.clearCache();

        recalculateRect(reloadData);
    }

    public void setLegendEnabled(boolean enabled) {
        mLegendEnabled = enabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        mAttributionEnabled = enabled;
    }

    public void setAttributionDrawable(Drawable drawable) {
        mAttributionDrawable = drawable;
    }

    public void setMapTilesEnabled(boolean enabled) {
        mMapTilesEnabled = enabled;
    }

    public String getLegendText() {
        return mLegendText;
    }

    public void setLegendText(String legendText) {
        mLegendText = legendText;
    }

    public Rect getLegendPosition() {
        return legendPosition;
    }

    public void setLegendPosition(Rect legendPosition) {
        this.legendPosition = legendPosition;
    }

    public int getLegendBackgroundColor() {
        return mLegendBackgroundColor;
    }

    public void setLegendBackgroundColor(int legendBackgroundColor) {
        mLegendBackgroundColor = legendBackgroundColor;
    }

    public void setLegendTextColor(int legendTextColor) {
        mLegendTextColor = legendTextColor;
    }

    public void setLegendShadowColor(int legendShadowColor) {
        mLegendShadowColor = legendShadowColor;
    }

    public int getLegendPadding() {
        return mLegendPadding;
    }

    public void setLegendPadding(int legendPadding) {
        mLegendPadding = legendPadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A size is published only when both sides are positive; each measure pass can publish the
        // same size again.
        if (getMeasuredHeight() > 0 && getMeasuredWidth() > 0) {
            mSizeChangedSubject.onNext(new VRIntegerPoint(getMeasuredWidth(), getMeasuredHeight()));
        }
    }

    public Observable<VRIntegerPoint> getSizeChangedObservable() {
        return mSizeChangedSubject.asObservable();
    }

    public Observable<Object> getCenterCoordinateChangedObservable() {
        return mCenterCoordinateChangedSubject.asObservable();
    }

    public Observable<Float> getZoomChangedObservabled() {
        return mZoomChangedSubject.asObservable();
    }

    /**
     * The prefix keeps attribution keys apart in the shared bitmap cache.
     */
    public String getBitmapCacheId(String value) {
        return "cache-" + value;
    }
}
