/*
 * Sets up the process-wide application object. On creation it installs shared static helpers and
 * debug hooks, picks web-service URLs and API credentials from resources (debug settings can
 * override them), and registers receivers for storage, battery, connectivity and
 * notification-action broadcasts; one second later it restores background recording or beacon
 * reporting and starts the remaining SDKs. Other code reaches it through the static sApp
 * reference, which exists only once onCreate has run, and through lazily built holders created
 * under one shared lock. Activities must pair activityResumed with activityPaused, which share
 * static timers that disconnect an unneeded GPS after a configured delay.
 */
package com.normetia.viewranger.android;

import com.normetia.viewranger.VRMapDocument;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.normetia.rxrunner.AbstractTaskNotificationService;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRBatteryMonitor;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.analytics.veanalytics.VEAnalytics;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.GPSAltitudeCorrection;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.NiceLocations;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.RecorderAndNaviServiceManager;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.normetia.viewranger.notifications.PushNotificationsFirebaseIdService;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.AppVisibility;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearable.VRGoogleApiClient;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class VRApplication extends BaseApplication {

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on that thread; the
     * GPS disconnect timer uses it to leave its own Timer thread.
     */
    static Handler mHandler;
    /**
     * Read and written only through the synchronized accessors; starts false and is set back to
     * false on termination.
     */
    private boolean mInitialised;
    /**
     * Guards creation of the lazily built holders so each is constructed once. Getters nest, since
     * the map controller's getter calls the selection manager's getter while holding it.
     */
    private final Object mCreationLock = new Object();
    private VRGPSHolder mGPSHolder = null;
    private VRBeaconManager mBeaconManager = null;
    private VRSensorsHolder mSensorsHolder = null;
    private SOMREditor mOnlineMapSelectionManager = null;
    /**
     * Static, unlike the other holders, so one controller serves the whole process and
     * setInitialised(false) does not clear it.
     */
    private static VRMapController mMapController = null;

    /**
     * Assigned in onCreateDelayed or on the first getVRGoogleApiClient call. The delayed step
     * assigns a new instance without checking, so it replaces any client built earlier.
     */
    public static VRGoogleApiClient vrGoogleApiClient;
    private static VRApplication sApp;

    /**
     * Returns null until onCreate has run, so code that runs before that, such as
     * attachBaseContext, cannot use it.
     */
    public static Context getAppContext() {
        return sApp;
    }
    public static VRApplication getApp() {
        return sApp;
    }

    public VRApplication() {
        super();
        mInitialised = false;
        System.currentTimeMillis();
    }
    
    @Override
    public void onCreate() {
        enableStetho();
        // Assigned at the start because later steps of this method, and the forced-GPS tick, use
        // the static accessors getAppContext and getGps.
        sApp = this;
        mHandler = new Handler();

        // RxJava 1 reads this property when its ring-buffer class first loads, so it must be set
        // before the first Observable is used; 128 caps each buffer at 128 queued items.
        System.setProperty("rx.ring-buffer.size", "128");

        VRLogger.setEnabled(AppSettings.getInstance().isUserDebugLoggingEnabled());
        VRDebug.setDebug(new VRAndroidDebug(this));
        // WebView.setWebContentsDebuggingEnabled exists only from API 19, hence the version check;
        // only debug builds turn on WebView inspection.
        if (Build.VERSION.SDK_INT>=19 && VRAndroidDebug.isDebugBuild()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Installs Android-backed implementations into static holders, which code without Android
        // dependencies then reads through VRStringTable and VRMapDocument.
        VRStringTable.setStringTable(new VRAndroidStringTable(this));
        VRMapDocument.setDocument(new VRAndroidMapDocument(this));

        VRUncaughtExceptionHandler.activate(getApplicationContext());

        // The long-click threshold is 1.2 times the system long-press timeout, as a double.
        double longClickTime = ViewConfiguration.getLongPressTimeout()*1.2 ;

        // The cast binds before the multiplication: a 500 ms timeout gives 600.0, which becomes
        // 600 ms, or 1200 ms on Blackberry.
        VRMapView.LONG_CLICK_TIME_NEEDED = VRConfigure.isBlackberry() ? (long)longClickTime * 2 : (long)longClickTime;

        // Every setting in this try depends on the package lookup on the next line. If it throws
        // NameNotFoundException, no URL, credential or authority below is set, and only the
        // version is written by the catch.
        try {
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // versionName is null when the manifest declares none, so a fixed fallback is stored
            // instead.
            if (version != null)
                VRConfigure.setVersion(version);
            else
                VRConfigure.setVersion("unknown");
            VRConfigure.setAppStoreFlag(getResources().getInteger(R.integer.appStoreFlag));
            VRConfigure.setProductCode(getResources().getInteger(R.integer.productCode));

            // The one SSL resource fills both the plain and the SSL base URL.
            String webserviceBaseUrlSsl = getResources().getString(R.string.webserviceBaseUrlSsl);
            VRConfigure.setWebServiceBaseUrl(webserviceBaseUrlSsl);
            VRConfigure.setWebServiceBaseUrlSsl(webserviceBaseUrlSsl);
            VRConfigure.setWebServiceOptionsDetailUrl(getResources().getString(R.string.webserviceOptionsDetailUrl));
            VRConfigure.setWebServiceInAppStoreBaseUrl(getResources().getString(R.string.webserviceInAppStoreBaseUrl));
            VRConfigure.setWebServiceActivationBaseUrl(getResources().getString(R.string.webserviceActivationBaseUrl));
            VRConfigure.setWebServiceMapStartBaseUrl(getResources().getString(R.string.webserviceMapStartBaseUrl));
            VRConfigure.setWebServiceMapAcceptBaseUrl(getResources().getString(R.string.webserviceMapAcceptBaseUrl));
            VRConfigure.setWebServiceMapRejectBaseUrl(getResources().getString(R.string.webserviceMapRejectBaseUrl));
            VRConfigure.setWebServiceMapCompleteBaseUrl(getResources().getString(R.string.webserviceMapCompleteBaseUrl));

            // Live credentials, endpoint and sign-in redirect are the defaults; the debug platform
            // checks below overwrite only the values each branch names.
            VRConfigure.setApiClientId(getResources().getString(R.string.liveApiClientId));
            VRConfigure.setApiSecret(getResources().getString(R.string.liveApiClientSecret));
            VRConfigure.setApiEndpoint(getResources().getString(R.string.liveApiEndpoint));
            VRConfigure.setAppleSignInRedirect(getResources().getString(R.string.live_apple_redirect_server));

            // Each recognised old-API platform name swaps in that platform's full set of legacy
            // web-service URLs, again using one URL for both the plain and the SSL base. Any other
            // value keeps the live URLs set above.
            String apiPlatform = DebugSettings.getInstance().getOldApiPlatform();
            if(apiPlatform.equals("test")){
                VRConfigure.setWebServiceBaseUrl(getResources().getString(R.string.testWebserviceBaseUrl));
                VRConfigure.setWebServiceBaseUrlSsl(getResources().getString(R.string.testWebserviceBaseUrl));
                VRConfigure.setWebServiceOptionsDetailUrl(getResources().getString(R.string.testWebserviceOptionsDetailUrl));
                VRConfigure.setWebServiceInAppStoreBaseUrl(getResources().getString(R.string.testWebserviceInAppStoreBaseUrl));
                VRConfigure.setWebServiceActivationBaseUrl(getResources().getString(R.string.testWebserviceActivationBaseUrl));
                VRConfigure.setWebServiceMapStartBaseUrl(getResources().getString(R.string.testWebserviceMapStartBaseUrl));
                VRConfigure.setWebServiceMapAcceptBaseUrl(getResources().getString(R.string.testWebserviceMapAcceptBaseUrl));
                VRConfigure.setWebServiceMapRejectBaseUrl(getResources().getString(R.string.testWebserviceMapRejectBaseUrl));
                VRConfigure.setWebServiceMapCompleteBaseUrl(getResources().getString(R.string.testWebserviceMapCompleteBaseUrl));
            } else if (apiPlatform.equals("www8")){
                VRConfigure.setWebServiceBaseUrl(getResources().getString(R.string.www8WebserviceBaseUrl));
                VRConfigure.setWebServiceBaseUrlSsl(getResources().getString(R.string.www8WebserviceBaseUrl));
                VRConfigure.setWebServiceOptionsDetailUrl(getResources().getString(R.string.www8WebserviceOptionsDetailUrl));
                VRConfigure.setWebServiceInAppStoreBaseUrl(getResources().getString(R.string.www8WebserviceInAppStoreBaseUrl));
                VRConfigure.setWebServiceActivationBaseUrl(getResources().getString(R.string.www8WebserviceActivationBaseUrl));
                VRConfigure.setWebServiceMapStartBaseUrl(getResources().getString(R.string.www8WebserviceMapStartBaseUrl));
                VRConfigure.setWebServiceMapAcceptBaseUrl(getResources().getString(R.string.www8WebserviceMapAcceptBaseUrl));
                VRConfigure.setWebServiceMapRejectBaseUrl(getResources().getString(R.string.www8WebserviceMapRejectBaseUrl));
                VRConfigure.setWebServiceMapCompleteBaseUrl(getResources().getString(R.string.www8WebserviceMapCompleteBaseUrl));
            } else if (apiPlatform.equals("temptest")){
                VRConfigure.setWebServiceBaseUrl(getResources().getString(R.string.tempWebserviceBaseUrl));
                VRConfigure.setWebServiceBaseUrlSsl(getResources().getString(R.string.tempWebserviceBaseUrl));
                VRConfigure.setWebServiceOptionsDetailUrl(getResources().getString(R.string.tempWebserviceOptionsDetailUrl));
                VRConfigure.setWebServiceInAppStoreBaseUrl(getResources().getString(R.string.tempWebserviceInAppStoreBaseUrl));
                VRConfigure.setWebServiceActivationBaseUrl(getResources().getString(R.string.tempWebserviceActivationBaseUrl));
                VRConfigure.setWebServiceMapStartBaseUrl(getResources().getString(R.string.tempWebserviceMapStartBaseUrl));
                VRConfigure.setWebServiceMapAcceptBaseUrl(getResources().getString(R.string.tempWebserviceMapAcceptBaseUrl));
                VRConfigure.setWebServiceMapRejectBaseUrl(getResources().getString(R.string.tempWebserviceMapRejectBaseUrl));
                VRConfigure.setWebServiceMapCompleteBaseUrl(getResources().getString(R.string.tempWebserviceMapCompleteBaseUrl));
            }  else if (apiPlatform.equals("2021")){
                VRConfigure.setWebServiceBaseUrl(getResources().getString(R.string.t2021webserviceBaseUrl));
                VRConfigure.setWebServiceBaseUrlSsl(getResources().getString(R.string.t2021webserviceBaseUrl));
                VRConfigure.setWebServiceOptionsDetailUrl(getResources().getString(R.string.t2021webserviceOptionsDetailUrl));
                VRConfigure.setWebServiceInAppStoreBaseUrl(getResources().getString(R.string.t2021webserviceInAppStoreBaseUrl));
                VRConfigure.setWebServiceActivationBaseUrl(getResources().getString(R.string.t2021webserviceActivationBaseUrl));
                VRConfigure.setWebServiceMapStartBaseUrl(getResources().getString(R.string.t2021webserviceMapStartBaseUrl));
                VRConfigure.setWebServiceMapAcceptBaseUrl(getResources().getString(R.string.t2021webserviceMapAcceptBaseUrl));
                VRConfigure.setWebServiceMapRejectBaseUrl(getResources().getString(R.string.t2021webserviceMapRejectBaseUrl));
                VRConfigure.setWebServiceMapCompleteBaseUrl(getResources().getString(R.string.t2021webserviceMapCompleteBaseUrl));
            }

            // The new-API platform setting: "dev" selects the staging credentials and endpoint,
            // and "test" the testing ones plus the test sign-in redirect. The checks are separate
            // ifs, but they compare one string against distinct values, so at most one applies.
            String partialLiveEndpoints = DebugSettings.getInstance().getNewApiPlatform();

            boolean isDev = partialLiveEndpoints.equals("dev");
            boolean isTest = partialLiveEndpoints.equals("test");

            if(isDev){
                VRConfigure.setApiClientId(getResources().getString(R.string.stagingApiClientId));
                VRConfigure.setApiSecret(getResources().getString(R.string.stagingApiClientSecret));
                VRConfigure.setApiEndpoint(getResources().getString(R.string.stagingApiEndpoint));
            }
            if(isTest){
                VRConfigure.setApiClientId(getResources().getString(R.string.testingApiClientId));
                VRConfigure.setApiSecret(getResources().getString(R.string.testingApiClientSecret));
                VRConfigure.setApiEndpoint(getResources().getString(R.string.testingApiEndpoint));
                VRConfigure.setAppleSignInRedirect(getResources().getString(R.string.test_apple_redirect_server));
            }
            // "temptest" reuses the testing client credentials with its own endpoint and keeps the
            // live sign-in redirect.
            if(partialLiveEndpoints.equals("temptest")){
                VRConfigure.setApiClientId(getResources().getString(R.string.testingApiClientId));
                VRConfigure.setApiSecret(getResources().getString(R.string.testingApiClientSecret));
                VRConfigure.setApiEndpoint(getResources().getString(R.string.temptestingApiEndpoint));
            }
            VRConfigure.setSearchSuggestionProviderAuthority(getResources().getString(R.string.searchSuggestionProviderAuthority));
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d("VRANGER", "Failed to set version name.");
            VRConfigure.setVersion("");
        }

        // The crash flag is cleared once it has been read, so only the first start after a crash
        // logs true.
        if (UserSettings.getInstance().isLogActive()) {
            boolean fromCrash = false;
            if (UserSettings.getInstance().didExceptionCausedCrash()) {
                fromCrash = true;
                UserSettings.getInstance().setExceptionCausedCrash(false);
            }
            VRUserLog.msg("MAIN", "VRApplication init. From crash: "+fromCrash);
        }

        // Media intents carry file-scheme data URIs. Without addDataScheme("file") the filter
        // would not match them, and the receiver would get no storage events.
        try {
            IntentFilter iF = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
            iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iF.addAction(Intent.ACTION_MEDIA_EJECT);
            iF.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iF.addDataScheme("file");
            registerReceiver(mSDCardEventReceiver, iF);
        } catch (final Exception ex) {
            VRDebug.logException(ex);
        }

        try {
            // The same receiver is registered twice, once per action filter; its onReceive tells
            // the two apart by action.
            final IntentFilter iF1 = new IntentFilter("com.normetia.viewranger.android_notification_pause_track_recording");
            iF1.addAction("com.normetia.viewranger.android_notification_pause_track_recording");
            registerReceiver(mNotificationActionsReceiver, iF1);
        } catch (final Exception ex) {
            VRDebug.logException(ex);
        }
        try {
            final IntentFilter iF2 = new IntentFilter("com.normetia.viewranger.android_notification_resume_track_recording");
            iF2.addAction("com.normetia.viewranger.android_notification_resume_track_recording");
            registerReceiver(mNotificationActionsReceiver, iF2);
        } catch (final Exception ex) {
            VRDebug.logException(ex);
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and the battery monitor starts with a real value.
        final IntentFilter batteryIF = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryReceiver, batteryIF);

        final IntentFilter connectivityIF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity change feeds mConnectivityObservable through connectivityReceiver.
        registerReceiver(connectivityReceiver, connectivityIF);

        // Called with null because no activity exists yet; at process start this clears the static
        // background and GPS timers.
        activityResumed(null);

        Analytics.init(this);
        VEAnalytics.getInstance().sendClosedSessions();

        // Debug-only forced location. The interval starts only if forcing is on at startup, and
        // the returned subscription is not kept, so the ticks continue for the life of the
        // process.
        if(DebugSettings.getInstance().getForceGPS()) {
            Observable.interval(1, TimeUnit.SECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {

                            Location loc = new Location("gps");
                            // Each tick builds a new fix with 1 m accuracy under the "gps"
                            // provider name.
                            loc.setAccuracy(1.0f);

                            String location = DebugSettings.getInstance().getForceGPSLocation();

                            // The stored value has two forms. With an underscore it is
                            // "language_country", so "en_GB" becomes Locale("en","GB") and its
                            // preset coordinate is used. Otherwise it is "lat,long", so
                            // "51.5,-0.12" gives latitude 51.5 and longitude -0.12.
                            if (location.contains("_")) {

                                String[] langLocation = location.split("_");
                                VRCoordinate vrCoordinate = NiceLocations.getNiceLocation(new Locale(langLocation[0], langLocation[1]));
                                loc.setLatitude(vrCoordinate.getLatitude());
                                loc.setLongitude(vrCoordinate.getLongitude());

                            } else {
                                String[] latLongLocation = location.split(",");
                                loc.setLatitude(Double.parseDouble(latLongLocation[0]));
                                loc.setLongitude(Double.parseDouble(latLongLocation[1]));
                            }

                            // Checked again on every tick, so turning forcing off stops delivery
                            // without ending the interval. The fix goes both to the GPS holder and
                            // to the GPS location provider.
                            if (DebugSettings.getInstance().getForceGPS()) {
                                getGPSHolder().onLocationChanged(loc);
                                VRLocationProvider.getGpsInstance(getAppContext()).onLocationChanged(loc);
                            }
                        }
                    });
        }


        // The base class's onCreate runs only after configuration, receivers, analytics and the
        // optional fake GPS are in place.
        super.onCreate();

        AppVisibility.getInstance(getAppContext()); //pick up app visibility toggles

        // Posted 1000 ms later on the main handler, so the work in onCreateDelayed runs after
        // onCreate has returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCreateDelayed();
            }

        }, 1000);
    }

    /**
     * Restores recording or beacon reporting if they were active, builds the wearable client,
     * refreshes the push token and starts the ad SDK. The altitude correction is applied only when
     * its observable emits.
     */
    private void onCreateDelayed(){

        restoreBackgroundServicesIfNeeded(this);

        vrGoogleApiClient = new VRGoogleApiClient();

        // Nothing in this callback runs until the correction is emitted. The altitude provider
        // then gets the converter and the user's WGS84 altitude preference, and is registered with
        // the GPS provider for calibration.
        VRGPSHolder.getAltitudeCorrection(getAppContext())
                .subscribe( new Action1<GPSAltitudeCorrection>(){
                    @Override
                    public void call(GPSAltitudeCorrection correction) {
                        AltitudeProvider.getInstance(getAppContext()).setAltitudeConvertor(correction);
                        AltitudeProvider.getInstance(getAppContext()).setCorrectWGS84Altitude(UserSettings.getInstance().getCorrectGPSAltitude());
                        VRLocationProvider.getGpsInstance(getAppContext()).registerAltitudeProviderToCalibrate(AltitudeProvider.getInstance(getAppContext()));
                    }
                });

        //Update token on firebase service
        PushNotificationsFirebaseIdService.updateToken();

        // Removes notifications that task services may have left from an earlier process.
        AbstractTaskNotificationService.cancelAll(getAppContext());

        String AD_UNIT_ID = "AD_UNIT_ID"; // replace this with your ad unit id
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(AD_UNIT_ID).withLegitimateInterestAllowed(false).build();
        MoPub.initializeSdk(getAppContext(), sdkConfiguration, null);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    /**
     * Builds a client on demand if onCreateDelayed has not run yet.
     */
    public static VRGoogleApiClient getVRGoogleApiClient(){
        if(vrGoogleApiClient == null){
            vrGoogleApiClient = new VRGoogleApiClient();
        }
        return vrGoogleApiClient;
    }

    private com.google.android.gms.common.api.GoogleApiClient mWearGoogleApiClient = null;
    private com.normetia.viewranger.wearcommunication.RequestHandler mWearRequestHandler = null;

    /**
     * The wear app's data-layer client (Wearable API), built and connected on first use.
     */
    public synchronized com.google.android.gms.common.api.GoogleApiClient getGoogleApiClient() {
        // GoogleApiClient.connect() is asynchronous, so on the first calls the returned client may
        // still be connecting.
        if (mWearGoogleApiClient == null) {
            mWearGoogleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                    .addApi(com.google.android.gms.wearable.Wearable.API)
                    .build();
            mWearGoogleApiClient.connect();
        }
        return mWearGoogleApiClient;
    }

    /**
     * The wear app's request handler: its requests to the phone, and the phone's answers, go over
     * getGoogleApiClient().
     */
    public synchronized com.normetia.viewranger.wearcommunication.RequestHandler getRequestHandler() {
        if (mWearRequestHandler == null) {
            // Built on the wearable client from getGoogleApiClient, which is created and connected
            // first if needed.
            mWearRequestHandler = new com.normetia.viewranger.wearcommunication.RequestHandler(getGoogleApiClient(), true);
        }
        return mWearRequestHandler;
    }

    /**
     * The method is synchronized on the application and also takes mCreationLock. The check before
     * the lock returns an existing editor without entering it.
     */
    public synchronized SOMREditor getOnlineMapSelectionManager() {
        if (mOnlineMapSelectionManager != null) {
            return mOnlineMapSelectionManager;
        }

        synchronized (mCreationLock) {
            if (mOnlineMapSelectionManager == null) {
                mOnlineMapSelectionManager = new SOMREditor();
            }
        }

        return mOnlineMapSelectionManager;
    }

    /**
     * Builds the controller on the current selection manager. The result is stored in a static
     * field, so setInitialised(false) leaves it in place.
     */
    public synchronized VRMapController getMapController() {
        if (mMapController != null) {
            return mMapController;
        }

        synchronized (mCreationLock) {
            if (mMapController == null) {
                mMapController = new VRMapController(getOnlineMapSelectionManager());
            }
        }

        return mMapController;
    }

    /**
     * Static shortcut through sApp; it throws NullPointerException if called before onCreate has
     * assigned sApp.
     */
    public static VRGPSHolder getGps() {
        return getApp().getGPSHolder();
    }

    public synchronized VRGPSHolder getGPSHolder() {
        if (mGPSHolder != null) {
            return mGPSHolder;
        }

        synchronized (mCreationLock) {
            if (mGPSHolder == null) {
                // The holder is built with the application, so it lives as long as the process,
                // until setInitialised(false) drops it.
                mGPSHolder = new VRGPSHolder(this);
            }
        }

        return mGPSHolder;
    }

    /**
     * The old UI's buddy beacon manager, built once on the GPS holder.
     */
    public synchronized VRBeaconManager getBeaconManager() {
        // Unlike the other getters, there is no check before the lock, so every call takes
        // mCreationLock.
        synchronized (mCreationLock) {
            if (mBeaconManager == null) {
                mBeaconManager = new VRBeaconManager(getGPSHolder());
            }
        }
        return mBeaconManager;
    }

    public static VRSensorsHolder getSensor() {
        return getApp().getSensorsHolder();
    }

    /**
     * Returns null below API 18, so callers of getSensor must handle null on those devices. The
     * holder is built only on newer ones.
     */
    public synchronized VRSensorsHolder getSensorsHolder() {

        if(Build.VERSION.SDK_INT < 18 ){
            // Sensors only for 18 >= API
            return null;
        }

        if (mSensorsHolder != null) {
            return mSensorsHolder;
        }

        synchronized (mCreationLock) {
            if (mSensorsHolder == null) {
                mSensorsHolder = new VRSensorsHolder(this);
            }
        }

        return mSensorsHolder;
    }

    public synchronized boolean isInitialised() {
        return mInitialised;
    }

    /**
     * False cleans up user settings and the persistence controller and drops the GPS holder and
     * the selection manager, so the next getter call builds new ones. True only sets the flag.
     */
    public synchronized void setInitialised(boolean initialised) {
        mInitialised = initialised;
        if (!initialised) {
            UserSettings.getInstance().cleanupOnExit();
            VRObjectPersistenceController.clearController();

            mGPSHolder = null;
            mOnlineMapSelectionManager = null;
        }
    }

    @Deprecated
    public boolean useVerySmallScreenFeatures() {
        return false;
    }
    
    /**
     * Builds the help query from language, a demo flag (tr=1 in demo mode, else 0), the URL form
     * of the version, the store flag, the full locale and the map country. An English-UK non-demo
     * user gets lang=en, tr=0 and region=en_GB.
     */
    public String getHelpURL() {
        final boolean isDemo = UserSettings.getInstance().getIsDemoMode();
        final Locale locale = Locale.getDefault();
        final StringBuffer url = new StringBuffer();
        url.append("http://www.viewranger.com/help/androidhelp/index.php?");
        url.append("lang=");
        url.append(locale.getLanguage());
        if (isDemo) {
            url.append("&tr=1");
        } else {
            url.append("&tr=0");
        }
        url.append("&vsn=");
        url.append(HttpBaseService.versionToUrlVersion(VRConfigure.getVersion()));
        url.append("&appst="+VRConfigure.getAppStoreFlag());
        url.append("&region=");
        url.append(locale.toString());
        url.append("&countryid=");
        url.append(MapSettings.getInstance().getCountry());
        return url.toString();
    }
    
    /**
     * Opens the help URL in any activity that handles ACTION_VIEW. If none exists, it logs a
     * warning and shows a long toast instead.
     */
    public void showHelp(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getHelpURL()));
        try {
            context.startActivity(intent);
        }catch (ActivityNotFoundException e){
            VRDebug.logWarning( "No activity for help url: "+getHelpURL());
            // The error string's %U placeholder is replaced with the help URL, so the user can see
            // the link that failed.
            Toast.makeText(context, getString(R.string.error_cannot_open_link).replace("%U", getHelpURL()), Toast.LENGTH_LONG).show();
        }
    }
        
    //-- Shut down app
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices this teardown does
        // not run through this path.
        super.onTerminate();

        if(vrGoogleApiClient != null){
            vrGoogleApiClient.onTerminate();
        }

        setInitialised(false);
    }

    /**
     * Works from any context whose application object is this class, and does nothing for other
     * contexts. It also returns early unless recording or beacon reporting was saved as active.
     */
    public static void restoreBackgroundServicesIfNeeded(Context context) {
        VRApplication app = null;


        if (context.getApplicationContext() instanceof VRApplication) {
            app = (VRApplication) context.getApplicationContext();
        }
        if (app == null) {
            return;
        }

        boolean shouldRecord = UserSettings.getInstance().getRecordingTrack();
        boolean beaconActive = UserSettings.getInstance().getBuddyBeaconReportingActive();

        if (!shouldRecord && !beaconActive) {
            return;
        }

        if (UserSettings.getInstance().isLogActive()) {
            VRUserLog.msg("MAIN","Restoring recording: "+shouldRecord+", beacon: "+beaconActive);
        }

        // For recording, getting the manager instance is the only step taken here.
        RecorderAndNaviServiceManager.Companion.getInstance(app);
        
        // Beacon reporting is restarted by turning periodic position reporting back on.
        if (beaconActive) {
            BuddyManager.getInstance().setPeriodicPositionReporting(true);
        }
    }

    /** Kill any background services: recording, navigating or reporting. */
    public void killBackgroundServicesAndStopRecording() {
        // The saved flags are cleared first, so a later restoreBackgroundServicesIfNeeded will not
        // restart these services.
        try {
            UserSettings.getInstance().setRecordingATrack(false);
            UserSettings.getInstance().setBuddyBeaconReportingActive(false);

            // Disconnects the GPS only if a holder already exists, so this call never creates one.
            if (mGPSHolder!=null) {
                mGPSHolder.requestDisconnect();
            }

            VRRecordTrackControllerKeeper.getInstance().stopRecording();
            NavigatorController.getInstance().stop();

            BuddyManager.getInstance().setPeriodicPositionReporting(false);
            BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
        } catch (final Exception e) {
        }
    }

    /**
     * Toggle for notifications when connectivity changes.
     * connectivityReceiver = which is notified
     * mConnectivityObservable = which is emitted from that
     */
    private PublishSubject<Boolean> mConnectivityObservable = PublishSubject.create();

    /**
     * Each connectivity broadcast pushes the current connected state, so the same value can be
     * emitted twice in a row.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mConnectivityObservable.onNext(MiscUtils.isNetworkConnected());
        }
    };

    /**
     * asObservable hides the subject, so callers cannot push values. As a PublishSubject, it gives
     * new subscribers only later changes, not the current state.
     */
    public Observable<Boolean> getConnectivityObservable() {
        return mConnectivityObservable.asObservable();
    }

    private final BroadcastReceiver mNotificationActionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Pause stops the recording and resume starts a new one. Each acts only when a
            // recorder exists and its state differs, so a repeated tap does nothing.
            if (intent.getAction().equalsIgnoreCase("com.normetia.viewranger.android_notification_pause_track_recording")) {
                VRRecordTrackController recorder = VRRecordTrackControllerKeeper.getInstance(getAppContext());
                if (recorder != null && recorder.isRecording())
                    recorder.stopRecording();

            } else if (intent.getAction().equalsIgnoreCase("com.normetia.viewranger.android_notification_resume_track_recording")) {
                VRRecordTrackController recorder = VRRecordTrackControllerKeeper.getInstance(getAppContext());
                if (recorder != null && !recorder.isRecording())
                    recorder.startRecording(false, 0);
            }
        }

    };

    private BroadcastReceiver mSDCardEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early for a null intent or a null action, so an empty broadcast neither
            // fires listeners nor stops services.
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Let subscribers respond before shutting down
            VRSdcardEventListenersKeeper.getInstance().fireEvent(action);

            // On removal, eject or unmount, recording, navigation, beacons and the GPS are stopped
            // first. The process ends with System.exit(0) only if some app folder no longer
            // exists.
            if(action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
                // Kill background services
                killBackgroundServicesAndStopRecording();

                if (!VRAppFolderManager.getInstance().allFoldersStillExist()) {
                    // Shut down app
                    try {
                        // The toast may not show before the exit on the next step; any exception
                        // from it is logged so the exit still happens.
                        Toast.makeText(VRApplication.getAppContext(), R.string.exit_SDcard_removed, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        VRDebug.logException(e);
                    }

                    System.exit(0);
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // On a new mount, VRAppFolderManager is reset with false, so folder lookups start
                // again on the mounted storage.
                VRAppFolderManager.reset(false);
            }


        }

    };

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing status reads as -1 and counts as not charging. A full battery counts as
            // charging, since it reports FULL only while plugged in.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            if (isCharging) {
                VRBatteryMonitor.setState(VRBatteryMonitor.Charging.Yes);
            } else {
                VRBatteryMonitor.setState(VRBatteryMonitor.Charging.No);
            }
        }
    };


    /**
     * Static timers shared by activityResumed and activityPaused; each is cancelled and nulled
     * before it is replaced.
     */
    private static Timer applicationBackgroundedTimer = null;
    private static Timer gpsTimerDisconnect;
    private static Timer gpsTimerAutoDisconnect;

    /** Note that you also need to call VRApplication.activityPaused()... */
    public static long activityResumed(Activity activity) {

        // The returned time comes from AppVisibility; on the startup call from onCreate the
        // activity passed is null.
        final long activityTimeBackgrounded = AppVisibility.getInstance(activity).activityResumed(activity);

        //the app has been unpaused
        if(applicationBackgroundedTimer != null){
            // The field is cleared before the cancel call, so later checks see null rather than a
            // cancelled timer.
            final Timer tmpApplicationBackgroundedTimer = applicationBackgroundedTimer;
            applicationBackgroundedTimer = null;
            tmpApplicationBackgroundedTimer.cancel();
        }

        if(gpsTimerDisconnect != null){
            final Timer tmpGpsTimerDisconnect = gpsTimerDisconnect;
            gpsTimerDisconnect = null;
            tmpGpsTimerDisconnect.cancel();
        }
        if(gpsTimerAutoDisconnect != null){
            final Timer tmpGpsTimerAutoDisconnect = gpsTimerAutoDisconnect;
            gpsTimerAutoDisconnect = null;
            tmpGpsTimerAutoDisconnect.cancel();
        }

        return activityTimeBackgrounded;
    }

    public static void activityPaused() {
        AppVisibility.getInstance(getAppContext()).activityPaused();

        // A disconnect still pending from an earlier pause is dropped, so only one timer is ever
        // scheduled.
        if(gpsTimerDisconnect != null){
            final Timer tmpGpsTimerDisconnect = gpsTimerDisconnect;
            gpsTimerDisconnect = null;
            tmpGpsTimerDisconnect.cancel();
        }

        // Schedules a disconnect only when the setting is positive, the GPS is connected and
        // nothing needs it. The setting is in seconds, so 30 gives a 30000 ms delay, and
        // activityResumed cancels the timer if an activity returns in time.
        if (UserSettings.getInstance().getGpsAutoDisconnect() > 0) {
            if (getGps().isGPSConnected()) {
                if (!getGps().isGPSNeeded()) {
                    gpsTimerDisconnect = new Timer();
                    gpsTimerDisconnect.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, so the disconnect is
                            // posted back to the main thread through mHandler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The need for the GPS is checked again when the timer fires,
                                    // so a navigation or recording started since the pause keeps
                                    // it connected.
                                    getGps().disconnectGPSIfNotNeeded();
                                }
                            });
                        }
                    }, UserSettings.getInstance().getGpsAutoDisconnect()*1000);
                }
            }
        }
    }

    @Deprecated
    public static int getColorFromResource(final int resId) {
        // Looks the color up in the application context's resources without any theme.
        return getAppContext().getResources().getColor(resId);
    }

}
