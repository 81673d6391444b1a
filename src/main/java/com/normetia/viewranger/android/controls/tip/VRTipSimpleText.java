/*
 * Lays out a title line above a subtitle line, centered horizontally, in the two tip highlight
 * colors.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.utils.MiscUtils;

public class VRTipSimpleText extends LinearLayout
{
	public VRTipSimpleText(Context context, int imgResourceId, String title, String subtitle, VRBitmapCache bitmapCache)
	{
		super(context);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		final int color1 = VRTip.getHighLightColor(context);
		final int color2 = VRTip.getSecondHighLightColor();
		// Both labels get a fixed width of 80% of MiscUtils.getScreenMinWidth, e.g. 864 px if it
		// returns 1080, so long text wraps instead of widening the tip.
		final int lblsWidth = (int) (MiscUtils.getScreenMinWidth(context) * 0.8);

		TextView lbl = new TextView(context);
		// The title is 18 sp and the subtitle 16 sp.
		lbl.setTextSize(18);
		lbl.setTextColor(color1);
		lbl.setText(title);
		addView(lbl, lblsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView lbl1 = new TextView(context);
		lbl1.setTextSize(16);
		lbl1.setTextColor(color2);
		lbl1.setText(subtitle);
		addView(lbl1, lblsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
