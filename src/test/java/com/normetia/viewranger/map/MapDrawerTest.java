package com.normetia.viewranger.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.providers.BlankTileProvider;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

/** Map view: loaded tiles are kept by step and position for drawing (provider as the map preview uses it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDrawerTest {
    private final Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    private final TilesCache secondary = new TilesCache(64 * 4 * 256 * 256, 0);
    private final MapDrawer drawer = new MapDrawer(new BlankTileProvider(), null, 10, secondary);

    @Test
    public void loadedTileIsFoundAgainByStepAndPosition() {
        MapTile tile = new MapTile(image, -3, 7, 100, 256);
        drawer.addTile(tile);

        assertSame(tile, drawer.getCachedTile(-3, 7, 100));
        assertNull(drawer.getCachedTile(3, 7, 100));
        assertNull(drawer.getCachedTile(-3, -7, 100));
        assertNull(drawer.getCachedTile(-3, 7, 50));
    }

    @Test
    public void otherStepIsKeptOnlyInTheSecondaryCacheAndEmptyTilesAreDropped() {
        MapTile coarser = new MapTile(image, 1, 1, 50, 256);
        drawer.addTile(coarser);
        drawer.clearCache();
        assertSame(coarser, drawer.getCachedTile(1, 1, 50));

        drawer.addTile(new MapTile(null, 2, 2, 100, 256));
        assertNull(drawer.getCachedTile(2, 2, 100));
    }

    /** A map preview cancelled while its drawing is being set up ends as not drawn, its canvas left as it was. */
    @Test
    public void previewCancelledWhileBeingSetUpEndsNotDrawn() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        CancelIndicator cancel = new CancelIndicator() {
            private int checks = 0;

            @Override
            public boolean isCancelled() {
                return ++checks > 1; // cancelled once the draw has started
            }
        };
        StaticImageMapDrawer preview = new StaticImageMapDrawer(new BlankTileProvider(), null);

        assertEquals(Boolean.FALSE, preview.draw(canvas, 256, 256,
                new VRCoordinateRect(54.500, -3.170, 54.505, -3.160), 0, 1f, cancel).toBlocking().single());
        assertEquals(1, canvas.getSaveCount());
    }

    /** A hybrid map whose bounds lie far from the origin spans the tiles of its own width and height. */
    @Test
    public void hybridMapSpansTheTilesOfItsWidthAndHeight() throws Exception {
        OnlineMapInfo info = new Persister().read(OnlineMapInfo.class,
                "<map layerID='7' minLayer='12' maxLayer='12' tileSize='256' numScale='25000'>"
                        + "<bounds west='300000' south='500000' east='310240' north='506400'/></map>");
        HybridTileProvider provider = new HybridTileProvider();
        provider.addOnlineMap(info);

        // 256 px at 1:25000 is 640 m a tile: 10240 m across is 16 tiles, 6400 m up is 10
        assertEquals(16, provider.getXTiles(12), 0);
        assertEquals(10, provider.getYTiles(12), 0);
    }
}
