/*
 * Runs network-dependent actions only when MiscUtils reports a connection, otherwise shows a
 * snackbar saying internet is required, with a close action. showIfNecessary returns whether it
 * showed that message, so callers can abort. featureType is accepted, but the message is the same
 * for every value.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.MiscUtils;

public class FeatureNeedsNetworkDialog {
    /**
     * runWhenConnected is called without a null check, so callers must pass one.
     */
    static public void showOrRun(Activity activity, final int featureType, Runnable runWhenConnected) {
        boolean isNetworkAvailable = MiscUtils.isNetworkConnected();
        if (isNetworkAvailable) {
            runWhenConnected.run();
        } else {
            show (activity, featureType);
        }
    }

    static public void showOrRun(Activity activity, Runnable runWhenConnected) {
        showOrRun (activity, 0, runWhenConnected);
    }

    /**
     * Returns true when offline and the snackbar was shown; false means the caller may go ahead.
     */
    public static boolean showIfNecessary (Activity activity) {
        boolean isNetworkAvailable = MiscUtils.isNetworkConnected();
        if (!isNetworkAvailable) {
            show(activity, 0);
            return true;
        }
        return false;
    }


    public static void show(Activity activity, int featureType) {
        SnackBarCompat.Builder builder = new SnackBarCompat.Builder(activity);
        builder.withMessageId(R.string.dialog_message_internetRequired);
        builder.withActionMessageId(R.string.dialog_button_close);
        builder.show();
    }
}
