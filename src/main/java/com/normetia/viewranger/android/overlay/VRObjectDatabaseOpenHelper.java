/*
 * Defines and maintains the SQLite schema for overlay objects through Android's SQLiteOpenHelper
 * at schema version 2. The schema covers points, tracks, routes, route waypoint data and indices,
 * an import table keyed by country, and a troubleshoot log. The constructor chooses the file,
 * wraps the context and turns on write-ahead logging. The framework then calls onCreate for a new
 * file, or onUpgrade or onDowngrade when the stored version differs. doMaintenance is a separate
 * static entry point that re-runs column additions and the log table creation one statement at a
 * time, so it can be applied repeatedly to a database of this schema.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetia.viewranger.storage.VRAppFolderManager;

public class VRObjectDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Column names of troubleshoot_log in table order, usable as a query projection; they must
     * stay in step with both CREATE TABLE statements for that table.
     */
    public static final String[] LOG_ALL_COLUMNS = { "LOG_COL_ID", "LOG_COL_DATE", "LOG_COL_TAG", "LOG_COL_DESCRIPTION" };

	/**
	 * A null databasePath falls back to VRAppFolderManager.getDatabaseFile(); the version 2 given
	 * to super is compared with the file's stored version to pick onCreate, onUpgrade or
	 * onDowngrade.
	 */
	VRObjectDatabaseOpenHelper(Context context, String databasePath) throws Exception {
        super(
            new ContextWrapper(context) {
                @Override
                public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                    // The wrapper hands database opening straight to the wrapped context, so
                    // behaviour matches passing context itself.
                    return super.openOrCreateDatabase(name, mode, factory);
                }
            },
            databasePath != null ? databasePath : VRAppFolderManager.getDatabaseFile(),
            null,
            2);

        // Write-ahead logging lets reads go on while a write is in progress; it is set here so it
        // applies when the helper first opens the file.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per country; ON CONFLICT REPLACE makes a repeat insert of a country overwrite
        // its row instead of failing.
        db.execSQL("CREATE TABLE import (IMPORT_COUNTRY INTEGER NOT NULL, UNIQUE (IMPORT_COUNTRY) ON CONFLICT REPLACE);"
		);
		// With both SERVER_ID and POI_ID unique under REPLACE, an insert whose server id or local
		// id matches an existing row removes that row first. SQLite treats NULLs as distinct here,
		// so many rows may lack a SERVER_ID.
		db.execSQL("CREATE TABLE pois ("
			+ "POI_TABLE_ID INTEGER PRIMARY KEY, "
			+ "SERVER_ID INTEGER,"
			+ "NAME TEXT,"
			+ "POI_ID INTEGER NOT NULL,"
			+ "POI_CLASS INTEGER,"
			+ "CREATED_TIME DATETIME,"
			+ "LAST_MODIFIED_TIME DATETIME,"
			+ "LAT INTEGER,"
			+ "LON INTEGER,"
			+ "GRID_COORD_TYPE INTEGER,"
			+ "EAST INTEGER,"
			+ "NORTH INTEGER,"
			+ "FLAGS TINYINT,"
			+ "DESCRIPTION TEXT,"
			+ "LINK TEXT,"
			+ "ALARM_DISTANCE INTEGER,"
			+ "ICON_NAME TEXT,"
			+ "SYNC_VERSION INTEGER NOT NULL DEFAULT 0,"
			+ "UNIQUE (SERVER_ID) ON CONFLICT REPLACE, "
			+ "UNIQUE (POI_ID) ON CONFLICT REPLACE"
			+ ");"
		);
		db.execSQL("CREATE TABLE tracks ("
            + "TRACK_TABLE_ID INTEGER PRIMARY KEY, "
			+ "SERVER_ID INTEGER,"
			+ "POI_ID INTEGER NOT NULL,"
			+ "NAME TEXT,"
			+ "LAST_MODIFIED_TIME DATETIME,"
			+ "BOTTOM_LAT INTEGER,"
			+ "TOP_LAT INTEGER,"
			+ "LEFT_LON INTEGER,"
			+ "RIGHT_LON INTEGER,"
			+ "FLAGS TINYINT,"
			+ "COLOR INTEGER,"
			+ "POINT_COUNT INTEGER,"
			+ "FIRST_POINT_TIMESTAMP DATETIME,"
			+ "LAST_POINT_TIMESTAMP DATETIME,"
			+ "DISTANCE INTEGER,"
			+ "POINT_FILENAME TEXT,"
            + "POINT_APPFOLDERID TEXT,"
            + "GRID_COORD_TYPE INTEGER, PROPERTIESTEXT,"
            + "AVERAGE_SPEED NUMERIC,"
            + "DURATION INTEGER,"
            + "ROUTE_POI_ID INTEGER,"
			+ "UNIQUE (SERVER_ID) ON CONFLICT REPLACE, "
			+ "UNIQUE (POI_ID) ON CONFLICT REPLACE"
			+ ");"
		);
		// The defaults for CATEGORYID (10), DIFFICULTYID (-1), DISABLEOFFROUTEALARM (0) and PUBLIC
		// (-1) match those doMaintenance adds, so new and maintained files agree.
		db.execSQL("CREATE TABLE routes ("
            + "ROUTE_TABLE_ID INTEGER PRIMARY KEY, "
			+ "SERVER_ID INTEGER,"
			+ "POI_ID INTEGER NOT NULL,"
			+ "NAME TEXT,"
			+ "LAST_MODIFIED_TIME DATETIME,"
			+ "BOTTOM_LAT INTEGER,"
			+ "TOP_LAT INTEGER,"
			+ "LEFT_LON INTEGER,"
			+ "RIGHT_LON INTEGER,"
            + "GRID_COORD_TYPE INTEGER,"
			+ "FLAGS TINYINT,"
			+ "COLOR INTEGER,"
			+ "DESCRIPTION TEXT,"
			+ "LINK TEXT,"
			+ "ALARM_DISTANCE INTEGER,"
			+ "ICON_NAME TEXT,"
            + "DRAWING_FLAGS SMALLINT,"
            + "DISTANCE INTEGER,"
            + "CATEGORYID INTEGER NOT NULL DEFAULT 10, "
            + "DIFFICULTYID INTEGER NOT NULL DEFAULT -1, "
            + "DISABLEOFFROUTEALARM INTEGER NOT NULL  DEFAULT 0,"
            + "PUBLIC INTEGER NOT NULL DEFAULT -1, "
			+ "UNIQUE (SERVER_ID) ON CONFLICT REPLACE, "
			+ "UNIQUE (POI_ID) ON CONFLICT REPLACE"
			+ ");"
		);
		// Keyed by the (route, marker) pair: storing the same marker for a route again replaces
		// the earlier row.
		db.execSQL("CREATE TABLE route_waypoint_data ("
            + "ROUTE_WAYPOINT_DATA_TABLE_ID INTEGER PRIMARY KEY, "
			+ "ROUTE_POI_ID INTEGER NOT NULL,"
			+ "MARKER_POI_ID INTEGER NOT NULL,"
			+ "NAME TEXT,"
			+ "LAT INTEGER,"
			+ "LON INTEGER,"
            + "GRID_COORD_TYPE INTEGER,"
			+ "EAST INTEGER,"
			+ "NORTH INTEGER,"
			+ "FLAGS TINYINT,"
			+ "DESCRIPTION TEXT,"
			+ "LINK TEXT,"
			+ "ALARM_DISTANCE INTEGER,"
			+ "ICON_NAME TEXT,"
			+ "UNIQUE (ROUTE_POI_ID, MARKER_POI_ID) ON CONFLICT REPLACE"
			+ ");"
		);
		// The unique triple lets one marker sit at several point indexes of a route, but at each
		// index only once.
		db.execSQL("CREATE TABLE route_waypoint_indices ("
            + "ROUTE_POINTS_TABLE_ID INTEGER PRIMARY KEY, "
			+ "ROUTE_POI_ID INTEGER NOT NULL,"
			+ "MARKER_POI_ID INTEGER NOT NULL,"
			+ "POINT_INDEX INTEGER NOT NULL,"
			+ "UNIQUE (ROUTE_POI_ID, MARKER_POI_ID, POINT_INDEX) ON CONFLICT REPLACE"
			+ ");"
		);
            db.execSQL("CREATE TABLE troubleshoot_log ("
                    + "LOG_COL_ID INTEGER  PRIMARY KEY,"
                    + "LOG_COL_DATE REAL NOT NULL,"
                    + "LOG_COL_TAG TEXT NOT NULL,"
                    + "LOG_COL_DESCRIPTION TEXT NOT NULL"
                    + " );"
            );
    }


    /**
     * Empty on purpose: SQLiteOpenHelper's default throws on downgrade, so this keeps a newer file
     * usable as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * db version 1 -> 2 adds the ROUTE_POI_ID column to the tracks table
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only files stored at version 1 get the column; for example, old 1 and new 2 run the
        // ALTER, while files created at version 2 already have ROUTE_POI_ID from onCreate.
        if (oldVersion == 1 && newVersion > 1) {
            db.execSQL("ALTER TABLE tracks ADD ROUTE_POI_ID INTEGER;");
        }
    }


	/**
	 * Static, and independent of the helper's version check; callers pass an open writable
	 * database. Each statement is tried on its own, so one failure does not stop the ones after
	 * it.
	 */
	public static void doMaintenance(SQLiteDatabase db) {
        // adds columns and tables that may be missing; errors for existing ones are ignored
        executeSqlNoError(db, "ALTER TABLE  routes  ADD COLUMN  CATEGORYID INTEGER NOT NULL  DEFAULT 10");
        // Here the column is NOT NULL DEFAULT 0, while onCreate declares it nullable; where routes
        // already has it, this statement fails and is passed over.
        executeSqlNoError(db, "ALTER TABLE  routes  ADD COLUMN  GRID_COORD_TYPE INTEGER NOT NULL  DEFAULT 0");
        executeSqlNoError(db, "ALTER TABLE  routes  ADD COLUMN  DIFFICULTYID INTEGER NOT NULL  DEFAULT -1");
        executeSqlNoError(db, "ALTER TABLE  routes  ADD COLUMN  DISABLEOFFROUTEALARM INTEGER NOT NULL  DEFAULT 0");
        executeSqlNoError(db, "ALTER TABLE  routes  ADD COLUMN  PUBLIC INTEGER NOT NULL DEFAULT -1");
        executeSqlNoError(db, "ALTER TABLE  tracks  ADD COLUMN  CATEGORYID INTEGER NOT NULL  DEFAULT 10");
        // SQLite accepts ADD without the COLUMN keyword as the same statement.
        executeSqlNoError(db, "ALTER TABLE tracks ADD POINT_APPFOLDERID TEXT;");
        executeSqlNoError(db, "ALTER TABLE tracks ADD PROPERTIES TEXT;");
        executeSqlNoError(db, "ALTER TABLE pois ADD COLUMN SYNC_VERSION INTEGER NOT NULL DEFAULT 0;");
        executeSqlNoError(db, "CREATE TABLE troubleshoot_log ("
                + "LOG_COL_ID INTEGER  PRIMARY KEY,"
                + "LOG_COL_DATE REAL NOT NULL,"
                + "LOG_COL_TAG TEXT NOT NULL,"
                + "LOG_COL_DESCRIPTION TEXT NOT NULL"
                + " );"
        );

    }

    /**
     * Any exception from execSQL is only printed, so the caller cannot tell whether the statement
     * changed the schema.
     */
    private static void executeSqlNoError(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
