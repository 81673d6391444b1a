/*
 * Static helpers for building a saved map region (SOMR) along a route and for checking whether an
 * online map layer can be viewed or saved. Map choice looks at the current map's available layers,
 * keeps the savable one with the smallest numScale, and uses it only if its bounds contain the
 * route; otherwise it falls back to the configured default online map. The getSOMRforRoute
 * overloads turn routes and RouteWaypoints into a coordinate collection. They then drive a fresh
 * SOMREditor: start a selection from the map's best preset, then add selections along a corridor.
 * The paywall helpers look a map up by id and emit a purchase URL or a flag, and showPaywall opens
 * the paywall screen.
 */
package com.normetia.viewranger.map.somr;

import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.data.CacheDetailsModel;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;

public class SOMRUtils {

    /**
     * @param routeCoordinateBounds
     * @return useful online map to use for SOMR creation around route or RouteWaypoints
     */
    public static Observable<OnlineMapInfo> getOnlineMapToUseForSOMRFromRoute(VRCoordinateRect routeCoordinateBounds) {

        // The flatMap maps each emitted list of candidate maps to an observable of the single map
        // to use.
        return VRApplication.getApp().getMapController().getAvailableMapsOfCurrentOnlineOrHybridMap().flatMap(new Func1<List<OnlineMapInfo>, Observable<OnlineMapInfo>>() {
            @Override
            public Observable<OnlineMapInfo> call(List<OnlineMapInfo> maps) {

                // With no candidates at all, the configured default source is used.
                if (maps == null || maps.isEmpty()) {
                    return (OnlineMaps.getOnlineMap(VRConfigure.getOnlineMapDefaultSourceId()));
                }

                OnlineMapInfo bestMap = null;

                if (maps != null) {
                    OnlineMapInfo m;
                    for (Iterator<OnlineMapInfo> i = maps.iterator(); i.hasNext(); ) {
                        m = i.next();

                        // consider every map that is *savable*
                        // and prefer the one with the smallest numScale
                        if (m.canSaveRegion() && (bestMap == null || (m.getNumScale().intValue() < bestMap.getNumScale().intValue()))) {
                            bestMap = m;
                        }
                    }


                    if (bestMap != null) {
                        // Geographic bounds are preferred, and plain coordinate bounds are the
                        // fallback when none are given.
                        VRCoordinateRect mapBounds = bestMap.getCoordinateGeographicBoundsOrBounds();
                        if (mapBounds == null) {
                            mapBounds = bestMap.getCoordinateBounds();
                        }

                        // The chosen map is used only if its bounds contain the whole route
                        // rectangle. If no map is savable, or the best one is too small, control
                        // falls through to the default map below.
                        if (mapBounds != null && mapBounds.contains(routeCoordinateBounds)) {
                            return Observable.just(bestMap);
                        }
                    }
                }

                return (OnlineMaps.getOnlineMap(VRConfigure.getOnlineMapDefaultSourceId()));
            }

        });
    }

    /**
     * @param route
     * @return useful online map to use for SOMR creation around route or RouteWaypoints
     */
    public static Observable<OnlineMapInfo> getOnlineMapToUseForSOMRFromRoute(VRRoute route) {
        return getOnlineMapToUseForSOMRFromRoute(route.getCoordinateBounds());
    }

    public static Observable<OnlineMapInfo> getOnlineMapToUseForSOMRFromRoute(RouteWaypoints
            fromRouteWaypoints) {
        // RouteWaypoints supply bounds through their route's getBounds rather than
        // getCoordinateBounds.
        return getOnlineMapToUseForSOMRFromRoute(fromRouteWaypoints.getRoute().getBounds());
    }


    /**
     * @param osmOnlineMapInfo should be valid map
     * @param somrName
     * @param waypoints
     * @return observable instance for SOMR selection using the map's best preset
     */
    public static Observable<SOMREditor> getSOMRforRoute(OnlineMapInfo osmOnlineMapInfo, String somrName,
                                                          final Collection<HasCoordinate> waypoints) {
        // A missing map emits a single null value rather than an error, so subscribers must handle
        // a null editor.
        if (osmOnlineMapInfo == null) {
            return Observable.just(null);
        }

        final SOMREditor manager = new SOMREditor();

        // The best preset supplies the zoom range and the tile cap at its minimum zoom; without a
        // preset, null is emitted as well.
        CacheDetailsModel pc = osmOnlineMapInfo.getBestPresetPreCacheItem();
        if (pc == null) {
            return Observable.just(null);
        }
        manager.startNewSelection(osmOnlineMapInfo, pc.getZoomMin(), pc.getZoomMax(), pc.getMaxTilesAtMin());
        if (somrName != null) {
            manager.getSavedMap().setName(somrName);
        }
        // Tiles are selected along the path through the waypoints, with 800.0 as the corridor
        // argument. The observable emits whether a map was created.
        Observable<Boolean> mapCreation = manager.addSelectionsAlongCorridor(waypoints, 800.0);

        return mapCreation.map(new Func1<Boolean, SOMREditor>() {
            @Override
            public SOMREditor call(Boolean mapCreated) {

                if (mapCreated) {
                    return manager;
                } else {
                    // A failure caused by reaching the grid rectangle limit is reported to the
                    // user as an ExposedException with a title and explanation. Any other failure
                    // simply emits null.
                    if (manager.isMaxSelectionGridRectanglesSelected()) {

                        ExposedException e = new ExposedException(R.string.routes_options_unable_create_somr_explanation);
                        e.setErrorTitle(R.string.routes_options_unable_create_somr_title);

                        // Exceptions.propagate rethrows the exception as a RuntimeException, and
                        // the map operator turns it into an onError for the subscriber.
                        throw Exceptions.propagate(e);

                    } else {
                        return null;
                    }
                }
            }
        });

    }


    public static Observable<SOMREditor> getSOMRforRoute(final OnlineMapInfo onlineMapInfo, final String somrName,
                                                         VRRoute route) {
        // Route points arrive asynchronously. The raw Collection cast lets the Vector of marker
        // points pass as a collection of HasCoordinate.
        return route.getRouteArray().flatMap(new Func1<Vector<VRUserMarkerPoint>, Observable<SOMREditor>>() {
            @Override
            public Observable<SOMREditor> call(Vector<VRUserMarkerPoint> vrUserMarkerPoints) {
                return getSOMRforRoute(onlineMapInfo, somrName, (Collection) vrUserMarkerPoints);
            }
        });
    }

    public static Observable<SOMREditor> getSOMRforRoute(OnlineMapInfo osmOnlineMapInfo, String somrName,
                                                         RouteWaypoints waypoints) {
        return getSOMRforRoute(osmOnlineMapInfo, somrName, (Collection) waypoints.getWaypoints());
    }

    /**
     * Creation is probed with only the first waypoint, which gives a cheap per-point rectangle
     * count. That count is then scaled by the route length instead of selecting the whole
     * corridor.
     */
    public static Observable<Boolean> guessIfSOMRCreationIsPossible(OnlineMapInfo onlineMapInfo, final RouteWaypoints route) {

        Collection<HasCoordinate> waypoints = new ArrayList<HasCoordinate>(1);
        waypoints.add(route.getFirst());

        // The empty name is non-null, so setName is still called on the probe editor.
        return getSOMRforRoute(onlineMapInfo, "", waypoints).
                map(new Func1<SOMREditor, Boolean>() {
                    @Override
                    public Boolean call(SOMREditor manager) {
                        if (manager == null) {
                            return Boolean.FALSE;
                        }

                        // Worked example: 10 rectangles give 1.1 × 10 + 1 = 12.
                        double ruleOfThumbCount = 1.1 * ((double) manager.getSelectionGridRectangleCount()) + 1.0;
                        // Continuing the example, a length of 16000 gives 2 + 16000 / 1600 = 12,
                        // and 12 × 12 = 144, so creation counts as possible only if the selection
                        // limit exceeds 144.
                        return (2.0 + route.getLengthBetween(0, route.lastIndex()) / 1600.0) * ruleOfThumbCount < manager.getSelectionLimit();
                    }
                });
    }

    /**
     * A URL is emitted only when the map has an unrestricted feature. A map that cannot save, or
     * whose drawing is locked behind a purchase URL, gets that feature's save-purchase URL
     * straight away. Otherwise the URL is given only if tilesLimitUsed exceeds the tile cap of a
     * preset whose minimum zoom equals SOMRminLayer. Example: preset min zoom 12 with cap 500,
     * SOMRminLayer 12, tilesLimitUsed 600 gives the URL.
     */
    public static Observable<String> getPaywallURLforNonSavableMapLayer(int mapId, final int tilesLimitUsed, final int SOMRminLayer) {
        return OnlineMaps.getOnlineMap(mapId).map(new Func1<OnlineMapInfo, String>() {
            @Override
            public String call(OnlineMapInfo onlineMapInfo) {
                if (onlineMapInfo == null) {
                    return null;
                } else {
                    if (onlineMapInfo.getUnRestrictedFeature() != null) {
                        if (onlineMapInfo.canSaveRegion() && (onlineMapInfo.getCanDrawMap() || onlineMapInfo.getCanDrawPurchaseURL() == null)) {
                            // Zero or negative arguments skip the tile check, so null is emitted.
                            if (tilesLimitUsed > 0 && SOMRminLayer > 0) {
                                // Presets with a different minimum zoom are ignored, and the first
                                // matching preset over its cap ends the search.
                                for (CacheDetailsModel preCache : onlineMapInfo.getPresetPreCacheList()) {
                                    if (preCache.getZoomMin().intValue() == SOMRminLayer) {
                                        if (tilesLimitUsed > preCache.getMaxTilesAtMin().intValue()) {
                                            return onlineMapInfo.getUnRestrictedFeature().getCanSavePurchaseUrl();
                                        }
                                    }
                                }//for
                            }
                        } else {
                            return onlineMapInfo.getUnRestrictedFeature().getCanSavePurchaseUrl();
                        }//else
                    }
                }
                return null;
            }
        });
    }

    public static Observable<Boolean> isMapNotSavable(int mapId) {
        return OnlineMaps.getOnlineMap(mapId).map(new Func1<OnlineMapInfo, Boolean>() {
            @Override
            public Boolean call(OnlineMapInfo onlineMapInfo) {
                if (onlineMapInfo == null) {
                    return Boolean.FALSE;
                } else {
                    if (onlineMapInfo.getUnRestrictedFeature() != null) {
                        // The same condition as the branch in getPaywallURLforNonSavableMapLayer
                        // that returns the URL without a tile check; a null map or one with no
                        // unrestricted feature counts as savable.
                        if (!onlineMapInfo.canSaveRegion() || (!onlineMapInfo.getCanDrawMap() && onlineMapInfo.getCanDrawPurchaseURL() != null)) {
                            return Boolean.TRUE;
                        }//if
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    public static Observable<Boolean> isMapNotViewable(int mapId) {
        return OnlineMaps.getOnlineMap(mapId).map(new Func1<OnlineMapInfo, Boolean>() {
            @Override
            public Boolean call(OnlineMapInfo onlineMapInfo) {
                if (onlineMapInfo == null) {
                    return Boolean.FALSE;
                } else {
                    // Unlike the save check, this one does not require an unrestricted feature;
                    // only a blocked draw with a purchase URL counts.
                    if (!onlineMapInfo.getCanDrawMap() && onlineMapInfo.getCanDrawPurchaseURL() != null) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }


    public static Observable<String> getPaywallURLforNonViewableMapLayer(int mapId) {
        return OnlineMaps.getOnlineMap(mapId).map(new Func1<OnlineMapInfo, String>() {
            @Override
            public String call(OnlineMapInfo onlineMapInfo) {
                if (onlineMapInfo == null) {
                    return null;
                } else {
                    // The same condition as isMapNotViewable, emitting the draw-purchase URL
                    // instead of a flag.
                    if (!onlineMapInfo.getCanDrawMap() && onlineMapInfo.getCanDrawPurchaseURL() != null) {
                        return onlineMapInfo.getCanDrawPurchaseURL();
                    }
                }
                return null;
            }
        });
    }


    /**
     * The intent is built asynchronously. observeOn moves both the activity start and the error
     * dialog onto the main thread.
     */
    public static void showPaywall(final Context context, String legalExplanation) {
        IntentHelper.getPaywallIntent(context, Analytics.SourceAction.MyMapsList, legalExplanation)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        context.startActivity(intent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(context, throwable);
                    }
                });
    }
}
