/*
 * Stores routes, route waypoints, points of interest, tracks and troubleshooting log entries in an
 * SQLite database, and gives Android's implementation of the shared persistence controller. open()
 * gets a writable database from the helper, runs its maintenance and publishes it in the inherited
 * mDatabase field; the other methods copy that field into a local once and return early when it is
 * null, so a concurrent close() can't null it mid-method. Writes and most reads run under the
 * inherited mDatabaseWriteLock, and multi-table changes are wrapped in non-exclusive transactions.
 * Route saves and deletes update the object cache and then push events to the route and route-list
 * observables. Point and track deletion is partly handed to POIStorage and TrackStorage.
 */
package com.normetia.viewranger.android.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRBoolean;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utils.VRExecutorProvider;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.util.Collection;
import java.util.Vector;

public class VRAndroidObjectPersistenceController extends VRObjectPersistenceController {

	/**
	 * Null if the helper constructor threw or after close(); open() then returns without opening
	 * anything.
	 */
	private VRObjectDatabaseOpenHelper mDBHelper = null;
	/**
	 * Null when the controller was built without a Context or after close(), in which case
	 * saveBuddy reports false.
	 */
	private BuddyManager mBeaconMgr = null;
	/**
	 * Set only once open() has published a usable database, and cleared first thing in close().
	 */
	private boolean mInitialised = false;
	/**
	 * Cached span of log IDs, built lazily by getLogTableIDs and dropped by refreshLogIds; new log
	 * rows take their ID from it.
	 */
	private IdRange mLogIDs = null;
	/**
	 * Guards creation and reset of mLogIDs. It is always taken while mDatabaseWriteLock is already
	 * held, so the two locks are acquired in one fixed order.
	 */
	private final Object mLogIdsLock = new Object();

	/**
	 * Creation failures of the helper are logged and swallowed, leaving the controller unusable
	 * rather than throwing to the caller.
	 */
	public VRAndroidObjectPersistenceController(Context context, String rDB) {
		super();
		try {
			mDBHelper = new VRObjectDatabaseOpenHelper(context, rDB);
		} catch (Exception e) {
			VRDebug.logException(e);
		}
		if (context != null) {
			mBeaconMgr = BuddyManager.getInstance();
		}
	}

	/**
	 * Delegates with a null database name, leaving the helper to pick its default.
	 */
	public VRAndroidObjectPersistenceController(Context context) {
		this(context, null);
	}

	/**
	 * Reports false for a missing, closed or read-only database whatever mInitialised says. Any
	 * exception from those checks is ignored and the flag decides.
	 */
	@Override
	public boolean hasBeenInitiated() {
		try {
			SQLiteDatabase database = mDatabase;
			if (database == null || !database.isOpen() || database.isReadOnly())
				return false;
		} catch (Exception e) {
		}
		return mInitialised;
	}

	/**
	 * Maintenance runs before mDatabase is assigned, so other threads never see a database that
	 * hasn't been through it. A failure to open leaves both mDatabase and mInitialised cleared
	 * rather than throwing.
	 */
	@Override
	public void open() {
		try {
			if (mDBHelper == null)
				return;

			SQLiteDatabase database = mDBHelper.getWritableDatabase();

			if (database == null) {
				mDatabase = null;
				mInitialised = false;
			} else {
				database.setLockingEnabled(false);
				VRObjectDatabaseOpenHelper.doMaintenance(database);
				mDatabase = database;
				mInitialised = true;
			}
		} catch (SQLiteException e) {
			mDatabase = null;
			mInitialised = false;
		}
	}

	/**
	 * Used by the entry points that may be called before anyone has opened the controller
	 * (loadRoute and getDatabase).
	 */
	private void openIfNecessary() {
		if (!hasBeenInitiated()) {
			open();
		}
	}

	/**
	 * mDatabase is nulled before the close so later readers find no database. The close waits for
	 * mDatabaseWriteLock so that a write already in progress finishes first. Because the helper is
	 * dropped too, a later open() does nothing.
	 */
	@Override
	public void close() {
		try {
			mInitialised = false;
			SQLiteDatabase database = mDatabase;
			mDatabase = null;
			if (database != null) {
				synchronized(mDatabaseWriteLock) {
					database.close();
				}
			}
			mBeaconMgr = null;
			mDBHelper = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Inserts one waypoint row. The caller must hold mDatabaseWriteLock, and batch callers also
	 * supply the transaction. Returns false when the database is missing, read-only or closed,
	 * when either argument is null, or when the insert fails.
	 */
	private boolean saveRouteWaypoint_NotSynchronized(VRRoute pRoute, VRUserMarkerPoint pPoint, boolean pNotify) {

		final SQLiteDatabase database = mDatabase;

		if (database == null)
			return false;

		if (database.isReadOnly())
			return false;

		if (!database.isOpen())
			return false;

		if (pPoint == null)
			return false;

		if (pRoute == null)
			return false;

		ContentValues editedValues = new ContentValues();

		VRRectangle markerRect = new VRRectangle();
		markerRect.setRect(pPoint.getBounds());

		// If the point was converted to another grid for display, the grid type and rectangle it
		// was first loaded in are stored instead. This keeps EAST/NORTH in the grid named by
		// GRID_COORD_TYPE.
		short gridType = pPoint.getGridPositionCoordType();
		if (pPoint.getPositionCountryConverted()) {
			gridType = pPoint.getPositionOriginalCountry();
			markerRect.setRect(pPoint.getPositionOriginal());
		}

		// Only the top-left corner is used, since a marker's rectangle is a single point. The
		// result's x is latitude and y is longitude.
		VRDoublePoint latLong = VRCoordConvertor.getConvertor().convertENtoLatLong(markerRect.left, markerRect.top,
				VRCoordConvertor.getConvertor().getCoordSystem(gridType));

		editedValues.put("ROUTE_POI_ID", pRoute.getPOIID());
		editedValues.put("MARKER_POI_ID", pPoint.getPOIID());

		editedValues.put("NAME", pPoint.getName());
		editedValues.put("LAT", latLong.x);
		editedValues.put("LON", latLong.y);
		editedValues.put("GRID_COORD_TYPE", gridType);
		editedValues.put("EAST", markerRect.left);
		editedValues.put("NORTH", markerRect.top);
		editedValues.put("LINK", pPoint.getLink());
		editedValues.put("FLAGS", pPoint.getFlags());
		editedValues.put("ALARM_DISTANCE", pPoint.getArrivalAlarmDistance());
		editedValues.put("ICON_NAME", pPoint.getIconName());
		editedValues.put("DESCRIPTION", pPoint.getDescription());

		try {
			if (database.insert("route_waypoint_data", null, editedValues) == -1)
				return false;
		} catch (SQLiteException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}

		// Runs even when pNotify is false; batch callers send one set of events themselves after
		// the last insert.
		VRObjectPersistenceCacheController.add(pRoute);

		if (pNotify) {
			mRouteChangedObservable.onNext(pRoute);
			mRouteListChangedObservable.onNext(null);
		}

		return true;
	}

	@Override
	public void updateRoutesList() {
		mRouteListChangedObservable.onNext(null);
	}

	@Override
	public boolean saveRouteWaypoint(VRRoute pRoute, VRUserMarkerPoint pPoint) {
		synchronized(mDatabaseWriteLock) {
			return saveRouteWaypoint_NotSynchronized(pRoute, pPoint, true);
		}
	}

	/**
	 * Rewrites the route's ordering table: old rows for the route are deleted, then each point
	 * gets POINT_INDEX equal to its position in pPoints. It opens no transaction of its own, so it
	 * relies on the caller's. Insertion stops at the first failed row and returns false.
	 */
	private boolean saveRouteWaypointsOrder_NotSynchronized(VRRoute pRoute, Vector<VRUserMarkerPoint> pPoints) {

		if (pRoute == null)
			return false;

		final SQLiteDatabase database = mDatabase;

		if (database == null)
			return false;

		//all or nothing
		if (pPoints == null)
			return false;

		try {

			ContentValues editedValues = new ContentValues();
			boolean result = true;

			//first delete old indices
			database.delete("route_waypoint_indices",
					"ROUTE_POI_ID=?",
					new String[] {
							Integer.toString(pRoute.getPOIID())
					});

			//resave the whole LUT again
			for (int i = 0; result && i < pPoints.size(); i++) {
				editedValues.clear();
				editedValues.put("ROUTE_POI_ID", pRoute.getPOIID());
				editedValues.put("MARKER_POI_ID", pPoints.elementAt(i).getPOIID());
				editedValues.put("POINT_INDEX", i);
				long id = database.insert("route_waypoint_indices", null, editedValues);
				result = (id >= 0);
			}

			return result;

		} catch (SQLiteException e) {
			return false;
		}
	}

	/**
	 * Replaces all of a route's waypoints. The old rows are deleted and the new ones inserted, and
	 * the transaction is only marked successful if every insert worked. Otherwise endTransaction
	 * rolls back, so the old waypoints remain. The cache update and both notifications happen
	 * whether or not the save succeeded.
	 */
	@Override
	public synchronized boolean saveRouteWaypoints(VRRoute pRoute, Vector<VRUserMarkerPoint> pPoints) {

		if (pRoute == null)
			return false;

		//all or nothing
		if (pPoints == null)
			return false;

		final SQLiteDatabase database = mDatabase;

		if (database == null)
			return false;

		if (database.isReadOnly())
			return false;

		if (!database.isOpen())
			return false;

		//fetch each description before the stored waypoints are deleted
		for (int i = 0; i < pPoints.size(); i++) {
			pPoints.elementAt(i).getDescription();
		}

		boolean result = true;

		synchronized(mDatabaseWriteLock) {
			try {
				// A return from inside this block still passes through the finally below. Because
				// setTransactionSuccessful has not been called yet, the delete is rolled back.
				database.beginTransactionNonExclusive();

				//first delete old waypoints
				try {
					database.delete("route_waypoint_data",
							"ROUTE_POI_ID=?",
							new String[] {
									Integer.toString(pRoute.getPOIID())
							});
				} catch (SQLiteException e) {
					return false;
				}

				//now insert all one by one
				for (int i = 0; result && i < pPoints.size(); i++) {
					if (!saveRouteWaypoint_NotSynchronized(pRoute, pPoints.elementAt(i), false))
						result = false;
				}

				//also update waypoint indices
				saveRouteWaypointsOrder_NotSynchronized(pRoute, pPoints);

				if (result)
					database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}

		VRObjectPersistenceCacheController.add(pRoute);

		mRouteChangedObservable.onNext(pRoute);
		mRouteListChangedObservable.onNext(null);

		return result;
	}

	/**
	 * Builds waypoints for a route in stored order and converts each one into the current map grid
	 * when needed. Returns null if there is no database or the row count can't be read, and an
	 * empty vector when the route has no rows. If a cursor error happens during the loop, it is
	 * logged and the points read so far are returned.
	 */
	@Override
	public Vector<VRUserMarkerPoint> loadRouteWayPointData(VRRoute pRoute) {

		final SQLiteDatabase database = mDatabase;

		if (database == null) {
			return null;
		}

		Vector<VRUserMarkerPoint> waypoints = new Vector<VRUserMarkerPoint>();
		Cursor cursor = null;

		synchronized(mDatabaseWriteLock) {

			try {
				// The LEFT JOIN keeps waypoints that have no index row. SQLite sorts their NULL
				// point_index before the indexed rows.
				cursor = database.rawQuery("SELECT route_waypoint_data.*from route_waypoint_data LEFT JOIN route_waypoint_indices ON route_waypoint_data.route_poi_id=route_waypoint_indices.route_poi_id AND route_waypoint_data.marker_poi_id=route_waypoint_indices.marker_poi_id WHERE route_waypoint_data.route_poi_id=? ORDER BY route_waypoint_indices.point_index",
						new String[] {
								Integer.toString(pRoute.getPOIID())
						}
				);

				if (cursor != null) {
					int count;
					try {
						count = cursor.getCount();
					} catch (IllegalStateException e) {
						return null;
					} catch (SQLiteException e) {
						return null;
					}
					if (count > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							VRUserMarkerPoint point = new VRUserMarkerPoint();
							VRDoublePoint position = new VRDoublePoint(
									cursor.getDouble(cursor.getColumnIndex("LAT")),
									cursor.getDouble(cursor.getColumnIndex("LON")));

							//get the original GH position, then convert it to current grid
							short posCountry = cursor.getShort(cursor.getColumnIndex("GRID_COORD_TYPE"));
							VRIntegerPoint mapPos = new VRIntegerPoint(
									cursor.getInt(cursor.getColumnIndex("EAST")),
									cursor.getInt(cursor.getColumnIndex("NORTH")));

							// The stored grid position is kept as the original even when a
							// converted one is used below. saveRouteWaypoint_NotSynchronized
							// writes that original back, so repeated load/save cycles don't keep
							// reconverting the same point.
							point.setPositionOriginalCountry(posCountry);
							point.getPositionOriginal().setRect(mapPos.x, mapPos.y, mapPos.x, mapPos.y);

							//convert if necessary
							if (posCountry != MapSettings.getInstance().getCountry()) {
								posCountry = MapSettings.getInstance().getCountry();
								//convert it
								VRDoublePoint positionEN = VRCoordConvertor.getConvertor().convertLatLongToEN(
										position.x, position.y, VRCoordConvertor.getConvertor().getCoordSystem(posCountry));
								// Converting from lat/long into the current grid truncates to
								// whole grid units through the int casts.
								mapPos = new VRIntegerPoint((int) positionEN.x, (int) positionEN.y);
							}

							//set it back as current
							point.setGridPositionCoordType(posCountry);
							point.getBounds().setRect(mapPos.x, mapPos.y, mapPos.x, mapPos.y);
							point.setBounds(new VRRectangle(mapPos.x, mapPos.y, mapPos.x, mapPos.y));

							point.setName(cursor.getString(cursor.getColumnIndex("NAME")));

							if (!cursor.isNull(cursor.getColumnIndex("MARKER_POI_ID")))
								point.setPOIID(cursor.getInt(cursor.getColumnIndex("MARKER_POI_ID")));
							else
								point.setPOIID(0);
							// FLAGS is read as a short and narrowed to a byte, so only its low 8
							// bits survive.
							point.setFlags((byte) (cursor.getShort(cursor.getColumnIndex("FLAGS"))));
							point.setLink(cursor.getString(cursor.getColumnIndex("LINK")));
							point.setArrivalAlarmDistance(cursor.getInt(cursor.getColumnIndex("ALARM_DISTANCE")));
							point.setIconName(cursor.getString(cursor.getColumnIndex("ICON_NAME")));
							point.setRoute(pRoute);

							waypoints.add(point);
							cursor.moveToNext();
						}
					}
				}
			} catch (IllegalStateException e) {
				VRDebug.logException(e);
			} catch (SQLException e) {
				VRDebug.logException(e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return waypoints;
	}

	/**
	 * Opens the database on demand, unlike most loaders here. Returns null both when no route has
	 * that POI_ID and when the query fails, so callers can't tell the two cases apart.
	 */
	@Override
	public VRRoute loadRoute(int pRouteID) {

		openIfNecessary();

		final SQLiteDatabase database = mDatabase;

		if (database == null) {
			VRDebug.logWarning(15, "Can't load routes, database not initialised.");
			return null;
		}

		VRRoute myRoute = null;
		Cursor mRouteCursor = null;
		boolean result = false;

		synchronized(mDatabaseWriteLock) {
			try {
				mRouteCursor = database.query("routes", VRObjectPersistenceController.ROUTE_COLUMNS,
						"POI_ID = ?", new String[] {Integer.toString(pRouteID)}, null, null, null);

				if (mRouteCursor != null)
					if (mRouteCursor.moveToFirst())
						myRoute = getRouteFromQueryResult(mRouteCursor);

				result = true;
			} catch (SQLiteException e) {
				VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
			} finally {
				if (mRouteCursor != null)
					mRouteCursor.close();
			}

			if (result)
				return myRoute;
			else
				return null;
		}
	}

	/**
	 * Adds routes whose FLAGS match the mask to pAddTo and returns it. For pFlagBit 4 and
	 * pWantedValue true, the selection is "( (FLAGS & 4) !=0 ) ". With false it becomes "= 0",
	 * which picks routes where none of the mask's bits are set. pAddTo comes back unchanged when
	 * there is no database, and null after a query error even if some routes were already added.
	 */
	@Override
	public Collection<VRBaseObject> loadRoutesWithFlag(int pFlagBit, boolean pWantedValue, Collection<VRBaseObject> pAddTo) {
		final SQLiteDatabase database = mDatabase;
		if (database == null) {
			return pAddTo;
		}

		Cursor mRouteCursor = null;
		boolean result = false;
		synchronized(mDatabaseWriteLock) {
			try {
				String selection = "( (FLAGS & " + pFlagBit +
						(pWantedValue ? ") !=0 " : ") = 0 ")
						+ ") ";

				mRouteCursor = database.query("routes",
						VRObjectPersistenceController.ROUTE_COLUMNS,
						selection,
						null, null, null, null);

				if (mRouteCursor != null && mRouteCursor.moveToFirst()) {
					while (!mRouteCursor.isAfterLast()) {
						VRRoute nextRoute = getRouteFromQueryResult(mRouteCursor);
						pAddTo.add(nextRoute);
						mRouteCursor.moveToNext();
					}
				}

				result = true;
			} catch (SQLiteException e) {
				VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
			} finally {
				if (mRouteCursor != null)
					mRouteCursor.close();
			}
		}

		if (result) {
			return pAddTo;
		} else {
			return null;
		}
	}

	/**
	 * Lazily opens the database, so callers may get null if opening fails.
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		openIfNecessary();
		return mDatabase;
	}

	/**
	 * The tracks' point files were copied from oldFolder to newFolder: tracks that kept them in
	 * oldFolder now look for them in newFolder.
	 */
	public void onTracksMoved(VRAppFolder oldFolder, VRAppFolder newFolder) {
		if (oldFolder == null || newFolder == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("POINT_APPFOLDERID", newFolder.getUid());
		// Rewrites the folder ID on every track row that still pointed at the old folder. Rows in
		// other folders are not touched.
		getDatabase().update("tracks", values, "POINT_APPFOLDERID=?", new String[] { oldFolder.getUid() });
	}

	/**
	 * Inserts a route row, first assigning a new negative POI_ID when the route has none (0). With
	 * existing route IDs -3 and 5, the lowest is -3, so the route gets -4. With no negative IDs it
	 * gets -1. insertOrThrow turns failed inserts into an SQLException instead of a -1 row ID.
	 */
	@Override
	public boolean saveRoute(VRRoute pRoute) throws SQLException {
		final SQLiteDatabase database = mDatabase;
		if (database == null)
			return false;

		if (pRoute.getPOIID() == 0) {
			int id = getMinObjectIDByType(8, null);
			id--;
			pRoute.setPOIID(id);
		}

		// Point data is saved before the route row, so the points are written under the route's
		// final POI_ID.
		if (pRoute.getPointsNeedResave()) {
			pRoute.savePointData(true);
		}

		ContentValues editedValues = new ContentValues();

		VRRectangle pRouteRect = pRoute.getBounds();
		short gridType = pRoute.getGridPositionCoordType();
		if (pRoute.getPositionCountryConverted()) {
			pRouteRect = pRoute.getPositionOriginal();
			gridType = pRoute.getPositionOriginalCountry();
		}

		// A length of -1 means no cached length is stored. The cached length is only trusted when
		// the route is still in the grid it was loaded in and that grid is the current map
		// country.
		double distance = -1;
		if (pRoute.getPositionOriginalCountry() == pRoute.getGridPositionCoordType()
				|| pRoute.getPositionOriginalCountry() == -1) {
			//if the map hasn't been switched since loading, it's safe to use this one, no conversion needed
			if (pRoute.getGridPositionCoordType() == MapSettings.getInstance().getCountry()) {
				distance = pRoute.getStats().getCachedLength();
			}
		}

		editedValues.put("NAME", pRoute.getName());
		editedValues.put("POI_ID", pRoute.getPOIID());
		editedValues.put("FLAGS", pRoute.getFlags());


		// The rectangle's top-left and bottom-right corners become the stored bounding box: corner
		// 1 gives TOP_LAT and LEFT_LON, corner 2 gives BOTTOM_LAT and RIGHT_LON.
		VRDoublePoint pCornerPoint1 = VRCoordConvertor.getConvertor().convertENtoLatLong(
				pRouteRect.left, pRouteRect.top,
				VRCoordConvertor.getConvertor().getCoordSystem(gridType));
		VRDoublePoint pCornerPoint2 = VRCoordConvertor.getConvertor().convertENtoLatLong(
				pRouteRect.right, pRouteRect.bottom,
				VRCoordConvertor.getConvertor().getCoordSystem(gridType));

		editedValues.put("BOTTOM_LAT", pCornerPoint2.x);
		editedValues.put("TOP_LAT", pCornerPoint1.x);
		editedValues.put("LEFT_LON", pCornerPoint1.y);
		editedValues.put("RIGHT_LON", pCornerPoint2.y);
		editedValues.put("GRID_COORD_TYPE", gridType);
		editedValues.put("COLOR", pRoute.getColor().asInt());
		editedValues.put("LAST_MODIFIED_TIME", pRoute.getLastModifiedTime());
		String serverID = pRoute.getServerId();
		editedValues.put("SERVER_ID", serverID);
		editedValues.put("DRAWING_FLAGS", pRoute.getDrawingProperties());
		editedValues.put("LINK", pRoute.getLink());
		editedValues.put("ALARM_DISTANCE", pRoute.getArrivalAlarmDistance());
		editedValues.put("ICON_NAME", pRoute.getIconName());
		editedValues.put("CATEGORYID", pRoute.getRouteCategory());
		editedValues.put("DIFFICULTYID", pRoute.getRouteDifficulty());
		editedValues.put("DISABLEOFFROUTEALARM", pRoute.getDisableOffRouteAlarm() ? "1" : "0");

		// The public setting is tri-state: -1 for unset (null), 1 for public, 0 for private.
		Boolean pub = pRoute.isPublicRaw();
		int publicInt = -1;
		if (pub != null) {
			publicInt = pub ? 1 : 0;
		}
		editedValues.put("PUBLIC", publicInt);
		editedValues.put("DESCRIPTION", pRoute.getDescription());

		editedValues.put("DISTANCE", distance);

		long rowId = 0;
		synchronized(mDatabaseWriteLock) {
			rowId = database.insertOrThrow("routes", null, editedValues);
		}

		VRObjectPersistenceCacheController.add(pRoute);

		mRouteChangedObservable.onNext(pRoute);
		mRouteListChangedObservable.onNext(null);

		return (rowId != -1);
	}

	/**
	 * Must be paired with endTransaction on the same thread. Nothing happens when there is no
	 * database, in which case endTransaction does nothing either.
	 */
	@Override
	public void beginTransaction() {
		final SQLiteDatabase database = mDatabase;
		if (database != null)
			database.beginTransactionNonExclusive();
	}

	/**
	 * Passing false leaves the transaction unmarked, so ending it rolls back every change made
	 * since beginTransaction. Errors are logged rather than thrown.
	 */
	@Override
	public void endTransaction(boolean pSucceeded) {
		final SQLiteDatabase database = mDatabase;
		if (database != null) {
			try {
				if (pSucceeded) {
					database.setTransactionSuccessful();
				}
				database.endTransaction();
			} catch (SQLiteException e) {
				VRDebug.logException(e);
			}
		}
	}

	/**
	 * If several rows match, the description from the last one wins. Returns null when there is no
	 * database, no row or a query error.
	 */
	@Override
	public String loadRouteDescription(VRRoute pRoute) {
		Cursor infoCursor = null;
		boolean success = false;
		String description = null;
		try {
			final SQLiteDatabase database = mDatabase;
			if (database != null) {
				infoCursor = database.query("routes", VRObjectPersistenceController.ROUTE_DESCRIPTION_COLUMNS,
						"POI_ID=?", new String[] {
								Integer.toString(pRoute.getPOIID())
						}, null, null, null);
			}
			if (infoCursor != null) {
				if (infoCursor.moveToFirst()) {
					while (!infoCursor.isAfterLast()) {
						description = infoCursor.getString(infoCursor.getColumnIndex("DESCRIPTION"));
						infoCursor.moveToNext();
					}
					success = true;
				}
			}
		} catch (SQLiteException e) {
			VRDebug.logWarning(15, "DB Error while loading route description: " + VRDebug.getStackTraceString(e));
		} finally {
			if (infoCursor != null)
				infoCursor.close();
		}
		if (success) {
			return description;
		} else {
			return null;
		}
	}

	/**
	 * A marker that belongs to a route is looked up in route_waypoint_data by route and marker ID;
	 * other markers are looked up in pois by POI_ID. The first entry of the selected column list
	 * names the column that is read.
	 */
	@Override
	public String loadPOIDescription(VRMarker pPOI) {
		Cursor infoCursor = null;
		boolean success = false;
		String description = null;
		try {
			final boolean fromRoute = pPOI.getRoute() != null;

			String table = fromRoute ? "route_waypoint_data" : "pois";
			String[] cols = fromRoute ? VRObjectPersistenceController.WAYPOINT_DESCRIPTION_COLUMNS : VRObjectPersistenceController.POI_DESCRIPTION_COLUMNS;
			String where = fromRoute ? "ROUTE_POI_ID=? AND MARKER_POI_ID=?" : "POI_ID=?";
			String[] args = fromRoute ? new String[] {
					Integer.toString(pPOI.getRoute().getPOIID()),
					Integer.toString(pPOI.getPOIID())
			} : new String[] {
					Integer.toString(pPOI.getPOIID())
			};

			final SQLiteDatabase database = mDatabase;
			if (database != null) {
				infoCursor = database.query(table, cols, where, args, null, null, null);
			}
			if (infoCursor != null) {
				if (infoCursor.moveToFirst()) {
					while (!infoCursor.isAfterLast()) {
						description = infoCursor.getString(infoCursor.getColumnIndex(cols[0]));
						infoCursor.moveToNext();
					}
					success = true;
				}
			}
		} catch (SQLiteException e) {
			VRDebug.logWarning(15, "DB Error while loading POI description: " + VRDebug.getStackTraceString(e));
		} finally {
			if (infoCursor != null)
				infoCursor.close();
		}
		if (success) {
			return description;
		} else {
			return null;
		}
	}

	/**
	 * Deletes an object by its type value: 0 and 7 are points, 8 is a route and 9 is a track; any
	 * other type only gets the in-memory changes below. SQLite errors are swallowed, so the object
	 * is still marked deleted and removed from the cache even if the rows remain.
	 */
	@Override
	public void deleteObject(VRBaseObject pObject) {
		SQLiteDatabase myDB = mDatabase;

		// The cache entry is dropped even when there is no database, so a stale cached copy can't
		// be returned.
		VRObjectPersistenceCacheController.remove(pObject.getBaseObjectId());

		if (myDB == null)
			return;

		try {
			switch (pObject.getTypeValue()) {
				case 0:
				case 7:
					synchronized(mDatabaseWriteLock) {
						VRRoute routeIfPointIsInsideIt = VRObjectEditor.getRoute(pObject);
						if (routeIfPointIsInsideIt != null) {
							//in case the point is inside a route, delete the waypoint
							myDB.beginTransactionNonExclusive();
							try {
								// Rows are matched by marker ID only, so a waypoint row with this
								// POI_ID is deleted under whichever route holds it.
								myDB.delete("route_waypoint_data", "MARKER_POI_ID=?", new String[] {
										Integer.toString(pObject.getPOIID())
								});
								myDB.delete("route_waypoint_indices", "MARKER_POI_ID=?", new String[] {
										Integer.toString(pObject.getPOIID())
								});
								myDB.setTransactionSuccessful();
							} finally {
								myDB.endTransaction();
							}
						} else {
							POIStorage.getInstance().deleteBlocking((VRUserMarkerPoint) pObject, true);
						}
					}
					break;
				case 8:
					synchronized(mDatabaseWriteLock) {
						try {
							myDB.beginTransactionNonExclusive();
							// The route, its ordering rows and its waypoint rows go in one
							// transaction, so a route never loses only some of its data.
							myDB.delete("routes", "POI_ID=?", new String[] {
									Integer.toString(pObject.getPOIID())
							});
							myDB.delete("route_waypoint_indices", "ROUTE_POI_ID=?", new String[] {
									Integer.toString(pObject.getPOIID())
							});
							//also delete waypoints
							myDB.delete("route_waypoint_data", "ROUTE_POI_ID=?", new String[] {
									Integer.toString(pObject.getPOIID())
							});
							myDB.setTransactionSuccessful();
						} finally {
							myDB.endTransaction();
						}
					}
					((VRRoute) pObject).deletedByUser();
					break;
				case 9:
					TrackStorage.getInstance().deleteTrackBlocking((VRTrack) pObject);
					break;

				default:
			}
		} catch (SQLiteException e) {

		}
		// Routes are notified after deletion so that route views and lists can drop them.
		pObject.setDeleted(true);
		VRObjectPersistenceCacheController.remove(pObject.getBaseObjectId());
		if (pObject instanceof VRRoute) {
			//only notify if it was a route
			mRouteChangedObservable.onNext((VRRoute) pObject);
			mRouteListChangedObservable.onNext(null);
		}
		VRObjectPersistenceCacheController.remove(pObject.getBaseObjectId());

	}

	/**
	 * New user points take the next ID below the lowest one in pois. For example, a lowest ID of
	 * -10 gives -11, and no negative IDs gives -1.
	 */
	@Override
	public int getNextPoiidForNewUserPoint(VRBoolean pSuccess) {

		int nextId = getMinObjectIDByType(7, pSuccess) - 1;

		return nextId;
	}

	/**
	 * Scans the database for the minimal existing POIID.
	 * Returns 0 if no stored POIID is negative.
	 *
	 * @param pSuccess set to true only when no IDs could be read
	 */
	private int getMinObjectIDByType(int pType, VRBoolean pSuccess) {

		if (pSuccess != null)
			pSuccess.setValue(false);

		int[] allTracks = getObjectIDsByType(pType);

		if (allTracks != null) {
			// An empty table leaves lowestID at Integer.MAX_VALUE, which the check below turns
			// into 0.
			int lowestID = Integer.MAX_VALUE;
			for (int i = 0; i < allTracks.length; i++) {
				int id = allTracks[i];
				if (id < lowestID)
					lowestID = id;
			}

			if (lowestID < 0)
				return lowestID;
			else
				return 0;

		} else {
			//no IDs could be read
			if (pSuccess != null)
				pSuccess.setValue(true);
			return 0;
		}
	}

	private int[] getObjectIDsByType(int pType) {
		return getObjectIDsByType(pType, 0);
	}

	/**
	 * Reads the POI_ID column for the type's table. A pMaxNumber of 1 or more becomes the query's
	 * LIMIT, for example " 100", and 0 reads every row. Returns null both for an unsupported type
	 * and for a query error. An empty table gives an empty array.
	 */
	private int[] getObjectIDsByType(int pType, int pMaxNumber) {

		int[] objectIDs = null;

		final SQLiteDatabase database = mDatabase;

		if (database == null) {
			VRDebug.logWarning(15, "Can't get object IDs by type, database not initialised.");
			return null;
		}

		boolean success = false;
		String tableName = null;
		String poiIDColumnName = null;
		Cursor infoCursor = null;

		switch (pType) {
			case 0:
			case 7:
				tableName = "pois";
				poiIDColumnName = "POI_ID";
				success = true;
				break;

			case 8:
				tableName = "routes";
				poiIDColumnName = "POI_ID";
				success = true;
				break;

			case 9:
				tableName = "tracks";
				poiIDColumnName = "POI_ID";
				success = true;
				break;

			default:
				//no support for other objects
				success = false;
				break;
		}

		if (success) {
			try {
				String poiID = poiIDColumnName;
				infoCursor = database.query(tableName, new String[] {
								poiID
						},
						null,
						null,
						null, null, null,
						pMaxNumber >= 1 ? (" " + pMaxNumber) : null);
				if (infoCursor != null) {
					objectIDs = new int[infoCursor.getCount()];
					infoCursor.moveToFirst();
					while (!infoCursor.isAfterLast()) {
						// The cursor position doubles as the array index, so the array is filled
						// in row order without a separate counter.
						objectIDs[infoCursor.getPosition()] = infoCursor.getInt(infoCursor.getColumnIndex(poiID));
						infoCursor.moveToNext();
					}

				}
			} catch (SQLiteException e) {
				success = false;
			} finally {
				if (infoCursor != null)
					infoCursor.close();
			}
		}

		return success ? objectIDs : null;
	}

	/**
	 * Deletes the user's objects of a given type from the database, in batches.
	 *
	 * @param pType the type of object to delete.
	 * @return true if anything was deleted.
	 */
	@Override
	public boolean deleteObjectsByType(int pType) {
		boolean somethingDeleted = false;
		int numberToLoad = 100;
		int repeatCycles = 70;
		for (int i = 0; i < repeatCycles; i++) {
			if (deleteObjectsByType_andTellIfDid(pType, numberToLoad)) {
				somethingDeleted = true;
			} else {
				return somethingDeleted;
			}
		}

		return true;
	}

	/**
	 * Deletes one batch of up to pMaxNumber objects of the type and returns whether that batch was
	 * removed. The whole object cache is cleared first, so no deleted object can be served from it
	 * afterwards. Returns false when there is nothing to delete.
	 */
	public synchronized boolean deleteObjectsByType_andTellIfDid(int pType, int pMaxNumber) {
		VRObjectPersistenceCacheController.clear();

		final SQLiteDatabase database = mDatabase;

		if (database == null) {
			return false;
		}

		String tableName = null;

		int[] idsOfObjectsToDelete = getObjectIDsByType(pType, pMaxNumber);

		if (idsOfObjectsToDelete == null || idsOfObjectsToDelete.length == 0) {
			return false;
		}

		//bind the IDs as arguments instead of writing them into the query
		String[] bindingArguments = new String[idsOfObjectsToDelete.length];
		StringBuffer inClause = new StringBuffer();
		inClause.append("(");
		for (int i = 0; i < idsOfObjectsToDelete.length; i++) {
			if (i > 0) {
				inClause.append(",");
			}
			inClause.append("?");
			bindingArguments[i] = Integer.toString(idsOfObjectsToDelete[i]);
		}

		inClause.append(")");
		String whereClause = inClause.toString();


		boolean success = false;
		switch (pType) {
			case 0:
			case 7:
				tableName = "pois";
				try {
					synchronized(mDatabaseWriteLock) {
						database.beginTransactionNonExclusive();
						String poiIDColumnName = "POI_ID";
						database.delete(tableName, poiIDColumnName + " IN " + whereClause, bindingArguments);
						database.setTransactionSuccessful();
						database.endTransaction();
					}
					success = true;
				} catch (SQLiteException e) {
					// Goes through the public endTransaction, which ends the open transaction
					// without marking it successful, so the batch is rolled back.
					endTransaction(false);
					success = false;
				}

				break;

			case 8:

				tableName = "routes";
				try {
					String poiIDColumnName;
					synchronized(mDatabaseWriteLock) {
						database.beginTransactionNonExclusive();
						poiIDColumnName = "POI_ID";
						database.delete(tableName, poiIDColumnName + " IN " + whereClause, bindingArguments);

						//also delete route data
						idsOfObjectsToDelete = getObjectIDsByType(pType);

						//bind the IDs of the remaining routes as arguments
						bindingArguments = new String[idsOfObjectsToDelete.length];
						inClause.setLength(0);
						inClause.append("(");
						for (int i = 0; i < idsOfObjectsToDelete.length; i++) {
							if (i > 0) {
								inClause.append(",");
							}
							inClause.append("?");
							bindingArguments[i] = Integer.toString(idsOfObjectsToDelete[i]);
						}

						inClause.append(")");
						whereClause = inClause.toString();

						//delete the indices of routes that no longer exist
						database.delete("route_waypoint_indices",
								"ROUTE_POI_ID NOT IN " + whereClause,
								bindingArguments);

						//delete the waypoints of routes that no longer exist
						database.delete("route_waypoint_data",
								"ROUTE_POI_ID NOT IN " + whereClause,
								bindingArguments);

						database.setTransactionSuccessful();
						database.endTransaction();
					}
					//tell the world that something happened
					mRouteListChangedObservable.onNext(null);
					success = true;
				} catch (SQLiteException e) {
					endTransaction(false);
					success = false;
				}

				break;
			case 9:
				try {
					// Track deletion goes through TrackStorage one ID at a time and opens no
					// transaction here.
					for (int i = 0; i < idsOfObjectsToDelete.length; i++) {
						TrackStorage.getInstance().deleteTrackBlocking(idsOfObjectsToDelete[i]);
					}
					success = true;
				} catch (SQLiteException e) {
					endTransaction(false);
					success = false;
				}

				break;
			default:
				//no support for other objects
				success = true;
		}

		return success;

	}

	/**
	 * Loads the route object from the database.
	 *
	 * @param pServerID the Route's serverID. If there is more than one route with the same id, it returns the first one found.
	 * @return the loaded VRRoute object.
	 */
	@Override
	public VRRoute loadRouteForServerId(String pServerID) {

		final SQLiteDatabase database = mDatabase;

		if (database == null) {
			VRDebug.logWarning(15, "Can't load routes, database not initialised.");
			return null;
		}

		if (pServerID == null)
			return null;

		VRRoute myRoute = null;
		Cursor mRouteCursor = null;
		boolean result = false;
		synchronized(mDatabaseWriteLock) {
			try {
				mRouteCursor = database.query("routes", VRObjectPersistenceController.ROUTE_COLUMNS,
						"SERVER_ID = ?", new String[] {pServerID}, null, null, null);

				if (mRouteCursor != null)
					if (mRouteCursor.moveToFirst())
						myRoute = getRouteFromQueryResult(mRouteCursor);

				result = true;
			} catch (SQLiteException e) {
				VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
			} finally {
				if (mRouteCursor != null)
					mRouteCursor.close();
			}
		}

		if (result)
			return myRoute;
		else
			return null;
	}

	/**
	 * Returns 0 when the database is missing or closed, or when the count query fails.
	 */
	@Override
	public int getPOICount() {
		int result = 0;
		Cursor c = null;
		try {
			final SQLiteDatabase database = mDatabase;
			if (database == null || !database.isOpen()) {
				return 0;
			}
			c = database.rawQuery("SELECT COUNT(*) FROM pois", null);
			c.moveToFirst();
			result = c.getInt(0);
		} catch (SQLiteException e) {
		} catch (IllegalStateException e) {
			VRLogger.logd("Android11", "VRAndroidObjectPersistenceController.getPOICount - IllegalStateException error   " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Falls back to 0 in the same cases as getPOICount.
	 */
	@Override
	public int getRoutesCount() {
		int result = 0;
		Cursor c = null;
		try {
			final SQLiteDatabase database = mDatabase;
			if (database == null || !database.isOpen()) {
				return 0;
			}
			c = database.rawQuery("SELECT COUNT(*) FROM routes", null);
			c.moveToFirst();
			result = c.getInt(0);
		} catch (SQLiteException e) {
			return result;
		} catch (IllegalStateException e) {
			VRLogger.logd("Android11", "VRAndroidObjectPersistenceController.getRoutesCount - IllegalStateException error   " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}


	/**
	 * Adds a row whose IMPORT_COUNTRY is -1; no other column is set here.
	 */
	public void markOldDataAsImported() {
		SQLiteDatabase database = mDatabase;
		if (database == null) {
			VRDebug.logWarning(15, "Can't import old data, database missings.");
			return;
		}
		ContentValues editedValues = new ContentValues();
		editedValues.put("IMPORT_COUNTRY", (short) -1);
		database.insert("import", null, editedValues);
	}

	/**
	 * The buddy argument isn't used: the manager saves all of its state at once. Returns false
	 * once close() has cleared the manager or when none was obtained.
	 */
	@Override
	public boolean saveBuddy(VRBuddy pBuddy) {
		BuddyManager mgr = mBeaconMgr;
		if (mgr != null) {
			mgr.save();
			return true;
		}
		return false;
	}

	/**
	 * The cached range is dropped first so that getLogTableIDs rebuilds it from the table. The
	 * rebuild runs under mDatabaseWriteLock to keep the lock order write lock first, then
	 * mLogIdsLock.
	 */
	private void refreshLogIds() {
		synchronized(mLogIdsLock) {
			mLogIDs = null;
		}
		synchronized(mDatabaseWriteLock) {
			getLogTableIDs();
		}
	}

	/**
	 * returns existing ids in log table
	 * used to determine whether it's necessary to clear log table when log table has become too big to save
	 */
	private IdRange getLogTableIDs() {

		IdRange logIDs = mLogIDs;
		if (logIDs != null) {
			return logIDs;
		}

		synchronized(mLogIdsLock) {
			if (mLogIDs == null) {

				mLogIDs = new IdRange();

				// The flag only chooses which aggregate is queried: false asks for MIN and true
				// for MAX.
				boolean reachedTheVeryTop = false;
				int min = getLogsMinMaxID(reachedTheVeryTop);
				reachedTheVeryTop = true;
				int max = getLogsMinMaxID(reachedTheVeryTop);

				final int maxLength = 4000;
				// The table is capped at 4000 IDs below the newest one. With min 1 and max 5000,
				// min becomes 1000 and rows with IDs below 1000 are deleted.
				if (max - min > maxLength) {
					//delete the oldest ones
					min = max - maxLength;
					deleteLogs(false, min);
				}

				mLogIDs.maxId = max;
				mLogIDs.minId = min;

			}
		}

		return mLogIDs;
	}

	/**
	 * finds out the lowest or highest existing ID in the table
	 *
	 * @param pMax whether to find the lowest or highest ID
	 * @return found ID, 0 on a query error, or 10000/1 if there is no database
	 */
	private int getLogsMinMaxID(boolean pMax) {
		String pMinMax = pMax ? "MAX" : "MIN";
		String query = ("SELECT " + pMinMax + "(LOG_COL_ID) AS res FROM troubleshoot_log");
		synchronized(mDatabaseWriteLock) {
			Cursor logs = null;
			int result = 0;

			try {
				final SQLiteDatabase database = mDatabase;
				if (database == null) {
					return pMax ? 10000 : 1; //fall back to something realistic
				}
				logs = database.rawQuery(query, null);
				logs.moveToFirst();
				result = logs.getInt(0);
			} catch (SQLException e) {
			} finally {
				if (logs != null)
					logs.close();
			}
			return result;
		}

	}

	/**
	 * inserts data as one entry into LOG table
	 *
	 * @param pMessage message to insert
	 * @return successful
	 */
	public boolean insertLog(VRUserLog.Message pMessage) {

		final SQLiteDatabase db = mDatabase;

		if (db == null)
			return false;

		boolean statusOK = false;
		synchronized(mDatabaseWriteLock) {
			long rowID;
			try {
				ContentValues cv = new ContentValues();
				cv.put("LOG_COL_ID", getLogTableIDs().getNewId());
				cv.put("LOG_COL_DATE", pMessage.getDate());
				cv.put("LOG_COL_TAG", pMessage.getTag());
				cv.put("LOG_COL_DESCRIPTION", pMessage.getDescription());

				// Java monitors are reentrant, so taking the lock again on the same thread doesn't
				// block.
				synchronized(mDatabaseWriteLock) {
					rowID = db.insert("troubleshoot_log", null, cv);
				}

			} catch (Exception e) {
				//something went wrong
				return false;
			}
			statusOK = (rowID != -1);
		}

		return statusOK;
	}

	/**
	 * Deletes all logs in the database, or only those with an ID below pMinNewID
	 */
	private void deleteLogs(boolean pAll, int pMinNewID) {
		final SQLiteDatabase db = mDatabase;
		if (db == null)
			return;
		synchronized(mDatabaseWriteLock) {
			if (pAll)
				db.delete("troubleshoot_log", "LOG_COL_ID>=?", new String[] {Integer.toString(0)});
			else
				db.delete("troubleshoot_log", "LOG_COL_ID<?", new String[] {Integer.toString(pMinNewID)});
		}
	}

	/**
	 * After deleting every row, the cached range is rebuilt so new IDs follow the maximum read
	 * from the emptied table.
	 */
	public void clearLogs() {
		deleteLogs(true, 0);
		refreshLogIds();
	}

	/**
	 * passes each stored message to the callback
	 */
	public void getAllLogs(OneLogRecordRead pCallback) {

		final SQLiteDatabase db = mDatabase;

		if (db == null)
			return;

		synchronized(mDatabaseWriteLock) {
			Cursor logs = null;
			String where = "(LOG_COL_ID>=0)";

			try {
				logs = db.query("troubleshoot_log", VRObjectDatabaseOpenHelper.LOG_ALL_COLUMNS, where, null, null, null, null);

				if (logs != null) {
					if (logs.moveToFirst()) {
						while (!logs.isAfterLast()) {
							pCallback.gotNextMessage(getLogMessageFromQueryResult(logs));

							logs.moveToNext();
						}
					}
				}

			} catch (SQLiteException e) {
				VRDebug.logWarning(15, "DB Error while loading Logs: " + VRDebug.getStackTraceString(e));
			} finally {
				if (logs != null)
					logs.close();
			}
		}

	}

	/**
	 * converts from one line of query to message
	 */
	private VRUserLog.Message getLogMessageFromQueryResult(Cursor pQueryResult) {
		long date = (pQueryResult.getLong(pQueryResult.getColumnIndex("LOG_COL_DATE")));
		String tag = pQueryResult.getString(pQueryResult.getColumnIndex("LOG_COL_TAG"));
		String description = pQueryResult.getString(pQueryResult.getColumnIndex("LOG_COL_DESCRIPTION"));

		return new VRUserLog.Message(date, tag, description);
	}


	/**
	 * Background work is handed to the shared medium-priority executor rather than run on the
	 * caller's thread.
	 */
	@Override
	protected void handleJobInTheBackground(Runnable pJob) {
		VRExecutorProvider.getMediumPriorityExecutor().execute(pJob);
	}

	/**
	 * Holds the lowest and highest log IDs; minId is stored but isn't read anywhere here.
	 */
	private static class IdRange {
		private int minId;
		private int maxId = 0;

		public IdRange() {
		}

		/**
		 * Increments before returning, so with maxId at 4999 the next entry gets 5000 and the
		 * range then ends at 5000.
		 */
		public synchronized int getNewId() {
			return ++maxId;
		}

	}

	/**
	 * Receives log messages one at a time from getAllLogs as the cursor is read.
	 */
	public static interface OneLogRecordRead {
		public void gotNextMessage(VRUserLog.Message pMessage);
	}

}
