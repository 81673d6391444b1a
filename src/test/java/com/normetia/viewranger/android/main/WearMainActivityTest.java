package com.normetia.viewranger.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.fragments.waypoints.WaypointsFragment;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.RecorderAndNaviService;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stand-alone wear program (on a watch configuration) beside the phone's, joined by the wear data
 * layer of stubs/: the phone navigates a route; the watch gets the phone's navigation, asks the phone
 * for the route and follows it to its next waypoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch")
public class WearMainActivityTest {

    static final String[] NAMES = {"Hawes End", "Catbells", "Hause Gate"};
    static final double[][] WAYPOINTS = {{54.5826, -3.1691}, {54.5686, -3.1707}, {54.5583, -3.1640}};

    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20); // the services and the route loading work on their own threads
        }
    }

    /** The phone navigates a route of three named waypoints, its walker standing at the first. */
    static void phoneNavigates() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(phone).setAllowCreatingPermissionFreeFolder(true);

        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        route.setPointDataLoaded(); // made and stored as an imported route is (VRGPXHandler)
        for (int i = 0; i < NAMES.length; i++) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setName(NAMES[i]);
            wp.setCoordinate(new VRLatLonCoordinate(WAYPOINTS[i][0], WAYPOINTS[i][1]));
            route.addRoutePoint(wp);
        }
        route.setPointsNeedResave();
        VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(route);
        // as the map's "navigate" does: the route loads and navigation starts on the database thread
        VRRoute loaded = RoutesPersistenceController.loadRoute(route.getPOIID()).toBlocking().first();
        NavigatorController.getInstance().start(loaded);
        idle(10);
        // the system runs the navigation service the phone started (Robolectric only records the start)
        Intent started;
        while ((started = shadowOf(phone).getNextStartedService()) != null) {
            if (RecorderAndNaviService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(RecorderAndNaviService.class, started).create().startCommand(0, 1);
            }
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(WAYPOINTS[0][0]);
        fix.setLongitude(WAYPOINTS[0][1]);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) phone.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(10);
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void watchFollowsTheRouteThePhoneNavigates() throws Exception {
        phoneNavigates();
        MainActivity watch = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        WaypointsFragment waypoints = null;
        for (int i = 0; i < 100 && waypoints == null; i++) {
            idle(1);
            for (Fragment fragment : watch.getFragmentManager().getFragments()) {
                if (fragment instanceof WaypointsFragment && fragment.getView() != null
                        && texts(fragment.getView(), new ArrayList<String>()).contains(NAMES[2])) {
                    waypoints = (WaypointsFragment) fragment;
                }
            }
        }

        // the waypoints page lists the route the phone sent, from the walker's place on
        assertNotNull(waypoints);
        List<String> shown = texts(waypoints.getView(), new ArrayList<String>());
        assertTrue(shown.indexOf(NAMES[0]) < shown.indexOf(NAMES[1]));
        assertTrue(shown.indexOf(NAMES[1]) < shown.indexOf(NAMES[2]));
        // and the watch leads to the phone's next waypoint
        assertEquals(NAMES[1], WearNavigatorProvider.getInstance().getNavigator().getTarget().getName());
    }
}
