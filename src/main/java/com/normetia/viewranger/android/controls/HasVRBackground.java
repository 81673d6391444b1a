package com.normetia.viewranger.android.controls;

/**
 * VRControl which has VRBackground.
 */
@Deprecated
public interface HasVRBackground
{
	VRBackground bg();
}
