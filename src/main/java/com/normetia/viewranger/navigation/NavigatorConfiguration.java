package com.normetia.viewranger.navigation;

/**
 * Supplies settings to the navigators. NavigatorController's implementation reads the user setting
 * on every call.
 */
public interface NavigatorConfiguration {
	/**
	 * @return radius in which we should achieve the waypoint in order to mark it as achieved
	 */
	double getRouteWpAchievedDistance();

}
