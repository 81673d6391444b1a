/*
 * Shows a tip sequence for the trip view: the swipe tip from VRTipTripViewSwipe always comes
 * first, followed by a beacon button tip only when a beacon button is given. All tips share one
 * bitmap cache, which is cleared on close before the caller's callback runs.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.tip.VRTip.Tip;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class VRTipTripViewFirst
{
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private Runnable mOnTipClosed = null;

	public VRTipTripViewFirst(Context context, View beaconButton, Runnable onTipClosed)
	{
		mOnTipClosed = onTipClosed;

		final int txtDefault = Draw.getDefaultTextSize(context);
		final List<Tip> tips = new ArrayList<Tip>();
		final boolean portrait = !MiscUtils.isInLandScape(context);

		Tip first = VRTipTripViewSwipe.getTip(context, mBitmapCache);
		tips.add(first);
		
		if (beaconButton != null)
		{
			// "Beacon" button tip
			String title = context.getResources().getString(R.string.vr1_bc12);
			String msg = context.getResources().getString(R.string.vr_bc33_beacon_tip_detailed);
			View tipView = new VRTipSimpleText(context, R.drawable.vr_icon_tap, title, msg, mBitmapCache);
			// Portrait moves the text down by four text heights; landscape pads it one text height
			// on the left and two on the right.
			if (portrait)
				tipView.setPadding(0, txtDefault * 4, 0, 0);
			else
				tipView.setPadding(txtDefault * 1, 0, txtDefault * 2, 0);
			tips.add(new Tip(beaconButton, tipView));
		}
		
		VRTip.show(context, tips, new Runnable()
		{
			@Override
			public void run()
			{
				// The callback is optional and runs only after the cache has been cleared.
				mBitmapCache.clearAndRecycle();
				if (mOnTipClosed != null)
					mOnTipClosed.run();
			}
		});
	}
}
