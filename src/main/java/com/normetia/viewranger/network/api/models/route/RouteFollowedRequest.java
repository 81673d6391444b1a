/*
 * Carries the route id and track id together in a request body.
 */
package com.normetia.viewranger.network.api.models.route;

import java.io.Serializable;

public class RouteFollowedRequest  implements Serializable {
    private String routeId, trackId;

    /**
     * The arguments run trackId first and then routeId, the reverse of the field order.
     */
    public RouteFollowedRequest(String trackId, String routeId) {
        this.routeId = routeId;
        this.trackId = trackId;
    }
}
