package com.normetia.viewranger.android.wizard.followroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The follow-route wizard, opened on a route as the map does, stays open on that route when the phone is
 * turned (the screen is made again).
 */
@RunWith(RobolectricTestRunner.class)
public class VRFollowRouteWizardActivityTest {

    @Test
    public void turningThePhoneKeepsTheWizardOpenOnItsRoute() {
        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        route.setPointDataLoaded();
        for (double[] ll : new double[][]{{54.5703, -3.1704}, {54.5590, -3.1720}}) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setCoordinate(new VRLatLonCoordinate(ll[0], ll[1]));
            route.addRoutePoint(wp);
        }
        ActivityController<VRFollowRouteWizardActivity> wizard = Robolectric.buildActivity(VRFollowRouteWizardActivity.class,
                VRFollowRouteWizardActivity.newInstance(RuntimeEnvironment.getApplication(), route)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.get().isFinishing());

        wizard.recreate(); // turned
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.get().isFinishing());
        assertNotNull(wizard.get().findViewById(R.id.wizardViewPager));
    }
}
