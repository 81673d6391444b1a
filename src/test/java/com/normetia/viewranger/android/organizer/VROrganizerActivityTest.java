/*
 * Runs the organizer's export-all path with storage permission granted, storage mounted, the app
 * folder manager set up and the main GPX folder marked as being on an SD card. The test calls the
 * export menu handler, picks the first option of the dialog that opens, and then answers the file
 * picker with a file in the cache directory. It then polls until either a toast or a
 * MaterialDialog shows up. It passes only if no toast appeared and a MaterialDialog is shown.
 */
package com.normetia.viewranger.android.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My places, export all to a file the user picks: the saved file is reported, also with the GPX folder on an SD card. */
@RunWith(RobolectricTestRunner.class)
public class VROrganizerActivityTest {

    @Test
    public void placesExportedToAPickedFileAreReportedSavedWithTheGpxFolderOnAnSdCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and storage state are set before the folder manager is first obtained, and
        // the assert below checks that the manager initialized.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        VRAppFolderManager.getInstance(app).setAllowCreatingPermissionFreeFolder(true);
        assertTrue(VRAppFolderManager.initialized());
        VRAppFolderManager.getMainGPX().setPhysicalLocation(2); // the GPX folder lies on an SD card

        // setup() takes the activity through create, start and resume, so its menu handler can be
        // called directly next.
        VROrganizerActivity organizer = Robolectric.buildActivity(VROrganizerActivity.class,
                new Intent(app, VROrganizerActivity.class).putExtra("ListMode", 4)).setup().get();
        organizer.mainContextMenuItemClicked(new RoboMenuItem(R.id.vr_menu_opt_organizer_export));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0); // "Export all"

        // The export must have started a picker for a result. receiveResult later hands the chosen
        // URI back as if the user had picked it.
        ShadowActivity.IntentForResult picker = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The picked file is a file URI in the app's cache directory.
        File picked = new File(app.getCacheDir(), "places.gpx");
        shadowOf(organizer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Dialog shown = null;
        // Polls up to 200 times, 20 ms apart (about 4 s), and stops as soon as a MaterialDialog
        // shows or any toast appears. Idling the main looper runs what the export thread posts
        // back.
        for (int i = 0; i < 200 && !(shown instanceof MaterialDialog) && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20); // the export runs on its own thread
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
        }
        // A toast means the export failed, so it is checked before the dialog.
        assertNull(ShadowToast.getTextOfLatestToast()); // not "The file could not be saved."
        assertNotNull(shown);
        assertTrue(shown instanceof MaterialDialog); // "File saved"
    }
}
