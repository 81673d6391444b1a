package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertEquals;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.complications.WearComplicationProviderService;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stand-alone wear program following the phone's navigation (as in WearMainActivityTest): the "distance
 * to next waypoint" complication counts the way to the next waypoint worth showing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearComplicationNextWaypointTest {

    @Test
    public void distanceToNextWaypointCountsTheRoutePastAPlainTarget() throws Exception {
        double[][] wp = WearMainActivityTest.WAYPOINTS;
        // the second waypoint's name is only a number, so the next interesting waypoint is the third
        WearMainActivityTest.NAMES[1] = "Waypoint 2";
        WearMainActivityTest.phoneNavigates();
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup();
        for (int i = 0; i < 100 && WearNavigatorProvider.getInstance().getNavigator().getNavigationObject() == null; i++) {
            WearMainActivityTest.idle(1);
        }

        WearComplicationProviderService provider = Robolectric.buildService(WearComplicationProviderService.class).create().get();
        VRLatLonCoordinate[] c = {new VRLatLonCoordinate(wp[0][0], wp[0][1]), new VRLatLonCoordinate(wp[1][0], wp[1][1]),
                new VRLatLonCoordinate(wp[2][0], wp[2][1])};
        // the walker stands at the first waypoint: the way to the second, then on to the third
        assertEquals(c[0].distanceTo(c[1]) + c[1].distanceTo(c[2]), provider.getDistancefromUserPos(c[0]), 20); // metres
    }
}
