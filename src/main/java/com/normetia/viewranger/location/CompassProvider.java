/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading corrected for
 * magnetic declination, and into two streams of magnetometer accuracy, all offered as RxJava
 * observables from one lazily created instance. Subscribing to any of the three observables
 * registers the sensor listeners. Unsubscribing, or the app being hidden, pushes a signal that is
 * debounced for five seconds before unregisterIfNecessary decides whether to drop the listeners.
 * Each magnetometer event updates a running estimate of the event rate and checks whether the
 * field magnitude is plausible. It then recomputes the heading from the latest stored gravity and
 * magnetic vectors.
 */
package com.normetia.viewranger.location;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.utils.AppVisibility;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class CompassProvider {
    private static CompassProvider sInstance;
    /**
     * Both published accuracy values start at LOW and seed their BehaviorSubjects, so a new
     * subscriber receives LOW until a different value is published.
     */
    private int mSensorAccuracyWithUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    private int mSensorAccuracyWithoutUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
    /**
     * -1 means no accuracy callback has arrived yet; while it stays -1, a change in plausibility
     * publishes -1 to both accuracy streams.
     */
    private int mSensorAccuracyRaw = -1;
    private float[] mLastMagneticValues = null;
    /**
     * Starts true, so the first implausible reading counts as a change and republishes accuracy.
     */
    private boolean mMagValuesReasonable = true;
    private float[] mLastGravityValues = null;
    private float[] mValues = null;
    private double mOldAngle = 0;
    /**
     * Holds the last published heading before declination is added; new raw readings are compared
     * against it.
     */
    private double mCurrentOrientation = 0;
    private SensorManager mSensorManager = null;
    private boolean mRegistered = false;
    private GeomagneticField mRecentGeoMagneticField = null;
    private boolean mAppIsVisible = true;
    /**
     * Zero means there is no previous event to measure a gap from; it is reset on unregister so
     * the idle time is never fed into the rate estimate.
     */
    private long mMagnetometerReceivedTimestamp = 0;
    /**
     * Exponentially averaged magnetometer event rate, which sets the smoothing weight in
     * angleLowPassFilter.
     */
    private double mMagnetometerUpdatesPerSecond = 50.0;

    /**
     * Signals that listeners might be dropped; the constructor debounces it rather than
     * unregistering at once.
     */
    PublishSubject<Void> mUnsubscribeSubject = PublishSubject.create();
    private long mLastRegisterTimestamp = -1L;

    private final SensorEventListener mMagneticListener = new SensorEventListener() {
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                if (mLastMagneticValues == null) {
                    // Allocated from the first event's length and reused for later events.
                    mLastMagneticValues = new float[event.values.length];
                }

                final long currentTimeMillis = System.currentTimeMillis();
                if (mMagnetometerReceivedTimestamp > 0) {
                    final double diff = currentTimeMillis - mMagnetometerReceivedTimestamp;
                    // Example: events 20 ms apart give 1 / 0.02 = 50 per second; a 0 ms gap gives
                    // infinity and is rejected by the range check below.
                    final double updatesPerSecond = 1.0 / (diff / 1000.0);
                    if (updatesPerSecond > 10.0 && updatesPerSecond < 1000.0) {
                        // Only rates between 10 and 1000 per second are accepted, each with weight
                        // 0.01: from 50, a sample of 40 moves the estimate to 49.9.
                        mMagnetometerUpdatesPerSecond = mMagnetometerUpdatesPerSecond * 0.99 + updatesPerSecond * 0.01;
                    }
                }
                mMagnetometerReceivedTimestamp = currentTimeMillis;

                System.arraycopy(event.values, 0, mLastMagneticValues, 0, event.values.length);
                float magneticValueTotalSquared = 0;
                for (int i = 0 ; i < mLastMagneticValues.length ; i++) {
                    magneticValueTotalSquared += mLastMagneticValues[i] * mLastMagneticValues[i];
                }
                float magneticValueTotal = (float) Math.sqrt(magneticValueTotalSquared);
                // The vector length is tested, not single axes: (30, 40, 0) has length 50 and
                // passes, while (10, 10, 10) has length about 17.3 and fails.
                boolean magValuesReasonable = magneticValueTotal >= 30f && magneticValueTotal <= 60f;
                if (magValuesReasonable != mMagValuesReasonable) {
                    mMagValuesReasonable = magValuesReasonable;
                    // On a change in plausibility, the raw accuracy is republished; the
                    // plausibility-aware stream reports HIGH as -1 while readings are implausible.
                    int sensorAccuracyToPublish = mSensorAccuracyRaw;
                    publishAccuracyWithoutUnreasonable(sensorAccuracyToPublish);
                    if (!mMagValuesReasonable && sensorAccuracyToPublish == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                        sensorAccuracyToPublish = -1;
                    }
                    publishAccuracyWithUnreasonable(sensorAccuracyToPublish);
                }
                // Headings are recomputed only on magnetometer events; accelerometer events just
                // store the gravity vector.
                calculateOrientation(false);
            }
            // Runs on every event, so listeners can be dropped from inside a callback once no one
            // is observing.
            unregisterIfNecessary();
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Repeated reports of the same accuracy are ignored; only the magnetic sensor is
            // tracked.
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy != mSensorAccuracyRaw) {
                mSensorAccuracyRaw = accuracy;
                publishAccuracyWithoutUnreasonable(accuracy);
                int sensorAccuracyToPublish = accuracy;
                if (!mMagValuesReasonable && sensorAccuracyToPublish == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    sensorAccuracyToPublish = -1;
                }
                publishAccuracyWithUnreasonable(sensorAccuracyToPublish);
            }
            unregisterIfNecessary();
        }
    };

    // Listen to the accelerometer too
    private final SensorEventListener mAccelListener = new SensorEventListener() {
        public void onSensorChanged(final SensorEvent event) {
            // Keeps only the latest gravity vector, read by the next calculateOrientation call.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mLastGravityValues == null) {
                    mLastGravityValues = new float[event.values.length];
                }
                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }
    };

    BehaviorSubject<Double> mOrientationSubject = BehaviorSubject.create();
    /**
     * Every subscription calls register, which does nothing while already registered;
     * unsubscribing only signals the debounced check.
     */
    Observable<Double> mOrientationObservable = mOrientationSubject.asObservable()
            .doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    register();
                }
            })
            .doOnUnsubscribe(new Action0() {
                @Override
                public void call() {
                    mUnsubscribeSubject.onNext(null);
                }
            });

    /**
     * Unlike the heading subject, which emits nothing before the first computed heading, the
     * accuracy subjects always have a current value.
     */
    BehaviorSubject<Integer> mAccuracySubjectWithUnreasonable = BehaviorSubject.create(mSensorAccuracyWithUnrasonable);
    Observable<Integer> mAccuracyObservableWithUnreasonable = mAccuracySubjectWithUnreasonable.asObservable()
            .doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    register();
                }
            })
            .doOnUnsubscribe(new Action0() {
                @Override
                public void call() {
                    mUnsubscribeSubject.onNext(null);
                }
            });

    BehaviorSubject<Integer> mAccuracySubjectWithoutUnreasonable = BehaviorSubject.create(mSensorAccuracyWithoutUnrasonable);
    Observable<Integer> mAccuracyObservableWithoutUnreasonable = mAccuracySubjectWithoutUnreasonable.asObservable()
            .doOnSubscribe(new Action0() {
                @Override
                public void call() {
                    register();
                }
            })
            .doOnUnsubscribe(new Action0() {
                @Override
                public void call() {
                    mUnsubscribeSubject.onNext(null);
                }
            });

    private CompassProvider() {
        // The check runs five seconds after the last signal; a burst of unsubscribes restarts the
        // timer, so only one check follows it.
        mUnsubscribeSubject.debounce(5, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void unused) {
                        unregisterIfNecessary();
                    }
                });

        mSensorManager = (SensorManager) VRApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        AppVisibility.getInstance(null).getAppVisibleObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean appIsVisible) {
                        appVisibilityChanged(appIsVisible);
                    }
                });
        // Applies the visibility at construction, since the subscription above may deliver only
        // later changes, on the main thread.
        appVisibilityChanged(AppVisibility.getInstance(null).isActivityVisibleAndScreenOn());
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static CompassProvider getInstance() {
        if (sInstance == null) {
            sInstance = new CompassProvider();
        }
        return sInstance;
    }

    private void register() {
        // Updated even when already registered, restarting the three-second grace period checked
        // in unregisterIfNecessary.
        mLastRegisterTimestamp = System.currentTimeMillis();
        if (!mRegistered && mSensorManager != null) {
            mRegistered = true;

            // Register for the accelerometer and the magnetic sensor
            final Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (mag != null)
                mSensorManager.registerListener(mAccelListener, mag, SensorManager.SENSOR_DELAY_NORMAL);
            final Sensor compass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (compass != null) {
                // The magnetic sensor uses the faster UI rate, since its events drive heading
                // updates; a missing sensor is skipped, but mRegistered stays true.
                mSensorManager.registerListener(mMagneticListener, compass, SensorManager.SENSOR_DELAY_UI);
            }

        }
    }

    public void unregisterIfNecessary() {
        // If we have observers, or we have registered a query within the last 3s
        // then do nothing
        if (hasObservers() && mAppIsVisible) {
            mLastRegisterTimestamp = System.currentTimeMillis();
            return;
        } else {
            // Example: the last observer leaves at t = 0 and the debounced check runs at t = 5 s;
            // 5000 > 3000, so both listeners are removed.
            if (System.currentTimeMillis() - mLastRegisterTimestamp > 3000 && mRegistered && mSensorManager != null) {
                mRegistered = false;
                mMagnetometerReceivedTimestamp = 0;
                mSensorManager.unregisterListener(mAccelListener);
                mSensorManager.unregisterListener(mMagneticListener);
            }
        }
    }

    private boolean hasObservers() {
        return mAccuracySubjectWithUnreasonable.hasObservers() ||
                mAccuracySubjectWithoutUnreasonable.hasObservers() ||
                mOrientationSubject.hasObservers();
    }

    private void appVisibilityChanged(boolean appIsVisible) {
        mAppIsVisible = appIsVisible;
        if (!mAppIsVisible) {
            // While hidden, unregisterIfNecessary ignores observers, so the debounced check can
            // remove the listeners.
            mUnsubscribeSubject.onNext(null);
        } else {
            if (hasObservers()) {
                register();
                // Forced so subscribers get a fresh heading on return even when it moved by 0.2
                // degrees or less.
                calculateOrientation(true);
            }
        }
    }

    private void calculateOrientation(boolean force) {
        if (mSensorManager != null && mLastGravityValues != null && mLastMagneticValues != null) {
            float[] rotationMatrix = new float[16];
            // getRotationMatrix returns false when the gravity vector is unusable, for example
            // near free fall, and then nothing is published.
            if (SensorManager.getRotationMatrix(rotationMatrix, new float[16], mLastGravityValues, mLastMagneticValues)) {

                // Work out whether this reading is actually different, overwise skip this update!
                if (mValues == null) mValues = new float[3];
                SensorManager.getOrientation(rotationMatrix, mValues);
                // The azimuth from index 0, in radians, is negated before conversion to degrees.
                double orientationInDegrees = VRMath.radiansToDegrees(-mValues[0]);

                // A reading within 0.2 degrees of the last heading is skipped, e.g. 10.15 after
                // 10.0; a forced update also bypasses the filter.
                if (Math.abs(mCurrentOrientation - orientationInDegrees) > 0.2 || force) {
                    if (!force) orientationInDegrees = angleLowPassFilter(orientationInDegrees);
                    mCurrentOrientation = orientationInDegrees;

                    // Correct for this position
                    double declination = getMagneticVariationDeclination();
                    // Declination is added after filtering, so the filter and mCurrentOrientation
                    // work on the heading before declination.
                    orientationInDegrees = VRMath.cap_to_0_to_360(orientationInDegrees + declination);

                    mOrientationSubject.onNext(orientationInDegrees);
                }
            }
        }
    }

    /**
     * Publishes only on change, so repeated calls with the same value emit nothing.
     */
    private void publishAccuracyWithUnreasonable(final int accuracy) {
        if (accuracy != mSensorAccuracyWithUnrasonable) {
            mSensorAccuracyWithUnrasonable = accuracy;
            mAccuracySubjectWithUnreasonable.onNext(accuracy);
        }
    }

    private void publishAccuracyWithoutUnreasonable(final int accuracy) {
        if (accuracy != mSensorAccuracyWithoutUnrasonable) {
            mSensorAccuracyWithoutUnrasonable = accuracy;
            mAccuracySubjectWithoutUnreasonable.onNext(accuracy);
        }
    }

    /**
     * Not a real low pass filter - we are averaging out numbers over a circle
     */
    private double angleLowPassFilter(double new_angle) {

        // While the screen is off or the activity hidden, readings pass through unsmoothed and
        // reset the filter state.
        if (!AppVisibility.getInstance(null).isActivityVisibleAndScreenOn()){
            mOldAngle = new_angle;
            return new_angle;
        }

        // If old and new values cross the 360->0 line, then we can change the offset,
        // otherwise we get some weird averages
        if (Math.abs(new_angle - mOldAngle) > 180.0) {
            // Example: old 350, new 10 differ by 340, so new becomes 370 and the blend stays
            // between 350 and 370 instead of passing through 180.
            if (mOldAngle < new_angle) mOldAngle += 360.0;
            else new_angle += 360.0;
        }

        final double time_from_last_update = 1.0 / mMagnetometerUpdatesPerSecond;
        // The weight is four times the event interval; because the rate estimate stays between 10
        // and 1000, it lies between 0.004 and 0.4.
        double difference_passed = time_from_last_update * 4.0;
        difference_passed = Math.min(1.0, difference_passed);
        double inverted_difference = 1.0 - difference_passed;

        // At 50 events per second the weight is 0.08: old 350, new 370 give 0.08 × 370 + 0.92 ×
        // 350 = 351.6.
        mOldAngle = difference_passed * new_angle + inverted_difference * mOldAngle;
        mOldAngle = VRMath.cap_to_0_to_360(mOldAngle);
        return mOldAngle;
    }

    public Observable<Double> getOrientationObservable() {
        // Slow subscribers drop headings instead of buffering them.
        return mOrientationObservable.onBackpressureDrop();
    }

    public Observable<Integer> getAccuracyObservable(boolean includeUnreasonableAccuracies) {
        // True selects the stream where HIGH becomes -1 while the field magnitude is out of range.
        return includeUnreasonableAccuracies ? mAccuracyObservableWithUnreasonable : mAccuracyObservableWithoutUnreasonable;
    }

    public static double correctForScreenOrientation(Context context, double textCompassDirection) {
        // Subtract the screen rotation from the direction
        WindowManager windowMngr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMngr.getDefaultDisplay();
        if (display != null) {
            // Example: heading 30 with the display at ROTATION_90 becomes -60 before the final
            // cap.
            int rotation = display.getOrientation();
            if (rotation == Surface.ROTATION_90) textCompassDirection -= 90;
            else if (rotation == Surface.ROTATION_180) textCompassDirection -= 180;
            else if (rotation == Surface.ROTATION_270) textCompassDirection -= 270;
        }
        return VRMath.cap_to_0_to_360(textCompassDirection);
    }

    public double getMagneticVariationDeclination() {
        final VRCoordinate coordinate;
        // A valid GPS position is preferred; otherwise the map view's centre is used, and with
        // neither, no new field is computed.
        VRGPSPosition gpsPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
        if (gpsPosition != null && gpsPosition.isValid()) {
            coordinate = gpsPosition.getCoordinate();
        } else {
            VRMapView mapView = VRMapView.getVRMapView();
            if (null != mapView) {
                coordinate = mapView.getCenterCoordinate();
            } else {
                coordinate = null;
            }
        }

        if (coordinate != null) {
            // Altitude comes from the GPS position only when one exists with valid altitude data;
            // otherwise 0 is passed.
            mRecentGeoMagneticField = new GeomagneticField((float) coordinate.getLatitude(), (float) coordinate.getLongitude(),
                    gpsPosition != null && gpsPosition.altitudeDataValid() ? (float) gpsPosition.WGS84Altitude() : 0,
                    System.currentTimeMillis());
        }

        // Without a coordinate this time, the last computed field is reused; before any field
        // exists, the declination is 0.
        if (mRecentGeoMagneticField != null) {
            return mRecentGeoMagneticField.getDeclination();
        } else {
            return 0;
        }
    }
}
