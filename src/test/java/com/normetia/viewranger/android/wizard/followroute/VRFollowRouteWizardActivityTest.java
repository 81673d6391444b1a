package com.normetia.viewranger.android.wizard.followroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.routescheduling.SchedulePoint;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * The follow-route wizard, opened on a route as the map does, stays open on that route when the phone is
 * turned (the screen is made again), and its pages let go of its state when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class VRFollowRouteWizardActivityTest {

    /** The wizard opened on a two-point route, as the map opens it. */
    private static ActivityController<VRFollowRouteWizardActivity> openOnRoute() {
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
        return wizard;
    }

    @Test
    public void turningThePhoneKeepsTheWizardOpenOnItsRoute() {
        ActivityController<VRFollowRouteWizardActivity> wizard = openOnRoute();
        assertFalse(wizard.get().isFinishing());

        wizard.recreate(); // turned
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.get().isFinishing());
        assertNotNull(wizard.get().findViewById(R.id.wizardViewPager));
    }

    /** A schedule worked out for the wizard that arrives after the user has left it is not shown on its closed pages. */
    @Test
    public void scheduleArrivingAfterTheWizardClosedDoesNotCrash() {
        ActivityController<VRFollowRouteWizardActivity> wizard = openOnRoute();
        VRFollowRouteWizardState state = null;
        for (androidx.fragment.app.Fragment page : wizard.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof VRFollowRouteWizardSettingsFragment) {
                state = ((VRFollowRouteWizardSettingsFragment) page).mState;
            }
        }
        assertNotNull(state);

        wizard.get().onBackPressed(); // the user leaves the wizard
        wizard.pause().stop().destroy();
        VRRouteSchedule schedule = new VRRouteSchedule();
        schedule.setScheduleParameters(VRRouteSchedule.ScheduleParameters.createFromConfig());
        schedule.setSchedulePoints(new ArrayList<SchedulePoint>());
        state.setSchedule(schedule); // as the state's schedule calculation delivers it, on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }
}
