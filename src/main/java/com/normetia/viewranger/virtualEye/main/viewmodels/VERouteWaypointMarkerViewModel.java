/*
 * Changes the base marker for route waypoints: they always count as enforced, use horizontal
 * alignment 2 instead of 1, sit one unit above the terrain height and use rotation 0 instead of
 * 45.
 */
package com.normetia.viewranger.virtualEye.main.viewmodels;

import android.content.Context;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

public class VERouteWaypointMarkerViewModel extends VEBaseMarkerViewModel<VRUserMarkerPoint> {
    public VERouteWaypointMarkerViewModel(Context context, VRUserMarkerPoint object) {
        super(context, object);
        
    }

    public int getHorizontalAlignment() {
        return 2;
    }

    public int getVerticalAlignment() {
        return 1;
    }

    public boolean isVisibilityEnforced() {
        return true;
    }

    protected void updateAltitude(VRCoordinate objCoord) {
        // Adding 1 to NaN still gives NaN, so the base class keeps requesting the height.
        mapAltitude = HeightProvider.getInstance().getHeightBlocking(objCoord, true) + 1;
    }

    public float getRotation(){return 0.0f;}
}
