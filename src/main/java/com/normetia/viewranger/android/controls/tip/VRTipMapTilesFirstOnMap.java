/*
 * Supplies the content and the target for a map tip. The content is a two-line text panel, 80% of
 * the shorter screen side wide, stacked vertically in portrait. The target is a rectangle centered
 * on the screen, sized from a density-scaled radius that shrinks in landscape. The package-private
 * constructor is paired with getTargetRect when the map tile tips are built.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.utils.MiscUtils;

public class VRTipMapTilesFirstOnMap extends LinearLayout
{
	VRTipMapTilesFirstOnMap(Context context, VRBitmapCache bitmapCache)
	{
		super(context);
		
		boolean landscape = MiscUtils.isInLandScape(context);
		if (!landscape)
		{
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else
		{
			setGravity(Gravity.CENTER_VERTICAL);
		}

		final int txtDf = Draw.getDefaultTextSize(context);
		final int color1 = VRTip.getHighLightColor(context);
		final int color2 = VRTip.getSecondHighLightColor();
		final DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int minScreenWidth = Math.min(dm.heightPixels, dm.widthPixels);

		LinearLayout pnlTop = new LinearLayout(context);
		pnlTop.setOrientation(VERTICAL);
		final int lblsWidth = (int) (minScreenWidth * 0.8);
		this.addView(pnlTop, lblsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView lbl = new TextView(context);
		lbl.setTextSize(18);
		lbl.setTextColor(color1);
		lbl.setText(getResources().getString(R.string.vr_be3_first_on_map));
		pnlTop.addView(lbl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView lbl1 = new TextView(context);
		lbl1.setTextSize(16);
		lbl1.setTextColor(color2);
		lbl1.setText(getResources().getString(R.string.vr_be6_first_on_map));
		pnlTop.addView(lbl1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Only portrait adds one text height above the labels.
		if (!landscape)
		{
			pnlTop.setPadding(0, txtDf, 0, 0);
		}
	}

	static Rect getTargetRect(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The rectangle is four radii wide and two tall around the screen center. radius *= 0.75f
		// truncates back to int, so 105 becomes 78 in landscape. In portrait, 105 on a 1080x1920
		// screen gives (330, 855, 750, 1065).
		int radius = Draw.dp(35);
		if (MiscUtils.isInLandScape(context))
			radius *= 0.75f;
		Rect r = new Rect();
		r.left = (dm.widthPixels / 2) - radius * 2;
		r.top = (dm.heightPixels / 2) - radius;
		r.right = r.left + radius * 4;
		r.bottom = r.top + radius * 2;
		return r;
	}
}
