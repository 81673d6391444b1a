/*
 * Provides orientation from the accelerometer and magnetometer alone, with heavy exponential
 * smoothing. Each sensor event stores a copy of its values. Once both kinds have arrived, every
 * event converts the latest pair into a quaternion, moves the running orientation a small step
 * towards it and publishes the result into the shared fields under syncToken. Listeners are
 * notified at most once per 100 ms, whether or not an orientation exists yet. While testWriter is
 * set, each fused event also appends a line of raw and filtered values.
 */
package com.normetia.viewranger.virtualEye.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class VECompassOnlyOrientationProvider extends VEAbstractOrientationProvider {

    private float[] accelerometerValues = null;
    private float[] magnetometerValues = null;

    /**
     * Running smoothed orientation, null until the first fused reading, which is then adopted as
     * it is.
     */
    Quaternion orientation = null;

    //debug test vars
    OutputStreamWriter testWriter = null;        //debug output of raw and filtered orientation data
    long startTime = 0;

    public VECompassOnlyOrientationProvider(SensorManager sensorManager) {
        super(sensorManager);
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));

        // Reference point for the elapsed milliseconds written to testWriter.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetometerValues = event.values.clone();
            // Counts magnetometer events only, so the rate it reports is the magnetometer rate.
            fpsCounter.logFrame();
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values.clone();
        }

        // Once both readings exist, an event of either kind recomputes the orientation, pairing
        // its own new values with the last stored values of the other sensor.
        if (accelerometerValues != null && magnetometerValues != null) {
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrix(rotationMatrix, null,
                    accelerometerValues, magnetometerValues);

            Quaternion quaternion = new Quaternion();
            Matrix4 matrix = new Matrix4(rotationMatrix);
            try {
                matrix.inverse(); // may fail with bad or missing accelerometer data
            } catch (Exception e) {
            }
            quaternion.fromMatrix(matrix);
            quaternion.normalize();

            if (orientation == null) {
                orientation = quaternion;
            } else {
                // Moves 0.5% of the way towards the new reading per event. A sudden 20 degree
                // heading change closes by about 0.1 degrees on the next event, so the lag depends
                // on the sensor event rate.
                orientation.slerp(orientation, quaternion, 0.005);
            }

            setOrientationQuaternionAndMatrix(orientation);

            if (testWriter != null) {
                try {
                    // Writes one space-separated line per event: elapsed ms, magnetometer x y z,
                    // accelerometer x y z, raw quaternion x y z w, then smoothed x y z w.
                    testWriter.write(System.currentTimeMillis() - startTime + " ");
                    testWriter.write(magnetometerValues[0] + " " + magnetometerValues[1] + " " + magnetometerValues[2] + " ");
                    testWriter.write(accelerometerValues[0] + " " + accelerometerValues[1] + " " + accelerometerValues[2] + " ");
                    testWriter.write(quaternion.x + " " + quaternion.y + " " + quaternion.z + " " + quaternion.w + " ");
                    testWriter.write(orientation.x + " " + orientation.y + " " + orientation.z + " " + orientation.w + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }


        final long now = System.currentTimeMillis();
        // Limits notifications to at most one per 100 ms, however fast the sensors report.
        if (now - listenerSubjectTimestamp > 100) {
            listenerSubject.onNext(null); // notify listeners
            listenerSubjectTimestamp = System.currentTimeMillis();
        }
    }

    private void setOrientationQuaternionAndMatrix(Quaternion quaternion) {
        quaternion.clone().normalize();
        synchronized (syncToken) {
            // Both fields are updated inside one lock, so a reader holding syncToken never sees
            // the quaternion and matrix out of step.
            currentOrientationQuaternion.setAll(quaternion);
            currentOrientationRotationMatrix.setAll(quaternion.toRotationMatrix());
        }
    }
}
