/*
 * Fuses gyroscope, accelerometer and magnetometer events into one orientation quaternion.
 * Accelerometer and magnetometer readings feed a SmoothCompassOrientation. Once that object
 * reports smooth data, its compass quaternion seeds the fused orientation, and from then on each
 * gyroscope event rotates the orientation by the integrated angular step. After more than 120 ms
 * of slow motion, the newest compass reading pulls the result towards the compass with a slerp
 * whose weight depends on how well the two agree and on the measured gyro rate. Each result is
 * written under syncToken into the inherited quaternion and rotation matrix, and listeners are
 * notified at most about every 100 ms.
 */
package com.normetia.viewranger.virtualEye.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.normetia.viewranger.settings.DebugSettings;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class VEOrientationProvider extends VEAbstractOrientationProvider {

    /**
     * Sensor time in nanoseconds of the previous processed gyroscope event; 0 means none yet, so
     * the first gyro event after start only records its time.
     */
    private long timestamp;
    /**
     * Slerp weight last used to move towards the compass target: 10 divided by the estimated gyro
     * rate, clamped to 0..1, so the default rate of 100 gives 0.1.
     */
    public float interpCOEFF = 0;
    /**
     * Integrated orientation, seeded from the compass, rotated by each gyro step, and overwritten
     * with the blended result whenever a compass correction is applied.
     */
    public Quaternion mFusedOrientationQuaternion = new Quaternion();
    /**
     * Cleared by start() and after a NaN dot product; while it is false, gyro events are not
     * integrated and only the listener notification runs.
     */
    private boolean positionInitialised = false;
    /**
     * Running estimate of gyro events per second; it starts at 100 and takes in only intervals
     * whose frequency lies between 10 and 1000.
     */
    private double mGyroUpdatesPerSecond = 100;
    private long mGyroReceivedTimestamp = -1;
    /**
     * Read once at construction; when true, no compass quaternion is taken and the orientation
     * comes from the gyro alone.
     */
    boolean mGyroOnly = false;
    private Quaternion deltaQuat = new Quaternion();
    private Quaternion interpolateQuat = new Quaternion();
    private Quaternion compassQuat = new Quaternion();
    /**
     * Wall-clock start of the current run of gyro readings below 250 (slow) or below 20 (still),
     * or -1 when the last reading was above that threshold.
     */
    long mStartedSlowMotionTime = -1;
    long mStartedNoMotionTime = -1;
    private Matrix4 tmpMatrix = new Matrix4();

    /**
     * Collects accelerometer and magnetometer values and supplies compass quaternions; it is reset
     * while the device moves, so its output reflects only still periods.
     */
    SmoothCompassOrientation mSmoothCompass = new SmoothCompassOrientation(2000);

    /**
     * Adds the three sensors to the inherited sensorList; getDefaultSensor returns null on a
     * device without that sensor.
     */
    public VEOrientationProvider(SensorManager sensorManager) {
        super(sensorManager);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        mGyroOnly = DebugSettings.getInstance().getVEUseGyroOnly();
    }


    /**
     * Clears the flag and the gyro timestamp before the superclass starts, so the orientation is
     * reseeded from the compass and the first interval is not measured from a stale time.
     */
    @Override
    public void start() {
        positionInitialised = false;
        timestamp = 0;
        super.start();
    }

    /**
     * Resets the smooth compass after stopping, so a later start does not reuse old readings.
     */
    @Override
    public void stop() {
        super.stop();
        if (mSmoothCompass != null)
            mSmoothCompass.reset();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        long now = System.currentTimeMillis();



        if ((event != null) && (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)) { // count units in compass;
            // The clone goes to the smooth compass while the loop computes the field magnitude;
            // for example (20, 0, 30) gives sqrt(1300) ≈ 36.1, which is inside the accepted range.
            float[] magValues_copy = event.values.clone();
            mSmoothCompass.setMagnetometerValues(magValues_copy);

            float unitsInCompass = 0;
            for (int i = 0; i < magValues_copy.length; i++){
                unitsInCompass+=magValues_copy[i]*magValues_copy[i];
            }

            unitsInCompass = (float) Math.sqrt(unitsInCompass);

            // Earth's magnetic field is roughly 25μT to 65μT; readings outside 30..60 are treated as unreasonable.
            if (unitsInCompass >= 30 && unitsInCompass <= 60)
                compassUnreasonable = false;
            else
                compassUnreasonable = true;
        }
        if ((event != null) && (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
            mSmoothCompass.setAccelerometerValues(event.values);
        }
        // Seeds the fused orientation once from the smoothed compass; until this happens, gyro
        // events are not integrated.
        if (!positionInitialised && mSmoothCompass.hasData() && mSmoothCompass.isSmooth()) {
            Quaternion compassQuaternion = mSmoothCompass.getCompassQuaternion();
            if (compassQuaternion != null) {
                mFusedOrientationQuaternion.setAll(compassQuaternion);
                positionInitialised = true;
            }
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // work out roughly how many times per second we get a gyro update;
            if (positionInitialised){
                if ((mGyroReceivedTimestamp > 0)) {
                    // A 10 ms gap gives 100 per second; a 0 ms gap gives infinity, which the range
                    // check rejects.
                    double thisIntervalAsFrequency = 1.0 / (((now - mGyroReceivedTimestamp)) / 1000.0);
                    if ((thisIntervalAsFrequency > 10) && (thisIntervalAsFrequency < 1000))
                    {
                        // rolling average; this only keeps a rough guess.
                        mGyroUpdatesPerSecond = mGyroUpdatesPerSecond * 0.99 + 0.01 * thisIntervalAsFrequency;
                    }
                }
                mGyroReceivedTimestamp = now;


                // The first initialised gyro event only stores its timestamp, because dT needs a
                // previous one.
                if (timestamp != 0) {
                    // nanoseconds to seconds
                    final double dT = (event.timestamp - timestamp) * (double) 1.0E-9f;

                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];
                    // The axis is normalised only above 0.01, so a near-zero reading is not
                    // divided by a tiny value; the later multiplication by omegaMagnitude restores
                    // the full step.
                    double omegaMagnitude = Math.sqrt(x * x + y * y + z * z);

                    if (omegaMagnitude > 0.01f) {
                        x /= omegaMagnitude;
                        y /= omegaMagnitude;
                        z /= omegaMagnitude;
                    }
                    // Compared with 250 for slow motion and 20 for no motion; for example a
                    // magnitude of 0.1 over a dT of 0.01 s gives 10, which counts as both slow and
                    // still.
                    double rotationSpeedDegreesPerSecond = omegaMagnitude / dT;


                    if (rotationSpeedDegreesPerSecond < 250) {
                        // slow movement;
                        if (mStartedSlowMotionTime == -1)
                            mStartedSlowMotionTime = now;
                    } else
                        mStartedSlowMotionTime = -1;
                    if (rotationSpeedDegreesPerSecond < 20) {
                        // non movement;
                        if (mStartedNoMotionTime == -1)
                            mStartedNoMotionTime = now;
                    } else
                        mStartedNoMotionTime = -1;

                    // reset the smooth compass unless we have not been moving for a short while.
                    if ((mStartedNoMotionTime == -1) || (now - mStartedNoMotionTime < 120))
                        mSmoothCompass.reset();


                    Quaternion compassQuaternion = null;
                    double trim = 1.0;
                    if (!mGyroOnly) {
                        // A correction needs more than 120 ms of continuous slow motion and an
                        // available compass quaternion; when one is taken, the gyro step is scaled
                        // to 95 %.
                        if (mStartedSlowMotionTime != -1)
                            if (now - mStartedSlowMotionTime > 120) {
                                // after moving slowly for a while, take the newest compass reading
                                // and slightly trim the gyro step.
                                compassQuaternion = mSmoothCompass.removeNewestCompassQuaternion();
                                if (compassQuaternion != null)
                                    trim = 0.95;
                            }
                    }

                    // apply gyro;
                    omegaMagnitude *= dT;

                    // Android reports gyroscope rates in rad/s, so after the scaling by dT this is
                    // the step angle in radians, which explains the toDegrees calls below.
                    omegaMagnitude *= trim;


                    // Builds the step rotation with the x and y angles swapped and every angle
                    // negated, then applies it by left multiplication.
                    deltaQuat.fromEuler(-Math.toDegrees((y * omegaMagnitude)), -Math.toDegrees((x * omegaMagnitude)), -Math.toDegrees((z * omegaMagnitude)));

                    mFusedOrientationQuaternion.multiplyLeft(deltaQuat);
                    if (compassQuaternion != null) {
                        // Measures how closely the two quaternions agree; 1 means identical.
                        double dot = mFusedOrientationQuaternion.dot(compassQuaternion);
                        if (Double.isNaN(dot)) {
                            // one or both of the quaternions are bogus; start over;
                            positionInitialised = false;
                            mSmoothCompass.reset();
                            return;
                        }
                        Quaternion fullCompassNewOrientation = null;
                        // After more than 240 ms without motion, the smoothed compass orientation
                        // becomes the whole target.
                        if ((mStartedNoMotionTime != -1) && (now - mStartedNoMotionTime > 240)) {
                            // we have not moved for a while, so just use the compass;
                            fullCompassNewOrientation = mSmoothCompass.getCompassQuaternion();
                        }
                        interpolateQuat.identity();
                        if (fullCompassNewOrientation != null) {
                            // just use full compass - copy a reference;
                            compassQuat = fullCompassNewOrientation;
                        } else {
                            // guess best place between gyro only position and compass only
                            // position - depending on how aligned the gyro position and compass
                            // positions are.
                            // dot is how well aligned the quaternions are.
                            double bias = (1 - dot) * 10;
                            // Clamped to 0.1..0.9: a dot of 0.99 gives 0.1, 0.95 gives 0.5, and
                            // 0.9 or less gives 0.9, so poorer agreement moves the target closer
                            // to the compass.
                            bias = (float) limit(bias, 0.9, 0.1);

                            compassQuat.identity();
                            compassQuat.slerp(mFusedOrientationQuaternion, compassQuaternion, bias);
                        }
                        // move towards the compass orientation with slerp for smooth movement.
                        interpCOEFF = (float) (1.0 / mGyroUpdatesPerSecond);
                        // Faster gyro rates give a smaller weight per event, so the pull per
                        // second stays roughly the same.
                        interpCOEFF *= 10;
                        interpCOEFF = (float) limit(interpCOEFF, 1.0, 0.0);

                        interpolateQuat.slerp(mFusedOrientationQuaternion, compassQuat, interpCOEFF);
                        setOrientationQuaternionAndMatrix(interpolateQuat);
                        // copy the interpolated quaternion back to the gyro position to remove any discontinuities.
                        mFusedOrientationQuaternion.setAll(interpolateQuat);
                    } else
                        setOrientationQuaternionAndMatrix(mFusedOrientationQuaternion);
                }
                // Stored for every initialised gyro event, including the first, so the next dT is
                // measured from here.
                timestamp = event.timestamp;
                fpsCounter.logFrame();
            }
        }

        // Runs for every event type and emits null rather than the orientation, so listeners only
        // learn that something changed.
        if (System.currentTimeMillis() - listenerSubjectTimestamp > 100) {
            listenerSubject.onNext(null);
            listenerSubjectTimestamp = System.currentTimeMillis();
        }

    }

    /**
     * Copies the quaternion and its rotation matrix into the shared current values inside one
     * syncToken block, so a reader that holds the same lock sees both updated together.
     */
    private void setOrientationQuaternionAndMatrix(Quaternion newQuat){
        newQuat.clone().normalize();

        synchronized (syncToken) {
            currentOrientationQuaternion.setAll(newQuat);

            // The same matrix field is reused on each call.
            Matrix4 mat = tmpMatrix;
            newQuat.toRotationMatrix(mat);
            double[] matrixGL = mat.getDoubleValues();
            currentOrientationRotationMatrix.setAll(matrixGL);
        }
    }

    /**
     * Clamps value to min..max; max comes before min, as in limit(bias, 0.9, 0.1).
     */
    private double limit(double value, double max, double min){
        if (value > max)
            value = max;
        else if (value < min)
            value = min;

        return value;
    }

}
