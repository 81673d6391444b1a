/*
 * Syncs saved online map areas with the saved maps service through the shared SyncManagerModule
 * flow. The server id is the area id as a decimal string, and the version is the service's version
 * number. Every service and storage call blocks through toBlocking, so each step finishes before
 * the next begins. Only maps already stored locally are refreshed from the server.
 */
package com.normetia.viewranger.sync.savedRegion;

import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.SavedOnlineMapsService;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapsApiResponse;
import com.normetia.viewranger.sync.SyncManagerModule;
import com.normetia.viewranger.sync.SynchronizableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.adapter.rxjava.HttpException;

public class SavedOnlineMapsSyncModule extends SyncManagerModule<SavedOnlineMapInfo>
{
    @Override
    public Collection<SynchronizableInfo> getAvailableItemsFromServer() throws Exception
    {
        final SavedOnlineMapsApiResponse response;
        try
        {
            // NETWORK_ONLY tells the service to skip its cache. An empty stream gives null, which
            // makes sync return false.
            response = SavedOnlineMapsService.getService().getSavedOnlineMapsAndDeletions(CacheService.CacheMode.NETWORK_ONLY).toBlocking().firstOrDefault(null);
        }
        catch (Exception ex)
        {
            throw ex;
        }

        if (response == null)
        {
            return null;
        }

        final List<SavedOnlineMapApiModel> saved_online_maps = response.getSaved_online_maps();
        // Live maps come first and deletions after them; a missing list is skipped.
        List<SynchronizableInfo> result = new ArrayList<>(saved_online_maps != null ? saved_online_maps.size() : 0);
        if (saved_online_maps != null)
        {
            for (SavedOnlineMapApiModel onlineMap : saved_online_maps)
            {
                SynchronizableInfo info = new SynchronizableInfo();
                info.serverId = "" + onlineMap.getArea_id();
                info.version = onlineMap.getVersion_number();
                result.add(info);
            }
        }
        final List<Integer> deleted = response.getDeleted();
        if (deleted != null)
        {
            for (Integer areaId: deleted)
            {
                // A deletion entry carries only its id, and its version stays at the default 0
                // because sync never compares versions for deletions.
                SynchronizableInfo info = new SynchronizableInfo();
                info.serverId = "" + areaId;
                info.deleted = true;
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public boolean shouldDownload(SynchronizableInfo localInfo, SynchronizableInfo serverInfo)
    {
        if (localInfo == null)
        {
            // no local saved map for this server item, so it is not downloaded
            return false;
        }

        // With a local copy the base rule applies: local version 2 and server version 5 mean a
        // refresh.
        return super.shouldDownload(localInfo, serverInfo);
    }

    @Override
    protected Collection<SynchronizableInfo> getLocallyModifiedItems()
    {
        // first() needs the query to emit; an empty result throws, and sync then returns false.
        return SavedOnlineMaps.getInstance().getMapsNeedSyncToServer().toBlocking().first();
    }

    @Override
    protected void uploadLocallyDeleted() {
    }

    @Override
    protected SynchronizableInfo getLocalItemInfoByServerId(String serverId)
    {
        // firstOrDefault(null) turns no match into null, which sync reads as having no local copy.
        return SavedOnlineMaps.getInstance().getSynchronizableInfoByServerId(serverId).toBlocking().firstOrDefault(null);
    }

    @Override
    protected SavedOnlineMapInfo getLocalItemByServerId(String serverId)
    {
        return SavedOnlineMaps.getInstance().getByServerId(serverId).toBlocking().firstOrDefault(null);
    }

    @Override
    protected SavedOnlineMapInfo getLocalItem(long id)
    {
        // A null here makes sync skip the item during upload.
        return SavedOnlineMaps.getInstance().getById(id).toBlocking().firstOrDefault(null);
    }

    @Override
    protected void replaceLocally(SavedOnlineMapInfo localItem, Object serverItem)
    {
        // A null server item, which loadFromServer returns on any failure, leaves the local map
        // unchanged.
        SavedOnlineMapApiModel apiSavedMapLayer = (SavedOnlineMapApiModel) serverItem;
        if (apiSavedMapLayer == null)
        {
            return;
        }
        // The flag is cleared because the map now matches the server, including after conflict
        // resolution overwrites local edits.
        localItem.resetSyncLocallyModified();
        localItem.updateFromApiModel(apiSavedMapLayer);
        localItem.save(false);
    }

    @Override
    protected void createLocally(Object serverItem)
    {
        SavedOnlineMapApiModel apiSavedMapLayer = (SavedOnlineMapApiModel) serverItem;
        if (apiSavedMapLayer == null)
        {
            return;
        }
        SavedOnlineMapInfo savedOnlineMap = null;
        // onlineMap is null when no online map has this layer id, and it is still passed to the
        // constructor.
        OnlineMapInfo onlineMap = OnlineMaps.getOnlineMap(apiSavedMapLayer.getMap_layer_id()).toBlocking().firstOrDefault(null);
        savedOnlineMap = new SavedOnlineMapInfo(onlineMap, apiSavedMapLayer);
        savedOnlineMap.save(false);
    }

    @Override
    protected void deleteLocally(long localId)
    {
        SavedOnlineMaps.getInstance().delete(localId);
    }

    @Override
    protected SavedOnlineMapApiModel loadFromServer(String serverId)
    {
        try
        {
            // A parse error or a failed request lands in the catch and gives null.
            return SavedOnlineMapsService.getService().getSavedOnlineMap(Long.parseLong(serverId)).toBlocking().first();
        }
        catch (Exception ex)
        {
        }
        return null;
    }

    @Override
    protected void updateSyncStatusAfterServerUpload(SavedOnlineMapInfo map, SynchronizableInfo itemInfoVersions)
    {
        map.setServerId(itemInfoVersions.serverId);
        map.setSyncVersion(itemInfoVersions.version);
        map.resetSyncLocallyModified();
        // Blocks until the save emits, so the status is stored before the next item is handled.
        map.save(false).toBlocking().firstOrDefault(null);
    }

    @Override
    protected SynchronizableInfo createOnServer(SavedOnlineMapInfo item)
    {
        SavedOnlineMapApiModel apiSavedMapLayer = null;
        // Exceptions here are not caught in this method; they reach the outer catch in sync, which
        // stops the remaining uploads and returns false.
        apiSavedMapLayer = SavedOnlineMapsService.getService().createNewSavedOnlineMap(new SavedOnlineMapApiModel(item)).toBlocking().first();
        if (apiSavedMapLayer != null)
        {
            SynchronizableInfo info = new SynchronizableInfo();
            info.serverId = "" + apiSavedMapLayer.getArea_id();
            info.version = apiSavedMapLayer.getVersion_number();
            return info;
        }
        return null;
    }

    @Override
    protected SynchronizableInfo replaceOnServer(SavedOnlineMapInfo item) throws ConflictException
    {
        try
        {
            SavedOnlineMapApiModel apiSavedMapLayer = null;
            apiSavedMapLayer = SavedOnlineMapsService.getService().updateExistingSavedOnlineMap(new SavedOnlineMapApiModel(item)).toBlocking().first();
            // A reply counts only with an area id of 0 or more and a version above 0. A version of
            // 0, for example, returns null, and no sync status is stored.
            if (apiSavedMapLayer != null && apiSavedMapLayer.getArea_id() >= 0 && apiSavedMapLayer.getVersion_number() > 0)
            {
                SynchronizableInfo info = new SynchronizableInfo();
                info.serverId = "" + apiSavedMapLayer.getArea_id();
                info.version = apiSavedMapLayer.getVersion_number();
                return info;
            }
        }
        catch (Exception ex)
        {
            if (ex instanceof HttpException)
            {
                HttpException httpEx = (HttpException)ex;
                // HTTP 409 becomes ConflictException, so sync replaces the local map with the
                // server copy; any other failure is printed and returns null.
                if (httpEx.response().code() == 409)
                {
                    throw new ConflictException();
                }
            }
            ex.printStackTrace();
        }
        return null;
    }
}
