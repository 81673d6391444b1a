package com.normetia.viewranger.map.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame that holds the map surface on the older map screen. It keeps the map's heading (its
 * rotation in degrees) and the vertical offset at which the surface draws the map, which the
 * map controller sets and reads; each change redraws the map.
 */
public class VRMapViewParent extends FrameLayout {

	private float mHeading = 0;
	private float mOffsetY = 0;

	public VRMapViewParent(Context context) {
		super(context);
	}

	public float getHeading() {
		return mHeading;
	}

	public void setHeading(float heading) {
		mHeading = heading;
		invalidate();
	}

	public float getOffsetY() {
		return mOffsetY;
	}

	public void setOffsetY(float offsetY) {
		mOffsetY = offsetY;
		invalidate();
	}
}
