/*
 * Chooses what to draw a region with: a licensed local premium map part, a premium or currently
 * selected online layer, or the configured default online source, and wraps that choice in a tile
 * provider. getBestTileProvider drives the chain: it first tries the selected online layer if that
 * layer contains the search bounds, then findBestPremiumLocalMap, and when that emits null it
 * falls back to findBestOnlineMap and finally a default OnlineTileProvider. The local search reads
 * the premium map list from the application's map controller, and the online searches read the
 * OnlineMaps catalogue. The class keeps no state of its own, and most entry points return lazy
 * Observables that do no work until subscribed.
 */
package com.normetia.viewranger.map_new.utils;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map.overlays.PathOverlay;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Static helpers only; every result is rebuilt from the map controller, settings and the online
 * catalogue on each call.
 */
public class MapSelectUtils {
    /**
     * Returns rectangles in which a local map of the given country must not be chosen, even when
     * its bounds contain the point. Only country code 1 has areas, two of them; any other code
     * gives null, which callers treat as no restriction. A new list is built on each call.
     */
    private static Collection<VRCoordinateRect> getForbiddenAreas(short country) {
        if (country == 1) {
            List<VRCoordinateRect> forbiddenAreas = new ArrayList<>();
            forbiddenAreas.add(new VRCoordinateRect(51.3, -10.7, 55.44, -5.35));
            forbiddenAreas.add(new VRCoordinateRect(50.3, 1.5, 51.2, 2.75));
            return forbiddenAreas;
        }
        return null;
    }

    /**
     * Turns an overlay into sample points for the local map search. A PathOverlay gives all of its
     * points, and any other overlay gives the centre and two opposite corners of its bounds.
     * Overview maps are allowed and the selected map is not preferred.
     */
    public static Observable<VRMapPart> findBestPremiumLocalMapForOverlay(Overlay overlay, VRCoordinateRect viewPort, int vpWidth, int vpHeight, boolean allowLowerResolutionMap) {
        List<VRCoordinate> coordinates;
        if (overlay instanceof PathOverlay)
            coordinates = ((PathOverlay)overlay).getPoints();
        else {
            coordinates = new ArrayList<>();
            coordinates.add(overlay.getBounds().center());
            coordinates.add(overlay.getBounds().getNorthEast());
            coordinates.add(overlay.getBounds().getSouthWest());
        }
        // A null or empty point list emits a single null instead of searching, which callers read
        // as "no local map".
        return (coordinates != null && !coordinates.isEmpty()) ? findBestPremiumLocalMap(coordinates, viewPort, vpWidth, vpHeight, allowLowerResolutionMap, true,false) : Observable.just(null);
    }
    /**
     * Emits at most one licensed local map part that covers every point, or null when none fits or
     * its image quality is too poor. Candidates are grouped by compatibility key, so parts sharing
     * a key count as one map. The work runs inside the subscription, on whatever thread
     * subscribes.
     */
    public static Observable<VRMapPart> findBestPremiumLocalMap(final Collection<VRCoordinate> coordinates, final VRCoordinateRect viewport, final int vpWidth, final int vpHeight, final boolean allowLowerResolutionMap, final boolean allowOverviewMaps, final boolean preferSelectedMap) {
        return Observable.create(new Observable.OnSubscribe<VRMapPart>() {
            @Override
            public void call(Subscriber<? super VRMapPart> subscriber) {
                // Candidates keyed by compatibility key; a later part with the same key replaces
                // an earlier one, so only one part per key is kept.
                HashMap<String, VRMapPart> bestMaps = new HashMap<>();
                // A null list means the maps are not loaded yet; reloadMapsBlocking then loads
                // them on the subscribing thread before the search goes on.
                Collection<VRMapPart> mapList = VRApplication.getApp().getMapController().getPremiumMapList();
                if (mapList == null) {
                    mapList = VRApplication.getApp().getMapController().reloadMapsBlocking();
                }
                ArrayList<VRMapPart> cachedMapList;
                // The list is copied while holding its own lock, so the loops below walk a private
                // snapshot even if the shared list changes meanwhile.
                synchronized (mapList) {
                    cachedMapList = new ArrayList<>(mapList);
                }

                // With no coordinates given, sample points are taken from the viewport corners and
                // centre; if both are null, no search runs and the result is null.
                Collection<VRCoordinate> points = coordinates;
                if (points == null && viewport != null) {
                    points = new ArrayList<>();
                    points.add(viewport.getNorthEast());
                    points.add(viewport.getSouthEast());
                    points.add(viewport.getNorthWest());
                    points.add(viewport.getNorthEast());
                    points.add(viewport.center());
                }

                if (points != null && !points.isEmpty()) {
                    // Pick one coordinate to search initial maps for
                    VRCoordinate searchCoordinate = points.iterator().next();

                    // Search for maps that contain this coordinate
                    synchronized (cachedMapList) {
                        for (VRMapPart mapPart : cachedMapList) {
                            // Unlicensed parts, hybrid online parts and, unless allowed, overview
                            // maps are never candidates.
                            if (!mapPart.isLicensed()) {
                                continue;
                            }
                            if (mapPart.isHybridOnlineMap()) {
                                continue;
                            }
                            if (!allowOverviewMaps && mapPart.isOverviewMap()) {
                                continue;
                            }

                            // This coarse test uses the part's coordinate bounds; the per-point
                            // pass below uses isPointCovered instead.
                            if (mapPart.getCoordinateBounds().contains(searchCoordinate)) {
                                bestMaps.put(mapPart.getCompatibilityKey(), mapPart);
                            }
                        }
                    }
                    // Drops any candidate whose country has a forbidden area containing the seed
                    // point.
                    Iterator<VRMapPart> it = bestMaps.values().iterator();
                    while (it.hasNext()) {
                        VRMapPart mapPart = it.next();
                        Collection<VRCoordinateRect> forbiddenAreas = getForbiddenAreas(mapPart.getCountry());
                        if (forbiddenAreas != null) {
                            for (VRCoordinateRect area : forbiddenAreas) {
                                if (area.contains(searchCoordinate)) {
                                    it.remove();
                                }
                            }
                        }
                    }

                    // Now lets make sure that all the the points are present in the maps we have.
                    // We search for more maps for each of the requested coordinates and remove
                    // maps that don't contain ALL the coordinates.
                    for (VRCoordinate coordinate : points) {
                        HashSet<String> presentMapCompKeys = new HashSet<>(bestMaps.size());

                        // Search again for maps that contain this coordinate
                        synchronized (cachedMapList) {
                            for (VRMapPart mapPart : cachedMapList) {
                                if (!mapPart.isLicensed()) {
                                    continue;
                                }

                                String compatibilityKey = mapPart.getCompatibilityKey();

                                // Once a key is found for this point, later parts with the same
                                // key are not checked again.
                                if (!presentMapCompKeys.contains(compatibilityKey)) {
                                    if ((bestMaps.containsKey(compatibilityKey)) && (mapPart.isPointCovered(coordinate))) {
                                        presentMapCompKeys.add(compatibilityKey);
                                    }
                                }
                            }
                        }

                        // Now, remove all maps from our list that were not found again.
                        Iterator<String> mapIterator = bestMaps.keySet().iterator();
                        while (mapIterator.hasNext()) {
                            if (!presentMapCompKeys.contains(mapIterator.next())) {
                                mapIterator.remove();
                            }
                        }
                    }
                }

                // No map covers every point, so null is emitted and the caller falls back to
                // online maps.
                if (bestMaps.isEmpty()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                boolean haveSelectedMap = false;
                // Narrowing to the user's selection applies only when a map view exists and no
                // online layer is shown, that is, when its layer id is 0.
                if (preferSelectedMap) {
                    VRMapView vrMapView = VRMapView.getVRMapView();
                    if (vrMapView != null) {
                        if (vrMapView.getOnlineMapLayerId() == 0) {
                            int desiredScale = vrMapView.getScaleFactor();
                            short selectedCountry = MapSettings.getInstance().getCountry();

                            boolean haveCountry = false;
                            boolean haveScale = false;

                            // First checks whether any candidate matches the selected country, and
                            // whether one of those also has the view's current scale.
                            for (VRMapPart mapPart : bestMaps.values())
                                if (mapPart.getCountry() == selectedCountry) {
                                    haveCountry = true;
                                    if (mapPart.getScale() == desiredScale) {
                                        haveScale = true;
                                    }
                                }

                            // If the country is present, other countries are dropped. Parts of
                            // that country with another scale are dropped only when the matching
                            // scale exists and the user has locked the scale.
                            if (haveCountry)
                                for (Iterator<Map.Entry<String, VRMapPart>> it = bestMaps.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, VRMapPart> entry = it.next();
                                    if (entry.getValue().getCountry() != selectedCountry)
                                        it.remove();
                                    else if (haveScale && ((entry.getValue().getScale() != desiredScale) && UserSettings.getInstance().getScaleIsLocked()))
                                            it.remove();
                                }
                            // Keeping the selected country lets the result skip the image quality
                            // check further down.
                            haveSelectedMap = haveCountry;
                        }
                    }
                }

                VRMapPart bestResultMapPart = null;
                // NaN marks that no candidate has been scored yet, so the first map always becomes
                // the current best.
                double bestImageQualityScore = Double.NaN;

                // Lets find out if our maps are within the visible bounds if we zoom to the viewport.
                VRCoordinateRect bounds = viewport;
                // Without a viewport the bounds come from the coordinates. A single point, or
                // points that give zero width and height, are expanded by 0.007 each way so the
                // pixel ratios below are not zero.
                if (bounds == null) {
                    bounds = VRCoordinateRect.fromCoordinates(coordinates);
                    if (coordinates.size() == 1) {
                        bounds = bounds.expand(0.007, 0.007);
                    } else {
                        if ((bounds.getNorthEast().distanceTo(bounds.getNorthWest()) == 0) &&
                                (bounds.getNorthEast().distanceTo(bounds.getSouthEast()) == 0)) {
                            bounds = bounds.expand(0.007, 0.007);
                        }
                    }
                }

                for (VRMapPart m : bestMaps.values()) {
                    // The ground size of the bounds is the same for every map; each map then turns
                    // it into its own pixel count, so maps of different scale get different
                    // ratios.
                    int boundsWidthMetres = (int)bounds.getNorthEast().distanceTo(bounds.getNorthWest());
                    int boundsHeightMetres = (int)bounds.getNorthEast().distanceTo(bounds.getSouthEast());

                    int boundsWidthPixels = m.convertMetresToPixels(boundsWidthMetres);
                    int boundsHeightPixels = m.convertMetresToPixels(boundsHeightMetres);

                    // If those pixels can fit into our viewport, aim to minimise the difference.
                    double scaleWidth = ((double)boundsWidthPixels / (double)vpWidth);
                    double scaleHeight = ((double)boundsHeightPixels / (double)vpHeight);
                    double scale = Math.max(scaleWidth, scaleHeight);

                    // Normalise the scale difference
                    // If we can fit our map in our viewport without downscaling, then
                    // the scale calculated here will be inverted because larger image quality
                    // was achieved than the size of the viewport.
                    // If we need to downscale the map image, we want to make sure the map is
                    // still within a factor of 2 for the user to be able to see details
                    double scaleScore = scale >= 1.0 ? (scale - 1.0) / 1.0 : (1.0/scale - 1) * (1.5 / ScreenUtils.getDensity());

                    // Strictly lower wins, so on a tie the map seen first is kept; the order of
                    // HashMap values is not specified.
                    if (Double.isNaN(bestImageQualityScore) || (scaleScore < bestImageQualityScore)) {
                        bestImageQualityScore = scaleScore;
                        bestResultMapPart = m;
                    }
                }

                // Check that we have at least 1 appropriate image scale.
                if (!haveSelectedMap && !allowLowerResolutionMap && bestImageQualityScore > 2.0) {
                    // Nope, we can't provide a good image quality.
                    // Lets use online maps!
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                // Emits the lowest scoring part, which is never null here because bestMaps is not
                // empty.
                subscriber.onNext(bestResultMapPart);
                subscriber.onCompleted();
            }
        });
    }

    // Deprecated. Picks any map (online) that can display the region.
    @Deprecated
    public static int maybeFindBestPremiumOnlineMapForBounds(VRCoordinateRect bounds) {
        // Synchronous version over the cached catalogue only; with no cache it returns -1 at once.
        final ArrayList<OnlineMapInfo> allOnlineMaps = OnlineMaps.getCached();
        if (allOnlineMaps != null) {
            for (final OnlineMapInfo onlineMapInfo : allOnlineMaps) {
                // Layers with no URL or subscription type, or that cannot draw, are skipped; the
                // first remaining layer whose draw-save bounds fully contain the region wins, so
                // list order decides between several matches.
                if (onlineMapInfo.getURL() == null || onlineMapInfo.getSubscriptionType() == null)   {
                    continue;
                }
                if (!onlineMapInfo.getCanDrawMap())
                    continue;

                VRCoordinateRect mapSaveBounds = onlineMapInfo.getDrawSaveBounds();
                if (mapSaveBounds != null && mapSaveBounds.contains(bounds)) {
                    return onlineMapInfo.getIdAsInt();
                }
            }
        }
        // -1 means no premium online layer covers the region.
        return -1;
    }

    /**
     * Same first-match rule as the cached version, but runs on the catalogue emitted by
     * OnlineMaps.getOnlineMaps, so it waits for the list if needed.
     */
    public static Observable<Integer> findBestPremiumOnlineMapFor(final VRCoordinateRect bounds) {
        return OnlineMaps.getOnlineMaps().map(new Func1<ArrayList<OnlineMapInfo>, Integer>() {
            @Override
            public Integer call(ArrayList<OnlineMapInfo> allOnlineMaps) {
                if (allOnlineMaps != null) {
                    for (final OnlineMapInfo onlineMapInfo : allOnlineMaps) {
                        if (onlineMapInfo.getURL() == null || onlineMapInfo.getSubscriptionType() == null) {
                            continue;
                        }
                        if (!onlineMapInfo.getCanDrawMap())
                            continue;

                        VRCoordinateRect mapBounds = onlineMapInfo.getDrawSaveBounds();
                        // TODO: Perhaps check that there's no forbidden areas
                        // overlapping the layer?
                        if (mapBounds != null && mapBounds.contains(bounds)) {
                            return onlineMapInfo.getIdAsInt();
                        }
                    }
                }
                // -1 tells findBestOnlineMap to fall back to the default source.
                return -1;
            }
        });
    }

    /**
     * Synchronous order: the selected online layer if it can draw and contains the bounds, then a
     * premium layer, then the configured default id.
     */
    @Deprecated
    public static int maybeFindBestOnlineMapForBounds(VRCoordinateRect bounds) {
        int curLayerId = MapSettings.getInstance().getOnlineMapLayer();
        // A layer id of 0 or below means no online layer is selected in settings, so the check is
        // skipped.
        if (curLayerId > 0) {
            final OnlineMapInfo mapInfo = OnlineMaps.getCachedLayer(curLayerId);
            if (mapInfo != null && mapInfo.getCanDrawMap() && mapInfo.getCoordinateGeographicBoundsOrBounds() != null) {
                if (mapInfo.getCoordinateGeographicBoundsOrBounds().contains(bounds)) {
                    return curLayerId;
                }
            }
        }

        int bestPremium = maybeFindBestPremiumOnlineMapForBounds(bounds);
        // Only positive ids are accepted here, so a premium layer with id 0 falls through to the
        // default source.
        if (bestPremium > 0)
            return bestPremium;

        return VRConfigure.getOnlineMapDefaultSourceId();
    }

    /**
     * Emits the id of the map currently shown if it is an online layer that can draw and fully
     * contains the bounds, otherwise -1.
     */
    private static Observable<Integer> getMainOnlineMapIdIfContainsBounds(final VRCoordinateRect bounds) {
        int curLayerIdOpt = MapSettings.getInstance().getOnlineMapLayer();
        // With an online layer chosen in settings, that layer is looked up by id and tested.
        if (curLayerIdOpt > 0) {
            return OnlineMaps.getOnlineMap(curLayerIdOpt).map(new Func1<OnlineMapInfo, Integer>() {
                @Override
                public Integer call(OnlineMapInfo mapInfo) {
                    if (mapInfo != null && mapInfo.getCanDrawMap() && mapInfo.getCoordinateGeographicBoundsOrBounds() != null) {
                        if (mapInfo.getCoordinateGeographicBoundsOrBounds().contains(bounds)) {
                            return mapInfo.getIdAsInt();
                        }
                    }
                    return -1;
                }
            });
        } else {
            // With no online layer in settings, the controller is asked which map applies at the
            // bounds' centre. Only an online result can give an id; a local map or null gives -1.
            VRMapController mapController = VRApplication.getApp().getMapController();
            if (mapController != null) {
                // Pick center and search for the main map by feeding in the center
                return mapController.getCurentMap(bounds.center(), false, false).map(new Func1<MapInfo, Integer>() {
                    @Override
                    public Integer call(MapInfo mapInfoObject) {
                        if (mapInfoObject == null) {
                            return -1;
                        }
                        if (mapInfoObject instanceof OnlineMapInfo) {
                            final OnlineMapInfo mapInfo = ((OnlineMapInfo) mapInfoObject);
                            if (mapInfo.getCanDrawMap() && mapInfo.getCoordinateGeographicBoundsOrBounds() != null) {
                                if (mapInfo.getCoordinateGeographicBoundsOrBounds().contains(bounds)) {
                                    return mapInfo.getIdAsInt();
                                }
                            }
                        }
                        return -1;
                    }
                });
            }
            // Reached only when the map controller is null.
            return Observable.just(-1);
        }
    }

    /**
     * Resolves to an online layer id and never to a negative value: the current layer if allowed
     * and it covers the bounds, else a premium layer, else the default source id.
     */
    public static Observable<Integer> findBestOnlineMap(final VRCoordinateRect bounds, final boolean allowCurrentlySelectedMap) {
        Observable<Integer> curLayerIdOpt = allowCurrentlySelectedMap ? getMainOnlineMapIdIfContainsBounds(bounds) : Observable.just(-1);

        return curLayerIdOpt.flatMap(new Func1<Integer, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Integer integer) {
                // Any id of 0 or above from the current-layer step is kept; -1 moves on to the
                // premium search.
                if (integer >= 0) {
                    return Observable.just(integer);
                } else {
                    return findBestPremiumOnlineMapFor(bounds);
                }
            }
        }).map(new Func1<Integer, Integer>() {
            @Override
            public Integer call(Integer integer) {
                // A negative id here means neither step found a layer.
                if (integer < 0) {
                    // Whatever... use the default map source.
                    return VRConfigure.getOnlineMapDefaultSourceId();
                }
                return integer;
            }
        });
    }

    // Shortcut for getBestTileProvider that is probably more suitable.
    public static Observable<ITileProvider> getBestHighResTileProvider(final Collection<VRCoordinate> coordinates, final VRCoordinateRect viewport, boolean allowCurrentlySelectedMap) {
        // Viewport sizes of Integer.MAX_VALUE make the local search prefer the map with the most
        // pixels, and lower resolution is allowed, so any covering local map is accepted. Overview
        // maps are excluded.
        return MapSelectUtils.getBestTileProvider(coordinates, viewport, Integer.MAX_VALUE, Integer.MAX_VALUE, true, false, allowCurrentlySelectedMap);
    }

    /**
     * Emits one tile provider for the coordinates or viewport. The flag allowCurrentlySelectedMap
     * also turns on selected-map preference in the local search.
     */
    public static Observable<ITileProvider> getBestTileProvider(final Collection<VRCoordinate> coordinates, final VRCoordinateRect viewport, final int vpWidth, final int vpHeight, final boolean allowLowerResolutionMap, final boolean allowOverviewMaps, final boolean allowCurrentlySelectedMap) {
        // Find out the bounds to search
        VRCoordinateRect supportedBounds = (viewport == null && coordinates != null) ? VRCoordinateRect.fromCoordinates(coordinates) : viewport;

        final VRCoordinateRect searchBounds = supportedBounds;

        // Step one: if allowed, the current online layer is used when it covers the bounds;
        // otherwise -1 passes on.
        return (allowCurrentlySelectedMap ?
                getMainOnlineMapIdIfContainsBounds(searchBounds) :
                Observable.just(-1))
                .flatMap(new Func1<Integer, Observable<ITileProvider>>() {
                    @Override
                    public Observable<ITileProvider> call(Integer maybeMapId) {
                        // Any id other than null or -1 is turned into that layer's provider;
                        // otherwise null passes on to the local search.
                        if (maybeMapId != null && maybeMapId != -1) {
                            return OnlineMaps.getTileProviderForLayerId(maybeMapId);
                        } else {
                            return Observable.just(null);
                        }
                    }
                }).flatMap(new Func1<ITileProvider, Observable<ITileProvider>>() {
                    @Override
                    public Observable<ITileProvider> call(ITileProvider tileProvider) {
                        // A provider from step one ends the chain; null moves on to the local
                        // premium map search.
                        if (tileProvider != null) {
                            return Observable.just(tileProvider);
                        } else {
                            return MapSelectUtils.findBestPremiumLocalMap(coordinates,
                                    viewport,
                                    vpWidth,
                                    vpHeight,
                                    allowLowerResolutionMap,
                                    allowOverviewMaps,
                                    allowCurrentlySelectedMap).flatMap(new Func1<VRMapPart, Observable<ITileProvider>>() {
                                @Override
                                public Observable<ITileProvider> call(VRMapPart mapPart) {
                                    // A local part becomes a hybrid or local provider; null moves
                                    // on to the online search.
                                    if (mapPart != null) {
                                        return getPremiumTileProvider(mapPart);
                                    } else {
                                        return findBestOnlineMap(searchBounds, allowCurrentlySelectedMap)
                                                .flatMap(new Func1<Integer, Observable<OnlineMapInfo>>() {
                                                    @Override
                                                    public Observable<OnlineMapInfo> call(Integer mapId) {
                                                        // Only positive ids are looked up, so an id of 0
                                                        // goes straight to the default provider.
                                                        if (mapId > 0) {
                                                            return OnlineMaps.getOnlineMap(mapId);
                                                        } else {
                                                            return Observable.just(null);
                                                        }
                                                    }
                                                })
                                                .flatMap(new Func1<OnlineMapInfo, Observable<ITileProvider>>() {
                                                    @Override
                                                    public Observable<ITileProvider> call(OnlineMapInfo onlineMap) {
                                                        // With no online map info, a provider for the
                                                        // configured default source is built directly.
                                                        if (onlineMap == null) {
                                                            return Observable.just((ITileProvider) new OnlineTileProvider(VRConfigure.getOnlineMapDefaultSourceId())).cast(ITileProvider.class);
                                                        } else {
                                                            return OnlineMaps.getTileProviderForMap(onlineMap);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    }
                })
                .subscribeOn(VRSchedulers.cpu());
    }

    /**
     * Wraps a chosen local part in a provider. The first online layer of the same country that can
     * be part of a hybrid map gives a HybridTileProvider; otherwise all similar local parts are
     * put into one LocalTileProvider.
     */
    private static Observable<ITileProvider> getPremiumTileProvider(final VRMapPart mapPart) {
        return OnlineMaps.getOnlineMaps().flatMap(new Func1<ArrayList<OnlineMapInfo>, Observable<ITileProvider>>() {
            @Override
            public Observable<ITileProvider> call(ArrayList<OnlineMapInfo> onlineMapInfos) {
                if (onlineMapInfos != null) {
                    for (OnlineMapInfo mapInfo : onlineMapInfos) {
                        if (mapInfo.getCountry() != mapPart.getCountry())
                            continue;

                        if (mapInfo.canBePartOfHybridMap()) {
                            return HybridTileProvider.create(mapInfo).cast(ITileProvider.class);
                        }
                    }
                }

                // Also used when the catalogue is null or has no hybrid layer for this country.
                LocalTileProvider localProvider = new LocalTileProvider();
                localProvider.addAllSimilarMapParts(mapPart);
                return Observable.<LocalTileProvider>just(localProvider).cast(ITileProvider.class);
            }
        });
    }
}
