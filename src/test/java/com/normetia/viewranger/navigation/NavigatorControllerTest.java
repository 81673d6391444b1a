package com.normetia.viewranger.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.overlays.RouteOverlay2;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rx.functions.Action1;

/**
 * Job 10, follow a route: navigation started on the database thread, as the map starts it, follows the route;
 * reaching its first waypoint makes the next one the target.
 */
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

    /** Stores the route of WAYPOINTS and starts following it on the database thread, as MainMap does for "map_navigate_route". */
    private static void followStoredRoute() throws InterruptedException {
        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        route.setPointDataLoaded(); // made and stored as an imported route is (VRGPXHandler)
        for (double[] ll : WAYPOINTS) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setCoordinate(new VRLatLonCoordinate(ll[0], ll[1]));
            route.addRoutePoint(wp);
        }
        route.setPointsNeedResave();
        VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(route);

        // as MainMap does for "map_navigate_route": the route loads and navigation starts on the database thread
        CountDownLatch started = new CountDownLatch(1);
        RoutesPersistenceController.loadRoute(route.getPOIID()).subscribe(new Action1<VRRoute>() {
            @Override
            public void call(VRRoute loaded) {
                NavigatorController.getInstance().start(loaded);
                started.countDown();
            }
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void reachingAWaypointTargetsTheNext() throws Exception {
        followStoredRoute();
        NavigatorController navi = NavigatorController.getInstance();
        INavigator<?, ?> navigator = navi.getCurrentNavigator();
        assertTrue(navi.isNavigating());

        navi.setUserPosBlocking(new VRGpsCoordinate(new VRLatLonCoordinate(WAYPOINTS[0][0], WAYPOINTS[0][1])));
        navigator.recalculate().toBlocking().lastOrDefault(null);
        assertEquals(1, navigator.getTargetIndex());
        assertEquals(1560, navigator.getDistanceToTarget(), 60); // Hawes End to the summit
    }

    /** The navigation dialog asks a route navigator with no route whether it can step: no, and no target. */
    @Test
    public void routeNavigatorWithoutARouteCannotStepAndHasNoTarget() {
        VRRouteNavigator navigator = new VRRouteNavigator(() -> 20);
        assertFalse(navigator.canStepTargetForward());
        assertFalse(navigator.canStepTargetBackward());
        assertNull(navigator.getTarget());
    }

    /** The route test screen, opened while a route is followed, draws the route's line under its markers. */
    @Test
    public void navigationScreenHoldsTheRouteLine() throws Exception {
        followStoredRoute();

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        List<Overlay> overlays = new ArrayList<>();
        for (Overlay overlay : ((InteractiveMapView) activity.findViewById(R.id.map)).getMapDrawer().getOverlayProvider()) {
            overlays.add(overlay);
        }
        assertTrue(overlays.get(0) instanceof RouteOverlay2);
        assertFalse(overlays.contains(null));
    }

    /** The route test screen, opened while a waypoint is navigated to, closes: it has no route to show. */
    @Test
    public void navigationScreenClosesWhenAWaypointIsNavigated() {
        VRUserMarkerPoint waypoint = new VRUserMarkerPoint();
        waypoint.setCoordinate(new VRLatLonCoordinate(WAYPOINTS[0][0], WAYPOINTS[0][1]));
        NavigatorController.getInstance().start(waypoint);
        assertTrue(NavigatorController.getInstance().isNavigating());

        assertTrue(Robolectric.buildActivity(NavigationActivity.class).setup().get().isFinishing());
    }
}
