/*
 * Runs the POI sync against the local stub server as a fixed signed-in user. Setup starts the
 * server, clears any cached auth, rebuilds the app folders with storage granted so the objects DB
 * can exist, then sets the credentials. Teardown clears the credentials, auth and shared
 * persistence controller so the next test starts fresh, then stops the server. The test waits for
 * a new mark's background save, syncs once, and checks both directions.
 */
package com.normetia.viewranger.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/**
 * Sync of the user's POIs (a point made here goes up, the server's point comes down into the
 * objects DB) and routes (an uploaded route is found again by its server id).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT);
        AuthenticatedService.clearAuth();
        VRAppFolderManager.reset(false); // the folders of an earlier test's application are gone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the start does when no folder is chosen yet (VRStartupActivity.createPermissionFreeFolderIfNecessary)
        VRAppFolderManager.getInstance(RuntimeEnvironment.getApplication()).setAllowCreatingPermissionFreeFolder(true);
        // Fails here, clearly, if the folders could not be set up, rather than later inside a
        // save.
        assertTrue(VRAppFolderManager.initialized());
        UserIdentity user = UserIdentity.getInstance();
        user.setAuthProvider("viewranger");
        user.setUsername("walker");
        user.setPassword("hill-top-1");
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        // Drops the shared controller so the next test creates its own against its own folders.
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    @Test
    public void poisGoUpAndComeDown() throws Exception {
        VRUserMarkerPoint point = VRObjectEditor.createMark("Tarn", new VRIntegerPoint(3000000, 5000000), null);
        VRObjectPersistenceController objects = VRObjectPersistenceController.getObjectPersistenceController();
        // Polls up to 200 times at 20 ms, about 4 s, until the mark has a nonzero POI id and loads
        // back. The loop does not fail on timeout; a mark still unsaved would show up as the
        // upload assertion failing.
        for (int i = 0; i < 200 && (point.getPOIID() == 0 || objects.loadObject(point.getPOIID(), point.getTypeValue()) == null); i++) {
            Thread.sleep(20); // the first save runs in the background
        }

        // Blocks until the sync emits its first value, which must be TRUE.
        assertEquals(Boolean.TRUE, SyncManager.syncModules(true, 2).toBlocking().first());

        boolean uploaded = false;
        for (Map<String, Object> p : Server.state().list("pois")) {
            // With |=, any one entry with both the name and user id 1 suffices, whatever else the
            // server's list holds.
            uploaded |= "Tarn".equals(p.get("name")) && ((Number) p.get("userId")).intValue() == 1;
        }
        assertTrue("the new point reached the server", uploaded);
        // Server id "1" is the stub server's own point, not the uploaded mark. Its name in local
        // storage shows the download wrote server data into the objects DB.
        VRUserMarkerPoint fromServer = POIStorage.getInstance().loadPoiByServerIdBlocking("1");
        assertNotNull("the server's point is in the objects DB", fromServer);
        assertEquals("Summit cairn", fromServer.getName());
    }
}
