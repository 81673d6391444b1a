/*
 * Keeps a local SQLite queue of TrackPhoto records waiting for upload, stored and queried through
 * Cupboard and keyed by track_poi_id and filename. One lazily created instance holds a lazily
 * opened helper and a lazily built Cupboard. Every public method reaches the data through
 * getDatabase() and getCupboard(), so no setup call is needed first. saveToDatabase pushes each
 * stored photo to a subject that getPhotoAddedObservable exposes. Queries return either lists or
 * open cursors, which callers read row by row with getPhotoFromCursor and must close.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.settings.UserSettings;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public class TrackPhotosUploadDatabase {
    /**
     * Created on the first getInstance call and then returned to every later caller.
     */
    private static TrackPhotosUploadDatabase sInstance;

    private DatabaseOpenHelper mDatabaseOpenHelper = null;
    private Cupboard mCupboard = null;
    /**
     * Being a PublishSubject, it gives subscribers only the photos saved after they subscribe;
     * nothing earlier is replayed.
     */
    private PublishSubject<TrackPhoto> mPhotoAddedSubject = PublishSubject.create();

    public static TrackPhotosUploadDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new TrackPhotosUploadDatabase();
        }
        return sInstance;
    }

    public void saveToDatabase(TrackPhoto trackPhoto) {
        // Gives the photo a UUID before it is written, so the stored row always carries one.
        trackPhoto.createUuidIfMissing();
        SQLiteDatabase db = getDatabase();
        getCupboard().withDatabase(db).put(trackPhoto);
        if (UserSettings.getInstance().isLogActive())
            VRUserLog.msg("TRACKPHOTO", "TrackPhotosUploadDatabase.saveToDatabase() photo " + trackPhoto.filename );
        // Emits only after the write returns, so a subscriber that queries the table at once will
        // find the new row.
        mPhotoAddedSubject.onNext(trackPhoto);
    }

    public void removeFromDatabase(String filename, String trackPoiId) {
         // Any failure while opening the database or deleting is printed and swallowed, so the
         // caller gets no signal about whether a row went away.
         try {
             SQLiteDatabase db = getDatabase();
             // Both the track id and the filename must match, so a photo with the same filename
             // under another track is kept.
             getCupboard().withDatabase(db).delete(TrackPhoto.class, " track_poi_id = ? AND filename = ?", trackPoiId, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<TrackPhoto> loadAllForTrack(int trackPoiId){
        DatabaseCompartment.QueryBuilder queryBuilder = getCupboard().withDatabase(getDatabase()).query(TrackPhoto.class);
        // The int becomes a string selection argument; for example, 42 is passed as "42".
        queryBuilder.withSelection("track_poi_id=?", ""+trackPoiId);
        List<TrackPhoto> result = queryBuilder.list();
        // Returns null as it is, after logging, so callers must handle null as well as an empty
        // list.
        if (result == null) {
            if (UserSettings.getInstance().isLogActive())
                VRUserLog.msg("TRACKPHOTO", "TrackPhotosUploadDatabase.loadAllForTrack() result null, trackPoiId " + trackPoiId);
            return null;
        }
        if (UserSettings.getInstance().isLogActive())
            VRUserLog.msg("TRACKPHOTO", "TrackPhotosUploadDatabase.loadAllForTrack() result " + result.size());
        return result;
    }

    /**
     * A null trackPoiId selects photos of every track except track_poi_id 0, while a given id
     * selects only that track. When filterOutServerErrorOnly is true, rows with a nonzero
     * server_error_count are excluded. COALESCE treats a NULL count as 0, so with counts NULL, 0
     * and 2, the first two rows stay.
     */
    public Cursor getCursorForNeedToUpload(Integer trackPoiId, boolean filterOutServerErrorOnly){
        DatabaseCompartment.QueryBuilder queryBuilder = getCupboard().withDatabase(getDatabase()).query(TrackPhoto.class);
        if (trackPoiId == null) {
            if (filterOutServerErrorOnly) {
                queryBuilder.withSelection("track_poi_id != ? AND COALESCE(server_error_count,0) IS 0", "0");
            } else {
                queryBuilder.withSelection("track_poi_id != ?", "0");
            }
        } else {
            if (filterOutServerErrorOnly) {
                queryBuilder.withSelection("track_poi_id = ? AND COALESCE(server_error_count,0) IS 0", "" + trackPoiId);
            } else {
                queryBuilder.withSelection("track_poi_id = ?", "" + trackPoiId);
            }
        }
        // Photos that failed fewer times come first; in ascending order SQLite puts NULL counts
        // before any number.
        queryBuilder.orderBy("server_error_count ASC");
        // The caller owns the returned cursor and must close it, as countBlocking does.
        return queryBuilder.getCursor();
    }

    public Cursor getCursorForFilenameEndsWith(String filename) {
        DatabaseCompartment.QueryBuilder queryBuilder = getCupboard().withDatabase(getDatabase()).query(TrackPhoto.class);
        // The leading % matches any path that ends with the given string; for example, "a.jpg"
        // matches "/photos/a.jpg".
        queryBuilder.withSelection("filename LIKE ?", "%" + filename);
        return queryBuilder.getCursor();
    }

    public TrackPhoto getPhotoFromCursor(Cursor cursor) {
        // Reads the row at the cursor's current position, so the caller must move the cursor onto
        // a row first.
        return getCupboard().withCursor(cursor).get(TrackPhoto.class);
    }

    public boolean delete(long rowId) {
        // Returns true only when at least one row was deleted.
        return getCupboard().withDatabase(getDatabase()).delete(TrackPhoto.class, "_id=?", ""+rowId) > 0;
    }

    public boolean deleteAllForTrack(int trackPoiId) {
        // Removes every queued photo of the track, whatever its error count; returns false when
        // the track had none.
        return getCupboard().withDatabase(getDatabase()).delete(TrackPhoto.class, "track_poi_id=?", ""+trackPoiId) > 0;
    }

    /**
     * Moves every photo row from the old track id to the new one; when the ids are equal it
     * returns early and writes nothing.
     */
    public void renameTrackPoiId(int oldTrackPoiId, int newTrackpoiId) {
        if (oldTrackPoiId == newTrackpoiId) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("track_poi_id", "" + newTrackpoiId);

        getCupboard().withDatabase(getDatabase()).update(TrackPhoto.class, values, "track_poi_id=?", "" + oldTrackPoiId);
    }

    /**
     * The query runs only when someone subscribes, once per subscription, on the subscribing
     * thread.
     */
    public Observable<Integer> count(final int trackPoiId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(countBlocking(trackPoiId));
                subscriber.onCompleted();
            }
        });
    }

    public int countBlocking(int trackPoiId) {
        // Passing false counts every queued photo of the track, including those that already
        // failed on the server.
        Cursor cursor = getCursorForNeedToUpload(trackPoiId, false);
        int count = cursor.getCount();
        // The cursor is closed here because only its row count is needed.
        cursor.close();
        return count;
    }

    private SQLiteDatabase getDatabase() {
        // The helper is created once; its getWritableDatabase call creates or upgrades the file
        // the first time it opens.
        if (mDatabaseOpenHelper == null) {
            mDatabaseOpenHelper = new DatabaseOpenHelper(VRApplication.getAppContext());
        }

        return mDatabaseOpenHelper.getWritableDatabase();
    }

    /**
     * Built once with annotation support and with TrackPhoto registered, then shared by every
     * query.
     */
    private Cupboard getCupboard() {
        if (mCupboard == null) {
            CupboardBuilder cupboardBuilder = new CupboardBuilder();
            cupboardBuilder.useAnnotations();
            mCupboard = cupboardBuilder.build();
            mCupboard.register(TrackPhoto.class);
        }

        return mCupboard;
    }

    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        /**
         * The schema version follows TrackPhoto.version, so raising that value makes the next open
         * run onUpgrade.
         */
        private static final int DATABASE_VERSION = TrackPhoto.version;

        static {
            // Registers TrackPhoto on the global Cupboard when the class loads, because onCreate
            // and onUpgrade build their Cupboard from that global instance.
            CupboardFactory.cupboard().register(TrackPhoto.class);
        }

        public DatabaseOpenHelper(Context context) {
            super(context, "track_photos_upload_queue.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final CupboardBuilder cupboardBuilder = new CupboardBuilder(CupboardFactory.cupboard());
            cupboardBuilder.useAnnotations();
            cupboardBuilder.build().withDatabase(db).createTables();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This will upgrade tables, adding columns and new tables.
            // Note that existing columns will not be converted
            final CupboardBuilder cupboardBuilder = new CupboardBuilder(CupboardFactory.cupboard());
            cupboardBuilder.useAnnotations();
            final Cupboard cupboard = cupboardBuilder.build();
            cupboard.register(TrackPhoto.class);
            cupboard.withDatabase(db).upgradeTables();
        }
    }

    /**
     * Read-only view of the subject fed by saveToDatabase.
     */
    public Observable<TrackPhoto> getPhotoAddedObservable(){
        return mPhotoAddedSubject.asObservable();
    }
}
