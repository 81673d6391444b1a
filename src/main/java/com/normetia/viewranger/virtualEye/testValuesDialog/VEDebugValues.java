/*
 * Carries debug values as strings (position, azimuth, fields of view and version) and is passed to
 * VEMainActivity as an Intent extra. Every field is static, so all instances share one set of
 * values, and a setter on any instance changes what every getter returns.
 */
package com.normetia.viewranger.virtualEye.testValuesDialog;

import java.io.Serializable;

public class VEDebugValues implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    public static String latitude;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String lat) {
        latitude = lat;
    }

    public static String azimuth;

    public String getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(String azim) {
        azimuth = azim;

    }

    public static String horizontalFoV;

    public String getHorizontalFoV() {
        return horizontalFoV;
    }

    public void setHorizontalFoV(String fovH) {
        horizontalFoV = fovH;

    }

    public static String verticalFoV;

    public String getVerticalFoV() {
        return verticalFoV;
    }

    public void setVerticalFoV(String fovV) {
        verticalFoV = fovV;

    }

    public static String longitude;

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longi) {
        longitude = longi;
    }

    public static String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String ver) {
        version = ver;
    }


}
