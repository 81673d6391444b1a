/*
 * Describes a screen's data: its no-data message, how long it stays valid in normal and ambient
 * modes, its last update time, and observables that signal updates.
 */
package com.normetia.viewranger.android.fragments;

import rx.Observable;

public interface ScreenDataStatus {
    String getNoDataMessage();
    long getValidTime();
    long getAmbientValidTime();

    long getUpdateTimestamp();

    long getUpdateScreenFrequency();
    long getTetheredModelUpdateFrequency();

    Observable<Object> getUpdateObservable();
    Observable<Object> getUpdateObservableAmbient();

    String[] getTetheredModelIds();
}
