/*
 * Marker interface that adds no methods beyond those of Parcelable.
 */
package com.normetia.viewranger.android.controls.cropimage;

import android.os.Parcelable;

public interface IImageList extends Parcelable {

}
