/*
 * Holds the app-wide map and user settings as one shared document. Subclasses implement the many
 * abstract getters and setters, while this base keeps in-memory values for units, saved map
 * position, account, buddy beacon, sync and search options. One instance is stored with
 * setDocument and read back with getDocument. A separate, lazily created boolean store keeps
 * dialog opt-outs. When the preference listener fires, it first notifies the WeakObservable
 * observers and then emits the document on an Rx subject. Values such as the splash text, hashed
 * credentials, speeds in metres per second and the last sync time are worked out on each call; the
 * theme is cached after its first locale check.
 */
package com.normetia.viewranger;

import android.content.SharedPreferences;

import com.normetia.util.VRColor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRStringUtils;
import com.normetia.util.WeakObservable;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.tripview.VRTripViewProfileSettings;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.VRMapDrawFlags;
import com.normetia.viewranger.overlay.VRBeaconManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class VRMapDocument extends WeakObservable {
    /**
     * Singleton setting for storing the "Do not show this again" selections of the user at dialogs.
     */
    private static VRBooleanStore sDontShowAgainSetting = null;
    /**
     * Dedicated monitor used only to create the store, so the lazy creation locks on a private
     * object rather than on the class.
     */
    private static final Object lockDontShowAgainSetting = new Object();

    /**
     * Creates the store on first use. The unlocked check returns quickly once the store exists.
     * The second null check inside the lock means two threads that both saw null still create only
     * one store: the one that takes the lock first builds it, and the other finds it already set.
     */
    public static VRBooleanStore getDontShowAgain() {
        if (sDontShowAgainSetting != null) {
            return sDontShowAgainSetting;
        }
        else {
            synchronized (lockDontShowAgainSetting) {
                if (sDontShowAgainSetting == null) {
                    sDontShowAgainSetting =
                            new VRBooleanStore("VRMapDocument.DontShowAgain");
                }
            }
        }
        return sDontShowAgainSetting;
    }

    /**
     * Process-wide current document. It stays null until setDocument is called, so getDocument
     * returns null before then, and a later setDocument replaces it for every caller.
     */
    private static VRMapDocument sMapDoc = null;

    /**
     * Protected, so only subclasses can create an instance. Nothing is stored here, so setDocument
     * must be called separately for getDocument to return it.
     */
    protected VRMapDocument() {
    }

    public static void setDocument(VRMapDocument doc) {
        sMapDoc = doc;
    }

    public static VRMapDocument getDocument() {
        return sMapDoc;

    }

    /**
     * Rx side of change notification. As a PublishSubject it delivers each change only to
     * subscribers present at that moment and does not replay earlier changes to late subscribers.
     */
    protected PublishSubject<VRMapDocument> mPrefsChangedObservable = PublishSubject.create();

    /**
     * Neither the prefs nor the key argument is examined, so a change to any preference triggers
     * both notifications: first the WeakObservable observers, then the Rx subscribers with this
     * document as the value.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            changeAndNotifyObservers();
            mPrefsChangedObservable.onNext(VRMapDocument.this);
        }
    };

    //---------------------------------------------------------------------------
    // We version our LAFUMA vs ViewRanger themes based on the locale
    //---------------------------------------------------------------------------
    public enum Theme {
        /**
         * Default theme; it is kept for any locale whose country code is not listed in COUNTRIES.
         */
        ViewRanger,
        /**
         * Chosen by checkTheme only when the default locale's country code exactly matches an
         * entry in COUNTRIES.
         */
        Lafuma
    }

    //-- These are the country ISO CODES (2 letters) for which we want to SHOW Lafuma
    static String[] COUNTRIES = new String[]{
            "FR", // FRANCE
            "RE", // LA REUNION
            "MQ", // MARTINIQUE
            "GP", // GUADELOUPE
            "NC", // NEW CALEDONIA
            "YT", // MAYOTTE
            "GF", // FRENCH GUIANA
            "PF", // FRENCH POLYNESIA
            "TF", // FRENCH SOUTHERN TERRITORIES
            "MF", // SAINT-MARTIN
            "PM", // SAINT PIERRE AND MIQUELON
            "BL", // SAINT BARTHELEMY
            "WF", // WALLIS AND FUTUNA
            "LU", // LUXEMBOURG
            "BE", // BELGIUM
            "CH", // SWITZERLAND
            "MC", // MONACO
            "AD", // ANDORRA
    };

    /**
     * False until checkTheme has run. getTheme uses it to read the locale only once, so a later
     * locale change is not picked up unless checkTheme is called again.
     */
    private boolean mThemeLocaleChacked = false;
    private Theme mTheme = Theme.ViewRanger;

    public Theme getTheme() {
        if (!mThemeLocaleChacked) {
            checkTheme();
        }
        return mTheme;
    }

    /**
     * Compares Locale.getCountry() with each code in COUNTRIES, case-sensitively. For example,
     * country "BE" selects the second Theme value, while "DE" or an empty country leaves the
     * first. It always marks the check as done and overwrites mTheme, so calling it again re-reads
     * the locale.
     */
    public void checkTheme() {
        Theme res = Theme.ViewRanger;

        Locale loc = Locale.getDefault();

        if (loc != null) {
            // Override with the COUNTRY if possible
            for (int i = 0; i < COUNTRIES.length; i++) {
                // Stops the scan once a match has been found. The result equals finishing the
                // loop, since no later entry can undo the match.
                if (res.equals(Theme.Lafuma)) {
                    break;
                }

                if (loc.getCountry().equals(COUNTRIES[i])) {
                    res = Theme.Lafuma;
                }
            }
        }

        // Set even when the locale is null, so getTheme does not retry and the default theme is
        // kept.
        mThemeLocaleChacked = true;
        mTheme = res;

    }

    /**
     * Passes the subclass's flat route-schedule speed, together with the current length type, to
     * VRUnits to get metres per second. A change of length type therefore changes how the same
     * stored speed is read.
     */
    public double getRouteScheduleFlatSpeedInMetersPerSec() {
        return VRUnits.convertSpeedToMetresPerSecond(getLengthType(), getRouteScheduleFlatSpeed());
    }


    public double getMagneticVariation() {
        return my_magnetic_variance;
    }

    public short getAlarmFlags() {
        return my_alarm_flags;
    }


    public short getMapDrawFlags() {
        return my_map_draw_flags;
    }

    public short getCountry() {
        return my_country;
    }

    /**
     * -1 is ignored, so the field's initial unset marker can never be written back. An equal value
     * is also skipped, which leaves the field unchanged either way.
     */
    public void setCountry(short country) {
        if ((country != -1) && (getCountry() != country)) {
            my_country = country;
        }
    }

    public String getMapCopyright() {
        return my_map_copyright;
    }

    public void setMapCopyright(String mapCopyright) {
        my_map_copyright = mapCopyright;
    }


    /**
     * Map splash text from licensor data
     */
    public String getSplashText() {
        // Stays null, and is returned as null, when no branch below assigns a string.
        String res = null;

        String copy = getMapCopyright();

        short countryID = getCountry();

        if (countryID == 6) {
            res = VRStringTable.loadResourceString(R.string.map_splash_default);
            return res;
        }

        if (copy == null) {
            // NO MAP COPYRIGHT STRING
            return res;
        }

        // Licence identifiers looked for in the map copyright
        String KOSIdent = new String("umber 100043379");
        String KAAIdent = new String("umber 100021153");
        String KAAIdent2 = new String("No. 07/4718");

        if (countryID == 1 && copy.contains(KOSIdent)) {
            res = VRStringTable.loadResourceString(R.string.map_splash_os);
        } else if ((countryID != 1 && countryID != 6) || (!copy.contains(KAAIdent) && !copy.contains(KAAIdent2))) {
            if (copy != null && copy.length() > 0) {
                // Insert the copyright(s) of the selected map
                res = VRStringTable.loadResourceString(R.string.map_splash_copyright).replace("%U", copy);
            }
        } else {
            res = VRStringTable.loadResourceString(R.string.map_splash_default);
        }

        return res;
    }


    /**
     * 0 means not in demo mode, and any other value counts as demo. The value 2 additionally means
     * unlimited demo. The initial 1 makes a new document demo but not unlimited.
     */
    private int my_is_demo_mode = 1;

    public boolean getIsDemoMode() {
        return (my_is_demo_mode != 0);
    }

    public boolean isUnlimitedDemoMode() {
        boolean isUnlimited = (my_is_demo_mode == 2);
        return isUnlimited;
    }

    private VRCoordConvertor my_convertor = null;

    /**
     * Created lazily and then reused by every caller until cleanupOnExit drops it. The next call
     * after that builds a fresh convertor.
     */
    public VRCoordConvertor getCoordConvertor() {
        if (my_convertor == null) {
            my_convertor = new VRCoordConvertor();
        }
        return my_convertor;
    }

    public void cleanupOnExit() {
        my_convertor = null;
    }


    public void setIsDemoMode(int mode) {
        my_is_demo_mode = mode;
    }

    /**
     * Both overloads delegate to the VRLicenseManager singleton: this one by int map id, the next
     * one by string.
     */
    public boolean isMapLicensed(int mapID) {
        return getLicenseManager().isMapLicensed(mapID);
    }

    public boolean isMapLicensed(String imei) {
        return getLicenseManager().isMapLicensed(imei);
    }

    /**
     * Returns the shared manager on each call rather than holding it in a field, so both
     * isMapLicensed overloads go through this method.
     */
    public VRLicenseManager getLicenseManager() {
        return VRLicenseManager.getInstance();
    }

    /**
     * The subclass value is in km/h, and dividing by 3.6 gives metres per second. For example, 3.6
     * km/h becomes 1.0 m/s and 36 km/h becomes 10 m/s.
     */
    public double getGPSMinimumStationarySpeedMPS() {
        return getGPSMinimumStationarySpeed() / 3.6; // km/h to m/s
    }

    public double getMaximumAccuracy() {
        //-- Maximum accuracy that will be accepted by the filter ---
        return my_maximum_accuracy;
    }

    public int getLengthType() {
        return my_length_type;
    }

    public void setLengthType(int lengthType) {
        my_length_type = lengthType;
    }

    /**
     * Unit type is not stored separately; it is whatever the subclass's getCoordinateType returns.
     */
    public int getUnitType() {
        return getCoordinateType();
    }

    public boolean isSWLicenseAgreed() {
        return mSWLicenseAgreed;
    }

    public void setSWLicenseAgreed(boolean agreed) {
        this.mSWLicenseAgreed = agreed;
    }

    public void setShowAccountReminder(boolean val) {
        mShowAccountReminder = val;
    }

    public boolean shouldShowAccountReminder() {
        return mShowAccountReminder;
    }


    private boolean mSWLicenseAgreed = false;
    private boolean mShowAccountReminder = true;
    private boolean mShowStoreAtStartup = true;

    /**
     * Track style bits in the draw flags are tested independently: 32 for dotted, 64 for dashed
     * and 128 for transparent. More than one can be set at the same time, and with the default
     * flags of 0 all three return false.
     */
    public boolean isTrackDotted() {
        return VRMapDrawFlags.isSet(getMapDrawFlags(), (short) 32);
    }

    public boolean isTrackDashed() {
        return VRMapDrawFlags.isSet(getMapDrawFlags(), (short) 64);
    }

    public boolean isTrackTransparent() {
        return VRMapDrawFlags.isSet(getMapDrawFlags(), (short) 128);
    }

    public int getRouteOpacity() {
        return my_route_opacity;
    }

    /**
     * Returns null here, so callers must be ready for no default icon unless a subclass overrides
     * this.
     */
    public String getDefaultWaypointIcon() {
        return null;

    }

    public String getDefaultPoiIcon() {
        return null;
    }

    public Object getShownSingleSet() {
        return null;
    }

    /**
     * Compares with the old value before storing, so listeners are notified only on a real change.
     * Setting the same value twice notifies once.
     */
    public void setHideOverlay(boolean hide) {
        boolean changed = hide != mHideOverlay;
        mHideOverlay = hide;
        if (changed) {
            VROverlayHiddenToggleListeners.getInstance().notifyListeners();
        }
    }

    private boolean mHideOverlay = false;

    public boolean shouldHideOverlay() {
        return mHideOverlay;
    }

    public boolean getAutoRecord() {
        return mAutoRecord;
    }

    public void setAutoRecord(boolean autoRecord) {
        mAutoRecord = autoRecord;
    }

    private boolean mAutoRecord = true;

    /**
     * Null until setSavedMapCentre is first called. After that the same point object is returned
     * and updated in place, so a caller holding it sees later changes.
     */
    public VRIntegerPoint getSavedMapCentre() {
        return mMapCentre;
    }

    public void setSavedMapCentre(final int x, final int y) {
        if (mMapCentre == null) {
            mMapCentre = new VRIntegerPoint();
        }
        mMapCentre.set(x, y);
    }

    private VRIntegerPoint mMapCentre = null;

    public int getSavedMapScale() {
        return mMapScale;
    }

    public void setSavedMapScale(int savedScale) {
        mMapScale = savedScale;
    }

    /**
     * -1 marks a scale that has not been saved yet.
     */
    private int mMapScale = -1;

    public int getSavedChosenMapScale() {
        return mChosenMapScale;
    }

    public void setSavedChosenMapScale(int savedChosenScale) {
        mChosenMapScale = savedChosenScale;
    }

    /**
     * Uses the same -1 unset marker as mMapScale, kept separately for the scale the user chose.
     */
    private int mChosenMapScale = -1;

    /**
     * Returns false in this base, so panning is not clamped to bounds unless a subclass overrides
     * it.
     */
    public boolean getClampPanToBounds() {
        return false;
    }

    /**
     * The currently selected layer for the online maps service.
     */
    public int getOnlineMapLayer() {
        return mOnlineMapLayer;
    }

    /**
     * @see #getOnlineMapLayer()
     */
    public void setOnlineMapLayer(int layer) {
        mOnlineMapLayer = layer;
    }

    public boolean getUseOnlineMapsOffline() {
        return mUseOnlineMapsOffline;
    }

    public void setUseOnlineMapsOffline(boolean useOffline) {
        mUseOnlineMapsOffline = useOffline;
    }

    private int mOnlineMapLayer = 0;
    private int mOnlineMapCacheSize = 100;
    private boolean mUseOnlineMapsOffline = false;
    private double mUserOnlineMapScaleCorrection = 1.0;
    private double mUserPremiumMapScaleCorrection = 1.0;

    /**
     * Replaces both credentials at once. isHashed records whether the password is already a hash,
     * which changes what getPassword and getHashedPassword return.
     */
    public void setUsernameAndPassword(String username, String password, boolean isHashed) {
        mUsername = username;
        mPassword = password;
        mPasswordStoredHashed = isHashed;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Protected and final so subclasses can restore the password and its hashed flag without
     * touching the username.
     */
    protected final void setPasswordFields(String password, boolean isHashed) {
        mPassword = password;
        mPasswordStoredHashed = isHashed;
    }

    /**
     * When only a hash is stored, the plain password is not available, so an empty string is
     * returned instead of the hash.
     */
    public String getPassword() {
        return mPasswordStoredHashed ? "" : mPassword;
    }

    /**
     * @return user's password but hashed
     */
    public String getHashedPassword() {
        String pw = getPassword();
        // A stored hash is returned unchanged. Otherwise the plain password is passed to
        // VRStringUtils.generateSha1 on every call, so the result follows any later password
        // change.
        return mPasswordStoredHashed ? mPassword : VRStringUtils.generateSha1(pw);
    }

    public String getUserFirstName() {
        return mUserFirstName;
    }

    public void setUserFirstName(String firstName) {
        mUserFirstName = firstName;
    }

    public String getUserLastName() {
        return mUserLastName;
    }

    public void setUserLastName(String lastName) {
        mUserLastName = lastName;
    }

    public String getUserLastSyncedPhotoURL() {
        return mUserLastSyncedPhotoURL;
    }

    public void setUserLastSyncedPhotoURL(String fileName) {
        mUserLastSyncedPhotoURL = fileName;
    }

    public int getBuddyBeaconReportPeriod() {
        return mBuddyBeaconReportPeriod;
    }

    /**
     * Same rule as getPassword: an empty string is returned when only the encoded PIN is stored.
     */
    public String getBuddyBeaconPin() {
        return mBuddyBeaconPinStoredHashed ? "" : mBuddyBeaconPin;
    }

    public String getBuddyBeaconEncodedPin() {
        String pin = getBuddyBeaconPin();
        // An encoded PIN is returned directly. Otherwise the plain PIN, with null turned into an
        // empty string, is encoded with the current username by VRBeaconManager.getEncodedPin, so
        // changing the username changes the result. With the defaults, the plain PIN "0" is
        // encoded.
        return mBuddyBeaconPinStoredHashed ? mBuddyBeaconPin : VRBeaconManager.getEncodedPin(getUsername(), (pin == null ? "" : pin));
    }

    public boolean queueBuddyBeaconReports() {
        return mQueueBuddyBeaconReports;
    }

    public boolean autostartBuddyBeacon() {
        return mBuddyBeaconAutostart;
    }

    public void setBuddyBeaconReportPeriod(int period) {
        mBuddyBeaconReportPeriod = period;
    }

    /**
     * The flag and the PIN are set together. With isHashed true, the PIN can only be read through
     * getBuddyBeaconEncodedPin.
     */
    public void setBuddyBeaconPin(String pin, boolean isHashed) {
        mBuddyBeaconPinStoredHashed = isHashed;
        mBuddyBeaconPin = pin;
    }

    public void setBuddyBeaconAutostart(boolean autostart) {
        mBuddyBeaconAutostart = autostart;
    }


    private String mUsername = null;
    private String mPassword = null;
    private boolean mPasswordStoredHashed = false;
    private String mUserFirstName = null;
    private String mUserLastName = null;
    private String mUserLastSyncedPhotoURL = null;
    private int mBuddyBeaconReportPeriod = 600000; // 10 minutes (ms)
    /**
     * Default plain PIN, used until setBuddyBeaconPin is called.
     */
    private String mBuddyBeaconPin = "0";
    private boolean mBuddyBeaconPinStoredHashed = false;
    private boolean mQueueBuddyBeaconReports = false;
    private boolean mBuddyBeaconAutostart = false;

    public long getGPSPositionTimeout() {
        return mGPSPositionTimeout;
    }

    public String getArrivalAlarmSound() {
        return mArrivalAlarmTone;
    }

    public void setArrivalAlarmSound(String value) {
        mArrivalAlarmTone = value;
    }

    public String getXteAlarmSound() {
        return mXTEAlarmTone;
    }

    public void setXteAlarmSound(String value) {
        mXTEAlarmTone = value;
    }

    public boolean autoFollowRoute() {
        return mRouteAutoFollow;
    }

    public void setAutoFollowRoute(boolean value) {
        mRouteAutoFollow = value;
    }


    public boolean searchLocal() {
        return mSearchLocal;
    }

    public boolean searchServer() {
        return mSearchServer;
    }


    public void setSearchLocal(boolean searchLocal) {
        mSearchLocal = searchLocal;
    }

    public void setSearchServer(boolean searchServer) {
        mSearchServer = searchServer;
    }

    private boolean mSearchLocal = true;
    private boolean mSearchServer = false;
    private boolean mSearchSystem = true;
    private boolean mSearchShared = true;
    private boolean mAutoHideMapTitleBar = true;

    public boolean searchSystemPOIs() {
        return mSearchSystem;
    }

    public boolean searchSharedPOIs() {
        return mSearchShared;
    }

    public boolean autoHideMapTitleBar() {
        return mAutoHideMapTitleBar;
    }

    public static int GPS_MODE_CONTINUOUS = 0;
    public static int GPS_MODE_POWER_SAVE = 1;


    // GPS connection mode
    public static int GPS__SWITCH_MODE_STOP_START = 0;
    public static int GPS_SWITCH_MODE_HI_LOW = 1;

    // Document types for getUrlConditions()
    public static String ID_URL_TYPE_TERMS_FOR_SERVICE = "terms";
    public static String ID_URL_TYPE_PRIVACY = "privacy";
    public static String ID_URL_TYPE_LEGAL = "legal";


    private int mMapTitleTextMode = 0;

    public double getMaximumRecordedGPSSpeed() {
        return mRecordedMaxSpeed;
    }

    public void setMaximumRecordedGPSSpeed(double recordedSpeed) {
        mRecordedMaxSpeed = recordedSpeed;
    }

    /**
     * @param withTracks whether the time of the last track download is also taken into account
     */
    public long getLastServerSyncTime(boolean withTracks) {
        // With tracks, the older of the two times is returned, so a sync that did not download
        // tracks does not move it forward. For example, general 2000 and track 1000 give 1000, and
        // withTracks false gives 2000. Both times start at 0.
        long time = mLastServerSyncTime;
        if (withTracks) {
            time = Math.min(time, mLastServerTrackSyncTime);
        }
        return time;
    }

    /**
     * Always updates the general time. The track time moves only when tracks were downloaded as
     * well, so it never passes the general time as long as the times only increase.
     */
    public void setLastServerSyncTime(long time, boolean downloadedTracks) {
        mLastServerSyncTime = time;
        if (downloadedTracks) {
            mLastServerTrackSyncTime = time;
        }
    }

    public boolean hasCheckedInAppBilling() {
        return mHasCheckedInAppBilling;
    }

    public void setHasCheckedInAppBilling(boolean hasCheckedInAppBilling) {
        mHasCheckedInAppBilling = hasCheckedInAppBilling;
    }

    public boolean isInAppBillingAvailable() {
        return mInAppBillingAvailable;
    }

    public void setInAppBillingAvailable(boolean inAppBillingAvailable) {
        mInAppBillingAvailable = inAppBillingAvailable;
    }

    public void setLastViewedProfileIndex(int profileIndex) {
        mLastViewedTripProfileIndex = profileIndex;
    }

    public int getLastViewedProfileIndex() {
        return mLastViewedTripProfileIndex;
    }

    public int getLastRuntimeVersion() {
        return mLastRntimeVersion;
    }

    public void setLastRuntimeVersion(int lastVerMajor) {
        mLastRntimeVersion = lastVerMajor;
    }

    /**
     * A country on the do-not-prompt list returns false whatever the global flag says. Otherwise,
     * including when no list exists yet, the global flag decides.
     */
    public boolean shouldPromptForGazetteerDownload() {
        final short country = getCountry();
        if (mGazetteerDoNotPromptCountries != null && mGazetteerDoNotPromptCountries.contains(Short.valueOf(country))) {
            return false;
        }
        return mPromptForGazetteerDownload;
    }

    public void setPromptForGazetteerDownload(boolean prompt) {
        mPromptForGazetteerDownload = prompt;
    }

    /**
     * Creates the list on first use. The Vector accepts duplicates, so adding a country twice
     * stores it twice; contains still finds it. Nothing in this class removes entries, so a
     * country stays opted out for the life of the document.
     */
    public void setDoNotPromptForGazetteerDownloadForCountry(short country) {
        if (mGazetteerDoNotPromptCountries == null) {
            mGazetteerDoNotPromptCountries = new Vector<Short>();
        }
        mGazetteerDoNotPromptCountries.add(Short.valueOf(country));
    }

    /**
     * Builds the legal page address from the given type, such as ID_URL_TYPE_PRIVACY, and the
     * default locale's language code. The locale is read on each call, so a locale change shows in
     * the next address.
     */
    public String getUrlConditions(String type) {
        Locale locale = Locale.getDefault();
        return "http://www.mapapp.example/help/legal/?type=" + type + "&lang=" + locale.getLanguage() + "&appst=3";
    }

    /**
     * setChanged marks the document as changed before observers are notified. The preference
     * listener uses this method too.
     */
    protected void changeAndNotifyObservers() {
        setChanged();
        notifyObservers();
    }

    /**
     * Exposes the subject as a plain Observable, so callers subscribe to it rather than emit
     * through it.
     */
    public Observable<VRMapDocument> getPrefsChangedObservable() {
        return mPrefsChangedObservable;
    }

    //-----------
    // Helpers
    //-----------
    public static class DeviceOrientationLock {
        /**
         * Fixed instances with values 1 to 3. The constructor is private, so these are the only
         * instances and can be compared by reference.
         */
        public final static DeviceOrientationLock AUTO = new DeviceOrientationLock(1);
        public final static DeviceOrientationLock PORTRAIT = new DeviceOrientationLock(2);
        public final static DeviceOrientationLock LANDSCAPE = new DeviceOrientationLock(3);

        public int getValue() {
            return mValue;
        }

        private DeviceOrientationLock(int val) {
            mValue = val;
        }

        /**
         * The 0 initializer runs before the constructor body, which then stores the real value, so
         * no instance keeps 0.
         */
        private int mValue = 0;

        /**
         * Unknown values fall back to AUTO. getFromInt(2) gives PORTRAIT and getFromInt(3) gives
         * LANDSCAPE, while 1, 0 or 99 all give AUTO.
         */
        public static DeviceOrientationLock getFromInt(int value) {
            if (value == PORTRAIT.getValue()) return PORTRAIT;
            if (value == LANDSCAPE.getValue()) return LANDSCAPE;
            return AUTO;
        }
    }

    /**
     * Initial length type that getRouteScheduleFlatSpeedInMetersPerSec passes to VRUnits, until
     * setLengthType changes it.
     */
    private int my_length_type = 3;
    private double mRecordedMaxSpeed = 0.0;
    /**
     * All style bits are clear by default, so isTrackDotted, isTrackDashed and isTrackTransparent
     * are all false.
     */
    private short my_map_draw_flags = 0;

    private boolean mRouteAutoFollow = true;
    private double my_arrival_alarm_distance = 50.0;
    private double my_xte_alarm_distance = 50.0;
    private int my_route_move_to_next_distance = 15;
    private double my_magnetic_variance = 0.0;
    private short my_alarm_flags = 0;
    public String mArrivalAlarmTone = null;
    public String mXTEAlarmTone = null;

    private VRIntegerPoint mFakeNavigateCenter = new VRIntegerPoint(0, 0);
    private boolean mShowNaviArrow = true;

    private String my_map_copyright = null;
    /**
     * -1 means no country yet. setCountry refuses to write it, and getSplashText treats it like
     * any id other than 1 and 6.
     */
    private short my_country = -1;

    private boolean mPromptForGPSAltitudeDownload = true;
    private long mGPSPositionTimeout = 5 * 60 * 1000;

    private double my_maximum_accuracy = 100.0;
    private int my_route_opacity = 255;
    private byte my_draw_large_flag = 0;

    private int mLastViewedTripProfileIndex = 0;
    private long mLastServerSyncTime = 0L;
    private long mLastServerTrackSyncTime = 0L;
    private boolean mHasCheckedInAppBilling = false;
    private boolean mInAppBillingAvailable = false;
    private boolean mDownloadTracks = false;
    private boolean mDownloadSettings = true;
    private boolean mUploadRoutes = false;
    private boolean mPromptForGazetteerDownload = true;
    /**
     * Null until the first country is opted out; shouldPromptForGazetteerDownload checks for null
     * before using it.
     */
    private Vector<Short> mGazetteerDoNotPromptCountries = null;
    private int mLastRntimeVersion = 0;

    /**
     * The abstract members below are left to subclasses, and several base methods depend on them:
     * getUnitType on getCoordinateType, and the speed conversions on getGPSMinimumStationarySpeed
     * and getRouteScheduleFlatSpeed.
     */
    public abstract boolean allowMapMultiTouch();

    public abstract boolean didExceptionCausedCrash();

    public abstract void disconnectGPSIfNotNeeded();

    public abstract boolean getAnalyticsEnabled();

    public abstract int getArrivalAlarmDistance();

    public abstract boolean getBooleanForKey(String key, boolean defaultValue);

    public abstract boolean getBuddyBeaconActive();

    public abstract boolean getBuddyBeaconAutostartSetting();

    public abstract boolean getBuddyBeaconPinSet();

    public abstract VRColor getBuddyOutlineColor();

    public abstract VRColor getBuddyReportingColor();

    public abstract int getCoordinateType();

    public abstract boolean getCrashReportsAutoSend();

    public abstract long getDateTrackCategoriesUpdated();

    public abstract int getDisplayTileButtons();

    public abstract boolean getDrawBigText();

    public abstract boolean getDrawFast();

    public abstract boolean getDrawFaster();

    public abstract boolean getDrawLarge();

    public abstract boolean getEmergencyServiceActive();

    public abstract boolean getFakeNavIsOn();

    public abstract VRColor getGPSColor();

    public abstract int getGPSDirectionSampleNumber();

    public abstract VRColor getGPSInvalidColor();

    /**
     * getGPSMinimumStationarySpeedMPS reads this value as km/h and divides it by 3.6.
     */
    public abstract double getGPSMinimumStationarySpeed();

    public abstract int getGPSMode();

    public abstract int getGPSSwitchMode();

    public abstract boolean getGPXExportIncludeAuthor();

    public abstract String getGeneralPref(String key);

    public abstract int getGpsAutoDisconnect();

    public abstract int getGpsIntervalRequest();

    public abstract boolean getGpsSingleFix();

    public abstract int getHeadingVectorTime();

    public abstract String getIMEI();

    public abstract long getInstallationDate();

    public abstract long getLastTrackFirstDate();

    public abstract long getLongForKey(String key, long defaultValue);

    public abstract String getMACBLE();

    public abstract boolean getMapAutorotate();

    public abstract int getMapGestureShortcutLeft();

    public abstract int getMapGestureShortcutRight();

    public abstract int getMapGestureShortcutTop();

    /** Field type shown in the map's trip field number fieldNo; -1 when none is stored */
    public abstract int getMapTripViewFieldType(int fieldNo);

    /** Shortcut id of the map's trip field number fieldNo when it shows a shortcut; -1 when none is stored */
    public abstract int getMapFieldShortcutType(int fieldNo);

    public abstract boolean getMapPromptDontShowAgain();

    /**
     * Returns one of the DeviceOrientationLock instances. DeviceOrientationLock.getFromInt can
     * turn an int value back into one of them, using AUTO as the fallback.
     */
    public abstract DeviceOrientationLock getMapScreenLockOrientation();

    public abstract boolean getMapShowZoomButtons();

    public abstract int getMapTitlebarTripField();

    public abstract int getMapVisibleTripFieldsCount();

    public abstract int getMinTimeWPSchedule();

    public abstract int getNavigationArrowMethod();

    public abstract int getOnlineMapCacheSize();

    public abstract short getOverrideCountryCoordType();

    public abstract boolean getPoiWptAlarmSetting();

    public abstract String getPreferredMainDefaultFolderId();

    /**
     * Deprecated. getPreferredMainDefaultFolderId and getPreferredMainMapsFolderId are the folder
     * ids that have matching setters.
     */
    @Deprecated
    public abstract String getPreferredMainFolderId();

    public abstract String getPreferredMainMapsFolderId();

    public abstract long getRatingPromptInstallationDate();

    public abstract boolean getRatingPromptShown();

    public abstract long getRatingPromptTimesAppRun();

    public abstract VRColor getRecordTrackColour();

    public abstract boolean getRecordingTrack();

    public abstract boolean getRecordingWithAutoSplit();

    public abstract VRColor getRouteColour();

    public abstract int getRouteMoveToNextDistance();

    /**
     * Passed with getLengthType to VRUnits by getRouteScheduleFlatSpeedInMetersPerSec to get
     * metres per second.
     */
    public abstract float getRouteScheduleFlatSpeed();

    public abstract boolean getScaleIsLocked();

    public abstract int getScreenOn();

    public abstract boolean getScreenOnWhileCharging();

    public abstract VRColor getSelectionColour();

    public abstract String getStringForKey(String key, String defaultValue);

    public abstract long getTimesAppRun();

    public abstract VRColor getTrackColour();

    public abstract int getTrackMarkTime();

    public abstract int getTrackMinimumDistance();

    public abstract int getTrackMinimumTime();

    public abstract int getTrackRecodingCategoryId();

    public abstract int getTrackSplitTime();

    public abstract int getTrackStyle();

    public abstract int getTripViewScrollTimeWindow();

    public abstract float getTripViewTargetSpeed();

    public abstract Date getUserBirth();

    public abstract int getUserGender();

    public abstract boolean getUserLoggedIn();

    public abstract double getUserOnlineMapScaleCorrection();

    public abstract double getUserPremiumMapScaleCorrection();

    public abstract boolean getXTEAlarmSetting();

    public abstract int getXteAlarmDistance();

    public abstract boolean isGPSNeeded();

    public abstract boolean isLogActive();

    public abstract boolean isNightMode();

    public abstract void logOffUser();

    public abstract void persistGeneralPref(String key, String value);

    public abstract boolean rememberOnlineMapsOffline();

    public abstract void saveBooleanForKey(String key, boolean value);

    public abstract void saveLongForKey(String key, long value);

    public abstract void saveStringForKey(String key, String value);

    public abstract void setAllowMapMultiTouch(boolean val);

    public abstract void setAnalyticsEnabled(boolean enabled);

    public abstract void setArrivalAlarmDistance(int distance);

    public abstract void setBuddyBeaconActive(boolean active);

    public abstract void setBuddyOutlineColor(int color);

    public abstract void setBuddyReportingColor(int color);

    public abstract void setCoordinateType(int coordinateType);

    public abstract void setCrashReportsAutoSend(boolean val);

    public abstract void setDateTrackCategoriesUpdated(long date);

    public abstract void setDisplayTileButtons(final int button);

    public abstract void setDrawBigText(boolean value);

    public abstract void setDrawFaster(boolean value);

    public abstract void setDrawLarge(boolean value);

    public abstract void setEmergencyServiceActive(boolean active);

    public abstract void setExceptionCausedCrash(boolean didCrash);

    public abstract void setFakeNavIsOn(boolean fakeNav);

    public abstract void setGPSColor(int color);

    public abstract void setGPSDirectionSampleNumber(int val);

    public abstract void setGPSMinimumStationarySpeed(double val);

    public abstract void setGPSMode(int val);

    public abstract void setGPSSwitchMode(int val);

    public abstract void setGPXExportIncludeAuthor(boolean includeAuthor);

    public abstract void setGpsAutoDisconnect(int val);

    public abstract void setGpsIntervalRequest(int val);

    public abstract void setGpsSingleFix(boolean val);

    public abstract void setHeadingVectorTime(int val);

    public abstract void setInstallationDate(final long installDate);

    public abstract void setLastTrackFirstDate(long date);

    public abstract void setLogActive(boolean active);

    public abstract void setMACBLE(String macBLE);

    public abstract void setMapAutorotate(boolean autorotate);

    public abstract void setMapGestureShortcutLeft(int value);

    public abstract void setMapGestureShortcutRight(int value);

    public abstract void setMapGestureShortcutTop(int value);

    public abstract void setMapTripViewFieldType(int fieldNo, int type);

    /**
     * Pairs with getMapFieldShortcutType and uses the same fieldNo index as
     * setMapTripViewFieldType.
     */
    public abstract void setMapFieldShortcutType(int fieldNo, int shortcutId);

    public abstract void setMapPromptDontShowAgain(boolean dontShowAgain);

    public abstract void setMapTitlebarTripField(int tripField);

    public abstract void setMapVisibleTripFieldsCount(int count);

    public abstract void setNavigationArrowMethod(int method);

    public abstract void setNightMode(boolean nightMode);

    public abstract void setOnlineMapCacheSize(int value);

    public abstract void setOverrideCountryCoordType(short coordType);

    public abstract void setPoiWptAlarmSetting(boolean enabled);

    public abstract void setPreferredMainDefaultFolderId(String folderId);

    public abstract void setPreferredMainMapsFolderId(String folderId);

    public abstract void setQueueBuddyBeaconReports(boolean queue);

    public abstract void setRatingPromptInstallationDate(long installationDateSeconds);

    public abstract void setRatingPromptShown(boolean rateBoxShown);

    public abstract void setRatingPromptTimesAppRun(long timesAppRun);

    public abstract void setRecordTrackColour(int colour);

    public abstract void setRecordingATrack(boolean recordingTrack);

    public abstract void setRecordingWithAutoSplit(boolean autoSplit);

    public abstract void setRememberOnlineMapsOffline(boolean remember);

    public abstract void setRouteColour(int colour);

    public abstract void setRouteMoveToNextDistance(int distance);

    public abstract void setScaleBar(boolean show);

    public abstract void setScaleIsLocked(boolean locked);

    public abstract void setScreenOn(int val);

    public abstract void setScreenOnWhileCharging(boolean val);

    public abstract void setSelectionColour(int colour);

    public abstract void setShowBuddyOutline(boolean show);

    public abstract void setShowHudCompass(boolean show);

    public abstract void setSyncDownloadSettings(boolean download);

    public abstract void setSyncDownloadTracks(boolean download);

    public abstract void setSyncUploadRoutes(boolean upload);

    public abstract void setTimesAppRun(long timesAppRun);

    public abstract void setTrackColour(int colour);

    public abstract void setTrackMarkTime(int time);

    public abstract void setTrackMinimumDistance(int distance);

    public abstract void setTrackMinimumTime(int time);

    public abstract void setTrackRecodingCategoryId(final int categoryID);

    public abstract void setTrackSplitTime(int time);

    public abstract void setTrackStyle(int style);

    public abstract void setTripViewScrollTimeWindow(int tripScrollMs);

    public abstract void setTripViewTargetSpeed(float keepSpeed);

    public abstract void setUserBirth(Date birth);

    public abstract void setUserGender(int gender);

    public abstract void setUserOnlineMapScaleCorrection(double val);

    public abstract void setUserPremiumMapScaleCorrection(double val);

    public abstract void setXTEAlarmSetting(boolean val);

    public abstract void setXteAlarmDistance(int val);

    public abstract boolean showBuddyOutline();

    public abstract boolean showCompass();

    public abstract boolean showHudCompass();

    public abstract boolean showScaleBar();

    public abstract boolean syncDownloadSettings();

    public abstract boolean syncDownloadTracks();

    public abstract boolean syncUploadRoutes();

    /**
     * Load and save exchange trip view profiles as a list of VRTripViewProfileSettings; how the
     * profiles are stored is left to the subclass.
     */
    public abstract void tripViewProfilesLoad(List<VRTripViewProfileSettings> profiles);

    public abstract void tripViewProfilesSave(List<VRTripViewProfileSettings> profiles);

}
