/*
 * Base for data models: keeps an id and a PublishSubject that notifyDataModified feeds with the
 * model itself. Subscribers only see emissions made after they subscribe, and emissions a
 * subscriber can't keep up with are dropped.
 */
package com.normetia.viewranger.android.model;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class VRModel {
    protected String mModelId;
    private PublishSubject<VRModel> mModificationSubject = PublishSubject.create();

    public VRModel(String modelId) {
        mModelId = modelId;
    }

    public String getModelId() {
        return mModelId;
    }

    public Observable<VRModel> getModificationObservable() {
        return mModificationSubject.onBackpressureDrop().asObservable();
    }

    public void notifyDataModified() {
        mModificationSubject.onNext(this);
    }
}
