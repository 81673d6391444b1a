/*
 * Runnable that returns the activity's map view from GPS tracking to image panning, and leaves
 * every other mode and a missing map view unchanged.
 */
package com.normetia.viewranger.android.map;

import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;

final class MapCursorModeReset implements Runnable {
    /**
     * Must be assigned before run is called, because run reads it without a null check.
     */
    VRMapActivity activity;

    @Override
    public void run() {
        VRMapView mapview = activity.getMapView();
        // switch the map cursor from mode 1 back to mode 0
        if(mapview != null && mapview.getMapCursorMode() == VRMapCursorMode.TRACK_GPS) {
            mapview.setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
        }

    }
}
