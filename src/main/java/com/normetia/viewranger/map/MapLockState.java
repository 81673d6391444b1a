package com.normetia.viewranger.map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Holds the full-screen flag and publishes its changes.
 */
public class MapLockState {

    public MapLockState() {
        PublishSubject.create();
        PublishSubject.create();

        mFullScreenActive = false;
        mFullScreenObservable = PublishSubject.create();

    }

    /**
     * The instance is created on the first call and shared after that.
     */
    public static MapLockState getInstance() {
        if (sInstance == null) {
            sInstance = new MapLockState();
        }
        return sInstance;
    }

    private static MapLockState sInstance = null;

    public void clearAll() {
		setFullScreen(false);
	}

    private boolean mFullScreenActive;

    private PublishSubject<Boolean> mFullScreenObservable;

	public boolean isFullScreen()
	{
		return mFullScreenActive;
	}
	
	public void setFullScreen(boolean newActive)
	{
		// Listeners are notified only when the value actually changes.
		if(mFullScreenActive != newActive)
		{
			mFullScreenActive = newActive;
			mFullScreenObservable.onNext(newActive);
		}
	}
	
	public Observable<Boolean> getFullScreenObservable(boolean withHot)
	{
		// With withHot, subscribers get the current value first, then later changes.
		if (withHot)
			return Observable.just(mFullScreenActive)
					.mergeWith(mFullScreenObservable.asObservable());
		else
			return mFullScreenObservable.asObservable();
	}
}
