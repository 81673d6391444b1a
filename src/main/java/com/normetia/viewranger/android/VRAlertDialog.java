/*
 * Factory that returns a new AlertDialog builder for the given context.
 */
package com.normetia.viewranger.android;

import android.app.AlertDialog;
import android.content.Context;

public class VRAlertDialog {

    public static AlertDialog.Builder createNew(Context context) {
        return new AlertDialog.Builder(context);
    }

}
