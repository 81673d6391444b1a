/*
 * Static analyzeInBackground has an empty body, so calling it does nothing.
 */
package com.normetia.viewranger.intelnavi;

public class TrackAnalyzer {
    private static TrackAnalyzer sInstance = null;

    public static void analyzeInBackground() {
    }
}
