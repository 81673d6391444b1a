/*
 * Renders small preview bitmaps of a map object or a map region and builds "localrender" URLs that
 * name a preview of a map file. The object variants turn the object into an overlay, choose
 * bounds, and pick a tile provider: a blank one, a local map part, or an online layer. They then
 * hand everything to the shared renderer, which draws tiles, the overlay and an optional license
 * legend onto a new bitmap. Results arrive as Observables that emit the bitmap paired with the
 * drawer's boolean result. A single-permit semaphore makes concurrent renders wait for each other,
 * and every exit path of a render has to give the permit back.
 */
package com.normetia.viewranger.map_new.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.InternalMapUtils;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.StaticImageMapDrawer;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map.overlays.PathOverlay;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.providers.BlankTileProvider;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;

public class MapPreviewUtils {
    /**
     * Holds one permit, so only one preview is drawn at a time across all callers; the renderer
     * acquires it when subscribed and releases it on cancel, out-of-memory, result, completion,
     * unsubscribe or error.
     */
    private static Semaphore mRenderingSemaphore = new Semaphore(1);

    /**
     * Cancellation here emits a single null rather than a pair, so subscribers must handle a null
     * item. With a map the minimum zoom passed on is 10; without one it is -1.
     */
    public static Observable<Pair<Bitmap, Boolean>> getPreviewImage(VRBaseObject object,
                                                                    final int width, final int height,
                                                                    final boolean showMap,
                                                                    boolean isPhotoObject,
                                                                    final CancelIndicator cancel) {
        if (cancel != null && cancel.isCancelled()) {
            return Observable.just(null);
        }
        // Blocks the calling thread until the overlay lookup emits its first item.
        final Overlay overlay = MapShowObjectsUtils.getOverlayForVRObject(object, isPhotoObject, 1).toBlocking().first();
        if (cancel != null && cancel.isCancelled()) {
            return Observable.just(null);
        }
        final SimpleOverlayProvider overlayProvider = new SimpleOverlayProvider();
        overlayProvider.addOverlay(overlay);

        VRCoordinateRect bounds = overlay.getBounds();
        // Only the map view pads the bounds: the object's box is passed through multiply with
        // factors 1.2 and 1.8 so the map shows some surroundings; otherwise the overlay fills the
        // bounds exactly.
        final VRCoordinateRect finalBounds = showMap ? bounds.multiply(1.2f, 1.8f) : bounds;

        List<VRCoordinate> points = getPointsForOverlay(overlay);
        // The provider search gets a size 3 dp smaller on each axis than the bitmap. With no
        // usable points it falls back to a blank provider even when a map was requested.
        return (showMap && points != null ?
                MapSelectUtils.getBestTileProvider(points, finalBounds, width - ScreenUtils.dp(3), height - ScreenUtils.dp(3),
                        false, true, false) :
                Observable.just(new BlankTileProvider()))
                .flatMap(provider -> getPreviewImage(finalBounds, provider, overlayProvider, width, height, showMap ? 10 : -1, true, cancel));
    }

    /**
     * Path overlays supply their own vertices, and any other overlay supplies three points taken
     * from its bounds. An empty or null list becomes null, so the caller can test a single
     * condition.
     */
    private static List<VRCoordinate> getPointsForOverlay(Overlay overlay) {
        List<VRCoordinate> result;

        if (overlay instanceof PathOverlay) {
            result = ((PathOverlay) overlay).getPoints();
        } else {
            result = new ArrayList<>();
            result.add(overlay.getBounds().center());
            result.add(overlay.getBounds().getNorthEast());
            result.add(overlay.getBounds().getSouthWest());
        }

        if (result != null && !result.isEmpty()) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * A variant in which the caller may fix the map and the bounds. The object may be null, which
     * leaves the overlay provider and the computed bounds null.
     */
    public static Observable<Pair<Bitmap, Boolean>> getPreviewImage(MapInfo mapInfo, VRBaseObject object, VRCoordinateRect definedBounds,
                                                                    final int width, final int height,
                                                                    final boolean showMap,
                                                                    boolean isPhotoObject,
                                                                    final CancelIndicator cancel) {
        if (cancel != null && cancel.isCancelled()) {
            return Observable.just(null);
        }
        Overlay _overlay = null;
        SimpleOverlayProvider _overlayProvider = null;
        VRCoordinateRect _bounds = null;

        if (object != null) {
            _overlay = MapShowObjectsUtils.getOverlayForVRObject(object, isPhotoObject, 1).toBlocking().first();
            if (cancel != null && cancel.isCancelled()) {
                return Observable.just(null);
            }
            _overlayProvider = new SimpleOverlayProvider();
            _overlayProvider.addOverlay(_overlay);

            // Caller-given bounds take precedence over the overlay's own bounds, and they are not
            // padded.
            if (definedBounds != null) {
                _bounds = definedBounds;
            } else {
                _bounds = showMap ? _overlay.getBounds().multiply(1.2f, 1.8f) : _overlay.getBounds();
            }
        }

        final Overlay overlay = _overlay;
        final SimpleOverlayProvider overlayProvider = _overlayProvider;

        Observable<ITileProvider> tileProviderObservable;
        if (showMap) {
            if (mapInfo != null) {
                if (mapInfo instanceof VRMapPart) {
                    LocalTileProvider tileProvider = new LocalTileProvider();
                    tileProvider.addAllSimilarMapParts((VRMapPart) mapInfo);
                    // The bounds fall back in order: object bounds, then the caller's bounds, then
                    // the map part's full coordinate bounds. This lets a preview of a bare map
                    // part work with no object.
                    _bounds = _bounds != null ? _bounds : definedBounds != null ? definedBounds : ((VRMapPart) mapInfo).getCoordinateBounds();
                    tileProviderObservable = Observable.just(tileProvider);
                } else {
                    // Any other kind of map info draws no tiles even though a map was requested.
                    tileProviderObservable = Observable.just(new BlankTileProvider()).cast(ITileProvider.class);
                }
            } else {
                // Prefer a local premium map; otherwise fall back to the best online layer
                VRMapPart bestPart = MapSelectUtils.findBestPremiumLocalMapForOverlay(overlay, _bounds, width - ScreenUtils.dp(3), height - ScreenUtils.dp(3),
                        false).toBlocking().first();
                // A premium local map for the overlay wins; only when none is found is an online
                // layer looked up.
                if (bestPart != null) {
                    LocalTileProvider tileProvider = new LocalTileProvider();
                    tileProvider.addAllSimilarMapParts(bestPart);
                    tileProviderObservable = Observable.just(tileProvider);
                } else {
                    tileProviderObservable = MapSelectUtils.findBestPremiumOnlineMapFor(_bounds).flatMap(layerId -> {
                        // A null layer id, or -1, means no premium online layer fits, so the
                        // configured default online source is used.
                        if (layerId == null || layerId == -1) {
                            return Observable.just(new OnlineTileProvider(VRConfigure.getOnlineMapDefaultSourceId())).cast(ITileProvider.class);
                        } else {
                            return OnlineMaps.getTileProviderForLayerId(layerId);
                        }
                    });
                }
            }
        } else {
            tileProviderObservable = Observable.just((ITileProvider) new BlankTileProvider());
        }

        final VRCoordinateRect finalBounds = _bounds;

        return tileProviderObservable.flatMap(tileProvider -> getPreviewImage(finalBounds, tileProvider, overlayProvider, width, height, showMap ? 10 : -1, true, cancel));
    }


    /**
     * Shared renderer used by the overloads above. It needs a non-null tile provider, because the
     * scale is read from it before anything is subscribed.
     */
    public static Observable<Pair<Bitmap, Boolean>> getPreviewImage(final VRCoordinateRect finalBounds,
                                                                    final ITileProvider tileProvider,
                                                                    final SimpleOverlayProvider overlayProvider,
                                                                    final int width, final int height,
                                                                    final int minZoom,
                                                                    final boolean drawLegend,
                                                                    final CancelIndicator cancel) {
        // Online tiles get an extra factor on top of the provider's dip scale. For example, a dip
        // scale of 2 and an extension scale of 1.5 give a drawing scale of 3; every other provider
        // uses its dip scale alone.
        float _scale = tileProvider.getDipScale() * (tileProvider instanceof OnlineTileProvider ?
                MapShowObjectsUtils.getDeblurExtentionScale() : 1.0f);
        final float scale = _scale;
        // Acquiring inside create delays the wait until subscription and blocks the subscribing
        // thread. If that thread is interrupted, the interrupt flag is restored and the stream
        // completes with no item, so no permit is taken and none is released.
        return Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            try {
                mRenderingSemaphore.acquire();
                subscriber.onNext(null);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            subscriber.onCompleted();
        }).flatMap(aVoid -> {
            // A cancel that arrives while waiting gives the permit straight back and yields a null
            // bitmap with false.
            if (cancel != null && cancel.isCancelled()) {
                mRenderingSemaphore.release();
                return Observable.just(new Pair<Bitmap, Boolean>(null, false));
            }
            Bitmap bitmap;
            Canvas canvas;
            try {
                // Map previews use opaque RGB_565, at half the bytes per pixel of ARGB_8888, on a
                // white fill. Blank previews keep a transparent ARGB_8888 background so that only
                // the overlay shows.
                if (tileProvider != null && !(tileProvider instanceof BlankTileProvider)) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    canvas = new Canvas(bitmap);
                    canvas.drawARGB(255, 255, 255, 255);
                } else {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                }
            }

            catch (OutOfMemoryError ignored) {
                mRenderingSemaphore.release();
                return Observable.just(new Pair<Bitmap, Boolean>(null, false));
            }
            Canvas finalCanvas = canvas;
            Bitmap finalBitmap = bitmap;
            // This flag is shared by the result mapping, completion and unsubscribe paths; the
            // first of them to reach releaseOnce releases the permit.
            final AtomicBoolean released = new AtomicBoolean(false);
            return new StaticImageMapDrawer(tileProvider, overlayProvider).draw(finalCanvas, width, height,
                    finalBounds, minZoom, scale, cancel).map(result -> {
                try {
                    // A legend is drawn only when it is wanted, the tiles are online and the
                    // provider reports a license.
                    if (!drawLegend ||
                            !(tileProvider instanceof OnlineTileProvider) ||
                            tileProvider.getLicense() == null) {
                        return new Pair<>(finalBitmap, result);
                    }

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // The text size never goes below 10 pixels, even on low-density screens.
                    paint.setTextSize(Math.max(ScreenUtils.dp(10), 10));
                    paint.setShadowLayer(0.001f, 0, 0, 0x77000000);

                    final Rect bounds = new Rect();
                    // The license text may contain HTML. It is turned into plain text before it is
                    // measured, so the measured bounds match what is drawn.
                    String str = Html.fromHtml(tileProvider.getLicense()).toString();
                    paint.getTextBounds(str, 0, str.length(), bounds);

                    InternalMapUtils.drawLegend(finalCanvas, width, height, str,
                            new Rect(0, 0, -9980, -9980),
                            bounds, 0, Color.WHITE, Color.BLACK, ScreenUtils.dp(2.0f), paint);
                    return new Pair<>(finalBitmap, result);
                } finally {
                    // The permit goes back as soon as the bitmap is ready, without waiting for
                    // completion.
                    releaseOnce(released);
                }
            }).doOnError(e -> released.set(true))
                    .doOnCompleted(() -> releaseOnce(released))
                    .doOnUnsubscribe(() -> releaseOnce(released));
        }).doOnError(e -> {
            // This catches errors from the drawer and from the mapping step alike, then frees the
            // permit for the next render.
            e.printStackTrace();
            mRenderingSemaphore.release();
        });
    }


    /**
     * compareAndSet lets only the first caller flip the flag from false to true, so each render
     * releases at most once through this path.
     */
    private static void releaseOnce(AtomicBoolean released) {
        if (released.compareAndSet(false, true)) {
            mRenderingSemaphore.release();
        }
    }

    public static String getPreviewImageUrl(String filename, int width, int height, Double zoom) {
        try {
            String encodedFilename = URLEncoder.encode(filename, "utf-8");
            encodedFilename = URLEncoder.encode(encodedFilename, "utf-8");

            String result = "localrender://mappreview_vrc/" + width + "/" + height + "/" + encodedFilename;
            if (zoom != null) {
                result += "?zoom=" + zoom;
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same URL from the map part's filename.
     */
    public static String getPreviewImageUrl(VRMapPart mapPart, int width, int height, Double zoom) {
        return getPreviewImageUrl(mapPart.getFilename(), width, height, zoom);
    }


}
