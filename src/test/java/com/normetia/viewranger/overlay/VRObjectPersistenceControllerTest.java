package com.normetia.viewranger.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.point_details.PointDetailsActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rx.plugins.RxJavaHooks;

import stubserver.Server;

/** Job 11, editing local objects: a point made on the map is stored in the objects DB, edited, and read back edited; a place renamed on its details screen reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class VRObjectPersistenceControllerTest {

    @Before
    public void setUp() {
        VRAppFolderManager.reset(false); // the folders of an earlier test's application are gone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the start does when no folder is chosen yet (VRStartupActivity.createPermissionFreeFolderIfNecessary)
        VRAppFolderManager.getInstance(RuntimeEnvironment.getApplication()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        VRObjectPersistenceController.clearController();
        RxJavaHooks.reset();
        Server.stop();
    }

    @Test
    public void pointIsStoredEditedAndReadBack() throws Exception {
        VRUserMarkerPoint point = VRObjectEditor.createMark("Tarn", new VRIntegerPoint(3000000, 5000000), null);
        assertNotNull(point);
        VRObjectPersistenceController objects = VRObjectPersistenceController.getObjectPersistenceController();
        for (int i = 0; i < 200 && (point.getPOIID() == 0 || objects.loadObject(point.getPOIID(), point.getTypeValue()) == null); i++) {
            Thread.sleep(20); // the first save runs in the background
        }
        int id = point.getPOIID();

        point.setName("Blea Tarn");
        point.setDescription("Swim spot");
        objects.saveObjectBlocking(point);

        VRBaseObject loaded = objects.loadObject(id, point.getTypeValue());
        assertNotNull(loaded);
        assertEquals("Blea Tarn", loaded.getName());
        assertEquals("Swim spot", objects.loadPOIDescription((VRMarker) loaded));
        assertEquals(3000000, ((VRMarker) loaded).getPoint().x);
    }

    /**
     * A point made in one country's grid and moved to another grid, as the map's objects are when its
     * country changes (AllDatabaseObjectsMapOverlayProvider), stays at its place.
     */
    @Test
    public void pointConvertedToAnotherGridKeepsItsPlace() {
        VRIntegerPoint en = new VRLatLonCoordinate(54.5686, -3.1707).getEN((short) 17).asIntegerPoint();
        VRUserMarkerPoint point = new VRUserMarkerPoint(en);
        point.setGridPositionCoordType((short) 17); // as VRObjectEditor.createMark sets the map's country
        point.convertCoordinatesIfNecessary((short) 1);
        assertEquals(1, point.getGridPositionCoordType());
        assertEquals(54.5686, point.getCoordinate().getLatitude(), 0.001);
        assertEquals(-3.1707, point.getCoordinate().getLongitude(), 0.001);
    }

    /** A place renamed on its details screen reaches the server with the sync the rename starts. */
    @Test
    public void placeRenamedOnItsDetailsScreenReachesTheServer() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
        UserIdentity.getInstance().setAuthProvider("viewranger");
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        assertEquals(Boolean.TRUE, SyncManager.syncModules(true, 2).toBlocking().first()); // walker's point 1 comes down
        VRUserMarkerPoint cairn = POIStorage.getInstance().loadPoiByServerIdBlocking("1");

        Activity details = Robolectric.buildActivity(PointDetailsActivity.class,
                PointDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), cairn)).setup().visible().get();
        TextView name = null;
        for (int i = 0; i < 100 && (name == null || !"Summit cairn".contentEquals(name.getText())); i++) {
            Thread.sleep(50); // the point is loaded in the background
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            name = details.findViewById(R.id.text);
        }
        assertEquals("Summit cairn", name.getText().toString());
        View rename = details.findViewById(R.id.rename_button);
        rename.performClick();
        ((EditText) details.findViewById(R.id.edit_title)).setText("Cairn top");
        RxJavaHooks.setOnScheduleAction(save -> { // the rename's save, on the database thread, runs before the screen goes on, as it may on a phone
            if (Looper.myLooper() != Looper.getMainLooper()) return save;
            RxJavaHooks.reset();
            save.call();
            return () -> { };
        });
        rename.performClick();
        RxJavaHooks.reset();
        SyncManager.syncModules(false, 2).toBlocking().first(); // runs after the sync the rename started

        assertEquals("Cairn top", Server.state().find("pois", "1").get("name"));
    }
}
