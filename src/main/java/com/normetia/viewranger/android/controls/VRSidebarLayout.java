/*
 * Frame layout whose main view fills it, and which always measures to the full size its parent
 * offers.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

@Deprecated
public class VRSidebarLayout extends FrameLayout {

	private View mMain;

	public VRSidebarLayout(Context parContext) {
		this(parContext, null);
	}

	public VRSidebarLayout(Context parContext, AttributeSet parAttrs) {
		super(parContext, parAttrs);
		mMain = null;
	}	
	
	public void setViews(View parMainView) {
		if (parMainView == null) return;
		// Each call adds another child; the field keeps only the latest.
		mMain = parMainView;

		addView(mMain, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		for (int c = 0, l = getChildCount(); c < l; c++) {
			// Every child is measured with the parent's own specs, and the layout takes their full
			// sizes.
			measureChild(getChildAt(c), widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}


}
