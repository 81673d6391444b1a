/*
 * Shows a single tip aimed at the navigation arrow button and passes the caller's pre-show check
 * through to VRTip.show. On close it clears the bitmap cache and runs the callback, if one was
 * given.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.tip.VRTip.Tip;
import com.normetia.viewranger.android.controls.tip.VRTip.TipConfirmShowing;

import java.util.ArrayList;
import java.util.List;

public class VRTipNaviStep1
{
	private Runnable mOnTipClosed = null;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private Context mContext;

	public VRTipNaviStep1(Context context, View naviArrowButton, Runnable onTipClosed, TipConfirmShowing confirmBeforeShow)
	{
		mOnTipClosed = onTipClosed;
		// mContext must be set before str is called below.
		mContext = context;

		final List<Tip> tips = new ArrayList<Tip>();

		String title = str(R.string.vr_drn1_intro);
		String msg = str(R.string.vr_drn2_intro);

		View tipView = new VRTipSimpleText(context, R.drawable.vr_icon_tap, title, msg, mBitmapCache);
		// Offsets the text 30 dp to the right of and below its top-left corner.
		tipView.setPadding(Draw.dp(30), Draw.dp(30), 0, 0);
		tips.add(new Tip(naviArrowButton, tipView));

		VRTip.show(context, tips, new Runnable()
		{
			@Override
			public void run()
			{
				mBitmapCache.clearAndRecycle();
				if (mOnTipClosed != null)
					mOnTipClosed.run();
			}
		}, confirmBeforeShow);
	}

	/**
	 * Looks up a string resource through the context stored by the constructor.
	 */
	String str(int resource)
	{
    	return mContext.getResources().getString(resource);
	}
}
