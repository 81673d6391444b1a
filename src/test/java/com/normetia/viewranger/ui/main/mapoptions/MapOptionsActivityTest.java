/*
 * Follows the path from the map tab's options button to an opened layer. The main screen is
 * started from the launcher and must have no online layer. Options opens My Maps, whose "Local
 * landscape" row opens the layer's details. Open there starts MainActivity, whose intent is
 * delivered to the same controller. The test then waits until the map settings hold layer 634 and
 * the map controller's layer is named "Local landscape". setUp and tearDown start and stop the
 * stub server around each test.
 */
package com.normetia.viewranger.ui.main.mapoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VROnlineMapLayer;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Server;

/**
 * Map options as the map tab's options button opens them: My Maps, a layer's details, Open; the main
 * map, on no online layer for a new user, switches to that layer (the world layer 634).
 */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsActivityTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void myMapsDetailsOpenSwitchesTheMainMapToThatLayer() throws Exception {
        // The controller is kept so that the intent from Open can later be delivered to this same
        // MainActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, PhoneStartTest.startFromLauncher().intent).setup().visible();
        MainActivity main = controller.get();
        PhoneStartTest.settle(main);
        assertNull("no online layer is open yet", VRApplication.getApp().getMapController().getOnlineMapLayer());

        MapOptionsActivity options = PhoneStartTest.opens(main, main.findViewById(R.id.defaultUIMode_options), MapOptionsActivity.class); // the map tab's options button
        View moreMaps = options.findViewById(R.id.more_maps_button);
        // Up to 50 settle rounds, since the My Maps button is only shown once the options screen
        // has loaded.
        for (int i = 0; i < 50 && !moreMaps.isShown(); i++) {
            PhoneStartTest.settle(options);
        }
        assertTrue("My Maps is offered", moreMaps.isShown());
        MapsActivity myMaps = PhoneStartTest.opens(options, moreMaps, MapsActivity.class);
        View layerRow = PhoneStartTest.row(myMaps, myMaps.findViewById(R.id.recycler_view), "Local landscape");
        MapDetailsActivity details = PhoneStartTest.opens(myMaps, layerRow, MapDetailsActivity.class);
        View open = details.findViewById(R.id.button_open);
        // Looked up again each round, because the button may not exist in the layout until the
        // details have loaded.
        for (int i = 0; i < 50 && (open == null || !open.isShown()); i++) {
            PhoneStartTest.settle(details);
            open = details.findViewById(R.id.button_open);
        }
        assertTrue("the layer's details offer Open", open.isShown());
        // Empties the started-activity queue, so the next intent read after the click is the one
        // Open starts.
        while (shadowOf(details).getNextStartedActivity() != null) {
            // what was started before the click
        }
        open.performClick();
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back); // MainActivity is singleTask
        // Up to 50 looper runs until the setting reaches 634; the assertion below reports the
        // value if it never does.
        for (int i = 0; i < 50 && MapSettings.getInstance().getOnlineMapLayer() != 634; i++) {
            PhoneStartTest.runLooper();
        }
        assertEquals(634, MapSettings.getInstance().getOnlineMapLayer());
        // Checks the live map controller as well as the stored setting, and this layer's name must
        // be "Local landscape".
        VROnlineMapLayer layer = VRApplication.getApp().getMapController().getOnlineMapLayer();
        assertEquals("Local landscape", layer.getName());
    }
}
