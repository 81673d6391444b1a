/*
 * Hooks for bitmap memory failures. Only the out-of-memory report does anything, and it only
 * counts the error while the UI tester is active.
 */
package com.normetia.viewranger.android;

import com.normetia.viewranger.android.ui.tester.VRUiTester;
import com.normetia.viewranger.android.ui.tester.VRUiTestingUtils;

public class VRMemoryMonitor {
    
    public static void bitmapDidntFitInMemory() {
    }

    public static void bitmapOutOfMemory() {
        if (VRUiTester.isActive()) {
            VRUiTestingUtils.addOneBitmapMemoryError();
        }
    }
    
}
