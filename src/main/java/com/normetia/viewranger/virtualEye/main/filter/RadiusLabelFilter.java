/*
 * Hides objects that are farther from the camera than a fixed radius.
 */
package com.normetia.viewranger.virtualEye.main.filter;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;

public class RadiusLabelFilter implements LabelFilter {

    private double mRadius = Double.NaN;

    public RadiusLabelFilter(double radius) {
        mRadius = radius;
    }

    @Override
    public boolean isFiltered(VRCoordinate cameraCoord, VRBaseObject object) {
        // A NaN radius turns the filter off, so nothing is hidden.
        if (Double.isNaN(mRadius))
            return false;

        double distance = cameraCoord.distanceTo(object.getCoordinate());
        // Objects at exactly the radius stay visible.
        return distance > mRadius;
    }
}
