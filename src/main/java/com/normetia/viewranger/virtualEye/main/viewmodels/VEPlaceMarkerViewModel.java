/*
 * Sizes place annotations from prominence field 0, or from a category code in field 1 when that is
 * NaN, and ranks them by the square root of that size over distance.
 */
package com.normetia.viewranger.virtualEye.main.viewmodels;

import android.content.Context;

import com.normetia.viewranger.overlay.VRMapAnnotation;

public class VEPlaceMarkerViewModel extends VEBaseMarkerViewModel<VRMapAnnotation> {
    public VEPlaceMarkerViewModel(Context context, VRMapAnnotation object) {
        super(context, object);
        
    }

    public double getImportance() {
        // Size 1,000,000 at distance 2000 gives 1000 / 2000 × 0.5 = 0.25.
        return Math.sqrt(getSize()) / distance * 0.5;
    }

    @Override
    public double getSize() {
        double size = object.getProminenceField(0);
        if (Double.isNaN(size)) {
            // The fallback base is 1,000,000: codes 10 and 20 keep it, codes 30, 40 and 50
            // multiply it by 5, 15 and 40, and any other code gives 1.
            size = Math.pow(1000, 2.0);
            int type = (int)object.getProminenceField(1);
            if (type == 10) {
                size *= 1.0;
            } else if (type == 20) {
                size *= 1.0;
            } else if (type == 30) {
                size *= 5.0;
            } else if (type == 40) {
                size *= 15.0;
            } else if (type == 50) {
                size *= 40.0;
            } else {
                size = 1;
            }
        }
        return size;
    }
}
