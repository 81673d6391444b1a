package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;

import rx.Observable;

/**
 * Navigates a user through the waypoints of W, whose points are of type E.
 */
public interface INavigator<W extends INavigableWaypoints<E>, E extends INavigableMapObject> {
	
	/**
	 * Get waypoints being navigated to.
	 *
	 * @return waypoints to navigate
	 */
	W getNavigationObject();
	
	VRCoordinate getBearingCoordinate();
	
	/**
	 * Sets the position of the user.
	 *
	 * @param coordinate of user
	 */
	void setUserPos(VRCoordinate coordinate);
	
	/**
	 * Recomputes navigation state; subscribe to learn when it has finished.
	 */
	Observable<Void> recalculate();
	
	void stopNavigating();
	
	
	INavigationHistory<E> getHistory();
	
	/**
	 * Index into the waypoints of getNavigationObject(). NavigationActivity clamps it at zero
	 * before using it as a list index.
	 */
	int getTargetIndex();
	
	int getNextInterestingTargetIndex();
	
	int getRecentAchievedIndex();
	
	/**
	 * The waypoint currently being navigated to.
	 */
	E getTarget();
	
	E getNextInterestingTarget();
	
	E getRecentAchieved();
	
	double getDistanceToTarget();
	
	double getCurrentSegmentDistance();
	
	double getDistanceToFinish();
	
	double getBearingAngle();
	
	long getNavigationSession();
	
	boolean isNavigating();

	/**
	 * True while the navigation state can be shown; a navigator fed from elsewhere overrides this.
	 */
	default boolean hasValidData() {
		return isNavigating();
	}
	
}
