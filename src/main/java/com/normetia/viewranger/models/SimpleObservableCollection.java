/*
 * Holds models in a list guarded by its own lock and emits a change event after each mutation,
 * once the lock is released. When it is loading and a loading model is set, it presents only that
 * model: size is 1 and get returns it for any non-negative index.
 */
package com.normetia.viewranger.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SimpleObservableCollection implements ObservableCollection<ObservableModel> {
    protected final ArrayList<ObservableModel> mModels = new ArrayList<>();
    protected PublishSubject<Object> mModificationSubject = PublishSubject.create();
    protected boolean mLoading = false;
    protected ObservableModel mLoadingModel = null;

    public SimpleObservableCollection() {}

    /**
     * addAll emits one event, which no one has yet subscribed to receive.
     */
    public SimpleObservableCollection(ObservableModel... models) {
        this();
        addAll(models);
    }

    @Override
    public int size() {
        synchronized (mModels) {
            if (mLoadingModel != null && mLoading) {
                return 1;
            }
            return mModels.size();
        }
    }

    public void add(ObservableModel model) {
        synchronized (mModels) {
            mModels.add(model);
        }
        mModificationSubject.onNext(null);
    }

    public void addAll(ObservableModel[] models) {
        synchronized (mModels) {
            for (ObservableModel model : models) {
                mModels.add(model);
            }
        }
        mModificationSubject.onNext(null);
    }

    public void replace(Collection<ObservableModel> models) {
        synchronized (mModels) {
            mModels.clear();
            for (ObservableModel model : models) {
                mModels.add(model);
            }
        }
        mModificationSubject.onNext(null);
    }

    public void replace(ObservableModel model) {
        synchronized (mModels) {
            mModels.clear();
            mModels.add(model);
        }
        mModificationSubject.onNext(null);
    }

    @Override
    public ObservableModel get(int i) {
        // Negative and past-the-end indexes return null instead of throwing.
        if (i < 0) {
            return null;
        }
        synchronized (mModels) {
            if (mLoadingModel != null && mLoading) {
                return mLoadingModel;
            }
            if (i >= mModels.size()) {
                return null;
            }
            return mModels.get(i);
        }
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    public void clear() {
        synchronized (mModels) {
            mModels.clear();
        }
        mModificationSubject.onNext(null);
    }

    @Override
    public Observable<Object> getModificationObservable() {
        // asObservable hides the subject, so subscribers cannot emit events themselves.
        return mModificationSubject.asObservable();
    }

    /**
     * Raw Comparator. It must accept every model type in the list, or sort throws
     * ClassCastException.
     */
    public void sort(Comparator comparator) {
        synchronized (mModels) {
            Collections.sort(mModels, comparator);
        }
        mModificationSubject.onNext(null);
    }
}
