/*
 * Holds a location update interval and a one-third minimum receive interval.
 */
package com.normetia.viewranger.location

class LocationProviderRequest(interval: Long) {
    val interval: Long? = interval
    private val minInterval: Long?
    val minRealTimeNanos: Long? = null
    var playServicesAllowed = true

    init {
        // Integer division: 10000 gives 3333.
        minInterval = interval / 3
    }

    fun getMinReceiveInterval(): Long? {
        return minInterval
    }
}
