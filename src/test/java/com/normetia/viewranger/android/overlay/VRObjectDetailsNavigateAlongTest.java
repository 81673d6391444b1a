package com.normetia.viewranger.android.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** The object details screen's menu, as a user meets it on a stored route. */
@RunWith(RobolectricTestRunner.class)
public class VRObjectDetailsNavigateAlongTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Navigate along, chosen while the location service is not running, opens the map navigating that route. */
    @Test
    public void navigateAlongWithTheServiceStoppedOpensTheMapNavigatingTheRoute() throws Exception {
        VRRoute route = storedRoute();
        Activity activity = Robolectric.buildActivity(VRObjectDetailsActivity.class,
                VRObjectDetailsActivity.getDetailsIntent(app(), route, null, true)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VRLocationDrivenService.isRunning());

        activity.onContextItemSelected(new RoboMenuItem(R.id.item_editbaseobject_navigateAlong));

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(route.getPOIID(), map.getIntExtra("map_navigate_route", 0));
    }

    /** A stored route of two named waypoints. */
    private static VRRoute storedRoute() throws Exception {
        String[] names = {"Hawes End", "Catbells"};
        double[][] at = {{54.5826, -3.1691}, {54.5686, -3.1707}};
        VRRoute route = new VRRoute();
        route.setName("Catbells ridge");
        route.setPointDataLoaded();
        for (int i = 0; i < names.length; i++) {
            VRUserMarkerPoint wp = new VRUserMarkerPoint();
            wp.setName(names[i]);
            wp.setCoordinate(new VRLatLonCoordinate(at[i][0], at[i][1]));
            route.addRoutePoint(wp);
        }
        route.setPointsNeedResave();
        VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(route);
        return route;
    }
}
