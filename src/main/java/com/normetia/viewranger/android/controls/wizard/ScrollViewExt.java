package com.normetia.viewranger.android.controls.wizard;

import android.content.Context;
import android.widget.ScrollView;

/**
 * The scrolled area of the account wizard, which holds the current form.
 */
public class ScrollViewExt extends ScrollView {

	public ScrollViewExt(Context context) {
		super(context);
	}
}
