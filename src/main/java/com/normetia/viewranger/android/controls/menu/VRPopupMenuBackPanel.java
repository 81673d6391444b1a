/*
 * Rounded, bordered framed panel that holds one popup menu view at a time, with padding around it.
 * Its click listener does nothing but swallow taps on the panel.
 */
package com.normetia.viewranger.android.controls.menu;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.controls.VRBackgroundDrawableArrays;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRPopupMenuBackPanel extends FrameLayout {

	public VRPopupMenuBackPanel(Context context) {
		super(context);

		// Consume clicks on the panel so they don't reach views below it
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View inView) {
				// Do nothing
			}
		});

		int borderWidth = ScreenUtils.dp(2f);
		int blurWidth = ScreenUtils.dp(2.3f);
		int padding = ScreenUtils.dp(10f);		
		// Uses the same corner radius as the menu buttons, converted from dip to pixels.
		int radius = ScreenUtils.dp(VRStyle.getMenuBtnRadiusDip());		
		
		VRBackgroundDrawableArrays drawable = new VRBackgroundDrawableArrays(this, true);
		drawable.colorsNormal().setColors(new int[]{0xC2000000, 0xC2000000});
		// Two colour stops at positions 1 and 0, both with the same fill colour.
		drawable.colorsNormal().setColorsPositions(new float[]{1f, 0f});
		drawable.colorsNormal().setBorderColors(new int[]{0xFF151515, 0x77999999});
		// Two border layers, the first with borderWidth and the second with blurWidth.
		drawable.colorsNormal().setBorderWidths(new int[]{borderWidth, blurWidth});
		drawable.getCorners().setAll(radius);
		
		// The 10 dp padding exceeds the 2 + 2.3 dp border layers, so the child sits inside the
		// border.
		setPadding(padding, padding, padding, padding);	
	}

	/**
	 * Replaces any previous child. The returned params are the child's live ones, so the caller
	 * can set gravity or margins on them.
	 */
	public FrameLayout.LayoutParams addViewAndGetLayoutparams(View inView) {
		removeAllViews();
		addView(inView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)inView.getLayoutParams();
		return layout;
	}

}
