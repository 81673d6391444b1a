/*
 * Holds the map lock flag and the full-screen flag in one lazily created instance and publishes
 * their changes through RxJava subjects. Both setters emit only when the value actually changes.
 * The panned-in-lock-mode flag is not stored; every call to its setter emits. Subjects reach only
 * current subscribers, so the full-screen stream can be asked to start with the present value.
 */
package com.normetia.viewranger.map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class MapLockState {

    public MapLockState() {
        PublishSubject.create();
        PublishSubject.create();

        mFullScreenActive = false;
        mFullScreenObservable = PublishSubject.create();

    }

    public static MapLockState getInstance() {
        if (sInstance == null) {
            sInstance = new MapLockState();
        }
        return sInstance;
    }

    private static MapLockState sInstance = null;

    /**
     * Resets full-screen mode only; the lock mode stays as it is.
     */
    public void clearAll() {
		setFullScreen(false);
	}

    private boolean mFullScreenActive;

    private boolean mMapLockMode = false;

    private PublishSubject<Boolean> mMapLockObservable = PublishSubject.create();

    /**
     * The map is locked to the GPS position: navigation turns this on and off, the lock button
     * toggles it.
     */
    public boolean getMapLockMode() {
        return mMapLockMode;
    }

    public boolean isMapLocked() {
        return mMapLockMode;
    }

    public void setMapLockMode(boolean locked) {
        if (mMapLockMode != locked) {
            mMapLockMode = locked;
            mMapLockObservable.onNext(locked);
        }
    }

    public Observable<Boolean> getMapLockObservable() {
        return mMapLockObservable.asObservable();
    }

    private PublishSubject<Boolean> mMapPannedInLockModeObservable = PublishSubject.create();

    /**
     * True while the user has panned the map away from the position it is locked to.
     */
    public void setMapPannedInLockMode(boolean panned) {
        mMapPannedInLockModeObservable.onNext(panned);
    }

    public Observable<Boolean> getMapPannedInLockModeObservable() {
        return mMapPannedInLockModeObservable.asObservable();
    }

    private PublishSubject<Boolean> mFullScreenObservable;

	public boolean isFullScreen()
	{
		return mFullScreenActive;
	}
	
	public void setFullScreen(boolean newActive)
	{
		if(mFullScreenActive != newActive)
		{
			mFullScreenActive = newActive;
			mFullScreenObservable.onNext(newActive);
		}
	}
	
	/**
	 * With withHot, emits the current value first and then later changes. That value is read when
	 * this method is called, not when the result is subscribed.
	 */
	public Observable<Boolean> getFullScreenObservable(boolean withHot)
	{
		if (withHot)
			return Observable.just(mFullScreenActive)
					.mergeWith(mFullScreenObservable.asObservable());
		else
			return mFullScreenObservable.asObservable();
	}
}
