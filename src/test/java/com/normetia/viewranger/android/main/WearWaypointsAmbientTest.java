/*
 * Starts the phone navigating with the walker at the first waypoint, opens the watch, then moves
 * the simulated fix halfway to the second waypoint. After the watch navigator's distance catches
 * up, the waypoints page is put into ambient mode and its distance text is compared with the
 * great-circle distance from that point to the second waypoint.
 */
package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.fragments.waypoints.WaypointsFragment;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stand-alone wear program following the phone's navigation (as in WearMainActivityTest), its screen
 * dimmed (ambient): the waypoints page shows the way left to the waypoint ahead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearWaypointsAmbientTest {

    @Test
    public void ambientWaypointsPageShowsTheWayLeftOnceTheWalkerHasGoneOn() throws Exception {
        double[][] wp = WearMainActivityTest.WAYPOINTS;
        WearMainActivityTest.phoneNavigates();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // the walker goes halfway to the second waypoint
        double[] halfway = {(wp[0][0] + wp[1][0]) / 2, (wp[0][1] + wp[1][1]) / 2};
        // Uses the same fix fields as phoneNavigates; only the position changes.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(halfway[0]);
        fix.setLongitude(halfway[1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        double left = new VRLatLonCoordinate(halfway[0], halfway[1]).distanceTo(new VRLatLonCoordinate(wp[1][0], wp[1][1]));
        // The fix starts about 1.56 km from the second waypoint, roughly twice left, so the loop
        // ends only once the halfway fix has been applied. The negated test also keeps the loop
        // running while the distance is NaN.
        for (int i = 0; i < 200 && !(WearNavigatorProvider.getInstance().getNavigator().getDistanceToTarget() < left + 50); i++) {
            WearMainActivityTest.idle(1);
        }

        View page = null;
        for (Fragment fragment : watch.getFragmentManager().getFragments()) {
            if (fragment instanceof WaypointsFragment && fragment.getView() != null) {
                ((WaypointsFragment) fragment).onEnterAmbient(null);
                page = fragment.getView();
            }
        }
        // The text is parsed as a bare number, so the ambient page must show plain metres with no
        // unit, within 20 of left.
        assertEquals(left, Double.parseDouble(((TextView) page.findViewById(R.id.waypoint_distance)).getText().toString()), 20); // metres
    }
}
