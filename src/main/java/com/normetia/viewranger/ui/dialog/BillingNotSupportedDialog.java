/*
 * Shows a message with a single button saying that in-app billing is not supported, with the text
 * chosen by the configured app store. The context is stored at construction and used when show
 * builds the dialog, and the close button only calls the base handler.
 */
package com.normetia.viewranger.ui.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;

public class BillingNotSupportedDialog {
    Context mContext;

    public BillingNotSupportedDialog(Context context) {
        this.mContext = context;
    }

    public void show() {
        String message;
        // A store flag of 3 selects the store-specific message, and every other value gets the
        // generic one.
        if (VRConfigure.getAppStoreFlag() == 3) {
            message = mContext.getString(R.string.stores_billing_unsupported_GooglePlay);
        } else {
            message = mContext.getString(R.string.stores_billing_unsupported_others);
        }
        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext);
        b.content(message);
        b.positiveText(R.string.dialog_button_close);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }
        });
        b.show();
    }
}
