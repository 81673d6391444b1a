/*
 * Holds a latitude/longitude pair and exposes it both as raw doubles and, through getCoordinate,
 * as a new VRLatLonCoordinate built on each call.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;

import java.io.Serializable;

public class LatLonPoint implements Serializable {

    public double lat;
    public double lon;

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public VRCoordinate getCoordinate() {
        return new VRLatLonCoordinate(lat, lon);
    }
}
