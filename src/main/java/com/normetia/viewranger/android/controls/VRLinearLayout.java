/*
 * Linear layout whose VRBackground is created and installed as its background on the first bg()
 * call.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.widget.LinearLayout;

public class VRLinearLayout extends LinearLayout {
    private VRBackground mBackGround = null;

    public VRLinearLayout(Context context) {
        super(context);
    }

    public VRBackground bg() {
        if (mBackGround == null) {
            mBackGround = new VRBackground(this);
            //noinspection deprecation
            setBackgroundDrawable(mBackGround);
            // postInvalidate works from any thread, so the new background is drawn even when bg()
            // is called off the UI thread.
            postInvalidate(); // redraw the background
        }
        return mBackGround;
    }
}
