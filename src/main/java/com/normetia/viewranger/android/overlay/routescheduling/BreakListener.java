/*
 * Callback interface reporting a possible break start, then its end with duration.
 */
package com.normetia.viewranger.android.overlay.routescheduling;

public interface BreakListener {
	void onBreakPossiblyStarting(long timeStart);
	void onBreakEnded(long timeStart, long timeBreak);
}
