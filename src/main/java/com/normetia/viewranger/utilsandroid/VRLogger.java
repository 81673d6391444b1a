/*
 * Static entry point for logging: every call forwards to one lazily created VRLoggerInstance, so
 * all callers share a single text buffer and enabled flag. The level helpers pass "W", "E" or "D"
 * as the type, logstack turns the current thread's frames into debug lines, and getLog and clear
 * read and reset the shared buffer.
 */
package com.normetia.viewranger.utilsandroid;

public class VRLogger {
    private static VRLoggerInstance sInstance;

    public static VRLoggerInstance getInstance() {
        // Created on first use; the instance starts disabled, so setEnabled(true) must be called
        // before anything is recorded.
        if (sInstance == null) {
            sInstance = new VRLoggerInstance();
        }
        return sInstance;
    }

    public static void setEnabled(boolean isEnabled) {
        getInstance().setEnabled(isEnabled);
    }

    public static void logw(String tag, String text) {
        getInstance().log("W", tag, text);
    }

    public static void loge(String tag, String text) {
        getInstance().log("E", tag, text);
    }

    public static void logd(String tag, String text) {
        getInstance().log("D", tag, text);
    }

    public static void logstack(String tag) {
        logstack(tag, -1);
    }
    public static void logstack(String tag, int stackDepth) {
        try {
            StackTraceElement stack[] = Thread.currentThread().getStackTrace();

            // skip the frames of getStackTrace and the logstack calls themselves
            int stepsDone = 0;
            // A negative stackDepth logs every remaining frame; for example, stackDepth 2 logs
            // only stack[3] and stack[4], each as a debug line tagged "STACK" plus the tag.
            for (int i = 3; i < stack.length && (stackDepth < 0 ||
                    stepsDone < stackDepth); i++, stepsDone++) {
                logd("STACK" + tag, stack[i].toString());
            }
        } catch (Exception e) {
            // Failures while walking the stack are printed here instead of being thrown to the
            // caller.
            e.printStackTrace();
        }
    }

    public static void logex(Throwable throwable) {
        getInstance().logException(throwable);
    }

    public static String getLog() {
        return getInstance().getLog();
    }

    public static void clear() {
        getInstance().clear();
    }

    public static void dumpStackTrace(Throwable th) {
        // Ignores the enabled flag and the buffer and writes straight to standard error.
        th.printStackTrace();
    }
}
