/*
 * Wraps one collection with an optional header row, an optional footer row and an optional
 * placeholder row for when it is empty. size and get place the header at slot 0, the wrapped items
 * next and the footer last. When the wrapped collection is empty and not loading, the placeholder
 * takes the middle slot. Two flags decide whether the header and footer still show when the
 * collection is empty and no placeholder is shown. Change events from the setters are merged with
 * the wrapped collection's own events.
 */
package com.normetia.viewranger.models;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ObservableCollectionWithHeader implements ObservableCollection<ObservableModel> {
    protected ObservableCollection mCollection;
    protected ObservableModel mHeader = null;
    protected ObservableModel mFooter = null;
    protected PublishSubject<Object> mModificationSubject = PublishSubject.create();
    /**
     * These flags apply only when the wrapped collection is empty and no placeholder is shown in
     * its place.
     */
    protected boolean mShowHeaderIfEmpty = true;
    protected boolean mShowFooterIfEmpty = true;
    protected ObservableModel mEmptyModel;

    public ObservableCollectionWithHeader(ObservableCollection collection) {
        mCollection = collection;
    }

    public void setShowHeaderIfEmpty(boolean show) {
        if (show != mShowHeaderIfEmpty) {
            mShowHeaderIfEmpty = show;
            mModificationSubject.onNext(null);
        }
    }

    public void setShowFooterIfEmpty(boolean show) {
        if (show != mShowFooterIfEmpty) {
            mShowFooterIfEmpty = show;
            mModificationSubject.onNext(null);
        }
    }

    public ObservableModel getHeader() {
        return mHeader;
    }

    public void setHeader(ObservableModel model) {
        mHeader = model;
        mModificationSubject.onNext(null);
    }

    public void setFooter(ObservableModel model) {
        mFooter = model;
        mModificationSubject.onNext(null);
    }

    public void setEmptyModel(ObservableModel model) {
        mEmptyModel = model;
        mModificationSubject.onNext(null);
    }

    @Override
    public int size() {
        // Example: empty and not loading, with header, placeholder and footer, gives 3. The same
        // while loading, with mShowFooterIfEmpty false, gives 1 for the header alone.
        if (mCollection == null || mCollection.size() == 0) {
            if (mEmptyModel != null && !isLoading()) {
                int size = 0;
                if (mHeader != null) {
                    ++size;
                }
                ++size;
                if (mFooter != null) {
                    ++size;
                }
                return size;
            } else {
                int size = 0;
                if (mShowHeaderIfEmpty && mHeader != null) {
                    ++size;
                }
                if (mShowFooterIfEmpty && mFooter != null) {
                    ++size;
                }
                return size; // Only the header and footer that are shown when empty, or nothing
            }
        }
        int size = 0;
            size += mCollection.size();
        if (mHeader != null) {
            ++size;
        }
        if (mFooter != null) {
            ++size;
        }
        return size;
    }

    @Override
    public ObservableModel get(int i) {
        // Mirrors the header rules in size: shown when the flag allows it, when items exist, or
        // alongside the placeholder.
        if (i == 0 && mHeader != null && (mShowHeaderIfEmpty || (mCollection != null && mCollection.size() > 0)
                || (mEmptyModel != null && !isLoading()))) {
            return mHeader;
        }
        // The footer is always the last slot, taken from size, so it follows whichever layout size
        // chose.
        if (i == size() - 1 && mFooter != null) {
            return mFooter;
        }

        // The placeholder fills the middle slot when empty and not loading.
        if (mEmptyModel != null && !isLoading() && (mCollection == null || mCollection.size() == 0)) {
            return mEmptyModel;
        }

        // Shifts the index past the header row when a header exists.
        return mCollection.get(i - (mHeader == null ? 0 : 1));
    }

    @Override
    public boolean isLoading() {
        return mCollection == null ? false : mCollection.isLoading();
    }

    @Override
    public Observable<Object> getModificationObservable() {
        // Requires a wrapped collection. If that collection returns a null observable, only this
        // wrapper's own setter events are emitted.
        Observable<Object> o = mCollection.getModificationObservable();
        if (o != null) {
            return o.mergeWith(mModificationSubject);
        } else {
            return mModificationSubject.asObservable();
        }
    }
}
