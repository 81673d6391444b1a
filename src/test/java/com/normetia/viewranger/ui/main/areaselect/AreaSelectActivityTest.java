package com.normetia.viewranger.ui.main.areaselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.maps.MapRenameActivity;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Server;

/**
 * Saving a map area for offline use: on the area screen the user saves the shown area of the
 * landscape layer, names it on the naming screen; the area is stored on the device and in the
 * account. A saved area's name can't be renamed to nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaSelectActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        AuthenticatedService.clearAuth();
        VRAppFolderManager.reset(false); // the folders of an earlier test's application are gone
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app).setAllowCreatingPermissionFreeFolder(true); // as the start does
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
        Server.stop();
    }

    private static void runLooper() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(20); // server answers and saving run on other threads
    }

    /** Saves the area the screen shows for the given bounds under the name typed on the naming screen. */
    private void saveArea(VRCoordinateRect bounds, String name) throws Exception {
        AreaSelectActivity area = Robolectric.buildActivity(AreaSelectActivity.class,
                AreaSelectActivity.createIntent(app, "634", bounds, false)).setup().visible().get();
        View download = area.findViewById(R.id.button_download);
        for (int i = 0; i < 100 && !download.isEnabled(); i++) {
            runLooper();
        }
        download.performClick();
        ShadowActivity shadow = shadowOf(area);
        ShadowActivity.IntentForResult naming = null;
        for (int i = 0; i < 100 && naming == null; i++) {
            runLooper();
            naming = shadow.getNextStartedActivityForResult();
        }
        assertNotNull("the naming screen opens", naming);
        MapRenameActivity rename = Robolectric.buildActivity(MapRenameActivity.class, naming.intent).setup().visible().get();
        runLooper();
        assertEquals("Local landscape", ((TextView) rename.findViewById(R.id.details)).getText().toString());
        ((EditText) rename.findViewById(R.id.name)).setText(name);
        shadowOf(rename).clickMenuItem(R.id.save);
        assertTrue(rename.isFinishing());
        shadow.receiveResult(naming.intent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        for (int i = 0; i < 600 && !area.isFinishing(); i++) {
            runLooper(); // the area's tiles download, then the screen closes
        }
        assertTrue(area.isFinishing());
    }

    /** The saved areas on the device: id, name and layer of each row. */
    private List<Object[]> deviceRows() {
        List<Object[]> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("savedonlinemaps.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT _id, name, mapLayerId FROM DBSavedOnlineMapInfo ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(new Object[]{c.getLong(0), c.getString(1), c.getInt(2)});
            }
        }
        return rows;
    }

    @Test
    public void twoAreasAreSavedAndAnEmptyNameIsRefused() throws Exception {
        // the layer list as the start loads it; a fetch that failed shortly before is retried after 5 s
        for (int i = 0; i < 80 && OnlineMaps.getOnlineMaps(true).timeout(30, TimeUnit.SECONDS).toBlocking().first() == null; i++) {
            Thread.sleep(100);
        }
        saveArea(new VRCoordinateRect(54.500, -3.170, 54.505, -3.160), "Borrowdale");
        saveArea(new VRCoordinateRect(54.440, -3.280, 54.445, -3.270), "Wasdale");

        List<Object[]> rows = deviceRows();
        assertEquals(2, rows.size());
        assertEquals("Borrowdale", rows.get(0)[1]);
        assertEquals("Wasdale", rows.get(1)[1]);
        assertEquals(634, rows.get(0)[2]);
        List<Object> inAccount = new ArrayList<>();
        for (int i = 0; i < 100 && inAccount.size() < 2; i++) {
            runLooper(); // the save syncs to the account
            inAccount.clear();
            for (Map<String, Object> a : Server.state().list("saved_online_maps")) {
                if (((Number) a.get("userId")).intValue() == 1) inAccount.add(a.get("name"));
            }
        }
        assertTrue(inAccount.toString(), inAccount.contains("Borrowdale") && inAccount.contains("Wasdale"));

        // renaming the first area on its details page to spaces only is refused
        Activity details = Robolectric.buildActivity(MapDetailsActivity.class,
                MapDetailsActivity.createSavedOnlineIntent(app, (Long) rows.get(0)[0])).setup().visible().get();
        runLooper();
        View rename = details.findViewById(R.id.rename_button);
        rename.performClick();
        ((EditText) details.findViewById(R.id.edit_title)).setText("   ");
        rename.performClick();
        runLooper();
        assertEquals(View.VISIBLE, details.findViewById(R.id.edit_title).getVisibility()); // still editing
        assertEquals("Borrowdale", deviceRows().get(0)[1]);
    }
}
