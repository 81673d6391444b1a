/*
 * Holds two buddy beacon tests. The first sets a username and password, marks the report duration
 * as already set, and starts the activity from the beacon start intent. It then finds the PIN
 * field in the latest dialog, enters a PIN and presses the positive button, and expects the
 * activity to finish with RESULT_OK and the PIN to be stored in user settings. The second saves a
 * named buddy that has a PIN to a cache file and compares the file length with the buddy's
 * reported save size.
 */
package com.normetia.viewranger.android.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Buddy beacon, start reporting: with the report period chosen earlier and no PIN yet, the start screen asks
 * for the PIN and answers OK (which turns reporting on) only once the PIN is given.
 */
@RunWith(RobolectricTestRunner.class)
public class VRBuddyBeaconActivityTest {

    /**
     * A depth-first search that returns the first EditText in child order, or null if the tree has
     * none. A leaf that is neither an EditText nor a ViewGroup ends the loop at once, because the
     * instanceof check fails.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void startAsksForThePinAndAnswersOkOnceItIsGiven() {
        // These singletons are set before the activity is built so that its setup sees them.
        UserIdentity.getInstance().setUsername("walker");
        UserIdentity.getInstance().setPassword("hill-top-1");
        UserSettings.getInstance().setBuddyDurationAlreadySet(true);

        VRBuddyBeaconActivity activity = Robolectric.buildActivity(VRBuddyBeaconActivity.class,
                VRIntentBuilder.getBeaconStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertFalse(activity.isFinishing()); // waits for the PIN

        // The cast holds only if the latest dialog is a MaterialDialog. A ClassCastException here
        // means some other dialog was shown last.
        MaterialDialog pinPrompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(pinPrompt.isShowing());
        // If the search finds no EditText, this line throws a NullPointerException instead of
        // entering the PIN.
        findEditText(pinPrompt.getWindow().getDecorView()).setText("4711");
        pinPrompt.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4711", UserSettings.getInstance().getBuddyBeaconPin());
    }

    /** The size the buddy list's free-space check counts for a buddy is what saving that buddy writes. */
    @Test
    public void buddySaveSizeIsWhatSavingWrites() throws Exception {
        VRBuddy buddy = new VRBuddy();
        buddy.setName("Rambler");
        buddy.setPin("4711");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "buddy.dat");
        // The try block closes the channel before the length is read, so every byte written is
        // counted.
        try (FileChannel channel = new FileOutputStream(file).getChannel()) {
            buddy.saveToFile(channel, VRVrcFileUtils.allocateBuffer());
        }
        // The comparison is exact, so a size that is off by even one byte fails here.
        assertEquals(file.length(), buddy.getSaveSize());
    }
}
