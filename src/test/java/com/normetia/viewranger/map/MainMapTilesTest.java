package com.normetia.viewranger.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    private static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(20); // server answers arrive on other threads
    }

    /** The launcher's start (VRStartupActivity and its checks, as PhoneStartTest runs it) up to the main screen. */
    private static Intent startFromLauncher() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<VRStartupActivity> controller = Robolectric.buildActivity(VRStartupActivity.class, launch).setup();
        ShadowActivity startup = shadowOf(controller.get());
        for (int i = 0; i < 600; i++) {
            runLooper();
            answerWebViews(controller.get().getWindow().getDecorView());
            ShadowActivity.IntentForResult next = startup.getNextStartedActivityForResult();
            if (next != null && (next.requestCode == 2 || next.requestCode == 5)) { // login reminder, shut-down notice
                startup.receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            } else if (next != null) {
                return next.intent;
            }
        }
        throw new AssertionError("the start checks started no screen");
    }

    /** Robolectric has no web engine: a loaded page finishes and the WebGL probe answers "-1" (none). */
    private static void answerWebViews(View view) {
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null && web.getLastEvaluatedJavascriptCallback() == null
                    && web.getWebViewClient() != null) {
                web.getWebViewClient().onPageFinished((WebView) view, "about:blank");
                if (web.getLastEvaluatedJavascriptCallback() != null) {
                    web.getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                answerWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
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
            runLooper();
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
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, startFromLauncher()).setup().visible();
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
            runLooper();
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
