/*
 * Sends a route with its waypoints as one step of an untether session. The route is first turned
 * into a JSON string by WearRouteJsonSerializer, so the plain package carries only a String.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.wearcommunication.requests.mapobject.WearRouteJsonSerializer;

public class UntetherRouteRequest extends UntetherDataRequest<UntetherDataPackage<String>, String> {

    public static String UNTETHER_ROUTE_REQUEST = UNTETHER_DATA + "_route_request";

    public UntetherRouteRequest(int sessionId, int progress, int maxProgress, RouteWaypoints route) {
        super(UNTETHER_ROUTE_REQUEST, new UntetherDataPackage<String>(sessionId, progress, maxProgress,
                WearRouteJsonSerializer.routeWaypointsToJson(route).toString()));
    }
}
