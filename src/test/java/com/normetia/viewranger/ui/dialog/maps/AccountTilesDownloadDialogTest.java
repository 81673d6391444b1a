/*
 * Checks that tiles covered by two identical installed map files are counted once when the
 * account's missing tiles are worked out. setUp starts the stub server and signs in with a saved
 * provider and credentials after clearing cached auth, and tearDown undoes both. The test writes
 * both files, reloads the maps, fills the server's my_maps and my_tiles lists, then opens the tile
 * collection's details. It taps download and polls the dialog title until checking ends, then
 * reads the missing count and size.
 */
package com.normetia.viewranger.ui.dialog.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

/** The account's map tiles of one country and scale, downloaded from the tile collection's details (walker, signed in). */
@RunWith(RobolectricTestRunner.class)
public class AccountTilesDownloadDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        UserIdentity.getInstance().setAuthProvider("viewranger"); // signed in on an earlier run
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are read in key, value pairs into an insertion-ordered map. An odd count
        // throws on the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** A free map file (.vrc, version 2, serial number 0) of Great Britain at 1:25000: two 640 m sections side by side from 100000/200000. */
    private static void putFreeMap(File file) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Worked values: right = 100000 + 1280 = 101280 and bottom = 200000 + 640 = 200640.
        int left = 100000, top = 200000, right = left + 2 * 640, bottom = top + 640;
        b.putInt(3022718).putShort((short) 2).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        // Serial 0, followed by the count of three strings.
        b.putInt(0).putInt(3);
        for (String s : new String[] {"Tiles", "(c) test", "free"}) {
            b.putInt(s.length()).put(s.getBytes("US-ASCII"));
        }
        // Bounds go in as left, bottom, right, top.
        b.putInt(left).putInt(bottom).putInt(right).putInt(top); // bounds
        b.putInt(25000).putInt(256).putInt(256).putInt(1); // scale 1:25000, section and tile size, layers
        // With serial 0 the 7 * serial term drops out: 101280 + 4 - 200000 = -98716. Java's %
        // keeps the dividend's sign, so -98716 is stored.
        b.putInt((right + 2 * 2 - top) % 923456); // header checksum
        b.putInt(2).putInt(1).putInt(100).putInt(100).putInt(1).put((byte) 1); // 2x1 sections, both present, one layer used
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(b.array(), 0, b.position());
        }
    }

    /** Two installed parts that cover the same two of the account's three tiles leave one tile to download. */
    @Test
    public void tilesCoveredByTwoOverlappingPartsCountOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStartTest.openMainScreen();
        File maps = new File(VRAppFolderManager.getMainMaps().getPath());
        // Both files are byte-for-byte the same, so they cover exactly the same area.
        putFreeMap(new File(maps, "tiles-a.vrc"));
        putFreeMap(new File(maps, "tiles-b.vrc"));
        // The reload runs after both files exist so the controller sees both.
        VRApplication.getApp().getMapController().reloadMapsBlocking(); // as the start does
        List<Object> collections = new ArrayList<>();
        // The collection's country, scale and layer match the tiles below and the intent opened
        // later.
        collections.add(map("countryId", 1, "scale", 25000, "layerId", 9001, "name", "Great Britain map tiles"));
        Server.state().list("my_maps").add(map("userId", 1, "category", "Great Britain", "categoryId", 1, "countryId", 1,
                "children", new ArrayList<>(), "tiles", collections, "maps", new ArrayList<>()));
        // Tile x values 100100 and 100800 lie within 100000 to 101280, and y 200100 lies within
        // 200000 to 200640, so only 120000 lies outside both files.
        int[][] tiles = {{100100, 200100}, {100800, 200100}, {120000, 200100}}; // the last is on neither part
        for (int[] t : tiles) {
            Server.state().list("my_tiles").add(map("userId", 1, "layerId", 9001, "countryId", 1, "scale", 25000,
                    "x", t[0], "y", t[1], "filesize", 20480));
        }

        // Country 1 and scale 25000 select the collection registered above.
        MapDetailsActivity details = PhoneStartTest.show(MapDetailsActivity.class, MapDetailsActivity.createMapTilesIntent(app, 1, 25000));
        View download = null;
        // Polls up to 50 settle rounds until the download button exists and is shown.
        for (int i = 0; i < 50 && (download == null || !download.isShown()); i++) {
            PhoneStartTest.settle(details);
            download = details.findViewById(R.id.button_download);
        }
        assertNotNull(download);
        download.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.getCustomView().findViewById(R.id.title);
        String checking = app.getString(R.string.my_maps_details_tile_collection_checking_account_tiles);
        // Keeps settling while the title still shows the checking text, up to 50 rounds.
        for (int i = 0; i < 50 && checking.contentEquals(title.getText()); i++) {
            PhoneStartTest.settle(details); // the answer comes two seconds after the request
        }

        assertEquals(app.getString(R.string.my_maps_details_tile_collection_missing_tiles_found), title.getText().toString());
        // One missing tile of 20480 bytes, so the count is "1" and the size is that byte count
        // formatted the same way the app formats it.
        assertEquals("1", ((TextView) dialog.getCustomView().findViewById(R.id.tilesmissing)).getText().toString());
        assertEquals(Formatter.formatShortFileSize(app, 20480), ((TextView) dialog.getCustomView().findViewById(R.id.tilesmissingSize)).getText().toString());
    }
}
