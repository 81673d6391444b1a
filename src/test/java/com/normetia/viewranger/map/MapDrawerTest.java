/*
 * Checks five parts of the map code. Tiles added to a drawer are found again only by their exact
 * position and step. A tile at another step survives a cache clear, and a tile without an image is
 * never kept. Timed-out watch tile requests are sent again on the next load. A preview cancelled
 * during setup is not drawn. A hybrid map spans the right number of tiles. A tap reports only the
 * overlays it hits. Everything runs under Robolectric so Android graphics and the main looper work
 * in the JVM. The one test that swaps RxJava's computation scheduler resets the hooks before it
 * ends.
 */
package com.normetia.viewranger.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.map.AsyncOnlineTileProvider;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.providers.BlankTileProvider;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import rx.Observable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Map view: loaded tiles are kept by step and position for drawing (provider as the map preview uses it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDrawerTest {
    /**
     * One 256x256 bitmap serves as the image of each tile added below; it must not be null,
     * because the second test shows a tile with a null image is not kept.
     */
    private final Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    /**
     * The size works out as 16,777,216, which is 64 tiles of 256x256 pixels at 4 bytes a pixel
     * (262,144 bytes each).
     */
    private final TilesCache secondary = new TilesCache(64 * 4 * 256 * 256, 0);
    /**
     * JUnit builds a new test instance for each test method, so this drawer and its caches never
     * carry tiles from one test into the next.
     */
    private final MapDrawer drawer = new MapDrawer(new BlankTileProvider(), null, 10, secondary);

    @Test
    public void loadedTileIsFoundAgainByStepAndPosition() {
        // Each lookup below changes one key: the sign of the first coordinate, the sign of the
        // second, or the step (100 to 50). All three miss, so positions that differ only in sign
        // are kept apart.
        MapTile tile = new MapTile(image, -3, 7, 100, 256);
        drawer.addTile(tile);

        assertSame(tile, drawer.getCachedTile(-3, 7, 100));
        assertNull(drawer.getCachedTile(3, 7, 100));
        assertNull(drawer.getCachedTile(-3, -7, 100));
        assertNull(drawer.getCachedTile(-3, 7, 50));
    }

    @Test
    public void otherStepIsKeptOnlyInTheSecondaryCacheAndEmptyTilesAreDropped() {
        // The step here is 50, not the 100 used elsewhere. Per the test's name, such a tile goes
        // only to the secondary cache, so clearCache does not remove it and the lookup still finds
        // it.
        MapTile coarser = new MapTile(image, 1, 1, 50, 256);
        drawer.addTile(coarser);
        drawer.clearCache();
        assertSame(coarser, drawer.getCachedTile(1, 1, 50));

        // A tile whose bitmap is null is dropped on add, so the lookup for its key returns null.
        drawer.addTile(new MapTile(null, 2, 2, 100, 256));
        assertNull(drawer.getCachedTile(2, 2, 100));
    }

    /** The watch's online map: tiles whose requests to the phone time out are asked for again by the next load of their area. */
    @Test
    @Config(application = VRApplication.class)
    public void watchTilesWhoseRequestsTimedOutAreRequestedAgain() {
        AsyncOnlineTileProvider provider = new AsyncOnlineTileProvider(new MapDetails(634, 256, 18, 3));
        // The test keeps no reference to this drawer; it is built only for what its constructor
        // does with the provider.
        new MapDrawer(provider, null, 10, secondary);
        TestScheduler clock = new TestScheduler();
        // With a TestScheduler as the computation scheduler, timeouts on that scheduler fire only
        // when the clock is advanced by hand, so the test never waits in real time.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        try {
            // 2 x 2 tiles; the watch's link to the phone is not up yet, so no answer comes
            assertEquals(4, provider.loadTiles(10, 20, 1, 1, 12, new CancelIndicator()).toList().toBlocking().single().size());
            // Advancing 60 virtual seconds lets any computation-scheduler timeout within that span
            // fire for the four unanswered tiles.
            clock.advanceTimeBy(60, TimeUnit.SECONDS);
            // Runs the work posted to the main looper, so whatever the timeouts scheduled there is
            // done before the next load.
            shadowOf(Looper.getMainLooper()).idle();

            // The same area loaded again still yields all 4 tiles. The timed-out tiles were asked
            // for again rather than left as pending.
            assertEquals(4, provider.loadTiles(10, 20, 1, 1, 12, new CancelIndicator()).toList().toBlocking().single().size());
        } finally {
            // Restores RxJava's default schedulers even if an assertion failed, so later tests do
            // not run on the frozen clock.
            RxJavaHooks.reset();
        }
    }

    /** A map preview cancelled while its drawing is being set up ends as not drawn, its canvas left as it was. */
    @Test
    public void previewCancelledWhileBeingSetUpEndsNotDrawn() {
        // A fresh Canvas has a save count of 1; the final assertion compares against that.
        Canvas canvas = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        // This indicator answers false on its first check and true on every check after that. The
        // draw therefore gets past its first cancellation check and is stopped at a later one.
        CancelIndicator cancel = new CancelIndicator() {
            private int checks = 0;

            @Override
            public boolean isCancelled() {
                return ++checks > 1; // cancelled once the draw has started
            }
        };
        StaticImageMapDrawer preview = new StaticImageMapDrawer(new BlankTileProvider(), null);

        // The draw emits one Boolean. FALSE means the preview ended without drawing.
        assertEquals(Boolean.FALSE, preview.draw(canvas, 256, 256,
                new VRCoordinateRect(54.500, -3.170, 54.505, -3.160), 0, 1f, cancel).toBlocking().single());
        // A save count back at 1 means any save made during setup was restored, leaving the canvas
        // as it started.
        assertEquals(1, canvas.getSaveCount());
    }

    /** A hybrid map whose bounds lie far from the origin spans the tiles of its own width and height. */
    @Test
    public void hybridMapSpansTheTilesOfItsWidthAndHeight() throws Exception {
        // Simple XML's Persister reads the attributes into OnlineMapInfo. The bounds span 10240 m
        // east to west and 6400 m south to north.
        OnlineMapInfo info = new Persister().read(OnlineMapInfo.class,
                "<map layerID='7' minLayer='12' maxLayer='12' tileSize='256' numScale='25000'>"
                        + "<bounds west='300000' south='500000' east='310240' north='506400'/></map>");
        HybridTileProvider provider = new HybridTileProvider();
        provider.addOnlineMap(info);

        // 256 px at 1:25000 is 640 m a tile: 10240 m across is 16 tiles, 6400 m up is 10
        assertEquals(16, provider.getXTiles(12), 0);
        // The delta of 0 requires the exact tile count, not a rounded one.
        assertEquals(10, provider.getYTiles(12), 0);
    }

    /** A tap on a map holding three overlays, one of them under the finger, reports that overlay once. */
    @Test
    public void tapReportsTheOverlaysHitOnce() {
        SimpleOverlayProvider overlays = new SimpleOverlayProvider();
        // Only the middle of the three overlays reports a hit; the ones before and after it must
        // not appear in the report.
        Overlay hit = new TapOverlay(true);
        overlays.addOverlay(new TapOverlay(false));
        overlays.addOverlay(hit);
        overlays.addOverlay(new TapOverlay(false));
        // The view is built with a null attribute set and given a drawer whose overlay provider
        // holds the three overlays.
        InteractiveMapView view = new InteractiveMapView(RuntimeEnvironment.getApplication(), null);
        view.setMapDrawer(new MapDrawer(new BlankTileProvider(), overlays, 10, secondary));
        final List<List<Overlay>> reports = new ArrayList<>();
        view.setListener(new InteractiveMapView.OnMapTouch() {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTap(MotionEvent event) {
                return false;
            }

            @Override
            public void onOverlaysSelected(List<Overlay> selected) {
                // The selection is copied when it arrives, so the report keeps the overlays as
                // they were at that call.
                reports.add(new ArrayList<>(selected));
            }
        });

        // A down and an up at the same point (40, 40), 80 ms apart, form a single tap.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 40, 40, 0));

        // Exactly one report, holding only the hit overlay, so the tap was reported once and the
        // other overlays were left out.
        assertEquals(Collections.singletonList(Collections.singletonList(hit)), reports);
    }

    /**
     * The result of hit is fixed when the overlay is built. Bounds and drawing are empty because
     * the tap test uses only hit testing.
     */
    private static class TapOverlay extends Overlay {
        private final boolean underFinger;

        TapOverlay(boolean underFinger) {
            this.underFinger = underFinger;
        }

        @Override
        protected void recalculateBounds() {
        }

        @Override
        public Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int xFullmap, int yFullmap, int step, float scale, float mapScale, float mapCentreX, float mapCentreY, MapDrawInfo mapDrawInfo) {
            return null;
        }

        @Override
        public boolean hit(MapView mapView, VRDoublePoint screenPt, int hitTolerance) {
            return underFinger;
        }
    }
}
