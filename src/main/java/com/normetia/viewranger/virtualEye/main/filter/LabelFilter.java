/*
 * Contract for deciding, from the camera coordinate, whether one label's object is hidden.
 */
package com.normetia.viewranger.virtualEye.main.filter;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;

public interface LabelFilter {
    boolean isFiltered(VRCoordinate coord, VRBaseObject object);
}
