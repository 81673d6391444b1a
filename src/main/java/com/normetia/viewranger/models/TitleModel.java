/*
 * Holds a title string and an optional download-button string. Only setDownloadButton emits a
 * change event, since the title is fixed at construction.
 */
package com.normetia.viewranger.models;

import com.normetia.viewranger.android.VRApplication;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Model describing titles.
 */
public class TitleModel implements ObservableModel {
    private String mTitle;
    private String mDownloadButton = null;
    /**
     * Emits null on each change; it is exposed as a plain Observable, so subscribers cannot emit
     * events themselves.
     */
    private PublishSubject<Object> mModificationSubject;

    public TitleModel(String title) {
        mModificationSubject = PublishSubject.create();
        mTitle = title;
    }

    public TitleModel(String title, String downloadButton) {
        mModificationSubject = PublishSubject.create();
        mTitle = title;
        mDownloadButton = downloadButton;
    }

    /**
     * Looks up the resource text once, at construction, through the application context. The
     * stored string does not follow later resource changes.
     */
    public TitleModel(int titleStringId) {
        this(VRApplication.getAppContext().getString(titleStringId));
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDownloadButton(String stringId) {
        mDownloadButton = stringId;
        mModificationSubject.onNext(null);
    }

    public String getDownloadButton() {
        return mDownloadButton;
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return mModificationSubject.asObservable();
    }
}
