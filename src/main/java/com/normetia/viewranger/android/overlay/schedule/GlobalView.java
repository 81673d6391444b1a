/*
 * Stacks a 40dp waypoint row above a 60dp ExpectedView in a vertical layout with a transparent
 * background. setPosition adapts the waypoint row's background to where the entry sits in the
 * list: rounded ends and extra bottom padding after the last entry.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.content.Context;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;

class GlobalView extends LinearLayout {
	ExpectedView expected;

	VRWaypointScheduleView waypointView;

	public GlobalView(Context context, VRBitmapCache bitmapCache) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0);

		waypointView = new VRWaypointScheduleView(context, bitmapCache);
		addView(waypointView, LayoutParams.MATCH_PARENT, Draw.dp(40));

		expected = new ExpectedView(context);
		addView(expected, LayoutParams.MATCH_PARENT, Draw.dp(60));
	}

	public void setPosition(boolean isFirst, boolean isLast) {
		int corner = Draw.dp(10);
		VRCorners newCorners = waypointView.mBgNormal.getCorners();
		// Only the first entry gets 10dp top corners and only the last gets 10dp bottom corners; a
		// single entry gets both, and middle entries stay square.
		newCorners.setTopBtm(isFirst ? corner : 0, isLast ? corner : 0);
		waypointView.mBgNormal.setBottomLineWidth(0);

		setPadding(0, 0, 0, (isLast ? Draw.dp(10) : 0));
	}

}
