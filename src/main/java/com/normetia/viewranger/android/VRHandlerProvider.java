package com.normetia.viewranger.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Shared handlers for work posted off the main thread.
 */
public class VRHandlerProvider {

    private static Handler sLowPriorityHandler;

    /**
     * A handler on one background thread of low (background) priority, started on first use.
     */
    public static synchronized Handler getLowPriorityHandler() {
        if (sLowPriorityHandler == null) {
            HandlerThread thread = new HandlerThread("VRLowPriority", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sLowPriorityHandler = new Handler(thread.getLooper());
        }
        return sLowPriorityHandler;
    }
}
