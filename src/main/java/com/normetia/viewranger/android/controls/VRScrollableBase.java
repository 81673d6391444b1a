/*
 * Holds a ScrollView of fixed width, wrapped height and centred gravity. initWith places the given
 * view inside a padded FrameLayout that becomes the scroll view's content.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * Scrollable base for simply sized controls that need to scroll if their content is too tall
 */
@Deprecated
public class VRScrollableBase extends FrameLayout {

	ScrollView mScroll;

	public VRScrollableBase(Context parContext, int parWidth) {
		super(parContext);

		mScroll = new ScrollView(getContext());
		// The fading edge and the scrollbar are both turned off.
		mScroll.setFadingEdgeLength(0);
		mScroll.setVerticalScrollBarEnabled(false);
		addView(mScroll, parWidth, LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) mScroll.getLayoutParams();
		lp.gravity = android.view.Gravity.CENTER;
	}

	public final ScrollView getScrollView()
	{
		return mScroll;
	}

	public final void initWith(View vForScrollable, int parWidth) {
		initWith(vForScrollable, parWidth, 0, null);
	}

	public final void initWith(View vForScrollable, int parWidth, int parPaddingSummaryHeight, View.OnClickListener parSummaryClick)
	{
		FrameLayout root = new FrameLayout(getContext());
		int defaultDist = ScreenUtils.dp(8);
		// The top padding is 8dp plus parPaddingSummaryHeight, and the bottom padding is 16dp.
		root.setPadding(0, defaultDist+parPaddingSummaryHeight, 0, defaultDist*2);

		if (parSummaryClick != null){
			root.setOnClickListener(parSummaryClick);
		}

		// A ScrollView accepts only one direct child, so initWith can succeed once per instance.
		mScroll.addView(root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		root.addView(vForScrollable, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

}
