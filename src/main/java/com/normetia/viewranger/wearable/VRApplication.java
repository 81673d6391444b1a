/*
 * Application class that publishes itself as a static app context, lazily creates shared
 * NotificationController and MapController instances, and starts VRBackgroundService when it is
 * created.
 */
package com.normetia.viewranger.wearable;

import android.app.Application;
import android.content.Context;

import com.normetia.viewranger.wearable.map.MapController;
import com.normetia.viewranger.wearable.model.VRKeyValueModel;

public class VRApplication extends Application {

    private static VRApplication sApp = null;

    /** Shared notification model */
    public static VRKeyValueModel mNotificationModel = new VRKeyValueModel("notification");

    private static NotificationController mNotificationController = null;

    private static MapController mMapController = null;

    /**
     * Both getters return null until onCreate has run.
     */
    public static Context getAppContext() {
        return sApp;
    }

    public static VRApplication getApp() {
        return sApp;
    }

    public static NotificationController getNotificationController() {
        // Created on the first request and reused for the rest of the process.
        if (mNotificationController == null) {
            mNotificationController = new NotificationController();
        }
        return mNotificationController;
    }

    public static MapController getMapController() {
        if (mMapController == null) {
            mMapController = new MapController();
        }
        return mMapController;
    }

    @Override
    public void onCreate() {
        sApp = this;
        // sApp has to be set first, because startService obtains its context through
        // getAppContext.
        VRBackgroundService.startService();
    }
}
