/*
 * Builds a small vertical prompt: a tap icon tinted with the tip highlight color, centered above a
 * short label in the same color.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;

class VRTapToContinue extends LinearLayout
{
	public VRTapToContinue(Context context, VRBitmapCache bitmapCache)
	{
		super(context);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		final int txtDef = Draw.getDefaultTextSize(context);
		final int color = VRTip.getHighLightColor(context);

		VRImageView im = new VRImageView(context);
		im.setImage(bitmapCache.getBitmapOnSameThread(context, R.drawable.vr_icon_tap));
		im.setOverlayColorStandard(color);
		// The icon is a square four times the default text size, so 40 px text gives a 160 px
		// icon.
		final int imgWH = txtDef * 4;
		addView(im, imgWH, imgWH);
		// The layout params are read back after addView, because addView created the LinearLayout
		// params that carry per-child gravity.
		LayoutParams lp = (LayoutParams)im.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		TextView lbl = new TextView(context);
		lbl.setTextSize(12);
		lbl.setTextColor(color);
		lbl.setText(getResources().getString(R.string.vr_be33_tip_to_continue));
		lbl.setGravity(Gravity.CENTER);
		addView(lbl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
