package com.normetia.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/** An implementation of Observable that holds weak references to the observers, to prevent
 * the observable holding a reference up, that keeps the view alive, causing a memory leak.
 */
public class WeakObservable extends Observable {

	/**
	 * A weakly held observer is registered through a wrapper, so deleteObserver with the original
	 * will not find it; deleteObserver with a new WeakObserver of it will. The caller must keep its
	 * own strong reference.
	 */
	public void addObserver(Observer observer, boolean isWeakHeld) {
		if (isWeakHeld) {
			super.addObserver(new WeakObserver(observer));
		} else {
			super.addObserver(observer);
		}
		
	}
	
	@Override
	public void addObserver(Observer observer) {
		addObserver(observer, true);
	}
	
	/** An observer that is weakly held by the observable to prevent it being a keepAlive 
	 * 
	 */
	public static class WeakObserver implements Observer {
		private WeakReference<Observer> mWeakObserver;

		public WeakObserver(Observer target) {
			mWeakObserver = new WeakReference<Observer>(target);
		}

		@Override
		public void update(Observable observable, Object data) {
			// A cleared referent removes the wrapper on the next notification.
			Observer obs = mWeakObserver.get();
			if (obs == null) {
				observable.deleteObserver(this);
			} else {
				obs.update(observable, data);
			}
		}		

		/**
		 * Wrappers of the same observer are equal, so one can be removed through another.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof WeakObserver && ((WeakObserver) o).mWeakObserver.get() == mWeakObserver.get();
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mWeakObserver.get());
		}
	}
}
