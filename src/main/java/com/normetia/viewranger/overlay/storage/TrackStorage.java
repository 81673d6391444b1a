/*
 * Stores VRTrack objects as rows of the "tracks" SQLite table held by the shared object
 * persistence controller, turning tracks into rows and rows back into tracks. Track reads go
 * through VRObjectPersistenceCacheController, so a track that is already cached is returned as
 * that same instance. Many queries and writes synchronize on mDatabaseWriteLock. The blocking
 * methods do the work, and the Observable wrappers run them on VRSchedulers.database() when
 * subscribed. Saves and deletes update the cache and then push events through two PublishSubjects
 * that callers can observe, with optional debouncing.
 */
package com.normetia.viewranger.overlay.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.MemoryKeyValueStore;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.overlay.VRObjectPersistenceCacheController;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class TrackStorage
{
	private static TrackStorage sInstance;

	/**
	 * Lazily creates the single shared instance on the first call and returns that same object on
	 * later calls.
	 */
	public static TrackStorage getInstance()
	{
		if (sInstance == null)
			sInstance = new TrackStorage();
		return sInstance;
	}

	/**
	 * Light result of a track search: the row's POI_ID and the centre of its stored bounding box,
	 * with no track object built.
	 */
	public static class TrackDatabaseSearchResult
	{
		public int poiId;
		public VRCoordinate position;
	}

	/**
	 * Projection for full track loads. getTrackFromQueryResult looks columns up by name, so the
	 * order here does not affect it.
	 */
	protected static final String TRACK_COLUMNS[] = new String[] { "POI_ID", "SERVER_ID", "NAME", "LAST_MODIFIED_TIME", "BOTTOM_LAT", "TOP_LAT", "LEFT_LON", "RIGHT_LON", "FLAGS", "COLOR", "POINT_FILENAME", "POINT_APPFOLDERID", "POINT_COUNT", "FIRST_POINT_TIMESTAMP", "LAST_POINT_TIMESTAMP", "DISTANCE", "AVERAGE_SPEED", "DURATION", "GRID_COORD_TYPE", "CATEGORYID", "ROUTE_POI_ID", "PROPERTIES" };

	/**
	 * Held around reads as well as writes, for example loadTrackBlocking, so those statements run
	 * one at a time within this instance.
	 */
	protected final Object mDatabaseWriteLock = new Object();
	/**
	 * Emits null after any save or delete so that list views can refresh. A PublishSubject only
	 * delivers events raised after a subscriber has subscribed.
	 */
	protected PublishSubject<Void> mTrackListChangedObservable = PublishSubject.create();
	/**
	 * Emits the track that was saved, deleted or passed to fakeTrackChangedEvent.
	 */
	protected PublishSubject<VRTrack> mTrackChangedObservable = PublishSubject.create();

	/**
	 * Cold wrapper. Nothing is read until subscription, and then loadTrackBlocking runs on the
	 * database scheduler and emits one value, which may be null.
	 */
	public Observable<VRTrack> loadTrack(final int trackPoiId)
	{
		return Observable.create(new Observable.OnSubscribe<VRTrack>()
		{
			@Override
			public void call(Subscriber<? super VRTrack> subscriber)
			{
				subscriber.onNext(loadTrackBlocking(trackPoiId));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	/**
	 * Returns the cached instance if there is one; otherwise it queries by POI_ID. It returns null
	 * when the database is missing, when no row matches, or when a SQLiteException occurs.
	 */
	public VRTrack loadTrackBlocking(int trackPoiId)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't load tracks, database not initialised.");
			return null;
		}

		// Check cache here to help reduce how often we have to acquire db lock
		VRTrack track = VRObjectPersistenceCacheController.getTrack(VRTrack.getBaseObjectIdFromPoiId(trackPoiId));
		if (track != null)
		{
			return track;
		}

		boolean success = true;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;
			try
			{
				cursor = database.query("tracks", TRACK_COLUMNS, "POI_ID = ?", new String[] { Integer.toString(trackPoiId) }, null, null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.moveToFirst())
				{
					// checkCache is false because the cache was already consulted before the lock
					// was taken.
					track = getTrackFromQueryResult(cursor, false);
				}
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while loading tracks: " + VRDebug.getStackTraceString(e));
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return success ? track : null;
	}

	/**
	 * Picks the row with the largest FIRST_POINT_TIMESTAMP that is below
	 * System.currentTimeMillis(). The limit of 1 means at most one track is built. It returns null
	 * when the database is missing, when no row qualifies, or on a SQLiteException.
	 */
	public VRTrack loadMostRecentTrack()
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
			return null;

		boolean success = true;
		VRTrack track = null;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;
			try
			{
				long currentTime = System.currentTimeMillis();
				cursor = database.query("tracks", TRACK_COLUMNS, "FIRST_POINT_TIMESTAMP < ?", new String[] { Long.toString(currentTime) }, null, null, "FIRST_POINT_TIMESTAMP DESC", " 1");
				if (cursor != null && cursor.moveToFirst() && cursor.moveToFirst())
				{
					track = getTrackFromQueryResult(cursor, true);
				}
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while loading tracks: " + VRDebug.getStackTraceString(e));
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return success ? track : null;
	}

	/**
	 * Appends matching tracks to trackList and returns that same collection, or null on a missing
	 * database or a SQLiteException. Tracks that are already cached are added as their cached
	 * instances.
	 */
	public Collection<VRBaseObject> loadTracks(double bottom, double top, double left, double right, boolean loadAllTracks, boolean loadHideableTracks, Collection<VRBaseObject> trackList, VRBaseObject selectedObject)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't load tracks, database not initialised.");
			return null;
		}

		boolean success = true;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;

			try
			{
				String where = null;
				String[] selectionArgs = null;
				// When loadAllTracks is true, where and selectionArgs stay null, so every row is
				// loaded and no filtering or exclusion applies.
				if (!loadAllTracks)
				{
					StringBuffer sqlWhereClause = new StringBuffer();
					sqlWhereClause.append('(');
					// The bounding-box condition and its arguments come from the shared
					// controller. The resulting clause has the shape "(box [OR POI_ID = selected])
					// AND POI_ID NOT IN (...) [AND (FLAGS & 4) = 0]".
					selectionArgs = VRObjectPersistenceController.getObjectSelectSQLWhereClause(sqlWhereClause, "TOP_LAT", "BOTTOM_LAT", "LEFT_LON", "RIGHT_LON", bottom, top, left, right);

					// Ensure if a track is currently selected we return it
					// regardless of position
					if (selectedObject != null && selectedObject.getTypeValue() == 8)
					{
						sqlWhereClause.append(" OR ");
						sqlWhereClause.append("POI_ID");
						sqlWhereClause.append(" = ");
						sqlWhereClause.append(selectedObject.getPOIID());
					}

					// Filter out tracks already in the trackList
					sqlWhereClause.append(')');
					sqlWhereClause.append(" AND ");
					sqlWhereClause.append("POI_ID");
					sqlWhereClause.append(" NOT IN (");
					boolean first = true;
					// Only entries whose type value is 9 go into the exclusion list. For example,
					// two such entries with POI IDs 5 and -2 produce "NOT IN (5,-2)".
					for (VRBaseObject obj : trackList)
					{
						if (obj.getTypeValue() == 9)
						{
							if (!first)
							{
								sqlWhereClause.append(',');
							}
							else
							{
								first = false;
							}
							sqlWhereClause.append(obj.getPOIID());
						}
					}
					sqlWhereClause.append(')');

					// filter out hidden tracks
					if (loadHideableTracks)
					{
						// When loadHideableTracks is true, rows with bit 4 set in FLAGS are
						// excluded.
						sqlWhereClause.append(" AND (");
						sqlWhereClause.append("FLAGS");
						sqlWhereClause.append(" & ");
						sqlWhereClause.append(4);
						sqlWhereClause.append(") = 0");
					}

					where = sqlWhereClause.toString();
				}
				cursor = database.query("tracks", TRACK_COLUMNS, where, selectionArgs, null, null, null);

				if (cursor != null && cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						trackList.add(getTrackFromQueryResult(cursor, true));
						cursor.moveToNext();
					}
				}
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while loading tracks: " + VRDebug.getStackTraceString(e));
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return success ? trackList : null;
	}

	/**
	 * Copies only the map's values into the selection arguments, in entrySet iteration order, and
	 * passes a null where clause. It returns false at once if resultList is null.
	 */
	public boolean searchTracks(Collection<TrackDatabaseSearchResult> resultList, HashMap<String, String> properties, String orderByColumn)
	{
		if (resultList == null)
			return false;
		String[] selectionArgs = null;
		if (properties != null && properties.size() > 0)
		{

			selectionArgs = new String[properties.size()];
			int i = 0;
			for (Map.Entry<String, String> pair : properties.entrySet())
			{
				String value = pair.getValue();

				selectionArgs[i] = value;
				i++;
			}
		}
		return searchTracks(resultList, null, selectionArgs, orderByColumn);
	}

	/**
	 * Cold wrapper that runs a search over every row, ordered by orderByColumn, on the database
	 * scheduler and emits the full list once.
	 */
	public static Observable<List<TrackDatabaseSearchResult>> searchTracks(final String orderByColumn)
	{
		return Observable.create(new Observable.OnSubscribe<List<TrackDatabaseSearchResult>>()
		{
			@Override
			public void call(Subscriber<? super List<TrackDatabaseSearchResult>> subscriber)
			{
				subscriber.onNext(searchTracksBlocking(orderByColumn));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	private static List<TrackDatabaseSearchResult> searchTracksBlocking(String orderByColumn)
	{
		ArrayList<TrackDatabaseSearchResult> results = new ArrayList<>();
		// Goes through the singleton because this static method has no instance of its own, and
		// passes null properties so that no selection arguments are set.
		getInstance().searchTracks(results, null, orderByColumn);
		return results;
	}

	/**
	 * Appends one result per matching row. It returns false when the database is null, when
	 * resultList is null, when isInitialized reports the database as closed or read-only, or on a
	 * SQLiteException. Results added before an error stay in resultList.
	 */
	public boolean searchTracks(Collection<TrackDatabaseSearchResult> resultList, String where, String[] whereArgList, String orderByColumn)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			return false;
		}

		if (resultList == null)
		{
			return false;
		}

		if (!isInitialized())
		{
			return false;
		}

		boolean success = true;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;
			try
			{

				cursor = database.query("tracks", new String[] { "POI_ID", "SERVER_ID", "TOP_LAT", "LEFT_LON", "BOTTOM_LAT", "RIGHT_LON" }, where, whereArgList, null, null, orderByColumn);

				if (cursor != null && cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						TrackDatabaseSearchResult newTrackResult = new TrackDatabaseSearchResult();
						newTrackResult.poiId = cursor.getInt(0);

						String serverId = cursor.getString(1);

						double top = cursor.getDouble(2);
						double left = cursor.getDouble(3);
						double bottom = cursor.getDouble(4);
						double right = cursor.getDouble(5);

						// Each result's position is the centre of the rectangle built from
						// TOP_LAT, LEFT_LON, BOTTOM_LAT and RIGHT_LON, in that argument order.
						VRCoordinateRect coordinateRect = new VRCoordinateRect(top, left, bottom, right);
						newTrackResult.position = coordinateRect.center();
						resultList.add(newTrackResult);
						cursor.moveToNext();
					}
				}
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return success;
	}

	/**
	 * Loads tracks whose FLAGS either have any bit of flag set (with true) or have none of them
	 * set (with false). It returns trackList unchanged when there is no database, and null on a
	 * SQLiteException.
	 */
	@Deprecated
	public Collection<VRBaseObject> loadTracksWithFlag(int flag, boolean with, Collection<VRBaseObject> trackList)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			return trackList;
		}

		boolean success = true;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;
			try
			{
				// For example, flag 4 with with=true gives "( (FLAGS & 4) !=0 ) ", while flag 0
				// with with=false matches every row, because FLAGS & 0 is always 0.
				String where = "( (FLAGS & " + flag + (with ? ") !=0 " : ") = 0 ") + ") ";

				cursor = database.query("tracks", TRACK_COLUMNS, where, null, null, null, null);

				if (cursor != null && cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						trackList.add(getTrackFromQueryResult(cursor, true));

						cursor.moveToNext();
					}
				}
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while loading tracks: " + VRDebug.getStackTraceString(e));
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return success ? trackList : null;
	}

	/**
	 * Hot, cached save. The internal subscribe() starts saveBlocking at once on the database
	 * scheduler. cache() lets later subscribers receive the same result without saving again.
	 */
	public Observable<Boolean> save(final VRTrack track)
	{
		Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>()
		{
			@Override
			public void call(Subscriber<? super Boolean> subscriber)
			{
				subscriber.onNext(saveBlocking(track));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database()).cache();
		// This internal subscription only swallows errors, after recording them as a custom crash.
		// Callers who subscribe to the returned observable still receive any error itself.
		observable
				.onErrorReturn(new Func1<Throwable, Boolean>()
				{
					@Override
					public Boolean call(Throwable throwable)
					{
						VRUncaughtExceptionHandler.getInstance().saveCustomCrash("error while saving track. Not crashing, but this SHOULD NOT happen.", throwable);
						throwable.printStackTrace();
						return null;
					}
				})
				.subscribe();
		return observable;
	}

	/**
	 * Writes every column of the track, assigns a new POI ID if it has none, updates the cache and
	 * then emits change events. It returns false on a missing database or on a caught insert
	 * failure, and in those cases no events are emitted.
	 */
	public boolean saveBlocking(VRTrack aTrack)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			return false;
		}

		ContentValues values = new ContentValues();

		// Point data is written out before its statistics are read below, so the stored counts and
		// times reflect the saved points.
		if (aTrack.getPointsNeedResave())
		{
			aTrack.savePointData();
		}

		values.put("NAME", aTrack.getName());

		boolean temporaryTrack = false;
		if (aTrack.getPOIID() != 0)
		{
			values.put("POI_ID", aTrack.getPOIID());
		}
		else
		{
			// A new ID is one below the current smallest POI_ID. For example, a minimum of -4
			// gives -5, and a minimum of 12 gives 11, so the new ID is always below every existing
			// one.
			aTrack.setPOIID(getMinTrackId() - 1);
			values.put("POI_ID", aTrack.getPOIID());
			// Only a new track that carries the recording flag is treated as temporary, and only
			// then are its photos moved after the insert.
			temporaryTrack = aTrack.isRecordingTrackFlag();
		}

		values.put("FLAGS", aTrack.getFlags());

		VRCoordinateRect rect;

		// Bounds are recalculated from the points where possible, and the existing coordinate
		// bounds are used when recalculation returns null.
		rect = aTrack.reCalculateBounds(false);
		if (rect == null)
			rect = aTrack.getCoordinateBounds();
		short gridtype = aTrack.getGridPositionCoordType();

		values.put("BOTTOM_LAT", rect.getNorthLatitude());
		values.put("TOP_LAT", rect.getSouthLatitude());
		values.put("LEFT_LON", rect.getWestLongitude());
		values.put("RIGHT_LON", rect.getEastLongitude());

		values.put("COLOR", aTrack.getColour().asInt());

		String trackFilename = aTrack.getFilename();
		values.put("POINT_FILENAME", trackFilename);
		values.put("POINT_APPFOLDERID", aTrack.getAppFolderId());

		values.put("GRID_COORD_TYPE", gridtype);

		values.put("LAST_MODIFIED_TIME", aTrack.getLastModifiedTime());
		values.put("SERVER_ID", aTrack.getServerId());

		values.put("CATEGORYID", aTrack.getRouteCategory());
		values.put("POINT_COUNT", aTrack.getCount());
		values.put("FIRST_POINT_TIMESTAMP", aTrack.getStats().getFirstTimeBlocking());
		values.put("LAST_POINT_TIMESTAMP", aTrack.getStats().getLastTimeBlocking());
		values.put("AVERAGE_SPEED", aTrack.getStats().getAverageSpeedBlocking(null));
		values.put("DURATION", aTrack.getStats().getDurationBlocking(true, null));
		values.put("DISTANCE", aTrack.getStats().getDistanceBlocking(true, null));
		values.put("ROUTE_POI_ID", aTrack.getRoutePoiId());

		// Properties are stored as text, which getTrackFromQueryResult turns back into a
		// MemoryKeyValueStore.
		values.put("PROPERTIES", aTrack.getProperties().toString());

		// Update the cache so this object is the one returned for cache queries.
		VRObjectPersistenceCacheController.add(aTrack);

		long result;
		synchronized (mDatabaseWriteLock)
		{
			try
			{
				// insertOrThrow reports failure by throwing, and the three handlers below each
				// return false. The cache has already been updated at this point, so it keeps the
				// new instance even when the insert fails.
				result = database.insertOrThrow("tracks", null, values);
				if (temporaryTrack)
				{
					// The flag is cleared only after the row exists, so a failed insert leaves the
					// track still marked as recording.
					aTrack.setIsRecordingTrackFlag(false);
					// Move any photos from a temp track by setting the POI ID.
					TrackPhotosUploadDatabase.getInstance().renameTrackPoiId(0, aTrack.getPOIID());
				}
			}
			catch (NullPointerException e)
			{
				Analytics.logError("Trying to save track: " + e, false);
				return false;
			}
			catch (IllegalStateException e)
			{
				Analytics.logError("Trying to save track: " + e, false);
				return false;
			}
			catch (android.database.SQLException e)
			{
				Analytics.logError("Trying to save track: " + e, false);
				return false;
			}
		}

		// Events are emitted after the lock is released, so subscribers that query the database
		// are not blocked by this save.
		mTrackChangedObservable.onNext(aTrack);
		mTrackListChangedObservable.onNext(null);

		return (result != -1);
	}

	/**
	 * Builds a track from the first row with a matching SERVER_ID, or returns the cached instance
	 * for that row. Other matches are ignored.
	 */
	public VRTrack loadTrackForServerId(String serverId)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't load tracks, database not initialised.");
			return null;
		}

		boolean success = true;
		VRTrack track = null;
		Cursor cursor = null;

		try
		{
			cursor = database.query("tracks", TRACK_COLUMNS, "SERVER_ID = ?", new String[] { serverId }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				track = getTrackFromQueryResult(cursor, true);
			}
		}
		catch (SQLiteException e)
		{
			VRDebug.logWarning(15, "DB Error while loading tracks: " + VRDebug.getStackTraceString(e));
			success = false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return success ? track : null;
	}

	/**
	 * Turns the cursor's current row into a track, or returns the cached instance when checkCache
	 * is set. The cursor must be on a row; it is not advanced here.
	 */
	private VRTrack getTrackFromQueryResult(Cursor cursor, boolean checkCache)
	{
		VRTrack newTrack = null;
		if (cursor != null && !cursor.isAfterLast())
		{
			int poiId = cursor.getInt(cursor.getColumnIndex("POI_ID"));
			// A POI_ID of 0 gives null, and that null is neither cached nor treated as an error by
			// the callers above.
			if (poiId == 0)
			{
				return null;
			}
			if (checkCache)
			{
				VRTrack track = VRObjectPersistenceCacheController.getTrack(VRTrack.getBaseObjectIdFromPoiId(poiId));
				if (track != null)
				{
					return track;
				}
			}

			newTrack = new VRTrack();

			// The stored bounds are converted twice. They are converted once into the grid system
			// recorded with the track, for the original position, and once into the current map
			// country, for the display bounds. Coordinates are truncated to int in both cases.
			short gridcoordtypeOriginal = cursor.getShort(cursor.getColumnIndex("GRID_COORD_TYPE"));

			VRDoublePoint pointBottomLeft = VRCoordConvertor.getConvertor().convertLatLongToEN(cursor.getDouble(cursor.getColumnIndex("BOTTOM_LAT")), cursor.getDouble(cursor.getColumnIndex("LEFT_LON")), VRCoordConvertor.getConvertor().getCoordSystem(gridcoordtypeOriginal));

			VRDoublePoint pointTopRight = VRCoordConvertor.getConvertor().convertLatLongToEN(cursor.getDouble(cursor.getColumnIndex("TOP_LAT")), cursor.getDouble(cursor.getColumnIndex("RIGHT_LON")), VRCoordConvertor.getConvertor().getCoordSystem(gridcoordtypeOriginal));

			VRRectangle trackBounds = new VRRectangle((int) pointBottomLeft.x, (int) pointTopRight.y, (int) pointTopRight.x, (int) pointBottomLeft.y);

			newTrack.setPositionOriginalCountry(gridcoordtypeOriginal);
			newTrack.getPositionOriginal().setRect(trackBounds);


			// The track is re-tagged with the current map country, so its bounds and grid type
			// match the map being shown.
			short gridcoordtype = MapSettings.getInstance().getCountry();

			VRDoublePoint pointBottomLeft2 = VRCoordConvertor.getConvertor().convertLatLongToEN(cursor.getDouble(cursor.getColumnIndex("BOTTOM_LAT")), cursor.getDouble(cursor.getColumnIndex("LEFT_LON")), VRCoordConvertor.getConvertor().getCoordSystem(gridcoordtype));

			VRDoublePoint pointTopRight2 = VRCoordConvertor.getConvertor().convertLatLongToEN(cursor.getDouble(cursor.getColumnIndex("TOP_LAT")), cursor.getDouble(cursor.getColumnIndex("RIGHT_LON")), VRCoordConvertor.getConvertor().getCoordSystem(gridcoordtype));

			trackBounds = new VRRectangle((int) pointBottomLeft2.x, (int) pointTopRight2.y, (int) pointTopRight2.x, (int) pointBottomLeft2.y);
			newTrack.setBounds(trackBounds);
			newTrack.setGridPositionCoordType(gridcoordtype);


			newTrack.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			newTrack.setPOIID(cursor.getInt(cursor.getColumnIndex("POI_ID")));
			newTrack.setColor(new VRColor(cursor.getInt(cursor.getColumnIndex("COLOR"))));
			// FLAGS is read as a short and narrowed to a byte, so only its low 8 bits survive.
			newTrack.setFlags((byte) cursor.getShort(cursor.getColumnIndex("FLAGS")));
			newTrack.setLastModifiedTime(cursor.getLong(cursor.getColumnIndex("LAST_MODIFIED_TIME")));
			newTrack.setTrackServerId(cursor.getString(cursor.getColumnIndex("SERVER_ID")));

			newTrack.setFilename(cursor.getString(cursor.getColumnIndex("POINT_FILENAME")));
			newTrack.setAppFolderId(cursor.getString(cursor.getColumnIndex("POINT_APPFOLDERID")));

			newTrack.setRouteCategory(cursor.getInt(cursor.getColumnIndex("CATEGORYID")));
			double totalDistance = cursor.getDouble(cursor.getColumnIndex("DISTANCE"));
			newTrack.getStats().getPersistedStats().setLength(totalDistance);
			newTrack.setCount(cursor.getInt(cursor.getColumnIndex("POINT_COUNT")));
			newTrack.getStats().getPersistedStats().setFirstTime(cursor.getLong(cursor.getColumnIndex("FIRST_POINT_TIMESTAMP")));
			newTrack.getStats().getPersistedStats().setLastTime(cursor.getLong(cursor.getColumnIndex("LAST_POINT_TIMESTAMP")));
			newTrack.getStats().getPersistedStats().setAverageSpeed(cursor.getDouble(cursor.getColumnIndex("AVERAGE_SPEED")));
			newTrack.getStats().getPersistedStats().setTotalDuration(cursor.getLong(cursor.getColumnIndex("DURATION")));

			// Set the route POI ID from the field in the table
			newTrack.setRoutePoiId(cursor.getInt(cursor.getColumnIndex("ROUTE_POI_ID")));

			// The column lookup guards against a projection without PROPERTIES. A NULL value, such
			// as one written by clearTrackProperties, leaves the track's default properties in
			// place.
			if (cursor.getColumnIndex("PROPERTIES") >= 0 && cursor.getString(cursor.getColumnIndex("PROPERTIES")) != null)
			{
				MemoryKeyValueStore newProperties = new MemoryKeyValueStore(cursor.getString(cursor.getColumnIndex("PROPERTIES")));
				newTrack.setProperties(newProperties);
			}

			// Mark tracks that have a point file
			byte orgFlags = newTrack.getFlags();
			// Bit 0x10 is set at load time whenever a point filename exists, whatever the stored
			// FLAGS hold.
			if (newTrack.getFilename() != null)
				orgFlags = (byte) (orgFlags | 0x10);
			newTrack.setFlags(orgFlags);

			newTrack.initialiseRuntimeFlags();
		}

		// Every built track is cached, so later cache-checking loads return this instance.
		VRObjectPersistenceCacheController.add(newTrack);
		return newTrack;
	}

	/**
	 * Returns the row count, or 0 when the database is null, closed or throws.
	 */
	public int getTracksCount()
	{
		Cursor cursor = null;
		try
		{
			SQLiteDatabase database = getDatabase();
			if (database != null && database.isOpen())
			{
				cursor = database.rawQuery("SELECT COUNT(*) FROM tracks", null);
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		}
		catch (SQLiteException e)
		{
			// Ignore
		}
		catch (IllegalStateException e)
		{
			VRLogger.logd("Android11", "TrackStorage.getTracksCount - IllegalStateException error   " + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Returns the distinct non-null point filenames, in sorted order from the TreeSet, or null on
	 * a missing database or a SQLiteException.
	 */
	public Set<String> getUsedTrackFileNames()
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't get object IDs by type, database not initialised.");
			return null;
		}

		boolean success = true;
		TreeSet<String> fileNames = null;
		synchronized (mDatabaseWriteLock)
		{
			Cursor cursor = null;
			try
			{
				cursor = database.query("tracks", new String[] { "POINT_FILENAME" }, null, null, null, null, null);
				if (cursor != null)
				{
					fileNames = new TreeSet<>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						String fileName = cursor.getString(cursor.getColumnIndex("POINT_FILENAME"));
						if (fileName != null)
							fileNames.add(fileName);
						cursor.moveToNext();
					}
				}
			}
			catch (SQLiteException e)
			{
				success = false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		if (!success)
		{
			return null;
		}

		return fileNames;
	}

	/**
	 * Cold wrapper that emits every track once, on the database scheduler.
	 */
	public Observable<List<VRTrack>> loadAllTracks()
	{
		return Observable.create(new Observable.OnSubscribe<List<VRTrack>>()
		{
			@Override
			public void call(Subscriber<? super List<VRTrack>> subscriber)
			{
				subscriber.onNext(loadAllTracksBlocking());
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	private List<VRTrack> loadAllTracksBlocking()
	{
		ArrayList tracks = new ArrayList<>();
		// Flag 0 with with=false matches all rows, as the example in loadTracksWithFlag shows.
		getInstance().loadTracksWithFlag(0, false, tracks);
		return tracks;
	}

	/**
	 * Adds to ids the POI IDs of tracks inside the visible bounds that are not already in ids, and
	 * returns ids, or null on failure. When onlyLoadVisible is set, tracks with bit 4 set in FLAGS
	 * are skipped.
	 */
	public Collection<Integer> loadTrackIdsInBounds(VRCoordinateRect visibleBounds, boolean onlyLoadVisible, Collection<Integer> ids)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't load routes, database not initialised.");
			return null;
		}

		boolean success = true;
		Cursor cursor = null;

		try
		{
			StringBuffer sqlWhereClause = new StringBuffer();
			sqlWhereClause.append('(');
			String[] selectionArgs = VRObjectPersistenceController.getObjectSelectSQLWhereClause(sqlWhereClause, "BOTTOM_LAT", "TOP_LAT", "LEFT_LON", "RIGHT_LON", visibleBounds.getSouthLatitude(), visibleBounds.getNorthLatitude(), visibleBounds.getWestLongitude(), visibleBounds.getEastLongitude());
			sqlWhereClause.append(')');

			// Filter out unnecessary IDs
			sqlWhereClause.append(" AND ");
			sqlWhereClause.append("POI_ID");
			sqlWhereClause.append(" NOT IN (");
			boolean first = true;
			// For example, ids {3, 7} produce "NOT IN (3,7)", so repeated calls with the same
			// collection add only new IDs.
			for (Integer id : ids)
			{
				if (!first)
				{
					sqlWhereClause.append(',');
				}
				else
				{
					first = false;
				}
				sqlWhereClause.append(id + "");
			}
			sqlWhereClause.append(')');

			// filter out hidden tracks
			if (onlyLoadVisible)
			{
				sqlWhereClause.append(" AND (");
				sqlWhereClause.append("FLAGS");
				sqlWhereClause.append(" & ");
				sqlWhereClause.append(4);
				sqlWhereClause.append(") = 0");
			}

			String where = sqlWhereClause.toString();
			cursor = database.query("tracks", new String[] { "POI_ID" }, where, selectionArgs, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					ids.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
		}
		catch (SQLiteException e)
		{
			VRDebug.logWarning(15, "DB Error while loading Routes: " + VRDebug.getStackTraceString(e));
			success = false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return success ? ids : null;
	}

	/**
	 * The track is loaded first, from the cache or the database, because the object form is needed
	 * to mark it deleted. An unknown ID returns false.
	 */
	public boolean deleteTrackBlocking(int trackId)
	{
		VRTrack track = loadTrackBlocking(trackId);
		if (track == null)
		{
			return false;
		}
		return deleteTrackBlocking(track);
	}

	/**
	 * Deletes the row, marks the track deleted, then removes it from the cache and emits both
	 * events. Only SQLException is caught, and it returns false before the cache or events are
	 * touched.
	 */
	public boolean deleteTrackBlocking(VRTrack track)
	{
		try
		{
			SQLiteDatabase database = getDatabase();
			database.delete("tracks", "POI_ID=?", new String[] { Integer.toString(track.getPOIID()) });

			track.setDeleted(true);
			track.deletedByUser();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}

		VRObjectPersistenceCacheController.remove(track.getBaseObjectId());
		mTrackChangedObservable.onNext(track);
		mTrackListChangedObservable.onNext(null);
		return true;
	}

	/**
	 * Emits change events only and does not touch the database. The per-track event is skipped
	 * when track is null.
	 */
	public void onRecordingTrackDeleted(VRTrack track)
	{
		if (track != null)
			mTrackChangedObservable.onNext(track);
		mTrackListChangedObservable.onNext(null);
	}

	/**
	 * Cold wrapper that sets PROPERTIES to NULL for every row with the given server ID and emits
	 * whether the update avoided a SQLiteException.
	 */
	public Observable<Boolean> clearTrackProperties(final String trackServerId)
	{
		return Observable.create(new Observable.OnSubscribe<Boolean>()
		{
			@Override
			public void call(Subscriber<? super Boolean> subscriber)
			{
				subscriber.onNext(clearTrackPropertiesBlocking(trackServerId));
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	private boolean clearTrackPropertiesBlocking(String trackServerId)
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			VRDebug.logWarning(15, "Can't load tracks, database not initialised.");
			return false;
		}

		boolean success = true;
		synchronized (mDatabaseWriteLock)
		{
			try
			{
				ContentValues values = new ContentValues();
				values.putNull("PROPERTIES");
				database.update("tracks", values, "SERVER_ID = ?", new String[] { trackServerId });
			}
			catch (SQLiteException e)
			{
				VRDebug.logWarning(15, "DB Error while clearing track properties: " + VRDebug.getStackTraceString(e));
				success = false;
			}
		}
		return success;
	}

	/**
	 * Reads the smallest stored POI_ID. saveBlocking uses it to assign new IDs below every
	 * existing one.
	 */
	private int getMinTrackId()
	{
		SQLiteDatabase database = getDatabase();
		Cursor cursor = database.query("tracks", new String[] { "min(POI_ID)" }, null, null, null, null, null);
		try
		{
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * A debounce of 0 returns the raw stream. Otherwise, for example with 500, a burst of saves
	 * yields a single event 500 ms after the last one.
	 */
	public Observable<Void> getTrackListChangedObservable(long debounceMs)
	{
		if (debounceMs == 0L)
			return mTrackListChangedObservable.asObservable();
		else
			return mTrackListChangedObservable.asObservable().debounce(debounceMs, TimeUnit.MILLISECONDS);
	}

	public Observable<VRTrack> getTrackChangedObservable()
	{
		return mTrackChangedObservable.asObservable();
	}

	/**
	 * Emits a track-changed event without saving, for changes that did not go through
	 * saveBlocking.
	 */
	public void fakeTrackChangedEvent(VRTrack track)
	{
		mTrackChangedObservable.onNext(track);
	}

	/**
	 * False when the database is missing, closed or read-only. If those checks themselves throw,
	 * the database is treated as usable.
	 */
	public boolean isInitialized()
	{
		SQLiteDatabase database = getDatabase();
		if (database == null)
		{
			return false;
		}
		else
		{
			try
			{
				if (!database.isOpen())
				{
					return false;
				}

				if (database.isReadOnly())
				{
					return false;
				}
			}
			catch (Exception e)
			{
				// ignore and treat the database as usable
			}
			return true;
		}
	}

	/**
	 * Every call fetches the database afresh from the shared persistence controller, so the result
	 * can be null until that controller has one.
	 */
	private SQLiteDatabase getDatabase()
	{
		return VRObjectPersistenceController.getObjectPersistenceController().getDatabase();
	}
}
