package com.normetia.viewranger.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import rx.Subscription;

/** The compass feed of the stand-alone wear app's waypoint list and arrow. */
@RunWith(RobolectricTestRunner.class)
public class CompassProviderTest {

    /**
     * Two seconds after the last subscriber leaves, the sensors are released on the main thread, the one
     * their readings arrive on, so no reading is processed while the cached values are dropped.
     */
    @Test
    public void sensorsAreReleasedOnTheMainThread() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Subscription sub = CompassProvider.getInstance().getOrientationObservable().subscribe();
        assertEquals(2, shadowOf(sensors).getListeners().size());

        sub.unsubscribe();
        Thread.sleep(1100); // the provider keeps its sensors for a second after registering, on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
