package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;

import java.io.Serializable;

/**
 * A position as the API sends it: {"latitude": .., "longitude": ..} in degrees.
 */
public class LatitudeLongitudePoint implements Serializable {

    public double latitude;
    public double longitude;

    public LatitudeLongitudePoint() {
    }

    public LatitudeLongitudePoint(VRCoordinate coordinate) {
        latitude = coordinate.getLatitude();
        longitude = coordinate.getLongitude();
    }

    /**
     * Builds a new coordinate on each call.
     */
    public VRCoordinate getCoordinate() {
        return new VRLatLonCoordinate(latitude, longitude);
    }
}
