/*
 * Keeps the saved online maps in a local SQLite database through Cupboard and hands them out as Rx
 * observables, most of which run their queries on the database scheduler. Reads go through
 * searchForDbItems, which streams raw rows, and searchForItems, which pairs each row with its
 * online map from OnlineMaps and turns it into a SavedOnlineMapInfo. A weak cache keyed by
 * instance lets repeated lookups by local id or server id return the same object, so every holder
 * sees edits made to one instance. Saves and deletes write the row, update the cache, and push a
 * change flag to listeners of getModifiedObservable.
 */
package com.normetia.viewranger.map_new.mapinfo;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.util.Pair;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo.DBSavedOnlineMapInfo;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.sync.SynchronizableInfo;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.DatabaseCompartment.QueryBuilder;
import nl.qbusict.cupboard.QueryResultIterable;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Accesses the database of saved online maps 
 * */
public class SavedOnlineMaps {
	/**
	 * Single shared store, created on the first getInstance call; save also reaches the database
	 * through it.
	 */
	private static SavedOnlineMaps sInstance;
	private DatabaseOpenHelper mDatabaseOpenHelper = null; // lazy loaded when
															// database is
															// needed
	// Cache of loaded maps so the same instance is returned for a given id
	private WeakHashMap<SavedOnlineMapInfo, Long> mCachedMaps = new WeakHashMap<SavedOnlineMapInfo, Long>();
	/**
	 * Emits true when a new map is first saved and false after each delete attempt, whether or not
	 * a row was removed; it never completes.
	 */
	private PublishSubject<Boolean> mCollectionChangedSubject = PublishSubject
			.create();

	public static SavedOnlineMaps getInstance() {
		if (sInstance == null)
			sInstance = new SavedOnlineMaps();
		return sInstance;
	}

	/**
	 * Bit of a convenience method for when you want to know something about all
	 * currently saved maps rather than loading them and searching through them
	 * 
	 * @return An array of the ids of all the saved online maps
	 */
	public Observable<TLongArrayList> getIdsOfAllSavedOnlineMaps() {
		// The query runs on the database scheduler when subscribed, reads only the _id column, and
		// the cursor is closed in finally whether the read succeeds or throws.
		return Observable.create(new OnSubscribe<TLongArrayList>() {

			@Override
			public void call(Subscriber<? super TLongArrayList> subscriber) {
				Cursor listCursor = null;
				try {
					listCursor = getDatabase().query(
							cupboard().getTable(
									SavedOnlineMapInfo.DBSavedOnlineMapInfo.class),
							new String[] { "_id" }, /* columns */
							null, /* where */
							null, /* wherevalues */
							null, /* groupby */
							null, /* having */
							null, /* order by */
							null /* limit */);
					// A null cursor emits no list, and the observable only completes.
					if (listCursor != null) {
						TLongArrayList ids = new TLongArrayList(
								listCursor.getCount());
						// With an empty table moveToFirst leaves the cursor after the last row, so
						// the loop is skipped and an empty list is emitted.
						listCursor.moveToFirst();
						while (!listCursor.isAfterLast()) {
							long id = listCursor.getLong(0);
							ids.add(id);
							listCursor.moveToNext();
						}
						subscriber.onNext(ids);
					}
				} catch (Exception e) {
					subscriber.onError(e);
				} finally {
					if (listCursor != null)
						listCursor.close();
				}
				subscriber.onCompleted();
			}

		}).subscribeOn(VRSchedulers.database());
	}

	public Observable<Boolean> hasSavedOnlineMaps() {
		return getIdsOfAllSavedOnlineMaps().map(
				new Func1<TLongArrayList, Boolean>() {

					@Override
					public Boolean call(TLongArrayList t) {
						// A null or empty id list gives false, so an empty table reports no saved
						// maps.
						if (t == null || t.isEmpty())
							return Boolean.FALSE;
						return Boolean.TRUE;
					}
				});
	}

	/**
	 * Get all saved online maps
	 * 
	 * @return List of all saved online maps
	 */
	public Observable<List<SavedOnlineMapInfo>> getAllSavedOnlineMaps() {
		// A null where skips the selection, so the placeholder array is ignored and every row
		// whose online map resolves is collected into one list.
		return searchForItems(null, new String[] { null }).toList().subscribeOn(
				VRSchedulers.database());
	}

	/**
	 * Get all saved online maps that are based on the specific online map
	 * 
	 * @param serverOnlineMapLayerId
	 *            layer id of the online map
	 * @return List of SavedOnlineMapInfos based on the online map with the
	 *         supplied layer id
	 */
	public Observable<List<SavedOnlineMapInfo>> getAllSavedOnlineMapsForOnlineMap(
			final int serverOnlineMapLayerId) {
		// The layer id is turned into a string to fill the ? placeholder, e.g. layer 12 becomes
		// "12".
		return searchForItems("mapLayerId = ?", serverOnlineMapLayerId + "")
				.filter(new Func1<SavedOnlineMapInfo, Boolean>() {
					@Override
					public Boolean call(SavedOnlineMapInfo map) {
						if (map == null)
							return Boolean.FALSE;
						return Boolean.TRUE;
					}
				}).toList();
	}

	/**
	 * Unlike most reads here this one has no subscribeOn, so the query runs on whichever thread
	 * subscribes.
	 */
	public Observable<Collection<SynchronizableInfo>> getMapsNeedSyncToServer() {
		return Observable
				.create(new OnSubscribe<Collection<SynchronizableInfo>>() {
					@Override
					public void call(
							Subscriber<? super Collection<SynchronizableInfo>> observer) {
						DatabaseCompartment cc = cupboard().withDatabase(
								getDatabase());
						QueryBuilder<SavedOnlineMapInfo.DBSavedOnlineMapInfo> queryBuilder = cc
								.query(SavedOnlineMapInfo.DBSavedOnlineMapInfo.class);
						// Only rows flagged as locally modified, stored as 1, are reported for
						// upload.
						queryBuilder
								.withSelection("syncLocallyModified=?", "1");

						QueryResultIterable<SavedOnlineMapInfo.DBSavedOnlineMapInfo> iterable = queryBuilder
								.query();
						ArrayList<SynchronizableInfo> result = new ArrayList<SynchronizableInfo>();
						try {
						for (DBSavedOnlineMapInfo dbMapInfo : iterable) {
							// When the map is already in memory, its server id, id and version are
							// taken from that instance rather than from the row, so the values
							// come from the object callers hold.
							SavedOnlineMapInfo map = getFromCacheById(dbMapInfo._id);
							SynchronizableInfo info;
							if (map != null) {
								info = new SynchronizableInfo();
								info.serverId = map.getServerId();
								info.localId = Long
										.parseLong(map.getId());
								info.version = map
										.getSyncVersionNumber();
							} else {
								info = new SynchronizableInfo();
								info.serverId = dbMapInfo.serverId;
								info.localId = dbMapInfo._id;
								info.version = dbMapInfo.syncVersion;
							}
							result.add(info);
						}
						} finally {
							// The iterable holds a cursor, so it is closed even if building an
							// entry throws.
							iterable.close();
						}

						observer.onNext(result);
						observer.onCompleted();
					}
				});
	}

	/**
	 * Search for maps in the database with the specified where clause
	 * 
	 * @param where
	 *            sql where clause, can be null to get all records
	 * @param whereValues
	 *            values for ? placeholders in the where
	 * @return list of items meeting the where clause
	 */
	private Observable<SavedOnlineMapInfo.DBSavedOnlineMapInfo> searchForDbItems(
			final String where, final String... whereValues) {
		// Rows are emitted one by one as the cursor is walked, then the iterable is closed before
		// completion.
		return Observable
				.create(new OnSubscribe<SavedOnlineMapInfo.DBSavedOnlineMapInfo>() {

					@Override
					public void call(
							Subscriber<? super DBSavedOnlineMapInfo> subscriber) {
						final QueryBuilder<SavedOnlineMapInfo.DBSavedOnlineMapInfo> builder = cupboard()
								.withDatabase(getDatabase()).query(
										SavedOnlineMapInfo.DBSavedOnlineMapInfo.class);
						// With a null where every row is returned and whereValues is not used.
						if (where != null)
							builder.withSelection(where, whereValues);
						final QueryResultIterable<SavedOnlineMapInfo.DBSavedOnlineMapInfo> itr = builder
								.query();
						for (SavedOnlineMapInfo.DBSavedOnlineMapInfo item : itr) {
							subscriber.onNext(item);
						}
						itr.close();
						subscriber.onCompleted();
					}
				}).subscribeOn(VRSchedulers.database());
	}

	/**
	 * Turns each row into a SavedOnlineMapInfo by first fetching the online map for its layer id,
	 * then reusing a cached instance with the same local id or building and caching a new one.
	 * Rows whose online map lookup yields null become null pairs and are dropped by the final
	 * filter, so such saved maps are left out of every result built on this method.
	 */
	private Observable<SavedOnlineMapInfo> searchForItems(final String where,
			final String... whereValues) {
		return searchForDbItems(where, whereValues)
				.flatMap(
						new Func1<SavedOnlineMapInfo.DBSavedOnlineMapInfo, Observable<Pair<SavedOnlineMapInfo.DBSavedOnlineMapInfo, OnlineMapInfo>>>() {
							@Override
							public Observable<Pair<DBSavedOnlineMapInfo, OnlineMapInfo>> call(
									final DBSavedOnlineMapInfo dbMapInfo) {
								if (dbMapInfo == null)
									return Observable.just(null);

								return OnlineMaps
										.getOnlineMap(
												dbMapInfo.getOnlineMapLayerId())
										.map(new Func1<OnlineMapInfo, Pair<SavedOnlineMapInfo.DBSavedOnlineMapInfo, OnlineMapInfo>>() {
											@Override
											public Pair<DBSavedOnlineMapInfo, OnlineMapInfo> call(
													OnlineMapInfo t) {
												if (t == null)
													return null;
												return new Pair<SavedOnlineMapInfo.DBSavedOnlineMapInfo, OnlineMapInfo>(
														dbMapInfo, t);
											}
										});
							}
						})
				.map(new Func1<Pair<DBSavedOnlineMapInfo, OnlineMapInfo>, SavedOnlineMapInfo>() {
					@Override
					public SavedOnlineMapInfo call(
							Pair<DBSavedOnlineMapInfo, OnlineMapInfo> t) {
						if (t == null)
							return null;
						DBSavedOnlineMapInfo dbMapInfo = t.first;
						// Example: for a row with _id 7, a cached instance whose getId() is "7" is
						// returned unchanged; otherwise a new instance is built from the row and
						// the online map and stored in the cache under 7.
						SavedOnlineMapInfo item = getFromCacheById(dbMapInfo._id);
						if (item == null) {
							item = new SavedOnlineMapInfo(t.first, t.second);
							synchronized (mCachedMaps) {
								mCachedMaps.put(item, dbMapInfo._id);
							}
						}
						return item;
					}
				}).filter(new Func1<SavedOnlineMapInfo, Boolean>() {
					@Override
					public Boolean call(SavedOnlineMapInfo t) {
						if (t != null)
							return Boolean.TRUE;
						return Boolean.FALSE;
					}
				});
	}

	/**
	 * Find a SavedOnlineMapInfo by its local id, will return the cached
	 * version if avaliable otherwise it will load it from the database
	 * 
	 * @param id
	 * @return The SavedOnlineMapInfo with this id
	 */
	public Observable<SavedOnlineMapInfo> getById(long id) {
		// The cache is checked when getById is called, not when the result is subscribed, so a hit
		// returns at once without touching the database.
		SavedOnlineMapInfo cacheSavedMap = getFromCacheById(id);
		if (cacheSavedMap != null)
			return Observable.just(cacheSavedMap);
		// firstOrDefault(null) makes a missing row emit null instead of an error; a found map is
		// passed through findCachedInstance so the caller gets the shared instance for that id.
		return searchForItems("_id=?", id + "")
				.firstOrDefault(null)
				.map(new Func1<SavedOnlineMapInfo, SavedOnlineMapInfo>() {
					@Override
					public SavedOnlineMapInfo call(SavedOnlineMapInfo t) {
						if (t != null)
							t = findCachedInstance(t);
						return t;
					}
				});
	}

	/**
	 * Emits null when no row has this server id. It reads the raw row, so unlike getByServerId it
	 * does not need the online map to resolve.
	 */
	public Observable<SynchronizableInfo> getSynchronizableInfoByServerId(
			String serverId) {
		return searchForDbItems("serverId=?", serverId)
				.firstOrDefault(null)
				.map(new Func1<DBSavedOnlineMapInfo, SynchronizableInfo>() {
					@Override
					public SynchronizableInfo call(DBSavedOnlineMapInfo t) {
						if (t == null)
							return null;
						// A cached instance takes precedence over the row's columns, matching
						// getMapsNeedSyncToServer.
						SavedOnlineMapInfo map = getFromCacheById(t._id);
						SynchronizableInfo info;
						if (map != null) {
							info = new SynchronizableInfo();
							info.serverId = map.getServerId();
							info.localId = Long.parseLong(map.getId());
							info.version = map.getSyncVersionNumber();
						} else {
							info = new SynchronizableInfo();
							info.serverId = t.serverId;
							info.localId = t._id;
							info.version = t.syncVersion;
						}
						return info;
					}
				});
	}

	/**
	 * Set all the currently downloaded regions of a given online map to
	 * bitmapsDownloaded false
	 * 
	 * @param mapLayerId
	 *            layer id of the online map
	 */
	public void markAllRegionsOfOnlineMapAsIncomplete(int mapLayerId) {
		// Runs synchronously on the caller's thread and changes every row with this layer id in
		// one update; a layer with no rows changes nothing.
		ContentValues values = new ContentValues();
		values.put("bitmapsDownloaded", 0);
		cupboard().withDatabase(getDatabase()).update(
				SavedOnlineMapInfo.DBSavedOnlineMapInfo.class,
				values,
				"mapLayerId = ?",
				mapLayerId + "");
	}

	/**
	 * Get a map by serverId, if you're going to save the result then use
	 * getById() otherwise correct map won't be updated
	 * 
	 * @param serverId
	 * @return The map with this server id, or null if there is none
	 */
	public Observable<SavedOnlineMapInfo> getByServerId(String serverId) {
		// A null server id yields a single null item without any query.
		if (serverId == null) {
			return Observable.just(null);
		}

		// Check cache first
		SavedOnlineMapInfo cacheSavedMap = getFromCacheByServerId(serverId);
		if (cacheSavedMap != null)
			return Observable.just(cacheSavedMap);

		return searchForItems("serverId=?", serverId)
				.firstOrDefault(null)
				.map(new Func1<SavedOnlineMapInfo, SavedOnlineMapInfo>() {
					@Override
					public SavedOnlineMapInfo call(SavedOnlineMapInfo map) {
						if (map == null)
							return map;
						return findCachedInstance(map);
					}
				});
	}

	/**
	 * Returns the already cached instance with the same local id, or registers this one as the
	 * shared instance. The id string must parse as a long, otherwise NumberFormatException is
	 * thrown.
	 */
	private SavedOnlineMapInfo findCachedInstance(SavedOnlineMapInfo map) {
		long id = Long.parseLong(map.getId());
		SavedOnlineMapInfo cacheSavedMap = getFromCacheById(Long.parseLong(map
				.getId()));
		if (cacheSavedMap != null)
			return cacheSavedMap;
		synchronized (mCachedMaps) {
			mCachedMaps.put(map, id);
		}
		return map;
	}

	private SavedOnlineMapInfo getFromCacheById(long id) {
		String idStr = id + "";
		synchronized (mCachedMaps) {
			// Linear scan over the live keys, comparing the decimal string of the id, e.g. 42
			// matches getId() "42"; entries whose instances are no longer strongly referenced drop
			// out of the WeakHashMap.
			for (SavedOnlineMapInfo map : mCachedMaps.keySet()) {
				if (map.getId().equals(idStr)) {
					return map;
				}
			}
		}
		return null;
	}

	private SavedOnlineMapInfo getFromCacheByServerId(String serverId) {
		synchronized (mCachedMaps) {
			// Only cached maps with a non-null server id can match; the first match found is
			// returned.
			for (SavedOnlineMapInfo map : mCachedMaps.keySet()) {
				if (map.getServerId() != null
						&& map.getServerId().equals(serverId)) {
					return map;
				}
			}
		}
		return null;
	}

	public Observable<Integer> getSavedOnlineMapsCount() {
		return Observable.create(new OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				Cursor listCursor = null;
				try {
					// Counts by opening a cursor over all rows of the table; with no subscribeOn
					// it runs on the subscribing thread.
					listCursor = cupboard()
							.withDatabase(getDatabase())
							.query(SavedOnlineMapInfo.DBSavedOnlineMapInfo.class)
							.getCursor();
					subscriber.onNext(listCursor.getCount());
				} catch (Exception e) {
					subscriber.onError(e);
				} finally {
					if (listCursor != null)
						listCursor.close();
				}
				subscriber.onCompleted();
			}
		});
	}

	public Observable<Boolean> getModifiedObservable() {
		// asObservable hides the subject, so callers can listen but not emit.
		return mCollectionChangedSubject.asObservable();
	}

	private SQLiteDatabase getDatabase() {
		// The helper is created on first use with the application context, and each call asks it
		// for the writable database.
		if (mDatabaseOpenHelper == null)
			mDatabaseOpenHelper = new DatabaseOpenHelper(
					VRApplication.getAppContext());
		return mDatabaseOpenHelper.getWritableDatabase();
	}

	/**
	 * Remove a map from our data store
	 * 
	 * @param map
	 *            the map to remove
	 * @return whether the map was deleted
	 */
	public Observable<Boolean> delete(final SavedOnlineMapInfo map) {
		// cache() makes the delete run once and replays its result to every subscriber, and the
		// subscribe() below starts it straight away, so the row is deleted even if the caller
		// never subscribes.
		final Observable<Boolean> result = Observable.create(new OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					boolean success = cupboard().withDatabase(getDatabase())
							.delete(DBSavedOnlineMapInfo.class,
									Integer.parseInt(map.getId()));
					if (success) {
						synchronized (mCachedMaps) {
							mCachedMaps.remove(map);
						}
					}
					subscriber.onNext(success);
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onNext(false);
				}
				subscriber.onCompleted();
				// The change notice is sent after completion even when nothing was deleted.
				mCollectionChangedSubject.onNext(false);
			}
		}).subscribeOn(VRSchedulers.database()).cache();
		// TODO: Find a better way to surface this error
		result.onErrorReturn(new Func1<Throwable, Boolean>() {
			@Override
			public Boolean call(Throwable t) {
				// This eager subscription prints any error and swallows it as a null item; the
				// returned cached observable still replays the error to its own subscribers.
				t.printStackTrace();
				return null;
			}
		}).subscribe();
		return result;
	}

	public Observable<Boolean> delete(final long mapId) {
		final Observable<Boolean> result = Observable.create(new OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					boolean success = cupboard().withDatabase(getDatabase())
							.delete(DBSavedOnlineMapInfo.class, mapId);
					// Only the id is known here, so the cached instance is looked up by id before
					// removal.
					if (success && mCachedMaps != null) {
						SavedOnlineMapInfo map = getFromCacheById(mapId);
						if (map != null)
							mCachedMaps.remove(map);
					}
					subscriber.onNext(success);
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onNext(false);
				}
				subscriber.onCompleted();
				mCollectionChangedSubject.onNext(false);
			}
		}).subscribeOn(VRSchedulers.database()).cache();
		// TODO: Find a better way to surface this error
		result.onErrorReturn(new Func1<Throwable, Boolean>() {
			@Override
			public Boolean call(Throwable t) {
				t.printStackTrace();
				return null;
			}
		}).subscribe();
		return result;
	}

	public Observable<Boolean> save(final SavedOnlineMapInfo map,
			final boolean syncNow) {
		final Observable<Boolean> result = Observable.create(new OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				// A null _id means the row has never been stored; put then inserts it and returns
				// the new id, otherwise it writes over the existing row.
				boolean isNew = map.dbMapInfo._id == null;
				long newId = cupboard().withDatabase(
						SavedOnlineMaps.getInstance().getDatabase()).put(
						map.dbMapInfo);
				if (isNew) {
					// The new id is written back to the entity so later saves hit the same row,
					// and the instance becomes the cached one for that id; listeners get true only
					// for this first save.
					map.dbMapInfo._id = newId;
					synchronized (mCachedMaps) {
						mCachedMaps.put(map, newId);
					}
					mCollectionChangedSubject.onNext(true);
				}
				// syncNow asks SyncManager to start syncing after the write; the result does not
				// depend on the sync.
				if (syncNow)
					SyncManager.syncModules(1);
				// Always emits true; a failing put surfaces as an error, which the eager
				// subscriber below prints.
				subscriber.onNext(true);
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database()).cache();
		// TODO: Find a better way to surface this error
		result.onErrorReturn(new Func1<Throwable, Boolean>() {
			@Override
			public Boolean call(Throwable t) {
				t.printStackTrace();
				return null;
			}
		}).subscribe();
		return result;
	}

	/**
	 * Opens savedonlinemaps.db; its schema version follows DBSavedOnlineMapInfo.version, so
	 * raising that value makes SQLiteOpenHelper call onUpgrade on an existing database.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		// Schema version is defined by DBSavedOnlineMapInfo
		private static final int DATABASE_VERSION = SavedOnlineMapInfo.DBSavedOnlineMapInfo.version;

		static {
			// The entity is registered with the global Cupboard when the helper class loads,
			// before any table is created or queried through it.
			cupboard().register(SavedOnlineMapInfo.DBSavedOnlineMapInfo.class);
		}

		public DatabaseOpenHelper(Context context) {
			super(context, "savedonlinemaps.db", null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created by a copy of the global Cupboard with annotations enabled, while
			// onUpgrade uses the global instance as it is.
			CupboardBuilder cb = new CupboardBuilder(cupboard());
			cb.useAnnotations();
			Cupboard c = cb.build();
			c.withDatabase(db).createTables();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// upgradeTables brings existing tables in line with the registered entity in one step,
			// whatever the old and new versions are.
			cupboard().withDatabase(db).upgradeTables();
		}
	};
}
