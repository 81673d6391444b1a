package com.normetia.viewranger.utils;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

/**
 * The app's launcher shortcuts.
 */
public class ShortcutUtils {

    /**
     * Removes the shortcuts the app has published to the launcher (Android 7.1 and later), so none
     * is left pointing at a screen of an earlier run.
     */
    public static void removeShortcut(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }
}
