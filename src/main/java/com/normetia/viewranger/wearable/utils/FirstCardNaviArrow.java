/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and tells
 * Observers, with the argument "compass", when the heading, the magnetometer accuracy or the
 * plausibility of the field strength changes. Each listener copies its latest values into a shared
 * array and then calls calculateMagneticCompassAngleAndNotify, which needs both arrays before it
 * computes anything. Change requests go to a main-looper Handler that keeps notifications at least
 * one second apart. registerOrDeregisterSensorListeners(true) must run before sensor events
 * arrive, because that is where the Handler is created; switching off clears the cached readings
 * and the heading.
 */
package com.normetia.viewranger.wearable.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.normetia.viewranger.wearable.VRApplication;

import java.util.Observable;

public class FirstCardNaviArrow extends Observable
{
	private SensorManager mSensorManager = null;

	private float[]       mLastGravityValues = null;
	private float[]       mLastMagneticValues= null;
	
	/**
	 * Set from the magnitude of each magnetometer reading; while false, getAccuracy reports low
	 * accuracy whatever the sensor says.
	 */
	private boolean       mMagValuesReasonable = true;

	private double        mOldMagneticCompassDegree  = 0.0;
	/**
	 * -1 means no heading yet; it is both what getCompass returns and the marker that forces the
	 * next computed heading to notify.
	 */
	private double        mDegreeFromMagneticCompass = -1.0;
	/**
	 * -1 until the first magnetometer accuracy arrives, either from onAccuracyChanged or seeded
	 * from the first sensor event.
	 */
	private int           mCompassAccuracy           = -1;

	private Handler handler = null;
	private long               mLastNotificationTimestamp = -1;
	/**
	 * Pending-notification flag: several queued messages collapse into one notification, because
	 * the Handler ignores messages once this is cleared.
	 */
	private boolean            mDelayNotification         = false;
	

	/**
	 * Returns true only when a heading was computed and it moved by more than 5 degrees or no
	 * heading was known before; it returns false without touching the heading if either reading is
	 * missing or getRotationMatrix fails.
	 */
	private boolean calculateMagneticCompassAngleAndNotify() 
	{
		if (mSensorManager == null || mLastGravityValues == null || mLastMagneticValues == null)
			return false;
		
		float mRotation[] = new float[16];
		float fI[]        = new float[16];
		
		if (SensorManager.getRotationMatrix(mRotation, fI, mLastGravityValues, mLastMagneticValues) == false)
			return false;
		float mOrientation[] = new float[3];
		SensorManager.getOrientation(mRotation, mOrientation);
		// The azimuth from getOrientation is in radians and is negated before conversion; e.g. an
		// azimuth of -0.5 rad becomes about 28.6 degrees.
		double deg = -mOrientation[0];
		deg        = VRMath.radiansToDegrees(deg);
		
		boolean anglesDiffGreaterThanOneDegree = false;

		// Get the current rotation of the screen
		Context context = VRApplication.getAppContext();
		WindowManager wm     = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			int screenRotation = display.getOrientation();

			// Correct compass reading for screen orientation
			if (screenRotation == Surface.ROTATION_90) 
			{
				// With the screen turned a quarter turn, the heading is shifted by 90 degrees,
				// e.g. 30 becomes -60 before the capping below.
				deg -= 90.0;
			}
			else 
			if (screenRotation == Surface.ROTATION_180) 
			{
				deg -= 180.0;
			}
			else 
			if (screenRotation == Surface.ROTATION_270) 
			{
				deg -= 270.0;
			}
		}

		deg = VRMath.cap_to_0_to_360(deg);
		// The stored heading is replaced even when no notification is sent, so each reading is
		// compared only with the one before it.
		anglesDiffGreaterThanOneDegree = Math.abs(mDegreeFromMagneticCompass - deg) > 5 ||
		(mDegreeFromMagneticCompass == -1);
		mDegreeFromMagneticCompass     = deg;

		if (anglesDiffGreaterThanOneDegree) 
		{
			// Setting the flag before posting is what lets the Handler act on the message.
			mDelayNotification = true;
			handler.sendEmptyMessage(1);
		}

		return anglesDiffGreaterThanOneDegree;
	}

	private final SensorEventListener mMagneticListener = new SensorEventListener() 
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) 
			{
				// Only a real change of magnetometer accuracy requests a notification; repeated
				// reports of the same value do nothing.
				boolean bAccuracyChanged = mCompassAccuracy != accuracy;
				mCompassAccuracy = accuracy;
				if (bAccuracyChanged) 
				{
					mDelayNotification = true;
					handler.sendEmptyMessage(1);
				}
			}
		}
		
		public void onSensorChanged(SensorEvent event) 
		{
			if (event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
				return;

			if (mCompassAccuracy == -1)
				mCompassAccuracy = event.accuracy;

			// The array is allocated once, sized from the first event, and reused for every later
			// reading.
			if (mLastMagneticValues == null)
				mLastMagneticValues = new float[event.values.length];
			
			System.arraycopy(event.values, 0, mLastMagneticValues, 0, event.values.length);

			float mag_vector = 0.f;
			for (int i = 0; i < mLastMagneticValues.length; i++) 
			{
				mag_vector += mLastMagneticValues[i] * mLastMagneticValues[i];
			}
			// Euclidean magnitude of the field vector in microtesla; e.g. values (20, 0, -40) give
			// about 44.7, which lies inside the 30..60 band.
			mag_vector = (float)(Math.sqrt(mag_vector));

			// Field strengths outside 30..60 are treated as unreasonable
			boolean last = mMagValuesReasonable;
			mMagValuesReasonable = mag_vector >= 30 && mag_vector <= 60;
			boolean angleChanged = calculateMagneticCompassAngleAndNotify();
			// When the heading change has already requested a notification, a change in
			// plausibility needs no second request.
			if (angleChanged == false)
			{
				if (mMagValuesReasonable != last)
				{
					// Notify for the accuracy change
					mDelayNotification = true;
					handler.sendEmptyMessage(1);
				}
			}
		}
	};
	
	private final SensorEventListener mAccelListener = new SensorEventListener() 
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			// Any accelerometer accuracy change just recomputes the heading with the cached
			// values.
			calculateMagneticCompassAngleAndNotify();
		}
		
		public void onSensorChanged(SensorEvent event) 
		{
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;

			if (mLastGravityValues == null)
				mLastGravityValues = new float[event.values.length];
			
			System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
			
			calculateMagneticCompassAngleAndNotify();
		}
	};

	private void registerSensorListeners() 
	{
		// Created once and kept after deregistration, so later registrations reuse the same
		// Handler.
		if (handler == null)
			handler = new Handler(VRApplication.getAppContext().getMainLooper())
			{
				public void handleMessage(Message msg) 
				{
					if (msg.what == 1 && mDelayNotification)
					{
						long now = SystemClock.uptimeMillis();
						// Example: last notification at 10000 ms and a message at 10400 ms; it is
						// reposted for 11050, and at that time the gap is 1050 so observers are
						// notified.
						if (now - mLastNotificationTimestamp < 1000)
						{
							handler.sendEmptyMessageAtTime(1, mLastNotificationTimestamp + 1050);
						}
						else
						{
							mDelayNotification         = false;
							mLastNotificationTimestamp = now;
							// Observable ignores notifyObservers unless setChanged was called
							// first.
							setChanged();
							notifyObservers("compass");
						}
					}
				}

			};

		// Prevents registering the listeners twice; deregistration nulls the manager so a later
		// call registers again.
		if (mSensorManager == null) 
		{
			mSensorManager = 
			(SensorManager) VRApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager != null) 
			{
				Sensor s = mSensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
				if (s != null) 
				{
					mSensorManager.registerListener(mAccelListener, 
											        s, 
													SensorManager.SENSOR_DELAY_NORMAL);
				}

				s = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if (s != null) 
				{
					mSensorManager.registerListener(mMagneticListener, 
											        s, 
													SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}
		
	private void deRegisterSensorListeners() 
	{
		SensorManager sm = mSensorManager;
		if (sm != null) 
		{
			sm.unregisterListener(mMagneticListener);
			sm.unregisterListener(mAccelListener);
		}

		// Resetting to -1 makes the first heading after re-registration notify regardless of its
		// value.
		mDegreeFromMagneticCompass = -1;
		mLastGravityValues         = null;
		mLastMagneticValues        = null;
		mSensorManager             = null;
	}

	public void registerOrDeregisterSensorListeners(boolean onNotOff) 
	{
		if (onNotOff)
			registerSensorListeners();
		else
			deRegisterSensorListeners();
	}

	/**
	 * @return compass angle in degrees (0..360), or -1 if not known.
	 */
	public double getCompass() 
	{
		return mDegreeFromMagneticCompass;
	}

	/**
	 * Accuracy as defined in SensorManager.SENSOR_STATUS_XXX,
	 * SENSOR_STATUS_ACCURACY_LOW while the magnetic values are unreasonable.
	 */
	public int getAccuracy() 
	{
		// Low accuracy is forced while the field strength is outside 30..60; otherwise the last
		// reported sensor accuracy, possibly still -1, is returned.
		return mMagValuesReasonable ? mCompassAccuracy : SensorManager.SENSOR_STATUS_ACCURACY_LOW;
	}
}
