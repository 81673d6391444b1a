/*
 * Holds a private list of bitmaps, a BitmapDrawable slot and an index starting at zero; its only
 * other member is an empty constructor.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class VRImageFadingSwitch
{
	
	private List<Bitmap> mImages = new ArrayList<Bitmap>();
	private BitmapDrawable mImageToDraw = null;
	
	private int mImagesCurrentResourse = 0;
	
	public VRImageFadingSwitch() {
	}

}
