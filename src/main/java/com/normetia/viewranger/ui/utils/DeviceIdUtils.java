package com.normetia.viewranger.ui.utils;

import android.content.Context;
import android.provider.Settings;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.AppSettings;

import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * The id of this device, as the licence keys, the web services and push settings use it. It is
 * read once through the Android API (the secure ANDROID_ID, else the telephony id or Wi-Fi MAC
 * that the map document reads) and then kept in AppSettings, so it stays the same while the app
 * is installed. A device that gives no id gets a random one, made once and kept the same way.
 */
public class DeviceIdUtils {

    /**
     * The stored id; found (or made) and stored first when there is none yet.
     */
    public static synchronized String getDeviceId() {
        String deviceId = AppSettings.getInstance().getDeviceId();
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = readDeviceId();
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            AppSettings.getInstance().setDeviceId(deviceId);
        }
        return deviceId;
    }

    /**
     * As getDeviceId, off the calling thread. Emits the id, or completes without one if none
     * could be stored.
     */
    public static Observable<String> getOrGenerateDeviceId() {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                return getDeviceId();
            }
        }).filter(new rx.functions.Func1<String, Boolean>() {
            @Override
            public Boolean call(String id) {
                return id != null;
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    private static String readDeviceId() {
        Context context = VRApplication.getAppContext();
        if (context != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0) {
                return androidId;
            }
        }
        VRMapDocument document = VRMapDocument.getDocument();
        if (document != null) {
            try {
                return document.getIMEI();
            } catch (SecurityException e) {
                // no permission to read the telephony id
            }
        }
        return null;
    }
}
