/*
 * Shows a single tip aimed at the given track button, with its text padded away according to
 * screen orientation. On close it clears the bitmap cache and then runs the caller's callback, if
 * one was given.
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

public class VRTipHomeMenu
{
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private Runnable mOnTipClosed = null;

	public VRTipHomeMenu(Context context, View trackBtn, Runnable onTipClosed)
	{
		mOnTipClosed = onTipClosed;

		final int txtDefault = Draw.getDefaultTextSize(context);
		final List<Tip> tips = new ArrayList<Tip>();
		final boolean portrait = !MiscUtils.isInLandScape(context);

		View tipView;
		String title;
		String msg;
		
		title = context.getResources().getString(R.string.vr_hm1_share_tours_title);
		msg = context.getResources().getString(R.string.vr_hm1_share_tours_msg);
		tipView = new VRTipSimpleText(context, R.drawable.vr_icon_tap, title, msg, mBitmapCache);
		// Portrait pushes the text down by four text heights; landscape pads it sideways, one text
		// height on the left and two on the right.
		if (portrait)
			tipView.setPadding(0, txtDefault * 4, 0, 0);
		else
			tipView.setPadding(txtDefault, 0, txtDefault * 2, 0);
		tips.add(new Tip(trackBtn, tipView));
		
		VRTip.show(context, tips, new Runnable()
		{
			@Override
			public void run()
			{
				// The cache is cleared here, once the tips have closed.
				mBitmapCache.clearAndRecycle();
				if (mOnTipClosed != null)
					mOnTipClosed.run();
			}
		});
	}
}
