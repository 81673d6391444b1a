package com.normetia.viewranger.network.api.models;

/**
 * The name the older route model (RouteInfo in this package) uses for a LatitudeLongitudePoint.
 */
public class Point extends LatitudeLongitudePoint {
}
