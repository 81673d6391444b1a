package com.normetia.viewranger.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.storage.VRAppFolderManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 11, editing local objects: a point made on the map is stored in the objects DB, edited, and read back edited. */
@RunWith(RobolectricTestRunner.class)
public class VRObjectPersistenceControllerTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the start does when no folder is chosen yet (VRStartupActivity.createPermissionFreeFolderIfNecessary)
        VRAppFolderManager.getInstance(RuntimeEnvironment.getApplication()).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
    }

    @After
    public void tearDown() {
        VRObjectPersistenceController.clearController();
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
}
