/*
 * Presents several child collections as one flat list. updateCollections records the position at
 * which each child starts and the total size, and get maps a flat position back to a child and a
 * local index. Modification events from every child are merged into one subscription. That
 * subscription exists only while something observes this collection, and each event recomputes the
 * offsets and is re-emitted. An optional loading model takes a slot after the loaded items, or
 * replaces the whole list while setLoading(true) is in effect. Most structural changes run under
 * the lock on mCollections.
 */
package com.normetia.viewranger.models;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Collection which summarises multiple others
 */
public class ObservableCollectionCollection<T extends ObservableModel> implements ObservableCollection<T> {
    private ArrayList<ObservableCollection<T>> mCollections = new ArrayList<>();
    private ArrayList<Subscriber<Object>> mCollectionsSubscribers = new ArrayList<>();
    /**
     * Flat start position of each child, parallel to mCollections and rebuilt by
     * updateCollections.
     */
    private int[] mOffsets = null;
    /**
     * Sum of child sizes up to and including the first loading child; excludes the loading model
     * slot.
     */
    private int mSize = 0;
    private Observable<Object> mModificationObservable;
    /**
     * The single merged subscription to child events, or null when nobody observes this
     * collection.
     */
    Subscription mSubscription = null;
    protected PublishSubject<Object> mModificationSubject;

    /**
     * When true, children after the first loading child contribute no items, because their offsets
     * are pinned to the end position.
     */
    private boolean mLoadingBlocksFollowing = true;
    private T mLoadingModel = null;
    private boolean mChildrenLoading = false;
    private boolean mLoading = false;
    /**
     * Flat position of the loading model, or -1 when it is not shown.
     */
    private int mLoadingModelPosition = -1;
    /**
     * Counts active observers so the merged child subscription is dropped only after the last one
     * leaves.
     */
    private final AtomicInteger mObserverCount = new AtomicInteger(0);

    public ObservableCollectionCollection() {
        init();
        updateCollections();
    }

    private void init() {
        mModificationSubject = PublishSubject.create();
        // All subscribers share one subject. The side-effect hooks keep the child subscription
        // alive only while there are subscribers.
        mModificationObservable = mModificationSubject
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() { // A subscriber is added...
                        mObserverCount.incrementAndGet();
                        // Passing true skips the hasObservers check, which the first subscriber
                        // may not yet pass at this point because the subject registers it
                        // afterwards.
                        updateChildrenSubscriptions(true);
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() { // A subscriber was removed...
                        // Runs on every unsubscribe and drops the child subscription once no
                        // observers remain.
                        if (mObserverCount.decrementAndGet() <= 0
                                && ObservableCollectionCollection.this.mSubscription != null) {
                            ObservableCollectionCollection.this.mSubscription.unsubscribe();
                            ObservableCollectionCollection.this.mSubscription = null;
                        }
                    }
                });
    }

    public void add(ObservableCollection<T> collection) {
        synchronized (mCollections) {
            mCollections.add(collection);
            updateCollections();
            // false rebuilds the merged subscription only if someone observes, so the new child's
            // events are included.
            updateChildrenSubscriptions(false);
            mModificationSubject.onNext(null);
        }
    }

    public void clear() {
        synchronized (mCollections) {
            mCollections.clear();
            mCollectionsSubscribers.clear();
            updateCollections();
            if (mSubscription != null) {
                mSubscription.unsubscribe();
                mSubscription = null;
            }
            mModificationSubject.onNext(null);
        }
    }

    /**
     * Unsubscribes before swapping children, so events from removed children stop. It resubscribes
     * to the new set only when observed.
     */
    public void replace(Iterable<ObservableCollection<T>> collections) {
        synchronized (mCollections) {
            mCollections.clear();
            mCollectionsSubscribers.clear();
            if (mSubscription != null) {
                mSubscription.unsubscribe();
                mSubscription = null;
            }
            for (ObservableCollection<T> collection : collections) {
                mCollections.add(collection);
            }
            updateCollections();
            updateChildrenSubscriptions(false);
            mModificationSubject.onNext(null);
        }
    }

    /**
     * Tears down and rebuilds the one subscription that merges every non-null child observable
     * with the global one. Each event recomputes offsets under the lock and then re-emits. With no
     * observers and newlySubscribed false, no subscription is left.
     */
    private void updateChildrenSubscriptions(boolean newlySubscribed) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = null;
        if (!newlySubscribed && !mModificationSubject.hasObservers()) {
            return;
        }

        ArrayList<Observable<Object>> observables = new ArrayList<>(mCollections.size());
        for (ObservableCollection<T> collection : mCollections) {
            Observable<Object> observable = collection.getModificationObservable();
            if (observable != null) {
                observables.add(observable);
            }
        }

        mSubscription = Observable.merge(observables)
                .mergeWith(getGlobalModificationObservable())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        synchronized (mCollections) {
                            updateCollections();
                        }
                        mModificationSubject.onNext(null);
                    }
                });

        updateCollections();
    }

    /**
     * Hook for subclasses to add another source of change events; empty by default, so only
     * children trigger updates.
     */
    protected Observable<Object> getGlobalModificationObservable() {
        return Observable.empty();
    }

    public void updateCollections() {
        mOffsets = new int[mCollections.size()];

        int offset = 0;
        int itemInSet = 0;
        boolean anyChildLoading = false;

        // Example: sizes 3, 2 and 4 with the second child loading give offsets [0, 3, 5], mSize 5
        // and, with a loading model set, loading position 5. The third child is cut off.
        for (ObservableCollection<T> collection : mCollections) {
            mOffsets[itemInSet] = offset;

            offset += collection.size();
            if (collection.isLoading()) {
                anyChildLoading = true;
            }
            if (mLoadingBlocksFollowing && collection.isLoading()) {
                for (int i = itemInSet + 1; i < mOffsets.length; ++i) {
                    mOffsets[i] = offset;
                }
                mChildrenLoading = true;
                if (mLoadingModel != null) {
                    mLoadingModelPosition = offset;
                } else {
                    mLoadingModelPosition = -1;
                }
                break;
            }

            ++itemInSet;
        }

        // Loading state and the loading model slot come from the children scanned before any
        // break.
        mChildrenLoading = anyChildLoading;

        if (anyChildLoading && mLoadingModel != null) {
            mLoadingModelPosition = offset;
        } else {
            mLoadingModelPosition = -1;
        }

        mSize = offset;
    }

    @Override
    public int size() {
        // While setLoading(true) is in effect with a loading model, the list shows only that
        // model. Below, only a loading child can add the extra slot, since the mLoading case has
        // already returned.
        if (mLoading && mLoadingModel != null) {
            return 1;
        }
        return mSize + (mLoadingModel != null && isLoading() ? 1 : 0);
    }

    /** Find collection containing position. Return its index in collections list. Or -1 on error */
    private int findCollection(int position) {
        for (int i = 0; i < mOffsets.length; ++i) {
            if (position < mOffsets[i]) {
                return i - 1;
            }
        }
        return mOffsets.length - 1;
    }

    /**
     * Local index of the item at a flat position, using the same mapping as get. Returns -1 for
     * the loading model slot or when no child contains the position.
     */
    public int findIndexInCollection(int position) {
        if (position == mLoadingModelPosition) {
            return -1;
        }

        if (mLoading && mLoadingModel != null) {
            return -1;
        }
        synchronized (mCollections) {
            int collectionIndex = findCollection(position);
            if (collectionIndex < 0) {
                return -1;
            }
            ObservableCollection<T> collection = mCollections.get(collectionIndex);
            int positionInCollection = position - mOffsets[collectionIndex];
            return positionInCollection;
        }
    }

    @Override
    public T get(int position) {
        // The loading slot is checked before the offsets, because it lies past every child and
        // would otherwise map into the last child.
        if (position == mLoadingModelPosition) {
            return mLoadingModel;
        }

        if (mLoading && mLoadingModel != null) {
            return mLoadingModel;
        }
        synchronized (mCollections) {
            int collectionIndex = findCollection(position);
            if (collectionIndex < 0) {
                return null;
            }
            ObservableCollection<T> collection = mCollections.get(collectionIndex);
            int positionInCollection = position - mOffsets[collectionIndex];
            return collection.get(positionInCollection);
        }
    }

    @Override
    public boolean isLoading() {
        return mChildrenLoading || mLoading;
    }

    /**
     * Emits only on an actual change. While true, a set loading model hides all children (see size
     * and get).
     */
    public void setLoading(boolean loading) {
        if (mLoading != loading) {
            mLoading = loading;
            mModificationSubject.onNext(null);
        }
    }

    @Override
    public Observable<Object> getModificationObservable() {
        return mModificationObservable;
    }

    /**
     * mLoadingModelPosition is recomputed here through updateCollections.
     */
    public void setLoadingModel(T model) {
        mLoadingModel = model;
        synchronized (mCollections) {
            updateCollections();
        }
        mModificationSubject.onNext(null);
    }
}
