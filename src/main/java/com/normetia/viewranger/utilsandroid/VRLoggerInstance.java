/*
 * Keeps an in-memory text log next to Android's logcat. While enabled, log appends a timestamped
 * line and mirrors the text to Log.w, Log.e or Log.d, and logException appends a full stack trace.
 * getLog returns the buffer only while enabled, and clear empties it.
 */
package com.normetia.viewranger.utilsandroid;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.exception.ExceptionUtils;

public class VRLoggerInstance {
    private StringBuilder builder = new StringBuilder();

    /**
     * Starts false, so nothing is buffered or sent to logcat until setEnabled(true).
     */
    private boolean enabled;

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public void log(String type, String tag, String text) {
        if (!enabled) {
            return;
        }
        if (builder == null) {
            builder = new StringBuilder();
        }
        // A line reads like "05 14:03:07.250 / W / Map / text"; the type and tag segments are left
        // out when they are null.
        builder.append(getTime()).append(" / ");

        if (type != null)
            builder.append(type).append(" / ");

        if (tag != null)
            builder.append(tag).append(" / ");

        builder.append(text).append("\n");

        // The logcat tag is the prefix plus the tag, so tag "Map" gives "VRLogMap"; any type other
        // than "W" or "E", including null, goes to debug.
        String fullTag = "VRLog";
        if (tag != null)
            fullTag += tag;

        if (type != null && type.equals("W")) {
            Log.w(fullTag, text);
        } else if (type != null && type.equals("E")) {
            Log.e(fullTag, text);
        } else {
            Log.d(fullTag, text);
        }
    }

    public void logException(Throwable throwable) {
        if (!enabled) {
            return;
        }
        // Unlike log, this adds no timestamp and is not mirrored to logcat.
        builder.append(ExceptionUtils.getFullStackTrace(throwable));
    }

    private String getTime() {
        // "dd" is the day of the month only, so entries from different months can share the same
        // prefix.
        return new SimpleDateFormat("dd HH:mm:ss.SSS", Locale.US).format(Calendar.getInstance().getTime());
    }

    public String getLog() {
        // Disabling hides the buffer but keeps its contents; re-enabling makes them readable
        // again.
        return builder != null && enabled ? builder.toString() : "";
    }

    public void clear() {
        builder.setLength(0);
    }
}
