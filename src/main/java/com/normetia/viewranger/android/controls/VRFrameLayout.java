/*
 * Frame layout whose VRBackground is created and installed as its background on the first bg()
 * call.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.widget.FrameLayout;

public class VRFrameLayout extends FrameLayout {
	private VRBackground mBackGround = null;

	public VRFrameLayout(Context context) {
		super(context);
	}

	public VRBackground bg() {
		if (mBackGround == null) {
			mBackGround = new VRBackground(this);
			setBackgroundDrawable(mBackGround);
		}
		return mBackGround;
	}
}
