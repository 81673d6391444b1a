/*
 * Turns barometer pressure readings into streams of smoothed pressure, uncalibrated altitude and
 * calibrated altitude, and calibrates the barometer against GPS fixes. Subscribing to any of the
 * three observables registers the pressure listener. Each unsubscribe sends an event into a
 * subject debounced by one second, and after that the listener is removed only if no stream and no
 * calibration run remain. Each reading is smoothed, converted with the standard atmosphere, offset
 * by a trimmed mean of recent GPS-minus-barometer errors and optionally corrected by a
 * GPSAltitudeCorrection, and then it triggers a calibration check. Calibration state is written to
 * shared preferences and reloaded by the constructor.
 */
package com.normetia.viewranger.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import androidx.collection.CircularArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AltitudeProvider {
    private static AltitudeProvider sInstance;

    /**
     * A BehaviorSubject replays the latest calibrated altitude to a new subscriber, while the two
     * PublishSubjects emit only later values.
     */
    private BehaviorSubject<Double> mAltitudeSubject;
    private PublishSubject<Double> mUncalibratedAltitudeSubject;
    private PublishSubject<Float> mPressureSubject;

    private Context mContext;
    private SensorManager mSensorManager = null;
    private boolean mRegistered = false;
    private GPSAltitudeCorrection mAltitudeConvertor = null;
    private Location mRecentLocation = null;
    private boolean mCorrectWGS84Altitude = true;

    /**
     * Wall-clock time of the last reading; a gap of more than 2000 ms restarts smoothing.
     */
    private long mRecentPressureTimestamp = 0;
    private float mRecentPressureSmooth = Float.NaN;
    /**
     * Counts readings since the last smoothing restart; it picks the smoothing weights and holds
     * back calibrated output until it exceeds 5.
     */
    private int mSmoothedValuesCounter = 0;

    /**
     * Holds up to the 30 most recent GPS-minus-barometer errors, which feed the trimmed mean in
     * calculateAverage.
     */
    private CircularArray<Double> mErrorBuffer = new CircularArray<>();
    /**
     * Stays NaN until the first calibration sample or a restored value; while it is NaN the
     * calibrated altitude is NaN and is not emitted.
     */
    private double mAverageError = Double.NaN;
    /**
     * Counts accepted samples in the current calibration run; the run ends when it exceeds 30.
     */
    private int mErrorCorrectionCount = 0;
    private Subscription mCalibrationSubscription = null;

    private long mRecentCalibrationFinishedTimestamp = 0;
    private long mRecentCalibrationStartedTimestamp = 0;
    private long mCalibrationFailedTimestamp = 0;
    /**
     * Receives one event per unsubscribe or finished calibration; the one-second debounce
     * collapses bursts into a single unregister check.
     */
    PublishSubject<Void> mUnsubscribeSubject;

    private Observable<Double> mAltitudeObservable;
    private Observable<Double> mUncalibratedAltitudeObservable;
    private Observable<Float> mPressureObservable;

    private final SensorEventListener mPressureListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                onPressureReceived(event);
            }
        }
    };

    /**
     * Persisted calibration is loaded before any subscription can trigger
     * calibrateBarometerIfNeeded, so the restored error and timestamps gate the first calibration
     * attempt.
     */
    protected AltitudeProvider(Context context) {
        mUnsubscribeSubject = PublishSubject.create();
        mAltitudeSubject = BehaviorSubject.create();
        mUncalibratedAltitudeSubject = PublishSubject.create();
        mPressureSubject = PublishSubject.create();
        mContext = context.getApplicationContext();
        loadPersistedCalibrationData();
        mAltitudeObservable = mAltitudeSubject.asObservable().doOnSubscribe(new Action0() {
            @Override
            public void call() {
                register();
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                mUnsubscribeSubject.onNext(null);
            }
        });
        mUncalibratedAltitudeObservable = mUncalibratedAltitudeSubject.asObservable().doOnSubscribe(new Action0() {
            @Override
            public void call() {
                register();
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                mUnsubscribeSubject.onNext(null);
            }
        });
        mPressureObservable = mPressureSubject.asObservable().doOnSubscribe(new Action0() {
            @Override
            public void call() {
                register();
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                mUnsubscribeSubject.onNext(null);
            }
        });
        // If a subscriber arrives within the debounce second, hasObservers is true when the check
        // runs and the listener stays registered.
        mUnsubscribeSubject.debounce(1, java.util.concurrent.TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        unregisterIfNecessary();
                    }
                });
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Only devices that report a barometer hand themselves to LocationProvider for
        // calibration.
        if (hasBarometer(context)) {
            LocationProvider.getInstance(context).registerAltitudeProviderToCalibrate(this);
        }
    }

    /**
     * The first context passed in is kept; later callers get the same instance whatever context
     * they pass.
     */
    public static AltitudeProvider getInstance(Context context) {
        if (sInstance == null)
            sInstance = new AltitudeProvider(context.getApplicationContext());

        return sInstance;
    }

    public void setAltitudeConvertor(GPSAltitudeCorrection altitudeConvertor) {
        mAltitudeConvertor = altitudeConvertor;
    }

    public boolean hasAltitudeConvertor() {
        return mAltitudeConvertor != null;
    }

    /**
     * The WGS84 altitude corrected by the altitude convertor, as barometer readings are; unchanged
     * without a convertor or when correction is off.
     */
    public double correctAltitudeUsingConvertor(double latitude, double longitude, double altitude) {
        if (mAltitudeConvertor == null || !mCorrectWGS84Altitude)
            return altitude;
        return mAltitudeConvertor.correctAltitude(latitude, longitude, altitude);
    }

    /**
     * mRegistered makes this idempotent, and it is set even when no pressure sensor exists, so
     * repeated subscriptions do not look up the sensor again.
     */
    private void register() {
        long time = System.currentTimeMillis();
        if (!mRegistered && mSensorManager != null) {
            mRegistered = true;
            Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (pressureSensor != null) {
                mSensorManager.registerListener(mPressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            calibrateBarometerIfNeeded();
        }
    }

    public void unregisterIfNecessary() {
        if (!hasObservers()) {
            long time = System.currentTimeMillis();
            if (mRegistered && mSensorManager != null) {
                mRegistered = false;

                mSensorManager.unregisterListener(mPressureListener);
            }
        }
    }

    /**
     * An active calibration subscription counts as an observer, so the pressure listener stays
     * registered while calibration still needs fresh readings.
     */
    private boolean hasObservers() {
        return (mAltitudeSubject.hasObservers() ||
                mUncalibratedAltitudeSubject.hasObservers() ||
                (mCalibrationSubscription != null && !mCalibrationSubscription.isUnsubscribed()) ||
                mPressureSubject.hasObservers());
    }

    /**
     * onBackpressureDrop discards values that a slow consumer cannot take instead of buffering
     * them.
     */
    public Observable<Double> getAltitudeObservable() {
        return mAltitudeObservable.onBackpressureDrop();
    }

    public Observable<Double> getUncalibratedAltitudeObservable() {
        return mUncalibratedAltitudeObservable.onBackpressureDrop();
    }

    public Observable<Float> getPressureObservable() {
        return mPressureObservable.onBackpressureDrop();
    }

    public static boolean hasBarometer(Context context) {
        if (context == null) return false;
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
    }

    private void onPressureReceived(SensorEvent event) {
        float pressure = event.values[0];

        long timeStamp = System.currentTimeMillis();
        // The first reading, or one after a gap of more than 2 seconds, restarts smoothing. The
        // next two readings weigh the new value at 0.4 and later readings weigh it at 0.2; for
        // example, a smooth value of 1000 and a reading of 1005 give 1002 while the counter is
        // below 3.
        if (Float.isNaN(mRecentPressureSmooth) ||
                timeStamp - mRecentPressureTimestamp > 2000) {
            mRecentPressureSmooth = pressure;
            mSmoothedValuesCounter = 1;
        } else {
            if (mSmoothedValuesCounter < 3) {
                mRecentPressureSmooth = mRecentPressureSmooth * 0.6f + pressure * 0.4f;
            } else {
                mRecentPressureSmooth = mRecentPressureSmooth * 0.8f + pressure * 0.2f;
            }
            mSmoothedValuesCounter++;
        }

        mPressureSubject.onNext(mRecentPressureSmooth);

        mRecentPressureTimestamp = System.currentTimeMillis();
        double uncalibratedAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, mRecentPressureSmooth);
        double altitude = uncalibratedAltitude + mAverageError;

        // Calibrated altitude needs more than five readings since the restart and a known average
        // error; the WGS84 correction also needs a GPS location from calibrateFromGpsPosition.
        if (mSmoothedValuesCounter > 5 && !Double.isNaN(altitude)) {
            if (mAltitudeConvertor != null && mRecentLocation != null && mCorrectWGS84Altitude)
                altitude = mAltitudeConvertor.correctAltitude(mRecentLocation.getLatitude(),
                        mRecentLocation.getLongitude(), altitude);
            mAltitudeSubject.onNext(altitude);
        }

        mUncalibratedAltitudeSubject.onNext(uncalibratedAltitude);

        calibrateBarometerIfNeeded();
    }

    private void calibrateBarometerIfNeeded() {
        long time = System.currentTimeMillis();

        // do not try to calibrate if there was failure recently
        long failDelay = (Double.isNaN(mAverageError) ? (10 * 60) : (2 * 60 * 60)) * 1000;
        long now = System.currentTimeMillis();
        long sinceCalibrationDiff = now - mCalibrationFailedTimestamp;
        if (sinceCalibrationDiff < failDelay) {
            return;
        }

        if (!hasBarometer(mContext))
            return;

        if (mCalibrationSubscription == null || mCalibrationSubscription.isUnsubscribed()) {
            // A finished calibration younger than one hour is reused only when it produced an
            // average error.
            if (System.currentTimeMillis() - mRecentCalibrationFinishedTimestamp < 60 * 60 * 1000
                    && !Double.isNaN(mAverageError)) {
                return; // avoiding frequent recalibration
            }

            mRecentCalibrationStartedTimestamp = time;
            // Calibration subscribes to location updates and times out after 5 minutes; the
            // timeout reaches the error handler and is recorded as a failure.
            mCalibrationSubscription = LocationProvider.getInstance(mContext)
                    .getLocationObservable(new LocationProviderRequest(2000))
                    .timeout(5, TimeUnit.MINUTES)
                    .subscribe(new Action1<Location>() {
                                   @Override
                                   public void call(Location location) {
                                       if (calibrateFromGpsPosition(location)) {
                                           mErrorCorrectionCount++;
                                           // The 31st accepted sample ends the run; the finish
                                           // time starts the one-hour reuse window and the counter
                                           // resets for the next run.
                                           if (mErrorCorrectionCount > 30) {
                                               mRecentCalibrationFinishedTimestamp = System.currentTimeMillis();
                                               mCalibrationSubscription.unsubscribe();
                                               mErrorCorrectionCount = 0;
                                               mUnsubscribeSubject.onNext(null);
                                           }
                                       }

                                       persistCalibrationData();
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Any location error records a failure time, which starts the
                                    // failDelay back-off, and the state is persisted so the
                                    // back-off survives a restart.
                                    mCalibrationFailedTimestamp = System.currentTimeMillis();
                                    mCalibrationSubscription.unsubscribe();
                                    mUnsubscribeSubject.onNext(null);
                                    persistCalibrationData();
                                }
                            });
        } else {
            // A run still active after 2 minutes is cancelled and treated as a failure; this check
            // runs only on register or on a pressure reading.
            if (mCalibrationSubscription != null && mRecentCalibrationStartedTimestamp > 0 &&
                    time - mRecentCalibrationStartedTimestamp > 2 * 60 * 1000) {
                mCalibrationSubscription.unsubscribe();
                mCalibrationFailedTimestamp = time;
                mUnsubscribeSubject.onNext(null);
            }
        }
    }

    /**
     * Also called directly by LocationProvider. The location is stored before the barometer check
     * so that later readings can use it for WGS84 correction even when this fix is not used as a
     * sample.
     */
    public boolean calibrateFromGpsPosition(Location location) {
        if (location == null) {
            return false;
        }
        mRecentLocation = location;

        if (!hasBarometer(mContext)) {
            return false;
        }

        // A fix is used only if it has an altitude and an accuracy, the accuracy is 30 or less and
        // the altitude is non-zero, and only if a smoothed pressure reading is less than 5 seconds
        // old.
        if (location.hasAltitude() && location.hasAccuracy() &&
                !(location.getAccuracy() > 30) &&
                location.getAltitude() != 0) {
            double realAltitude = location.getAltitude();
            if (!Float.isNaN(mRecentPressureSmooth) &&
                    System.currentTimeMillis() - mRecentPressureTimestamp < 5000) {
                double altitudeFromPressure = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                        mRecentPressureSmooth);
                double error = (realAltitude - altitudeFromPressure);

                mErrorBuffer.addLast(error);
                try {
                    // The buffer is capped at 30 by dropping the oldest error after each addition.
                    if (mErrorBuffer.size() > 30) {
                        mErrorBuffer.removeFromStart(1);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ignore
                }
                calculateAverage();

                return true;
            }
        }
        return false;
    }

    private void calculateAverage() {
        if (mErrorBuffer != null && !mErrorBuffer.isEmpty()) {

            List<Double> sorted = new ArrayList<Double>(mErrorBuffer.size());
            for (int i = 0; i < mErrorBuffer.size(); i++) {
                Double value = mErrorBuffer.get(i);
                if (value != null) {
                    sorted.add(value);
                }
            }

            Collections.sort(sorted);

            // The lowest and highest fifth are dropped; for example, 10 errors lose 2 at each end
            // and the middle 6 are averaged, while fewer than 5 errors are averaged unfiltered.
            int cutOffCount = sorted.size() / 5;

            List<Double> filtered = sorted.subList(cutOffCount, sorted.size() - cutOffCount);

            double sum = 0;
            for (double d : filtered) {
                sum += d;
            }

            mAverageError = sum / (double) filtered.size();
        }
    }

    private void persistCalibrationData() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("altitudecalibration", Context.MODE_PRIVATE).edit();
        // The error is stored as a float, so the restored value loses double precision; a NaN
        // error is stored as NaN.
        editor.putFloat("averageError", (float) mAverageError);
        editor.putLong("recentCalibrationFinishedTime", mRecentCalibrationFinishedTimestamp);
        editor.putLong("calibrationFiledTime", mCalibrationFailedTimestamp);
        editor.apply();
    }

    private void loadPersistedCalibrationData() {
        SharedPreferences prefs = mContext.getSharedPreferences("altitudecalibration", Context.MODE_PRIVATE);
        long recentCalibrationFinishedTime = prefs.getLong("recentCalibrationFinishedTime", mRecentCalibrationFinishedTimestamp);
        // The average error is restored only if the last finished calibration is under 2 hours
        // old; the failure time is always restored, so back-off carries across restarts.
        if (System.currentTimeMillis() - recentCalibrationFinishedTime < 2 * 60 * 60 * 1000)
        {
            mRecentCalibrationFinishedTimestamp = recentCalibrationFinishedTime;
            mAverageError = prefs.getFloat("averageError", (float) mAverageError);
        }

        // The key must match the one written in persistCalibrationData, or the stored failure time
        // is ignored.
        mCalibrationFailedTimestamp = prefs.getLong("calibrationFiledTime", mCalibrationFailedTimestamp);
    }

    /**
     * Turns the GPSAltitudeCorrection step off or on for both barometric altitude and
     * correctAltitudeUsingConvertor.
     */
    public void setCorrectWGS84Altitude(boolean correctWGS84Altitude) {
        mCorrectWGS84Altitude = correctWGS84Altitude;
    }
}
