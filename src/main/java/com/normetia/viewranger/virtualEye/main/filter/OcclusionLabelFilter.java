/*
 * Hides a label when terrain between the camera and the object blocks it, using heights from the
 * shared height provider. Markers that belong to a route and buddies are never hidden by this
 * filter.
 */
package com.normetia.viewranger.virtualEye.main.filter;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.heightmap.HeightUtils;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

public class OcclusionLabelFilter implements LabelFilter {

    @Override
    public boolean isFiltered(VRCoordinate cameraCoord, VRBaseObject object) {
        if (object instanceof VRUserMarkerPoint && object.getRoute() != null)
            return false;

        if (object instanceof VRBuddy)
            return false;

        final VRCoordinate objectCoord = object.getCoordinate();

        double areaBlocking = HeightProvider.getInstance().getHeightBlocking(cameraCoord, true);
        double markerBlocking = HeightProvider.getInstance().getHeightBlocking(objectCoord, true);

        // The clearance grows with how far the marker stands above the camera's ground: camera 100
        // and marker 300 gives 2 * 200 + 150 = 550, while a marker at or below the camera's height
        // gives just 150.
        double heightToBlock = 2 * (areaBlocking < markerBlocking ? markerBlocking - areaBlocking : 0) + 150;
        double epsilon = 10.0;
        double surfaceOffset = 2.0;
        double pct = HeightUtils.getOcclusion(cameraCoord, areaBlocking, objectCoord, markerBlocking, heightToBlock, epsilon, surfaceOffset);
        // If the occlusion calculation cannot give a number, the label stays visible.
        if (Double.isNaN(pct))
            return false;

        // The same epsilon of 10 is both the tolerance passed in and the threshold the result must
        // exceed.
        return pct > epsilon;
    }
}
