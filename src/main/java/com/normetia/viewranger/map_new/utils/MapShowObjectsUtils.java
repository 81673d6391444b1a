/*
 * Builds map overlays for app objects and puts a map view on screen framed around them.
 * showMapForObject makes the overlay on a computation thread through getOverlayForVRObject and
 * picks the bounds to show. showMapForOverlay then asks MapSelectUtils for a tile provider and, on
 * the main thread, installs a fresh MapDrawer through showMapWithBounds before adding the overlay
 * to that drawer's SimpleOverlayProvider. The camera move and zoom limits are deferred to the
 * view's next global layout, while the drawer is swapped in at once.
 */
package com.normetia.viewranger.map_new.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.BitmapOverlay;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map.overlays.PathOverlay;
import com.normetia.viewranger.map_new.overlays.RouteOverlay2;
import com.normetia.viewranger.map_new.overlays.TrackOverlay;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.MapObjectsDB;
import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MapShowObjectsUtils {
    /**
     * The chain is cached and subscribed once right here, so the work starts even if the caller
     * never subscribes, and later subscribers replay that one result instead of rebuilding the
     * overlay and provider.
     */
    public static Observable<Boolean> showMapForObject(final MapView mapView, final VRBaseObject object, final int width, final int height, final VRCoordinateRect boundsToShow, final boolean limitZoom) {
        Observable<Boolean> result = getOverlayForVRObject(object, false, 2)
                .flatMap(new Func1<Overlay, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Overlay overlay) {
                        VRCoordinateRect showBounds = boundsToShow;
                        if (showBounds == null) {
                            // Routes and tracks are framed by their own bounds scaled by 1.2 on
                            // both axes. Every other object type has its bounds widened by a fixed
                            // 0.007 on each axis instead.
                            if (object instanceof VRRoute || object instanceof VRTrack) {
                                showBounds = object.getCoordinateBounds().multiply(1.2, 1.2);
                            } else {
                                showBounds = object.getCoordinateBounds().expand(0.007, 0.007);
                            }
                        }
                        return showMapForOverlay(mapView, overlay, width, height, showBounds, limitZoom);
                    }
                }).cache();
        // This swallowing of errors applies only to the eager subscription: it prints the stack
        // trace and yields null, while callers subscribing to the returned cached observable still
        // receive the error.
        result.onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();
        return result;
    }

    /**
     * Resolves to false, not an error, when the overlay is null or no provider is found, and to
     * true only once the map and overlay are installed.
     */
    private static Observable<Boolean> showMapForOverlay(final MapView mapView, final Overlay overlay, final int width, final int height, final VRCoordinateRect bounds, final boolean limitZoom) {
        Observable<Boolean> result = Observable.just(overlay)
                .flatMap(new Func1<Overlay, Observable<Pair<Overlay, ITileProvider>>>() {
                    @Override
                    public Observable<Pair<Overlay, ITileProvider>> call(final Overlay overlay) {
                        // A null overlay is passed on as a null item so the next step can turn it
                        // into false.
                        if (overlay == null) {
                            return Observable.just(null);
                        }
                        // Only a PathOverlay contributes its points to provider selection. The
                        // flag passed is whether no fast network connection is available.
                        return MapSelectUtils.getBestTileProvider((overlay instanceof PathOverlay ? ((PathOverlay) overlay).getPoints() : null), bounds, width, height, !MiscUtils.isFastNetworkConnected(), true, true)
                                .map(new Func1<ITileProvider, Pair<Overlay, ITileProvider>>() {
                                    @Override
                                    public Pair<Overlay, ITileProvider> call(ITileProvider iTileProvider) {
                                        return new Pair<>(overlay, iTileProvider);
                                    }
                                });
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Pair<Overlay, ITileProvider>, Boolean>() {
                    // This step runs on the main thread because of the observeOn above, since it
                    // replaces the view's drawer and touches its overlays.
                    @Override
                    public Boolean call(Pair<Overlay, ITileProvider> tileProviderPair) {
                        if (tileProviderPair == null) {
                            return false;
                        }
                        ITileProvider iTileProvider = tileProviderPair.second;
                        Overlay overlay = tileProviderPair.first;
                        if (overlay == null) {
                            return false;
                        }
                        if (iTileProvider == null) {
                            return false;
                        }
                        // Must run before the overlay is added: it installs a new drawer, and the
                        // overlay has to go into that drawer's provider. The cast below holds
                        // because showMapWithBounds always builds a SimpleOverlayProvider.
                        showMapWithBounds(mapView, iTileProvider, bounds, limitZoom);
                        SimpleOverlayProvider oProvider = ((SimpleOverlayProvider) mapView.getMapDrawer().getOverlayProvider());
                        oProvider.addOverlay(overlay);

                        return true;
                    }
                })
                .cache();
        // Same eager subscription as in showMapForObject: it starts the cached chain and logs
        // failures without hiding them from later subscribers.
        result.onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();
        return result;
    }

    /**
     * Shorthand that shows the online layer with the given id through showMapWithBounds.
     */
    public static void showOnlineMapWithBounds(final MapView mapView, int layerId, final VRCoordinateRect bounds, final boolean limitZoom) {
        ITileProvider tileProvider = new OnlineTileProvider(layerId);
        showMapWithBounds(mapView, tileProvider, bounds, limitZoom);
    }

    /**
     * Registers a one-shot layout listener, then synchronously swaps in a new MapDrawer, so the
     * listener's bounds and zoom work runs against this new drawer at the next layout pass.
     */
    public static void showMapWithBounds(final MapView mapView, final ITileProvider iTileProvider, final VRCoordinateRect bounds, final boolean limitZoom) {
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Bounds are applied only if the drawer is ready at that first layout. Otherwise
                // the listener still removes itself, and the bounds are never applied.
                if (bounds != null && mapView.getMapDrawer().isReady()) {
                    mapView.moveToBounds(bounds);
                    if (limitZoom) {
                        // Read after moveToBounds, so the zoom is the one that fits the bounds.
                        // For example, a fitted zoom of 50 allows an outer zoom of 1000.
                        int maxOuterZoom = mapView.getZoom() * 20;
                        int providerOuterZoom = iTileProvider.getZoomForStep(iTileProvider.getOuterStep());

                        // grow the tile cache in proportion to how far out the map may zoom
                        int oldCacheSize = TilesMemoryCache.getMaximumCount();
                        // Multiplies before dividing so integer division keeps precision. For
                        // example, an old size of 40 with outer zoom 1000 and provider outer zoom
                        // 500 gives 80. A ratio below 1 leaves it at 40 through Math.max.
                        int newCacheSize = Math.max(oldCacheSize, oldCacheSize * maxOuterZoom / providerOuterZoom);

                        // Because of the Math.max above, this rebuilds the cache whenever the size
                        // is positive, even when it did not grow.
                        if (newCacheSize > 0  && newCacheSize >= oldCacheSize) {
                            mapView.getMapDrawer().recreateCache(newCacheSize);
                        }

                        mapView.setMaxOuterZoom(maxOuterZoom);
                        // The fitted zoom itself becomes the inner limit, so the map cannot go
                        // further in than the framed bounds.
                        mapView.setMaxInnerZoom(mapView.getZoom());
                    }
                }

                // Removed after the first callback whatever the outcome, so later layouts never
                // re-frame the map.
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        SimpleOverlayProvider oProvider = new SimpleOverlayProvider();
        // Selects which shared tile memory cache the drawer uses: the online layer id, the local
        // provider's country cast to int, or -1 for any other provider.
        int layerId = -1;
        if (iTileProvider instanceof OnlineTileProvider) {
            layerId = ((OnlineTileProvider) iTileProvider).layerId;
        } else if (iTileProvider instanceof LocalTileProvider) {
            layerId = (int) iTileProvider.getCountry();
        }
        boolean deblur = iTileProvider instanceof OnlineTileProvider;
        MapDrawer mapDrawer = new MapDrawer(iTileProvider, oProvider, TilesMemoryCache.getMaximumCount(),
                TilesMemoryCache.getInstance().getCache(layerId));
        // Made visible before the drawer is set, so a layout pass follows and fires the listener
        // registered above.
        mapView.setVisibility(View.VISIBLE);
        mapView.setMapDrawer(mapDrawer);

        // Only online providers get the density-based extension scale.
        if (deblur) {
            mapView.setExtensionScale(getDeblurExtentionScale());
        }
    }

    /**
     * @param simple           draws tracks as thin white lines and routes with simple rendering
     * @param iconsDrawingType passed to the route overlay to choose which icons are drawn
     */
    public static Observable<Overlay> getOverlayForVRObject(final VRBaseObject object, final boolean simple, final int iconsDrawingType) {
        // Emits exactly one item, which is null when the object matches none of the types below,
        // and completes. The checks are not exclusive, so an object of several matching types gets
        // the overlay of the last matching branch. Work runs on the computation scheduler.
        return Observable.create(new Observable.OnSubscribe<Overlay>() {
            @Override
            public void call(Subscriber<? super Overlay> subscriber) {
                Overlay overlay = null;
                // Simple tracks get a white line at least 1 px wide. Otherwise the width is 3 ×
                // density, for example 9 px at density 3.
                if (object instanceof VRTrack) {
                    overlay = new TrackOverlay();
                    ((TrackOverlay) overlay).setTrack((VRTrack)object);
                    if (simple) {
                        ((TrackOverlay) overlay).setColor(0xFFFFFFFF);
                        ((TrackOverlay) overlay).setStrokeWidth(Math.max(1f, ScreenUtils.getDensity()));
                    } else {
                        ((TrackOverlay) overlay).setColor(0xFFD56060);
                        ((TrackOverlay) overlay).setStrokeWidth(3f * ScreenUtils.getDensity());
                    }
                }
                if (object instanceof VRRoute) {
                    // Each overlay gets its own loader. After the first database load it keeps the
                    // waypoints, and later calls return them without querying again.
                    overlay = new RouteOverlay2(new RouteOverlay2.WaypointsLoader() {
                        RouteWaypoints cache = null;

                        @Override
                        public Observable<RouteWaypoints> loadWaypoints(CancelIndicator cancelIndicator) {
                            if (cache != null) {
                                return Observable.just(cache);
                            }

                            return MapObjectsDB.getInstance().getRouteWaypoints(((VRRoute) object).getPOIID(), null)
                                    .map(new Func1<RouteWaypoints, RouteWaypoints>() {
                                        @Override
                                        public RouteWaypoints call(RouteWaypoints waypoints) {
                                            // The result is stored as a side effect of the map, so
                                            // it is kept only if something subscribes and the load
                                            // emits.
                                            cache = waypoints;
                                            return waypoints;
                                        }
                                    });
                        }
                    }, object.getCoordinateBounds(), object.getIconName());
                    if (simple) {
                        ((RouteOverlay2) overlay).setSimpleRendering(true);
                    }
                    ((RouteOverlay2) overlay).setDrawIcons(iconsDrawingType);
                }
                // Icon lookup order: the marker's icon to display, then its fallback icon name,
                // then the default waypoint icon. The bitmap passed to the overlay can still be
                // null if all three fail.
                if (object instanceof VRUserMarkerPoint) {
                    VRBitmapCache bitmapCache = new VRBitmapCache();
                    Bitmap icon = null;
                    if (((VRUserMarkerPoint) object).getIconToDisplay() != null) {
                        icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), ((VRUserMarkerPoint) object).getIconToDisplay(), -1, false, true, false);
                    }
                    if (icon == null) {
                        String fallbackIconName = object.getFallbackIconName();
                        if (fallbackIconName == null) {
                            fallbackIconName = VRIcons.getDefaultWptIcon();
                        }
                        icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), fallbackIconName, -1, false, true, false);
                    }
                    overlay = new BitmapOverlay(object.getCoordinate(), icon);
                }
                // A buddy without a valid location produces no overlay from this branch.
                if (object instanceof VRBuddy && ((VRBuddy) object).isLocationValid()) {
                    VRBitmapCache bitmapCache = new VRBitmapCache();
                    Bitmap icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), object.getIconName(), -1, false, true, false);
                    if (icon == null) {
                        icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), VRIcons.getDefaultPoiIcon(), -1, false, true, false);
                    }
                    overlay = new BitmapOverlay(object.getCoordinate(), icon);
                }
                if (object instanceof VRMapAnnotation) {
                    VRBitmapCache bitmapCache = new VRBitmapCache();
                    Bitmap icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), object.getIconName(), -1, false, true, false);
                    if (icon == null) {
                        // Annotations that belong to a route fall back to the waypoint icon, and
                        // others fall back to the POI icon.
                        String defaultIcon = object.getRoute() == null ? VRIcons.getDefaultPoiIcon() : VRIcons.getDefaultWptIcon();
                        icon = bitmapCache.getVRIconAndCache(VRApplication.getAppContext(), defaultIcon, -1, false, true, false);
                    }
                    overlay = new BitmapOverlay(object.getCoordinate(), icon);
                }
                subscriber.onNext(overlay);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Maps screen density to a scale: above 1.9 gives 0.7 (density 2.0 → 0.7), above 1.4 gives 0.8
     * (1.5 → 0.8), and anything else gives 1.0.
     */
    public static float getDeblurExtentionScale() {
        double densityDpi = ScreenUtils.getDensity();

        if (densityDpi > 1.9) {
            return 0.7f;
        }

        if (densityDpi > 1.4) {
            return 0.8f;
        }

        return 1.0f;
    }


    /**
     * Only RouteWaypoints yields an overlay, and any other object emits null. Its loader hands
     * back the object itself without a database read. No scheduler is set, so the overlay is built
     * on the subscribing thread.
     */
    public static Observable<Overlay> getOverlayForMapObject(final MapObject object, final boolean simple, final int iconsDrawingType) {
        return Observable.create(new Observable.OnSubscribe<Overlay>() {
            @Override
            public void call(Subscriber<? super Overlay> subscriber) {
                Overlay overlay = null;
                if (object instanceof RouteWaypoints) {
                    overlay = new RouteOverlay2(new RouteOverlay2.WaypointsLoader() {
                        @Override
                        public Observable<RouteWaypoints> loadWaypoints(CancelIndicator cancelIndicator) {
                            return Observable.just((RouteWaypoints) object);
                        }
                    }, ((RouteWaypoints) object).getRoute().getBounds(), null);
                }
                subscriber.onNext(overlay);
                subscriber.onCompleted();
            }
        });
    }
}
