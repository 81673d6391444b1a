package com.normetia.viewranger.wearable.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import com.normetia.viewranger.wearable.VRApplication;
import com.normetia.viewranger.wearable.utils.VRMath;

/**
 * Model synced under "naviarrow". It also computes a compass heading locally from the
 * accelerometer and magnetometer.
 */
public class VRNaviModel extends VRKeyValueModel {

    private static VRNaviModel sInstance = null;

    public static VRNaviModel getInstance() {
        if (sInstance == null) {
            VRNaviModel naviModel = new VRNaviModel();
            sInstance = naviModel;
            VRModelKeeper.putSyncedDataModel("naviarrow", naviModel);
        }
        return sInstance;
    }

    public VRNaviModel() {
        super("naviarrow");

        // Data is flagged outdated after 3000 without an update.
        setOutdatedTimer(3000);
    }

    @Override
    protected void onDataOutdated(boolean outdated) {
        notifyObservers("_outdated");
    }

    /**
     * This is exponential smoothing with 80% old and 20% new. The else binds to the inner if, so
     * nothing shifts when the gap is 180 or less. Example: old 350, new 10 makes cur 370, and
     * 0.8*350 + 0.2*370 = 354. Without the shift the result would be 282, which swings the wrong
     * way round.
     */
    private double angleLowPassFilter(double curDegree) {
        // Handle the wrap-around between e.g. 350 and 10 degrees
        if (Math.abs(curDegree - mOldMagneticCompassDegree) > 180)
        if (mOldMagneticCompassDegree < curDegree)
            mOldMagneticCompassDegree += 360;
        else
            curDegree += 360;

        mOldMagneticCompassDegree = VRMath.cap_to_0_to_360(0.8 * mOldMagneticCompassDegree + 0.2 * curDegree);

        return mOldMagneticCompassDegree;
    }

    /**
     * Previous filtered degree angle. Used for low pass filter on compass signal.
     */
    private double mOldMagneticCompassDegree = 0.0;
    /**
     * Most up to date degree derived from magnetic compass calculations, -1 until a reading is available.
     * The display rotation has been taken into account.
     */
    private double mDegreeFromMagneticCompass = -1;

    /**
     * Calculate magnetic compass azimuth angle and store it, if new angle was fetched
     * from internal algorithm. Only needs up-to-date acceleration and magnetic values.
     *
     * @return true if the compass angle changed by more than 5 degrees.
     */
    private boolean calculateMagneticCompassAngleAndNotify() {
        boolean hasUpToDateAngleChanged = false;

        // A missing "useCompass" counts as true. When it is false, nothing is computed and the
        // last stored angle is kept.
        if (getBoolean("useCompass", true)) {
            // We need both accelerometer reading and magnetic field reading to get the
            // compass reading.
            if (mSensorManager != null && mLastGravityValues != null && mLastMagneticValues != null) {
                // getRotationMatrix and getOrientation accept either a 9- or a 16-element matrix.
                final float[] R = new float[16];
                final float[] I = new float[16];

                // A false result (for example in free fall) leaves the stored angle and return
                // value untouched.
                if (SensorManager.getRotationMatrix(R, I, mLastGravityValues, mLastMagneticValues)) {
                    final float[] orientationValues = new float[3];
                    SensorManager.getOrientation(R, orientationValues);

                    // The values returned by {@link SensorManager.getOrientation} are in radians.
                    // Negate the azimuth and convert to degrees.
                    double newAngleDegrees = -orientationValues[0];
                    // The azimuth is within -pi..pi, so this value is within -180..180.
                    newAngleDegrees = VRMath.radiansToDegrees(newAngleDegrees);

                    // To see whether we should notify or not, the next if condition
                    // uses the old value of mDegreeFromMagneticCompass, before it is assigned
                    // the new value from newAngleDegress (we must use the previous degree value
                    // to see whether the current one is different enough).
                    if (Math.abs(mDegreeFromMagneticCompass - newAngleDegrees) > 5.0) {
                        hasUpToDateAngleChanged = true;
                    }

                    // Apply the derived values
                    newAngleDegrees = VRMath.cap_to_0_to_360(newAngleDegrees);

                    // Display rotations 1, 2 and 3 subtract 90, 180 and 270. Rotation 0 leaves the
                    // angle unchanged. The result is not capped again, so 30 at rotation 1 is
                    // stored as -60.
                    Display display = ((WindowManager) VRApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    if (display != null) {
                        final int deviceRotation = display.getOrientation();
                        final int ORIENTATION_landscape = 1;
                        final int ORIENTATION_portrait = 2;
                        final int ORIENTATION_reverseLandscape = 3;

                        if (deviceRotation == ORIENTATION_landscape)
                            newAngleDegrees -= 90.0;
                        else if (deviceRotation == ORIENTATION_portrait)
                            newAngleDegrees -= 180.0;
                        else if (deviceRotation == ORIENTATION_reverseLandscape)
                            newAngleDegrees -= 270.0;
                    }

                    // Store the newly derived angle value
                    mDegreeFromMagneticCompass = newAngleDegrees;

                    if (hasUpToDateAngleChanged) {
                        notifyObservers("compass");
                    }
                }
            }
        }

        return hasUpToDateAngleChanged;
    }


    /**
     * Updated whenever the magnetic field changes.
     */
    private float[] mLastMagneticValues = null;

    /**
     * Updated whenever the gravity sensor changes.
     */
    private float[] mLastGravityValues = null;

    /**
     * A very loose indicator of some invalid or unrealistic magnetic field values that indicate that the sensor
     * data is likely incorrect. Set when new field values are received to something that tells whether we believe
     * the calculations are valid, i.e. the values reported by the sensor are hopefully in a reasonable range.
     */
    private boolean mMagValuesReasonable = true;


    /**
     * Sensor manager instances for getting magnetic compass and accelerometer readings.
     */
    private SensorManager mSensorManager = null;
    /**
     * Stays -1 until an accuracy arrives from either listener callback.
     */
    private int mCompassAccuracy = -1;


    /**
     * Register sensor listeners for magnetic compass bearings and accelerometer gravity events.
     */
    private void registerSensorListeners() {
        // The null check stops a second call from registering the listeners twice. A missing
        // sensor gets no listener, and then no angle is ever computed.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) VRApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);

            if (mSensorManager != null) {
                // Get accelerometer values.
                final Sensor accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                if (accSensor != null) {
                    mSensorManager.registerListener(mAccelListener, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }

                // Get magnetic field values.
                //Sensor is used to derive a compass orientation:
                final Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                if (magneticSensor != null) {
                    mSensorManager.registerListener(mMagneticListener, magneticSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /**
     * Remove sensor listeners.
     */
    private void deRegisterSensorListeners() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mMagneticListener);
            mSensorManager.unregisterListener(mAccelListener);
        }

        // Cleared so the next registration fetches the service and registers again.
        mSensorManager = null;
    }



    /**
     * Sensor listener for magnetic sensor events (compass).
     */
    private final SensorEventListener mMagneticListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // Observers are told only when the accuracy value actually differs.
                final int oldAccuracy = mCompassAccuracy;
                mCompassAccuracy = accuracy;

                // Accuracy changed, consider it as a new reading.
                boolean valueChanged = (oldAccuracy != mCompassAccuracy);

                if (valueChanged) {
                    notifyObservers("compass");
                }
            }
        }

        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                // This seeds the accuracy from the first event if onAccuracyChanged has not fired
                // yet.
                if (mCompassAccuracy == -1) {
                    mCompassAccuracy = event.accuracy;
                }

                // The buffer is sized from the first event and then reused for every later copy.
                if (mLastMagneticValues == null) {
                    mLastMagneticValues = new float[event.values.length];
                }

                System.arraycopy(event.values, 0, mLastMagneticValues, 0, event.values.length);

                // Check whether vector is reasonable
                float reqVectorSize = 0.0f;

                // Euclidean magnitude of the field vector, for example (30, 40, 0) gives 50. Only
                // magnitudes within 30..60 count as reasonable.
                for (int i = 0; i < mLastMagneticValues.length; ++i) {
                    reqVectorSize += mLastMagneticValues[i] * mLastMagneticValues[i];
                }

                reqVectorSize = (float) Math.sqrt(reqVectorSize);
                mMagValuesReasonable = (reqVectorSize >= 30.0f && reqVectorSize <= 60.0f);

                // The angle is recomputed only on magnetic events. Accelerometer events just
                // refresh the stored gravity.
                calculateMagneticCompassAngleAndNotify();
            }
        }
    };


    /**
     * Sensor listener for accelerometer sensor events (for gravity events).
     */
    private final SensorEventListener mAccelListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Don't do anything when accuracy changes.
        }

        // The values are copied instead of keeping the event, because the framework may reuse
        // SensorEvent objects.
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mLastGravityValues == null) {
                    mLastGravityValues = new float[event.values.length];
                }
                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
            }
        }
    };

    public void registerOrDeregisterSensorListeners(boolean shouldBeRegistered) {
        if (shouldBeRegistered) {
            registerSensorListeners();
        } else {
            deRegisterSensorListeners();
        }
    }

    /* GETTERS */

    public double getCompass() {
        // Returns -1 before the first reading. After that the value can be negative, because the
        // display offset is subtracted after capping.
        return mDegreeFromMagneticCompass;
    }
}
