package com.normetia.viewranger.navigation

import android.content.Context

import com.normetia.viewranger.location.LocationStats

abstract class NavigationStats {

    /**
     * Calculate the estimated time to navigation end using the available data and specified navigation implementation
     *
     * @param navigator Navigator running
     * @param stats     Location statistics
     * @return time in milliseconds, 0 without heading data, -1 if it can't be estimated
     */
    fun getTimeToEnd(navigator: INavigator<*, *>, stats: LocationStats): Long {
        if (stats.snapshot == null) {
            return 0
        }
        val heading = stats.snapshot.heading
        if (heading.isNaN()) {
            return 0
        }
        val distance = navigator.distanceToFinish
        // Only the part of the velocity toward the target counts. heading is in degrees, while
        // bearingAngle is used as radians. At 60 degrees off, 2 m/s counts as 1 m/s.
        val factor = Math.cos(navigator.bearingAngle - Math.toRadians(heading))
        val v = stats.calculateAverageVelocity() * factor
        // Standing still or moving away gives v <= 0, and the result is -1.
        if (v > 0) {
            val time = distance / v
            if (time < 2.147483E9) {
                // Fractional seconds are dropped before the conversion to milliseconds: 1000 at
                // 1.5 gives 666 s, so 666000 ms.
                return time.toLong() * 1000
            }
        }
        return -1
    }

    /**
     * Calculate the estimated time to the most interesting point stored in the specified navigator state
     *
     * @param navigator Navigator running
     * @param stats     Location statistics
     * @return time in milliseconds, 0 without heading data, -1 if not navigating or it can't be estimated
     */
    fun getEstimatedTimeToInterestingTarget(context: Context, navigator: INavigator<*, *>, stats: LocationStats): Long {
        // When not navigating, -1 is returned before the heading is checked.
        if (!navigator.isNavigating) {
            return -1
        }
        if (stats.snapshot == null) {
            return 0
        }
        val heading = stats.snapshot.heading
        if (heading.isNaN()) {
            return 0
        }
        val factor = Math.cos(navigator.bearingAngle - Math.toRadians(heading))
        val v = stats.calculateAverageVelocity() * factor
        val distance = getDistanceToInterestingTarget(navigator)
        if (v > 0) {
            val time = distance / v
            if (time < 2.147483E9) {
                return time.toLong() * 1000
            }
        }
        return -1
    }

    abstract fun getDistanceToInterestingTarget(navigator: INavigator<*, *>): Double
}
