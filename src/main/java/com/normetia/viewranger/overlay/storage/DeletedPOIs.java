/*
 * Keeps a local SQLite table of server ids for deleted POIs, mapped through Cupboard, and lets
 * callers add, list and remove entries. A single lazily created instance opens the database on
 * first use through a helper that creates or upgrades the DBDeletedPOI table. Each operation runs
 * synchronously on the calling thread against the writable database.
 */
package com.normetia.viewranger.overlay.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetia.viewranger.android.VRApplication;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.annotation.Index;

public class DeletedPOIs {
    private static DeletedPOIs sInstance;
    private DatabaseOpenHelper mDatabaseOpenHelper = null;

    private static class DatabaseOpenHelper extends SQLiteOpenHelper {
        /**
         * The schema version comes from DBDeletedPOI.version, so raising that field makes
         * SQLiteOpenHelper call onUpgrade.
         */
        private static final int DATABASE_VERSION = DBDeletedPOI.version;

        static {
            // Runs when the helper class loads, before any constructor, onCreate or onUpgrade
            // call, so the global Cupboard instance knows the entity.
            CupboardFactory.cupboard().register(DBDeletedPOI.class);

        }

        public DatabaseOpenHelper(Context c) {
            super(c, "deletedpois.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A separate annotation-aware Cupboard builds the table so @Column and @Index shape
            // it; onUpgrade uses the global instance.
            Cupboard cupboard = new CupboardBuilder(CupboardFactory.cupboard()).useAnnotations().build();
            cupboard.withDatabase(db).createTables();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            CupboardFactory.cupboard().withDatabase(db).upgradeTables();
        }
    }

    public static DeletedPOIs getInstance() {
        if(sInstance == null)
            sInstance = new DeletedPOIs();

        return sInstance;
    }

    public DBDeletedPOI addDeletedBlocking(String serverId) {
        DBDeletedPOI track = new DBDeletedPOI(serverId);
        // The write completes on the calling thread before the new row object is returned.
        CupboardFactory.cupboard().withDatabase(getDatabase()).put(track);
        return track;
    }

    private SQLiteDatabase getDatabase() {
        // The helper is created once and reused; getWritableDatabase opens the database and
        // creates or upgrades it on first use.
        if (mDatabaseOpenHelper == null)
            mDatabaseOpenHelper = new DatabaseOpenHelper(VRApplication.getAppContext());

        return mDatabaseOpenHelper.getWritableDatabase();
    }

    public List<String> getDeleted() {
        List<DBDeletedPOI> deletedPois = CupboardFactory.cupboard().withDatabase(getDatabase()).query(DBDeletedPOI.class).list();
        // Sized to the row count; only the ids are copied out, in the order the query returns the
        // rows.
        List<String> ret = new ArrayList<String>(deletedPois.size());
        for(DBDeletedPOI dp:deletedPois)
            ret.add(dp.serverId);

        return ret;
    }

    public void removeFromDatabase(String serverId) {
        // Deletes by id using a bound argument; an id that is not stored removes nothing.
        CupboardFactory.cupboard().withDatabase(getDatabase()).delete(DBDeletedPOI.class,"serverId = ?", serverId);
    }

    public static class DBDeletedPOI {
        @Column("serverId")
        @Index(unique = true)
        public String serverId;

        @Ignore
        public static int version = 1;

        /**
         * The no-argument constructor lets Cupboard build objects when it reads rows.
         */
        public DBDeletedPOI() {
        }

        public DBDeletedPOI(String serverId) {
            this.serverId = serverId;
        }
    }
}
