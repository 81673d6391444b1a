package com.normetia.viewranger.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import stubserver.Png;
import stubserver.Server;

/**
 * The main map as the launcher opens it (MainActivity laid out, its map surface created): the online
 * layer the server lists, opened as My Maps' Open button does, is loaded by the main map's loader
 * (VROnlineMapLayer) from the server's /tiles (each fetched tile is the server's tile for its path)
 * and drawn; the map tab's zoom button brings the next step's tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTilesTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    /** Tiles the online layer (the main map's loader) draws into a frame of the map's size. */
    private static int drawnTiles(MainActivity main, SurfaceView surface) {
        VRAndroidObjectDrawer drawer = new VRAndroidObjectDrawer(main, new Canvas(
                Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.RGB_565)));
        VRMapViewState state = main.getMainMap().getMapView().doDraw(drawer);
        VROnlineMapLayer layer = VRApplication.getApp().getMapController().getOnlineMapLayer();
        return layer == null ? 0 : layer.drawParts(state, drawer);
    }

    /**
     * Runs the app until its loader has drawn tiles fetched for a step above the given one; returns the
     * steps whose tiles it fetched, each tile checked against the server's for its path.
     */
    private static TreeSet<Integer> awaitTiles(MainActivity main, SurfaceView surface, int above) throws Exception {
        TreeSet<Integer> steps = new TreeSet<>();
        for (int i = 0; i < 150 && !(!steps.isEmpty() && steps.last() > above && drawnTiles(main, surface) > 0); i++) {
            PhoneStartTest.runLooper();
            File[] levels = new File(VROnlineMapLayer.getCacheDir(), "634").listFiles();
            for (File level : levels == null ? new File[0] : levels) {
                for (File column : level.listFiles()) {
                    for (File tile : column.listFiles((dir, name) -> !name.contains("."))) { // not the *.DOWNLOAD still being written
                        String path = "/tiles/634/" + level.getName() + "/" + column.getName() + "/" + tile.getName() + ".png";
                        assertArrayEquals(path, Png.tile(path), Files.readAllBytes(tile.toPath()));
                        steps.add(Integer.parseInt(level.getName()));
                    }
                }
            }
        }
        return steps;
    }

    @Test
    public void openedLayerDrawsTheServersTilesAndZoomsIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, PhoneStartTest.startFromLauncher().intent).setup().visible();
        MainActivity main = controller.get();
        SurfaceView surface = main.findViewById(R.id.mapview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder); // as the window does once the map's surface exists
            callback.surfaceChanged(holder, PixelFormat.RGB_565, surface.getWidth(), surface.getHeight());
        }
        // the landscape layer opened from My Maps (OnlineMapListItemView's open button)
        Intent open = MainActivity.IntentBuilder.switchTab(MainActivity.createIntent(main), MainActivity.Tab.Map);
        controller.newIntent(MainMap.IntentBuilder.switchToOnline(open, 634));
        for (int i = 0; i < 20 && VRApplication.getApp().getMapController().getOnlineMapLayer() == null; i++) {
            PhoneStartTest.runLooper();
        }
        VROnlineMapLayer layer = VRApplication.getApp().getMapController().getOnlineMapLayer();
        assertEquals("Local landscape", layer.getName());

        TreeSet<Integer> steps = awaitTiles(main, surface, 0);
        assertTrue("tiles drawn", drawnTiles(main, surface) > 0);

        main.findViewById(R.id.button_zoom_in).performClick(); // the map tab's zoom button
        int step = steps.last();
        steps = awaitTiles(main, surface, step);
        assertEquals(step + 1, (int) steps.last());
        assertTrue("tiles drawn", drawnTiles(main, surface) > 0);
    }
}
