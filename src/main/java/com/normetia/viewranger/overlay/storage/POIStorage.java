/*
 * Stores user marker POIs in the "pois" table of the shared object-persistence database and
 * rebuilds them as VRUserMarkerPoint objects. The blocking loaders select rows by POI id, server
 * id, flag bits, a missing server id, or a lat/lon box, and turn each row into a POI through
 * getPOIFromQueryResult. The Observable wrappers run those same loaders on the database scheduler.
 * Saves and deletes hold mDatabaseWriteLock around their writes and then fire the PublishSubjects
 * so listeners can refresh one POI or the whole list. The database handle is fetched fresh on each
 * call, and the public methods return early when it is unavailable.
 */
package com.normetia.viewranger.overlay.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.overlay.VRObjectPersistenceCacheController;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.Collection;
import java.util.Iterator;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Handle POI storage in DB
 */
public class POIStorage {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static POIStorage sInstance;

    /**
     * List of POI table columns
     */
    protected static final String[] POI_COLUMNS = {
            "SERVER_ID",
            "NAME",
            "CREATED_TIME",
            "LAST_MODIFIED_TIME",
            "LAT",
            "LON",
            "GRID_COORD_TYPE",
            "EAST",
            "NORTH",
            "POI_ID",
            "POI_CLASS",
            "FLAGS",
            "LINK",
            "ALARM_DISTANCE",
            "ICON_NAME",
            "SYNC_VERSION",
    };

    /**
     * Emits a null payload after each save and each delete that reaches the database step, telling
     * observers to reload the list.
     */
    protected PublishSubject<Void> mPoiListChangedObservable = PublishSubject.create();
    /**
     * Emits the POI after savePoiBlocking; neither delete method emits on this subject.
     */
    protected PublishSubject<VRUserMarkerPoint> mPoiChangedObservable = PublishSubject.create();

    /**
     * Serialises the inserts and deletes done through this instance, including the
     * deleted-server-id bookkeeping in deleteBlocking; reads do not take it.
     */
    protected final Object mDatabaseWriteLock = new Object();

    /**
     * Returns POIStorage instance
     * @return {@link POIStorage} instance
     */
    public static POIStorage getInstance() {
        if (sInstance == null) {
            sInstance = new POIStorage();
        }

        return sInstance;
    }

    /**
     * Loads POI with given POI Id
     *
     * @param iPOIId POI Id to load
     * @return Loaded POI, <code>null</code> on error
     */
    public VRUserMarkerPoint loadPoiBlocking(int iPOIId) {
        // Null comes back for a missing database, for no matching row and for a query error alike,
        // so callers cannot tell these cases apart.
        SQLiteDatabase db = getDatabase();

        if (db == null) {
            VRDebug.logWarning(15,"Can't load POIs, database not initialised.");
            return null;
        }

        Cursor pCursor = null;
        VRUserMarkerPoint loadedPOI = null;

        try {
            pCursor = db.query("pois", POI_COLUMNS,
                    "POI_ID = ?", new String[] { Integer.toString(iPOIId) },
                    null, null, null);

            // Only the first matching row is turned into a POI; any further rows with the same
            // POI_ID are ignored.
            if (pCursor != null && pCursor.moveToFirst()) {
                loadedPOI = getPOIFromQueryResult(pCursor);
            }
        } catch (SQLiteException e) {
            VRDebug.logWarning(15, "DB Error while loading POIs: " + VRDebug.getStackTraceString(e));
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }

        return loadedPOI;
    }

    /**
     * Loads POI with given POI Server Id
     *
     * @param iPOIId POI server id to load
     * @return Loaded POI, <code>null</code> on error
     */
    public VRUserMarkerPoint loadPoiByServerIdBlocking(String iPOIId) {
        // A null server id returns null without touching the database.
        if (iPOIId == null) { return null; }
        SQLiteDatabase db = getDatabase();

        if (db == null) {
            VRDebug.logWarning(15,"Can't load POIs, database not initialised.");
            return null;
        }

        Cursor pCursor = null;
        VRUserMarkerPoint loadedPOI = null;

        try {
            pCursor = db.query("pois", POI_COLUMNS,
                    "SERVER_ID = ?", new String[] { iPOIId },
                    null, null, null);

            if (pCursor != null && pCursor.moveToFirst()) {
                loadedPOI = getPOIFromQueryResult(pCursor);
            }
        } catch (SQLiteException e) {
            VRDebug.logWarning(15, "DB Error while loading POIs: " + VRDebug.getStackTraceString(e));
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }

        return loadedPOI;
    }

    /**
     * Loads POIs in given bounds/with given filters
     *
     * @param left Left
     * @param top Top
     * @param right Right
     * @param bottom bottom
     * @param loadAll Load all POIS, skipping boundary check
     * @param excludeHiddenFromBrowser Should skip POIs hidden from browser
     * @param colResult Collection to fill with POIs
     * @param objectToLoad If not <code>null</code> POI with this id will also be loaded
     *
     * @return Filled <code>colResult</code> collection with POIs, <code>null</code> on error
     */
    public Collection<VRBaseObject> loadPOIs(
        double left,
        double top,
        double right,
        double bottom,
        boolean loadAll,
        boolean excludeHiddenFromBrowser,
        Collection<VRBaseObject> colResult,
        VRBaseObject objectToLoad) {

        SQLiteDatabase db = getDatabase();

        if (db == null) {
            VRDebug.logWarning(15,"Can't load POIs, database not initialised.");
            return null;
        }

        Cursor pCursor = null;

        try {
            String sWhereClause = null;
            String[] pWhereArgs = null;
            // With loadAll the where clause and its args stay null, so every row is returned,
            // ignoring the bounds, the hidden flag and the ids already in colResult.
            if (!loadAll) {
                StringBuffer sb = new StringBuffer();
                sb.append("(");

                // bounding rect search clause
                pWhereArgs = VRObjectPersistenceController.getObjectSelectSQLWhereClause(sb, "LAT", "LAT", "LON", "LON", left, top, right, bottom);

                // add ID
                // Force load of selected object.
                if (objectToLoad != null && objectToLoad.getTypeValue() == 8) {
                    // The forced id is ORed inside the parentheses, so that POI qualifies even
                    // outside the box, but the NOT IN and flag filters added later still apply to
                    // it. This happens only when objectToLoad's type value is 8.
                    sb.append(" OR ");
                    sb.append("POI_ID");
                    sb.append(" = ");
                    sb.append(objectToLoad.getPOIID());
                }

                sb.append(")");

                // Append already present POIs
                boolean bFirstId = true;
                // Excludes POIs already in colResult, so calling again with the same collection
                // appends only new ones. Only point-type entries add their ids, e.g. points 5 and
                // -2 give " AND POI_ID NOT IN (5,-2)". An empty collection gives "NOT IN ()".
                sb.append(" AND ");
                sb.append("POI_ID");
                sb.append(" NOT IN (");
                Iterator<VRBaseObject> pVectorPOIIter = colResult.iterator();
                while (pVectorPOIIter.hasNext()) {
                    VRBaseObject pNext = pVectorPOIIter.next();
                    if (pNext.isAPointType()) {
                        if (!bFirstId) { sb.append(","); }
                        else { bFirstId = false; }
                        sb.append(pNext.getPOIID());
                    }
                }
                sb.append(")");

                // Load only POIs that are visible in the browser.
                if (excludeHiddenFromBrowser) {
                    // Keeps rows whose FLAGS has the 4 bit clear: FLAGS 5 is dropped, FLAGS 3 is
                    // kept.
                    sb.append(" AND (");
                    sb.append("FLAGS");
                    sb.append(" & ");
                    sb.append(4);
                    sb.append(") = 0");
                }

                sWhereClause = sb.toString();
            }

            pCursor = db.query("pois", POI_COLUMNS,
                    sWhereClause, pWhereArgs,
                    null, null, null);

            // Rows are appended to the caller's collection. If an SQLiteException is raised
            // partway through, the method returns null, but rows already added stay in colResult.
            if (pCursor != null && pCursor.moveToFirst()) {
                while (!pCursor.isAfterLast()) {
                    VRUserMarkerPoint pPOI = getPOIFromQueryResult(pCursor);

                    colResult.add(pPOI);

                    pCursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            VRDebug.logWarning(15, "DB Error while loading POIs: " + VRDebug.getStackTraceString(e));

            return null;
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }

        return colResult;
    }

    /**
     * load all POI with specific flag
     * @param iflag flag to check in database
     * @param bOn flag value
     * @param colResult Collection to fill with POIs
     * @return Filled <code>colResult</code> collection with POIs, <code>null</code> on error
     */
    public Collection<VRBaseObject> loadPOIsWithFlag(int iflag, boolean bOn, Collection<VRBaseObject> colResult) {
        // Unlike loadPOIs, a missing database returns colResult unchanged instead of null.
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return colResult;
        }

        Cursor pCursor = null;
        boolean bSuccess = true;
        try {
            // The flag is concatenated into the SQL. With iflag 4, bOn true gives "( (FLAGS & 4)
            // !=0 ) " (any of those bits set), and bOn false gives "( (FLAGS & 4) = 0 ) " (all of
            // them clear).
            String qWhereClause = "( (FLAGS & " + iflag + (bOn?") !=0 ":") = 0 ") + ") ";
            pCursor = db.query("pois", POI_COLUMNS,
                    qWhereClause, null,
                    null, null, null);

            if (pCursor != null && pCursor.moveToFirst()) {
                while (!pCursor.isAfterLast()) {
                    VRUserMarkerPoint pPOI = getPOIFromQueryResult(pCursor);
                    colResult.add(pPOI);
                    pCursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            bSuccess = false;
            VRDebug.logWarning(15, "DB Error while loading POIs: " + VRDebug.getStackTraceString(e));
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }

        // On error the caller gets null, though colResult may already hold the rows read before
        // the failure.
        return bSuccess ? colResult : null;
    }

    /**
     * Load all POI without a server id
     * @param colResult Collection to fill with POIs
     * @return Filled <code>colResult</code> collection with POIs, <code>null</code> on error
     */
    public Collection<VRBaseObject> loadPOIsWithoutServerId(Collection<VRBaseObject> colResult) {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return colResult;
        }

        Cursor pCursor = null;
        boolean bSuccess = true;
        try {
            // Matches only SQL NULL server ids; a row holding an empty string is not returned.
            pCursor = db.query("pois", POI_COLUMNS,
                    "SERVER_ID IS NULL", null,
                    null, null, null);

            if (pCursor != null && pCursor.moveToFirst()) {
                while (!pCursor.isAfterLast()) {
                    VRUserMarkerPoint pPOI = getPOIFromQueryResult(pCursor);
                    colResult.add(pPOI);
                    pCursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            VRDebug.logWarning(15, "DB Error while loading POIs: " + VRDebug.getStackTraceString(e));
            bSuccess = false;
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }

        return bSuccess ? colResult : null;
    }

    /**
     * Stores POI in DB
     *
     * @param pPOIToSave POI to save
     * @return <code>true</code> on successful save, <code>false<code> otherwise
     */
    public boolean savePoiBlocking(VRUserMarkerPoint pPOIToSave) {

        SQLiteDatabase db = getDatabase();

        if (db == null)
            return false;

        long returnValue = 0;

        ContentValues values = new ContentValues();
        values.put("NAME", pPOIToSave.getName());

        // A non-zero id is kept. Zero means a new POI, which gets an id one below the smallest
        // stored one, e.g. stored ids 12 and -3 give -4. The new id is set on the object before
        // the insert, so it stays set even if the insert fails.
        if (pPOIToSave.getPOIID() != 0){
            values.put("POI_ID", pPOIToSave.getPOIID());
        }else{
            // calculate new unique POI_ID (lowest used -1)
            int minPoiId = getMinPoiId();
            int newPoiId = minPoiId - 1;
            pPOIToSave.setPOIID(newPoiId);

            values.put("POI_ID", pPOIToSave.getPOIID());
        }

        values.put("FLAGS", pPOIToSave.getFlags());

        VRRectangle bounds = new VRRectangle();
        bounds.setRect(pPOIToSave.getBounds());

        // If the position was converted from another country's grid, the original grid point and
        // its coordinate type are stored. This keeps EAST/NORTH in the grid they were entered in,
        // and getPOIFromQueryResult reads them back as the original position. LAT/LON are computed
        // from the same top-left corner.
        short coordType = pPOIToSave.getGridPositionCoordType();
        if (pPOIToSave.getPositionCountryConverted()) {
            coordType = pPOIToSave.getPositionOriginalCountry();
            bounds.setRect(pPOIToSave.getPositionOriginal());
        }

        VRDoublePoint latLon = VRCoordConvertor.getConvertor().convertENtoLatLong(bounds.left, bounds.top,
                VRCoordConvertor.getConvertor().getCoordSystem(coordType));

        values.put("LAT", latLon.x);
        values.put("LON", latLon.y);

        values.put("GRID_COORD_TYPE", coordType);
        // EAST and NORTH are truncated to int, e.g. 123456.9 becomes 123456; LAT/LON keep full
        // double precision.
        values.put("EAST", (int)bounds.left);
        values.put("NORTH", (int)bounds.top);

        values.put("POI_CLASS", pPOIToSave.getClassification());

        values.put("CREATED_TIME", pPOIToSave.getCreateTime());
        // LAST_MODIFIED_TIME is stamped with the current time on every save, while CREATED_TIME
        // comes from the object.
        values.put("LAST_MODIFIED_TIME", System.currentTimeMillis());

        values.put("LINK", pPOIToSave.getLink());
        values.put("ALARM_DISTANCE", pPOIToSave.getArrivalAlarmDistance());

        values.put("ICON_NAME", pPOIToSave.getIconName());

        // DESCRIPTION is written but is not in POI_COLUMNS, so the loaders here never read it
        // back.
        values.put("DESCRIPTION", pPOIToSave.getDescription());

        values.put("SERVER_ID", pPOIToSave.getServerId());

        values.put("SYNC_VERSION", pPOIToSave.getSyncVersionNumber());

        // This is a plain insert: nothing here removes an earlier row with the same POI_ID first.
        // Exceptions are logged and not rethrown.
        try {
            synchronized (mDatabaseWriteLock) {
                returnValue = db.insert("pois", null, values);
            }
        }
        catch (Exception ex) {
            VRDebug.logException(ex);
        }

        // Both subjects fire whether or not the insert succeeded.
        mPoiChangedObservable.onNext(pPOIToSave);
        mPoiListChangedObservable.onNext(null);

        // SQLiteDatabase.insert returns -1 when it fails to insert.
        return returnValue != -1;
    }

    /**
     * find lowest POI_ID in DB
     */
    private int getMinPoiId() {
        // The aggregate gives one row, so the orderBy argument has no effect. The database is used
        // without a null check, so callers must check it first, as savePoiBlocking does.
        Cursor cursor = getDatabase().query("pois", new String[] {"min(POI_ID)"}, null, null, null, null, "POI_ID");
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds POI from query result
     *
     * @param pCursor {@link Cursor} with query results
     * @return New POI object
     */
    private VRUserMarkerPoint getPOIFromQueryResult(Cursor pCursor) {
        // Reads only the cursor's current row; the caller positions and advances the cursor.
        VRUserMarkerPoint pPOI = null;

        if (pCursor == null || pCursor.isAfterLast()) { return null; }

        pPOI = new VRUserMarkerPoint();
        VRDoublePoint latLon = new VRDoublePoint(pCursor.getDouble(pCursor.getColumnIndex("LAT")), pCursor.getDouble(pCursor.getColumnIndex("LON")));

        // The stored grid type and EAST/NORTH always become the POI's original position. If that
        // grid differs from the current map country, the displayed position is recomputed from
        // LAT/LON in the current country's grid and truncated to int. Otherwise the stored
        // EAST/NORTH are used as they are.
        short coordType = pCursor.getShort(pCursor.getColumnIndex("GRID_COORD_TYPE"));
        VRIntegerPoint en = new VRIntegerPoint(pCursor.getInt(pCursor.getColumnIndex("EAST")), pCursor.getInt(pCursor.getColumnIndex("NORTH")));

        pPOI.setPositionOriginalCountry(coordType);
        pPOI.getPositionOriginal().setRect(en.x, en.y, en.x, en.y);

        if (coordType != MapSettings.getInstance().getCountry()) {
            coordType = MapSettings.getInstance().getCountry();
            VRDoublePoint e = VRCoordConvertor.getConvertor().convertLatLongToEN(latLon.x, latLon.y,
                    VRCoordConvertor.getConvertor().getCoordSystem(coordType));

            en = new VRIntegerPoint((int) e.x, (int) e.y);
        }

        pPOI.setGridPositionCoordType(coordType);
        pPOI.getBounds().setRect(en.x, en.y, en.x, en.y);

        pPOI.setName(pCursor.getString(pCursor.getColumnIndex("NAME")));

        // A NULL POI_ID maps to 0, the value savePoiBlocking treats as "assign a new id".
        if (pCursor.isNull(pCursor.getColumnIndex("POI_ID"))) {
            pPOI.setPOIID(0);
        }
        else {
            pPOI.setPOIID( pCursor.getInt((pCursor.getColumnIndex("POI_ID"))));
        }

        pPOI.setClassification( pCursor.getInt(pCursor.getColumnIndex("POI_CLASS")));
        // FLAGS is read as a short and narrowed to a byte, so only the low 8 bits survive: 260
        // becomes 4.
        pPOI.setFlags( (byte)pCursor.getShort(pCursor.getColumnIndex("FLAGS")));

        pPOI.setLink( pCursor.getString(pCursor.getColumnIndex("LINK")));
        pPOI.setArrivalAlarmDistance( pCursor.getInt(pCursor.getColumnIndex("ALARM_DISTANCE")));

        pPOI.setIconName( pCursor.getString(pCursor.getColumnIndex("ICON_NAME")));

        pPOI.setCreateTime( pCursor.getLong(pCursor.getColumnIndex("CREATED_TIME")));
        // The create time is set first so it can serve as the fallback for a missing modified
        // time.
        if (pCursor.isNull(pCursor.getColumnIndex("LAST_MODIFIED_TIME"))){
            pPOI.setLastModifiedTime(pPOI.getCreateTime());
        }else{
            pPOI.setLastModifiedTime( pCursor.getLong((pCursor.getColumnIndex("LAST_MODIFIED_TIME"))));
        }
        pPOI.setServerId(pCursor.getString(pCursor.getColumnIndex("SERVER_ID")));

        pPOI.setSyncVersionNumber( pCursor.getInt(pCursor.getColumnIndex("SYNC_VERSION")));

        return pPOI;
    }

    /**
     * Loads POI with given POI Id
     *
     * @param iPOIId POI Id to load
     */
    public Observable<VRUserMarkerPoint> loadPoi(final int iPOIId) {
        // On subscribe, the blocking load runs on the database scheduler, emits its result once
        // (null when nothing is found) and completes.
        return Observable.create(new Observable.OnSubscribe<VRUserMarkerPoint>() {
            @Override
            public void call(Subscriber<? super VRUserMarkerPoint> subscriber) {
                subscriber.onNext(loadPoiBlocking(iPOIId));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Loads POIs in bounds into passed collection
     *
     * @param pBounds Bounds
     * @param colResult Collection to fill
     * @return Collection with loaded POIs
     */
   public Observable<Collection<VRBaseObject>> loadPoisInBounds(
           final VRCoordinateRect pBounds,
           final Collection<VRBaseObject> colResult) {
        return Observable.create(new Observable.OnSubscribe<Collection<VRBaseObject>>() {
            @Override
            public void call(Subscriber<? super Collection<VRBaseObject>> subscriber) {
                // The return value of the blocking load is ignored, so the same collection is
                // emitted even after a database error, holding whatever was filled before it.
                loadPoisInBoundsBlocking(pBounds, colResult);
                subscriber.onNext(colResult);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Never uses loadAll and always excludes POIs hidden from the browser. South/north latitude
     * and west/east longitude fill loadPOIs' left/top/right/bottom slots, and objectToLoad is
     * null.
     */
    public Collection<VRBaseObject> loadPoisInBoundsBlocking(VRCoordinateRect pBounds, Collection<VRBaseObject> colResult) {
        loadPOIs(pBounds.getSouthLatitude(), pBounds.getNorthLatitude(),
                pBounds.getWestLongitude(), pBounds.getEastLongitude(), false, true, colResult, null);
        return colResult;
    }

    /**
     * Stores POI in DB
     *
     * @param poi POI to save
     */
    public Observable<Boolean> save(final VRUserMarkerPoint poi) {
        // cache() together with the subscribe below runs the save once, straight away, even if the
        // caller never subscribes. Later subscribers replay that result instead of saving again.
        Observable observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscriber.onNext(savePoiBlocking(poi));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database()).cache();

        // The eager subscription swallows errors and prints them, so a failure does not crash that
        // subscription. The observable returned to callers lacks this handler and still delivers
        // the error.
        observable.onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();

        return observable;
    }

    /**
     * Deletes POI from DB
     *
     * @param poi POI to delete
     * @param bAlsoDeleteOnServer If <code>true</code> poi will be deleted from server
     */
    public void deleteBlocking(VRUserMarkerPoint poi, boolean bAlsoDeleteOnServer) {
        SQLiteDatabase db = getDatabase();
        // The cache entry is removed before the database check, so with no database the POI leaves
        // the cache but is not marked deleted and no event fires.
        VRObjectPersistenceCacheController.remove(poi.getBaseObjectId());

        if (db == null)
            return;
        try {
            synchronized (mDatabaseWriteLock) {
                // Deleting by POI_ID removes every row with that id.
                db.delete("pois", "POI_ID=?", new String[] {Integer.toString(poi.getPOIID()) });

                // Only POIs that have a server id are recorded in DeletedPOIs for the server side.
                // That recording and the sync request happen inside the write lock, after the
                // local delete.
                if (bAlsoDeleteOnServer && poi.getServerId() != null) {
                    DeletedPOIs.getInstance().addDeletedBlocking(poi.getServerId());
                    SyncManager.syncModules(false, 2);
                }
            }
        }
        catch (SQLiteException e) {

        }
        // SQLite errors above are ignored, so the POI is still marked deleted and the list event
        // still fires.
        poi.setDeleted(true);
        VRObjectPersistenceCacheController.remove(poi.getBaseObjectId());

        mPoiListChangedObservable.onNext(null);
        VRObjectPersistenceCacheController.remove(poi.getBaseObjectId());
    }

    /**
     * Deletes POI from DB
     *
     * @param iPOID POI id to delete
     * @param bAlsoDeleteOnServer If <code>true</code> poi will be deleted from server
     */
    public void deleteBlocking(int iPOID, boolean bAlsoDeleteOnServer) {
        SQLiteDatabase db = getDatabase();
        // The POI object comes from the persistence cache, which is the only place its server id
        // is known. If it is not cached, the server-side record is skipped even when one is
        // requested.
        String baseObjectId = VRUserMarkerPoint.getBaseObjectIdFromPoiId(iPOID);
        VRUserMarkerPoint pPOI = (VRUserMarkerPoint) VRObjectPersistenceCacheController.get(baseObjectId);
        VRObjectPersistenceCacheController.remove(baseObjectId);


        if (db == null)
            return;
        try {
            synchronized (mDatabaseWriteLock) {
                db.delete("pois", "POI_ID=?", new String[] {Integer.toString(iPOID) });

                // Unlike the object overload, this path records the deleted server id without
                // requesting a sync.
                if (bAlsoDeleteOnServer && pPOI != null && pPOI.getServerId() != null) {
                    DeletedPOIs.getInstance().addDeletedBlocking(pPOI.getServerId());
                }
            }

        }
        catch (SQLiteException e) {

        }
        if (pPOI != null) {
            pPOI.setDeleted(true);
        }
        VRObjectPersistenceCacheController.remove(baseObjectId);

        // Only the list subject fires here; the single-POI subject gets no event for deletes.
        mPoiListChangedObservable.onNext(null);
    }

    /**
     * Observable for POI list observing
     */
    public Observable<Void> getPoiListChangedObservable() {
        // asObservable hides the subject, so subscribers can listen but cannot push events.
        return mPoiListChangedObservable.asObservable();
    }

    public Observable<VRUserMarkerPoint> getPoiChangedObservable() {
        return mPoiChangedObservable.asObservable();
    }

    /**
     * Fetched on each call rather than cached, so every method sees the controller's current
     * database.
     */
    private SQLiteDatabase getDatabase() {
        return VRObjectPersistenceController.getObjectPersistenceController().getDatabase();
    }
}
