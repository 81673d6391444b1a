/*
 * Builds and shows the first-run sequence of three map tips, all from the constructor. They point
 * in order at the GPS button, the map options button and the home menu button. Each tip is a
 * VRTipSimpleText with the tap icon and a title and message read through str, padded by
 * orientation and paired with its target view in a VRTip.Tip. The list goes to VRTip.show together
 * with confirmBeforeShow. All tips share one VRBitmapCache, which the close callback clears and
 * recycles before running the caller's onTipClosed, if one was given.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.ArrayList;
import java.util.List;

public class VRTipMapFirstTime
{
	/**
	 * This cache is shared by all three tip views and is emptied only in the close callback, so
	 * its bitmaps must not be used after the tips close.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();

	private Runnable mOnTipClosed = null;
	private Context mContext;

	public VRTipMapFirstTime( Context context,
	                          View gpsButton,
	                          View mapOptionsBtn,
	                          View homeMenuBtn,
	                          Runnable onTipClosed, VRTip.TipConfirmShowing confirmBeforeShow )
	{
		mOnTipClosed = onTipClosed;
		// This is assigned before any str call, because str reads resources through mContext.
		mContext = context;
		final int txtDefault = Draw.getDefaultTextSize( context );
		List<VRTip.Tip> tips = new ArrayList<VRTip.Tip>();

		boolean portrait = !VRUtils.isInLandScape( context );

		{
			String title = str( R.string.q_tips_gps_btn_title );
			// The GPS message joins two sentence resources with a blank line between them.
			String msg = str( R.string.q_tips_gps_btn_msg ) + "\n\n" + str( R.string.q_tips_gps_btn_msg_sentence2 );

			VRTipSimpleText tipView = new VRTipSimpleText( context,
          R.drawable.ic_gesture_tap,
          title,
          msg,
          mBitmapCache );

			// Portrait pads below by four default text sizes and landscape pads left and right by
			// two. At 20 px text that is an 80 px bottom or 40 px sides.
			if( portrait )
				tipView.setPadding( 0, 0, 0, txtDefault * 4 );
			else
				tipView.setPadding( txtDefault * 2, 0, txtDefault * 2, 0 );

			tips.add( new VRTip.Tip( gpsButton, tipView ) );
		}

		{
			String title = str( R.string.q_tips_menu_btn_title2 );
			String msg = str( R.string.q_tips_menu_btn_msg2 );

			VRTipSimpleText tipView = new VRTipSimpleText( context,
          R.drawable.ic_gesture_tap,
          title,
          msg,
          mBitmapCache );

			if( portrait )
				tipView.setPadding( 0, 0, 0, txtDefault * 4 );
			else
				tipView.setPadding( txtDefault * 2, 0, txtDefault * 2, 0 );

			tips.add( new VRTip.Tip( mapOptionsBtn, tipView ) );
		}

		{
			String title = str( R.string.q_tips_screens_btn_title2 );
			String msg = str( R.string.q_tips_screens_btn_msg2 );

			VRTipSimpleText tipView = new VRTipSimpleText( context,
					  R.drawable.ic_gesture_tap,
					  title,
					  msg,
					  mBitmapCache );

			{
				// The home menu tip is padded above by two default text sizes whatever the
				// orientation.
				tipView.setPadding( 0, txtDefault * 2, 0, 0 );
			}

			tips.add( new VRTip.Tip( homeMenuBtn, tipView ) );
		}

		VRTip.show( context,
				tips,
				new Runnable()
				{
					@Override
					public void run()
					{
						// The cache is cleared first, so bitmaps are released even when
						// onTipClosed is null.
						mBitmapCache.clearAndRecycle();
						if( mOnTipClosed != null )
							mOnTipClosed.run();
					}
				},
				confirmBeforeShow );
	}

	/**
	 * Resolves a string resource id through the context stored by the constructor.
	 */
	String str( int resource )
	{
		return mContext.getResources().getString( resource );
	}
}
