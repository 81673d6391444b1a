/*
 * Shows a two-step route search tip sequence through VRTip.show. The first tip points at the popup
 * handle view and the second at the swipe area rectangle. The order in which they are added to the
 * list is the order they are passed on. Each tip is a single-row VRTipsIconsAndTexts whose icon is
 * loaded from this instance's shared mBitmapCache. When the sequence closes, the cache is cleared
 * before the caller's optional callback runs.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;

import java.util.ArrayList;
import java.util.List;

/**
 * Tip Layout chapter "route search tips"
 */
public class VRTipsRouteSearch {
	//	API: tips windows
	public void showTip(Context context, View popupHandle, Rect swipeScreenRect, final Runnable onTipClosed) {

		int txtDefault = Draw.getDefaultTextSize(context);
		
		List<VRTip.Tip> tips = new ArrayList<VRTip.Tip>();

		// /tip pointing at the popup handle /////////////////////////////
		
		String title = context.getResources().getString(R.string.tip_route_search_title);
		String msg = context.getResources().getString(R.string.tip_route_search_message);
		List<VRTipsIconsAndTexts.IconAndTexts> list = new ArrayList<VRTipsIconsAndTexts.IconAndTexts>();
		VRTipsIconsAndTexts.IconAndTexts one = new VRTipsIconsAndTexts.IconAndTexts(R.drawable.ic_tip_popup_handle, title, msg);
		list.add(one);
		final VRTipsIconsAndTexts tipView = new VRTipsIconsAndTexts(context,list, this.mBitmapCache);
		
		// Top padding of three text sizes pushes the row down, away from the edge of the tip
		// window.
		tipView.setPadding(0,txtDefault*3,0,0);
		
		// This tip targets a View, while the second tip below targets a screen Rect.
		tips.add(new VRTip.Tip(popupHandle, tipView));
		
		
		// /tip pointing at the swipe area ///////////////////////////////
		
		title = context.getResources().getString(R.string.tip_route_search_swipe_title);
		msg = context.getResources().getString(R.string.tip_route_search_swipe_message);
		list = new ArrayList<VRTipsIconsAndTexts.IconAndTexts>();
		one = new VRTipsIconsAndTexts.IconAndTexts(R.drawable.ic_tip_swipe_area, title, msg);
		list.add(one);
		VRTipsIconsAndTexts tipView1 = new VRTipsIconsAndTexts(context,list, this.mBitmapCache);
		
		tipView1.setPadding(0,txtDefault*3,0,0);
		
		tips.add(new VRTip.Tip(swipeScreenRect, tipView1));

		
		// /show tip ///////////////////////////////////////////////////
		
		VRTip.show(context, 
				tips,
				new Runnable() {

					@Override
					public void run() {
						
						// Both tip views draw from this cache, so it is cleared only after the
						// tips have closed.
						mBitmapCache.clearAndRecycle();
						
						// onTipClosed may be null, so callers can pass null when they need no
						// notification.
						if (onTipClosed != null)
							onTipClosed.run();
					}
			}
		);
	}
	
	// ////////////////////////////////////////////////////////////
	// / Members ///
	// ////////////////////////////////////////////////////////////
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	@SuppressWarnings("unused")
    private VRTip mTip = null;
}
