package com.normetia.viewranger.utils;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import org.osito.androidpromise.deferred.AsyncTaskExecutor;
import org.osito.androidpromise.deferred.Executable;

import java.util.concurrent.Executor;

/**
 * Shared places to run work of medium priority off the main thread: an executor (the AsyncTask
 * pool), the same as promises (Executable), and a looper for handlers.
 */
public class VRExecutorProvider {

    private static AsyncTaskExecutor sMediumPriorityExecutor;
    private static Executable sMediumPriorityExecutable;
    private static HandlerThread sMediumPriorityThread;

    public static synchronized Executor getMediumPriorityExecutor() {
        if (sMediumPriorityExecutor == null) {
            sMediumPriorityExecutor = new AsyncTaskExecutor();
        }
        return sMediumPriorityExecutor;
    }

    /**
     * Runs Callables on the medium-priority executor and hands back promises of their results.
     */
    public static synchronized Executable getMediumPriorityExecutable() {
        if (sMediumPriorityExecutable == null) {
            getMediumPriorityExecutor();
            sMediumPriorityExecutable = new Executable(sMediumPriorityExecutor);
        }
        return sMediumPriorityExecutable;
    }

    /**
     * The looper of one background thread of default priority, started on first use.
     */
    public static synchronized Looper getMediumPriorityLooper() {
        if (sMediumPriorityThread == null) {
            sMediumPriorityThread = new HandlerThread("VRMediumPriority", Process.THREAD_PRIORITY_DEFAULT);
            sMediumPriorityThread.start();
        }
        return sMediumPriorityThread.getLooper();
    }
}
