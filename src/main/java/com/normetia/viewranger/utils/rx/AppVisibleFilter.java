/*
 * Transforms a stream so items pass only while the app is visible and the screen is on. While
 * hidden, only the most recent item is held back. It is emitted when the visibility observable
 * later reports true.
 */
package com.normetia.viewranger.utils.rx;

import com.normetia.viewranger.utils.AppVisibility;

import org.apache.commons.lang3.mutable.MutableObject;

import rx.Observable;
import rx.functions.Func1;

public class AppVisibleFilter<T> implements Observable.Transformer<T, T>
{
	@Override
	public Observable<T> call(Observable<T> observable)
	{
		// A fresh Holder per call gives each transformed stream its own held item.
		return new Holder<T>().createObservable(observable);

	}

	private static class Holder<T>
	{
		private MutableObject<T> mHeldBackElement = null;

		public Observable<T> createObservable(Observable<T> observable)
		{
			Observable<T> filtered = observable.filter(new Func1<T, Boolean>()
			{
				@Override
				public Boolean call(T t)
				{
					if (AppVisibility.getInstance(null).isActivityVisibleAndScreenOn())
					{
						mHeldBackElement = null;
						return true;
					} else
					{
						// Overwrites any earlier held item; for example, if A, B and C arrive
						// while hidden, only C is emitted on return.
						mHeldBackElement = new MutableObject<>(t);
						return false;
					}
				}
			});
			Observable<T> unpaused = AppVisibility.getInstance(null).getAppVisibleObservable().flatMap(new Func1<Boolean, Observable<T>>()
			{
				@Override
				public Observable<T> call(Boolean aBoolean)
				{
					// Reads the field once so the check and the emitted value use the same holder.
					MutableObject<T> held = mHeldBackElement;
					if (aBoolean && held != null)
					{
						mHeldBackElement = null;
						return Observable.just(held.getValue());
					}
					return Observable.empty();
				}
			});
			// share() makes all subscribers use one upstream subscription.
			return filtered.mergeWith(unpaused).share();
		}
	}
}
