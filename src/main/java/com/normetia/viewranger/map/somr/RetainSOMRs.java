/*
 * Keeps a local SQLite table of saved online map areas that the server asks to watch, marks those
 * the user views while offline as retained with a timestamp, and reports them to the server once
 * back online. updateWatchListFromNetwork refreshes the table: it fetches the watched ids, deletes
 * rows for other ids, then loads each map's info and stores it unless already retained.
 * onMapAreaViewed is called for each viewed area. Offline, it flags overlapping unretained rows
 * for that layer; online, with the pending flag set, it starts an upload. The upload posts the
 * retained rows and deletes them once the server answers, while failures go to an error cache that
 * blocks non-forced retries. Database work is moved onto VRSchedulers.database(), and the open
 * helper is created lazily on first access.
 */
package com.normetia.viewranger.map.somr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.util.Pair;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.api.RetainSOMRService;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ErrorCache;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.annotation.Index;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * List of Retain SOMRs along with information which are downloaded in areas you go through offline and you want to retain them
 */
public class RetainSOMRs {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static RetainSOMRs sInstance;

    /**
     * Created on first use in getDatabase with the application context.
     */
    private DatabaseOpenHelper mDatabaseOpenHelper = null;

    /**
     * Records upload failures under the key "upload"; non-forced upload attempts return early
     * while isError reports that key.
     */
    private ErrorCache mErrorCache = new ErrorCache(10, true, 600000); // 10 minutes

    /**
     * Starts true, so the first connected onMapAreaViewed triggers an upload. It is set again
     * after offline retains and cleared only when an upload completes.
     */
    private boolean mSomethingGotRetainedWhileOffline = true;

	
	public static RetainSOMRs getInstance() {
		if(sInstance == null) {
			sInstance = new RetainSOMRs();
		}
		return sInstance;
	}
	
	/**
	 * Fetches the watch list and, on the database scheduler, reconciles the table with it. It
	 * emits each row written, plus null for ids that are already retained or have no local map
	 * info. Errors are printed and still passed to the subscriber.
	 */
	public Observable<DBRetainSOMR> updateWatchListFromNetwork() {
		return RetainSOMRService.getInstance().getListOfSOMRsToWatch()
                .observeOn(VRSchedulers.database())
                .flatMap(new Func1<RetainSOMRService.RetainSOMRApiModel, Observable<DBRetainSOMR>>() {
                    @Override
                    public Observable<DBRetainSOMR> call(RetainSOMRService.RetainSOMRApiModel retainSOMRApiModel) {
                        ArrayList<Long> ids;
                        // A missing list is treated as empty, which makes removeAllFromDatabase
                        // delete every row.
                        ArrayList<RetainSOMRService.RetainSOMRItemApiModel> retain_saved_online_maps = retainSOMRApiModel._embedded.retain_saved_online_maps;
                        if (retain_saved_online_maps != null)
                            ids = new ArrayList<Long>(retain_saved_online_maps.size());
                        else
                            ids = new ArrayList<Long>(0);

                        if (retain_saved_online_maps != null)
                            for (RetainSOMRService.RetainSOMRItemApiModel m : retain_saved_online_maps)
                                ids.add(m.area_id);
                        // Deleting first keeps rows for ids still on the list, together with their
                        // retained flags, so saveToDatabase can then skip the retained ones.
                        removeAllFromDatabase(ids);
                        return loadSOMRDataAndSaveToDatabase(ids);
                    }
                })
                .map(new Func1<DBRetainSOMR, DBRetainSOMR>() {
                    @Override
                    public DBRetainSOMR call(DBRetainSOMR somr) {
                        return somr;
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
	}
	
	/**
	 * Returns null when the row exists with retained=1, so its timestamp is left alone. Otherwise
	 * it writes a fresh record whose retained flag starts at 0 and returns it.
	 */
	private DBRetainSOMR saveToDatabase(SavedOnlineMapInfo soui) {
		// Check if such item has been previously retained or not - in order to avoid resetting the flag again (thereby resetting the expiry timer)
		DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(getDatabase()).query(DBRetainSOMR.class);
		query.withSelection("serverId=?", ""+soui.getServerId());
		DBRetainSOMR existingItem = (DBRetainSOMR) query.get();
		
		if(existingItem!=null && existingItem.retained==1) {
			// Do nothing.
			return null;
		} else {
			DBRetainSOMR r = new DBRetainSOMR(soui);
			CupboardFactory.cupboard().withDatabase(getDatabase()).put(r);
			return r;
		}
	}
	
	/**
	 * An empty list deletes all rows. For ids [3, 7] the selection becomes "serverId NOT IN
	 * (3,7)"; the ids are longs, so they are appended directly instead of bound as arguments.
	 */
	private void removeAllFromDatabase(List<Long> validIds) {
		if(validIds.isEmpty()) {
			CupboardFactory.cupboard().withDatabase(getDatabase()).delete(DBRetainSOMR.class, null, new String[0]);
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("serverId NOT IN (");
			
			boolean first=true;
			for (long serverId : validIds) {
				if(!first) {
					builder.append(",");
				}
				builder.append(serverId);
				first=false;
			}
			
			builder.append(")");
			
			CupboardFactory.cupboard().withDatabase(getDatabase()).delete(DBRetainSOMR.class, builder.toString(), new String[0]);
		}
	}
	
	/**
	 * Deletes only the listed ids, building "serverId IN (...)" the same way. The upload path uses
	 * it to drop rows the server has acknowledged.
	 */
	private void removeFromDatabase(List<Long> validIds) {
		StringBuilder builder = new StringBuilder();
		builder.append("serverId IN (");
		
		boolean first=true;
		for (long serverId : validIds) {
			if(!first) {
				builder.append(",");
			}
			builder.append(serverId);
			first=false;
		}
		
		builder.append(")");
		
		CupboardFactory.cupboard().withDatabase(getDatabase()).delete(DBRetainSOMR.class, builder.toString(), new String[0]);
	}
	
	/**
	 * Each id is looked up as a decimal string through SavedOnlineMaps; flatMap may emit results
	 * in a different order than the ids. Writes then move to the database scheduler, and missing
	 * infos map to null.
	 */
	private Observable<DBRetainSOMR> loadSOMRDataAndSaveToDatabase(List<Long> ids) {
        // load SOMR data for each id and save it into database
        return Observable.from(ids)
                .flatMap(new Func1<Long, Observable<SavedOnlineMapInfo>>() {
                    @Override
                    public Observable<SavedOnlineMapInfo> call(Long aLong) {
                        return SavedOnlineMaps.getInstance().getByServerId(""+aLong);
                    }
                })
                .observeOn(VRSchedulers.database())
                .map(new Func1<SavedOnlineMapInfo, DBRetainSOMR>() {
                    @Override
                    public DBRetainSOMR call(SavedOnlineMapInfo soui) {
                        if(soui!=null) {
                            return saveToDatabase(soui);
                        } else {
                            return null;
                        }
                    }
                });
	}

    /**
     * Every query and write in this class goes through here, so the helper and its tables exist
     * before any Cupboard call.
     */
    private SQLiteDatabase getDatabase() {
        if(mDatabaseOpenHelper == null) {
            mDatabaseOpenHelper = new DatabaseOpenHelper(VRApplication.getAppContext());
        }
        return mDatabaseOpenHelper.getWritableDatabase();
    }

    /**
     * Called when an area of a layer is viewed. Connectivity is read once at the start, so at most
     * one of the two branches runs for a call.
     */
    public void onMapAreaViewed(final int layerId, final VRCoordinateRect areaRect) {
        boolean connected = MiscUtils.isNetworkConnected();
        if(!connected) {
            // Retain anything which touches this area, if it's in the list of retainable items
            queryDatabaseForRetainingSOMRs(layerId, areaRect)
                    .observeOn(VRSchedulers.database())
                    .subscribe(new Action1<List<Long>>() {
                        @Override
                        public void call(List<Long> serverIds) {
                            // Each matching row is flagged individually on the database scheduler,
                            // and the pending flag is raised only when something matched.
                            if(!serverIds.isEmpty()) {
                                Iterator<Long> it = serverIds.iterator();
                                while(it.hasNext()) {
                                    long serverId = it.next();
                                    retainSOMRBlocking(serverId);
                                }
                                mSomethingGotRetainedWhileOffline = true;

                            }
                        }
                    });
        }

        // Also runs when the flag is still set from a failed or unfinished upload, so later
        // connected views retry it, subject to the error cache.
        if(connected && mSomethingGotRetainedWhileOffline) {
            tryToUploadRetainedIdsToServer(false);
        }

    }

    /**
     * Marks one row retained with the current time in milliseconds; the match compares against
     * serverId stored as text.
     */
    private void retainSOMRBlocking(long serverId) {
        ContentValues values = new ContentValues();
        values.put("retained", 1);
        values.put("retainedTimestamp", System.currentTimeMillis());
        CupboardFactory.cupboard().withDatabase(getDatabase()).update(DBRetainSOMR.class, values, "serverId=?", ""+serverId);

    }

    /**
     * Wraps the blocking query so it runs on the database scheduler and emits a single list.
     */
    private Observable<List<Long>> queryDatabaseForRetainingSOMRs(final int layerId, final VRCoordinateRect bounds) {
        return Observable.create(new Observable.OnSubscribe<List<Long>>() {
            @Override
            public void call(Subscriber<? super List<Long>> subscriber) {
                subscriber.onNext(queryDatabaseForRetainingSOMRsBlocking(layerId, bounds));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * A row is kept unless its rectangle lies wholly east, west, north or south of the area. For
     * an area spanning longitudes 1 to 2, a row with westLon 2.5 fails the first test and is
     * excluded, while a row spanning 1.5 to 3 overlaps and is returned. The area's southern edge
     * is taken from its south-east corner.
     */
    private List<Long> queryDatabaseForRetainingSOMRsBlocking(int layerId, VRCoordinateRect bounds) {
        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(getDatabase()).query(DBRetainSOMR.class);
        // Items not yet retained whose bounds overlap the given area
        query.withSelection("layerId=? AND retained=0 AND NOT (westLon>? OR eastLon<? OR southLat>? OR northLat<?)", "" + layerId, "" + bounds.getNorthEast().getLongitude(), "" + bounds.getSouthWest().getLongitude(), "" + bounds.getNorthEast().getLatitude(), "" + bounds.getSouthEast().getLatitude());
        List<DBRetainSOMR> items = query.list();
        if (items == null) {
            return null;
        } else {
            List<Long> serverIds = new ArrayList<>(items.size());
            for (DBRetainSOMR item : items) {
                // serverId is stored as text and parsed here; a non-numeric value throws
                // NumberFormatException.
                long serverId = Long.parseLong(item.serverId);
                serverIds.add(serverId);
            }
            return serverIds;
        }
    }

    /**
     * Returns (serverId, retainedTimestamp) pairs for retained rows. The projection order fixes
     * the cursor columns read below at indices 0 and 1.
     */
    private List<Pair<Long, Long>> getListOfRetainedSOMRsAndTimestampsBlocking() {
        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(getDatabase()).query(DBRetainSOMR.class);
        query.withProjection("serverId","retainedTimestamp");
        query.withSelection("retained=1");
        Cursor cursor = null;
        cursor = query.getCursor();
        List<Pair<Long,Long>> serverIdsAndTimestamps = new ArrayList<Pair<Long, Long>>(cursor.getCount());
        // On an empty cursor isAfterLast is already true after moveToFirst, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            long serverId = cursor.getLong(0);
            long retainedTimestamp = cursor.getLong(1);
            serverIdsAndTimestamps.add(new Pair(serverId,retainedTimestamp));
            cursor.moveToNext();
        }
        return serverIdsAndTimestamps;
    }

    /**
     * Runs the blocking read on the database scheduler and emits its list once.
     */
    private Observable<List<Pair<Long,Long>>> getListOfRetainedSOMRsAndTimestamps() {
        return Observable.create(new Observable.OnSubscribe<List<Pair<Long,Long>>>() {
            @Override
            public void call(Subscriber<? super List<Pair<Long,Long>>> subscriber) {
                subscriber.onNext(getListOfRetainedSOMRsAndTimestampsBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Posts retained rows to the server. force skips the error-cache check; without it, a recent
     * failure makes this a no-op.
     */
    public void tryToUploadRetainedIdsToServer(boolean force) {
        if(!force && mErrorCache.isError("upload")) {
            return;
        }

        // Captures exactly the ids that were sent, so success deletes only those rows and not any
        // retained while the request was in flight.
        final List<Long> toDelete = new ArrayList<Long>();
        getListOfRetainedSOMRsAndTimestamps()
                .flatMap(new Func1<List<Pair<Long, Long>>, Observable<RetainSOMRService.PostRetainSOMRApiModel>>() {
                    @Override
                    public Observable<RetainSOMRService.PostRetainSOMRApiModel> call(List<Pair<Long, Long>> longLongList) {
                        if (longLongList != null && !longLongList.isEmpty()) {
                            for (Pair<Long, Long> s : longLongList)
                                toDelete.add(s.first);
                            return RetainSOMRService.getInstance().retainSOMRs(longLongList);
                        } else {
                            // Completing without an item still reaches onCompleted, which clears
                            // the pending flag when nothing is retained.
                            return Observable.empty();
                        }
                    }
                })
                .subscribe(new Action1<RetainSOMRService.PostRetainSOMRApiModel>() {
                    @Override
                    public void call(RetainSOMRService.PostRetainSOMRApiModel postRetainSOMRApiModel) {
                        // Only a non-null response removes the sent rows; otherwise they stay
                        // retained for the next attempt.
                        if (postRetainSOMRApiModel != null) {
                            removeFromDatabase(toDelete);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure onCompleted is not called, so the pending flag stays set, and
                        // this entry holds off non-forced retries.
                        mErrorCache.put("upload");
                        throwable.printStackTrace();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Reached after a successful post or an empty list.
                        mSomethingGotRetainedWhileOffline = false;
                    }
                });
    }
	


	/**
	 * A simple record of retainable items and when they were retained.
	 */
	public static class DBRetainSOMR {
		/**
		 * Excluded from the columns and reused as the database version, so raising it triggers
		 * onUpgrade.
		 */
		@Ignore
        public static int version = 6;
        /**
         * Set from the saved map's local id in the constructor below, so a stored row shares that
         * id.
         */
        protected Long _id = null;
        /**
         * Unique per server map. The lookups, updates and deletes in this class all select by this
         * column.
         */
        @Column("serverId")
        @Index(unique=true)
        public String serverId;

        @Column("layerId")
        private int layerId;
		
		// Bounds of the layer
		@Column("eastLon")
		private Double eastLon;
		@Column("westLon")
		private Double westLon;
		@Column("northLat")
		private Double northLat;
		@Column("southLat")
		private Double southLat;
		
		@Column("name")
		private String name;
		
		// Retained flag - when this gets set to one with the current timestamp, the timestamp gets sent to the server, when the server returns success, the record is removed
        @Column("retained")
        private int retained=0;
        @Column("retainedTimestamp")
        private long retainedTimestamp = 0;

		public DBRetainSOMR() {
			
		}
		
		/**
		 * Copies identity, layer, bounds and name from the saved map; retained and
		 * retainedTimestamp keep their defaults of 0 and 0.
		 */
		public DBRetainSOMR(SavedOnlineMapInfo soui) {
			this._id = Long.parseLong(soui.getId());
			this.serverId = soui.getServerId();
			this.layerId = soui.getLayerId();
			VRCoordinateRect bounds = soui.getBounds();
			this.eastLon = bounds.getEastLongitude();
			this.westLon = bounds.getWestLongitude();
			this.northLat = bounds.getNorthLatitude();
			this.southLat = bounds.getSouthLatitude();
			this.name = soui.getName();
		}
    }

    /**
     * Opens retainsomrs.db and lets Cupboard create or upgrade the DBRetainSOMR table.
     */
    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = DBRetainSOMR.version;

        static {
            // Registers the entity with the global Cupboard when this class loads, before its
            // first instance is made in getDatabase.
            CupboardFactory.cupboard().register(DBRetainSOMR.class);
        }

        public DatabaseOpenHelper(Context context) {
            super(context, "retainsomrs.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The builder starts from the global registrations and turns on annotation handling,
            // so @Column, @Index and @Ignore shape the created table.
            final CupboardBuilder builder = new CupboardBuilder(CupboardFactory.cupboard());
            builder.useAnnotations();
            Cupboard cupboard = builder.build();
            cupboard.withDatabase(sqLiteDatabase).createTables();
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Raising DBRetainSOMR.version routes here, and upgradeTables updates the globally
            // registered table in place.
            CupboardFactory.cupboard().withDatabase(sqLiteDatabase).upgradeTables();
        }

    }
	
}
