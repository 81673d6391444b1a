package com.normetia.viewranger.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/** Job 9, finish a track: a stored track of the signed-in user is uploaded, lands on the server and takes its server id. */
@RunWith(RobolectricTestRunner.class)
public class TrackUploadTaskTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(RuntimeEnvironment.getApplication()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
        Server.stop();
    }

    @Test
    public void storedTrackIsUploadedToTheServer() throws Exception {
        UserIdentity user = UserIdentity.getInstance();
        user.setUsername("walker");
        user.setPassword("hill-top-1");
        user.setAuthProvider("viewranger");

        VRTrack track = new VRTrack();
        track.setName("Lakeside loop");
        track.initializeWithEmptyList();
        double[][] latLon = {{54.5990, -3.1380}, {54.5950, -3.1390}, {54.5900, -3.1400}};
        for (int i = 0; i < latLon.length; i++) {
            VRTrackPoint p = new VRTrackPoint();
            p.set(0, 0, latLon[i][0], latLon[i][1], 1_700_000_000_000L + i * 60_000L, 100 + i);
            p.setHasPosition(); // as a GPS fix or an imported GPX point has
            assertTrue(track.addPoint(p));
        }
        assertTrue(TrackStorage.getInstance().saveBlocking(track));

        new TrackUploadTask("upload", track.getPOIID()).execute();

        List<Map<String, Object>> tracks = Server.state().list("tracks");
        Map<String, Object> uploaded = tracks.get(tracks.size() - 1);
        assertEquals("Lakeside loop", uploaded.get("name"));
        assertEquals(3, ((List<?>) uploaded.get("points")).size());
        assertEquals(String.valueOf(uploaded.get("id")), TrackStorage.getInstance().loadTrackBlocking(track.getPOIID()).getServerId());
    }
}
