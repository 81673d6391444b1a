/*
 * Holds the list of online map layers, optionally only those without a subscription type, and
 * tells observers when a load finishes or the loading flag changes. The constructor starts the
 * first load. Later modifications of the online maps start a reload, and observers are told when
 * its result is in.
 */
package com.normetia.viewranger.ui.maps.data;

import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.models.ObservableCollection;

import java.util.ArrayList;
import java.util.Collection;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class OnlineMapsCollection implements ObservableCollection<OnlineMapInfo> {

	
	public OnlineMapsCollection(boolean onlyNonSubscription) {
		mOnlyNonSubscription = onlyNonSubscription;
		setLoading(true);
		load();
	}

	
	private void load() {
		OnlineMaps.getOnlineMaps()
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Action1<Collection<OnlineMapInfo>>() {
			
			@Override
			public void call(Collection<OnlineMapInfo> onlineMaps) {
				if(onlineMaps != null) {
					mMaps = new ArrayList<OnlineMapInfo>(onlineMaps.size());
					for(OnlineMapInfo map : onlineMaps) {
						if(!mOnlyNonSubscription || map.getSubscriptionType() == null) {
							mMaps.add(map);
						}
					}
				} 
				else {
					// A null result leaves an empty list rather than null, so the collection reads
					// as loaded and empty.
					mMaps = new ArrayList<OnlineMapInfo>();
				}
				
				mLoading = false;
				mGotDataSubject.onNext(null);
			}
		});
	}
	
	
	@Override
	public int size() {
		if(mMaps == null) {
			return 0;
		}
		return mMaps.size();
	}

	@Override
	public OnlineMapInfo get(int position) {
		return mMaps.get(position);
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	public void setLoading(boolean loading) {
		if(mLoading != loading) {
			mLoading = loading;
			mGotDataSubject.onNext(null);
		}
	}

	@Override
	public Observable<Object> getModificationObservable() {
		return OnlineMaps.getModificationObservable().map(new Func1<Object, Object>() {

			@Override
			public Object call(Object o) {
				// Source events only start a reload and are filtered out; the emission from
				// mGotDataSubject when the reload finishes is what observers see.
				load();
				return null;
			}
		}).filter(new Func1<Object, Boolean>() {

			@Override
			public Boolean call(Object o) {
				return false;
			}
		}).mergeWith(mGotDataSubject);
	}
	
	private PublishSubject<Object> mGotDataSubject = PublishSubject.create();
	
	private ArrayList<OnlineMapInfo> mMaps = null;
	private boolean mOnlyNonSubscription = false;
	private boolean mLoading = false;

}
