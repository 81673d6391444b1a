/*
 * Receives an untether transfer from the phone into a per-session folder. Session requests start a
 * transfer (action 0), finalize it by copying the folder into the app's files directory (action
 * 1), or cancel it (action 2). Data requests, dispatched by URI, write a route, map details, media
 * images or map tiles into that folder. Every write is first checked with isInsideFolder. Each
 * completed step replies to the phone and calls notifySession. notifySession replaces the single
 * progress notification (id 100), stores the percent and its time, and emits the percent to
 * progress subscribers.
 */
package com.normetia.viewranger.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.main.MainActivity;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.route_storage.PersistedRoutes;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.normetia.viewranger.wearcommunication.DataPackage;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.payloads.UntetherPayload;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;
import com.normetia.viewranger.wearcommunication.requests.mapobject.WearRouteJsonSerializer;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherDataPackage;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherMapDetailsRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherMediaRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherRouteRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherSessionRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherTileRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.subjects.PublishSubject;

public class UntetherManager {

    /**
     * Created lazily on the first getInstance call, so one instance holds the progress state for
     * every session.
     */
    private static UntetherManager instance;

    /**
     * Emits each percent posted by notifySession; a PublishSubject gives a new subscriber only
     * later values, so getCurrentProgress supplies the latest one.
     */
    private PublishSubject<Integer> progressSubject = PublishSubject.create();

    private UntetherManager(){
    }

    public static UntetherManager getInstance(){
        if(instance == null){
            instance = new UntetherManager();
        }
        return instance;
    }

    /**
     * Returns true only for a successful start or finalize; cancel replies but still returns
     * false, and an unknown action returns false with no reply.
     */
    public boolean handleSession(Context context, DataPackage data ){
        RequestHandler rh = VRApplication.getApp().getRequestHandler();
        UntetherSessionRequest.RequestPayload untetherRequestResponse = (UntetherSessionRequest.RequestPayload)data.getPayload();
        if(untetherRequestResponse.action == 0){
            // The true flag is used only for a start, while finalize and handleData pass false; a
            // null folder returns false without replying to the phone.
            File sessionFolder = UntetherUtils.getSessionFolder(untetherRequestResponse.sessionId, true);
            if(sessionFolder==null)
                return false;
            // Posts an empty bar (0 of 100) under id 100, the same id that later updates replace
            // and that cancel removes.
            notifySession(context, untetherRequestResponse.sessionId, 0, 100);
            log("Session start");
            // The start reply carries the watch screen width and height in pixels.
            rh.sendResponse(data, new UntetherPayload(100, ScreenUtils.getScreenWidthInPx(context), ScreenUtils.getScreenHeightInPx(context)));
            return true;
        }else if(untetherRequestResponse.action == 1){
            File sessionFolder = UntetherUtils.getSessionFolder(untetherRequestResponse.sessionId, false);
            File permanentFolder = VRApplication.getAppContext().getFilesDir();

            log("Session finalize");

            if(sessionFolder == null || permanentFolder == null){
                return false;
            }else{
                try {
                    // Copies before deleting; if either step throws, false is returned with no
                    // reply and no completion notification.
                    FileUtils.copyDirectory(sessionFolder, permanentFolder);
                    FileUtils.deleteDirectory(sessionFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Progress 100 of 100 makes notifySession show the transfer-complete text instead of a
            // percentage.
            notifySession(context, untetherRequestResponse.sessionId, 100, 100);
            rh.sendResponse(data, new UntetherPayload(100));
            return true;
        }else if(untetherRequestResponse.action == 2 ){
            log("Session cancel");

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the notification is removed; no session files are deleted in this branch.
            notificationManager.cancel(100);

            rh.sendResponse(data, new UntetherPayload(100));
        }
        return false;
    }

    /**
     * Each branch that succeeds posts progress from the package's own progress and maxProgress and
     * replies "OK". An unknown URI, a failed save or a path outside the session folder returns
     * false without a reply. Parse, cast and IO errors propagate to the caller.
     */
    public boolean handleData(Context context, DataPackage data ) throws Exception {
        RequestHandler rh = VRApplication.getApp().getRequestHandler();

        String uri = data.getUri();
        UntetherDataPackage payload = (UntetherDataPackage) data.getPayload();
        int sessionId = payload.sessionId;

        // Looked up without the create flag, so the session must already have been started; a null
        // folder makes isInsideFolder reject map, media and tile writes.
        File sessionFolder = UntetherUtils.getSessionFolder(sessionId, false);

        if(uri.equals(UntetherRouteRequest.UNTETHER_ROUTE_REQUEST)){
            log("save route");
            String jsonRoute = (String) payload.data;

            JsonParser parser = new JsonParser();
            // A string that is not a JSON object throws from parse or from the cast, and the
            // exception leaves handleData.
            JsonObject routeJson = (JsonObject)parser.parse(jsonRoute);
            RouteWaypoints rw = WearRouteJsonSerializer.jsonToRouteWaypoints(routeJson);
            if(!PersistedRoutes.getInstance().saveRoute(sessionFolder, rw))
                return false;

            notifySession(context, payload.sessionId, payload.progress, payload.maxProgress);
            rh.sendResponse(data, "OK");

            // A newly saved route stops any untethered navigation in progress, after the reply has
            // already been sent.
            if(WearNavigatorProvider.getInstance().getUntetheredNavigator().isNavigating()){
                WearNavigatorProvider.getInstance().getUntetheredNavigator().stopNavigating();
            }

            return true;
        }else if(uri.equals(UntetherMapDetailsRequest.UNTETHER_MAP_DETAILS_REQUEST)){
            log("save map");

            UntetherMapDetailsRequest.UntetherMapDetailsPackage umdp = (UntetherMapDetailsRequest.UntetherMapDetailsPackage) payload;

            MapDetails mapDetails = (MapDetails) payload.data;
            File routeFolder = UntetherUtils.getSessionRouteFolder(sessionId, umdp.routeId);
            // Map details are stored as map.json inside the route's folder in the session.
            File mapDetailsFile = new File(routeFolder, "map.json");
            // The canonical path check rejects route ids that would place the file outside the
            // session folder, such as ones containing ".." segments.
            if(!isInsideFolder(sessionFolder, mapDetailsFile))
                return false;
            if(!UntetherUtils.saveObjectToFile(mapDetailsFile, mapDetails))
                return false;

            notifySession(context, payload.sessionId, payload.progress, payload.maxProgress);
            rh.sendResponse(data, "OK");
            return true;
        }else if(uri.equals(UntetherMediaRequest.UNTETHER_MEDIA_REQUEST)){
            UntetherMediaRequest.UntetherMediaPackage ump = (UntetherMediaRequest.UntetherMediaPackage) payload;

            String routeId = ump.routeId;
            String imageCode = ump.data;
            byte[] imageBytes = ump.bytes;

            File routeFolder = UntetherUtils.getSessionRouteFolder(sessionId, routeId);
            File mediaFolder = new File(routeFolder, "media");
            // The file is named by VRMD5.getMD5 of the image code, so sending the same code again
            // overwrites the same file.
            File imageFile = new File(mediaFolder, VRMD5.getMD5(imageCode));

            log("save save media "+imageCode+" has bytes "+(imageBytes!=null));

            if(!isInsideFolder(sessionFolder, imageFile))
                return false;

            // The folder is created before the null check on the bytes, so a package with no bytes
            // still leaves the media folder behind while returning false.
            mediaFolder.mkdirs();

            if(imageBytes == null)
                return false;

            FileUtils.writeByteArrayToFile(imageFile, imageBytes);

            notifySession(context, payload.sessionId, payload.progress, payload.maxProgress);
            rh.sendResponse(data, "OK");
            return true;
        }else if(uri.equals(UntetherTileRequest.UNTETHER_TILE_REQUEST)){
            UntetherTileRequest.UntetherTilePackage utp = (UntetherTileRequest.UntetherTilePackage) payload;
            byte[] bytes = utp.imageData;
            TileDetails td = utp.data;

            log("Save tile "+td.toString());

            File routeFolder = UntetherUtils.getSessionRouteFolder(sessionId, utp.routeId);
            // Tiles go to map/<map id>/<version>/<step>/<x>/<y> under the route folder. For
            // example, map id 7, version 2, step 14, x 8191 and y 5440 give map/7/2/14/8191/5440.
            File mapFolder = new File(routeFolder, "map/"+td.mapDetails.id);
            File versionFolder = new File(mapFolder, td.mapDetails.version+"/"+td.step+"/"+td.x);
            File targetFile = new File(versionFolder, String.valueOf(td.y));

            // Map id, version, step and x come from the phone and are joined into the path, so the
            // check also stops them leaving the session folder.
            if(!isInsideFolder(sessionFolder, targetFile))
                return false;

            versionFolder.mkdirs();

            FileUtils.writeByteArrayToFile(targetFile, bytes);

            notifySession(context, payload.sessionId, payload.progress, payload.maxProgress);
            rh.sendResponse(data, "OK");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Posts the progress notification with a tap action that opens MainActivity above its parent
     * stack. It then records the percent and the time and pushes the percent to progressSubject.
     */
    private void notifySession(Context context, int sessionId, int progress, int maxProgress){

        final Intent intent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across every update.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_full_vr);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForBackgroundWork(context))
                .setSmallIcon(R.drawable.ic_full_vr)
                .setContentTitle(context.getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_app_name))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(maxProgress, progress, false);

        // On N and earlier, a wearable extender uses a 1x1 bitmap filled with the accent colour as
        // background and hides the icon.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

            Bitmap bg = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
            bg.eraseColor(context.getResources().getColor(R.color.accent));
            wearableExtender.setBackground(bg);
            wearableExtender.setHintHideIcon(true);
            notificationBuilder.extend(wearableExtender);
        }
        int percent;
        // Integer division rounds down; for example, progress 37 of 120 gives 3700/120 = 30. A
        // maxProgress of 0 gives 0 instead of dividing by zero.
        if (maxProgress > 0) {
            percent = progress*100/maxProgress;
        } else {
            percent = 0;
        }
        String progressString = percent + "%";

        // Progress equal to or above max shows the complete text, so 0 of 0 also reads as
        // complete.
        if(progress < maxProgress) {
            notificationBuilder.setContentText(Html.fromHtml(context.getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_routes_list_adding)+"<br><big>" + progressString + "</big>"));
        }else{
            notificationBuilder.setContentText(context.getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_transfer_complete));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 100 replaces the previous notification rather than adding another.
        notificationManager.notify(100, notificationBuilder.build());

        mCurrentProgress = percent;
        mCurrentProgressUpdateTimestamp = System.currentTimeMillis();
        progressSubject.onNext(percent);
    }

    /**
     * -1 and 0 remain until notifySession first runs in this process.
     */
    private int mCurrentProgress = -1;
    private long mCurrentProgressUpdateTimestamp = 0;

    /**
     * Read-only view of progressSubject; values arrive on whichever thread calls handleSession or
     * handleData.
     */
    public Observable<Integer> getProgressObservable(){
        return progressSubject.asObservable();
    }

    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    public long getCurrentProgressUpdateTimestamp() {
        return mCurrentProgressUpdateTimestamp;
    }

    private void log(String msg){
        Log.d("JordanUT", msg);
    }

    /**
     * Compares canonical paths, so ".." and, on Unix, symbolic links are resolved first. The
     * separator appended to the base stops a sibling such as /s/10 counting as inside /s/1. The
     * folder itself also fails, and a null argument returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        if(folder == null || file == null)
            return false;
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
