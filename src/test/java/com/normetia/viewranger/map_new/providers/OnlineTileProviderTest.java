package com.normetia.viewranger.map_new.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map.TilesCache;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;

/**
 * The map's online layer: the layer list comes from the old service (getOptionsDetail.php), the layer's
 * provider is built from it, and a tile it loads from the server's /tiles reaches the map drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTileProviderTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
    }

    @After
    public void tearDown() {
        Server.stop();
    }

    @Test
    public void layerFromServerListLoadsItsTileIntoTheDrawer() throws Exception {
        List<OnlineMapInfo> maps = null;
        // a fetch that failed shortly before (another test without the server) is retried after 5 s
        for (int i = 0; i < 80 && maps == null; i++) {
            maps = OnlineMaps.getOnlineMaps(true).timeout(30, TimeUnit.SECONDS).toBlocking().first();
            Thread.sleep(maps == null ? 100 : 0);
        }
        assertNotNull(maps);
        OnlineMapInfo landscape = null;
        for (OnlineMapInfo info : maps) {
            if (info.getIdAsInt() == 634) {
                landscape = info;
            }
        }
        assertNotNull(landscape);

        ITileProvider provider = OnlineMaps.getTileProviderForMap(landscape).toBlocking().first();
        MapDrawer drawer = new MapDrawer(provider, null, 10, new TilesCache(16 * 4 * 256 * 256, 0));
        Boolean loaded = provider.loadTiles(5, 9, 0, 0, 4, new CancelIndicator()).timeout(30, TimeUnit.SECONDS).toBlocking().single();

        assertTrue(loaded);
        MapTile tile = drawer.getCachedTile(5, 9, 4);
        assertNotNull(tile);
        assertEquals(256, tile.getBitmap().getWidth());
    }
}
