/*
 * Hands two tips to VRTip.show in this order: a text block aimed at a fixed rectangle in the
 * middle of the screen, then a titled message aimed at the download button. Both share one bitmap
 * cache, which is cleared when the tips close.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.tip.VRTip.Tip;

import java.util.ArrayList;
import java.util.List;

public class VRTipMapTilesButtons
{
	public static void show(Context context, View combo, View downloadBtn)
	{
		final List<Tip> tips = new ArrayList<Tip>();
		final VRBitmapCache bitmapCache = new VRBitmapCache();
		final int txtDefault = Draw.getDefaultTextSize(context);

		tips.add(new Tip(VRTipMapTilesFirstOnMap.getTargetRect(context), new VRTipMapTilesFirstOnMap(context, bitmapCache)));

		String title = context.getResources().getString(R.string.vr_bg1_downld_maps_tip_title);
		String msg = context.getResources().getString(R.string.vr_bg1_downld_maps_tip_msg);
		View tipView = new VRTipSimpleText(context, R.drawable.vr_icon_tap, title, msg, bitmapCache);
		// Bottom padding of two default text heights, e.g. 80 px for 40 px text.
		tipView.setPadding(0, 0, 0, txtDefault * 2);
		tips.add(new Tip(downloadBtn, tipView));

		VRTip.show(context, tips, new Runnable()
		{
			@Override
			public void run()
			{
				bitmapCache.clearAndRecycle();
			}
		});
	}
}
