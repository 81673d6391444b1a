package com.normetia.viewranger.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.storage.VRAppFolderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 10, follow a route: navigating along a route, reaching its first waypoint makes the next one the target. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorControllerTest {

    private static final double[][] WAYPOINTS = {{54.5826, -3.1691}, {54.5686, -3.1707}, {54.5583, -3.1640}};

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(RuntimeEnvironment.getApplication()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        NavigatorController.getInstance().stop();
        VRObjectPersistenceController.clearController();
    }

    @Test
    public void reachingAWaypointTargetsTheNext() {
        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        for (double[] ll : WAYPOINTS) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setCoordinate(new VRLatLonCoordinate(ll[0], ll[1]));
            route.addRoutePoint(wp);
        }
        NavigatorController navi = NavigatorController.getInstance();
        navi.start(route);
        INavigator<?, ?> navigator = navi.getCurrentNavigator();
        assertTrue(navi.isNavigating());

        navi.setUserPosBlocking(new VRGpsCoordinate(new VRLatLonCoordinate(WAYPOINTS[0][0], WAYPOINTS[0][1])));
        navigator.recalculate().toBlocking().lastOrDefault(null);
        assertEquals(1, navigator.getTargetIndex());
        assertEquals(1560, navigator.getDistanceToTarget(), 60); // Hawes End to the summit
    }
}
