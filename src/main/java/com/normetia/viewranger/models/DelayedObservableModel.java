/*
 * Extends ObservableModel with getModel, which supplies the model as an Observable of T.
 */
package com.normetia.viewranger.models;

import rx.Observable;

public interface DelayedObservableModel<T> extends ObservableModel {
    Observable<T> getModel();
}
