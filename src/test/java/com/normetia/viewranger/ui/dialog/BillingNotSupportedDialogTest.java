/*
 * Shows the billing-not-supported dialog over a bare activity and checks that it is a material
 * dialog with the Google Play message and a Close button that dismisses it.
 */
package com.normetia.viewranger.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The shop's "billing not supported" notice is a material-dialogs dialog with the store's message (the app's store is Google Play) and a Close button. */
@RunWith(RobolectricTestRunner.class)
public class BillingNotSupportedDialogTest {

    @Test
    public void showsStoreMessageAndClosesOnButton() {
        // A plain Activity is enough as host; the dialog needs no app screen behind it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BillingNotSupportedDialog(activity).show();
        // Idling lets any posted show work run before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.stores_billing_unsupported_GooglePlay), dialog.getContentView().getText().toString());
        assertEquals(activity.getString(R.string.dialog_button_close), dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }
}
