/*
 * Synchronises the user's POIs (VRUserMarkerPoint) between local POIStorage and the PoiService API
 * by filling in the SyncManagerModule hooks. Read methods list server items and locally changed
 * items as SynchronizableInfo records carrying serverId, localId and version. Write methods either
 * apply server models locally or push local points to the server and store the returned id and
 * version. getAvailableItemsFromServer must run before loadFromServer, because loadFromServer only
 * searches the response cached in mServerPoisResponse. Every network call blocks the calling
 * thread through toBlocking().
 */
package com.normetia.viewranger.sync.poi

import com.normetia.viewranger.network.api.CacheService
import com.normetia.viewranger.network.api.PoiService
import com.normetia.viewranger.network.api.models.poi.GetPoiApiResponseModel
import com.normetia.viewranger.network.api.models.poi.PoiApiModel
import com.normetia.viewranger.overlay.VRBaseObject
import com.normetia.viewranger.overlay.VRUserMarkerPoint
import com.normetia.viewranger.overlay.storage.DeletedPOIs
import com.normetia.viewranger.overlay.storage.POIStorage
import com.normetia.viewranger.sync.SyncManagerModule
import com.normetia.viewranger.sync.SynchronizableInfo
import retrofit2.adapter.rxjava.HttpException

class POIsSyncModule : SyncManagerModule<VRUserMarkerPoint>() {
    /**
     * Last server response, read by loadFromServer; it is replaced only when a fetch returns
     * non-null, so a null fetch leaves the earlier one in place.
     */
    private var mServerPoisResponse: GetPoiApiResponseModel? = null

    override fun getAvailableItemsFromServer(): Collection<SynchronizableInfo> {
        val result = mutableListOf<SynchronizableInfo>()
        val svc = PoiService.getService()
        // NETWORK_ONLY asks CacheService for a fresh fetch, and first() blocks until it emits.
        val r = svc.getPoisAndDeletions(CacheService.CacheMode.NETWORK_ONLY)
                .toBlocking()
                .first()
        if (r != null) {
            mServerPoisResponse = r
            r.pois?.forEach { result += it.toSynchronizableInfo() }
            // Server deletions arrive only as ids, so each one becomes an info with just serverId
            // set and deleted true.
            r.deleted?.forEach {
                val sync = SynchronizableInfo()
                sync.serverId = it.toString()
                sync.deleted = true
                result += sync
            }
        }
        return result
    }

    override fun getLocallyModifiedItems(): Collection<SynchronizableInfo> {
        val modifiedItems = mutableListOf<VRBaseObject>()
        // Collects POIs carrying flag 1, then flag 32, then any without a server id, all into one
        // list.
        POIStorage.getInstance().loadPOIsWithFlag(1, true, modifiedItems)
        POIStorage.getInstance().loadPOIsWithFlag(32, true, modifiedItems)

        POIStorage.getInstance().loadPOIsWithoutServerId(modifiedItems)
        val result = mutableListOf<SynchronizableInfo>()
        modifiedItems.forEach { modifiedItem ->
            val localId = modifiedItem.poiid.toLong()
            // A POI can match more than one query; for example local id 7 found by both flag loads
            // is added once, on its first occurrence. Items that aren't VRUserMarkerPoint are
            // skipped.
            if (result.none { it.localId == localId }) {
                (modifiedItem as? VRUserMarkerPoint)?.let {
                    result += getSyncInfoFromPoi(it)
                }
            }
        }
        return result
    }

    override fun getLocalItemInfoByServerId(serverId: String): SynchronizableInfo? {
        return getLocalItemByServerId(serverId)?.let { getSyncInfoFromPoi(it) }
    }

    override fun getLocalItemByServerId(serverId: String?): VRUserMarkerPoint? {
        return POIStorage.getInstance().loadPoiByServerIdBlocking(serverId)
    }

    private fun getSyncInfoFromPoi(poi: VRUserMarkerPoint): SynchronizableInfo {
        val syncInfo = SynchronizableInfo()
        syncInfo.localId = poi.poiid.toLong()
        syncInfo.deleted = false
        syncInfo.serverId = poi.serverId
        syncInfo.version = poi.syncVersionNumber
        return syncInfo
    }

    override fun getLocalItem(localId: Long): VRUserMarkerPoint? {
        return POIStorage.getInstance().loadPoiBlocking(localId.toInt())
    }

    /**
     * A serverItem that isn't a PoiApiModel is ignored; otherwise the server fields are copied
     * onto the existing point, which is stamped synced now, has clearNew applied and is saved.
     */
    override fun replaceLocally(existingItem: VRUserMarkerPoint, serverItem: Any?) {
        (serverItem as? PoiApiModel)?.let { poi ->
            poi.updateUserMarkerPoint(existingItem)
            existingItem.setSynced(System.currentTimeMillis())
            existingItem.clearNew()
            POIStorage.getInstance().savePoiBlocking(existingItem)
        }
    }

    override fun createLocally(serverItem: Any?) {
        (serverItem as? PoiApiModel)?.let { poi ->
            poi.toUserMarkerPoint()?.let { derivedPoi ->
                derivedPoi.clearNew()
                derivedPoi.setSynced(System.currentTimeMillis())
                POIStorage.getInstance().savePoiBlocking(derivedPoi)
            }
        }
    }

    override fun deleteLocally(localId: Long) {
        POIStorage.getInstance().deleteBlocking(localId.toInt(), false)
    }

    override fun updateSyncStatusAfterServerUpload(item: VRUserMarkerPoint, info: SynchronizableInfo) {
        item.serverId = info.serverId
        item.syncVersionNumber = info.version
        item.setSynced(System.currentTimeMillis())
        POIStorage.getInstance().savePoiBlocking(item)
    }

    /**
     * Looks up a POI only in the cached list, comparing its numeric id as a string; returns null
     * before any fetch or when the id is absent.
     */
    override fun loadFromServer(serverId: String?): Any? {
        mServerPoisResponse?.pois?.let { pois ->
            return pois.find { it.id.toString() == serverId }
        }
        return null
    }

    /**
     * Returns the server id and version of the created POI, taking a missing versionNumber as 0.
     * HTTP 409 or 422 becomes ConflictException for the sync manager; any other failure, or a null
     * response, gives null.
     */
    override fun createOnServer(item: VRUserMarkerPoint): SynchronizableInfo? {
        val model = PoiApiModel(item)
        try {
            val serverResponse: PoiApiModel? = PoiService.getService().createNewPoi(model).toBlocking().first()
            serverResponse?.let {
                val info = SynchronizableInfo()
                info.serverId = it.id.toString()
                info.version = it.versionNumber ?: 0
                return info
            }
        } catch (t: Exception) {
            if (t is HttpException) {
                if (t.response()?.code() == 409 || t.response()?.code() == 422) {
                    throw ConflictException()
                }
            }
            t.printStackTrace()
        }
        return null
    }

    /**
     * Same response and error handling as createOnServer, but sends the point through
     * updateExistingPoi.
     */
    @Throws(SyncManagerModule.ConflictException::class)
    override fun replaceOnServer(item: VRUserMarkerPoint): SynchronizableInfo? {
        val model = PoiApiModel(item)
        try {
            val serverResponse: PoiApiModel? = PoiService.getService().updateExistingPoi(model).toBlocking().first()
            serverResponse?.let {
                val info = SynchronizableInfo()
                info.serverId = it.id.toString()
                info.version = it.versionNumber ?: 0
                return info
            }
        } catch (t: Exception) {
            if (t is HttpException) {
                if (t.response()?.code() == 409 || t.response()?.code() == 422) {
                    throw ConflictException()
                }
            }
            t.printStackTrace()
        }
        return null
    }

    /**
     * Deletes each queued server id on the server and drops it from DeletedPOIs only after the
     * call succeeds, so a failing id stays in the list.
     */
    override fun uploadLocallyDeleted() {
        val deleted = DeletedPOIs.getInstance().deleted
        deleted.forEach { serverId ->
            try {
                PoiService.getService().delete(serverId.toLong()).toBlocking().first()
                DeletedPOIs.getInstance().removeFromDatabase(serverId)
            } catch (e: Exception) {
            }
        }
    }
}
