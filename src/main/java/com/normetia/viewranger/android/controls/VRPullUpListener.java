package com.normetia.viewranger.android.controls;

import android.view.MotionEvent;
import android.view.View;

public class VRPullUpListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View parV, MotionEvent event) {
		// Any touch reaching this listener ends in a NullPointerException.
		throw null;
	}
}
