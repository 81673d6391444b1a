/*
 * Carries point-of-interest data between the API's JSON form and a local VRUserMarkerPoint. The
 * marker constructor builds the outgoing form. toUserMarkerPoint and updateUserMarkerPoint apply
 * incoming values to a marker. The arrival alarm distance travels inside metadata under
 * METADATA_ALARM_DISTANCE, and toSynchronizableInfo supplies the server id and version.
 */
package com.normetia.viewranger.network.api.models.poi

import com.normetia.viewranger.network.api.models.LatitudeLongitudePoint
import com.normetia.viewranger.overlay.VRUserMarkerPoint
import com.normetia.viewranger.sync.SynchronizableInfo
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class PoiApiModel {
    var id: Int? = null
    var location: LatitudeLongitudePoint? = null
    var name: String? = null
    var icon: String? = null
    var description: String? = null
    var versionNumber: Int? = null
    var visibleOnMap: Boolean = false
    var modifiedTime: Double? = null
    var metadata: JsonObject? = null

    constructor()

    constructor(poi: VRUserMarkerPoint) {
        if (poi.serverId != null) {
            // The marker keeps its server id as text, and it is parsed to an Int here.
            this.id = poi.serverId.toInt()
        }
        this.location = LatitudeLongitudePoint(poi.coordinate)
        this.name = poi.name
        // Both a null and an empty icon name fall back to the default icon.
        this.icon = if (poi.iconName.isNullOrEmpty()) "poi_yellowdefault" else poi.iconName
        this.description = poi.description
        this.versionNumber = poi.syncVersionNumber
        this.visibleOnMap = !poi.isHidden
        this.modifiedTime = (System.currentTimeMillis() - poi.syncModDate) / 1000.0
        // Only a positive alarm distance is sent; zero or less leaves metadata null.
        if (poi.arrivalAlarmDistance > 0) {
            if (this.metadata == null) {
                this.metadata = JsonObject()
            }
            this.metadata!!.add(METADATA_ALARM_DISTANCE, JsonPrimitive(poi.arrivalAlarmDistance))
        }
    }

    fun toSynchronizableInfo(): SynchronizableInfo {
        return SynchronizableInfo().apply {
            this.serverId = this@PoiApiModel.id.toString()
            // A missing version becomes 0.
            this.version = this@PoiApiModel.versionNumber ?: 0
        }
    }

    fun toUserMarkerPoint(): VRUserMarkerPoint? {
        // Without a location no marker is built.
        location ?: return null
        val userMarkerPoint = VRUserMarkerPoint()
        updateUserMarkerPoint(userMarkerPoint)
        return userMarkerPoint
    }

    /**
     * Null fields leave the marker unchanged, and name, icon and description are assigned only
     * when they differ. visibleOnMap is never null and is always applied, so its default of false
     * hides the marker.
     */
    fun updateUserMarkerPoint(marker: VRUserMarkerPoint) {
        location?.let {
            marker.setCoordinate(it.coordinate)
            marker.positionOriginalCountry = 17
            marker.setPositionOriginal(17, it.coordinate)
        }
        name?.let {
            if (it != marker.name) {
                marker.name = it
            }
        }
        icon?.let {
            if (it != marker.iconName) {
                marker.iconName = it
            }
        }
        description?.let {
            if (it != marker.description) {
                marker.description = this.description
            }
        }
        id?.let {
            marker.serverId = it.toString()
        }
        versionNumber?.let {
            marker.syncVersionNumber = it
        }
        marker.isHidden = !visibleOnMap
        metadata?.let { meta ->
            if (meta.has(METADATA_ALARM_DISTANCE)) {
                // Read as an Int from the metadata value.
                marker.arrivalAlarmDistance = meta.get(METADATA_ALARM_DISTANCE).asInt
            }
        }
    }

    companion object {
        const val METADATA_ALARM_DISTANCE = "alarmDistance"
    }
}
