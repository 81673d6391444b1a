/*
 * Runs route navigation locally through AbstractRouteNavigator, fed with positions from the
 * recorder.
 */
package com.normetia.viewranger.android.navigator;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.AbstractRouteNavigator;
import com.normetia.viewranger.navigation.NavigatorConfiguration;

/**
 * Route navigator fed with user positions passed in from the recorder.
 */
public class UntetheredNavigator extends AbstractRouteNavigator<RouteWaypoints, RouteWaypoint> implements IWearNavigator {

	// cache:
	private VRCoordinate mUserPos = null;

	public UntetheredNavigator() {
		// The achieval distance is read from UserConfig on each query, so setting changes apply
		// without rebuilding.
		super( new NavigatorConfiguration() {
			@Override
			public double getRouteWpAchievedDistance() {
				return UserConfig.getRouteAchievalDistance();
			}
		} );
	}

	/**
	 * Sets the position before recalculating so the new position is used.
	 */
	public void userPosFromRecorder( VRCoordinate userPos ) {
		// cache:
		mUserPos = userPos;

		// pass through:
		setUserPos( userPos );

		// recalculate the internals:
		recalculate();
	}

}
