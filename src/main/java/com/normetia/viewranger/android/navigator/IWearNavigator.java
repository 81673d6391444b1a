package com.normetia.viewranger.android.navigator;

import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigator;

import rx.Observable;

/**
 * Binds INavigator to RouteWaypoints and RouteWaypoint, so getNavigationObject returns
 * RouteWaypoints without a cast.
 */
public interface IWearNavigator extends INavigator<RouteWaypoints, RouteWaypoint> {

	/**
	 * Emits when the navigation status changes (started, stopped, target reached...).
	 */
	Observable<Void> getStatusChangedObservable();

	/**
	 * Emits after each recalculation of the navigation state.
	 */
	Observable<Void> getUpdateObservable();
}
