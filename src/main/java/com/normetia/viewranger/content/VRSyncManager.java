/*
 * Runs a two-way sync of the user's routes and tracks with a sync server, and also adds map
 * license keys and buddies from the same server reply. doSync first sends a start request, then
 * holds wake and Wi-Fi locks while it works through the reply. It compares the server's modified
 * times with local ones, downloads or uploads each item through the per-item helpers, and builds a
 * message for the user with the counts of what changed. Each helper returns null on success or
 * error text for the user, and holds the shared syncLock for its whole request and local save. A
 * lazily built UTC date format, also shared, turns sync timestamps into text and back.
 */
package com.normetia.viewranger.content;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpSyncService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.tasks.MediaTagDownloadTask;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rx.functions.Action1;

/**
 * All members are static, so callers share the lock and the cached date format across threads and
 * across sync runs.
 */
public class VRSyncManager
{
    /**
     * Built on the first call to getSyncDateFormat and then reused by both parseSyncTimestamp and
     * formatSyncTimestamp.
     */
    private static SimpleDateFormat syncFormat;
    /**
     * Each of uploadTrack, downloadTrack, uploadRoute and downloadRoute holds this monitor from
     * the moment it sends its request until the local save is done, so at most one such per-item
     * transfer runs at a time. doSync itself does not hold it; it only takes it item by item
     * through those helpers.
     */
    private static Object syncLock = new Object();

    /**
     * Flags read by doSync. With the field defaults, a sync uploads tracks and their media and
     * does nothing else.
     */
    public static class SyncOptions
    {
        public boolean downloadSettings = false;        // download account settings
        public boolean tracksDownload = false;          // sync tracks from server
        public boolean tracksUpload = true;             // sync tracks to server
        public boolean uploadRoutes = false;            // upload created routes to server
        /**
         * Passed to makeStartSyncRequest, so the server can answer relative to the previous sync;
         * defaultOptions reads it from AppSettings.
         */
        public long lastSyncTime = 0;
        
        /**
         * When true, doSync stores the server's timestamp once a run finishes with fewer than five
         * errors and was not cancelled.
         */
        public boolean saveSyncTime = true;
        /**
         * When set, the route and track sections are skipped entirely. The buddy section is still
         * entered, but buddies are only added if downloadSettings is also true.
         */
        public boolean downloadAccountSettingsOnly = false;
        /**
         * doSync reads no media-download flag itself; the whole options object is handed to
         * makeStartSyncRequest.
         */
        public boolean downloadMedia = false;
        /**
         * Passed to uploadTrack as its uploadPhotos argument for each track uploaded during
         * doSync.
         */
        public boolean uploadMedia = true;

        /** After signing in: fetch the account settings only, no routes, tracks or media. */
        public void setForProfileInfoSync()
        {
            downloadSettings = true;
            downloadAccountSettingsOnly = true;
            tracksDownload = false;
            tracksUpload = false;
            uploadRoutes = false;
            downloadMedia = false;
            uploadMedia = false;
        }
    }

    /**
     * doSync calls updateSyncProgress before each route or track it handles, and polls isCancelled
     * before each item, before the track section and before saving the sync time.
     */
    public interface SyncProgressListener
    {
        // name is the user friendly item name
        void updateSyncProgress(String sectionName, String itemName, int progress, int total);

        boolean isCancelled();
    }

    /**
     * Three flags come from UserSettings. tracksUpload keeps its default of true, so the argument
     * passed to getLastServerSyncTime is always true here.
     */
    public static SyncOptions defaultOptions()
    {
        SyncOptions result = new SyncOptions();
        result.downloadSettings = UserSettings.getInstance().syncDownloadSettings();
        result.tracksDownload = UserSettings.getInstance().syncDownloadTracks();
        result.uploadRoutes = UserSettings.getInstance().syncUploadRoutes();
        result.lastSyncTime = AppSettings.getInstance().getLastServerSyncTime(result.tracksDownload || result.tracksUpload);
        return result;
    }
    
    // returns user friendly result message.
    public static String doSync(Context context, HttpSyncService syncService, BuddyManager buddyManager, SyncProgressListener progressListener)
    {
        // A null options value makes the full overload fall back to defaultOptions.
        return doSync(context, syncService, buddyManager, progressListener, null);
    }
    
    /**
     * Returns the message to show the user: the server's error text, a generic communication
     * failure, an aborted message, or a summary listing the counts. Routes are handled first, then
     * tracks, then buddies. Five counted errors stop every later loop and turn the result into the
     * aborted message.
     */
    public static String doSync(Context context, HttpSyncService syncService, BuddyManager buddyManager, SyncProgressListener progressListener, SyncOptions options)
    {
        SyncOptions syncOptions;
        
        String result = null;

        if (options == null)
        {
            syncOptions = defaultOptions();
        }
        else
        {
            syncOptions = options;
        }

        int uploadedTrackCount = 0;
        int downloadedTrackCount = 0;
        int uploadedRouteCount = 0;
        int downloadedRouteCount = 0;
        int errorCount = 0;

        VRTrack recordTrack = null;
        VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();

        // The start request is sent before the locks are taken; its future is only resolved inside
        // the try block below.
        Future<VRWebServiceResponse> futureResponse = syncService.makeStartSyncRequest(syncOptions.lastSyncTime, syncOptions);

        // ensure that the download will not be blocked by screen dimming etc:
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The locks are taken before the try block, so the finally block releases them on every
        // path, including the early return of the server's error text.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncWakeLock");
        wakeLock.acquire();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi in its high-performance mode while the device may otherwise power it down
        // during a long transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyncWifiLock");
        wifiLock.acquire();

        try
        {
            // Blocks until the start reply arrives. An interrupt or a failure inside the request
            // is caught below and mapped to the generic communication-failure text.
            VRWebServiceResponse response = futureResponse.get();

            // The reply must carry the type code expected for a start-sync answer; a null reply or
            // any other type gives the communication-failure message.
            if ((response != null) && (response.getResponseType() == 22))
            {
                if (response.isError())
                {
                    result = response.getErrorText();
                    if (result == null)
                        result = VRApplication.getAppContext().getString(R.string.error_internet_communication_failed);
                    return result;
                }

                // get the sync server timestamp, to ensure local timestamps do not mess up the sync:
                long syncServerTimestamp = response.getSyncServerTimestamp();
                long localTimestamp = System.currentTimeMillis();
                // The offset moves server times onto the local clock. For example, if the local
                // time is 1,000,000 and the server time is 998,000, the offset is 2,000, and each
                // remote modified time gets 2,000 added before it is compared with a local time.
                long serverOffsetMillis = localTimestamp - syncServerTimestamp;
                
                // License keys are added before any route or track work, so they are kept even if
                // the later sections stop on errors.
                String[] mapKeys = response.getMapLicenseKeys();
                if (mapKeys != null)
                {
                    for (int i = 0; i < mapKeys.length; i++)
                    {
                        VRLicenseManager.getInstance().addLicenseKey(mapKeys[i]);
                    }
                }
                
                // ROUTES:
                Set<VRBaseObject> routes = VRObjectEditor.getObjects(null, true, false, false, false);
                // Maps each server id to its remote modified time. Matched entries are removed as
                // they are handled, so after the local loop only routes that exist just on the
                // server remain.
                Map<String, Long> routeTimes = response.getSyncRouteTimes();
                Iterator<VRBaseObject> baseRouteIterator = null;
                if (routes != null)
                {
                    baseRouteIterator = routes.iterator();
                }

                String itemName = null;
                int itemCount = 0;
                int itemsProcessed = 0;

                // The remote-only route downloads further down sit inside this block too, so they
                // are also skipped when the local route set is null.
                if ((baseRouteIterator != null) && !syncOptions.downloadAccountSettingsOnly)
                {
                    itemName = VRStringTable.loadResourceString(R.string.sync_routes_title);
                    // The total counts both sides. For example, 3 local routes and 4 remote
                    // entries give 7, even when some of them are the same route.
                    itemCount = (routes != null ? routes.size() : 0) + (routeTimes != null ? routeTimes.size() : 0);

                    // Stops once five errors have been counted, across all sections, or when the
                    // listener reports a cancel.
                    while (baseRouteIterator.hasNext() && (errorCount < 5))
                    {
                        if (progressListener != null)
                        {
                            if (progressListener.isCancelled())
                                break;
                        }

                        VRRoute route = (VRRoute) baseRouteIterator.next();
                        if (progressListener != null)
                            progressListener.updateSyncProgress(itemName, route.getName(), itemsProcessed, itemCount);

                        // A local route that matches a remote entry is counted twice, once here
                        // and once below, because it uses up one remote entry of the total.
                        itemsProcessed++;

                        String serverId = route.getServerId();

                        boolean routeUpdated = false;
                        
                        // sync state exists on the server:
                        if ((routeTimes != null) && (serverId != null) && routeTimes.containsKey(serverId))
                        {                       
                            long remoteLastModifiedTime = routeTimes.get(serverId);
                            
                            // add offset between server time and local time.        
                            remoteLastModifiedTime += serverOffsetMillis;

                            itemsProcessed++;

                            // fetch remote version if this version is newer or not yet synced:
                            if ((remoteLastModifiedTime - route.getLastModifiedTime()) > 10000) 
                            {
                                routeUpdated = true;

                                // Passes the local route so downloadRoute merges into it rather
                                // than adding a copy; hidden is false.
                                String errorMessage = downloadRoute(syncService, serverId, route, localTimestamp, false);
                                if (errorMessage == null)
                                    downloadedRouteCount++;
                                else if (!errorMessage.equals("Route Not Added, out of bounds."))  // out of bounds is not counted as an error
                                    errorCount++;
                            }

                            // remove this item as it has now been handled:
                            routeTimes.remove(serverId);
                        }

                        // process local routes to upload:
                        if (!routeUpdated)
                        {
                            if (syncOptions.uploadRoutes)
                            {
                                // Uploads only routes that are not new and not system POIs, and
                                // that either need sync or have never been synced, shown by a
                                // modified time of 0.
                                if (!route.isNew() && !route.getSystemPoiFlag() && (route.needsSync() || (route.getLastModifiedTime() == 0)))
                                {
                                    // only do upload for routes with data:
                                    if (route.count() > 0)
                                    {
                                        String errorMessage = uploadRoute(syncService, route, localTimestamp);
                                        if (errorMessage == null)
                                            uploadedRouteCount++;
                                        else
                                            errorCount++;
                                    }
                                }
                            }
                        }
                    }

                    // process remaining route items from remote version:
                    if (routeTimes != null)
                    {
                        Iterator<String> remoteRouteIterator = routeTimes.keySet().iterator();
                        // More than five remote-only routes makes each of them download as hidden.
                        // For example, six remaining entries gives hidden routes, while five gives
                        // visible ones.
                        boolean multipleItems = (routeTimes.size() > 5);
                        while (remoteRouteIterator.hasNext() && (errorCount < 5))
                        {
                            if (progressListener != null)
                            {
                                if (progressListener.isCancelled())
                                    break;
                            }

                            String serverId = remoteRouteIterator.next();
                            if (progressListener != null)
                                progressListener.updateSyncProgress(itemName, serverId, itemsProcessed, itemCount);

                            long remoteLastModifiedTime = routeTimes.get(serverId);
                            itemsProcessed++;
                            // With a null route, downloadRoute first looks up a local route by
                            // server id and adds a new one only if none is found.
                            String errorMessage = downloadRoute(syncService, serverId, null, localTimestamp, multipleItems);
                            
                            if (errorMessage == null)
                                downloadedRouteCount++;
                            else if (!errorMessage.equals("Route Not Added, out of bounds.")) // out of bounds is not counted as an error
                                errorCount++;
                        }
                    }
                }
                
                // TRACKS:
                boolean syncTracks = syncOptions.tracksDownload || syncOptions.tracksUpload;
                if (syncTracks)
                {
                    if ((errorCount < 5) && !syncOptions.downloadAccountSettingsOnly)
                    {
                        if (progressListener == null || !progressListener.isCancelled())
                        {
                            // The record track is added to this set so it can be uploaded, even
                            // though it is never downloaded.
                            Set<VRBaseObject> tracks = VRObjectEditor.getObjects(null, false, true, false, false);

                            if (recordTrackController != null)
                                recordTrack = recordTrackController.getRecordTrack();
                            if (recordTrack != null)
                            {
                                // include the track currently being recorded:
                                tracks.add(recordTrack);
                            }

                            // Same layout as routeTimes: server id to remote modified time, with
                            // entries dropped as they are matched.
                            Map<String, Long> trackTimes = response.getSyncTrackTimes();
                            
                            if (tracks != null)
                            {
                                Iterator<VRBaseObject> trackIter = tracks.iterator();
                                itemName = VRStringTable.loadResourceString(R.string.sync_tracks_title);
                                itemCount = (tracks != null ? tracks.size() : 0) + (trackTimes != null ? trackTimes.size() : 0);
                                // The progress counter starts again for the track section, and
                                // itemName now names the tracks section for the remote-only loop
                                // as well.
                                itemsProcessed = 0;
    
                                while (trackIter.hasNext() && (errorCount < 5))
                                {
                                    if (progressListener != null)
                                    {
                                        if (progressListener.isCancelled())
                                            break;
                                    }
                                    
                                    VRTrack track = (VRTrack) trackIter.next();

                                    if (progressListener != null)
                                        progressListener.updateSyncProgress(itemName, track.getName(), itemsProcessed, itemCount);
                                    itemsProcessed++;

                                    String serverId = track.getServerId();

                                    boolean trackUpdated = false;
                                    
                                    // should not download record track:
                                    if (track != recordTrack) 
                                    {
                                        if ((trackTimes != null) && (serverId != null) && trackTimes.containsKey(serverId))
                                        {
                                            long remoteLastModifiedTime = trackTimes.get(serverId);
                                            
                                            // add offset between server time and local time.        
                                            remoteLastModifiedTime += serverOffsetMillis;
                                            
                                            itemsProcessed++;
                                            // When downloads are off, a matched entry is still
                                            // removed below, so the remote-only loop never fetches
                                            // it either.
                                            if (syncOptions.tracksDownload)
                                            {
                                                // fetch remote version if this version is newer or not yet synced:
                                                if ((remoteLastModifiedTime - track.getLastModifiedTime()) > 10000) 
                                                {
                                                    trackUpdated = true;
                                                    // Tracks are always downloaded with hidden set to
                                                    // true, unlike routes.
                                                    String errorMessage = downloadTrack(syncService, serverId, track, localTimestamp, true);
                                                    if (errorMessage == null)
                                                        downloadedTrackCount++;
                                                    else if (!errorMessage.equals("Track Not Added, out of bounds.")) // out of bounds is not counted as an error
                                                        errorCount++;
                                                }
                                            }

                                            // remove this item as it has now been handled:
                                            trackTimes.remove(serverId);
                                        }
                                    }
                                    else
                                    {
                                        // Dropping the record track's entry stops the remote-only
                                        // loop from adding the server copy as a separate new
                                        // track.
                                        if (serverId != null && trackTimes != null && trackTimes.containsKey(serverId))
                                        {
                                            // the record track is not downloaded, so drop its remote entry:
                                            trackTimes.remove(serverId);
                                        }
                                    }

                                    // process local tracks to upload:
                                    if (!trackUpdated && !track.isEmpty())
                                    {
                                        // Only upload tracks which are 1) needing to be synced or 2) have not yet been synced (i.e. no server timestamp or serverId)
                                        if (track.needsSync() || (track.getLastModifiedTime() == 0) || (track.getServerId() == null) || (track.getServerId().length() <= 0))
                                        {
                                            // Uses the shared start time localTimestamp, so every
                                            // item synced in one run is stamped with the same
                                            // time.
                                            final String errorText = uploadTrack(syncService, track, localTimestamp, false, syncOptions.uploadMedia);
                                            if (errorText != null)
                                                errorCount ++;
                                            else
                                                uploadedTrackCount++;
                                        }
                                    }
                                }
                            }
    
                            // process remaining track items from remote version:
                            if (syncOptions.tracksDownload && (trackTimes != null))
                            {
                                Iterator<String> remoteTrackIterator = trackTimes.keySet().iterator();
                                while (remoteTrackIterator.hasNext() && (errorCount < 5))
                                {
                                    if (progressListener != null)
                                    {
                                        if (progressListener.isCancelled())
                                            break;
                                    }
                                    
                                    String serverId = remoteTrackIterator.next();
                                    if (progressListener != null)
                                        progressListener.updateSyncProgress(itemName, serverId, itemsProcessed, itemCount);
                                    itemsProcessed++;
    
                                    long remoteLastModifiedTime = trackTimes.get(serverId);
                                    // A null track makes downloadTrack look one up by server id
                                    // before it decides whether to merge or add.
                                    String errorMessage = downloadTrack(syncService, serverId, null, localTimestamp, true);
                                    if (errorMessage == null)
                                        downloadedTrackCount++;
                                    else if (!errorMessage.equals("Track Not Added, out of bounds.")) // out of bounds is not counted as an error
                                        errorCount++;
                                }
                            }
                        }
                    }
                }

                // BUDDIES:
                if ((errorCount < 5) && (syncOptions.downloadSettings || syncOptions.downloadAccountSettingsOnly))
                {
                    if (syncOptions.downloadSettings && response.hasSyncBuddys())
                    {
                        Vector<String> list = response.getSyncBuddyNames();
                        for (int n = 0; n < list.size(); ++n)
                        {
                            String name = list.elementAt(n);
                            
                            String pin = response.getSyncBuddyPin(name);
                            buddyManager.syncAddBuddy(name, pin);
                        }
                    }
                }

                // Five or more errors replaces the whole summary with the aborted message.
                if (errorCount < 5)
                {
                    // only save the sync time if the sync was not cancelled:
                    if (syncOptions.saveSyncTime && ((progressListener == null || !progressListener.isCancelled())))
                    {
                        AppSettings.getInstance().setLastServerSyncTime(syncServerTimestamp, syncOptions.tracksUpload || syncOptions.tracksDownload);
                    }

                    // The completion line is left out when the run was cancelled, so a cancelled
                    // summary starts with a newline before its counts.
                    StringBuffer errorBuffer = new StringBuffer();
                    if ((progressListener == null || !progressListener.isCancelled()))
                        errorBuffer.append(VRApplication.getAppContext().getString(R.string.prefs_sync_complete_popup));
                    if (uploadedRouteCount > 0)
                    {
                        errorBuffer.append("\n");
                        // The string resource holds a %N marker that is replaced by the count. For
                        // example, 2 uploaded routes puts 2 in place of %N.
                        errorBuffer.append(VRApplication.getAppContext().getString(R.string.prefs_sync_complete_popup_uploaded_routes).replace("%N", Integer.toString(uploadedRouteCount)));
                    }
                    if (downloadedRouteCount > 0)
                    {
                        errorBuffer.append("\n");
                        errorBuffer.append(VRApplication.getAppContext().getString(R.string.prefs_sync_complete_popup_downloaded_routes).replace("%N", Integer.toString(downloadedRouteCount)));
                    }
                    if (uploadedTrackCount > 0)
                    {
                        errorBuffer.append("\n");
                        errorBuffer.append(VRApplication.getAppContext().getString(R.string.prefs_sync_complete_popup_uploaded_tracks).replace("%N", Integer.toString(uploadedTrackCount)));
                    }
                    if (downloadedTrackCount > 0)
                    {
                        errorBuffer.append("\n");
                        errorBuffer.append(VRApplication.getAppContext().getString(R.string.prefs_sync_complete_popup_downloaded_tracks).replace("%N", Integer.toString(downloadedTrackCount)));
                    }
                    if (errorCount > 0)
                    {
                        String errorText = VRApplication.getAppContext().getString(R.string.prefs_sync_errors);
                        errorText = errorText.replace("%N", Integer.toString(errorCount));
                        errorBuffer.append("\n");
                        errorBuffer.append(errorText);
                    }

                    result = errorBuffer.toString();
                }
                else
                {
                    // Reached when five or more errors were counted, even if some items synced
                    // before the limit.
                    result = VRApplication.getAppContext().getString(R.string.prefs_sync_aborted);
                }

            } else
            {
                result = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
            }
        } 
        catch (InterruptedException e)
        {
            result = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
            VRDebug.logWarning("Start Sync Interrupted: " + e.toString());
        } 
        catch (ExecutionException e)
        {
            result = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
            VRDebug.logWarning("Start Sync exception: " + e.toString());
        }
        finally
        {
            // Released in the same finally block for every outcome, matching the acquires made
            // before the try.
            wakeLock.release();
            wifiLock.release();
        }

        return result;
    }

    // returns user friendly error if failed, or null if OK:
    public static String uploadTrack(HttpSyncService syncService, VRTrack track, boolean forceFullTrack)
    {
        return uploadTrack(syncService, track, System.currentTimeMillis(), forceFullTrack, true);
    }
    
    public static String uploadTrack(HttpSyncService syncService, VRTrack track, boolean forceFullTrack, boolean uploadPhotos)
    {
        return uploadTrack(syncService, track, System.currentTimeMillis(), forceFullTrack, uploadPhotos);
    }
    
    /**
     * Checks on the track run before the lock and return plain English text rather than a string
     * resource. The rest runs under syncLock: it sends the upload, stores the server id, marks the
     * track synced, saves it, and may queue a photo upload.
     */
    public static String uploadTrack(HttpSyncService syncService, VRTrack track, long syncTimeMillis, boolean forceFullTrack, boolean uploadPhotos)
    {
        if (track == null)
            return "track is null";
        if (track.getPOIID() == 0 && !track.isRecordingTrackFlag())
            return "track has id 0 but isn't recording";
        if (track.getPointsFileMissing())
            return "Track file does not exists.";

        String errorMessage = null;
        
        synchronized (syncLock)
        {
            try
            {
                // forceFullTrack is passed straight to the service request builder.
                Future<VRWebServiceResponse> futureResponse = syncService.makeSyncTrackUploadRequest(track, forceFullTrack);

                VRWebServiceResponse response = null;

                if (futureResponse != null)
                {
                    response = futureResponse.get();
                }

                // The reply must carry the type code for a track-upload answer; when the error
                // text is null, the generic communication message is used instead.
                if ((response != null) && (response.getResponseType() == 24))
                {
                    if (response.isError())
                    {
                        if (response.getErrorText() != null)
                        {
                            int i = response.getErrorText().length();
                        }

                        errorMessage = response.getErrorText();
                        if (errorMessage == null)
                            errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    }
                    else
                    {
                        // The local track takes the id the server assigned, so later syncs match
                        // it through the times map in doSync.
                        if (response.getSyncTrackId() != null)
                        {
                            // Update the local version with the synced data:
                            track.setTrackServerId(response.getSyncTrackId());
                            
                            // keep the association with the followed route on the server:
                            String followedRouteId = track.getRouteServerId(true).toBlocking().first();
                            if (followedRouteId != null)
                            {
                                // The link to the followed route is sent asynchronously; its
                                // outcome never changes the value this method returns.
                                TracksService.getService().trackFollowedRoute(response.getSyncTrackId(), followedRouteId).subscribe(new Action1<Void>() {
                                    @Override 
                                    public void call(Void resp) {
                                        // success
                                    }
                                }, new Action1<Throwable>() {
                                    @Override 
                                    public void call(Throwable t) {
                                        // failed
                                        t.printStackTrace();
                                    }
                                });
                            }
                        }

                        // The sync time is stamped before saving, so the saved copy no longer
                        // needs a sync.
                        track.setSynced(syncTimeMillis);
                        VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
                        // The track being recorded is saved through its controller; any other
                        // track is written through TrackStorage and waits for the write to finish.
                        if (VRRecordTrackControllerKeeper.isRecordTrack(track) && recordTrackController != null)
                        {
                            recordTrackController.saveTrack();
                        }
                        else
                        {
                            TrackStorage.getInstance().saveBlocking(track);
                        }
                        
                        if (uploadPhotos)
                        {
                            // Photos are queued after the save, using the track's local POIID, and
                            // are set to be retried on a schedule if they fail.
                            TrackPhotosUploader.getInstance().uploadPhotos(VRApplication.getAppContext(), track.getPOIID(), true).setScheduleInCaseOfError(true);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Interrupted during track upload: " + VRDebug.getStackTraceString(e));
            }
            catch (ExecutionException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Exception during track upload: " + VRDebug.getStackTraceString(e));
            }
                
        }
        
        return errorMessage;
    }

    /**
     * Stamps the downloaded data with the current time.
     */
    public static String downloadTrack(HttpSyncService syncService, String serverId, VRTrack track, boolean hidden)
    {
        return downloadTrack(syncService, serverId, track, System.currentTimeMillis(), hidden);
    }

    /**
     * Under syncLock: finds the local track for serverId, fetches the server copy and either
     * overwrites the local track or adds each downloaded track as a new object. Returns null on
     * success or text for the user.
     */
    public static String downloadTrack(HttpSyncService syncService, String serverId, VRTrack track, long syncTimeMillis, boolean hidden)
    {
        String errorMessage = null;
        synchronized (syncLock)
        {
            VRRecordTrackController recordTrackController;
            recordTrackController = VRRecordTrackControllerKeeper.getInstance();
            
            try
            {
                // The given track is kept only when it has no server id or its id matches. For
                // example, a track with id "a" asked to fetch "b" is swapped for the track found
                // under "b", which may be null.
                if ((track == null) || ((track.getServerId() != null) && !track.getServerId().equals(serverId)))
                {
                    // the track reference may be out of date - try and use the server ID to make sure
                    track = VRObjectEditor.getTrackForServerId(serverId);
                }

                Future<VRWebServiceResponse> futureResponse = syncService.makeSyncTrackDownloadRequest(serverId);
                VRWebServiceResponse response = futureResponse.get();

                // The reply must carry the type code for a track-download answer.
                if ((response != null) && (response.getResponseType() == 30))
                {
                    if (response.isError())
                    {
                        if (response.getErrorText() != null)
                        {
                            int i = response.getErrorText().length();
                        }

                        errorMessage = response.getErrorText();
                        if (errorMessage == null)
                            errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    }
                    else
                    {
                        List<VRTrack> tracks = response.getDownloadedSyncTracks();

                        if ((tracks != null))
                        {
                            for (int i = 0; i < tracks.size(); i++)
                            {
                                VRTrack newTrack = tracks.get(i);
                                if (track != null)
                                {
                                    // An existing track is overwritten only when a record-track
                                    // controller exists and this is not the track being recorded;
                                    // otherwise the downloaded copy is dropped.
                                    if (recordTrackController != null && track != recordTrackController.getRecordTrack())
                                    {
                                        if (track.getGridPositionCoordType() != 17)
                                            newTrack.setGridPositionCoordType(track.getGridPositionCoordType());
                                        // Runtime flags are reset before the name and points are
                                        // replaced, and the points are marked to be written again
                                        // before the blocking save.
                                        track.initialiseRuntimeFlags();
                                        track.setName(newTrack.getName());
                                        track.replaceAllPoints(newTrack.getPoints());
                                        track.setPointsNeedResave();
                                        // Marks the overwritten track as matching the server as of
                                        // the sync time.
                                        track.setNew(syncTimeMillis);
                                        TrackStorage.getInstance().saveBlocking(track);
                                    }
                                } 
                                else
                                {
                                    // A track with no local match is marked with the sync time and
                                    // added; doSync always asks for it to be hidden.
                                    if (hidden)
                                        newTrack.setHidden(true);
                                    newTrack.setNew(syncTimeMillis);
                                    VRObjectEditor.addObject(newTrack);
                                }
                            }
                        }
                    }
                }
            } 
            catch (InterruptedException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Interrupted during track download: " + VRDebug.getStackTraceString(e));
            } 
            catch (ExecutionException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Exception during track download: " + VRDebug.getStackTraceString(e));
            }
        }

        return errorMessage;
    }

    // returns user friendly error if failed, or null if OK:
    public static String uploadRoute(HttpSyncService syncService, VRRoute route)
    {
        // Stamps the route with the current time.
        return uploadRoute(syncService, route, System.currentTimeMillis());
    }

    /**
     * Under syncLock: uploads the route, stores the server's id on it, marks it synced, saves it,
     * and clears any cached copy held by RoutesService.
     */
    public static String uploadRoute(HttpSyncService syncService, VRRoute route, long syncTimeMillis)
    {
        String errorMessage = null;
        
        synchronized (syncLock)
        {
            try
            {
                Future<VRWebServiceResponse> futureResponse = syncService.makeSyncRouteUploadRequest(route);
                VRWebServiceResponse response = futureResponse.get();

                // The reply must carry the type code for a route-upload answer; a null error text
                // becomes the generic communication message.
                if ((response != null) && (response.getResponseType() == 25))
                {
                    if (response.isError())
                    {
                        if (response.getErrorText() != null)
                        {
                            int i = response.getErrorText().length();
                        }

                        errorMessage = response.getErrorText();
                        if (errorMessage == null)
                            errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    }
                    else
                    {
                        // Update the local version with the synced data:
                        if (response.getSyncRouteId() != null)
                            route.setRouteId(response.getSyncRouteId());

                        route.setSynced(syncTimeMillis);
                        VRObjectPersistenceController.getObjectPersistenceController().saveRoute(route);

                        // The cache is cleared after saving, so a later read through RoutesService
                        // loads the uploaded version.
                        if (route.getServerId() != null)
                            RoutesService.getService().invalidateRouteCache(route.getServerId());
                    }
                }
            } 
            catch (InterruptedException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Interrupted during route upload: " + VRDebug.getStackTraceString(e));
            }
            catch (ExecutionException e)
            {
                VRDebug.logWarning("Exception during route upload: " + VRDebug.getStackTraceString(e));
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
            }
        }
        
        return errorMessage;
    }

    public static String downloadRoute(HttpSyncService syncService, String serverId, boolean hidden)
    {
        // With no local route given, the implementation looks one up by serverId.
        return downloadRoute(syncService, serverId, null, System.currentTimeMillis(), hidden);
    }

    public static String downloadRoute(HttpSyncService syncService, String serverId, VRRoute route, boolean hidden)
    {
        return downloadRoute(syncService, serverId, route, System.currentTimeMillis(), hidden);
    }
    
    /**
     * Under syncLock: fetches the server copy of a route and merges it into the matching local
     * route, or adds it as a new object if there is none. Either way the route cache for the
     * downloaded route is cleared.
     */
    private static String downloadRoute(HttpSyncService syncService, String serverId, VRRoute route, long syncTimeMillis, boolean hidden)
    {
        String errorMessage = null;
        
        synchronized (syncLock)
        {
            try
            {
                // Same lookup rule as downloadTrack: a route whose server id differs from serverId
                // is replaced by the route found under serverId, which may be null.
                if ((route == null) || ((route.getServerId() != null) && !route.getServerId().equals(serverId)))
                {
                    // the route reference may be out of date - try and use the server ID to make sure
                    route = VRObjectEditor.getRouteForServerId(serverId);
                }

                Future<VRWebServiceResponse> futureResponse = syncService.makeSyncRouteDownloadRequest(serverId);
                VRWebServiceResponse response = futureResponse.get();

                // The reply must carry the type code for a route-download answer.
                if ((response != null) && (response.getResponseType() == 23))
                {
                    if (response.isError())
                    {
                        if (response.getErrorText() != null)
                        {
                            int i = response.getErrorText().length();
                        }

                        errorMessage = response.getErrorText();
                        if (errorMessage == null)
                            errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    }
                    else
                    {
                        if (response.getDownloadedSyncRoutes() != null)
                        {
                            for (int i = 0; i < response.getDownloadedSyncRoutes().size(); i++)
                            {
                                VRRoute newRoute = response.getDownloadedSyncRoutes().elementAt(i);
                                if (route != null)
                                {
                                    // For an existing route, the server copy is written under the
                                    // local route's POIID, then read back, and its fields are
                                    // copied onto the local object that other code holds.
                                    newRoute.setNew(syncTimeMillis);

                                    // keep the local route colour:
                                    if (route.getColor().asInt() != newRoute.getColor().asInt())
                                        newRoute.setColor(route.getColor());

                                    // store the downloaded route under the local route's POIID:
                                    newRoute.setPOIID(route.getPOIID());
                                    // The blocking save followed by loadRoute means the values
                                    // copied below come from what was stored; if the load returns
                                    // null, the in-memory downloaded route is used instead.
                                    VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(newRoute);
                                    VRRoute routeFromDB = VRObjectPersistenceController.getObjectPersistenceController().loadRoute(newRoute.getPOIID());
                                    if (routeFromDB != null)
                                        newRoute = routeFromDB;

                                    route.setName(newRoute.getName());
                                    route.setDescription(newRoute.getDescription());
                                    route.setIconName(newRoute.getIconName());

                                    route.setGridPositionCoordType(newRoute.getGridPositionCoordType());
                                    
                                    route.setPositionOriginalCountry(newRoute.getPositionOriginalCountry());
                                    route.getPositionOriginal().setRect(newRoute.getPositionOriginal());

                                    // Points are read with a blocking call from the stored route
                                    // before they replace the local route's points.
                                    route.replaceAllPoints(newRoute.getRouteArrayBlocking());

                                    route.setRouteCategory(newRoute.getRouteCategory());
                                    route.setRouteDifficulty(newRoute.getRouteDifficulty());
                                    // maintain system-flag:
                                    if (newRoute.getSystemPoiFlag())
                                        route.setSystemPoiFlag();
                                    else
                                        route.clearSystemPoiFlag();

                                    route.setNew(syncTimeMillis);
                                }
                                else
                                {
                                    // With no local match, the downloaded route is stamped with
                                    // the sync time and added, hidden only if asked.
                                    newRoute.setNew(syncTimeMillis);
                                    if (hidden)
                                        newRoute.setHidden(true);
                                    VRObjectEditor.addObject(newRoute);
                                }

                                // invalidate the route cache, if applicable:
                                if (newRoute.getServerId() != null)
                                {
                                    RoutesService.getService().invalidateRouteCache(newRoute.getServerId());
                                }
                            }
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Interrupted during route download: " + VRDebug.getStackTraceString(e));
            }
            catch (ExecutionException e)
            {
                errorMessage = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                VRDebug.logWarning("Exception during route download: " + VRDebug.getStackTraceString(e));
            }               
        }
        
        return errorMessage;
    }

    /**
     * Creates the shared format on first use and then reuses the same instance.
     */
    private static DateFormat getSyncDateFormat()
    {
        if (syncFormat == null)
        {
            // The pattern stops at whole seconds. For example, formatting a timestamp of 1,500 ms
            // and parsing the result gives back 1,000.
            syncFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            syncFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // sync timestamps are in UTC
        }
        return syncFormat;
    }

    /**
     * Downloads, one after the other, the media files that the route's descriptions link to and
     * that are not held yet. No objects are read, so the result is null.
     */
    public static Vector<VRBaseObject> downloadRouteMedia(VRRoute route, SyncProgressListener progressListener)
    {
        if (route == null)
            return null;
        // Tags are filtered first so the progress total is known before any download starts.
        Vector<VRTagField> tags = new Vector<>();
        for (VRTagField tag : route.getDownloadableTags())
        {
            if (tag.needsDownload())
                tags.add(tag);
        }
        for (int i = 0; i < tags.size(); i++)
        {
            // The section name is null, and the progress is the index of this tag out of the
            // number of tags that need downloading.
            if (progressListener != null)
                progressListener.updateSyncProgress(null, route.getName(), i, tags.size());
            // A new task is created and executed for each tag; no list of objects is built from
            // the results.
            new MediaTagDownloadTask(null, tags.get(i)).execute();
        }
        return null;
    }

    /**
     * Reads text in the year-month-day hours:minutes:seconds pattern as UTC. Returns milliseconds
     * since the epoch, or 0 if the text does not parse, after logging a warning.
     */
    public static long parseSyncTimestamp(String dateStr)
    {
        long result = 0;
        try
        {
            Date date;
            date = getSyncDateFormat().parse(dateStr);
            result = date.getTime();
        } catch (ParseException ex)
        {
            VRDebug.logWarning("Error parsing date while syncing: " + dateStr);
        }
        return result;
    }

    /**
     * Writes the time as UTC text in the same pattern that parseSyncTimestamp reads, dropping any
     * milliseconds.
     */
    public static String formatSyncTimestamp(long timestamp)
    {
        return getSyncDateFormat().format(new Date(timestamp));
    }
}
