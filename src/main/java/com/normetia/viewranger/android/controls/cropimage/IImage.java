/*
 * Contract for supplying a full-size bitmap, given a minimum side length and a maximum pixel
 * count.
 */
package com.normetia.viewranger.android.controls.cropimage;

import android.graphics.Bitmap;

public interface IImage {
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);
}
