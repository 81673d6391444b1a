/*
 * Broadcasts account changes as signals: each subject emits a null Void value, and subscribers
 * only learn that something changed. signedInStatusChanged reads the signed-in flag from
 * VRMapDocument, emits on the account subject, then calls every deprecated VRAccountListener with
 * that flag. accountInfoUpdated goes through the same path, while the account-info subject fires
 * only from userAccountInfoChanged. Callers reach one shared instance through getInstance.
 */
package com.normetia.viewranger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRAccountListeners {

    /**
     * A PublishSubject delivers only to observers subscribed at the moment onNext runs, so a late
     * subscriber misses earlier signals.
     */
    protected PublishSubject<Void> mUserAccountObservable = PublishSubject.create();
    protected PublishSubject<Void> mUserAccountInfoObservable = PublishSubject.create();
    protected PublishSubject<Void> mUserFollowObservable = PublishSubject.create();

    public Observable<Void> getUserAccountObservable() {
        return mUserAccountObservable;
    }

    public Observable<Void> getUserAccountInfoObservable() {
        return mUserAccountInfoObservable;
    }

    public void userAccountInfoChanged() {
        mUserAccountInfoObservable.onNext(null);
    }

    @Deprecated
    public interface VRAccountListener {
        public void onSignedInStatusChanged(boolean isSignedIn);
    }

    private static VRAccountListeners sInstance = null;

    /**
     * The copy-on-write set lets the notify loop run while listeners add or remove themselves
     * without a ConcurrentModificationException, and it ignores duplicate adds.
     */
    private Set<VRAccountListener> mListeners = new CopyOnWriteArraySet<VRAccountListener>();

    public static VRAccountListeners getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (VRAccountListeners.class) {
            if (sInstance == null) {
                sInstance = new VRAccountListeners();
            }
        }
        return sInstance;
    }

    // FIXME stop using
    @Deprecated
    public void addListener(VRAccountListener listener) {
        mListeners.add(listener);
    }

    // FIXME stop using
    @Deprecated
    public boolean removeListener(VRAccountListener listener) {
        return mListeners.remove(listener);
    }

    public void signedInStatusChanged() {
        // The flag is read once before notifying, so every listener receives the same value even
        // if the state changes mid-loop.
        boolean logged_in = VRMapDocument.getDocument().getUserLoggedIn();
        mUserAccountObservable.onNext(null);
        for (VRAccountListener l : mListeners) {
            l.onSignedInStatusChanged(logged_in);
        }
    }

    public void accountInfoUpdated() {
        signedInStatusChanged();
    }
}
