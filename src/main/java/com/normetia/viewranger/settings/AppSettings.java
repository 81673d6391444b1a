/*
 * Stores general app state in the "VRAppPrefs" preferences file: run counts, rating prompt state,
 * analytics consent, sync times, permission answers, device flags and trip view profiles. Each
 * value has a fixed key and a typed getter and setter pair that goes through the BaseSettings
 * helpers, so a missing file yields the default and writes are dropped. Trip view profiles are
 * flattened into comma-separated strings by the private serialize helpers and rebuilt on load. Two
 * folder ids are migrated lazily out of UserSettings on first read, push notification ids come
 * from a wrapping counter, and the flyover flag is stored as a tagged string.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.tripview.VRTripViewProfileSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class AppSettings extends BaseSettings {
    private static AppSettings sInstance;

    /**
     * Creates the shared instance on the first call, and later calls return the same object. Its
     * preferences file is opened only when a value is first read or written.
     */
    public static AppSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettings();
        }
        return sInstance;
    }

    @Override
    protected SharedPreferences createPreference(Context context) {
        if(context == null){
            return null;
        }
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        return context.getSharedPreferences("VRAppPrefs", 0);
    }

    /**
     * Reads one of two boolean settings by its key text so that generic callers can use it. Any
     * other key throws IllegalArgumentException instead of returning a default. The analyzation
     * key goes through its getter, so the result also depends on the analytics flag.
     */
    public boolean getPrefValueByKey(String key) {
        switch (key) {
            case "AnalyticsAnalyzationEnabled":
                return getAnalyticsAnalyzationEnabled();
            case "AnalyticsEnabled":
                return getAnalyticsEnabled();
            default:
                throw new IllegalArgumentException("keyword not found: " + key);
        }
    }

    /**
     * Write counterpart of getPrefValueByKey, accepting the same two keys. Writing the analyzation
     * key stores only that flag, so reading it back can still give false while analytics is off.
     */
    public void setPrefValueByKey(String key, boolean value) {
        switch (key) {
            case "AnalyticsAnalyzationEnabled":
                setAnalyticsAnalyzationEnabled(value);
                break;
            case "AnalyticsEnabled":
                setAnalyticsEnabled(value);
                break;
            default:
                throw new IllegalArgumentException("keyword not found: " + key);
        }
    }

    private static final String PREF_KEY_TIMES_APP_RUN = "TimesAppRun";
    public long getTimesAppRun() {
        // Defaults to 0 until a count has been stored.
        return getLong(PREF_KEY_TIMES_APP_RUN, 0);
    }
    public void setTimesAppRun(long value) {
        putLong(PREF_KEY_TIMES_APP_RUN, value);
    }

    private static final String PREF_KEY_INSTALLATION_DATE = "InstallationDate";
    /**
     * Returns 0 when nothing has been stored, which keeps an unset value apart from any stored
     * one.
     */
    public long getInstallationDate() {
        return getLong(PREF_KEY_INSTALLATION_DATE, 0);
    }
    public void setInstallationDate(long value) {
        putLong(PREF_KEY_INSTALLATION_DATE, value);
    }

    private static final String PREF_KEY_RATING_PROMPT_SHOWN = "RatingPromptShown";
    /**
     * The rating prompt keeps its own shown flag, show count, run count and installation date
     * under keys separate from TimesAppRun and InstallationDate. Writing one set never changes the
     * other.
     */
    public boolean getRatingPromptShown() {
        return getBoolean(PREF_KEY_RATING_PROMPT_SHOWN, false);
    }
    public void setRatingPromptShown(boolean value) {
        putBoolean(PREF_KEY_RATING_PROMPT_SHOWN, value);
    }

    private static final String PREF_KEY_RATING_PROMPT_TIMES_SHOWN = "RatingPromptTimesShown";
    public int getRatingPromptTimesShown() {
        return getInt(PREF_KEY_RATING_PROMPT_TIMES_SHOWN, 0);
    }
    public void setRatingPromptTimesShown(int value) {
        putInt(PREF_KEY_RATING_PROMPT_TIMES_SHOWN, value);
    }

    private static final String PREF_KEY_RATING_PROMPT_TIMES_APP_RUN = "RatingPromptTimesAppRun";
    public long getRatingPromptTimesAppRun() {
        return getLong(PREF_KEY_RATING_PROMPT_TIMES_APP_RUN, 0);
    }
    public void setRatingPromptTimesAppRun(long value) {
        putLong(PREF_KEY_RATING_PROMPT_TIMES_APP_RUN, value);
    }

    private static final String PREF_KEY_RATING_PROMPT_INSTALLATION_DATE = "RatingPromptInstallationDate";
    public long getRatingPromptInstallationDate() {
        return getLong(PREF_KEY_RATING_PROMPT_INSTALLATION_DATE, 0);
    }
    public void setRatingPromptInstallationDate(long value) {
        putLong(PREF_KEY_RATING_PROMPT_INSTALLATION_DATE, value);
    }

    private static final String PREF_KEY_SOMR_UPDATE_DATE = "SOMRUpdateDate";
    public long getSOMRUpdateDate() {
        return getLong(PREF_KEY_SOMR_UPDATE_DATE, 0);
    }
    public void setSOMRUpdateDate(long value) {
        putLong(PREF_KEY_SOMR_UPDATE_DATE, value);
    }

    private static final String PREF_KEY_ANALYTICS_ENABLED = "AnalyticsEnabled";
    public boolean getAnalyticsEnabled() {
        // Defaults to true, so analytics stays on until false is stored.
        return getBoolean(PREF_KEY_ANALYTICS_ENABLED, true);
    }

    public void setAnalyticsEnabled(boolean val) {
        putBoolean(PREF_KEY_ANALYTICS_ENABLED, val);
    }

    private static final String PREF_KEY_ANALYTICS_ANALYZATION_ENABLED = "AnalyticsAnalyzationEnabled";

    public boolean getAnalyticsAnalyzationEnabled() {
        // True only when the analyzation flag was stored as true and analytics has not been set to
        // false. For example, analyzation true with analytics false gives false. Analytics is read
        // with its own default of true, so leaving it unset does not block analyzation.
        return getBoolean(PREF_KEY_ANALYTICS_ANALYZATION_ENABLED, false) && getBoolean(PREF_KEY_ANALYTICS_ENABLED, true);
    }

    public void setAnalyticsAnalyzationEnabled(boolean val) {
        putBoolean(PREF_KEY_ANALYTICS_ANALYZATION_ENABLED, val);
    }

    private static final String PREF_KEY_BUDDY_PIN_IS_SET = "VRBuddyPinSet";
    /**
     * Defaults to false until setBuddyPINSet stores a value.
     */
    public boolean isBuddyPINSet() {
        return getBoolean(PREF_KEY_BUDDY_PIN_IS_SET, false);
    }
    public void setBuddyPINSet(boolean value) {
        putBoolean(PREF_KEY_BUDDY_PIN_IS_SET, value);
    }

    private static final String PREF_KEY_ACCOUNT_REMINDER_ENABLED = "Show Account Reminder: ";
    public boolean shouldShowAccountReminder() {
        // This class defines no setter for this key. The value defaults to true when absent, and
        // the key text, including its trailing colon and space, must match exactly.
        return getBoolean(PREF_KEY_ACCOUNT_REMINDER_ENABLED, true);
    }

    /**
     * Splits comma-separated text back into an array. StringTokenizer skips empty tokens, so
     * "a,,b" gives two entries. Null, "" or text made only of commas gives null rather than an
     * empty array. A value that itself contains a comma comes back as two entries.
     */
    private String[] deSerializeStringToStringArray(String text) {
        String[] sarray = null;
        if (text != null) {
            StringTokenizer tokenizer = new StringTokenizer(text, ",");
            int count2 = tokenizer.countTokens();
            if (tokenizer.hasMoreTokens()) {
                sarray = new String[count2];
                for (int i = 0; i < count2; i++) {
                    if (tokenizer.hasMoreTokens()) {
                        sarray[i] = tokenizer.nextToken();
                    } else {
                        sarray[i] = "";
                    }
                }
            }
        }

        return sarray;
    }

    /**
     * Joins the values with commas and no escaping. A null array gives null, and an empty array
     * gives "", which deSerializeStringToStringArray reads back as null. A null element is
     * appended as the text "null".
     */
    private String serializeStringArrayForStorage(String[] values) {
        String text = null;
        if (values != null) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(values[i]);
            }
            text = builder.toString();
        }

        return text;
    }

    /**
     * Parses comma-separated ints, tokenizing the same way as the string version. If
     * Integer.parseInt rejects any token, such as "x" or " 2" with its space, the whole result is
     * discarded: "1,x,3" returns null, not a partial array.
     */
    private int[] deSerializeStringToIntArray(String text) {
        int sarray[] = null;
        if (text != null) {
            StringTokenizer tokenizer = new StringTokenizer(text, ",");
            int count2 = tokenizer.countTokens();
            if (tokenizer.hasMoreTokens()) {
                sarray = new int[count2];
                try {
                    for (int i = 0; i < count2; i++) {
                        if (tokenizer.hasMoreTokens()) {
                            sarray[i] = Integer.parseInt(tokenizer.nextToken());
                        } else {
                            sarray[i] = 0;
                        }
                    }
                } catch (NumberFormatException e) {
                    sarray = null;
                }
            }
        }

        return sarray;
    }

    /**
     * Inverse of deSerializeStringToIntArray: {3, 0, 7} becomes "3,0,7". Null gives null and an
     * empty array gives "".
     */
    private String serializeIntArrayForStorage(int[] values) {
        String text = null;
        if (values != null) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                Integer val = values[i];
                builder.append(val.toString());
            }
            text = builder.toString();
        }

        return text;
    }

    /**
     * These four keys together hold the trip view profiles: a count, plus names, layouts and field
     * types, each stored as comma-separated text. Field types are stored flat, eight per profile
     * in profile order.
     */
    private static final String PREF_KEY_TRIP_VIEW_PROFILE_COUNT = "VRTripViewProfileCount";
    private static final String PREF_KEY_TRIP_VIEW_PROFILE_NAMES = "VRTripViewProfileNames";
    private static final String PREF_KEY_TRIP_VIEW_PROFILE_LAYOUTS = "VRTripViewProfileLayouts";
    private static final String PREF_KEY_TRIP_VIEW_PROFILE_FIELD_TYPES = "VRTripViewProfileFieldTypes";

    /**
     * Appends the stored profiles to tripProfiles without clearing it, and each key falls back to
     * a resource default when absent. Profile i takes layouts[i] and the eight field types at
     * indexes i*8 to i*8+7, so the stored arrays must hold at least count and count*8 entries.
     * Example: with a count of 2 and 16 field types, profile 1 uses entries 8 to 15.
     */
    public void tripViewProfilesLoad(List<VRTripViewProfileSettings> tripProfiles) {
        Context context = VRApplication.getAppContext();
        int numberOfProfiles = getInt(PREF_KEY_TRIP_VIEW_PROFILE_COUNT, context.getResources().getInteger(R.integer.default_value_tripviewprofiles));
        int[] layouts = deSerializeStringToIntArray(getString(PREF_KEY_TRIP_VIEW_PROFILE_LAYOUTS, context.getString(R.string.default_value_tripviewlayouts)));
        int[] fieldTypes = deSerializeStringToIntArray(getString(PREF_KEY_TRIP_VIEW_PROFILE_FIELD_TYPES, context.getString(R.string.default_value_tripviewfieldtypes)));
        String[] names = deSerializeStringToStringArray(getString(PREF_KEY_TRIP_VIEW_PROFILE_NAMES, context.getString(R.string.default_value_tripviewnames)));

        // The navigation title is used only when no name list could be read at all. A list that
        // merely has blank entries gives those profiles the numbered trip title.
        boolean shouldUpdateNames = names == null;
        int navProfileIndex = context.getResources().getInteger(R.integer.default_value_tripviewprofile_navigation_index);

        for (int i = 0; i < numberOfProfiles; i++) {
            int layout = layouts[i];
            // Each profile gets its own fresh 8-slot array, so profiles never share field type
            // storage with each other or with the flat array.
            int profileFieldTypes[] = new int[8];
            System.arraycopy(fieldTypes, i * 8, profileFieldTypes, 0, 8);
            String name = (names != null && i < names.length) ? names[i] : null;
            // A missing or empty name becomes the trip title plus the 1-based position, so index 2
            // gives "<trip title> 3". When the whole list was absent, the navigation profile index
            // gets the navigation title instead.
            if (name == null || name.length() <= 0) {
                name = context.getString(R.string.trackview_trip_title) + " " + (i + 1);
                if(shouldUpdateNames && i == navProfileIndex){
                    name = context.getString(R.string.trackview_navigation_title);
                }
            }

            VRTripViewProfileSettings profile = new VRTripViewProfileSettings(name, layout, profileFieldTypes);
            tripProfiles.add(profile);

        }
    }

    /**
     * Flattens the profiles into the four keys that tripViewProfilesLoad reads. A null list is
     * stored as zero profiles with empty texts. Each profile's getFieldTypes() must hold at least
     * eight values, or arraycopy throws. The layout slot receives getNumberOfFields().
     */
    public void tripViewProfilesSave(List<VRTripViewProfileSettings> tripProfiles) {
        if (tripProfiles == null) {
            tripProfiles = new Vector<>();
        }

        int numberOfProfiles = tripProfiles.size();

        String names[] = new String[numberOfProfiles];
        int layouts[] = new int[numberOfProfiles];
        int fieldTypes[] = new int[numberOfProfiles * 8];

        for (int i = 0; i < numberOfProfiles; i++) {
            VRTripViewProfileSettings settings = tripProfiles.get(i);
            names[i] = settings.getName();
            layouts[i] = settings.getNumberOfFields();
            System.arraycopy(settings.getFieldTypes(), 0, fieldTypes, i * 8, 8);
        }


        String layoutText = serializeIntArrayForStorage(layouts);
        String fieldTypeText = serializeIntArrayForStorage(fieldTypes);
        String nameText = serializeStringArrayForStorage(names);

        // The count is written from the list size, so it always matches the number of names and
        // layouts written alongside it.
        putInt(PREF_KEY_TRIP_VIEW_PROFILE_COUNT, numberOfProfiles);
        putString(PREF_KEY_TRIP_VIEW_PROFILE_NAMES, nameText);
        putString(PREF_KEY_TRIP_VIEW_PROFILE_LAYOUTS, layoutText);
        putString(PREF_KEY_TRIP_VIEW_PROFILE_FIELD_TYPES, fieldTypeText);
    }

    private static final String PREF_KEY_MAXIMUM_RECORDED_GPS_SPEED = "VRRecordedMaxSpeed_";
    public double getMaximumRecordedGPSSpeed() {
        // Stored as a float, so the double passed to setMaximumRecordedGPSSpeed loses precision.
        // Returns 0 when nothing has been stored.
        return getFloat(PREF_KEY_MAXIMUM_RECORDED_GPS_SPEED, 0);
    }

    public void setMaximumRecordedGPSSpeed(double speed) {
        putFloat(PREF_KEY_MAXIMUM_RECORDED_GPS_SPEED, (float) speed);
    }

    private final static String PREF_KEY_LAST_SYNC_TIME = "VRLastSyncTime";
    private final static String PREF_KEY_LAST_SERVER_TRACK_SYNC_TIME = "VRLastServerTrackSyncTime";

    /**
     * Without tracks this is the general sync time. With tracks it is the earlier of that time and
     * the track sync time: stored values of 500 and 300 give 300, and a never-set track time gives
     * 0.
     */
    public long getLastServerSyncTime(boolean tracks) {
        long lastCommsDate = getLong(PREF_KEY_LAST_SYNC_TIME, 0);
        if (tracks) {
            long lastServerTrackSyncTime = getLong(PREF_KEY_LAST_SERVER_TRACK_SYNC_TIME, 0);
            lastCommsDate = Math.min(lastCommsDate, lastServerTrackSyncTime);
        }
        return lastCommsDate;
    }

    /**
     * Always updates the general sync time. The track sync time moves only when tracks is true,
     * which is how it can fall behind and pull getLastServerSyncTime(true) back.
     */
    public void setLastServerSyncTime(long lastCommsDate, boolean tracks) {
        putLong(PREF_KEY_LAST_SYNC_TIME, lastCommsDate);
        if (tracks) {
            putLong(PREF_KEY_LAST_SERVER_TRACK_SYNC_TIME, lastCommsDate);
        }
    }

    private static final String KEY_USER_BIRTH_DATE = "userBirthKey";
    @Deprecated
    public Date getUserBirth() {
        // Reads text in day-month-year form separated by dashes. Returns null when no text is
        // stored or when the format cannot parse it, because the ParseException leaves date null.
        String value = getString(KEY_USER_BIRTH_DATE, null);
        if (value == null) {
            return null;
        } else {
            Date date = null;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
            try {
                date = simpleDateFormat.parse(value);
            } catch (ParseException e) {
            }
            return date;
        }
    }

    public String getGeneralPref(String key) {
        // Free-form string storage under keys the caller chooses; returns null when the key is
        // absent.
        return getString(key, null);
    }

    public void persistGeneralPref(String key, String value) {
        // A null value removes the key, so getGeneralPref returns null again afterwards.
        if (value == null) {
            remove(key);
        } else {
            putString(key, value);
        }
    }

    private static final String KEY_DEVICES_JSON = "devicesJson";

    public String getDevicesJson() {
        // Returned exactly as stored, with null when absent; this class does not parse the text.
        return getString(KEY_DEVICES_JSON, null);
    }

    public void setDevicesJson(String json) {
        putString(KEY_DEVICES_JSON, json);
    }

    private static final String PREF_KEY_LICENSE_STORAGE = "com.normetia.viewranger.VRLicenseKeysTemporaryKeeper.List";

    public String getLicenseStorage() {
        // Returned as stored, with null when absent. Its key is a fully qualified name, unlike the
        // other keys in this file.
        return getString(PREF_KEY_LICENSE_STORAGE, null);
    }

    public void setLicenseStorage(String licenseStorage) {
        putString(PREF_KEY_LICENSE_STORAGE, licenseStorage);
    }

    private static final String PREF_KEY_CURRENT_TAB = "current_tab";

    public String getCurrentTab(int def) {
        // The tab is stored as text, so the int default is converted to a string and the caller
        // gets a string back. For example, def 2 gives "2" when nothing is stored.
        return getString(PREF_KEY_CURRENT_TAB, ("" + def));
    }

    public void setCurrentTab(int currentTab) {
        putString(PREF_KEY_CURRENT_TAB, "" + currentTab);
    }

    public int getAskedPermission(String key) {
        // Each permission gets its own key made by prefixing "permission_asked_", so key "camera"
        // is stored under "permission_asked_camera". Returns 0 when no value was stored.
        return getInt("permission_asked_" + key, 0);
    }

    public void setAskedPermission(String key, int value) {
        putInt("permission_asked_" + key, value);
    }

    private static final String PREF_KEY_HIDE_SKYLINE_BUTTON = "HIDE_SKYLINE_BUTTON";

    public boolean getHideSkylineButton() {
        return getBoolean(PREF_KEY_HIDE_SKYLINE_BUTTON, false);
    }

    public void setHideSkylineButton(boolean hideSkylineButton) {
        putBoolean(PREF_KEY_HIDE_SKYLINE_BUTTON, hideSkylineButton);
    }

    private static final String PREF_KEY_SHOW_SKYLINE_ONBOARD = "New_Onboarding_Skyline";
    public boolean shouldShowSkylineOnboard() {
        // Defaults to true, so the onboarding counts as pending until false is stored.
        return getBoolean(PREF_KEY_SHOW_SKYLINE_ONBOARD, true);
    }
    public void setShowSkylineOnboard(boolean value) {
        putBoolean(PREF_KEY_SHOW_SKYLINE_ONBOARD, value);
    }

    private static final String PREF_KEY_TIP_LONG_PRESS_DISPLAYED = "TipLongPressDisplayed";
    public boolean getTipLongPressDisplayed() {
        return getBoolean(PREF_KEY_TIP_LONG_PRESS_DISPLAYED, false);
    }
    public void setTipLongPressDisplayed(boolean value) {
        putBoolean(PREF_KEY_TIP_LONG_PRESS_DISPLAYED, value);
    }

    private static final String PREF_KEY_DEVICE_ID = "Device MAC Address";

    public String getDeviceId() {
        // Returns null until setDeviceId has stored a value.
        return getString(PREF_KEY_DEVICE_ID, null);
    }

    private static final String PREF_KEY_SHOULD_SHOW_DEVICE_ACTIVATION_UI = "should show device activation ui";

    public void setShouldShowDeviceActivationUi(boolean shouldShowDeviceActivationUi) {
        putBoolean(PREF_KEY_SHOULD_SHOW_DEVICE_ACTIVATION_UI, shouldShowDeviceActivationUi);
    }

    public boolean getShouldShowDeviceActivationUi() {
        return getBoolean(PREF_KEY_SHOULD_SHOW_DEVICE_ACTIVATION_UI, false);
    }



    /**
     * Stores the device id of the current platform here.
     */
    public void setDeviceId(String deviceId) {
        putString(PREF_KEY_DEVICE_ID, deviceId);
    }

    /**
     * A stored false cannot be told apart from the false default. The separate checked flag below
     * records whether a value was ever determined.
     */
    private static final String PREF_KEY_IS_GPU_MALI = "isGPUMali";

    public void setIsMaliGPU(boolean isMali) {
        putBoolean(PREF_KEY_IS_GPU_MALI, isMali);
    }

    public boolean isMaliGPU() {
        return getBoolean(PREF_KEY_IS_GPU_MALI, false);
    }

    private static final String PREF_KEY_IS_GPU_MALI_CHECKED = "isGPUMali_checked";

    public void setIsMaliGPUChecked(boolean isCheckedMali) {
        putBoolean(PREF_KEY_IS_GPU_MALI_CHECKED, isCheckedMali);
    }

    public boolean isMaliGPUChecked() {
        return getBoolean(PREF_KEY_IS_GPU_MALI_CHECKED, false);
    }

    private static final String PREF_KEY_PREFERRED_MAIN_DEFAULT_FOLDER_ID = "PreferredDefaultMainAppFolderID";

    public String getPreferredMainDefaultFolderId() {
        // Migrates the value out of UserSettings on first read. If nothing is stored here, the
        // UserSettings value is copied here and then cleared there, so later reads use this file
        // only. If neither place holds a value, null is returned and the check repeats on the next
        // call.
        String defaultRealFolder = getString(PREF_KEY_PREFERRED_MAIN_DEFAULT_FOLDER_ID, null);

        if (defaultRealFolder == null) {
            defaultRealFolder = UserSettings.getInstance().getPreferredMainDefaultFolderId();
            if (defaultRealFolder != null) {
                putString(PREF_KEY_PREFERRED_MAIN_DEFAULT_FOLDER_ID, defaultRealFolder);
                UserSettings.getInstance().clearPreferredMainDefaultFolderId();
            }
        }
        return defaultRealFolder;
    }

    public void setPreferredMainDefaultFolderId(String folderId) {
        // Also clears the UserSettings copy, so a later read cannot bring an older value back
        // through the migration in getPreferredMainDefaultFolderId.
        putString(PREF_KEY_PREFERRED_MAIN_DEFAULT_FOLDER_ID, folderId);
        UserSettings.getInstance().clearPreferredMainDefaultFolderId();
    }

    private static final String PREF_KEY_PREFERRED_MAPS_MAIN_FOLDER_ID = "PreferredMapsMainAppFolderID";

    public String getPreferredMainMapsFolderId() {
        // Follows the same one-time migration from UserSettings as
        // getPreferredMainDefaultFolderId, using the maps folder key.
        String preferredMapsFolderId = getString(PREF_KEY_PREFERRED_MAPS_MAIN_FOLDER_ID, null);

        if (preferredMapsFolderId == null) {
            preferredMapsFolderId = UserSettings.getInstance().getPreferredMainMapsFolderId();
            if (preferredMapsFolderId != null) {
                putString(PREF_KEY_PREFERRED_MAPS_MAIN_FOLDER_ID, preferredMapsFolderId);
                UserSettings.getInstance().clearPreferredMainMapsFolderId();
            }
        }
        return preferredMapsFolderId;
    }

    public void setPreferredMainMapsFolderId(String folderId) {
        // Clearing the UserSettings copy stops the migration in getPreferredMainMapsFolderId from
        // replacing this value later.
        putString(PREF_KEY_PREFERRED_MAPS_MAIN_FOLDER_ID, folderId);
        UserSettings.getInstance().clearPreferredMainMapsFolderId();
    }

    private static final String PREF_KEY_USER_DEBUG_ENABLED = "userDebugEnabled";

    public boolean isUserDebugEnabled() {
        return getBoolean(PREF_KEY_USER_DEBUG_ENABLED, false);
    }

    public void setUserDebugEnabled(boolean value) {
        putBoolean(PREF_KEY_USER_DEBUG_ENABLED, value);
    }

    private static final String PREF_KEY_USER_DEBUG_LOGGING_ENABLED = "userDebugLoggingEnabled";

    public boolean isUserDebugLoggingEnabled() {
        return getBoolean(PREF_KEY_USER_DEBUG_LOGGING_ENABLED, false);
    }

    public void setUserDebugLoggingEnabled(boolean value) {
        putBoolean(PREF_KEY_USER_DEBUG_LOGGING_ENABLED, value);
    }

    private static final String PREF_KEY_PUSH_NOTIFICATION_ID = "pushNotificationId";

    public int getPushNotificationID() {
        // Hands out a new id on each call and stores it. The stored value starts at 20000, so the
        // first call returns 20001. When the increment reaches 30000 it becomes 20001, which keeps
        // ids between 20001 and 29999.
        int curId = getInt(PREF_KEY_PUSH_NOTIFICATION_ID, 20000);
        curId++;
        if (curId == 30000) { // make sure id's wrap around so we don't run out of range ever
            curId = 20001;
        }
        putInt(PREF_KEY_PUSH_NOTIFICATION_ID, curId);
        return curId;
    }

    private static final String PREF_KEY_HAS_GIVEN_STORAGE_PERMISSION = "hasGivenStoragePermission";
    public boolean hasGivenStoragePermission() {
        return getBoolean(PREF_KEY_HAS_GIVEN_STORAGE_PERMISSION, false);
    }
    public void setHasGivenStoragePermission(boolean val) {
        putBoolean(PREF_KEY_HAS_GIVEN_STORAGE_PERMISSION, val);
    }

    private static final String PREF_KEY_APPSEE_DIALOG_REQUEST_TIMESTAMP = "requestedApiToShowAppSeePermissionDialog";

    /**
     * When the server was last asked whether to show the Appsee consent dialog, in ms; 0 if never.
     */
    public long getRequestedApiToShowAppSeePermissionDialogTimestamp() {
        return getLong(PREF_KEY_APPSEE_DIALOG_REQUEST_TIMESTAMP, 0);
    }

    public void requestedApiToShowAppSeePermissionDialog() {
        // Records the current wall-clock time in milliseconds. This is the only writer of the
        // timestamp in this class.
        putLong(PREF_KEY_APPSEE_DIALOG_REQUEST_TIMESTAMP, System.currentTimeMillis());
    }

    private static final String PREF_KEY_UPDATED_GETOPTIONSDETAIL_TIMESTAMP = "updatedGetOptionsDetailTimestamp";

    /**
     * @param value timestamp of when the getOptionsDetail data was updated
     */
    public void setUpdatedGetOptionsDetailTimestamp(long value) {
        putLong(PREF_KEY_UPDATED_GETOPTIONSDETAIL_TIMESTAMP, value);
    }

    public long getUpdatedGetOptionsDetailTimestamp() {
        // A default of -1 rather than 0 marks that no update time was ever stored.
        return getLong(PREF_KEY_UPDATED_GETOPTIONSDETAIL_TIMESTAMP, -1);
    }

    private static final String PREF_KEY_UPDATE_PREMIUM_MAP_LIST = "updatePremiumMapList";

    public int getPremiumMapListUpdateFlag() {
        // Stored as an int although it is set from a boolean: true is 1 and false is 0. An unset
        // value reads as 1.
        return getInt(PREF_KEY_UPDATE_PREMIUM_MAP_LIST, 1);
    }

    public void setPremiumMapListUpdateFlag(boolean newValue) {
        putInt(PREF_KEY_UPDATE_PREMIUM_MAP_LIST, newValue ? 1 : 0);
    }

    private static final String PREF_KEY_SUPPORTS_FLYOVER = "supportsFlyover";

    /**
     * Find out if this device supports the flyover display.
     *
     * @return if we know whether the device supports flyover, when it does return true else false
     */
    public boolean getDeviceSupportsFlyover() {
        // An unknown value counts as unsupported. Passing true ignores the version tag, so a value
        // written under any tag is still used.
        Boolean deviceSupports = getDeviceSupportsFlyoverRaw(true);
        boolean isSupported = false;
        if (deviceSupports != null) {
            isSupported = deviceSupports.booleanValue();
        }

        return isSupported;
    }

    /**
     * Find out if we know for sure that this device supports the flyover feature.
     *
     * @param ignoreFlyVersion also accept a stored value written with a different version tag
     * @return the stored value, or null if it is unknown
     */
    public Boolean getDeviceSupportsFlyoverRaw(boolean ignoreFlyVersion) {
        Boolean isSupported = null;
        String flyString = getString(PREF_KEY_SUPPORTS_FLYOVER, null);

        if (flyString != null) {
            String parts[] = flyString.split(":");
            // The stored text must split into exactly two parts around a colon, "<boolean>:<tag>".
            // Anything else is treated as unknown and gives null.
            if (parts.length == 2) {
                // With ignoreFlyVersion false, only text carrying the same tag that
                // setDeviceSupportsFlyover writes is accepted.
                boolean versionOK = parts[1].equals("10110721") || ignoreFlyVersion;

                if (versionOK) {
                    try {
                        // Boolean.parseBoolean does not throw: any text other than "true", in any
                        // letter case, yields false. So "yes:<tag>" reads as false rather than
                        // unknown.
                        boolean val = Boolean.parseBoolean(parts[0]);
                        isSupported = Boolean.valueOf(val);
                    } catch (Exception e) {
                    }

                }
            }
        }

        return isSupported;
    }

    /**
     * Store whether this device supports flyover.
     *
     * @param val true if this device supports flyover else false
     */
    public void setDeviceSupportsFlyover(boolean val) {
        // Appends the fixed tag that getDeviceSupportsFlyoverRaw compares against, so true is
        // stored as "true:10110721".
        putString(PREF_KEY_SUPPORTS_FLYOVER, val + ":10110721");
    }

}
