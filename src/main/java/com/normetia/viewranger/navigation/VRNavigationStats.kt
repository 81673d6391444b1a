/*
 * Works out navigation figures for display: remaining distances, velocity made good, and names of
 * the next and final targets. Route navigators add the along-route length from the current target
 * index to a later route point. Any other navigator returns only its direct distance to the
 * target. One shared instance is reached through getInstance.
 */
package com.normetia.viewranger.navigation

import com.normetia.viewranger.overlay.VRBaseObject
import com.normetia.viewranger.overlay.VRRoute
import com.normetia.viewranger.overlay.VRUserMarkerPoint

class VRNavigationStats : NavigationStats() {

    /**
     * Example: 120 m to the target plus 300 m of route from the target index to the next
     * interesting point gives 420 m.
     */
    override fun getDistanceToInterestingTarget(navigator: INavigator<*, *>): Double {
        var distanceToTarget = navigator.distanceToTarget
        val targetIndex = navigator.targetIndex
        if (navigator !is VRRouteNavigator) {
            return distanceToTarget
        }
        val route = navigator.route
        return distanceToTarget + route.stats.getLengthBetweenBlocking(targetIndex, route.getNextInteresting(targetIndex))
    }

    fun getDistanceToFinish(navigator: INavigator<*, *>): Double {
        var distanceToTarget = navigator.distanceToTarget
        val targetIndex = navigator.targetIndex
        if (navigator !is VRRouteNavigator) {
            return distanceToTarget
        }
        val route = navigator.route
        // count() - 1 is the index of the route's last point, so the sum runs to the finish.
        return distanceToTarget + route.stats.getLengthBetweenBlocking(targetIndex, route.count() - 1)
    }

    /**
     * Speed times the cosine of the bearing angle, in radians. Speed 2 at angle 0 gives 2, and at
     * π/2 gives about 0. Returns NaN when there is no user position or stats snapshot.
     */
    fun getVMG(navigator: INavigator<*, *>): Double {
        val userPos = NavigatorController.getInstance().userPos
        if (userPos == null) {
            return Double.NaN
        }
        val statsSnapshot = userPos.statsSnapshot
        return statsSnapshot?.let { it.speed * Math.cos(navigator.bearingAngle) } ?: Double.NaN
    }

    fun getNameEnd(
        navigatorProvider: NavigatorController,
        navigator: INavigator<*, *>
    ): String? {
        // A named route gives its own name; a null route falls through to the next target's name.
        if (navigator is VRRouteNavigator) {
            navigator.route?.let { return it.name }
        }
        return getNameNext(navigatorProvider, navigator)
    }

    fun getNameNext(
        navigatorProvider: NavigatorController,
        navigator: INavigator<*, *>
    ): String? {
        // With no target the result is null. Outside route navigation the name comes from the
        // target if it is a VRBaseObject.
        val target = navigator.target ?: return null
        val currentNaviObject = navigatorProvider.currentNaviObject
        if (currentNaviObject !is VRRoute || navigator !is VRRouteNavigator) {
            return (target as? VRBaseObject)?.name
        }
        val nextInterestingTarget = navigator.getNextInterestingTarget() as VRUserMarkerPoint?
        return nextInterestingTarget?.name
    }

    companion object {
        private val instance = VRNavigationStats()

        fun getInstance(): VRNavigationStats = instance
    }
}
