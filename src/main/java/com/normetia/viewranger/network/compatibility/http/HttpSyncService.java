/*
 * Builds the sync requests sent to the web service and runs each one on the shared HttpExecutor,
 * giving the caller a Future for the VRWebServiceResponse. The start and download requests are
 * GETs whose query strings are appended to the base URL from VRConfigure. Route and track uploads
 * are form POSTs that carry the item as GPX written by VRGPXConvertor, sent on the single-thread
 * long-timeout client. Each method returns once the Callable is queued, so the network call
 * happens later on the executor. Encoding and XML-writing errors caught while preparing a request
 * are logged and give a null Future instead of an exception.
 */
package com.normetia.viewranger.network.compatibility.http;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class HttpSyncService extends HttpBaseService {

    private static HttpSyncService mInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HttpSyncService getInstance() {
        if (mInstance == null)
            mInstance = new HttpSyncService();

        return mInstance;
    }


    /**
     * Builds the syncInit query from the last sync time and the option flags, then submits it. The
     * Future is null only when encoding the timestamp as UTF-8 fails. For example, a timestamp of
     * 0 with tracksUpload set gives a URL ending in syncInit.php?&ShowTracks=1.
     */
    public Future<VRWebServiceResponse> makeStartSyncRequest(long lastSyncTimestamp, VRSyncManager.SyncOptions syncOptions) {

        Future<VRWebServiceResponse> future = null;
        try {
            StringBuilder url = new StringBuilder();
            url.append(VRConfigure.getWebServiceBaseUrl());
            url.append("syncInit.php?");

            // A timestamp of zero or below leaves out LastSync. The formatted time is URL-encoded
            // because it goes into a query string.
            if (lastSyncTimestamp > 0) {
                String lastSync = VRSyncManager.formatSyncTimestamp(lastSyncTimestamp);
                url.append("LastSync=");
                url.append(URLEncoder.encode(lastSync, "UTF-8"));
            }

            // Tracks are requested when either track download or upload is enabled. Each flag adds
            // its own parameter with a leading ampersand.
            if(syncOptions.tracksDownload || syncOptions.tracksUpload) {
                url.append("&ShowTracks=1");
            }
            if(syncOptions.downloadSettings) {
                url.append("&ShowSettings=1");
            }

            if(syncOptions.downloadAccountSettingsOnly) {
                url.append("&ShowAccountSettingsOnly=1");
            }


            // Copied into a final local so the anonymous Callable can read it when it runs on the
            // executor thread.
            final String urlString = url.toString();
            Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    return doGet(urlString, 22);
                }
            };
            // Submitting only queues the GET. The caller must call get() on the Future to wait for
            // the response, and that call reports any exception thrown by doGet wrapped in an
            // ExecutionException.
            future = HttpExecutor.get().submit(callable);

        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Error encoding sync route post: " + e.toString());
        }
        return future;
    }


    /**
     * Wraps the single id in a one-element array so it takes the same path as a batch download.
     */
    public Future<VRWebServiceResponse> makeSyncTrackDownloadRequest(String trackId) {

        return makeSyncTrackDownloadRequest(new String[]{trackId});
    }

    /**
     * Joins the ids into one comma-separated TrackID parameter, so {"7","9"} gives
     * syncReadTrack.php?TrackID=7,9. A null or empty array sends the bare URL with no TrackID.
     */
    public Future<VRWebServiceResponse> makeSyncTrackDownloadRequest(String[] trackIdList) {

        StringBuilder url;

        url = new StringBuilder();
        url.append(VRConfigure.getWebServiceBaseUrl());
        url.append("syncReadTrack.php?");
        if (trackIdList != null) {
            if (trackIdList.length > 0) {
                url.append("TrackID=");
                url.append(trackIdList[0]);
                for(int i = 1; i < trackIdList.length; i++) {
                    url.append(",");
                    url.append(trackIdList[i]);
                }
            }
        }
        final String urlStr = url.toString();


        Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(urlStr, 30);
            }
        };

        Future<VRWebServiceResponse> future = HttpExecutor.get().submit(callable);

        return future;
    }


    public Future<VRWebServiceResponse> makeSyncRouteDownloadRequest(String routeId) {
        return makeSyncRouteDownloadRequest(new String[]{routeId});
    }

    /**
     * Works like the batch track download, but builds one comma-separated RouteID parameter on
     * syncReadRoute.php and passes its own number to doGet.
     */
    public Future<VRWebServiceResponse> makeSyncRouteDownloadRequest(String[] routeIdList) {

        StringBuffer url = new StringBuffer();
        url.append(VRConfigure.getWebServiceBaseUrl());
        url.append("syncReadRoute.php?");

        if (routeIdList != null) {
            if (routeIdList.length > 0) {
                url.append("RouteID=");
                url.append(routeIdList[0]);
                for(int i = 1; i < routeIdList.length; i++) {
                    url.append(",");
                    url.append(routeIdList[i]);
                }
            }

        }
        final String urlStr = url.toString();

        Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
            public VRWebServiceResponse call() throws Exception {
                return doGet(urlStr, 23);
            }
        };

        Future<VRWebServiceResponse> future = HttpExecutor.get().submit(callable);

        return future;
    }


    /**
     * Serialises the route to GPX and posts it with its name and description to
     * syncWriteRoute.php. Returns null for a null route, or when encoding or writing the XML
     * fails.
     */
    public Future<VRWebServiceResponse> makeSyncRouteUploadRequest(VRRoute route) {

        Future<VRWebServiceResponse> future = null;
        if (route == null) {
            return null;
        }

        try {
            final String url = VRConfigure.getWebServiceBaseUrl() + "syncWriteRoute.php";
        	
        	/*
        	 * Need to decide if this route is new or to be replaced...
        	 */
            int syncID = 3;	//Upload/new
            // A non-empty server id turns the upload into a replacement, and RouteID names the
            // server copy to replace. A null or empty id uploads the route as new.
            if (route.getServerId() != null && route.getServerId().length() > 0) {
                syncID = 4;	//Edit & Upload/Replace

            }
            
           /*
            * Build the post strings
            */

            FormBody.Builder postBuilder = new FormBody.Builder();
            // A null name or description is sent as an empty string, so the form always has both
            // fields.
            postBuilder.add("Name", route.getName() == null?"": route.getName());
            postBuilder.add("Description", route.getDescription() == null?"":route.getDescription());

        	
        	/*
        	 * Write the route as GPX.
        	 */
            StringWriter writer;
            writer = new StringWriter();
            // The declaration goes into the writer before the GPX body, so the posted XML starts
            // with it and ends with the CRLF appended below.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

            // The GPX body passes through a BufferedWriter over the same StringWriter, so routeXML
            // holds it only once that buffer has been flushed.
            VRGPXConvertor.saveRouteToGPX(new BufferedWriter(writer), route, false);
            writer.append("\r\n");
            String routeXML = writer.toString();

            postBuilder.add("XML", routeXML);

            if (syncID > 3)	{	//Indicate which route is being edited/replaced
                postBuilder.add("RouteID",route.getServerId());
            }
            
            /* public or private? */
            if (route.getFlagMakePublic()) {
                // The makepublic field is added only when the route's flag is set; otherwise the
                // form has no such field.
                postBuilder.add("makepublic", "1");
            }
            
        
			/*
			 * Assemble the Post
			 */
            final RequestBody content = postBuilder.build();


            //Callables allow us to pass checked exceptions back from the thread
            Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    // Uploads use the single-thread long-timeout client from OkHttpClientProvider,
                    // while the GET requests above pass no client to doGet.
                    return doPost(url, OkHttpClientProvider.getSingleThreadLongTimeoutClient(), 25, content);
                }
            };
            future = HttpExecutor.get().submit(callable);

        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Error encoding sync route post: " + e.toString());
        } catch (IOException e) {
            VRDebug.logWarning(10, "Error writing sync route xml: " + e.toString());
        }

        return future;

    }

    /////////////////////////////// SYNC TRACK OVERWRITE ////////////////////////////////////////////


    public Future<VRWebServiceResponse> makeSyncTrackUploadRequest(VRTrack track, boolean flagMakePublic) {

        Future<VRWebServiceResponse> future = null;

        if (track == null) {
            return null;
        }
        
        /*
         * Need to decide if this track is new or to be replaced...
         */

        try {

            StringBuffer url = new StringBuffer();
            url.append(VRConfigure.getWebServiceBaseUrl());
            url.append("syncTrack.php");

            //1 - write new
            //2 - overwrite existing
            int mode = 1;    //Write new
            // Any non-null server id, even an empty one, switches to overwrite mode and sends
            // TrackID. The route upload, by contrast, also requires the id to be non-empty.
            if (track.getServerId() != null) {
                mode = 2;    //Overwrite existing
            }

        	/*
             * Write the track as GPX.
        	 */
            StringWriter writer;
            writer = new StringWriter();
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");


            VRGPXConvertor.saveTrackToGPX(new BufferedWriter(writer), track, false);
            writer.append("\r\n");
            String trackXML = writer.toString();

           /*
            * Build the post strings
            */
            FormBody.Builder postBuilder = new FormBody.Builder();
            postBuilder.add("TrackXML", trackXML);

            if (mode > 1) {
                postBuilder.add("TrackID", track.getServerId());
            }

            // String.valueOf turns the category into the form's text value.
            postBuilder.add("TrackCategory", String.valueOf(track.getRouteCategory()));

            /* public or private? */
            if (track.getFlagMakePublic() || flagMakePublic) {
                postBuilder.add("makepublic", "1");
            }

			/*
			 * Assemble the Post
			 */
            final RequestBody content = postBuilder.build();

            final String urlString = url.toString();

            //Callables allow us to pass checked exceptions back from the thread
            Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
                public VRWebServiceResponse call() throws Exception {
                    return doPost(urlString, OkHttpClientProvider.getSingleThreadLongTimeoutClient(), 24, content);
                }
            };
            future = HttpExecutor.get().submit(callable);

        } catch (UnsupportedEncodingException e) {
            VRDebug.logWarning(10, "Error encoding sync track post: " + e.toString());
        } catch (IOException e) {
            VRDebug.logWarning(10, "Error writing sync track xml: " + e.toString());
        } catch (OutOfMemoryError e) {
            VRDebug.logWarning(10, "Out of memory uploading track: " + track.getName());
            return null;
        }

        return future;

    }

}
