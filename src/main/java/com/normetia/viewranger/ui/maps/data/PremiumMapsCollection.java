/*
 * Turns the premium map tree into a flat list of rows for one category level. The rows are folders
 * for subcategories, or the maps themselves when the level holds few maps, plus the level's own
 * maps and tile sets; device-only mode keeps only entries stored on the device. The constructor
 * requests the tree on the main thread. Once it arrives, the rows are rebuilt when observers are
 * subscribed, and rebuilt again whenever the tree below this level changes. Observers receive a
 * null event after each rebuild or loading change, then read size() and get().
 */
package com.normetia.viewranger.ui.maps.data;

import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel.AvailableMapInfo;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel.CategoryItem;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel.MapTilesInfo;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel.MapZipEntry;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class PremiumMapsCollection implements ObservableCollection {
	public PremiumMapsCollection(Integer categoryId, boolean isLibraryList) {
		mModels = new ArrayList<ObservableModel>();
		mDeviceOnly = isLibraryList;
		mCategoryId = categoryId;
		mModificationSubject = PublishSubject.create();
		// Subscribing rebuilds the rows from an already loaded tree, which covers a tree that
		// arrived while nobody was subscribed; unsubscribing cancels the watch on the tree's
		// changes.
		mModificationObservable = mModificationSubject.doOnSubscribe(new Action0() {
			
			@Override
			public void call() {
				if(mMapTree != null) {
					update(true);
				}
			}
		}).doOnUnsubscribe(new Action0() {
			
			@Override
			public void call() {
				if(mSubscription != null) {
					mSubscription.unsubscribe();
					mSubscription = null;
				}
			}
		});
					
		mLoading = true;
		// Emitted before anyone can subscribe, so the PublishSubject delivers it to no one.
		mModificationSubject.onNext(null);
		
		MapTreeProvider.getInstance().get(false).observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Subscriber<PremiumMapApiModel>() {

			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				mLoading = false;
				mModificationSubject.onNext(null);
			}

			@Override
			public void onNext(PremiumMapApiModel map) {
				gotMapTree(map);
			}
			
		});
		
	}
	
	/**
	 * Watch on change events of the tree below this level; serializeToCollection cancels and
	 * replaces it on each rebuild.
	 */
	Subscription mSubscription = null;
	
	private void gotMapTree(PremiumMapApiModel mapTree) {
		mMapTree = mapTree;
		update(false);
	}
	
	private void update(boolean isUpdate) {
		mLoading = false;
		// With no observers and no forced update, serializeToCollection returns false without
		// touching the rows, and only the loading change is announced.
		if(!serializeToCollection(isUpdate)) {
			mModificationSubject.onNext(null);
		}
	}

	@Override
	public int size() {
		if(mModels == null) {
			return 0;
		}
		return mModels.size();
	}

	@Override
	public ObservableModel get(int position) {
		if(mModels == null) {
			return null;
		}
		return mModels.get(position);
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}
	
	@Override
	public Observable<Object> getModificationObservable() {		
		return mModificationObservable;
	}
	
	/**
	 * Row for a subcategory, carrying the id needed to open it and its map count; its modification
	 * observable is null, so it sends no change events.
	 */
	public static class FolderModel implements ObservableModel {
		public FolderModel(int categoryId, String title, boolean localMaps, int mapCount) {
			mCategoryId = categoryId;
			mDeviceOnly = localMaps;
			mTitle = title;
			mCount = mapCount;
		}
		
		public int getId() {
			return mCategoryId;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public boolean getDeviceOnly() {
			return mDeviceOnly;
		}
		
		public int getCount() {
			return mCount;
		}
		
		private int mCategoryId;
		private boolean mDeviceOnly;
		private String mTitle;
		private int mCount;
		
		@Override
		public Observable<Object> getModificationObservable() {
			return null;
		}
	}
	
	private boolean serializeToCollection(boolean isUpdate) {	
		if(mSubscription != null) {
			mSubscription.unsubscribe();
		}
		mSubscription = null;
		
		// Skips the rebuild when nothing is observing and the call is not forced; the change watch
		// is already cancelled above, and the next subscription rebuilds through update(true).
		if(!isUpdate && !mModificationSubject.hasObservers()) {
			return false;
		}
		
		ArrayList<ObservableModel> outModels = new ArrayList<ObservableModel>();
		Observable<Object> childObservable = null;
		if(mMapTree != null) {
			List<PremiumMapApiModel.AvailableMapInfo> maps;
			List<MapTilesInfo> mapTiles;
			ArrayList<CategoryItem> categories = null;
			boolean canCheckChildrenCount = false;
			// A null category id means the root, where only top-level categories are listed; an id
			// not found in the tree yields no rows.
			if(mCategoryId == null) {
				//Root
				categories = mMapTree.getCategories();
				maps = null;
				mapTiles = null;
				childObservable = mMapTree.getModificationObservableRecursively();
				canCheckChildrenCount = true;
			} else {
				CategoryItem selectedCategory = mMapTree.findSubCategory(mCategoryId);
				if(selectedCategory != null) {
					categories = selectedCategory.getSubCategories();
					maps = selectedCategory.getMaps();
					mapTiles = selectedCategory.getMapTiles();
					childObservable = selectedCategory.getModificationObservableRecursively();
					canCheckChildrenCount = true;
				} else {
					canCheckChildrenCount = false;
					maps = null;
					mapTiles = null;
				}
			}
			
			if(canCheckChildrenCount) {
				List<CategoryItem> outCategories = null;
				if(categories != null) {
					// Categories are copied under their own lock and then sorted by title,
					// case-sensitively.
					synchronized(categories) {
						outCategories = new ArrayList<CategoryItem>(categories);
					}
					Collections.sort(outCategories, new Comparator<CategoryItem>() {

						@Override
						public int compare(CategoryItem lhs, CategoryItem rhs) {
							return lhs.getTitle().compareTo(rhs.getTitle());
						}
					});
				}
				int allMapCount = getCount(categories, mDeviceOnly, true, true);
				// Fewer than 8 maps across all listed categories are shown directly instead of as
				// folders: categories holding 3 and 4 maps give 7 map rows, while 3 and 5 give 8
				// and so two folder rows.
				if(allMapCount < 8) {
					//Just add the maps
					if(outCategories != null) {
						ArrayList<AvailableMapInfo> outMaps = new ArrayList<>(allMapCount);
						synchronized (outCategories) {
							for (CategoryItem category : outCategories) {
								category.getMapsRecursively(outMaps);
							}
						}
						for (AvailableMapInfo map : outMaps) {
							addMap(map, outModels);
						}
					}
					
					if(outCategories != null) {
						synchronized (outCategories) {
							for (CategoryItem category : outCategories) {
								// Only each category's own tile sets are added here, not those of
								// deeper subcategories.
								List<MapTilesInfo> childMapTiles = category.getMapTiles();
								if(childMapTiles != null) {
									for (MapTilesInfo info : childMapTiles) {
										if(mDeviceOnly == false || info.hasLocalFilenames()) {
											outModels.add(info);
										}
									}
								}
							}
						}
					}
				} else {
					synchronized (outCategories) {
						for(CategoryItem category : outCategories) {
							int categoryMapCount = category.getCount(true, mDeviceOnly, true, true);
							// In device-only mode a folder is listed only when it holds at least
							// one local map; the count is stored in the FolderModel.
							if(mDeviceOnly == false || categoryMapCount > 0) {
								outModels.add(new FolderModel(category.getCategoryId(), category.getTitle(), mDeviceOnly, categoryMapCount));
							}
						}
					}
				}
			}
			
			if(maps != null) {
				synchronized (maps) {
					for(AvailableMapInfo map: maps) {
						addMap(map, outModels);
					}
				}
			}
			
			if(mapTiles != null) {
				synchronized (mapTiles) {
					for(MapTilesInfo tiles: mapTiles) {
						if(mDeviceOnly == false || tiles.hasLocalFilenames()) {
							outModels.add(tiles);
						}
					}
					
				}
			}
		}
		
		// The rows are swapped only after the new list is complete.
		mModels.clear();
		mModels.addAll(outModels);
		
		// Changes anywhere below this level, and in device-only mode changes in local matching,
		// are debounced for 500 ms and then rebuild the rows on the main thread.
		if(childObservable != null) {
			if(mDeviceOnly) {
				mSubscription = childObservable
						.mergeWith(MapTreeProvider.getInstance().getLocalMatchingChangedObservable())
						.debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
						
						@Override
						public void call(Object notSpecified) {
								serializeToCollection(false);
							}
						});
			} else {
				mSubscription = childObservable.debounce(500, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
						
						@Override
						public void call(Object notSpecified) {
								serializeToCollection(false);
						}
					});
			}
		}
		
			
		mModificationSubject.onNext(null);
		return true;
	}
 
	private void addMap(AvailableMapInfo map, ArrayList<ObservableModel> models) {
		if(map == null) {
			return;
		}
		
		// A zip with a single entry is listed as the map itself, while with several entries each
		// entry becomes its own row. In device-only mode a row needs a local file name, and a
		// non-zip map also qualifies when it has locally stored multipart child maps.
		if(map.hasLocallyStoredZipEntries()) { //ZIP file
			if(map.zipContent.size() == 1) {
				if(mDeviceOnly == false || map.zipContent.get(0).getLocalFileName() != null) {
					models.add(map);
				}
			}
			else {
				//Several entries, add each one
				for(MapZipEntry entry : map.zipContent) {
					if(mDeviceOnly == false || entry.getLocalFileName() != null) {
						models.add(entry);
					}
				}
			}
		}
		else { //Non-zip
			if(mDeviceOnly == false || map.getLocalFileName() != null || map.hasLocallyStoredMultipartChildMaps()) {
				models.add(map);
			}
		}
	}
	
	/**
	 * Sums the counts of the given categories under their lock; a null list gives 0.
	 */
	private int getCount(List<CategoryItem> items, boolean localOnly, boolean includePremium, boolean includeConverted) {
		int count = 0;
		if(items != null) {
			synchronized (items) {
				for(CategoryItem item : items) {
					count += item.getCount(true, localOnly, includePremium, includeConverted);
				}
			}
		}
		return count;
	}
	
	PremiumMapApiModel mMapTree;

	private ArrayList<ObservableModel> mModels;
	private boolean mDeviceOnly;
	private PublishSubject<Object> mModificationSubject;
	private Observable<Object> mModificationObservable;
	private Integer mCategoryId;
	
	private boolean mLoading = false;
}
