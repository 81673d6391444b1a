/*
 * Stores routes as JSON on internal storage and reads them back, with one folder per route holding
 * route.json for the route and points.json for its waypoints. Loading, listing and deleting are
 * exposed as RxJava observables; listing and deleting subscribe on the io scheduler, while
 * loadRoute runs on whichever thread subscribes. Saving and deleting push a null event through a
 * shared publish subject after every attempt, successful or not, so observers of
 * getCollectionUpdateObservable can refresh. A single lazily created instance owns that subject.
 */
package com.normetia.viewranger.android.route_storage;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.wearcommunication.requests.mapobject.WearRouteJsonSerializer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Routes persisted on internal storage
 */
public class PersistedRoutes {

    /**
     * Created by the first getInstance call and reused after that.
     */
    private static PersistedRoutes sInstance = null;
    /**
     * Carries a null event after each save or delete; as a PublishSubject it only reaches
     * subscribers present when the event fires.
     */
    private PublishSubject<Object> mCollectionChangedSubject = PublishSubject.create();

    public static PersistedRoutes getInstance() {
        if (sInstance == null)
            sInstance = new PersistedRoutes();
        return sInstance;
    }

    /**
     * Emits the route and its waypoints once on success. Any exception, such as a missing file or
     * bad JSON, is printed and nothing is emitted, and neither path calls onCompleted.
     */
    public Observable<RouteWaypoints> loadRoute( final String baseId ) {
        return Observable.create(new Observable.OnSubscribe<RouteWaypoints>() {
            @Override
            public void call(Subscriber<? super RouteWaypoints> subscriber) {
                RouteWaypoints routeWaypoints = null;

                File routeDir = UntetherUtils.getRouteFolder(baseId);
                File routeFile = new File( routeDir, "route.json" );
                File routeWaypointsFile = new File( routeDir, "points.json" );
                try {
                    Route route = WearRouteJsonSerializer.fileToRoute(routeFile);
                    routeWaypoints = WearRouteJsonSerializer.fileToRouteWaypoints(routeWaypointsFile);
                    // If fileToRouteWaypoints returns null, this call throws a
                    // NullPointerException, and the catch below swallows it, so nothing is
                    // emitted.
                    routeWaypoints.setRoute(route);
                    subscriber.onNext(routeWaypoints);
                } catch (Exception e) {
                    e.printStackTrace();
                    // TODO: log here
                }
            }
        });
    }

    /**
     * Delete a route on internal storage with given baseId
     */
    public Observable<Boolean> deleteRoute( final String baseId ) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                // The blocking delete runs on the io scheduler, then the result is emitted and the
                // stream completes.
                boolean deleted = deleteRouteBlocking(baseId);
                subscriber.onNext(deleted);
                subscriber.onCompleted();
            }
        }).subscribeOn( Schedulers.io() );
    }


    public boolean deleteRouteBlocking(String routeBaseId) {
        boolean deleted = false;

        File routeDir = UntetherUtils.getRouteFolder(routeBaseId);
        try {
            // Commons IO deletes the folder recursively and returns quietly if it does not exist,
            // so a route that is already gone still reports true.
            FileUtils.deleteDirectory( routeDir );
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
            // TODO: log here
        } finally {
            // In the finally block, the change event fires whether the delete succeeded or threw.
            mCollectionChangedSubject.onNext( null );
        }
        return deleted;

    }


    /**
     * Emits a single list of routes without calling onCompleted. Subfolders with no route.json, or
     * whose file fails to parse, are skipped, so the list holds only readable routes.
     */
    public Observable<ArrayList<Route>> getRoutes() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<Route>>() {

            @Override
            public void call(Subscriber<? super ArrayList<Route>> subscriber) {

                File routesDir = VRApplication.getAppContext().getFilesDir();
                File savedRoutesDir = new File( routesDir, "routes" );

                ArrayList<Route> routes = new ArrayList<>();

                // When no routes folder exists yet, an empty list is emitted.
                if (!savedRoutesDir.exists()) {
                    subscriber.onNext(routes);
                    return;
                }

                // listFiles returns null on an I/O error or when the path is not a directory; in
                // that case the empty list is emitted.
                File[] text = savedRoutesDir.listFiles();

                if ( text == null ) {
                    // TODO: log here
                }
                else {
                    for (File aText : text) {
                        File routeFile = new File(aText, "route.json");
                        if (routeFile.exists()) {
                            try {
                                Route route = WearRouteJsonSerializer.fileToRoute(routeFile);
                                // A null result from the serializer is dropped rather than added
                                // to the list.
                                if (route != null)
                                    routes.add(route);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // TODO: log here
                            }
                        }
                    }
                }

                subscriber.onNext( routes );
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Writes route.json first and then points.json under filesDir/routes/<mapObjectId>. The result
     * is false if either serializer returns null or writing throws, so route.json may already be
     * on disk when the points fail.
     */
    public boolean saveRoute(File filesDir, RouteWaypoints routeWaypoints ) {
        Route route = routeWaypoints.getRoute();
        File saveDir = new File( filesDir, "routes/" + route.getMapObjectId() );
        saveDir.mkdirs();

        File routeFile = new File( saveDir, "route.json" );
        File routeWaypointsFile = new File( saveDir, "points.json" );

        try {
            if (!saveRouteToFile( routeFile, route ))
                return false;
            if (!saveRouteWaypointsToFile( routeWaypointsFile, routeWaypoints ))
                return false;
            return true;
        } catch ( Exception e ){
            e.printStackTrace();
            // TODO: log here
            return false;
        } finally {
            // In the finally block, the change event fires after every outcome, including the
            // early false returns and exceptions.
            mCollectionChangedSubject.onNext( null );
        }
    }

    public boolean saveRouteToFile(File file, Route route) throws IOException {
        JsonObject routeJson = WearRouteJsonSerializer.routeToJson(route);
        if (routeJson == null)
            return false;
        // The JSON text is encoded with the platform default charset.
        FileUtils.writeByteArrayToFile( file, routeJson.toString().getBytes() );
        return true;
    }

    private boolean saveRouteWaypointsToFile( File file, RouteWaypoints waypoints ) throws IOException {
        JsonObject j = WearRouteJsonSerializer.routeWaypointsToJson(waypoints);
        if (j == null)
            return false;
        FileUtils.writeByteArrayToFile( file, j.toString().getBytes() );
        return true;
    }

    /**
     * Get observable which emits an event whenever the set of persisted routes changes on disk
     */
    public Observable<Object> getCollectionUpdateObservable() {
        // asObservable hides the subject, so callers can listen but cannot push events.
        return mCollectionChangedSubject.asObservable();
    }
}
