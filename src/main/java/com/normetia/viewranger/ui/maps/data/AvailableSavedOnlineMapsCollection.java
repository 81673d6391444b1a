/*
 * Builds the list of saved online maps offered for selection, sorted by name ignoring case, and
 * tells observers when it changes. Construction starts a load. Logged-out users get the locally
 * saved maps whose layer still has an online map. Logged-in users get the server's list, with each
 * entry swapped for its local saved record when one exists, and fall back to the local list on an
 * empty result or an error. Results arrive on the main thread, and outside change or sync events
 * start a fresh load instead of reaching observers directly.
 */
package com.normetia.viewranger.ui.maps.data;

import android.app.Activity;

import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.SavedOnlineMapsService;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class AvailableSavedOnlineMapsCollection implements ObservableCollection<MapInfo> {
	
	public AvailableSavedOnlineMapsCollection(Activity activity) {
		mActivity = activity;
		setLoading(true);
		updateAvailableSavedOnlineMaps();
	}

	
	/**
	 * onlyFromLayer restricts the logged-in server list to maps on that layer; the logged-out
	 * branch never reads it.
	 */
	public AvailableSavedOnlineMapsCollection(Activity activity, int onlyFromLayer) {
		mOnlyFromLayer = onlyFromLayer;
		mActivity = activity;
		setLoading(true);
		updateAvailableSavedOnlineMaps();
	}

	private void updateAvailableSavedOnlineMaps() {
		if(!UserIdentity.getInstance().isUserLoggedIn()) {
			//Just get all saved
			SavedOnlineMaps.getInstance().getAllSavedOnlineMaps()
			.map(new Func1<List<SavedOnlineMapInfo>, List<MapInfo>>() {
				
				@Override
				public List<MapInfo> call(List<SavedOnlineMapInfo> maps) {
					if(maps == null) {
						return null;
					}
					List<MapInfo> result = new ArrayList<>();
					for(SavedOnlineMapInfo map : maps) {
						// Blocks the mapping thread once per saved map to look up its layer, and
						// drops the map when the lookup yields no online map, so a saved map of a
						// layer no longer listed stays hidden.
						OnlineMapInfo onlineMap = OnlineMaps.getOnlineMap(map.getLayerId()).toBlocking().firstOrDefault(null);
						if(onlineMap != null) {
							result.add(map);
						}
					}
					return result;
				}
			}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<MapInfo>>() {
				
				@Override
				public void onCompleted() {
					setLoading(false);
				}
				
				@Override
				public void onError(Throwable e) {
					UnknownErrorDetailsDialog.show(mActivity, e);
					setLoading(false);
				}
				
				@Override
				public void onNext(List<MapInfo> l) {
					// Clears the flag directly rather than through setLoading so that a load sends
					// a single notification, the one at the end of this method; the later
					// onCompleted call to setLoading(false) then changes nothing.
					mLoading = false;
					mSavedOnlineMaps = new ArrayList<MapInfo>(l);
					Collections.sort(mSavedOnlineMaps, new Comparator<MapInfo>() {

						@Override
						public int compare(MapInfo lhs, MapInfo rhs) {
							return lhs.getName().compareToIgnoreCase(rhs.getName());
						}
					});
					mModificationSubject.onNext(null);
				}
			});
			
			return;
		}
		
		SavedOnlineMapsService.getService().getSavedOnlineMaps(true, true)
		.flatMap(new Func1<List<SavedOnlineMapApiModel>, Observable<MapInfo>>() {

			@Override
			public Observable<MapInfo> call(List<SavedOnlineMapApiModel> models) {
				if(models == null) {
					return Observable.just(null);
				}
				return Observable.from(models).filter(new Func1<SavedOnlineMapApiModel, Boolean>() {

					@Override
					public Boolean call(SavedOnlineMapApiModel map) {
						if(mOnlyFromLayer == null) {
							return true;
						}
						return map.getMap_layer_id() == mOnlyFromLayer;
					}
				}).flatMap(new Func1<SavedOnlineMapApiModel, Observable<MapInfo>>() {

					@Override
					public Observable<MapInfo> call(final SavedOnlineMapApiModel map) {
						// Each server entry becomes its local saved record when one is stored
						// under the same server id; otherwise the API model itself is listed.
						return SavedOnlineMaps.getInstance().getByServerId(map.getId()).map(new Func1<SavedOnlineMapInfo, MapInfo>() {

							@Override
							public MapInfo call(SavedOnlineMapInfo savedOnlineMapInfo) {
								if(savedOnlineMapInfo != null) {
									return savedOnlineMapInfo;
								}
								return map;
							}
						});
					}
				});
			}
		}).toList()
		.flatMap(new Func1 <List<MapInfo>, Observable<List<MapInfo>>>() {
			@Override
			public Observable<List<MapInfo>> call(List<MapInfo> maps) {
				// An empty or missing server result falls back to every locally saved map, without
				// the layer filter.
				if(maps == null || maps.isEmpty()) {
					return (Observable)SavedOnlineMaps.getInstance().getAllSavedOnlineMaps();
				}
				return Observable.just(maps);	
			}
		})
		.onErrorResumeNext(new Func1 <Throwable, Observable<? extends List<MapInfo>>>() {
			@Override
			public Observable<? extends List<MapInfo>> call(Throwable throwable) {
				return (Observable)SavedOnlineMaps.getInstance().getAllSavedOnlineMaps();
			}
		})
		.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<MapInfo>>() {
			
			@Override
			public void onCompleted() {
				setLoading(false);
			}
			
			@Override
			public void onError(Throwable e) {
				UnknownErrorDetailsDialog.show(mActivity, e);
				setLoading(false);		
			}
			
			@Override
			public void onNext(List<MapInfo> l) {
				mLoading = false;
				mSavedOnlineMaps = new ArrayList<MapInfo>(l);
				Collections.sort(mSavedOnlineMaps, new Comparator<MapInfo>() {

					@Override
					public int compare(MapInfo lhs, MapInfo rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				});
				mModificationSubject.onNext(null);
			}
		});
	}
	
	
	
	public int size() {
		// Zero until the first load has delivered, so callers bounded by size() never call get()
		// on the still-null list.
		if(mSavedOnlineMaps == null) {
			return 0;
		}
		return mSavedOnlineMaps.size();
	}

	
	public MapInfo get(int position) {
		return mSavedOnlineMaps.get(position);
	}

	
	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Notifies only on an actual change, so repeated calls with the same value stay silent.
	 */
	public void setLoading(boolean loading) {
		if(mLoading != loading) {
			mLoading = loading;
			mModificationSubject.onNext(null);
		}
	}
	
	@Override
	public Observable<Object> getModificationObservable() {
		return mModificationSubject.mergeWith(
				SavedOnlineMaps.getInstance().getModifiedObservable().cast(Object.class)
				.mergeWith(SyncManager.getSyncFinishedObservable(1).cast(Object.class))
				.filter(new Func1<Object, Boolean>() {

					@Override
					public Boolean call(Object o) {
						// Events from saved-map changes or a finished sync only start a reload and
						// are then dropped; observers hear of it through mModificationSubject once
						// the reload delivers. Each subscriber subscribes to these sources
						// separately, so each one triggers its own reload.
						updateAvailableSavedOnlineMaps();
						return false;
					}
				})
				);
	}
	
	PublishSubject<Object> mModificationSubject = PublishSubject.create();
	
	ArrayList<MapInfo> mSavedOnlineMaps = null;
	
	Integer mOnlyFromLayer = null;
	
	private boolean mLoading = false;
	
	
	Activity mActivity;
}
