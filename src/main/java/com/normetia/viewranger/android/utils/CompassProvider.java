/*
 * Turns magnetometer and accelerometer readings into a smoothed compass heading in degrees and two
 * accuracy streams, all exposed as Rx observables backed by behavior subjects. Subscribing to any
 * stream registers both sensor listeners, and each unsubscribe pushes into a debounced subject
 * that tries to unregister two seconds later on the main thread. The magnetic listener drives all
 * publishing. It stores the reading, classifies the field strength as reasonable or not,
 * republishes accuracies when either changes, then recomputes the heading from the latest gravity
 * and magnetic vectors. Unregistering clears stored readings and filter state, so a new
 * registration starts from fresh data.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.VRApplication;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/** Singleton for providing Observables for compass orientation and compass accuracy (with and without unreasonable magnetic values). */
public class CompassProvider
{
	/**
	 * Last published value of each accuracy stream; the publish methods compare against these so
	 * the subjects only emit on change.
	 */
	private int mSensorAccuracyWithUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
	private int mSensorAccuracyWithoutUnrasonable = SensorManager.SENSOR_STATUS_ACCURACY_LOW;
	/**
	 * Starts at -1 so the first accuracy report from the sensor always counts as a change.
	 */
	private int mSensorAccuracyRaw = -1;

	private float[] mLastMagneticValues = null;
	/**
	 * True when the magnitude of the last magnetic vector lies between 30 and 60 inclusive, in the
	 * microtesla units Android reports.
	 */
	private boolean mMagValuesReasonable = true;
	private float[] mLastGravityValues = null;
	private float[] mValues = null;
	/**
	 * Filter state for angleLowPassFilter; NaN means there is no previous angle, so the next one
	 * is taken as is.
	 */
	private double mOldAngle = Double.NaN;
	private double mCurrentOrientation = 0.d;
	private SensorManager mSensorManager = null;
	private boolean mRegistered = false;
	private GeomagneticField mRecentGeoMagneticField = null;
	private boolean mAppIsVisible = true;
	/**
	 * Set when the orientation stream is subscribed, so the next magnetic event publishes an
	 * unfiltered heading whatever the change threshold says.
	 */
	private boolean mEnforceSend = false;
	PublishSubject<Void> mUnsubscribeSubject = PublishSubject.create();
	/**
	 * Time of the latest register call or of observed activity; unregisterIfNecessary waits more
	 * than a second past it.
	 */
	private long mLastRegisterTimestamp = -1;

	{
		// Debounce coalesces bursts of unsubscribes, so an unregister is only tried after two
		// quiet seconds and a quick resubscribe keeps the sensors running.
		mUnsubscribeSubject.debounce(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				unregisterIfNecessary();
			}
		});
	}

	private final SensorEventListener mMagneticListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				if (accuracy != mSensorAccuracyRaw) {
					mSensorAccuracyRaw = accuracy;
					publishAccuracyWithoutUnreasonable(accuracy);
					// For unreasonable field strength, a HIGH report is turned into -1 on the
					// with-unreasonable stream only; the other stream always gets the raw value.
					if (!mMagValuesReasonable && accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
						accuracy = -1;
					publishAccuracyWithUnreasonable(accuracy);
				}
			}
			// Checked on every callback, so the sensors are released soon after observers go away
			// even between debounced attempts.
			unregisterIfNecessary();
		}

		@Override
		public void onSensorChanged(SensorEvent e)
		{
			if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				if (mLastMagneticValues == null) {
					mLastMagneticValues = new float[e.values.length];
				}
				System.arraycopy(e.values, 0, mLastMagneticValues, 0, e.values.length);

				float magneticSum = 0;
				for (int i=0; i<mLastMagneticValues.length; i++)
					magneticSum += mLastMagneticValues[i]*mLastMagneticValues[i];
				float magneticForce = (float) Math.sqrt(magneticSum);

				// Example: a vector of (20, 20, 20) has magnitude about 34.6 and is reasonable,
				// while (50, 50, 0) has about 70.7 and is not.
				boolean reasonable = magneticForce >= 30 && magneticForce <= 60;
				if (reasonable != mMagValuesReasonable) {
					mMagValuesReasonable = reasonable;
					int accuracy = mSensorAccuracyRaw;
					publishAccuracyWithoutUnreasonable(accuracy);
					if (!mMagValuesReasonable && accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
						accuracy = -1;
					publishAccuracyWithUnreasonable(accuracy);
				}

				// The enforce flag is cleared after the first magnetic event whether or not a
				// heading could be computed.
				calculateOrientation(mEnforceSend);
				if (mEnforceSend) {
					mEnforceSend = false;
				}
			}
			unregisterIfNecessary();
		}
	};

	private final SensorEventListener mAccelListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				if (mLastGravityValues == null)
					mLastGravityValues = new float[event.values.length];
				System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static CompassProvider sInstance;
	public static CompassProvider getInstance()
	{
		if (sInstance == null)
			sInstance = new CompassProvider();
		return sInstance;
	}

	private CompassProvider() {
		mSensorManager = (SensorManager) VRApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
	}

	BehaviorSubject<Double> mOrientationSubject = BehaviorSubject.create();
	Observable<Double> mOrientationObservable = mOrientationSubject.asObservable()
		.doOnSubscribe(new Action0() {
			@Override
			public void call() {
				// Makes the next computed heading go out unfiltered and without the change check.
				mEnforceSend = true;
				register();
			}
		})
		.doOnUnsubscribe(new Action0() {
			@Override
			public void call() {
				mUnsubscribeSubject.onNext(null);
			}
		});

	BehaviorSubject<Integer> mAccuracySubjectWithUnreasonable = BehaviorSubject.create(mSensorAccuracyWithUnrasonable);
	BehaviorSubject<Integer> mAccuracySubjectWithoutUnreasonable = BehaviorSubject.create(mSensorAccuracyWithoutUnrasonable);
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

    private void register()
	{
		// Refreshed even when already registered, which extends the one-second grace period before
		// unregistering.
		mLastRegisterTimestamp = System.currentTimeMillis();
		if (mRegistered || mSensorManager == null)
			return;

		Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (magneticField == null)
			return;
        // Without an accelerometer the magnetic listener stays on but mRegistered stays false, and
        // no heading is computed because gravity values never arrive.
        mSensorManager.registerListener(mMagneticListener, magneticField, SensorManager.SENSOR_DELAY_UI);

		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
			return;
		mSensorManager.registerListener(mAccelListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		mRegistered = true;
	}

	public void unregisterIfNecessary()
	{
		boolean hasObservers = hasObservers();
		// While anyone observes and the app is visible, only the timestamp is refreshed.
		if (hasObservers && mAppIsVisible) {
			mLastRegisterTimestamp = System.currentTimeMillis();
			return;
		}

		// Enforce at least one second since last registration
		if (System.currentTimeMillis() - mLastRegisterTimestamp <= 1000)
			return;

        if (!mRegistered || mSensorManager == null)
            return;
        mRegistered = false;

		mSensorManager.unregisterListener(mAccelListener);
        mSensorManager.unregisterListener(mMagneticListener);
		// Clearing both readings means the next session waits for fresh data from both sensors
		// before computing a heading.
		mLastGravityValues = null;
		mLastMagneticValues = null;
		mOldAngle = Double.NaN;
	}

	private boolean hasObservers() {
		return mAccuracySubjectWithUnreasonable.hasObservers() || mAccuracySubjectWithoutUnreasonable.hasObservers() || mOrientationSubject.hasObservers();
	}

    private void calculateOrientation(boolean enforce)
	{
		if (mSensorManager == null || mLastGravityValues == null || mLastMagneticValues == null)
			return;

		float[] R = new float[16];
		float[] I = new float[16];
		if (SensorManager.getRotationMatrix(R, I, mLastGravityValues, mLastMagneticValues)) {
			if (mValues == null)
				mValues = new float[3];
			SensorManager.getOrientation(R, mValues);
			double newOrientation = VRMath.radiansToDegrees(-mValues[0]);
			// The raw new heading is compared with the last stored, usually filtered, value, so
			// changes of 0.02 degrees or less are dropped.
			boolean shouldSend = Double.isNaN(mCurrentOrientation) || Math.abs(mCurrentOrientation - newOrientation) > 0.02;
			if ((shouldSend)||(enforce))
			{
				// Enforced sends bypass the filter, so the filter state is left unchanged.
				if (!enforce)
					newOrientation = angleLowPassFilter(newOrientation);
				mCurrentOrientation = newOrientation;

				// The stored value may lie outside 0 to 360; only the published copy goes through
				// cap_to_0_to_360.
				newOrientation = VRMath.cap_to_0_to_360(newOrientation);

				mOrientationSubject.onNext(newOrientation);
			}
        }
    }

    private void publishAccuracyWithUnreasonable(int accuracy) {
	    if (accuracy == mSensorAccuracyWithUnrasonable)
		    return;

		mSensorAccuracyWithUnrasonable = accuracy;
	    mAccuracySubjectWithUnreasonable.onNext(accuracy);
    }

    private void publishAccuracyWithoutUnreasonable(int accuracy) {
	    if (accuracy == mSensorAccuracyWithoutUnrasonable)
		    return;

	    mSensorAccuracyWithoutUnrasonable = accuracy;
	    mAccuracySubjectWithoutUnreasonable.onNext(accuracy);
    }

    /**
     * Performs simple low-pass filtering of angle values.
     */
    private double angleLowPassFilter(double angle) {
	    // Bridges the 0/360 seam before blending. Example: old 350 and new 10 differ by 340, old
	    // is larger, so new becomes 370 and the blend is 350*0.8 + 370*0.2 = 354. With old 10 and
	    // new 350, old becomes 370 and the blend is 366 before cap_to_0_to_360.
	    if (Math.abs(angle - mOldAngle) > 180)
	    {
	        if (mOldAngle < angle)
		        mOldAngle += 360;
	        else
		        angle += 360;
        }
	    // A NaN old angle fails the seam check above because any comparison with NaN is false, so
	    // the first angle is taken unchanged.
	    if (Double.isNaN(mOldAngle))
		    mOldAngle = angle;
	    else
		    mOldAngle = VRMath.cap_to_0_to_360(mOldAngle * 0.8 + angle * 0.2);
	    return mOldAngle;
    }

    public Observable<Double> getOrientationObservable() {
		return mOrientationObservable;
	}

	public Observable<Integer> getAccuracyObservable(boolean includeUnreasonable) {
		return includeUnreasonable ? mAccuracyObservableWithUnreasonable : mAccuracyObservableWithoutUnreasonable;
	}

	/**
	 * Only queries the sensor manager and registers nothing.
	 */
	public boolean hasCompass() {
		return mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
	}

}
