/*
 * Serializable bounding box sent to the API, built either empty or from a VRRectangle.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.VRRectangle;

import java.io.Serializable;

public class BoundsApiModel implements Serializable {
    public int top;
    public int bottom;
    public int left;
    public int right;

    public BoundsApiModel() {
    }

    public BoundsApiModel(VRRectangle boundingBox) {
        // Normalises the vertical edges so top holds the larger value: top 10 and bottom 50 give
        // top 50 and bottom 10. Left and right are copied unchanged.
        top = Math.max(boundingBox.top, boundingBox.bottom);
        bottom = Math.min(boundingBox.top, boundingBox.bottom);
        left = boundingBox.left;
        right = boundingBox.right;
    }
}
