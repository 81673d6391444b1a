package com.normetia.viewranger.android.navigator;

import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigator;

/**
 * Binds INavigator to RouteWaypoints and RouteWaypoint, so getNavigationObject returns
 * RouteWaypoints without a cast.
 */
public interface IWearNavigator extends INavigator<RouteWaypoints, RouteWaypoint> {

}
