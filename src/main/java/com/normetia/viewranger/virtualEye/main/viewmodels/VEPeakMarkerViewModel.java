/*
 * Ranks peak annotations by terrain altitude over distance, so a higher or nearer peak scores
 * more: altitude 1000 at distance 10000 gives 0.1.
 */
package com.normetia.viewranger.virtualEye.main.viewmodels;

import android.content.Context;

import com.normetia.viewranger.overlay.VRMapAnnotation;

public class VEPeakMarkerViewModel extends VEBaseMarkerViewModel<VRMapAnnotation> {
    public VEPeakMarkerViewModel(Context context, VRMapAnnotation object) {
        super(context, object);
        
    }

    public double getImportance() {
        return getSize() / distance;
    }

    @Override
    public double getSize() {
        return mapAltitude;
    }
}
