/*
 * Lowers the width it gets from its parent to the maximum before the LinearLayout measures itself.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is never wider than its maximum width (0: no limit).
 */
public class VRLinearLayoutMaxWidth extends LinearLayout
{
	private int mMaxWidth = 0;

	public VRLinearLayoutMaxWidth(Context context)
	{
		super(context);
	}

	public void setMaxWidth(int maxWidth)
	{
		mMaxWidth = maxWidth;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With a maximum of 500, an exact 800 becomes exactly 500, an at-most 800 stays at-most
		// 500, and an unlimited width becomes exactly 500.
		if (mMaxWidth > 0 && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width > mMaxWidth))
		{
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST == MeasureSpec.getMode(widthMeasureSpec)
					? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
