package com.normetia.viewranger.models;

import rx.Observable;

/**
 * Emitted values carry no data; observers read the model again.
 */
public interface ObservableModel {
    /** Returns observable which generates event once model is changed. Or null if model will never change. */
    Observable<Object> getModificationObservable();
}
