/*
 * Stores the app's user preferences in the default SharedPreferences through the get/put/remove
 * helpers inherited from BaseSettings, behind one shared instance made on first use. Most numeric
 * settings are kept as text and parsed on each read, falling back to a built-in default when the
 * text is absent or won't parse. A few getters migrate an older key to a new one or seed a stored
 * value on first read. The night-mode and troubleshooting-log flags are cached after one read,
 * while the hidden-overlay, billing-check and profile-index values live only in memory.
 * getValueByKey and setValueByKey turn a preference key string into a call on the matching typed
 * getter or setter, converting the value to and from text.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.normetia.util.VRColor;
import com.normetia.viewranger.VROverlayHiddenToggleListeners;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapDrawFlags;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.UserConsentPromptResponse;
import com.normetia.viewranger.tripview.VRTripViewUtils;
import com.normetia.viewranger.ui.bullitt.BullittUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Each getter reads the store on every call, except isLogActive and isNightMode, which cache after
 * their first read. The overlay, billing-check and profile-index values are fields only, so they
 * start again from their defaults whenever a new instance is made.
 */
public class UserSettings extends BaseSettings {
    // singleton
    private static UserSettings sInstance;
    /**
     * Cache of the troubleshooting-log flag: null means nothing has been loaded yet, so
     * isLogActive reads the store once and keeps the result. setLogActive fills it as well.
     */
    private Boolean mSyncedLogActive = null;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static UserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new UserSettings();
        }
        return sInstance;
    }

    // ---------- instance ------------

    private VRCoordConvertor my_convertor = null;

    /**
     * Held only in this field and never stored, so the overlay starts visible in each new
     * instance; setHideOverlay is its only writer.
     */
    private boolean mHideOverlay = false;

    /**
     * In-memory flag that starts false for each instance and is separate from the stored
     * inAppBillingAvailable value.
     */
    private boolean mHasCheckedInAppBilling = false;

    /**
     * Kept only in memory by setLastViewedProfileIndex, so it starts at 0 in each new instance.
     */
    private int mLastViewedTripProfileIndex = 0;

    /**
     * mNightMode holds the stored NightMode value only once mNightModeInSync is true; until then
     * isNightMode loads it from the store.
     */
    private boolean mNightMode = false;
    private boolean mNightModeInSync = false;

    /**
     * Preference key written by setMACBLE.
     */
    private static String keyPreviousMAC = "previousMAC";
    /**
     * Preference key for the buddy-duration flag, which cleanupOnExit resets to false.
     */
    private static String keyBuddyBeaconDurationSet = "buddyDurationSetAlready";

    /**
     * Equals the default that getGPSMode returns when nothing is stored.
     */
    public static int GPS_MODE_CONTINUOUS = 0;

    /**
     * Values for the type argument of getUrlConditions, which puts whatever string it is given
     * straight into the query.
     */
    public static String ID_URL_TYPE_TERMS_FOR_SERVICE = "terms";
    public static String ID_URL_TYPE_LEGAL = "legal";
    public static String ID_URL_TYPE_PRIVACY = "privacy";

    /**
     * Values stored under whichWaypointToAlarm; NONE is also the default
     * getOnWhichWaypointsToAlarm returns when nothing is stored.
     */
    public static int WHICH_WAYPOINT_TO_ALARM_NONE = 0;
    public static int WHICH_WAYPOINT_TO_ALARM_ALL = 2;

    public UserSettings() {
        super();
    }

    /**
     * Gives BaseSettings no store for a null context; otherwise it gets the app-wide default
     * preferences file.
     */
    @Override
    protected SharedPreferences createPreference(Context context) {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Kept as an int rather than a boolean: any positive value reads as on, and setKeepScreenOn
     * only ever writes 1 or 0.
     */
    public boolean getKeepScreenOn() {
        return getInt("ScreenOnKey", 0) > 0;
    }

    public void setKeepScreenOn(boolean b) {
        putInt("ScreenOnKey", b ? 1 : 0);
    }

    public boolean getKeepScreenOnWhileCharging() {
        return getBoolean("ScreenOnWhileChargingKey", false);
    }

    public void setKeepScreenOnWhileCharging(boolean b) {
        putBoolean("ScreenOnWhileChargingKey", b);
    }

    /**
     * The multi-state value lives under MapAutorotate2, and -1 marks it as missing so that the old
     * boolean key can be checked.
     */
    public int getMapAutorotate() {
        int autorotate = getInt("MapAutorotate2", -1);

        // changed internal rep from boolean to int for multi-state setting
        if ((autorotate == -1) && getBoolean("MapAutorotate", false)) {
            // One-way migration: an old true becomes state 1, is written under the new key and the
            // old key is removed, so this branch runs at most once. An old false is left in place
            // and simply reads as 0.
            autorotate = 1;
            putInt("MapAutorotate2", autorotate);
            remove("MapAutorotate");
        }

        // Neither key is set, so the value is 0; this default is not written back.
        if (autorotate == -1) {
            autorotate = 0;
        }

        return autorotate;
    }

    public void setMapAutorotate(int b) {
        putInt("MapAutorotate2", b);
    }

    public boolean getGpsSingleFix() {
        return getBoolean("GPSSingleFix", false);
    }

    public void setGpsSingleFix(boolean b) {
        putBoolean("GPSSingleFix", b);
    }

    /**
     * Default 60 when nothing is stored.
     */
    public int getGpsIntervalRequest() {
        return getInt("GpsIntervalRequestKey", 60);
    }

    public void setGpsIntervalRequest(int i) {
        putInt("GpsIntervalRequestKey", i);
    }

    /**
     * Default 30 when nothing is stored.
     */
    public int getGpsAutoDisconnect() {
        return getInt("GpsAutoDisconnect", 30);
    }

    public void setGpsAutoDisconnect(int i) {
        putInt("GpsAutoDisconnect", i);
    }

    public boolean getRecordingTrack() {
        return getBoolean("recordingTrack", false);
    }

    /**
     * Writes the same recordingTrack key that getRecordingTrack reads.
     */
    public void setRecordingATrack(boolean record) {
        putBoolean("recordingTrack", record);
    }

    public void setRecordingWithAutoSplit(boolean record) {
        putBoolean("recordingWithAutoSplit", record);
    }

    public boolean getBuddyBeaconReportingActive() {
        return getBoolean("buddyBeaconActive", false);
    }

    public void setBuddyBeaconReportingActive(boolean activate) {
        putBoolean("buddyBeaconActive", activate);
    }

    /**
     * Read back as false after cleanupOnExit has run.
     */
    public boolean getBuddyDurationAlreadySet() {
        return getBoolean(keyBuddyBeaconDurationSet, false);
    }

    public void setBuddyDurationAlreadySet(boolean b) {
        putBoolean(keyBuddyBeaconDurationSet, b);
    }

    public boolean getCrashReportsAutoSend() {
        // return true or false if already decided to auto send reports
        return getBoolean("sendVRCrashReports", false);
    }

    public void setCrashReportsAutoSend(boolean b) {
        // store somewhere: don't need to ask next time app crashes
        putBoolean("sendVRCrashReports", b);
    }

    /**
     * Returns true until setCrashReportsPrompt(false) is stored.
     */
    public boolean getCrashReportsPrompt() {
        return getBoolean("showCrashReportsPrompt", true);
    }

    public void setCrashReportsPrompt(boolean b) {
        putBoolean("showCrashReportsPrompt", b);
    }

    /**
     * Null until the user has answered the Appsee consent question.
     */
    public Boolean isAppSeeAnalyticsEnabledRaw() {
        // Three states: null when there is no preference store or the key has never been written,
        // otherwise the stored boolean. isAppSeeAnalyticsEnabled folds the null case into false.
        return getPref() != null && getPref().contains("appSeeAnalyticsEnabled") ? getBoolean("appSeeAnalyticsEnabled", false) : null;
    }

    public boolean isAppSeeAnalyticsEnabled() {
        return getBoolean("appSeeAnalyticsEnabled", false);
    }

    public void setEnableAppSeeAnalytics(boolean b) {
        putBoolean("appSeeAnalyticsEnabled", b);
    }

    /**
     * Serialises the response to JSON with Gson and stores it under the current username followed
     * by consentData, so each user keeps a separate record. A null username turns the key into
     * nullconsentData, as Java string concatenation gives.
     */
    public void setUserConsentResponse(UserConsentPromptResponse userConsentPromptResponse) {
        String username = UserIdentity.getInstance().getUsername();
        Gson gson = new Gson();
        String consentDataString = gson.toJson(userConsentPromptResponse);
        putString(username + "consentData", consentDataString);

    }

    /**
     * Reads the same per-user key; when nothing is stored the text is null and Gson returns null,
     * so the caller gets null until setUserConsentResponse has run for this username.
     */
    public UserConsentPromptResponse getUserConsentResponse() {
        String username = UserIdentity.getInstance().getUsername();
        Gson gson = new Gson();
        String consentDataString = getString(username + "consentData", null);
        UserConsentPromptResponse userConsentPromptResponse = gson.fromJson(consentDataString, UserConsentPromptResponse.class);
        return userConsentPromptResponse;
    }

    /**
     * Removes the current user's record only when it exists; other users' records are left alone.
     */
    public void clearUserConsentPrompt() {
        String username = UserIdentity.getInstance().getUsername();
        if (getPref() != null && getPref().contains(username + "consentData")) {
            remove(username + "consentData");
        }
    }

    /**
     * True only when the current user has a stored record that Gson turns into a non-null object;
     * a missing key or no preference store gives false.
     */
    public boolean shouldPostConsent() {
        String username = UserIdentity.getInstance().getUsername();
        if (getPref() != null && getPref().contains(username + "consentData")) {
            Gson gson = new Gson();
            String consentDataString = getString(username + "consentData", null);
            UserConsentPromptResponse userConsentPromptResponse = gson.fromJson(consentDataString, UserConsentPromptResponse.class);
            if (userConsentPromptResponse != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-user flag, keyed by the username followed by consentPanelShowed, so switching users
     * starts again from false.
     */
    public boolean consentPanelShowed() {
        String username = UserIdentity.getInstance().getUsername();
        return getBoolean(username + "consentPanelShowed", false);
    }

    public void setConsentPanelShowed(boolean showed) {
        String username = UserIdentity.getInstance().getUsername();
        putBoolean(username + "consentPanelShowed", showed);
    }


    /*
     * log to file for troubleshooting
     */
    public void setLogActive(boolean b) {
        // Writes the store and the cache together, so isLogActive returns the new value without
        // another read.
        putBoolean("troubleshootLogActive", b);
        mSyncedLogActive = b;
    }

    /**
     * After the first load only setLogActive changes the value returned here; the key written by
     * any other path is not seen until a new instance is made.
     */
    public boolean isLogActive() {
        if (mSyncedLogActive != null) {
            return mSyncedLogActive;
        } else {
            mSyncedLogActive = getBoolean("troubleshootLogActive", false);
            return mSyncedLogActive;
        }
    }

    public void setExceptionCausedCrash(boolean b) {
        putBoolean("exceptionCausedCrash", b);
    }

    public boolean didExceptionCausedCrash() {
        return getBoolean("exceptionCausedCrash", false);
    }

    public void setMapPromptDontShowAgain(boolean yes) {
        putBoolean("mapPromptDontShowAgain", yes);
    }

    public boolean getMapPromptDontShowAgain() {
        return getBoolean("mapPromptDontShowAgain", false);
    }

    /*
     * units
     */
    public float getTripViewTargetSpeed() {
        // Default 4 m/s, which is 14.4 km/h.
        return getFloat("tripViewTargetSpeedKey2", 4f);        // metres per second
    }

    public void setTripViewTargetSpeed(float metresPerSecond) {
        putFloat("tripViewTargetSpeedKey2", metresPerSecond);
    }

    /**
     * if number of fingers on map <> 1 do we treat it as multitouch?
     */
    public boolean allowMapMultiTouch() {
        // Defaults to true when the user has never changed it.
        return getBoolean("mapmultitouch", true);
    }

    public void setAllowMapMultiTouch(boolean b) {
        putBoolean("mapmultitouch", b);
    }

    public boolean getScaleIsLocked() {
        return getBoolean("ScaleIsLocked", false);
    }

    public void setScaleIsLocked(boolean b) {
        putBoolean("ScaleIsLocked", b);
    }

    public void setHasExtraTripField(boolean b) {
        // Stored as an int: getHasExtraTripField treats only 1 as true, and this setter writes 1
        // or 0.
        putInt("mapTripViewFields", b ? 1 : 0);
    }

    public boolean getHasExtraTripField() {
        return getInt("mapTripViewFields", 0) == 1;
    }

    /**
     * Kept as a decimal string of a long. Text that won't parse reads as 0, the same as the
     * default.
     */
    public long getDateTrackCategoriesUpdated() {
        try {
            return Long.parseLong(getString("DateTrackCategoriesUpdated", String.valueOf(0)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setDateTrackCategoriesUpdated(long dateMS) {
        putString("DateTrackCategoriesUpdated", String.valueOf(dateMS));
    }

    /**
     * Same string storage as the categories date: unparsable text and a missing key both give 0.
     */
    public long getLastTrackFirstDate() {
        try {
            return Long.parseLong(getString("LastTrackFirstDate", String.valueOf(0)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLastTrackFirstDate(long dateMS) {
        putString("LastTrackFirstDate", String.valueOf(dateMS));
    }

    public int getTrackRecordingCategoryId() {
        // Default category 10; the key is spelled as it is stored.
        return getInt("trackRecodingCategoryId", 10);
    }

    public void setTrackRecordingCategoryId(int category) {
        putInt("trackRecodingCategoryId", category);
    }
    
    /*
     *  Preferred Folder
     */

    @Deprecated
    public String getPreferredMainFolderId() {
        // null (default) means null.
        return getString("PreferredMainAppFolderID", null);
    }

    @Deprecated
    public void clearPreferredMainFolderId() {
        // Writes null under the key that getPreferredMainFolderId reads; the matching clear
        // methods below do the same for their keys.
        putString("PreferredMainAppFolderID", null);
    }

    @Deprecated
    public String getPreferredMainDefaultFolderId() {
        // null (default) means null.
        return getString("PreferredDefaultMainAppFolderID", null);
    }

    @Deprecated
    public void clearPreferredMainDefaultFolderId() {
        putString("PreferredDefaultMainAppFolderID", null);
    }

    @Deprecated
    public String getPreferredMainMapsFolderId() {
        // null (default) means null.
        return getString("PreferredMapsMainAppFolderID", null);
    }

    @Deprecated
    public void clearPreferredMainMapsFolderId() {
        putString("PreferredMapsMainAppFolderID", null);
    }

    public boolean getGPXExportIncludeAuthor() {
        return getBoolean("GPXExportIncludeAuthorKey", false);
    }

    public void setGPXExportIncludeAuthor(boolean b) {
        putBoolean("GPXExportIncludeAuthorKey", b);
    }

    /**
     * Stores the text under keyPreviousMAC.
     */
    public void setMACBLE(String mac) {
        putString(keyPreviousMAC, mac);
    }

    @Deprecated
    public boolean getPoiWptAlarmSetting() {
        // Still read by getAlarmFlags and by both key-string accessors.
        return getBoolean("navigationarrivalalarmon", false);
    }

    @Deprecated
    public void setPoiWptAlarmSetting(boolean on) {
        putBoolean("navigationarrivalalarmon", on);
    }

    public void setOnWhichWaypointsToAlarm(int option) {
        putInt("whichWaypointToAlarm", option);
    }

    public int getOnWhichWaypointsToAlarm() {
        // Returns WHICH_WAYPOINT_TO_ALARM_NONE (0) until a value is stored.
        return getInt("whichWaypointToAlarm", WHICH_WAYPOINT_TO_ALARM_NONE);
    }

    public boolean getOffRouteAlarmSetting() {
        return getBoolean("navigationxtealarmon", false);
    }

    public void setOffRouteAlarmSetting(boolean on) {
        putBoolean("navigationxtealarmon", on);
    }

    /**
     * Bit 1: the arrival alarm is on, bit 2: the off-route (cross-track) alarm is on. Both give 3.
     */
    public short getAlarmFlags() {
        // Combines the two alarm switches into one flag set: arrival on and off-route off gives 1,
        // arrival off and off-route on gives 2, both off gives 0.
        return (short) ((getPoiWptAlarmSetting() ? 1 : 0) | (getOffRouteAlarmSetting() ? 2 : 0));
    }

    /**
     * No setting stores a magnetic variation (the map document's stays 0 too), so magnetic
     * bearings are not corrected.
     */
    public double getMagneticVariation() {
        return 0.0;
    }

    public boolean getFakeNavIsOn() {
        // Defaults to true when nothing is stored.
        return getBoolean("fakeNavIsOn", true);
    }

    public void setFakeNavIsOn(boolean on) {
        putBoolean("fakeNavIsOn", on);
    }

    /**
     * Picks the drawing-speed level from the int key fasterDrawing2, then a migration of the old
     * boolean, then a default based on the device and ScreenUtils.dpF(1).
     */
    public int getDrawSpeed() {
        int res = getInt("fasterDrawing2", -1);

        // changed internal rep from boolean to int for multi-state setting
        if (res == -1 && !getBoolean("fasterDrawing", true)) {
            // Only an old false migrates, becoming 0 with the old key removed. An old true or a
            // missing old key drops through to the computed default and leaves the old key as it
            // was.
            res = 0;
            putInt("fasterDrawing2", 0);
            remove("fasterDrawing");
        }

        // if it's not been set, choose a default value
        if (res == -1) {
            // devices that default to draw speed 2
            boolean isBlacklisted = false;
            // A Build.DEVICE value that matches one of these names exactly gets level 2.
            String[] blackListArray = {"ali", "ali_n", "cedric", "potter"};

            for (int i = 0; i < blackListArray.length; i++) {
                if (blackListArray[i].equals(Build.DEVICE)) {
                    isBlacklisted = true;
                    break;
                }
            }

            // Otherwise ScreenUtils.dpF(1) decides: 1.2 or less gives 0 and anything higher gives
            // 1, so 2.0 gives 1. The computed default is never stored, so it is worked out again
            // on each call until setDrawSpeed writes a value.
            if (isBlacklisted)
                res = 2;
            else if (ScreenUtils.dpF(1) <= 1.2f) {
                res = 0;
            } else {
                res = 1;
            }
        }

        return res;
    }

    public void setDrawSpeed(int i) {
        putInt("fasterDrawing2", i);
    }

    public int getDeviceOrientationLock() {
        // Default 1 when nothing is stored.
        return getInt("deviceOrientationLock", 1);
    }

    public void setDeviceOrientationLock(int lock) {
        putInt("deviceOrientationLock", lock);
    }


    /**
     * returns a lazily created VRCoordConvertor, reused on later calls
     */
    public VRCoordConvertor getCoordConvertor() {
        if (my_convertor == null)
            my_convertor = new VRCoordConvertor();
        return my_convertor;

    }

    public void cleanupOnExit() {
        setBuddyDurationAlreadySet(false);
    }

    public boolean getDrawLarge() {
        return getBoolean("widelines", false);
    }

    public void setDrawLarge(boolean b) {
        putBoolean("widelines", b);
    }

    public boolean getDrawBigText() {
        return getBoolean("bigtext", false);
    }

    public void setDrawBigText(boolean b) {
        putBoolean("bigtext", b);
    }

    /**
     * GPS mode
     */
    public int getGPSMode() {
        // Stored as text and parsed with Integer.decode, which also takes hex such as 0x20 or #20
        // and octal with a leading 0, so 010 reads as 8. Text that won't decode keeps the default
        // 0; the other decode-based getters below follow the same pattern with their own defaults.
        int res = 0; // default value
        String resString = getString("SettingsGPSMode", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setGPSMode(int i) {
        putString("SettingsGPSMode", String.valueOf(i));
    }

    /**
     * The number of milliseconds to average bearing over for the vector on the location icon
     */
    public int getHeadingVectorTime() {
        // Default 120000 ms, which is two minutes.
        int headingVectorTime = 60000 * 2; // default value
        String vectorString = getString("headingvectortime", String.valueOf(headingVectorTime));
        try {
            headingVectorTime = Integer.decode(vectorString);
        } catch (NumberFormatException e) {
        }

        return headingVectorTime;
    }

    /**
     * The number of milliseconds to average bearing over for the vector on the location icon
     */
    public void setHeadingVectorTime(int i) {
        putString("headingvectortime", String.valueOf(i));
    }

    /**
     * The number of GPS direction samples to average.
     * One sample returns the difference between the one before it.
     * Two returns two, each giving one difference, and so on.
     */
    public int getGPSDirectionSampleNumber() {
        // Default of one sample when nothing is stored or the text won't decode.
        int numSamples = 1;
        String numSamplesString = getString("headingsamples", String.valueOf(numSamples));
        try {
            numSamples = Integer.decode(numSamplesString);
        } catch (NumberFormatException e) {
        }

        return numSamples;
    }

    public void setGPSDirectionSampleNumber(int numSamples) {
        putString("headingsamples", String.valueOf(numSamples));
    }

    /*
     * GPS minimum speed
     */

    /**
     * The minimum speed the GPS unit is allowed to use for heading calculation.
     * Below this value the heading indicator will be hidden as the direction
     * is considered an invalid result.
     *
     * @return minimum speed in km/h
     */
    public double getGPSMinimumStationarySpeed() {
        // Default 1 km/h; parsed with Double.parseDouble, so text that won't parse keeps 1.
        double stationarySpeed = 1;
        String stationarySpeedString = getString("stationaryspeed", "1");
        try {
            stationarySpeed = Double.parseDouble(stationarySpeedString);
        } catch (NumberFormatException e) {
        }

        return stationarySpeed;
    }

    public void setGPSMinimumStationarySpeed(double speedkmh) {
        putString("stationaryspeed", String.valueOf(speedkmh));
    }

    public double getGPSMinimumStationarySpeedMPS() {
        // Converts km/h to m/s by dividing by 3.6: the default 1 km/h gives about 0.278 m/s.
        return getGPSMinimumStationarySpeed() / 3.6;
    }

    public int getLengthType() {
        int res = 0; // default value
        try {
            // Reads two forms under the same key: the decimal string written by setLengthType, or
            // an int entry. Asking for a string where an int is stored throws ClassCastException,
            // and the catch then reads it with getInt. Text that won't decode keeps 0.
            res = Integer.decode(getString("units", Integer.toString(res)));
        } catch (NumberFormatException e) {
        } catch (ClassCastException e) {
            // Just in case a value has been previously stored as an int, fall back on stored int
            res = getInt("units", res);
        }

        return res;
    }

    public void setLengthType(int i) {
        putString("units", String.valueOf(i));
    }

    /**
     * Returns the coordinate type, not the length type.
     */
    public int getUnitType() {
        return getCoordinateType();
    }

    public int getCoordinateType() {

        // Default 5 when nothing is stored or the text won't decode.
        int res = 5; // default value
        String resString = getString("coordinates", String.valueOf(res));

        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setCoordinateType(int i) {
        putString("coordinates", String.valueOf(i));
    }

    /**
     * Track style
     */
    public int getTrackStyle() {
        // Bit flags read by isTrackDotted (0x20) and isTrackDashed (0x40); the default 0 sets
        // neither.
        int res = 0; // default value

        String resString = getString("trackstyle", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTrackStyle(int style) {
        putString("trackstyle", String.valueOf(style));
    }

    public boolean isTrackDotted() {
        // Tests bit 0x20, which is 32, so a style of 0x60 reads as both dotted and dashed.
        return (getTrackStyle() & 0x20) != 0;
    }

    public boolean isTrackDashed() {
        return (getTrackStyle() & 0x40) != 0;
    }

    public boolean isTrackTransparent() {
        // Transparency comes from bit 128 of the map draw flags in MapSettings, not from the track
        // style.
        short mapDrawFlags = MapSettings.getInstance().getMapDrawFlags();
        return VRMapDrawFlags.isSet(mapDrawFlags, (short) 128);
    }

    /**
     * Track mark time, in milliseconds
     */
    public int getTrackMarkTime() {
        // Default 300000 ms, which is five minutes.
        int res = 5000 * 60; // default value
        String resString = getString("trackmarktime", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTrackMarkTime(int millis) {
        putString("trackmarktime", String.valueOf(millis));
    }

    public int getTrackStatsConfigTopLeft() {
        // Parsed with Integer.valueOf outside any try, so stored text that isn't a decimal int
        // throws NumberFormatException to the caller; the same holds for the other two stats
        // positions.
        return Integer.valueOf(getString("trackStatsConfigTopLeft", String.valueOf(VRTripViewUtils.TYPE_TRACK_TIME)));
    }

    public void setTrackStatsConfigTopLeft(int config) {
        putString("trackStatsConfigTopLeft", String.valueOf(config));
    }

    public int getTrackStatsConfigTopRight() {
        return Integer.valueOf(getString("trackStatsConfigTopRight", String.valueOf(VRTripViewUtils.TYPE_TRACK_DISTANCE)));
    }

    public void setTrackStatsConfigTopRight(int config) {
        putString("trackStatsConfigTopRight", String.valueOf(config));
    }

    public int getTrackStatsConfigBottomLeft() {
        return Integer.valueOf(getString("trackStatsConfigBottomLeft", String.valueOf(VRTripViewUtils.TYPE_MAP_ALTITUDE)));
    }

    public void setTrackStatsConfigBottomLeft(int config) {
        putString("trackStatsConfigBottomLeft", String.valueOf(config));
    }

    public void setTooltipTrackBottomSheetShown(boolean show) {
        putBoolean("TooltipTrackBottomSheetShow", show);
    }

    public boolean isToolTipTrackBottomSheetShown() {
        return getBoolean("TooltipTrackBottomSheetShow", false);
    }

    public void setShowHowToExpandCollapse(boolean show) {
        putBoolean("ShowHowToExpandCollapseBottomsheet", show);
    }

    public boolean isShownHowToExpandCollapse() {
        return getBoolean("ShowHowToExpandCollapseBottomsheet", false);
    }

    /**
     * Reads a colour stored as text, where the default text is the decimal form of defColor. If
     * Draw.colorFromARGB throws NumberFormatException the result is Color.BLACK, not defColor.
     */
    private int getColor(String key, int defColor) {
        String resString = getString(key, String.valueOf(defColor));
        int color = Color.BLACK;
        try {
            color = Draw.colorFromARGB(resString);
        } catch (NumberFormatException e) {
        }

        return color;
    }

    public VRColor getSelectionColour() {
        // Each colour getter wraps the int in a new VRColor on every call.
        int color = getColor("selectioncolour", Color.RED);
        return new VRColor(color);
    }

    /**
     * GPS colour
     */
    public VRColor getGPSColor() {
        int color = getColor("gpscolour", Color.RED);
        return new VRColor(color);
    }

    /**
     * Track colour
     */
    public VRColor getTrackColour() {
        int color = getColor("trackcolour", Color.BLACK);
        return new VRColor(color);
    }

    // Route

    public VRColor getRouteColor() {
        int color = getColor("routecolour", Color.BLUE);
        return new VRColor(color);
    }


    // Record Track

    public VRColor getRecordTrackColour() {
        int color = getColor("recordtrackcolour", Color.GREEN);
        return new VRColor(color);
    }

    // Invalid GPS Colour

    public VRColor getGPSInvalidColor() {
        // Fixed gray; no stored setting affects it.
        return new VRColor(Color.GRAY);
    }

    // Buddy icon outline color

    public VRColor getBuddyOutlineColor() {
        int color = getColor("buddyoutlinecolor", Color.BLACK);
        return new VRColor(color);
    }

    // Buddy report background color

    public VRColor getBuddyReportingColor() {
        int color = getColor("buddyreportingcolor", Color.MAGENTA);
        return new VRColor(color);
    }

    // Default waypoint category

    public String getDefaultWaypointIcon() {
        // Null when no icon has been stored.
        return getString("defaultWaypointIcon", null);
    }

    public void setDefaultWaypointIcon(String file) {
        putString("defaultWaypointIcon", file);
    }

    /**
     * Arrival Alarm distance
     */
    public int getArrivalAlarmDistance() {
        // Default 50 when nothing is stored or the text won't decode.
        int res = 50; // default value
        String resString = getString("navigationarrivalalarmdistance", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setArrivalAlarmDistance(int dist) {
        putString("navigationarrivalalarmdistance", String.valueOf(dist));
    }

    /**
     * Track split time
     */
    public int getTrackSplitTime() {
        // Default 3600000 ms, which is one hour.
        int res = 60 * 60 * 1000; // default value
        String resString = getString("tracksplittime", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTrackSplitTime(int millis) {
        putString("tracksplittime", String.valueOf(millis));
    }

    /**
     * Track minimum distance
     */
    public int getTrackMinimumDistance() {
        // Default 10 when nothing is stored or the text won't decode.
        int res = 10; // default value
        String resString = getString("trackmindist", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTrackMinimumDistance(int millis) {
        putString("trackmindist", String.valueOf(millis));
    }

    /**
     * Track minimum time
     */
    public int getTrackMinimumTime() {
        // Default 5000 ms.
        int res = 5000; // default value
        String resString = getString("trackmintime", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTrackMinimumTime(int millis) {
        putString("trackmintime", String.valueOf(millis));
    }


    /*
     * overlay hide
     */

    public void setHideOverlay(boolean hide) {
        // Listeners are told only when the value really changes; calling again with the same value
        // does nothing more than set the field.
        boolean notifyChange = hide != mHideOverlay;
        mHideOverlay = hide;
        if (notifyChange) {
            VROverlayHiddenToggleListeners.getInstance().notifyListeners();
        }

    }

    public boolean shouldHideOverlay() {
        return mHideOverlay;
    }

    /*
     * auto record
     */
    public boolean getAutoRecord() {
        return getBoolean("autorecord2", false);
    }

    public void setAutoRecord(boolean auto) {
        putBoolean("autorecord2", auto);
    }

    /*
     * Override country coord conversion
     */
    public short getOverrideCountryCoordType() {
        // Parsed with Short.decode: a missing key, text that won't decode, or a number outside the
        // short range all read as 0.
        String res = getString("nationalgrid", "0");
        short value = 0;
        try {
            value = Short.decode(res);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public void setOverrideCountryCoordType(short value) {
        putString("nationalgrid", String.valueOf(value));
    }

    /*
     * Online mapping
     */


    public int getOnlineMapCacheSize() {
        // Default 100 when nothing is stored or the text won't decode.
        int res = 100; // default value
        String resString = getString("onlinemapcachesize", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setOnlineMapCacheSize(int val) {
        putString("onlinemapcachesize", String.valueOf(val));
    }

    /*
     * Buddies property for
     * buddy beacon
     */
    public int getBuddyBeaconReportPeriod() {
        // Default 300000 ms, which is five minutes.
        int res = 5 * 60000; // default value
        String resString = getString("beaconperiod", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }
        return res;
    }

    public void setBuddyBeaconReportPeriod(int i) {
        putString("beaconperiod", String.valueOf(i));
    }

    /**
     * Stores the PIN and whether it is already hashed, then sets the AppSettings flag that
     * getBuddyBeaconPin checks first. The flag is set even when the PIN is empty.
     */
    public void setBuddyBeaconPin(String pin, boolean hashed) {
        putString("beaconpin", pin);
        putBoolean("beaconpinhashed", hashed);
        AppSettings.getInstance().setBuddyPINSet(true);
    }

    public String getBuddyBeaconPin() {
        // Returns null until the AppSettings flag is set; after that it returns the stored PIN, or
        // "0" if the key is missing.
        if (AppSettings.getInstance().isBuddyPINSet()) {
            return getString("beaconpin", "0");
        }
        return null;
    }

    public boolean getBuddyBeaconPinSet() {
        String pin = getBuddyBeaconPin();
        // Null and empty both count as not set, while the default "0" counts as set.
        return (pin != null && pin.length() > 0);
    }

    public String getBuddyBeaconEncodedPin() {
        // A missing PIN goes in as an empty string, so BuddyManager.getEncodedPin always gets a
        // non-null PIN together with the current username.
        String s = getBuddyBeaconPin();
        if (s == null)
            s = "";

        String res = BuddyManager.getEncodedPin(UserIdentity.getInstance().getUsername(), s);
        return res;
    }

    public boolean getAutostartBuddyBeacon() {
        // autostart is only allowed if the username is set
        return getBoolean("beaconautostart", false) && UserIdentity.getInstance().getUsername() != null;
    }

    public void setAutostartBuddyBeacon(boolean auto) {
        putBoolean("beaconautostart", auto);
    }

    /*
     * if report cannot be sent to the server there is options
     * just stop reporting or queue up this one and the ones that follow
     *
     */
    public void setQueueBuddyBeaconReports(boolean on) {
        // Read back by queueBuddyBeaconReports, which defaults to true.
        putBoolean("beaconqueue", on);
    }

    public boolean queueBuddyBeaconReports() {
        return getBoolean("beaconqueue", true);
    }

    /*
     * a method to get the beaconautostart value first so it
     * doesn't have to call anything else in order to retrieve it
     */
    public boolean getBuddyBeaconAutostartSetting() {
        // Unlike getAutostartBuddyBeacon, returns the stored flag even when no username is set.
        return getBoolean("beaconautostart", false);
    }

    /*
     * Sound of alarm when near to target
     *
     */
    public String getArrivalAlarmSound() {
        // Defaults to the text of the system default notification URI.
        return getString("navigationarrivaltone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public void setArrivalAlarmSound(String ringtone) {
        putString("navigationarrivaltone", ringtone);
    }

    /*
     * Sound of alarm when off route
     *
     */
    public String getOffRouteAlarmSound() {
        // Same default as the arrival alarm: the system default notification URI as text.
        return getString("navigationxtetone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public void setOffRouteAlarmSound(String ringtone) {
        putString("navigationxtetone", ringtone);
    }

    /*
     * whether to show hud compass
     */

    public boolean showHudCompass() {
        return getBoolean("showHudcompass", false);
    }

    public void setShowHudCompass(boolean show) {
        putBoolean("showHudcompass", show);
    }

    /*
     * whether to show scale bar
     */
    public boolean showScaleBar() {
        // Defaults to true when nothing is stored, as does the coordinates bar below.
        return getBoolean("showscalebar", true);
    }

    public void setShowScaleBar(boolean show) {
        putBoolean("showscalebar", show);
    }

    /*
     * whether to show coordinates bar
     */
    public boolean showCoordinatesBar() {
        return getBoolean("showcoordinatesbar", true);
    }

    public void setShowCoordinatesBar(boolean show) {
        putBoolean("showcoordinatesbar", show);
    }


    /*
     * whether to autofollow route near starting point
     */

    public boolean autoFollowRoute() {
        // Defaults to true when nothing is stored.
        return getBoolean("navigationautofollow", true);
    }

    public void setAutoFollowRoute(boolean on) {
        putBoolean("navigationautofollow", on);
    }

    public boolean showBuddyOutline() {
        return getBoolean("drawbuddyoutline", false);
    }

    public void setShowBuddyOutline(boolean on) {
        putBoolean("drawbuddyoutline", on);
    }

    /**
     * Local and server search both default to true.
     */
    public boolean searchLocal() {
        return getBoolean("searchlocal", true);
    }

    public boolean searchServer() {
        return getBoolean("searchserver", true);
    }

    public void setSearchLocal(boolean local) {
        putBoolean("searchlocal", local);
    }

    public void setSearchServer(boolean server) {
        putBoolean("searchserver", server);
    }

    public boolean hasCheckedInAppBilling() {
        // Reports only the in-memory flag, not whether billing is available.
        return mHasCheckedInAppBilling;
    }

    public void setHasCheckedInAppBilling(boolean has) {
        mHasCheckedInAppBilling = has;
    }

    public boolean isInAppBillingAvailable() {
        return getBoolean("inAppBillingAvailable", false);
    }

    public Boolean isInAppBillingAvailableRaw() {
        // Three states: null until setInAppBillingAvailable has stored a value, then the stored
        // boolean.
        if (contains("inAppBillingAvailable")) {
            return isInAppBillingAvailable();
        }
        return null;
    }

    public void setInAppBillingAvailable(boolean available) {
        putBoolean("inAppBillingAvailable", available);
    }

    public int getUserGender() {
        // -1 when nothing has been stored.
        return getInt("userGenderKey", -1);
    }


    public boolean syncDownloadTracks() {
        return getBoolean("syncdownloadtracks", false);
    }

    public void setSyncDownloadTracks(boolean download) {
        putBoolean("syncdownloadtracks", download);
    }

    public boolean syncDownloadSettings() {
        // Defaults to true when nothing is stored.
        return getBoolean("syncdownloadsettings", true);
    }

    /**
     * default false
     */
    public boolean syncUploadRoutes() {
        return getBoolean("syncuploadroutes", false);
    }

    public void setSyncUploadRoutes(boolean upload) {
        putBoolean("syncuploadroutes", upload);
    }

    public void setLastViewedProfileIndex(int viewedIndex) {
        mLastViewedTripProfileIndex = viewedIndex;
    }

    public int getLastViewedProfileIndex() {
        return mLastViewedTripProfileIndex;
    }

    /*
     * Trip view scroll time window. The sample window width for the
     * scrolling trip view.
     */
    public int getTripViewScrollTimeWindow() {
        // Default 900000 ms, which is fifteen minutes.
        int res = 15 * 60 * 1000; // default value
        String resString = getString("tripscrolltime", String.valueOf(res));
        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setTripViewScrollTimeWindow(int millis) {
        putString("tripscrolltime", String.valueOf(millis));
    }

    /*
     * Whether we should prompt for downloading the gazetteer
     */
    public boolean shouldPromptForGazetteerDownload() {
        return getBoolean("promptforgazetteerdownload", true);
    }

    public void setPromptForGazetteerDownload(boolean prompt) {
        putBoolean("promptforgazetteerdownload", prompt);
    }

    /**
     * whether to display zooming buttons and location buttons
     * in the map. if true - buttons will be displayed, if false
     * - buttons will be hidden.
     */
    public boolean getDisplayTileButtons() {
        // Stored inverted: 0, which is also the default, means the buttons show, and any other int
        // hides them; setDisplayTileButtons writes only 0 or 1.
        return getInt("displaytilebuttons", 0) == 0;
    }

    public boolean getMapShowZoomButtons() {
        // Always true, whatever is stored.
        return true;
    }

    public void setDisplayTileButtons(boolean display) {
        putInt("displaytilebuttons", display ? 0 : 1);
    }

    /*
     * whether to display the promo button on the main screen
     */
    public boolean getDisplayPromoButton() {
        return getBoolean("displayPromobutton", true);
    }

    public void setDisplayPromoButton(boolean display) {
        // Logs an analytics event before storing, so each call is reported even when the value
        // does not change.
        Analytics.logEvent(Analytics.Category.Settings, Analytics.Action.Press, "DisplayPromobutton", display ? "enabled" : "disabled");
        putBoolean("displayPromobutton", display);
    }

    /*
     * online map scale correction
     */

    public double getUserOnlineMapScaleCorrection() {
        // Fast intelligent defaults
        double defaultScale = ScreenUtils.getDensity() < 1.9 ? 1.0 : 2.0;
        // When nothing is stored the default follows screen density: below 1.9 gives 1.0, anything
        // else gives 2.0, so a density of 3.0 gives 2.0. A stored value takes precedence, and text
        // that won't parse gives the density default.
        String res = getString("useronlinemapscale", String.valueOf(defaultScale));
        double correctionScale = defaultScale;
        try {
            correctionScale = Double.parseDouble(res);
        } catch (NumberFormatException e) {
        }
        return correctionScale;
    }

    public void setUserOnlineMapScaleCorrection(double scale) {
        putString("useronlinemapscale", String.valueOf(scale));
    }

    /*
     * premium map scale correction
     */
    public double getUserPremiumMapScaleCorrection() {
        // Default 1.0 when nothing is stored or the text won't parse.
        String res = getString("userpremiummapscale", String.valueOf(1.0));
        double correctionScale = 1.0;
        try {
            correctionScale = Double.parseDouble(res);
        } catch (NumberFormatException e) {
        }
        return correctionScale;
    }

    public void setUserPremiumMapScaleCorrection(double scale) {
        putString("userpremiummapscale", String.valueOf(scale));
    }

    /*
     * navigation arrow type
     */
    public int getNavigationArrowMethod() {
        // An empty string marks the setting as unset. Stored text is parsed with Integer.parseInt,
        // so decimal only, and text that won't parse gives 1.
        String value = getString("navigationarrowmethod", "");

        // if not set, go to rotating arrow if sensors present. If not, fixed in direction of travel.
        if (value.equals("")) {
            // Unset case: 1 when the device reports a magnetic-field sensor, otherwise 2. This
            // choice is not stored and is made again on each call.
            SensorManager smgr = (SensorManager) VRApplication.getApp().getSystemService(Context.SENSOR_SERVICE);
            return (smgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) ? 1 : 2;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public void setNavigationArrowMethod(int method) {
        putString("navigationarrowmethod", String.valueOf(method));
    }

    public long getSubscriptionPromptLastTimeShown() {
        // 0 until a time has been stored.
        long timeShow = getLong("SubscriptionPromptLastTimeShown", 0);
        return timeShow;
    }

    public void setSubscriptionPromptLastTimeShown(long value) {
        putLong("SubscriptionPromptLastTimeShown", value);
    }

    /*
     * distance in metres before last point on the route is considered achieved
     * ROUTE elements closer than this distance are excluded
     */

    public int getRouteAchievalDistance() {
        // Default 10 when nothing is stored or the text won't decode.
        int res = 10; // default value
        String resString = getString("navigationnextwptdistance_ve", String.valueOf(res));

        try {
            res = Integer.decode(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setRouteAchievalDistance(int dist) {
        putString("navigationnextwptdistance_ve", String.valueOf(dist));
    }

    /*
     * distance at which off route alarm activates
     */

    public int getOffRouteAlarmDistance() {
        int res = 50; // default value
        String resString = getString("navigationxtealarmdistance", String.valueOf(res));
        try {
            // Uses Integer.parseInt rather than decode, so hex or #-prefixed text is not accepted
            // here and falls back to the default 50.
            res = Integer.parseInt(resString);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public void setOffRouteAlarmDistance(int dist) {
        putString("navigationxtealarmdistance", String.valueOf(dist));
    }

    public String getUrlConditions(String type) {
        // Builds the query from the given type, the default locale's language code such as en, and
        // a fixed appst value of 3.
        int appst = 3;

        String uiLang = Locale.getDefault().getLanguage();

        return "http://www.legal-pages.example/help/legal/?type=" + type + "&lang=" + uiLang + "&appst=" + appst;
    }

    public boolean isProfileRoutesReduced() {
        return getBoolean("profiletab_reduced_routes", false);
    }

    public void setProfileRoutesReduced(boolean reduced) {
        putBoolean("profiletab_reduced_routes", reduced);
    }

    public boolean isProfileTracksReduced() {
        return getBoolean("profiletab_reduced_tracks", false);
    }

    public void setProfileTracksReduced(boolean reduced) {
        putBoolean("profiletab_reduced_tracks", reduced);
    }

    public boolean getAddWatchFirstTime() {
        return getBoolean("AddtoWatchFirstTime", true);
    }

    public void setAddWatchFirstTime(boolean firstTime) {
        putBoolean("AddtoWatchFirstTime", firstTime);
    }

    public boolean getAddWatchDontAskAgain() {
        return getBoolean("AddToWatchDontAskAgain", false);
    }

    public void setAddWatchDontAskAgain(boolean dontAsk) {
        putBoolean("AddToWatchDontAskAgain", dontAsk);
    }

    public boolean getShowCompass() {
        // On the first read the stored value is seeded from the run count: more than one run
        // stores true, otherwise false. Because the seed is stored, a first-run false stays in
        // place on later runs until setShowCompass changes it.
        if (!getPref().contains("showCompass")) {
            if (AppSettings.getInstance().getTimesAppRun() > 1) {
                setShowCompass(true);
            } else {
                setShowCompass(false);
            }
        }
        return getBoolean("showCompass", false);
    }

    public void setShowCompass(boolean shouldShow) {
        putBoolean("showCompass", shouldShow);
    }

    public boolean isNightMode() {
        // Loads the stored value once; later calls return the field until setNightMode changes it.
        if (!mNightModeInSync) {
            mNightMode = getBoolean("NightMode", false);
            mNightModeInSync = true;
        }
        return mNightMode;
    }

    public void setNightMode(boolean nightMode) {
        // Updates the cache before writing, so isNightMode never needs to read the store again.
        mNightMode = nightMode;
        mNightModeInSync = true;
        putBoolean("NightMode", nightMode);
    }

    public void setHasShownSaveAreaTooltip(boolean shown) {
        putBoolean("TooltipSaveArea", shown);
    }

    public boolean hasShownSaveAreaTooltip() {
        return getBoolean("TooltipSaveArea", false);
    }

    public void setTooltipRouteMapSaveOffline(boolean show) {
        putBoolean("TooltipRouteMapSaveArea", show);
    }

    public boolean isToolTipRouteMapShown() {
        return getBoolean("TooltipRouteMapSaveArea", false);
    }

    public boolean isSkylineFocusModeEnabled() {
        return getBoolean("skylineCameraContinuousFocusMode", false);
    }

    public void setSkylineFocusMode(boolean enable) {
        putBoolean("skylineCameraContinuousFocusMode", enable);
    }

    public boolean isSkylineGyroOrientationEnabled() {
        // When nothing is stored, the default is false on a device where BullittUtils.isItLRDevice
        // is true and true everywhere else.
        return getBoolean("skylineGyroOrientation", !BullittUtils.isItLRDevice());
    }

    /**
     * Private, so it is reached only through setValueByKey with preference_skyline_use_gyro.
     */
    private void setSkylineGyroOrientation(boolean enable) {
        putBoolean("skylineGyroOrientation", enable);
    }

    public boolean getRouteLocateMeRouteSeen(String id) {
        // True once the per-id counter reaches 2, that is after setRouteLocateMeRouteSeen has been
        // called twice for that id: 0 and 1 give false, 2 or more gives true.
        return getInt("routeLocateMeRouteSeen" + id, 0) >= 2;
    }

    public void setRouteLocateMeRouteSeen(String id) {
        // Increments the counter for each call and has no cap.
        int times = getInt("routeLocateMeRouteSeen" + id, 0);
        putInt("routeLocateMeRouteSeen" + id, times + 1);
    }

    public boolean getCorrectGPSAltitude() {
        // Same default rule as gyro orientation: false where BullittUtils.isItLRDevice is true,
        // true elsewhere.
        return getBoolean("correctGpsAltitude", !BullittUtils.isItLRDevice());
    }

    public void setCorrectGPSAltitude(boolean enable) {
        putBoolean("correctGpsAltitude", enable);
    }

    public void setRouteLocateMeGPSseen(String id) {
        // One flag per id, set to true and never cleared here.
        putBoolean("routeLocateMeGPSseen" + id, true);
    }

    public boolean getRouteLocateMeGPSseen(String id) {
        return getBoolean("routeLocateMeGPSseen" + id, false);
    }

    public void setMapFullScreenMode(boolean fullScreen) {
        putBoolean("fullScreenMode", fullScreen);
    }

    public boolean getMapFullScreenMode() {
        return getBoolean("fullScreenMode", false);
    }

    public void setLocationServices(int locationServices) {
        // Reads the old value before writing, so the GPS provider is asked to update only when the
        // value really changes.
        int previousServices = getLocationServices();
        putInt("location_services", locationServices);

        if (previousServices != locationServices) {
            VRLocationProvider.getGpsInstance().update();
        }
    }

    public int getLocationServices() {
        // 0 until a value is stored.
        return getInt("location_services", 0);
    }

    /**
     * Returns a setting as text for a preference key string, using the typed getter so defaults
     * and migrations apply. MapAutorotate and fasterDrawing go to migrating getters whose values
     * live under the suffixed keys. An unknown key throws IllegalArgumentException.
     */
    public String getValueByKey(String key) {
        switch (key) {
            case "trackmintime":
                return Integer.toString(getTrackMinimumTime());
            case "trackmindist":
                return Integer.toString(getTrackMinimumDistance());
            case "tracksplittime":
                return "" + getTrackSplitTime();
            case "trackmarktime":
                return "" + getTrackMarkTime();
            case "trackStatsConfigTopLeft":
                return String.valueOf(getTrackStatsConfigTopLeft());
            case "trackStatsConfigTopRight":
                return String.valueOf(getTrackStatsConfigTopRight());
            case "trackStatsConfigBottomLeft":
                return String.valueOf(getTrackStatsConfigBottomLeft());
            case "autorecord2":
                return Boolean.toString(getAutoRecord());
            case "nationalgrid":
                return Short.toString(getOverrideCountryCoordType());
            case "units":
                return Integer.toString(getLengthType());
            case "coordinates":
                return Integer.toString(getCoordinateType());
            case "deviceOrientationLock":
                return Integer.toString(getDeviceOrientationLock());
            case "MapAutorotate":
                return Integer.toString(getMapAutorotate());
            case "showCompass":
                return Boolean.toString(getShowCompass());
            case "ScreenOnKey":
                return Boolean.toString(getKeepScreenOn());
            case "NightMode":
                return Boolean.toString(isNightMode());
            case "showHudcompass":
                return Boolean.toString(showHudCompass());
            case "mapTripViewFields":
                return Boolean.toString(getHasExtraTripField());
            case "showscalebar":
                return Boolean.toString(showScaleBar());
            case "showcoordinatesbar":
                return Boolean.toString(showCoordinatesBar());
            case "ScaleIsLocked":
                return Boolean.toString(getScaleIsLocked());
            case "mapmultitouch":
                return Boolean.toString(allowMapMultiTouch());
            case "ScreenOnWhileChargingKey":
                return Boolean.toString(getKeepScreenOnWhileCharging());
            case "tripscrolltime":
                return Integer.toString(getTripViewScrollTimeWindow());
            case "trackstyle":
                // Pads a single hex digit to two: a style of 5 gives 0x5, which becomes 0x05,
                // while 0x20 already has two digits and is left as it is. setValueByKey decodes
                // either form.
                String hexString = "0x" + Integer.toHexString(getTrackStyle());
                if (hexString.length() == 3) {
                    hexString = "0x0" + hexString.substring(2);
                }
                return hexString;
            case "widelines":
                return Boolean.toString(getDrawLarge());
            case "bigtext":
                return Boolean.toString(getDrawBigText());
            case "drawbuddyoutline":
                return Boolean.toString(showBuddyOutline());
            case "fasterDrawing":
                return Integer.toString(getDrawSpeed());
            case "SettingsGPSMode":
                return Integer.toString(getGPSMode());
            case "GpsIntervalRequestKey":
                return Integer.toString(getGpsIntervalRequest());
            case "GpsAutoDisconnect":
                return Integer.toString(getGpsAutoDisconnect());
            case "GPSSingleFix":
                return Boolean.toString(getGpsSingleFix());
            case "headingvectortime":
                return Integer.toString(getHeadingVectorTime());
            case "stationaryspeed":
                return Double.toString(getGPSMinimumStationarySpeed());
            case "headingsamples":
                return Integer.toString(getGPSDirectionSampleNumber());
            case "correctGpsAltitude":
                return Boolean.toString(getCorrectGPSAltitude());
            case "userpremiummapscale":
                return Double.toString(getUserPremiumMapScaleCorrection());
            case "useronlinemapscale":
                return Double.toString(getUserOnlineMapScaleCorrection());
            case "onlinemapcachesize":
                return Integer.toString(getOnlineMapCacheSize());
            case "displaytilebuttons":
                return Boolean.toString(getDisplayTileButtons());
            case "displayPromobutton":
                return Boolean.toString(getDisplayPromoButton());
            case "syncuploadroutes":
                return Boolean.toString(syncUploadRoutes());
            case "syncdownloadtracks":
                return Boolean.toString(syncDownloadTracks());
            case "beaconpin":
                // Can return null while the AppSettings PIN flag is unset.
                return getBuddyBeaconPin();
            case "beaconperiod":
                return Integer.toString(getBuddyBeaconReportPeriod());
            case "beaconqueue":
                return Boolean.toString(queueBuddyBeaconReports());
            case "beaconautostart":
                return Boolean.toString(getBuddyBeaconAutostartSetting());
            case "navigationautofollow":
                return Boolean.toString(autoFollowRoute());
            case "navigationnextwptdistance_ve":
                return Integer.toString(getRouteAchievalDistance());
            case "navigationarrowmethod":
                return Integer.toString(getNavigationArrowMethod());
            case "navigationarrivalalarmon":
                return Boolean.toString(getPoiWptAlarmSetting());
            case "whichWaypointToAlarm":
                return Integer.toString(getOnWhichWaypointsToAlarm());
            case "navigationarrivalalarmdistance":
                return Integer.toString(getArrivalAlarmDistance());
            case "navigationarrivaltone":
                return getArrivalAlarmSound();
            case "navigationxtealarmon":
                return Boolean.toString(getOffRouteAlarmSetting());
            case "navigationxtealarmdistance":
                return Integer.toString(getOffRouteAlarmDistance());
            case "navigationxtetone":
                return getOffRouteAlarmSound();
            case "GPXExportIncludeAuthorKey":
                return Boolean.toString(getGPXExportIncludeAuthor());
            case "searchlocal":
                return Boolean.toString(searchLocal());
            case "searchserver":
                return Boolean.toString(searchServer());
            case "promptforgazetteerdownload":
                return Boolean.toString(shouldPromptForGazetteerDownload());
            case "sendVRCrashReports":
                return Boolean.toString(getCrashReportsAutoSend());
            case "troubleshootLogActive":
                return Boolean.toString(isLogActive());
            case "preference_skyline_camera_focus":
                return Boolean.toString(isSkylineFocusModeEnabled());
            case "preference_skyline_use_gyro":
                return Boolean.toString(isSkylineGyroOrientationEnabled());
            case "location_services":
                return Integer.toString(getLocationServices());
            default:
                throw new IllegalArgumentException("keyword not found: " + key);
        }
    }

    /**
     * Parses the text and calls the matching setter, so the setters' side effects (listeners,
     * analytics, caches, the GPS update) also run. Booleans use Boolean.parseBoolean, so any text
     * other than true, in any letter case, stores false. A NumberFormatException is printed and
     * the setting is left as it was; an unknown key still throws IllegalArgumentException out of
     * the method.
     */
    public void setValueByKey(String key, String stateValue) {
        // the buddy beacon PIN is not written to the log
        System.out.println("flotset: prefstest: setValueByKey: " + key + " := " + ("beaconpin".equals(key) ? "***" : stateValue));
        try {
            switch (key) {
                case "trackmintime":
                    setTrackMinimumTime(Integer.parseInt(stateValue));
                    break;
                case "trackmindist":
                    setTrackMinimumDistance(Integer.parseInt(stateValue));
                    break;
                case "tracksplittime":
                    setTrackSplitTime(Integer.parseInt(stateValue));
                    break;
                case "trackmarktime":
                    setTrackMarkTime(Integer.parseInt(stateValue));
                    break;
                case "trackStatsConfigTopLeft":
                    setTrackStatsConfigTopLeft(Integer.parseInt(stateValue));
                    break;
                case "trackStatsConfigTopRight":
                    setTrackStatsConfigTopRight(Integer.parseInt(stateValue));
                    break;
                case "trackStatsConfigBottomLeft":
                    setTrackStatsConfigBottomLeft(Integer.parseInt(stateValue));
                    break;
                case "autorecord2":
                    setAutoRecord(Boolean.parseBoolean(stateValue));
                    break;
                case "nationalgrid":
                    setOverrideCountryCoordType(Short.parseShort(stateValue));
                    break;
                case "units":
                    setLengthType(Integer.parseInt(stateValue));
                    break;
                case "coordinates":
                    setCoordinateType(Integer.parseInt(stateValue));
                    break;
                case "deviceOrientationLock":
                    setDeviceOrientationLock(Integer.parseInt(stateValue));
                    break;
                case "MapAutorotate":
                    // Writes the multi-state int under MapAutorotate2 and does not touch the old
                    // boolean key.
                    setMapAutorotate(Integer.parseInt(stateValue));
                    break;
                case "showCompass":
                    setShowCompass(Boolean.parseBoolean(stateValue));
                    break;
                case "ScreenOnKey":
                    setKeepScreenOn(Boolean.parseBoolean(stateValue));
                    break;
                case "NightMode":
                    setNightMode(Boolean.parseBoolean(stateValue));
                    break;
                case "showHudcompass":
                    setShowHudCompass(Boolean.parseBoolean(stateValue));
                    break;
                case "mapTripViewFields":
                    setHasExtraTripField(Boolean.parseBoolean(stateValue));
                    break;
                case "showscalebar":
                    setShowScaleBar(Boolean.parseBoolean(stateValue));
                    break;
                case "showcoordinatesbar":
                    setShowCoordinatesBar(Boolean.parseBoolean(stateValue));
                    break;
                case "ScaleIsLocked":
                    setScaleIsLocked(Boolean.parseBoolean(stateValue));
                    break;
                case "mapmultitouch":
                    setAllowMapMultiTouch(Boolean.parseBoolean(stateValue));
                    break;
                case "ScreenOnWhileChargingKey":
                    setKeepScreenOnWhileCharging(Boolean.parseBoolean(stateValue));
                    break;
                case "tripscrolltime":
                    setTripViewScrollTimeWindow(Integer.parseInt(stateValue));
                    break;
                case "trackstyle":
                    // Uses Integer.decode so the 0x-prefixed text from getValueByKey parses back,
                    // for example 0x05 to 5.
                    setTrackStyle(Integer.decode(stateValue));
                    break;
                case "widelines":
                    setDrawLarge(Boolean.parseBoolean(stateValue));
                    break;
                case "bigtext":
                    setDrawBigText(Boolean.parseBoolean(stateValue));
                    break;
                case "drawbuddyoutline":
                    setShowBuddyOutline(Boolean.parseBoolean(stateValue));
                    break;
                case "fasterDrawing":
                    // Writes fasterDrawing2 directly, so the old boolean key is not removed here.
                    setDrawSpeed(Integer.parseInt(stateValue));
                    break;
                case "SettingsGPSMode":
                    setGPSMode(Integer.parseInt(stateValue));
                    break;
                case "GpsIntervalRequestKey":
                    setGpsIntervalRequest(Integer.parseInt(stateValue));
                    break;
                case "GpsAutoDisconnect":
                    setGpsAutoDisconnect(Integer.parseInt(stateValue));
                    break;
                case "GPSSingleFix":
                    setGpsSingleFix(Boolean.parseBoolean(stateValue));
                    break;
                case "headingvectortime":
                    setHeadingVectorTime(Integer.parseInt(stateValue));
                    break;
                case "stationaryspeed":
                    setGPSMinimumStationarySpeed(Double.parseDouble(stateValue));
                    break;
                case "headingsamples":
                    setGPSDirectionSampleNumber(Integer.parseInt(stateValue));
                    break;
                case "correctGpsAltitude":
                    setCorrectGPSAltitude(Boolean.parseBoolean(stateValue));
                    break;
                case "userpremiummapscale":
                    setUserPremiumMapScaleCorrection(Double.parseDouble(stateValue));
                    break;
                case "useronlinemapscale":
                    setUserOnlineMapScaleCorrection(Double.parseDouble(stateValue));
                    break;
                case "onlinemapcachesize":
                    setOnlineMapCacheSize(Integer.parseInt(stateValue));
                    break;
                case "displaytilebuttons":
                    setDisplayTileButtons(Boolean.parseBoolean(stateValue));
                    break;
                case "displayPromobutton":
                    setDisplayPromoButton(Boolean.parseBoolean(stateValue));
                    break;
                case "syncuploadroutes":
                    setSyncUploadRoutes(Boolean.parseBoolean(stateValue));
                    break;
                case "syncdownloadtracks":
                    setSyncDownloadTracks(Boolean.parseBoolean(stateValue));
                    break;
                case "beaconpin":
                    // A PIN set this way is always marked as not hashed.
                    setBuddyBeaconPin(stateValue, false);
                    break;
                case "beaconperiod":
                    setBuddyBeaconReportPeriod(Integer.parseInt(stateValue));
                    break;
                case "beaconqueue":
                    setQueueBuddyBeaconReports(Boolean.parseBoolean(stateValue));
                    break;
                case "beaconautostart":
                    setAutostartBuddyBeacon(Boolean.parseBoolean(stateValue));
                    break;
                case "navigationautofollow":
                    setAutoFollowRoute(Boolean.parseBoolean(stateValue));
                    break;
                case "navigationnextwptdistance_ve":
                    setRouteAchievalDistance(Integer.parseInt(stateValue));
                    break;
                case "navigationarrowmethod":
                    setNavigationArrowMethod(Integer.parseInt(stateValue));
                    break;
                case "navigationarrivalalarmon":
                    setPoiWptAlarmSetting(Boolean.parseBoolean(stateValue));
                    break;
                case "whichWaypointToAlarm":
                    setOnWhichWaypointsToAlarm(Integer.parseInt(stateValue));
                    break;
                case "navigationarrivalalarmdistance":
                    setArrivalAlarmDistance(Integer.parseInt(stateValue));
                    break;
                case "navigationarrivaltone":
                    setArrivalAlarmSound(stateValue);
                    break;
                case "navigationxtealarmon":
                    setOffRouteAlarmSetting(Boolean.parseBoolean(stateValue));
                    break;
                case "navigationxtealarmdistance":
                    setOffRouteAlarmDistance(Integer.parseInt(stateValue));
                    break;
                case "navigationxtetone":
                    setOffRouteAlarmSound(stateValue);
                    break;
                case "GPXExportIncludeAuthorKey":
                    setGPXExportIncludeAuthor(Boolean.parseBoolean(stateValue));
                    break;
                case "searchlocal":
                    setSearchLocal(Boolean.parseBoolean(stateValue));
                    break;
                case "searchserver":
                    setSearchServer(Boolean.parseBoolean(stateValue));
                    break;
                case "promptforgazetteerdownload":
                    setPromptForGazetteerDownload(Boolean.parseBoolean(stateValue));
                    break;
                case "sendVRCrashReports":
                    setCrashReportsAutoSend(Boolean.parseBoolean(stateValue));
                    break;
                case "troubleshootLogActive":
                    setLogActive(Boolean.parseBoolean(stateValue));
                    break;
                case "preference_skyline_camera_focus":
                    setSkylineFocusMode(Boolean.parseBoolean(stateValue));
                    break;
                case "preference_skyline_use_gyro":
                    setSkylineGyroOrientation(Boolean.parseBoolean(stateValue));
                    break;
                case "location_services":
                    setLocationServices(Integer.parseInt(stateValue));
                    break;
                default:
                    throw new IllegalArgumentException("keyword not found: " + key);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public int getRouteOpacity() {
        // Fixed at 255; no stored setting changes it.
        return 255;
    }

    public long getGPSPositionTimeout() {
        // 300000 ms is five minutes.
        return 300000; // in ms
    }

    public boolean getClampPanToBounds() {
        // Always false; no stored setting changes it.
        return false;
    }

    public boolean getIsDemoMode() {
        // Always false; no stored setting changes it.
        return false;
    }

    public double getMaximumAccuracy() {
        // Fixed at 100; no stored setting changes it.
        return 100;
    }
}
