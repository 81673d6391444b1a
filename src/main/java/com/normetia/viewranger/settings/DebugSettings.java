/*
 * Reads developer and diagnostic switches from the "VRDebugPref" preferences file through the
 * BaseSettings helpers, using one lazily created shared instance. Almost every member is a getter
 * whose default leaves its switch off: false flags, "live" platforms, a null fake device id and a
 * "0,0" location. A missing file or unset key therefore keeps normal behaviour. The forced
 * location is the only value this class can write. isDevBuild reads the file system instead of
 * preferences.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;

public class DebugSettings extends BaseSettings {
    private static DebugSettings sInstance;

    /**
     * Creates the shared instance on the first call. Every later call returns that same object,
     * and with it the same cached preferences file.
     */
    public static DebugSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DebugSettings();
        }
        return sInstance;
    }

    @Override
    protected SharedPreferences createPreference(Context context) {
        if(context == null){
            return null;
        }
        // Debug flags live in their own "VRDebugPref" file, apart from VRAppPrefs.
        return context.getSharedPreferences("VRDebugPref", Context.MODE_PRIVATE);
    }

    // Debug
    private static final String PREF_KEY_SHOW_STATS_EVENTS = "debugsetting_show_stats_events";
    public boolean getShowStatEvents() {
        // Like the other boolean switches below, this returns false both when unset and when no
        // preferences file can be opened.
        return getBoolean(PREF_KEY_SHOW_STATS_EVENTS, false);
    }

    private static final String PREF_KEY_NEW_API_PLATFORM = "debugsettings_new_api_platform";
    /**
     * Returns the platform name stored under this key, falling back to "live" when unset.
     * getOldApiPlatform does the same with its own key.
     */
    public String getNewApiPlatform() {
        return getString(PREF_KEY_NEW_API_PLATFORM, "live");
    }
    private static final String PREF_KEY_OLD_API_PLATFORM = "debugsettings_old_api_platform";
    public String getOldApiPlatform() {
        return getString(PREF_KEY_OLD_API_PLATFORM, "live");
    }

    private static final String PREF_KEY_ENABLE_HEAP_DUMP = "debugsetting_enable_hdump";
    public boolean isHeapDumpEnabled() {
        return getBoolean(PREF_KEY_ENABLE_HEAP_DUMP, false);
    }

    private static final String PREF_KEY_APPSEE_DEBUGGING = "debugsetting_appsee_debugging";
    public boolean getAppSeeDebuggingEnabled() {
        return getBoolean(PREF_KEY_APPSEE_DEBUGGING, false);
    }

    private static final String PREF_KEY_DISABLE_CACHE = "debugsetting_disable_cache";
    public boolean isCacheDisabled() {
        return getBoolean(PREF_KEY_DISABLE_CACHE, false);
    }

    private static final String PREF_KEY_SHOW_WEAR_DEBUG_UI = "debugsetting_wear_debug_fragment";

    public boolean getWearFragment() {
        return getBoolean(PREF_KEY_SHOW_WEAR_DEBUG_UI, false);
    }

    private static final String PREF_KEY_SHOW_COMPASS = "debugsetting_ve_show_compass";

    public boolean getVEShowCompass() {
        return getBoolean(PREF_KEY_SHOW_COMPASS, false);
    }

    private static final String PREF_KEY_SHOW_MAP_LABELS = "debugsetting_ve_map_labels";

    public boolean getVEShowMapLabels() {
        return getBoolean(PREF_KEY_SHOW_MAP_LABELS, false);
    }

    private static final String PREF_KEY_SHOW_ARROW_IN_SCREENSHOT = "debugsetting_ve_enable_screenshot_navigation";
    public boolean getVEShowArrowInScreenshot() {
        return getBoolean(PREF_KEY_SHOW_ARROW_IN_SCREENSHOT, false);
    }

    private static final String PREF_KEY_OCCLUSION_VALUE = "debugsetting_ve_occlusion_value";
    public int getVEOcclusionValue() {
        // The value is stored as text and parsed on every call. Unset gives 5. Text that is not a
        // whole number, including an empty string, throws NumberFormatException to the caller.
        return Integer.parseInt(getString(PREF_KEY_OCCLUSION_VALUE, "5"));
    }

    private static final String PREF_KEY_SHOW_CROSS_HAIR = "debugsetting_ve_show_crosshair";
    public boolean getVEShowCrossHair() {
        return getBoolean(PREF_KEY_SHOW_CROSS_HAIR, false);
    }

    private static final String PREF_KEY_FPS_COUNTER = "debugsetting_fps_counter";
    public boolean getVEFPSCounter() {
        return getBoolean(PREF_KEY_FPS_COUNTER, false);
    }

    private static final String PREF_KEY_SHOW_LABEL_POS = "debugsetting_ve_label_pos_indicator";
    public boolean getVEShowLabelPos() {
        return getBoolean(PREF_KEY_SHOW_LABEL_POS, false);
    }

    private static final String PREF_KEY_DEBUG_VE_USE_GYRO_ONLY_ORIENTATION = "debugsetting_ve_use_gyro_only_orientation";
    public boolean getVEUseGyroOnly() {
        return getBoolean(PREF_KEY_DEBUG_VE_USE_GYRO_ONLY_ORIENTATION, false);
    }

    /**
     * This key has the same text as PREF_KEY_SHOW_WEAR_DEBUG_UI, so getWearShowDebugUI and
     * getWearFragment always return the same value.
     */
    private static final String PREF_KEY_DEBUG_WEAR_SHOW_DEBUG_UI = "debugsetting_wear_debug_fragment";
    public boolean getWearShowDebugUI() {
        return getBoolean(PREF_KEY_DEBUG_WEAR_SHOW_DEBUG_UI, false);
    }

    private static final String PREF_KEY_SHOW_CACHE_MANAGER_DEBUG_TOAST = "debugsetting_debug_toast";
    public boolean getShowCacheManagerDebugToast() {
        return getBoolean(PREF_KEY_SHOW_CACHE_MANAGER_DEBUG_TOAST, false);
    }

    private static final String PREF_KEY_SHOW_PROMO_PANEL_DEBUG_TOAST = "debugsetting_promo_toasts";
    public boolean getShowPromoPanelDebugToast() {
        return getBoolean(PREF_KEY_SHOW_PROMO_PANEL_DEBUG_TOAST, false);
    }

    private static final String PREF_KEY_WEAR_FORCE_GPS = "debugsetting_wear_enforce_gps";
    /**
     * Each forced-location switch has its own key, so this switch and getForceGPS can be set
     * independently.
     */
    public boolean getWearForceGPS() {
        return getBoolean(PREF_KEY_WEAR_FORCE_GPS, false);
    }

    private static final String PREF_KEY_FORCE_GPS = "debugsetting_forcefakegps";

    public boolean getForceGPS() {
        return getBoolean(PREF_KEY_FORCE_GPS, false);
    }

    private static final String PREF_KEY_FORCE_ROUTE_ON_TRACK = "debugsetting_force_route_on_track";

    public boolean getForceRouteOnTrack() {
        return getBoolean(PREF_KEY_FORCE_ROUTE_ON_TRACK, false);
    }

    private static final String PREF_KEY_FORCE_DEVICE_ID = "debugsetting_force_device_id";

    /**
     * This is the on/off switch. The replacement id text is read separately by getFakeDeviceId and
     * defaults to null.
     */
    public boolean getForceDeviceId() {
        return getBoolean(PREF_KEY_FORCE_DEVICE_ID, false);
    }

    private static final String PREF_KEY_FORCE_DEVICE_ID_TEXT = "debugsetting_device_id";

    public String getFakeDeviceId() {
        return getString(PREF_KEY_FORCE_DEVICE_ID_TEXT, null);
    }

    private static final String PREF_KEY_FORCE_GPS_LOCATION = "debugsetting_forcefakegpslocations";

    public String getForceGPSLocation() {
        // Defaults to "0,0" and is returned as stored, with no format check here. Whatever
        // setForceGPSLocation receives is exactly what later reads return.
        return getString(PREF_KEY_FORCE_GPS_LOCATION, "0,0");
    }

    public void setForceGPSLocation(String latLong) {
        putString(PREF_KEY_FORCE_GPS_LOCATION, latLong);
    }

    //Detect if this is a Dev instance or not by looking for a file called DebugSettings.txt in the main default folder
    public boolean isDevBuild(){
        // An unresolved main default folder yields false. The file system is checked on every
        // call, so creating or deleting the marker file takes effect without a restart.
        boolean val = false;
        VRAppFolder defaultFolder = VRAppFolderManager.getMainDefault();
        if(defaultFolder!=null){
            String notifDisableTest = defaultFolder.getPath();
            notifDisableTest+= File.separator + "DebugSettings.txt";
            File fil = new File(notifDisableTest);
            val = fil.exists();
        }
        return val;

    }

    public boolean getPromoDontRateLimit() {
        // These last switches use literal key strings rather than named constants. Each key text
        // therefore appears only inside its getter and must match exactly where it is set.
        return getBoolean("debugsetting_promo_no_rate_limit", false);
    }

    public boolean getPromoMoreTimeout() {
       return getBoolean("debugsetting_promo_less_timeout", false);
    }

    public boolean getSubscriptionReminderDontCountLimit() {
        return getBoolean("debugsetting_subscriptions_dont_count_limit_reminders", false);
    }

    public boolean getSubscriptionReminderShorterDays() {
        return getBoolean("debugsetting_subscriptions_less_rate_limit_reminders", false);
    }

    public boolean getLogNetworkCalls() {
        return getBoolean("debugsettings_log_network_calls", false);
    }
}
