/*
 * Shows one share tip aimed at the navigation arrow button, with no close callback and no image.
 * VRTip.show displays it only when the check below passes.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.tip.VRTip.Tip;
import com.normetia.viewranger.android.controls.tip.VRTip.TipConfirmShowing;

import java.util.ArrayList;
import java.util.List;

public class VRTipNaviStep2Share
{
	private Context mContext;

	public VRTipNaviStep2Share(final Context context, final View naviArrowButton)
	{
		mContext = context;

		final List<Tip> tips = new ArrayList<Tip>();

		String title = str(R.string.vr_dr2_1_share_drn_tip_title);
		String msg = str(R.string.vr_dr2_2_share_drn_tip_msg);

		View tipView = new VRTipSimpleText(context, 0, title, msg, null);
		tipView.setPadding(Draw.dp(30), 0, 0, 0);
		tips.add(new Tip(naviArrowButton, tipView));

		VRTip.show(context, tips, null, new TipConfirmShowing()
		{
			@Override
			public boolean showTip()
			{
				// Returns true only while the button's window is visible; any exception during the
				// check means the tip is not shown.
				try
				{
					return naviArrowButton.getWindowVisibility() == View.VISIBLE;
				}
				catch (Exception e)
				{
					return false;
				}
			}
		});
	}

	/**
	 * Reads strings through the context stored before the first call.
	 */
	String str(int resource)
	{
		return mContext.getResources().getString(resource);
	}
}
