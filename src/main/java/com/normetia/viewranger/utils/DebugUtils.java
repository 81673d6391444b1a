/*
 * Shows short debug toasts for cache-manager and promo-panel events, each gated by its own
 * DebugSettings flag. Both methods return at once when their flag is off or no application
 * instance exists. Otherwise they post the toast through a Handler on the main looper, so they can
 * be called from any thread. The promo variant also prints the text to standard output with a
 * fixed prefix.
 */
package com.normetia.viewranger.utils;

import android.os.Handler;
import android.widget.Toast;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.DebugSettings;

public class DebugUtils {

    public static void showCacheManagerDebugToast(final String text){

        if(!DebugSettings.getInstance().getShowCacheManagerDebugToast())
            return;

        final VRApplication app = VRApplication.getApp();

        if (app != null) {
            new Handler(app.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showPromoPanelDebugToast(final String text){

        if(!DebugSettings.getInstance().getShowPromoPanelDebugToast())
            return;

        final VRApplication app = VRApplication.getApp();

        if (app != null) {
            new Handler(app.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    System.out.println("PromoError : "+text);
                }
            });
        }
    }
}
