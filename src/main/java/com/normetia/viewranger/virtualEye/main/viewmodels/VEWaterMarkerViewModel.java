/*
 * Ranks water annotations like places, but gives small or distant ones the lowest score; size
 * comes from prominence field 0, or 1 when that is NaN.
 */
package com.normetia.viewranger.virtualEye.main.viewmodels;

import android.content.Context;

import com.normetia.viewranger.overlay.VRMapAnnotation;

public class VEWaterMarkerViewModel extends VEBaseMarkerViewModel<VRMapAnnotation> {
    public VEWaterMarkerViewModel(Context context, VRMapAnnotation object) {
        super(context, object);
        
    }

    public double getImportance() {
        double size = getSize();
        // A size-to-distance ratio under 5 scores negative infinity, below every finite
        // importance: size 10000 at distance 1000 gives ratio 10 and 100 / 1000 × 0.5 = 0.05,
        // while size 1000 at distance 1000 gets negative infinity.
        if (size / distance < 5.0) {
            return Double.NEGATIVE_INFINITY;
        }
        return Math.sqrt(size) / distance * 0.5;
    }

    @Override
    public double getSize() {
        double size = object.getProminenceField(0);
        if (Double.isNaN(size)) {
            size = 1;
        }
        return size;
    }
}
