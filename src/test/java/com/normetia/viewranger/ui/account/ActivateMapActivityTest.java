package com.normetia.viewranger.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Map activation by a key typed in: a made-up key is refused and the dialog stays open. */
@RunWith(RobolectricTestRunner.class)
public class ActivateMapActivityTest {

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void madeUpKeyEnteredByHandIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivateMapActivity activity = Robolectric.buildActivity(ActivateMapActivity.class, ActivateMapActivity.createIntent(app)).setup().get();
        activity.findViewById(R.id.activatemap_button_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edittext)).setText("ABCD-1234-EFGH-5678");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50); // the answer is delayed on another thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(app.getString(R.string.account_licenseoffline_error_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
