/*
 * Resolves a base-object id string to the loaded object it names and, on request, to that object's
 * map representation. loadObject tests the id against each object kind in turn (route, track, POI
 * marker, route waypoint, buddy). It passes the numeric parts parsed from the id to that kind's
 * loader and casts the resulting stream to VRBaseObject; the first matching test wins. An id that
 * matches none yields a stream of one null. loadMapObject builds on loadObject and converts
 * whatever arrives.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.functions.Func1;

public class ObjectsPersistenceController {
    public static Observable<VRBaseObject> loadObject(
            String baseObjectId) {
        if (VRRoute.isOfTypeByBaseObjectId(baseObjectId)) {
            return RoutesPersistenceController
                    .loadRoute(VRRoute.getPoiIdFromBaseObjectId(baseObjectId))
                    .cast(VRBaseObject.class);
        } else if (VRTrack.isOfTypeByBaseObjectId(baseObjectId)) {
            int trackPoiId =
                    VRTrack.getPoiIdFromBaseObjectId(baseObjectId);
            // A track with poi id 0 is taken from the in-progress recording while one is recording
            // or paused. Every other track id, including 0 when nothing is recording, is loaded
            // from track storage.
            if (trackPoiId == 0
                    && VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
                return Observable.just(
                                VRRecordTrackControllerKeeper
                                        .getRecordTrack())
                        .cast(VRBaseObject.class);
            } else {
                return TrackStorage.getInstance().loadTrack(trackPoiId)
                        .cast(VRBaseObject.class);
            }
        } else if (VRUserMarkerPoint.isOfTypeByBaseObjectIdForPOI(
                baseObjectId)) {
            return POIStorage.getInstance().loadPoi(
                            VRUserMarkerPoint
                                    .getPoiIdFromBaseObjectIdForPoi(
                                            baseObjectId))
                    .cast(VRBaseObject.class);
        } else if (VRUserMarkerPoint.isOfTypeByBaseObjectIdForRouteWp(
                baseObjectId)) {
            // A route waypoint is addressed by two values parsed from the same id: the owning
            // route's poi id and the waypoint's index within that route.
            return RoutesPersistenceController.loadRouteWaypoint(VRUserMarkerPoint
                            .getRouteIdFromBaseObjectIdForRouteWp(
                                    baseObjectId),
                    VRUserMarkerPoint
                            .getWaypointIndexFromBaseObjectForRouteWp(
                                    baseObjectId))
                    .cast(VRBaseObject.class);
        } else if (VRBuddy.isOfTypeByBaseObjectId(baseObjectId)) {
            int id =
                    VRBuddy.getIdFromBaseObjectId(baseObjectId);
            return BuddyManager.getInstance().getBuddyById(id)
                    .cast(VRBaseObject.class);
        } else {
            // Emitting null rather than an empty stream means callers such as loadMapObject still
            // receive one item and can handle the unknown id themselves.
            return Observable.just(null);
        }
    }

    public static Observable<MapObject> loadMapObject(
            String baseObjectId, boolean showDistanceToUsForPois) {
        // A null id returns before any type test, giving the same single-null result as an
        // unrecognised id.
        if (baseObjectId == null) {
            return Observable.just(null);
        }
        return loadObject(baseObjectId)
                .observeOn(VRSchedulers.cpu())
                .flatMap(new Func1<VRBaseObject, Observable<MapObject>>() {
                    @Override
                    public Observable<MapObject> call(
                            VRBaseObject vrBaseObject) {
                        if (vrBaseObject != null) {
                            return vrBaseObject.convertToMapObject().cast(MapObject.class);
                        } else {
                            return Observable.just(null);
                        }
                    }
                });

    }
}
