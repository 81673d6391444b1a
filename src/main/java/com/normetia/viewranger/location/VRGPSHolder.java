/*
 * Wraps Android's LocationManager: requestConnect, requestDisconnect and requestUpdate post
 * numbered messages (0 connect, 1 disconnect, 2 update, 3 auto-start) to a private HandlerThread,
 * whose handler picks providers by coarse and fine Criteria and registers this object as their
 * listener. Fixes come back through onLocationChanged, which forwards them to VRLocationProvider,
 * copies its recent position into my_last_gps_pos and posts that to position listeners on the main
 * thread. Connect state lives in my_gps_connected and the request flags; the first fix or a GNSS
 * start event after a connect request marks it ready and notifies status listeners and the
 * connected subject. The LocationManager and looper thread are created by the first doGPSConnect
 * and torn down by onExit. Static helpers correct GPS altitude through one lazily created, shared
 * VRGPSAltitudeCorrection.
 */
package com.normetia.viewranger.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class VRGPSHolder implements LocationListener, GpsStatus.Listener {

    /**
     * Shared position object, updated in place by onLocationChanged and reset by onGPSDisconnect;
     * position listeners receive this same instance, not a copy.
     */
    protected VRGPSPosition my_last_gps_pos = new VRGPSPosition();
    /**
     * Minimum time in milliseconds between updates, passed to every requestLocationUpdates call;
     * replaced by a resource value when a context is given.
     */
    private int gps_minimum_update_time = 1000;
    private Context mContext;

    private static VRGPSAltitudeCorrection sGPSAltitudeCorrection;
    private boolean initialized = false;

    private Handler mHandler = null;

    private String mBestProvider = null;

    private LocationManager mLocationManager = null;

    /**
     * Set by doGPSConnect and cleared by the first fix, a GNSS start event or requestDisconnect;
     * while set, message 0 also registers the best coarse provider.
     */
    private boolean gps_connect_requested = false;
    /**
     * While true, message 0 keeps the coarse registration; onLocationChanged clears it once a fix
     * arrives from a provider whose accuracy is fine.
     */
    private boolean gps_coarse_required = false;
    /**
     * Consumed by message 1, so onGPSDisconnect runs once for each disconnect request that is
     * still pending.
     */
    private boolean gps_disconnect_requested = false;

    private Handler mMainThreadHandler = null;

    /**
     * 0 before any connect or after onExit, 2 when ready, 4 after a disconnect; only 2 counts as
     * connected.
     */
    private int my_gps_connected = 0;

    private Observable<Boolean> mConnectedObservable;
    /**
     * Emits true from publishGPSConnect and false from publishGPSDisconnect.
     */
    private PublishSubject<Boolean> mConnectedSubject;

    /**
     * Set before the callback is added, so registerStatusListener adds it at most once.
     */
    private boolean mHasStatusListenerRegistered = false;
    private GpsStatus mLastStatus = null;
    private GnssStatus.Callback mGnssStatusCallback = null;

    /**
     * Keys are held weakly, so a listener no longer referenced elsewhere drops out without being
     * removed; each map is also the lock for every access to it.
     */
    private final WeakHashMap<VRGPSStatusListener, Void> mStatusListeners;
    private final WeakHashMap<VRGPSPositionListener, Void> mPositionListeners = new WeakHashMap<>();


    public VRGPSHolder(Context context) {
        my_gps_connected = 0; // Not connected
        mStatusListeners = new WeakHashMap<>();
        mContext = context;
        mBestProvider = null;
        // Without a context the resource lookup is skipped and 1000 ms is kept.
        this.gps_minimum_update_time = (null != context) ? context.getResources().getInteger(R.integer.gps_min_time_update) : 1000;

        mConnectedSubject = PublishSubject.create();
        mConnectedObservable = mConnectedSubject.asObservable();
        mConnectedObservable.asObservable()
                .compose(new AppVisibleFilter<>());
    }

    /**
     * Returns NaN unless a correction object exists and the position is valid with altitude data;
     * with correction off in settings the raw WGS84 height is returned, otherwise the corrected
     * height, falling back to the raw height when correction yields NaN. Example: raw 120.0 with
     * correction giving NaN returns 120.0.
     */
    public static double getGPSAltitude(VRGPSPosition gpsPosition) {
        double result = Double.NaN;
        GPSAltitudeCorrection correction = getAltitudeCorrectionBlocking(VRApplication.getAppContext());
        if (correction != null
                && gpsPosition != null && gpsPosition.isValid() && gpsPosition.altitudeDataValid()) {
            double altitudeHeight = gpsPosition.WGS84Altitude();
            if (!UserSettings.getInstance().getCorrectGPSAltitude()) {
                return altitudeHeight;
            }
            result = altitudeHeight;

            final double correctedHeight = correction.correctAltitude(gpsPosition.latitude(),
                    gpsPosition.longitude(),
                    altitudeHeight);
            if (!Double.isNaN(correctedHeight)) {
                result = correctedHeight;
            }
        }

        return result;
    }

    /**
     * Same rules as the position overload; because hasAltitude treats 0 as missing, a coordinate
     * with a height of exactly 0 yields NaN.
     */
    public static double getGPSAltitude(VRGpsCoordinate gps) {
        double result = Double.NaN;
        GPSAltitudeCorrection correction = getAltitudeCorrectionBlocking(VRApplication.getAppContext());
        if (correction != null && gps != null && gps.hasAltitude()) {
            double altitudeHeight = gps.getAltitude();
            if (!UserSettings.getInstance().getCorrectGPSAltitude()) {
                return altitudeHeight;
            }
            result = altitudeHeight;

            final double correctedHeight = correction.correctAltitude(gps.getLatitude(),
                    gps.getLongitude(),
                    altitudeHeight);
            if (!Double.isNaN(correctedHeight)) {
                result = correctedHeight;
            }
        }

        return result;
    }

    /**
     * Only the first call constructs the correction, on the calling thread and with the
     * application context; later calls return the cached instance.
     */
    private static GPSAltitudeCorrection getAltitudeCorrectionBlocking(Context context) {
        if (sGPSAltitudeCorrection == null) {
            sGPSAltitudeCorrection = new VRGPSAltitudeCorrection(context.getApplicationContext());
        }
        return sGPSAltitudeCorrection;
    }

    /**
     * Wraps the lazy lookup in a one-item Observable subscribed on the disk scheduler, so any
     * first-time construction happens off the subscriber's thread.
     */
    public static Observable<GPSAltitudeCorrection> getAltitudeCorrection(final Context context) {
        return Observable.create(new Observable.OnSubscribe<GPSAltitudeCorrection>() {
            @Override
            public void call(Subscriber<? super GPSAltitudeCorrection> subscriber) {
                subscriber.onNext(getAltitudeCorrectionBlocking(context.getApplicationContext()));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    /**
     * Returns at once while a handler exists, so the thread is built once per handler lifetime;
     * onExit clears the handler, letting a later startup build a new one.
     */
    private void initGPSLooperThread() {
        // create a thread for us to get GPS info in
        if (mHandler != null) {
            return;
        }

        // Low-power, low-accuracy criteria for the provider used while a connect is still pending.
        final Criteria approxCriteria = new Criteria();
        approxCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        approxCriteria.setBearingRequired(false);
        approxCriteria.setAltitudeRequired(false);
        approxCriteria.setSpeedRequired(false);
        approxCriteria.setPowerRequirement(Criteria.POWER_LOW);

        // Fine criteria with bearing, altitude and speed for the provider kept for normal
        // tracking.
        final Criteria exactCriteria = new Criteria();
        exactCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        exactCriteria.setBearingRequired(true);
        exactCriteria.setAltitudeRequired(true);
        exactCriteria.setSpeedRequired(true);
        exactCriteria.setPowerRequirement(Criteria.POWER_HIGH);

        HandlerThread thread = new HandlerThread("GPSHolder");
        thread.start();
        // Every requestLocationUpdates call is made on this thread, so the listener callbacks for
        // those requests arrive on its looper.
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Without fine-location permission every message, auto-start included, is dropped.
                if (!hasGpsPermission()) {
                    return;
                }

                // Messages 0 to 2 carry this holder as obj; message 3 carries none and does not
                // read it.
                final LocationListener listener = (LocationListener) msg.obj;
                switch (msg.what) {
                    case 0:
                //"connect" message
                        if (gps_connect_requested) {
                            // While a connect is pending, also listen to the best enabled coarse
                            // provider so a low-accuracy fix can arrive before the fine one.
                            String approxBestProvider = mLocationManager.getBestProvider(approxCriteria, true);
                            if (approxBestProvider != null) {
                                mLocationManager.requestLocationUpdates(approxBestProvider, gps_minimum_update_time, 0, listener);
                            }
                        } else {
                            // Once coarse is no longer needed, all updates for this listener are
                            // removed and mBestProvider cleared, so the code below registers the
                            // fine provider again as if it were new.
                            if (!gps_coarse_required) {
                                // Approximate location provider not required, remove updates
                                mLocationManager.removeUpdates(listener);
                                mBestProvider = null;
                            }
                        }

                        final String newBestProvider = mLocationManager.getBestProvider(exactCriteria, true);
                        String theNewBestProvider = newBestProvider;
                        // From API 31 on, the GPS provider, when present, is used directly in
                        // place of the exact-criteria choice.
                        if (Build.VERSION.SDK_INT >= 31) {
                            // Where there is no GPS provider, getProvider gives null and the
                            // criteria choice stays.
                            final LocationProvider gpsProvider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
                            if (gpsProvider != null) {
                                theNewBestProvider = gpsProvider.getName();
                            }
                        }

                        // Compile list of providers to request updates from
                        final List<String> my_localProviderlist = mLocationManager.getProviders(exactCriteria, false);
                        if (theNewBestProvider != null) { // Switch to using the new provider - one that was enabled or disabled for instance
                            // Registration changes only when the chosen provider differs; an
                            // unchanged provider keeps its existing request.
                            if (mBestProvider == null || !mBestProvider.equals(theNewBestProvider)) {
                                // Remove updates from old provider
                                if (mBestProvider != null) {
                                    // removeUpdates drops every registration for this listener,
                                    // the coarse one included.
                                    mLocationManager.removeUpdates(listener);
                                }

                                mBestProvider = theNewBestProvider;
                                mLocationManager.requestLocationUpdates(mBestProvider, gps_minimum_update_time, 0, listener);

                                // Toasts
                                if (!mBestProvider.equals(LocationManager.GPS_PROVIDER)) {
                                    showToastOnMainThread(R.string.GPS_unconnected, Toast.LENGTH_LONG);
                                } else if (disregardNextGPSToast) {
                                    disregardNextGPSToast = false;
                                } else {
                                    showToastOnMainThread(R.string.GPS_calculating_position, Toast.LENGTH_LONG);
                                }

                                // Best provider is not in the list, so also request updates from every listed provider
                                if (!my_localProviderlist.contains(mBestProvider)) {
                                    for (int i = 0; i < my_localProviderlist.size(); i++) {
                                        mLocationManager.requestLocationUpdates(my_localProviderlist.get(i), gps_minimum_update_time, 0, listener);
                                    }
                                }
                            }
                        } else {
                            // No gps available
                            showToastOnMainThread(R.string.GPS_location_unavailable, Toast.LENGTH_LONG);
                        }
                        break;

                    case 1:
                        //"disconnect" message
                        if (gps_disconnect_requested) {
                            gps_disconnect_requested = false;
                            onGPSDisconnect();
                        }
                        break;

                    case 2:
                        // "update" message
                        Location lastLocation = null;
                        Location lastCoarse = null;
                        try {
                            // enabledOnly is false here, so the chosen provider may be disabled;
                            // getLastKnownLocation throws IllegalArgumentException for a null or
                            // unknown name, which the outer catch absorbs.
                            String currentBestProvider = mLocationManager.getBestProvider(exactCriteria, false);
                            lastLocation = mLocationManager.getLastKnownLocation(currentBestProvider);
                            try {
                                if (!currentBestProvider.equals(LocationManager.GPS_PROVIDER)) {
                                    showToastOnMainThread(R.string.GPS_unconnected, Toast.LENGTH_LONG);
                                }
                            } catch (IllegalArgumentException e) {
                                //meh, GPS is broken as hell
                            }
                        } catch (IllegalArgumentException e) {
                            //meh, GPS is broken as hell
                        }
                        try {
                            lastCoarse = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(approxCriteria, false));
                        } catch (IllegalArgumentException e) {
                            //meh, GPS is broken as hell
                        }

                        if (lastLocation != null) {
                            // we have a location from gps or network...
                            if (lastCoarse != null) {
                                // Example: fine fix at 1,000,000 ms and coarse at 1,200,000 ms
                                // gives a threshold of 900,000, so the fine fix is used; with
                                // coarse at 1,400,000 the threshold is 1,100,000 and the coarse
                                // fix wins.
                                if (lastLocation.getTime() >= lastCoarse.getTime() - 300000L) { // Prefer the fine fix unless it is more than 5 minutes older than the coarse one
                                    VRLocationProvider.getGpsInstance().updateFromExternal(lastLocation);
                                } else {
                                    VRLocationProvider.getGpsInstance().updateFromExternal(lastCoarse);
                                }
                            } else {
                                VRLocationProvider.getGpsInstance().updateFromExternal(lastLocation);
                            }
                        } else {
                            if (lastCoarse != null) {
                                VRLocationProvider.getGpsInstance().updateFromExternal(lastCoarse);
                            }
                        }
                        break;

                    case 3:
                        // Message 3, sent one second after requestConnect with autoStart, starts
                        // beacon reporting and track recording only with GPS hardware, location
                        // permission and the matching settings.
                        if (GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext())
                                && GPSCheckHelper.checkLocationPermissionStatus(VRApplication.getAppContext(), true)) {
                            if (UserSettings.getInstance().getAutostartBuddyBeacon()) {
                                BuddyManager.getInstance().setPeriodicPositionReporting(true);
                            }
                            if (UserSettings.getInstance().getAutoRecord()) {
                                VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
                                if (controller != null) {
                                    // Both callbacks are empty, so the recorded track and any
                                    // error are dropped here.
                                    controller.startRecording(true, 0).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<VRTrack>() {
                                                @Override
                                                public void call(VRTrack vrTrack) {
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                }
                                            });
                                }
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Toasts go through mMainThreadHandler and are shown only when it is set; any exception from
     * building or showing one is swallowed.
     */
    public void showToastOnMainThread(final int stringID, final int lengthFlag) {
        if (mMainThreadHandler != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(mContext, stringID, lengthFlag).show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Both flags are set before message 0 is queued, since the handler reads them on its own
     * thread; the first call also runs onStartup to create the LocationManager and thread.
     */
    protected void doGPSConnect() {
        this.gps_connect_requested = true;
        this.gps_coarse_required = true;

        // Initialize there if not done yet
        if (!initialized) onStartup();

        if (mHandler != null) {
            final Message message = mHandler.obtainMessage(0, this);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Updates are removed at once on the caller's thread; message 1 then runs onGPSDisconnect on
     * the GPS thread.
     */
    protected void doGPSDisconnect() {
        this.gps_disconnect_requested = true;

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mBestProvider = null;

        if (mHandler != null) {
            final Message message = mHandler.obtainMessage(1, this);
            mHandler.sendMessage(message);
        }
    }

    protected void doGPSUpdate() {
        if (mHandler != null) {
            final Message message = mHandler.obtainMessage(2, this);
            mHandler.sendMessage(message);
        }
    }

    private void onStartup() {
        // The LocationManager is fetched first, since registerStatusListener and every handler
        // message use it.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        registerStatusListener();

        //looper thread
        initGPSLooperThread();
        initialized = true;
    }

    /**
     * Adds the status callback directly on the main thread, or posts it to the GPS handler from
     * any other thread; the flag is set before either path.
     */
    private void registerStatusListener() {
        if (mLocationManager == null || mHasStatusListenerRegistered)
            return;

        if (!hasGpsPermission()) {
            return;
        }

        mHasStatusListenerRegistered = true;
        final Looper myLooper = Looper.myLooper();
        if (myLooper == Looper.getMainLooper()) {
            addStatusListener();
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLocationManager != null) {
                            addStatusListener();
                        }
                    }
                });
            }
        }
    }

    /**
     * GpsStatus listeners are refused for apps targeting API 31 on; from API 24 the GNSS status
     * callback reports the same engine start.
     */
    @SuppressLint("MissingPermission")
    private void addStatusListener() {
        // The GNSS callback reports only onStarted, mapped to GPS_EVENT_STARTED so
        // onGpsStatusChanged serves both API paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mGnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                }
            };
            mLocationManager.registerGnssStatusCallback(mGnssStatusCallback);
        } else {
            mLocationManager.addGpsStatusListener(this);
        }
    }

    public boolean hasGpsPermission() {
        // Checks against the application context, not mContext.
        return ContextCompat.checkSelfPermission(VRApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Quitting the looper ends the GPS thread and discards its pending messages; clearing
     * initialized lets the next doGPSConnect run onStartup again. The status listener removed is
     * chosen by whether the GNSS callback was created.
     */
    public void onExit() {
        if ((mHandler != null) && (mHandler.getLooper() != null)) {
            mHandler.getLooper().quit();
            mHandler = null;
        }

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        mBestProvider = null;
        my_gps_connected = 0;

        if (mLocationManager != null && mGnssStatusCallback != null)
            mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
        else if (mLocationManager != null)
            mLocationManager.removeGpsStatusListener(this);

        initialized = false;
    }

    public boolean isGPSNeeded() {
        return false;
    }

    /**
     * Asks the application's holder to disconnect, whichever instance this is.
     */
    public void disconnectGPSIfNotNeeded() {
        VRApplication.getApp().getGPSHolder().requestDisconnect();
    }


    /**
     * Runs on the GPS looper. The first fix after a connect request marks the holder ready. The
     * fix goes to VRLocationProvider first and the holder copies back its recent position, so
     * listeners see that provider's view rather than the raw Location; when it has none, nothing
     * is published or calibrated.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (gps_connect_requested) {
            gps_connect_requested = false;
            onGPSConnect();
        }

        VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).updateFromExternal(location);
        if (VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1L) == null) {
            return;
        }
        my_last_gps_pos.set(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1L));
        publishGPSPosition();

        // A fix from a fine-accuracy provider ends the coarse phase; with both flags now false,
        // message 0 removes all updates and registers the fine provider alone.
        if (gps_coarse_required && mLocationManager != null && location.getProvider() != null
                && mLocationManager.getProvider(location.getProvider()) != null
                && mLocationManager.getProvider(location.getProvider()).getAccuracy() == Criteria.ACCURACY_FINE) {
            //we have found a gps position. no need to continue looking for coarse locations
            gps_coarse_required = false;
            if (mHandler != null) {
                final Message message = mHandler.obtainMessage(0, this);
                mHandler.sendMessage(message);
            }
        }


        AltitudeProvider.getInstance(VRApplication.getAppContext()).calibrateFromGpsPosition(location);
    }

    /**
     * Only the current provider going away triggers a new provider choice.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(mBestProvider)) {
            // Current provider disabled, re-validate
            if (mHandler != null) {
                final Message message = mHandler.obtainMessage(0, this);
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Any other provider becoming enabled triggers a new choice, since it may now rank higher.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (!provider.equals(mBestProvider)) {
            //Something has been enabled, so invalidate
            if (mHandler != null) {
                final Message message = mHandler.obtainMessage(0, this);
                mHandler.sendMessage(message);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // OUT_OF_SERVICE on the current provider or AVAILABLE on another both rerun message 0;
        // TEMPORARILY_UNAVAILABLE changes nothing.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                // No longer active GPS, revalidate
                if (provider.equals(mBestProvider)) {
                    if (mHandler != null) {
                        final Message message = mHandler.obtainMessage(0, this);
                        mHandler.sendMessage(message);
                    }
                }
                break;

            case LocationProvider.AVAILABLE:
                if (!provider.equals(mBestProvider)) {
                    //GPS re-aquired, so invalidate
                    if (mHandler != null) {
                        final Message message = mHandler.obtainMessage(0, this);
                        mHandler.sendMessage(message);
                    }
                }
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                // nothing
                break;
        }
    }

    /**
     * Reached from the legacy listener or the GNSS callback; only a start event while a connect is
     * pending marks the holder ready, matching the first-fix path.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int event) {
        if (mLocationManager != null && mLastStatus != null) {
            mLastStatus = mLocationManager.getGpsStatus(mLastStatus);
        }

        if (event == GpsStatus.GPS_EVENT_STARTED && gps_connect_requested) {
            gps_connect_requested = false;

            onGPSConnect();
        }
    }

    protected void onGPSConnect() {
        my_gps_connected = 2; //Ready
        publishGPSConnect();
    }

    /**
     * Clears the shared position to invalid 0,0,0 with course -1 before notifying, so a status
     * listener that reads getLastGPSPosition sees the cleared values.
     */
    protected void onGPSDisconnect() {
        if (my_last_gps_pos != null) {
            my_last_gps_pos.setValid(false);
            my_last_gps_pos.setIsAccurate(false);
            my_last_gps_pos.set(0, 0, 0);
            my_last_gps_pos.setCourseData(-1.0, 0, false);
        }

        my_gps_connected = 4; // Not ready
        publishGPSDisconnect();
    }

    public boolean isGPSConnected() {
        return (this.my_gps_connected == 2);
    }

    /**
     * Only when not ready does it queue connect and then update, in that order on the GPS thread;
     * with autoStart, message 3 follows after 1000 ms and VRLocationProvider's auto-start runs at
     * once.
     */
    public void requestConnect(boolean autoStart) {
        registerStatusListener();

        if (!isGPSConnected()) {
            doGPSConnect();
            requestUpdate();
        }

        if (mHandler != null && autoStart) {
            mHandler.sendEmptyMessageDelayed(3, 1 * 1000);
        }

        if (autoStart) {
            VRLocationProvider.getGpsInstance(mContext).doAutoStart();
        }
    }

    public void requestDisconnect() {
        // Also cancels a connect that is still waiting for its first fix.
        if (isGPSConnected() || gps_connect_requested) {
            gps_connect_requested = false;
            doGPSDisconnect();
        }
    }

    public void requestUpdate() {
        doGPSUpdate();
    }

    /**
     * The last position received; after a disconnect it is invalid, at 0,0,0. Never null.
     */
    public VRGPSPosition getLastGPSPosition() {
        return my_last_gps_pos;
    }

    public void addGPSStatusListener(VRGPSStatusListener listener) {
        synchronized (mStatusListeners) {
            // Adding the same listener twice keeps one entry.
            mStatusListeners.put(listener, null);
        }
    }

    public void removeGPSStatusListener(VRGPSStatusListener listener) {
        synchronized (mStatusListeners) {
            mStatusListeners.remove(listener);
        }
    }

    public void addGPSPositionListener(VRGPSPositionListener listener) {
        synchronized (mPositionListeners) {
            mPositionListeners.put(listener, null);
        }
    }

    public void removeGPSPositionListener(VRGPSPositionListener listener) {
        synchronized (mPositionListeners) {
            mPositionListeners.remove(listener);
        }
    }

    // Fixes arrive on the GPS thread; listeners (views among them) are told on the main thread.
    private void publishGPSPosition() {
        final List<VRGPSPositionListener> listeners;
        synchronized (mPositionListeners) {
            // The copy is taken under the lock so the main-thread loop runs without it; the
            // position is read when the Runnable runs, so listeners may see a later fix than the
            // one that posted it.
            listeners = new ArrayList<>(mPositionListeners.keySet());
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (final VRGPSPositionListener listener : listeners) {
                    listener.onGpsPositionUpdate(my_last_gps_pos);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike position updates; listeners are copied under the lock
     * and called outside it, then the subject emits true.
     */
    private void publishGPSConnect() {
        final List<VRGPSStatusListener> listeners = new ArrayList<>();
        synchronized (mStatusListeners) {
            try {
                listeners.addAll(mStatusListeners.keySet());
            } catch (final Exception e) {
                //
            }
        }

        for (final VRGPSStatusListener listener : listeners) {
            listener.onGPSConnected();
        }

        mConnectedSubject.onNext(true);
    }

    /**
     * Same pattern as publishGPSConnect, calling onGPSDisconnected and then emitting false.
     */
    private void publishGPSDisconnect() {
        final List<VRGPSStatusListener> listeners = new ArrayList<>();
        synchronized (mStatusListeners) {
            try {
                listeners.addAll(mStatusListeners.keySet());
            } catch (final Exception e) {
                //
            }
        }

        for (final VRGPSStatusListener listener : listeners) {
            listener.onGPSDisconnected();
        }

        mConnectedSubject.onNext(false);
    }

    /**
     * Read and cleared by message 0 to suppress one calculating-position toast for the GPS
     * provider.
     */
    public static boolean disregardNextGPSToast = false;
}
