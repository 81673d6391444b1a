/*
 * Keeps one process-wide location source that turns up and down with its Rx subscribers, choosing
 * between the fused provider from Google Play services and the platform GPS provider. Each
 * subscription to a location or coordinate observable adds its LocationProviderRequest to
 * mSubscriberRequests and calls register(), which derives the provider type and the smallest
 * interval from all requests and re-requests updates only when either changed. Unsubscribing
 * removes the request and pings a subject debounced by two seconds, so unregistering waits briefly
 * in case a subscriber comes back. Fixes from either provider go through onLocationChanged, which
 * caches them, stamps their age, and publishes them to three subjects that each observable then
 * filters per request. A Play services failure sets a sticky flag that pushes every later
 * registration onto the platform provider.
 */
package com.normetia.viewranger.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class LocationProvider extends LocationCallback implements com.google.android.gms.location.LocationListener {

    /**
     * Created lazily by getInstance and shared afterwards; it is protected so a subclass can
     * install its own instance.
     */
    protected static LocationProvider sInstance;

    private LocationStats mLocationStats;
    /**
     * When set, getRecentLocation returns it and each new location observable emits it once, with
     * its time fields reset to now.
     */
    private Location mFakeLocation;


    // when registered we can get external location updates
    private int mRegistered = 0;

    protected Context mAppContext = null;

    /**
     * Requests of live subscriptions, keyed by a private object made for each returned observable;
     * all access synchronizes on the map itself.
     */
    private final HashMap<Object,LocationProviderRequest> mSubscriberRequests = new HashMap<Object,LocationProviderRequest>();

    /**
     * Interval in milliseconds last passed to a provider; register() compares it with the current
     * minimum to decide whether re-registering is needed.
     */
    private long mCurrentLocationInterval = -1;

    /**
     * Emitted on each registration change and unsubscribe; the constructor debounces it so
     * checkRegistration runs once things have been quiet for two seconds.
     */
    PublishSubject<Void> mCheckSubscriptionSubject = PublishSubject.create();
    /**
     * Wall-clock time of the last register() call; checkRegistration will not unregister within
     * one second of it.
     */
    private long mLastRegisterTimestamp = -1;

    /**
     * Once true, getRequestedSubscriptionType never picks Play services again for the life of this
     * instance.
     */
    protected boolean mGoogleApiClientFailed = false;


    LocationManager mPlainOldLocationManager = null;
    android.location.LocationListener mPlainOldLocationListener = null;

    /**
     * Guards mRegistered and the platform listener across the main thread, Play services callbacks
     * and the debounce thread.
     */
    private final Object mUpdateRegistrationSync = new Object();

    protected Location mRecentLocation = null;
    /**
     * Wall-clock milliseconds, pushed back by the fix's age when that age reaches 20 seconds; -1
     * until the first fix.
     */
    protected long mRecentLocationTimestamp = -1;
    protected VRGpsCoordinate mRecentCoordinate = null;

    private AltitudeProvider mAltitudeProviderToCalibrate = null;


    PublishSubject<Location> mLocationSubject = PublishSubject.create();
    PublishSubject<VRGpsCoordinate> mCoordinateSubject = PublishSubject.create();
    /**
     * Receives every location but is not checked by hasObservers, so passive subscribers never
     * keep updates running by themselves.
     */
    PublishSubject<Location> mPassiveLocationSubject = PublishSubject.create();
    PublishSubject<Boolean> mConnectedSubject = PublishSubject.create();

    /**
     * Creates the instance on first call using the application context; later calls return the
     * same object, whatever context is given.
     */
    public static LocationProvider getInstance(final Context appContext)
    {
        if (sInstance == null) {
            sInstance= new LocationProvider(appContext.getApplicationContext());
        }
        updateContext(appContext);
        return sInstance;
    }

    /**
     * Sets the application context of the existing instance if it has none yet, and registers again.
     */
    protected static void updateContext(final Context appContext) {

        if (sInstance == null) {
            return;
        }

        // Only acts when the instance has no context; then it also calls register() so requests
        // queued without a context can start.
        if (sInstance.mAppContext == null) {
            sInstance.mAppContext = appContext.getApplicationContext();
            sInstance.register();
        }
    }


    /**
     * Create new instance - implementations can extend this class and override methods required.
     */
    protected LocationProvider(final Context appContext) {
        mAppContext = appContext.getApplicationContext();


        // The debounce runs on RxJava's computation scheduler, so checkRegistration is reached off
        // the main thread; the registration methods hop to the main looper themselves.
        mCheckSubscriptionSubject
                .debounce(2, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        checkRegistration();
                    }
                });

    }

    public void enableLocationStats(LocationStats stats) {
        this.mLocationStats = stats;
    }

    public LocationStats getLocationStats() {
        return mLocationStats;
    }



    /**
     * Changes in active subscriptions would result in this being called
     */
    private void register() {
        // Recorded before any early return so checkRegistration's one-second grace period counts
        // from every attempt.
        mLastRegisterTimestamp = System.currentTimeMillis();

        int subscriptionTypeNeeded = getRequestedSubscriptionType();

        int subscriptionType = getRequestedSubscriptionType();

        if (subscriptionType == SUBSCRIPTION_NONE) {
            unregister();
            return;
        }


        // Updates are re-requested only when the interval or provider type changed; otherwise the
        // running registration is kept as is.
        if (mRegistered != SUBSCRIPTION_NONE) {

            if (getMinRequestedInterval() == mCurrentLocationInterval && subscriptionType == mRegistered) {
                return;
            }

            unregister();
        }



        // Both calls return at once: the Play path finishes in its task listeners and the platform
        // path in a posted runnable, so mRegistered changes only later.
        if (subscriptionTypeNeeded == SUBSCRIPTION_TYPE_PLAIN_ANDROID) {
            registerLocationUpdatesPlainAndroid();
        } else if (subscriptionTypeNeeded == SUBSCRIPTION_TYPE_PLAY_SERVICES) {
            registerLocationUpdatesFromPlayServices();
        }
    }

    /**
     * Allows to re-register, like when the requested interval has changed.
     */
    public void update() {
        register();
    }

    /**
     * Runs after each fix and after the debounce; with observers it re-registers, which does
     * nothing when nothing changed.
     */
    public void checkRegistration() {
        if (hasObservers()) {
            register();
            return;
        }

        // this is requested on unsubscribe events, so we check if there is still very recent events. It's also
        // good to delay the unregister if it might come back again.
        if (System.currentTimeMillis() - mLastRegisterTimestamp > 1000 && mRegistered != SUBSCRIPTION_NONE) {
            unregister();
        }
    }

    private void unregister() {
        System.out.println("flotest: playtest: unregister()");
        synchronized (mUpdateRegistrationSync) {

            mRegistered = SUBSCRIPTION_NONE;

            System.out.println("flotest: playtest: unregister(): disconnecting from play services");
                // Fused updates are removed whichever type was registered; if none were requested,
                // the call does nothing.
                LocationServices.getFusedLocationProviderClient(mAppContext).removeLocationUpdates(this);
                mConnectedSubject.onNext(false);
                mCheckSubscriptionSubject.onNext(null);
        }

        if (mPlainOldLocationListener != null) {
            System.out.println("flotest: playtest: unregister(): disconnecting from plain android locations");
            // The listener field is read outside the lock; the posted removal checks it again
            // under the lock on the main thread.
            unregisterLocationUpdatesPlainAndroid();
        }
    }


    /**
     * Only the location and coordinate subjects count; passive listeners do not hold the
     * registration open.
     */
    private boolean hasObservers() {
        return mLocationSubject.hasObservers() || mCoordinateSubject.hasObservers();
    }

    private void registerLocationUpdatesFromPlayServices() {

        if (mAppContext == null) {
            return;
        }

        // requestLocationUpdates gets a null looper, so it must run on a thread that has one;
        // other threads re-post this method to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    registerLocationUpdatesFromPlayServices();
                }
            });
            return;
        }


        final long min = getMinRequestedInterval();
        // Fastest interval is half the requested one, but at least 1000 ms and never above it:
        // 5000 gives 2500, 1500 gives 1000, 500 stays 500.
        final long fastest = Math.min(min, Math.max(min / 2, 1000));

        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(min);
        request.setFastestInterval(fastest);

        // Play services can work with coarse permission alone, so the method returns only when
        // neither fine nor coarse is granted, leaving mRegistered unchanged.
        if (ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        synchronized (mUpdateRegistrationSync) {
            LocationServices.getFusedLocationProviderClient(mAppContext).requestLocationUpdates(
                        request, this, null
                    ).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // this will automatically fall back to plain Android
                            synchronized (mUpdateRegistrationSync) {
                                // Setting the flag before calling register() makes
                                // getRequestedSubscriptionType return the platform type, so the
                                // retry below switches providers.
                                mGoogleApiClientFailed = true;
                                mRegistered = SUBSCRIPTION_NONE;
                                mConnectedSubject.onNext(false);
                                mCheckSubscriptionSubject.onNext(null);
                            }
                            if (hasObservers()) {
                                register();
                            }
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override

                        public void onSuccess(Void aVoid) {
                            synchronized (mUpdateRegistrationSync) {
                                // State is set only once Play services confirms, so isGpsConnected
                                // and getFrequency stay false and -1 until then.
                                mRegistered = SUBSCRIPTION_TYPE_PLAY_SERVICES;
                                System.out.println("flotest: playtest: registered using play services; interval: " + min + "; fastest interval: " + fastest);
                                mConnectedSubject.onNext(true);
                                mCurrentLocationInterval = min;
                                mCheckSubscriptionSubject.onNext(null);
                            }
                        }
                    });

        }
    }

    private void registerLocationUpdatesPlainAndroid() {

        if (mAppContext == null) {
            return;
        }

        // The GPS provider needs fine permission; without it this returns quietly, like the play path.
        if (ContextCompat.checkSelfPermission(mAppContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The manager is created lazily and reused by the later removal in
                // unregisterLocationUpdatesPlainAndroid.
                if (mPlainOldLocationManager == null) {
                    mPlainOldLocationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
                }
                synchronized (mUpdateRegistrationSync) {
                    android.location.LocationListener listener = new android.location.LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            LocationProvider.this.onLocationChanged(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {

                        }
                    };
                    // Any earlier listener is removed first so one LocationManager never delivers
                    // through two listeners at once.
                    if (mPlainOldLocationListener != null) {
                        mPlainOldLocationManager.removeUpdates(mPlainOldLocationListener);
                    }

                    long interval = getMinRequestedInterval();
                    // GPS provider only, with minimum distance 0, so updates are limited by time
                    // alone.
                    mPlainOldLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            interval,
                            0,
                            listener
                    );

                    mCurrentLocationInterval = interval;

                    mPlainOldLocationListener = listener;
                    mRegistered = SUBSCRIPTION_TYPE_PLAIN_ANDROID;
                    System.out.println("flotest: playtest: registered using plain android; interval: " + interval);

                    mConnectedSubject.onNext(true);
                    mCheckSubscriptionSubject.onNext(null);
                }
            }
        };

        // Make sure this is called on the UI thread, in order to get a Looper.

        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs on the main thread so it is queued behind any pending platform registration and removes
     * the listener that registration installed.
     */
    private void unregisterLocationUpdatesPlainAndroid() {
        Runnable runnable = new Runnable() {
            public void run() {
                synchronized (mUpdateRegistrationSync) {
                    if (mPlainOldLocationListener != null && mPlainOldLocationManager != null) {
                        mPlainOldLocationManager.removeUpdates(mPlainOldLocationListener);
                        mPlainOldLocationListener = null;
                    }
                    mRegistered = SUBSCRIPTION_NONE;
                    System.out.println("flotest: playtest: unregistered from plain android");

                    mConnectedSubject.onNext(false);
                    mCheckSubscriptionSubject.onNext(null);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(runnable);

    }

    /**
     * Smallest interval over all subscriber requests, 5000 ms if none requests one.
     */
    private long getMinRequestedInterval() {

        System.out.print("flotest: playtest: getMinRequestInterval: ");

        Long interval = null;

        synchronized (mSubscriberRequests) {
            for (LocationProviderRequest req : mSubscriberRequests.values()) {
                System.out.print(req.getInterval() + " ");
                if (req.getInterval() != null) {
                    if (interval == null || req.getInterval() < interval) {
                        interval = req.getInterval();
                    }
                }
            }
        }

        System.out.println("; min: " + interval);

        if (interval == null) {
            return 5000;
        }
        return interval;

    }

    /**
     * Values stored in mRegistered and returned by getRequestedSubscriptionType; NONE must stay 0
     * because mRegistered starts at 0.
     */
    private static final int SUBSCRIPTION_NONE = 0;
    private static final int SUBSCRIPTION_TYPE_PLAY_SERVICES = 1;
    private static final int SUBSCRIPTION_TYPE_PLAIN_ANDROID = 2;

    /**
     * Derived classes can override this to always allow play services.
     */
    protected boolean alwaysAllowPlayServices() {
        return false;
    }

    /**
     * Returns NONE with no requests. Play wins only if every request allows it; a request that
     * does not, or any request after a Play failure, forces plain. Example: [play, plain] ends
     * plain, and [plain, play] stays plain because play is set only while the type is still NONE.
     */
    protected int getRequestedSubscriptionType() {

        // if all allow play services, use play services. If at least one prefers plain android, use plain.

        int type = SUBSCRIPTION_NONE;
        synchronized (mSubscriberRequests) {
            for (LocationProviderRequest req : mSubscriberRequests.values()) {
                if (req.getPlayServicesAllowed() || alwaysAllowPlayServices()) {
                    if (!mGoogleApiClientFailed) {
                        if (type == SUBSCRIPTION_NONE) {
                            type = SUBSCRIPTION_TYPE_PLAY_SERVICES;
                        }
                        continue;
                    }
                }

                // this request would be happy with we provide using plain android
                type = SUBSCRIPTION_TYPE_PLAIN_ANDROID;

            }
        }
        return type;
    }


    /**
     * Callback (from play services or plain android)
     */
    @Override
    public void onLocationChanged(Location location) {

        System.out.println("flotest: playtest: onLocationChanged: " + location);

        // Running the registration check first lets a fix arriving after every subscriber left
        // trigger the unregister without waiting for the debounce.
        checkRegistration();

        mRecentLocation = location;
        if (Build.VERSION.SDK_INT >= 17) {
            // Age comes from the monotonic clock. Under 20 s it is ignored and the timestamp is
            // now; at 30 s the timestamp becomes now minus 30000 ms, so getRecentLocation treats
            // stale fixes as old.
            long ageMillis = Math.max(0, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000);
            long offset = (ageMillis >= 20000) ? ageMillis : 0;
            mRecentLocationTimestamp = System.currentTimeMillis() - offset;
        } else {
            mRecentLocationTimestamp = System.currentTimeMillis();
        }

        if (mLocationStats != null) {
            mLocationStats.onLocationChanged(location);
        }
        // Stats are updated before the coordinate is built, so it is built with them already
        // including this fix.
        mRecentCoordinate = new VRGpsCoordinate(location, mLocationStats);

        notifyLocation(location, mRecentCoordinate);

        if (mAltitudeProviderToCalibrate != null) {
            // Each fix is handed to the registered altitude provider, if any.
            mAltitudeProviderToCalibrate.calibrateFromGpsPosition(location);
        }
    }


    /**
     * Play Services
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the last location of a batch is forwarded; earlier ones in the same result are
        // dropped.
        if (locationResult.getLastLocation() != null) {
            onLocationChanged(locationResult.getLastLocation());
        }
    }


    /**
     * Coordinates are emitted before locations, so coordinate subscribers see a fix first;
     * subclasses can override to change delivery.
     */
    protected void notifyLocation(Location location, VRGpsCoordinate coordinate) {
        mCoordinateSubject.onNext(coordinate);
        mLocationSubject.onNext(location);
        mPassiveLocationSubject.onNext(location);
    }

    /**
     * Returns the most recently found location if possible
     */
    public Observable<Location> getSingleLocation(long locationMaxAgeMillis) {

        // A cached fix young enough is returned right away without starting any provider.
        Location location = getRecentLocation(locationMaxAgeMillis);
        if (location != null) {
            return Observable.just(location);
        }

        LocationProviderRequest request = new LocationProviderRequest(1000L);

        // The 1000 ms request starts updates; first() then completes and unsubscribes, which
        // removes the request and schedules the unregister check.
        return getLocationObservable(request).first();
    }


    /**
     * The form the wear screens call: only the update interval in milliseconds is given.
     */
    public Observable<Location> getLocationObservable(double interval) {
        // The double is truncated to whole milliseconds, so 1500.9 becomes 1500.
        return getLocationObservable(new LocationProviderRequest((long) interval));
    }

    public Observable<Location> getLocationObservable(LocationProviderRequest request) {

        // Time of the last location this observable let through, shared by all its subscriptions;
        // zero means none yet.
        final AtomicLong recentSentNanos = new AtomicLong(0);


        // required for unsubscription, we need a reference to this object
        final Object me = new Object();

        Observable<Location> observable = mLocationSubject
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // We need to modify the request list before call register() to make sure the register is done with the modified list.
                        synchronized (mSubscriberRequests) {
                            // The request must be in the map before register() reads it, or the
                            // interval and type would be computed without it.
                            mSubscriberRequests.put(me, request);
                        }
                        register();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mSubscriberRequests) {
                            mSubscriberRequests.remove(me);
                        }
                        // For debouncing to avoid changing register without need
                        mCheckSubscriptionSubject.onNext(null);
                    }
                })
                .asObservable()
                .filter(new Func1<Location,Boolean>() {
                    @Override
                    public Boolean call(Location location) {
                        // Below API 17 there is no elapsed-realtime field, so -1 is passed; the
                        // filter skips its time checks on those versions anyway.
                        long elapsedRealTime = (Build.VERSION.SDK_INT >= 17) ? location.getElapsedRealtimeNanos() : -1;
                        return filterForRequestRequirements(request, elapsedRealTime, location.getProvider(), recentSentNanos);
                    }
                });

        if (Build.VERSION.SDK_INT >= 17) {
            if (mFakeLocation != null) {
                mFakeLocation.setTime(System.currentTimeMillis());
                mFakeLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // The fake location is merged after the filter, so it reaches subscribers whatever
                // the request's requirements; its time is set once, when this observable is built.
                observable = observable.mergeWith(Observable.just(mFakeLocation));
            }
        }

        return observable;
    }

    /**
     * Same registration pattern as getLocationObservable, but emits coordinates and never merges
     * the fake location.
     */
    public Observable<VRGpsCoordinate> getCoordinateObservable(LocationProviderRequest request) {

        final AtomicLong mRecentSentNanos = new AtomicLong(0);

        final Object me = new Object();
        return mCoordinateSubject
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // We need to modify the request list before call register() to make sure the register is done with the modified list.
                        synchronized (mSubscriberRequests) {
                            mSubscriberRequests.put(me, request);
                        }
                        register();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        synchronized (mSubscriberRequests) {
                            mSubscriberRequests.remove(me);
                        }
                        mCheckSubscriptionSubject.onNext(null);
                    }
                })
                .asObservable()
                .filter(new Func1<VRGpsCoordinate, Boolean>() {
                    @Override
                    public Boolean call(VRGpsCoordinate coordinate) {
                        return filterForRequestRequirements(request, coordinate.getElapsedRealTimeNanos(), coordinate.getPositionProvider(), mRecentSentNanos);
                    }
                });
    }

    /**
     * Applies one request's rules in order: provider, age, then throttle. Example with a 2000 ms
     * minimum receive interval: last pass at 10.0 s, next fix at 11.5 s is dropped; one at 12.1 s
     * passes and resets the stamp.
     */
    private boolean filterForRequestRequirements(LocationProviderRequest request, long elapsedRealTimeNanos, String positionProvider, AtomicLong recentSentNanos) {

        boolean play = request.getPlayServicesAllowed() || alwaysAllowPlayServices();

        int sdk = Build.VERSION.SDK_INT;

        // Without Play permission, fused and network fixes are dropped, since other subscribers
        // may have caused Play updates to run.
        if (!play && positionProvider != null) {
            if (positionProvider.equals("fused") || positionProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                System.out.println("flotest: playtest: filtertest: removed because provider is fused, but we don't want play services");
                return false;
            }
        }

        if (request.getMinRealTimeNanos() != null && sdk >= 17) {
            // getMinRealTimeNanos is compared with the fix's elapsed-realtime stamp, so any fix
            // from before that point on the boot clock is dropped.
            if (elapsedRealTimeNanos < request.getMinRealTimeNanos()) {
                // it's too old
                System.out.println("flotest: playtest: filtertest: removed because location is too old: age: " + ((request.getMinRealTimeNanos() - elapsedRealTimeNanos) / 1000000));
                return false;
            }
        }

        if (recentSentNanos != null && sdk >= 17) {
            if (request.getMinReceiveInterval() != null) {
                if (SystemClock.elapsedRealtimeNanos() - recentSentNanos.get() < request.getMinReceiveInterval() * 1000000L) {
                    System.out.println("flotest: playtest: filtertest: removed because of minInterval: " + request.getMinReceiveInterval() + "; last sent: " + ((SystemClock.elapsedRealtimeNanos() - recentSentNanos.get()) / 1000000));
                    return false;
                }
            }
        }


        System.out.println("flotest: playtest: filtertest: allow to pass on. provider: " + positionProvider);

        // The stamp moves only when a location passes, so dropped fixes do not lengthen the
        // throttle window.
        if (recentSentNanos != null && sdk >= 17) {
            recentSentNanos.set(SystemClock.elapsedRealtimeNanos());
        }
        return true;
    }

    public Observable<Location> getPassiveLocationObservable() {

        return mPassiveLocationSubject.asObservable();
    }

    public Observable<Boolean> getConnectedObservable() {
        return mConnectedSubject.asObservable();
    }

    /**
     * NOTE: This can return coordinates from other than our just GPS receiver.
     */
    public Location getRecentLocation(long maxAgeMillis) {
        if (Build.VERSION.SDK_INT >= 17) {
            if (mFakeLocation != null) {
                mFakeLocation.setTime(System.currentTimeMillis());
                mFakeLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                return mFakeLocation;
            }
        }

        // A negative maxAgeMillis accepts any age, and returns null only if there has been no fix.
        // With maxAge 60000 a fix stamped 30 s ago is returned; with the initial -1 stamp and no
        // fix, null is returned.
        if (maxAgeMillis < 0 || mRecentLocationTimestamp > (System.currentTimeMillis() - maxAgeMillis)) {
            return mRecentLocation;
        }
        return null;
    }

    /**
     * NOTE: This can return coordinates from other than our just GPS receiver.
     * Also note that Location provides more data than VRGpsCoordinate
     */
    public VRGpsCoordinate getRecentCoordinate(long maxAgeMillis) {

        Location loc = getRecentLocation(maxAgeMillis);
        if (loc == null) {
            return null;
        }

        // Built with the single-argument constructor, without passing mLocationStats as
        // onLocationChanged does.
        return new VRGpsCoordinate(loc);
    }

    /**
     * True for either provider type, so a fused registration counts as connected even when it is
     * not using GPS.
     */
    public boolean isGpsConnected() {
        return mRegistered != SUBSCRIPTION_NONE;
    }

    /** True when this device itself has GPS hardware (a watch may rely on the phone's). */
    public boolean hasGpsChipLocally() {
        return mAppContext != null && mAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Returns the interval in milliseconds last granted by a provider, or -1 while not registered.
     */
    public long getFrequency() {
        if (!isGpsConnected()) {
            return -1;
        }
        return mCurrentLocationInterval;
    }

    /**
     * Only one provider is kept; a new call replaces the old one, and null stops calibration.
     */
    public void registerAltitudeProviderToCalibrate(AltitudeProvider altitudeProviderToCalibrate) {
        mAltitudeProviderToCalibrate = altitudeProviderToCalibrate;
    }


}
