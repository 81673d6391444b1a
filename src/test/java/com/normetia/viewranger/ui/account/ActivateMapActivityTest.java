/*
 * Runs two map-licence refusals against the stub server inside Robolectric. setUp grants storage,
 * reports external storage as mounted and lets the folder manager create its folder before the
 * server starts. tearDown clears the shared user's credentials and stops the server. The first
 * test writes a hand-built map header into the main maps folder, reloads the maps, opens the
 * activation screen and types a key. The second logs in and follows the licence screen's dialogs
 * to the serial prompt. idle() pairs a real sleep with a main-looper advance because answers are
 * posted from other threads.
 */
package com.normetia.viewranger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.network.UserIdentity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** Map licences: a map without a licence on the device, a made-up key typed in is refused; a logged-in user's serial number is refused by the server. */
@RunWith(RobolectricTestRunner.class)
public class ActivateMapActivityTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and mounted state are set before the folder manager is first asked for, so it
        // can set up its folder on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as the start does when no folder is chosen yet (VRStartupActivity.createPermissionFreeFolderIfNecessary)
        VRAppFolderManager.getInstance(app).setAllowCreatingPermissionFreeFolder(true);
        // Fails the setup early if no folder could be set up, since both tests write or read files
        // there.
        assertTrue(VRAppFolderManager.initialized());
        Server.start(Server.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // UserIdentity is a shared instance, so the second test's login would otherwise carry into
        // later tests.
        UserIdentity.getInstance().setUsername(null);
        UserIdentity.getInstance().setPassword(null);
        Server.stop();
    }

    private static void idle() throws InterruptedException {
        // The sleep lets background threads post their results, and idleFor then runs whatever the
        // main looper has due within the next 100 ms of simulated time.
        Thread.sleep(50); // answers arrive on other threads
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The header of a map file (.vrc, version 2) with one section: serial number 12345, not a demo, no licence key on the device. */
    private static void putUnlicensedMap(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All ints and shorts are little-endian. The 512-byte buffer is far larger than the header
        // needs, so no put overflows.
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        int serial = 12345, right = 1000, top = 500;
        // The int tag comes first, then five shorts: the version 2 from the header's description,
        // then 1, 0, 0, 0.
        b.putInt(3022718).putShort((short) 2).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        b.putInt(serial).putInt(3);
        for (String s : new String[] {"Test map", "(c) test", "licence"}) {
            // Each string is stored as an int length followed by its ASCII bytes with no
            // terminator, so "Test map" takes 4 + 8 bytes.
            b.putInt(s.length()).put(s.getBytes("US-ASCII"));
        }
        b.putInt(0).putInt(0).putInt(right).putInt(top); // bounds
        b.putInt(50000).putInt(256).putInt(256).putInt(1); // scale 1:50000, section and tile size, layers
        // Worked value: 12345 * 7 + 1000 + 4 - 500 = 86919. That is below 923456, so the modulo
        // leaves it unchanged.
        b.putInt((serial * 7 + right + 2 * 2 - top) % 923456); // header checksum
        b.putInt(1).putInt(1).putInt(0).putInt(1).put((byte) 1); // 1x1 sections, one layer used
        // Only the bytes up to position() are copied, so the file ends right after the header
        // rather than carrying the buffer's unused zeros.
        out.write(b.array(), 0, b.position());
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
    }

    @Test
    public void madeUpKeyEnteredByHandIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VRMapController maps = VRApplication.getApp().getMapController();
        // Polls up to 100 times 50 ms, about 5 s. If the background load never reports done, the
        // loop simply ends and the test goes on.
        for (int i = 0; i < 100 && !maps.hasLoadedMaps(); i++) {
            Thread.sleep(50); // the folder setup reloads the maps on its own thread
        }
        // The file is written before the blocking reload so that reload includes it.
        putUnlicensedMap(new File(VRAppFolderManager.getMainMaps().getPath(), "test.vrc"));
        maps.reloadMapsBlocking(); // as the start does
        ActivateMapActivity activity = Robolectric.buildActivity(ActivateMapActivity.class, ActivateMapActivity.createIntent(app)).setup().visible().get();
        idle();
        View enter = activity.findViewById(R.id.activatemap_button_enter);
        // Checks that the button is actually laid out with a height, not just present in the
        // hierarchy.
        assertTrue(enter.isShown() && enter.getHeight() > 0);
        enter.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The latest dialog is the key-entry dialog the click opened.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edittext)).setText("ABCD-1234-EFGH-5678");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits up to 40 idle rounds for the refusal toast.
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            idle();
        }

        assertEquals(app.getString(R.string.account_licenseoffline_error_invalid), ShadowToast.getTextOfLatestToast());
        // After the refusal the key dialog must still be showing.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loggedInUserIsAskedForTheSerialNumberWhichTheServerRefuses() throws Exception {
        // Setting a username and password is how this test counts as logged in for the licence
        // screen.
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        Robolectric.buildActivity(VRLicenseActivity.class, VRLicenseActivity.createIntent(RuntimeEnvironment.getApplication())).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick(); // continue
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog that follows the continue press is identified by its serial-number title.
        MaterialDialog serial = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(com.normetia.viewranger.R.string.license_prompt_enter_serial_number_title),
                serial.getTitleView().getText().toString());
        // The input is taken as the custom view's second child, so reordering that layout breaks
        // this lookup.
        EditText input = (EditText) ((android.view.ViewGroup) serial.getCustomView()).getChildAt(1);
        input.setText("12345678");
        serial.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits up to 60 rounds until the latest dialog is a MaterialDialog other than the serial
        // prompt, meaning the server's answer has arrived.
        for (int i = 0; i < 60 && (ShadowDialog.getLatestDialog() == serial || !(ShadowDialog.getLatestDialog() instanceof MaterialDialog)); i++) {
            idle();
        }

        TextView why = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
        // The refusal names the serial number that was entered.
        assertEquals("Serial number 12345678 can't be activated", why.getText().toString());
    }
}
