/*
 * Shows one tip anchored at the exact center of the screen. Its content is a shaded panel with two
 * lines of text plus a tap-to-continue prompt. In portrait the panel and prompt stack vertically;
 * in landscape the layout stays horizontal, so the prompt sits beside the panel. The bitmap cache
 * created in show is handed to the prompt and cleared when the tip closes.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.tip.VRTip.Tip;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class VRTipMapTilesChooseLayer extends LinearLayout
{
	public static void show(Context context)
	{
		final VRBitmapCache bc = new VRBitmapCache();
		final List<Tip> tips = new ArrayList<Tip>();
		// The constructor is private, so show is the only way this view gets created.
		View view = new VRTipMapTilesChooseLayer(context, bc);
		tips.add(new Tip(getTargetRect(context), view));
		VRTip.show(context, tips, new Runnable()
		{
			@Override
			public void run()
			{
				bc.clearAndRecycle();
			}
		});
	}
	
	private VRTipMapTilesChooseLayer(Context context, VRBitmapCache bitmapCache)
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
			// With no setOrientation call, landscape keeps LinearLayout's default horizontal
			// orientation.
			setGravity(Gravity.CENTER_VERTICAL);
		}

		final int txtDef = Draw.getDefaultTextSize(context);
		final int color1 = VRTip.getHighLightColor(context);
		final int color2 = VRTip.getSecondHighLightColor();
		final DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int minScreenWidth = Math.min(dm.heightPixels, dm.widthPixels);

		LinearLayout pnlTop = new LinearLayout(context);
		int padd = Draw.dp(3);
		pnlTop.setPadding(padd*2, padd, padd*2, padd);
		pnlTop.setOrientation(VERTICAL);
		// The panel width is 80% of the shorter screen side, e.g. 864 px on a 1080x1920 screen in
		// either orientation.
		final int lblsWidth = (int) (minScreenWidth * 0.8);
		this.addView(pnlTop, lblsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		VRBackground bg = new VRBackground(pnlTop);
		pnlTop.setBackgroundDrawable(bg);
		// The corner radius is a third of the default text size by integer division, e.g. 13 px
		// for 40 px text.
		bg.getCorners().setAll(txtDef / 3);
		bg.colorsNormal().set(0x44000000);
	
		// Gravity and margin are set on the params that addView created; only portrait gets the
		// top margin.
		LayoutParams lp = (LayoutParams)pnlTop.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		if (!landscape)
		{
			lp.topMargin = txtDef;
		}
		
		TextView lbl = new TextView(context);
		lbl.setTextSize(18);
		lbl.setTextColor(color1);
		lbl.setText(getResources().getString(R.string.vr_be4_choose_layer));
		pnlTop.addView(lbl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView lbl1 = new TextView(context);
		lbl1.setTextSize(16);
		lbl1.setTextColor(color2);
		lbl1.setText(getResources().getString(R.string.vr_be5_choose_layer));
		pnlTop.addView(lbl1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		VRTapToContinue tapToContinue = new VRTapToContinue(context, bitmapCache);
		addView(tapToContinue, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp = (LayoutParams)tapToContinue.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		// Three text heights separate the prompt from the panel: above it in portrait, to its left
		// in landscape.
		if (!landscape)
		{
			lp.topMargin = txtDef * 3;
		}
		else
		{
			lp.leftMargin = txtDef * 3;
		}
	}

	/**
	 * Returns a zero-size rectangle at the screen center, e.g. (540, 960, 540, 960) on a 1080x1920
	 * screen.
	 */
	private static Rect getTargetRect(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int radius = 1;
		if (MiscUtils.isInLandScape(context))
			radius *= 0.75f;
		Rect r = new Rect();
		r.left = (dm.widthPixels / 2);
		r.top = (dm.heightPixels / 2);
		r.right = r.left + 0;
		r.bottom = r.top + 0;
		return r;
	}

}
