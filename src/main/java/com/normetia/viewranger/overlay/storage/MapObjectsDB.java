/*
 * Loads persisted routes and their waypoints from the SQLite database held by the object
 * persistence controller. A shared instance offers blocking readers and Observable wrappers that
 * run those readers on the database scheduler. A route row is found by its poi id and mapped into
 * a Route with its bounds, name, icon, optional properties and stored length. Waypoint rows for
 * that route are then read in point-index order into a RouteWaypoints holder. The poi-id overload
 * chains both reads and checks the cancel indicator between them.
 */
package com.normetia.viewranger.overlay.storage;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class MapObjectsDB {
    private static MapObjectsDB sInstance;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static MapObjectsDB getInstance() {
        if (sInstance == null) {
            sInstance = new MapObjectsDB();
        }
        return sInstance;
    }

    /**
     * Nothing runs until subscription, and then the query runs on the database scheduler. The
     * Observable emits one value, which is null when no row matches or the query fails, and then
     * completes.
     */
    public Observable<Route> getRouteByPoiId(final int poiId) {
        return Observable.create(new Observable.OnSubscribe<Route>() {
            @Override
            public void call(Subscriber<? super Route> subscriber) {
                subscriber.onNext(getRouteByPoiIdBlocking(poiId));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * @param poiId Poi id of route to load
     * @return Route if route was loaded successfully, null if failed
     */
    public Route getRouteByPoiIdBlocking(int poiId) {
        Route route = null;
        SQLiteDatabase db = VRObjectPersistenceController.getObjectPersistenceController().getDatabase();
        Cursor cursor = null;
        boolean dbError = false;
        try {
            cursor = db.query("routes", VRObjectPersistenceController.ROUTE_COLUMNS,
                    "POI_ID = ?", new String[]{Integer.toString(poiId)}, null, null, null);
            // Only the first matching row is mapped, so any later rows with the same POI_ID are
            // ignored.
            if (cursor != null && cursor.moveToFirst())
                route = getRouteFromQueryResult(cursor);

        } catch (SQLiteException e) {
            VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
            dbError = true;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // An SQLite failure gives the same null result as a missing row, so callers cannot tell
        // the two apart.
        if (dbError) {
            return null;
        }

        return route;
    }

    /**
     * Maps the row the cursor is on and does not move the cursor. It returns null for a null
     * cursor or one past its last row. If an IllegalStateException is thrown partway through, the
     * partly filled Route is still returned.
     */
    protected Route getRouteFromQueryResult(Cursor cursor) {
        Route route = null;

        try {
            if (cursor != null && !cursor.isAfterLast()) {
                route = new Route();

                int poiId = cursor.getInt(cursor.getColumnIndex("POI_ID"));

                VRLatLonCoordinate coordBL = new VRLatLonCoordinate(cursor.getDouble(cursor.getColumnIndex("BOTTOM_LAT")),
                        cursor.getDouble(cursor.getColumnIndex("LEFT_LON")));
                VRLatLonCoordinate coordTR = new VRLatLonCoordinate(cursor.getDouble(cursor.getColumnIndex("TOP_LAT")),
                        cursor.getDouble(cursor.getColumnIndex("RIGHT_LON")));
                // The bounds rectangle is built from the bottom-left and top-right corners stored
                // as four separate columns.
                route.setBounds(VRCoordinateRect.fromCoordinates(coordBL, coordTR));

                route.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                // The stored poi id is turned into a base object id, and the waypoint loader turns
                // it back with getPoiIdFromBaseObjectId.
                route.setMapObjectId(VRRoute.getBaseObjectIdFromPoiId(poiId));
                route.setIcon(cursor.getString(cursor.getColumnIndex("ICON_NAME")));

                // These columns are optional, and getColumnIndex returns -1 when a column is
                // absent, so such properties are then left unset. Only a stored value of 1 sets
                // disableOffRouteAlarms to true.
                if (cursor.getColumnIndex("DISABLEOFFROUTEALARM") != -1) {
                    route.getProperties().put("disableOffRouteAlarms", cursor.getInt(cursor.getColumnIndex("DISABLEOFFROUTEALARM")) == 1);
                }
                if (cursor.getColumnIndex("COLOR") != -1) {
                    route.getProperties().put("color", cursor.getInt(cursor.getColumnIndex("COLOR")));
                }

                route.setModDate(cursor.getLong(cursor.getColumnIndex("LAST_MODIFIED_TIME")));

                PersistedRouteStats pStats = new PersistedRouteStats();
                // Only the length comes from the row, read as an int from DISTANCE.
                pStats.setLength(cursor.getInt(cursor.getColumnIndex("DISTANCE")));
                route.setPersistedStats(pStats);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return route;
    }

    /**
     * The cancel flag is read when the Observable is subscribed on the database scheduler, not
     * when this method is called. A cancelled load emits null and then completes.
     */
    public Observable<RouteWaypoints> getRouteWaypoints(Route route, CancelIndicator cancel){
        // Check if cancelled before attempting to load.
        final Route r = route;
        final CancelIndicator cnl = cancel;

        return Observable.create(new Observable.OnSubscribe<RouteWaypoints>() {
            @Override
            public void call(Subscriber<? super RouteWaypoints> subscriber) {
                if (cnl != null && cnl.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } else {
                    subscriber.onNext(getRouteWaypointsBlocking(r));
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * The route lookup is followed by the waypoint load. A missing route or a cancel at this point
     * emits null. Otherwise the inner Observable checks the cancel flag again just before it reads
     * the waypoints.
     */
    public Observable<RouteWaypoints> getRouteWaypoints(int poiId, final CancelIndicator cancel){
        // Check if cancelled before attempting to load.
        final CancelIndicator cnl = cancel;

        return getRouteByPoiId(poiId).flatMap(new Func1<Route, Observable<RouteWaypoints>>() {
            @Override
            public Observable<RouteWaypoints> call(Route route) {
                if (route == null) {
                    return Observable.just(null);
                }

                if (cnl != null && cnl.isCancelled()) {
                    return Observable.just(null);
                }

                return getRouteWaypoints(route, cancel);
            }
        });
    }

    /**
     * The result is null only when the row count fails. In every other case it is a RouteWaypoints
     * for this route, which may be empty.
     */
    public RouteWaypoints getRouteWaypointsBlocking(Route route) {
        SQLiteDatabase db = VRObjectPersistenceController.getObjectPersistenceController().getDatabase();
        RouteWaypoints wps = new RouteWaypoints(route);
        Cursor cursor = null;

        try {
            int routePoiId = VRRoute.getPoiIdFromBaseObjectId(route.getMapObjectId());

            // The LEFT JOIN keeps data rows that have no index row. Their point_index is NULL, and
            // SQLite sorts NULLs first in ascending order, so those waypoints come before the
            // indexed ones.
            cursor = db.rawQuery("SELECT route_waypoint_data.*" +
                            "from route_waypoint_data LEFT JOIN route_waypoint_indices ON route_waypoint_data.route_poi_id=route_waypoint_indices.route_poi_id AND route_waypoint_data.marker_poi_id=route_waypoint_indices.marker_poi_id " +
                            "WHERE route_waypoint_data.route_poi_id=? ORDER BY route_waypoint_indices.point_index",
                    new String[]{Integer.toString(routePoiId)});

            if (cursor != null) {
                int count;
                try {
                    count = cursor.getCount();
                } catch (IllegalStateException | SQLiteException e) {
                    // A result that cannot be counted aborts the load without logging
                    return null;
                }

                // With zero rows the loop is skipped and the holder stays empty.
                if (count > 0) {

            RouteWaypoint wp = null;
            cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    wp = new RouteWaypoint();
                    wp.setCoordinate(new VRLatLonCoordinate(
                            cursor.getDouble(cursor.getColumnIndex("LAT")),
                            cursor.getDouble(cursor.getColumnIndex("LON"))
                            ));
                    wp.setName(cursor.getString(cursor.getColumnIndex("NAME")));

                    // A NULL marker poi id is mapped with marker id 0, so each such waypoint gets
                    // the same object id within this route.
                    if (cursor.isNull(cursor.getColumnIndex("MARKER_POI_ID"))) {
                        wp.setMapObjectId(VRUserMarkerPoint.getBaseObjectIdFromRouteWpId(routePoiId, 0));
                    } else {
                        // The object id combines the route poi id with the marker poi id, so the
                        // same marker can appear in different routes under different object ids.
                        wp.setMapObjectId(VRUserMarkerPoint.getBaseObjectIdFromRouteWpId(routePoiId, cursor.getInt(cursor.getColumnIndex("MARKER_POI_ID"))));
                    }

                    wp.setIcon(cursor.getString(cursor.getColumnIndex("ICON_NAME")));
                    wps.addWaypoint(wp);

                    // Rows are added in the order the query returns them, and that order is the
                    // waypoint order in the holder.
                    cursor.moveToNext();
                }
                }
            }
        } catch (IllegalStateException | SQLException e) {
            // Waypoints read so far are still returned
            VRDebug.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return wps;
    }

}
