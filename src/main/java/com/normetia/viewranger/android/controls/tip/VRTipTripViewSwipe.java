/*
 * Builds a one-off swipe hint for the trip view and pairs it with a zero-size target at the screen
 * centre. getTip creates the private layout, then wraps it with getTargetRect's result in a
 * VRTip.Tip. The layout holds a translucent rounded panel (title and message) followed by an icon.
 * In portrait the two stack vertically. In landscape the default horizontal orientation puts them
 * side by side, centred vertically.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * Tip Layout: swipe hint for the trip view
 */
public class VRTipTripViewSwipe extends LinearLayout {

	public static VRTip.Tip getTip(Context context, VRBitmapCache bitmapCache) {
		View view = new VRTipTripViewSwipe(context, bitmapCache);
		return new VRTip.Tip(getTargetRect(context),view);
	}
	
	// ////////////////////////////////////////////////////////////
	// / Construction ///
	// ////////////////////////////////////////////////////////////
	
	private VRTipTripViewSwipe(Context context, VRBitmapCache bitmapCache) {
		super(context);
		// Orientation is read once here, so the layout does not adapt if it changes after
		// construction.
		boolean landscape = MiscUtils.isInLandScape(context);
	
		
		if (!landscape) {
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			this.setGravity(Gravity.CENTER_VERTICAL);
		}
		
		int txtDef = Draw.getDefaultTextSize(context);
		int color1 = VRTip.getHighLightColor(context);
		int color2 = VRTip.getSecondHighLightColor();
		
		// /calculate size /////////////////////////////////////////////////
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The smaller screen side keeps the panel width the same in both orientations, e.g.
		// 1080x1920 gives 1080, so lblsWidth is 864.
		int minScreenWidth = Math.min(dm.heightPixels, dm.widthPixels);
		
		// /setup ///////////////////////////////////////////////////////////
		
		LinearLayout pnlTop = new LinearLayout(context);
		int padd = Draw.dp(3);
		// Horizontal padding is twice the vertical padding: 6 dp at the sides, 3 dp at top and
		// bottom.
		pnlTop.setPadding(padd*2, padd, padd*2, padd);
		pnlTop.setOrientation(LinearLayout.VERTICAL);
		int lblsWidth = (int)(minScreenWidth*0.8);
		this.addView(pnlTop, lblsWidth, LayoutParams.WRAP_CONTENT);
		
		VRBackground bg = new VRBackground(pnlTop);
		pnlTop.setBackgroundDrawable(bg);
		// The corner radius scales with the default text size; a text size of 30 gives a radius of
		// 10.
		bg.getCorners().setAll(txtDef/3);
		// Alpha 0x44 gives a faint black backdrop, so the content behind the tip stays visible.
		bg.colorsNormal().set(0x44000000);
		
		// The params can be read back only after addView, which attached them as this
		// LinearLayout's LayoutParams.
		LayoutParams lp = (LayoutParams)pnlTop.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// The top gap applies only in portrait, where the panel is the top item of the vertical
		// stack.
		if (!landscape)
			lp.topMargin = txtDef;
		
		
		TextView lbl = new TextView(context);
		lbl.setTextSize(18);
		lbl.setTextColor(color1);
		lbl.setText(getResources().getString(R.string.tip_tripview_swipe_title));
		pnlTop.addView(lbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		TextView lbl1 = new TextView(context);
		lbl1.setTextSize(16);
		lbl1.setTextColor(color2);
		lbl1.setText(getResources().getString(R.string.tip_tripview_swipe_message));
		pnlTop.addView(lbl1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		VRImageView im = new VRImageView(context);
		// The bitmap is fetched by a direct call and set at once, unlike the callback loading in
		// VRTipsIconsAndTexts.
		im.setImage(bitmapCache.getBitmapOnSameThread(context, R.drawable.ic_tip_tripview_swipe));
		im.setOverlayColorStandard(color1);
		// The icon is square, four default text sizes per side.
		int imgWH = txtDef*4;
		this.addView(im, imgWH, imgWH);
		
		LayoutParams lp1 = (LayoutParams)im.getLayoutParams();
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		// This margin is applied in both orientations, so in landscape it also shifts the icon
		// down relative to the panel.
		lp1.topMargin = txtDef*3;
	}
		
	// ////////////////////////////////////////////////////////////
	// / Helper functions ///
	// ////////////////////////////////////////////////////////////
	
	// the target is a single point in the middle of the screen
	private static Rect getTargetRect(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int radius = 1;
		if (MiscUtils.isInLandScape(context)) {
			radius *= 0.75f;
		}
		Rect r = new Rect();
		// Left equals right and top equals bottom, so the rectangle is a single point; 1080x1920
		// gives (540,960).
		r.left = dm.widthPixels / 2;
		r.top = dm.heightPixels / 2;
		r.right = r.left;
		r.bottom = r.top;
		return r;
	}
}
