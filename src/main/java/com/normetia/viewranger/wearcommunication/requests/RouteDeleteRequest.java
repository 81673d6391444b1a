/*
 * Binds the "/route_delete" path to a route id string; both type arguments are String.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class RouteDeleteRequest extends WearRequest<String, String> {
    public static String ROUTE_DELETE_REQUEST = "/route_delete";

    public RouteDeleteRequest(String routeID) {
        super(ROUTE_DELETE_REQUEST, routeID);
    }
}
