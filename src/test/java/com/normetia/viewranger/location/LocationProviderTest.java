package com.normetia.viewranger.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rx.Subscription;

/**
 * The app's location feed asks Play services' fused client first; with no Play services on the device
 * (as here) that call fails and the feed falls back to the plain GPS provider, whose fixes reach the subscriber.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationProviderTest {

    @Test
    public void fusedClientFailureFallsBackToGpsFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> got = new ArrayList<>();
        LocationProvider.sInstance = null; // the feed outlives earlier tests' applications: start one for this one
        LocationProvider provider = LocationProvider.getInstance(app);
        Subscription sub = provider.getLocationObservable(1000).subscribe(got::add);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20); // the Play services answer comes from another thread
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(54.5);
            fix.setLongitude(-3.2);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        sub.unsubscribe();
        assertEquals(true, provider.mGoogleApiClientFailed); // the fused client's call failed
        assertEquals(false, got.isEmpty());
        assertEquals(54.5, got.get(0).getLatitude(), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, got.get(0).getProvider());
    }
}
