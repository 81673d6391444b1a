/*
 * Walks a premium map's download dialog through to a cancelled download. The stub server is edited
 * so the map's layer costs nothing, and an empty file with the map's name is created so the dialog
 * asks to overwrite. The runner's only worker is held on a latch, so the confirmed download stays
 * queued. Cancel is pressed, then the worker is released and the queued task must be marked
 * cancelled. setUp signs the user in against the stub server, and tearDown clears the user and the
 * auth state so the next test starts bare.
 */
package com.normetia.viewranger.ui.dialog.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.android.PhoneStartTest;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.main.MainActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Server;

/** A premium map's download dialog, for a map already on the device (walker, signed in). */
@RunWith(RobolectricTestRunner.class)
public class DownloadPremiumMapDialogTest {

    @Before
    public void setUp() throws Exception {
        Server.start(Server.DEFAULT_PORT); // the app's server strings point at http://127.0.0.1:8765/
        UserIdentity.getInstance().setAuthProvider("viewranger"); // signed in on an earlier run
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        // Called after the credentials are set, and again in tearDown, so no authentication left
        // over from another test stays in place.
        AuthenticatedService.clearAuth();
    }

    @After
    public void tearDown() {
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        AuthenticatedService.clearAuth();
        Server.stop();
    }

    /** Cancel pressed while the confirmed overwrite downloads stops that download. */
    @Test
    public void cancelDuringTheOverwriteStopsTheDownload() throws Exception {
        MainActivity main = PhoneStartTest.openMainScreen();
        // Index 1 of the server's online_maps list. Each layer is cast to a Map so its price can
        // be changed in place in the server state, before the dialog asks for it.
        for (Object layer : (Iterable<?>) Server.state().list("online_maps").get(1).get("layers")) {
            ((Map<String, Object>) layer).put("tilePrice", 0); // the GB layer's one tile comes free
        }
        // mkdirs makes the download folder if it isn't there yet; otherwise createNewFile below
        // would fail.
        File mapFolder = new File(VRAppFolderManager.getMapDownloadFolder());
        mapFolder.mkdirs();
        // An empty file is enough here: only its name has to match for the map to count as already
        // on the device.
        new File(mapFolder, "layer9001_1.VRC").createNewFile(); // the name the server gives the map
        String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl((short) 1, 25000, "9001", null, 0, null, true);
        // Obtained before the static taskScheduler is read on the next line.
        CountDownLatch running = new CountDownLatch(1); // holds the runner's one thread: the download starts after Cancel
        TaskRunner.getInstance();
        // The job blocks on the latch and occupies the worker, so the download queued by the
        // positive click can't run until countDown below.
        TaskRunner.taskScheduler.createWorker().schedule(() -> {
            try {
                running.await();
            } catch (InterruptedException ignored) {
            }
        });

        new DownloadPremiumMapDialog(main, url, 2).showDetailsAndAllowDownloading();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(R.id.text);
        String overwrite = main.getString(R.string.map_download_overwrite_confirmation);
        // At most 50 settle rounds while the message changes from its first text to the overwrite
        // question; contentEquals compares the CharSequence directly.
        for (int i = 0; i < 50 && !overwrite.contentEquals(message.getText()); i++) {
            PhoneStartTest.settle(main);
        }
        assertEquals(overwrite, message.getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Looked up after confirming, while the task is still queued behind the blocked worker,
        // and before Cancel.
        Task download = TaskRunner.getInstance().getTask(url);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog's cancel message
        // The worker is released only after the cancel has been handled, so the task is still
        // waiting when it is cancelled.
        running.countDown();

        assertTrue(download.isCancelled());
    }
}
