/*
 * Runs a two-way sync for one kind of item, with subclasses supplying the storage and server
 * calls. sync first uploads local deletions and takes a snapshot of the locally modified items.
 * When download is on, it then removes the items that the server marks deleted and fetches the
 * newer ones. Finally it uploads the snapshot, creating or replacing each item on the server. Ids
 * and versions pass between these steps as SynchronizableInfo records, and every Exception inside
 * sync is printed and turned into false.
 */
package com.normetia.viewranger.sync;

import java.util.Collection;
import java.util.LinkedList;

public abstract class SyncManagerModule<T extends ISynchronizable>
{
    /**
     * Thrown when the server refuses an upload; sync handles it item by item instead of failing.
     */
    public static class ConflictException extends Exception
    {
    }

    /**
     * Fetch the collection of items from server, with versions.
     */
    protected abstract Collection<SynchronizableInfo> getAvailableItemsFromServer() throws Exception;

    /**
     * Get collection of all locally modified items, to be synced.
     */
    protected abstract Collection<SynchronizableInfo> getLocallyModifiedItems();

    /**
     * Determine if the local item has a lower version i.e. should download from server.
     */
    protected boolean shouldDownload(SynchronizableInfo localInfo, SynchronizableInfo serverInfo)
    {
        if (localInfo == null)
        {
            return true;
        }

        // Strictly newer only: local 3 with server 4 downloads, but server 3 does not.
        return serverInfo.version > localInfo.version;
    }

    /**
     * Upload items deleted locally to the server.
     */
    protected abstract void uploadLocallyDeleted();

    /**
     * Upload a local item to the server, replacing an existing one or creating a new one.
     * @return versions of the uploaded item
     */
    protected abstract SynchronizableInfo replaceOnServer(T item) throws ConflictException;
    /**
     * Same contract as replaceOnServer, but for an item that has no server id yet.
     */
    protected abstract SynchronizableInfo createOnServer(T item) throws ConflictException;

    /**
     * Store the server id and version on the local item after it was uploaded.
     */
    protected abstract void updateSyncStatusAfterServerUpload(T item, SynchronizableInfo itemInfoVersions);

    protected abstract T         getLocalItemByServerId(String serverId);
    protected abstract SynchronizableInfo getLocalItemInfoByServerId(String serverId);
    protected abstract T         getLocalItem(long id);
    protected abstract void      deleteLocally(long localId);

    protected abstract Object    loadFromServer(String serverId);
    protected abstract void      replaceLocally(T item, Object serverItem);
    protected abstract void      createLocally(Object serverItem);

    /**
     * Returns false on a null server list or any exception; true otherwise, even if some items
     * were skipped or refused.
     */
    public synchronized boolean sync(boolean download) throws Exception
    {
        try
        {
            uploadLocallyDeleted();

            // Taken before the download, so items edited after this point wait for a later sync.
            final Collection<SynchronizableInfo> locallyModifiedItems = getLocallyModifiedItems();

            if (download)
            {
                final LinkedList<SynchronizableInfo> toDownload = new LinkedList<>();
                final Collection<SynchronizableInfo> itemVersions;
                try
                {
                    itemVersions = getAvailableItemsFromServer();
                }
                catch (Exception ex)
                {
                    throw ex;
                }

                // Local deletions were already uploaded when this returns false.
                if (itemVersions == null)
                {
                    return false;
                }

                for (SynchronizableInfo itemVersion : itemVersions)
                {
                    if (!itemVersion.deleted)
                    {
                        boolean hasLocalChanges = false;
                        for (SynchronizableInfo locallyModifiedItem : locallyModifiedItems)
                        {
                            if (locallyModifiedItem.serverId != null && locallyModifiedItem.serverId.equals(itemVersion.serverId))
                            {
                                hasLocalChanges = true;
                                break;
                            }
                        }

                        if (hasLocalChanges)
                        {
                            // local changes to an item that is also on the server are not handled here
                        }
                    }

                    // Also looked up for deleted entries, so a server deletion can remove the
                    // matching local item.
                    SynchronizableInfo localVersion = getLocalItemInfoByServerId(itemVersion.serverId);

                    if (itemVersion.deleted)
                    {
                        if (localVersion != null)
                        {
                            deleteLocally(localVersion.localId);
                        }
                        continue;
                    }

                    // Downloads are only queued here and run after the whole list has been
                    // scanned, so every deletion from the list happens first.
                    if (shouldDownload(localVersion, itemVersion))
                    {
                        toDownload.add(itemVersion);
                    }
                }

                for (SynchronizableInfo itemVersion : toDownload)
                {
                    downloadAndSave(itemVersion);
                }
            }

            // Works from the earlier snapshot; an item deleted since then reads as null and is
            // skipped.
            for (SynchronizableInfo itemInfoVersions : locallyModifiedItems)
            {
                final T item = getLocalItem(itemInfoVersions.localId);

                if (item == null)
                {
                    continue;
                }

                // Read before the upload so that the later re-read can tell whether the item
                // changed during it.
                final long modDate = item.getSyncModDate();

                SynchronizableInfo newVersions = null;

                if (itemInfoVersions.serverId == null)
                {
                    try
                    {
                        newVersions = createOnServer(item);
                    }
                    catch (ConflictException ex)
                    {
                        // The server refuses the new item. It stays unsent and is tried again next
                        // sync, while the remaining items are still uploaded.
                    }
                }
                else
                {
                    try
                    {
                        newVersions = replaceOnServer(item);
                    }
                    catch (ConflictException ex)
                    {
                        // The server copy replaces the local item and newVersions stays null, so
                        // no sync status is stored.
                        downloadAndSaveForConflictResolution(itemInfoVersions);
                    }
                }

                if (newVersions != null)
                {
                    // A newly created item always gets its server id stored, because without one
                    // the next sync would create it again. An existing item gets the new status
                    // only if its mod date is unchanged.
                    T freshItem = getLocalItem(itemInfoVersions.localId);

                    // skip items that were changed locally while uploading
                    if (itemInfoVersions.serverId == null || (freshItem != null && freshItem.getSyncModDate() == modDate))
                    {
                        updateSyncStatusAfterServerUpload(item, newVersions);
                    }
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            // Every Exception from the steps above ends here and becomes a false result.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Creates the item when no local copy has this server id. Otherwise it replaces the local copy
     * unless that copy reports local edits, which are left for the upload phase.
     */
    private void downloadAndSave(SynchronizableInfo itemInfoVersions)
    {
        final Object serverItem = loadFromServer(itemInfoVersions.serverId);
        final T localItem = getLocalItemByServerId(itemInfoVersions.serverId);

        if (localItem == null)
        {
            createLocally(serverItem);
        }
        else
        {
            if (localItem.isSyncLocallyModified())
            {
                // user has made changes while it was syncing
                return;
            }
            replaceLocally(localItem, serverItem);
        }

    }

    /**
     * Unlike downloadAndSave, this overwrites the item even when it has local edits, so the server
     * copy wins. It does nothing when no local item matches.
     */
    private void downloadAndSaveForConflictResolution(SynchronizableInfo itemInfoVersions)
    {
        final Object serverItem = loadFromServer(itemInfoVersions.serverId);
        final T localItem = getLocalItemByServerId(itemInfoVersions.serverId);
        if (localItem == null)
        {
            return;
        }
        replaceLocally(localItem, serverItem);

    }
}
