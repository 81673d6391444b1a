/*
 * Loads routes and their waypoints from the app's SQLite database, with each query offered both as
 * a blocking method and as an Rx Observable that runs the blocking method on the database
 * scheduler. A route row is turned into a Route by getRouteFromQueryResult, and its map object id
 * is later converted back to a poi id to find the waypoint rows. The poi-id form of
 * getRouteWaypoints chains the two steps: it first loads the route, then queries its waypoints,
 * checking the cancel indicator before the waypoint query. Missing data and caught database errors
 * reach subscribers as null rather than as errors.
 */
package com.normetia.viewranger.overlay;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class MapObjectsDB {

    /**
     * Lazily created on the first getInstance call; later calls return the same instance.
     */
    private static MapObjectsDB sInstance;

    public static MapObjectsDB getInstance() {
        if (sInstance == null) {
            sInstance = new MapObjectsDB();
        }
        return sInstance;
    }

    /**
     * Emits exactly one item and then completes; the item is null when no route has this poi id or
     * the query failed.
     */
    public Observable<Route> getRouteByPoiId(final int poiid) {
        return Observable.create(new Observable.OnSubscribe<Route>() {
            @Override
            public void call(Subscriber<? super Route> subscriber) {
                Route route = getRouteByPoiIdBlocking(poiid);
                subscriber.onNext(route);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Returns the route built from the first row with a matching POI_ID. The cursor is closed in
     * the finally block on both the success and the error path.
     */
    public Route getRouteByPoiIdBlocking(int poiid) {
        SQLiteDatabase db = VRObjectPersistenceController.getObjectPersistenceController().getDatabase();

        Cursor c = null;
        Route route = null;
        try {
            c = db.query("routes", VRAndroidObjectPersistenceController.ROUTE_COLUMNS, "POI_ID = ?", new String[]{Integer.toString(poiid)}, null, null, null);
            // moveToFirst is false for an empty result, so route stays null.
            if ((c != null) && (c.moveToFirst())) {
                route = getRouteFromQueryResult(c);
            }
        } catch (SQLiteException exc) {
            VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(exc));
            route = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return route;
    }

    /**
     * Builds a Route from the cursor's current row. Returns null for a null cursor or one
     * positioned past the last row. If reading throws IllegalStateException, the trace is printed
     * and the route as filled so far is returned.
     */
    protected Route getRouteFromQueryResult(Cursor c) {

        Route route = null;
        try {
            if ((c != null) && (!c.isAfterLast())) {
                route = new Route();
                int poiId = c.getInt(c.getColumnIndex("POI_ID"));
                // The bounds come from two corners: bottom/left is the south-west corner and
                // top/right is the north-east corner.
                VRLatLonCoordinate sw = new VRLatLonCoordinate(c.getDouble(c.getColumnIndex("BOTTOM_LAT")), c.getDouble(c.getColumnIndex("LEFT_LON")));
                VRLatLonCoordinate ne = new VRLatLonCoordinate(c.getDouble(c.getColumnIndex("TOP_LAT")), c.getDouble(c.getColumnIndex("RIGHT_LON")));
                route.setBounds(VRCoordinateRect.fromCoordinates(new VRCoordinate[]{sw, ne}));
                route.setName(c.getString(c.getColumnIndex("NAME")));
                // getRouteWaypointsBlocking turns this id back into a poi id with
                // getPoiIdFromBaseObjectId to find the route's waypoint rows.
                route.setMapObjectId(VRRoute.getBaseObjectIdFromPoiId(poiId));
                route.setIcon(c.getString(c.getColumnIndex("ICON_NAME")));
                // getColumnIndex returns -1 when the cursor lacks the column, so these optional
                // properties are set only when the column exists. The alarm flag is true only for
                // a stored value of 1; for example, 2 gives false.
                if (c.getColumnIndex("DISABLEOFFROUTEALARM") != -1) {
                    route.getProperties().put("disableOffRouteAlarms", c.getInt(c.getColumnIndex("DISABLEOFFROUTEALARM")) == 1);
                }
                if (c.getColumnIndex("COLOR") != -1) {
                    route.getProperties().put("color", c.getInt(c.getColumnIndex("COLOR")));
                }
                route.setModDate(c.getLong(c.getColumnIndex("LAST_MODIFIED_TIME")));
                PersistedRouteStats persistedRouteStats = new PersistedRouteStats();
                persistedRouteStats.setLength(c.getInt(c.getColumnIndex("DISTANCE")));
                route.setPersistedStats(persistedRouteStats);
            }
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
        }

        return route;
    }

    /**
     * Cancellation is checked once, when subscribed. If it is already cancelled, null is emitted
     * and no query runs.
     */
    public Observable<RouteWaypoints> getRouteWaypoints(final Route route, final CancelIndicator cancel) {
        return Observable.create(new Observable.OnSubscribe<RouteWaypoints>() {
            @Override
            public void call(Subscriber<? super RouteWaypoints> subscriber) {
                if (cancel != null && cancel.isCancelled()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }
                RouteWaypoints waypoints = getRouteWaypointsBlocking(route);
                subscriber.onNext(waypoints);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Emits null if no route has this poi id, or if cancel was flagged between the route query and
     * the waypoint query.
     */
    public Observable<RouteWaypoints> getRouteWaypoints(final int poiid, final CancelIndicator cancel) {
        return getRouteByPoiId(poiid).flatMap(new Func1<Route, Observable<RouteWaypoints>>() {
            @Override
            public Observable<RouteWaypoints> call(Route route) {
                if (route == null) {
                    return Observable.just(null);
                }
                if (cancel != null && cancel.isCancelled()) {
                    return Observable.just(null);
                }
                return getRouteWaypoints(route, cancel);
            }
        });
    }

    /**
     * Returns a RouteWaypoints holding the route's waypoints in point_index order. It is empty
     * when there are no rows or when an IllegalStateException or SQLException is logged. It is
     * null only when the row count cannot be read.
     */
    public RouteWaypoints getRouteWaypointsBlocking(Route route) {
        SQLiteDatabase db = VRObjectPersistenceController.getObjectPersistenceController().getDatabase();

        RouteWaypoints routeWaypoints = new RouteWaypoints(route);

        Cursor c = null;
        try {
            int newPoiId = VRRoute.getPoiIdFromBaseObjectId(route.getMapObjectId());

            // The LEFT JOIN keeps waypoint rows that have no index row. Their point_index is NULL,
            // which SQLite sorts first in ascending order.
            String query = "SELECT route_waypoint_data.*from route_waypoint_data LEFT JOIN route_waypoint_indices ON route_waypoint_data.route_poi_id=route_waypoint_indices.route_poi_id AND route_waypoint_data.marker_poi_id=route_waypoint_indices.marker_poi_id WHERE route_waypoint_data.route_poi_id=? ORDER BY route_waypoint_indices.point_index";
            c = db.rawQuery(query, new String[]{Integer.toString(newPoiId)});

            if (c != null) {
                int count;
                try {
                    count = c.getCount();
                } catch (IllegalStateException | SQLiteException exc) {
                    // the result could not be read at all: no waypoints
                    return null;
                }
                if (count > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        RouteWaypoint waypoint = new RouteWaypoint();
                        VRLatLonCoordinate coord = new VRLatLonCoordinate(c.getDouble(c.getColumnIndex("LAT")), c.getDouble(c.getColumnIndex("LON")));
                        waypoint.setCoordinate(coord);
                        waypoint.setName(c.getString(c.getColumnIndex("NAME")));
                        // A waypoint without a marker poi id is given marker id 0 when its object
                        // id is derived.
                        if (c.isNull(c.getColumnIndex("MARKER_POI_ID"))) {
                            waypoint.setMapObjectId(VRUserMarkerPoint.getBaseObjectIdFromRouteWpId(newPoiId, 0));
                        } else {
                            waypoint.setMapObjectId(VRUserMarkerPoint.getBaseObjectIdFromRouteWpId(newPoiId, c.getInt(c.getColumnIndex("MARKER_POI_ID"))));
                        }
                        waypoint.setIcon(c.getString(c.getColumnIndex("ICON_NAME")));
                        routeWaypoints.addWaypoint(waypoint);
                        // Advances the cursor; the loop ends once isAfterLast becomes true after
                        // the final row.
                        c.moveToNext();
                    }
                }
            }
        } catch (IllegalStateException exc) {
            VRDebug.logException(exc);
        } catch (SQLException exc) {
            VRDebug.logException(exc);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return routeWaypoints;
    }
}
