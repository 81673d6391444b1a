/*
 * Gives routes asynchronous load, search and save operations by wrapping blocking calls to the
 * object persistence controller in Observables. Each wrapper is built with Observable.create,
 * emits one value and then completes. Each subscribes on the database scheduler, so nothing runs
 * until subscription and the blocking work stays off the caller's thread. Single-route loads try
 * the persistence cache before the database. loadRouteWaypoint chains a route load into that
 * route's asynchronous waypoint lookup. save differs from the rest because it starts its work at
 * once.
 */
package com.normetia.viewranger.overlay;

import android.database.SQLException;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.overlay.VRObjectPersistenceCacheController;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class RoutesPersistenceController {
    public static Observable<List<VRRoute>> loadAllRoutes() {
        return Observable.create(new Observable.OnSubscribe
                <List<VRRoute>>() {
            @Override
            public void call(
                    Subscriber<? super List<VRRoute>> subscriber) {
                // This body runs once per subscription, so each subscriber triggers its own
                // database read.
                final List<VRRoute> output =
                        loadAllRoutesBlocking();
                subscriber.onNext(output);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.database());
    }

    private static List<VRRoute> loadAllRoutesBlocking() {
        final List<VRRoute> output = new ArrayList<>();
        VRObjectPersistenceController.getObjectPersistenceController()
            .loadRoutesWithFlag(0, false, (List) output);
        return output;
    }

    /**
     * One search hit: the route's server id, its local poi id and its position as a VRDoublePoint.
     */
    public static class RouteDatabaseSearchResult {

        public String serverId;
        public int poiId;
        public VRDoublePoint posLatLon;
    }

    public static Observable<List<RouteDatabaseSearchResult>> searchRoutes(
            final String searchText) {
        return Observable.create(new Observable.OnSubscribe
                <List<RouteDatabaseSearchResult>>() {
            @Override
            public void call(
                    Subscriber<? super List<RouteDatabaseSearchResult>>
                            subscriber) {
                // The search text is passed through unchanged; no hits give an empty list, never
                // null, since the list is created before the search.
                List<RouteDatabaseSearchResult> output =
                        searchRoutesBlocking(searchText);
                subscriber.onNext(output);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.database());
    }

    private static List<RouteDatabaseSearchResult> searchRoutesBlocking(
            final String searchText) {
        final List<RouteDatabaseSearchResult> output = new ArrayList<>();
        VRObjectPersistenceController.getObjectPersistenceController()
                .searchRoutes(output, null, searchText);
        return output;
    }

    public static Observable<VRRoute> loadRoute(final int routePoiId) {
        return Observable.create(new Observable.OnSubscribe<VRRoute>() {
            @Override
            public void call(Subscriber<? super VRRoute> subscriber) {
                // Whatever loadRouteBlocking returns, null included, is emitted as is;
                // loadRouteWaypoint checks for null.
                VRRoute route = loadRouteBlocking(routePoiId);
                subscriber.onNext(route);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.database());
    }

    /**
     * Loads a route from the cache, falling back to the database.
     * Blocks the calling thread.
     */
    public static VRRoute loadRouteBlocking(final int routePoiId) {
        // The cache is keyed by base-object id, so the poi id is converted first; only a cache
        // miss, returned as null, reaches the database.
        VRRoute route = VRObjectPersistenceCacheController.getRoute(
                VRRoute.getBaseObjectIdFromPoiId(routePoiId));
        if (route == null) {
            route = VRObjectPersistenceController
                    .getObjectPersistenceController()
                    .loadRoute(routePoiId);
        }
        return route;
    }

    public static Observable<VRRoute> loadRouteByServerId(
            final String serverId) {
        return Observable.create(new Observable.OnSubscribe<VRRoute>() {
            @Override
            public void call(Subscriber<? super VRRoute> subscriber) {
                // Looks the route up by its server-side id rather than by its local poi id.
                VRRoute route = loadRouteByServerIdBlocking(serverId);
                subscriber.onNext(route);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.database());
    }

    private static VRRoute loadRouteByServerIdBlocking(
            String serverId) {
        return VRObjectPersistenceController
                .getObjectPersistenceController()
                .loadRouteForServerId(serverId);
    }

    public static Observable<VRUserMarkerPoint> loadRouteWaypoint(
            int routePoiId, final int waypointIndex) {
        return loadRoute(routePoiId)
                .flatMap(new Func1<VRRoute, Observable<VRUserMarkerPoint>>() {
                    @Override
                    public Observable<VRUserMarkerPoint> call(VRRoute route) {
                        // A missing route completes the stream with no items instead of emitting
                        // null, unlike loadRoute.
                        if (route == null) {
                            return Observable.empty();
                        }
                        return route.getWaypointAsync(waypointIndex);
                    }
                });
    }

    //saves asynchronously on the database scheduler; the result is cached
    //and an internal subscriber logs any error as a custom crash report.
    public static Observable<Boolean> save(final VRRoute route) {
        Observable<Boolean> observable =
                Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber)
                            throws SQLException {
                        boolean success =
                                RoutesPersistenceController
                                        .saveBlocking(route);
                        subscriber.onNext(success);
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(VRSchedulers.database())
                .cache();
        // Subscribing here starts the save immediately, even if the caller never subscribes. The
        // error handler sits only on this internal chain, so the returned observable still
        // delivers errors to callers' subscribers.
        observable
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        throwable.printStackTrace();
                        VRUncaughtExceptionHandler.getInstance()
                                .saveCustomCrash("error saving a route. " +
                                        "not crashing app, but this SHOULD " +
                                        "NOT happen.", throwable);
                        return null;
                    }
                })
                .subscribe();
        return observable;
    }

    /**
     * Runs on the calling thread; save wraps it to run on the database scheduler.
     */
    public static boolean saveBlocking(final VRRoute route)
            throws SQLException {
        return VRObjectPersistenceController
                .getObjectPersistenceController()
                .saveRoute(route);
    }
}
