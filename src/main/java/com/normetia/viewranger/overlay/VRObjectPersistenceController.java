package com.normetia.viewranger.overlay;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.normetia.util.VRBoolean;
import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.util.VRRectBoundsTree;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.android.overlay.VRObjectPersistenceCacheController;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.MapSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class VRObjectPersistenceController
{

	protected PublishSubject<Void> mRouteListChangedObservable = PublishSubject.create();
	
	protected PublishSubject<VRRoute> mRouteChangedObservable = PublishSubject.create();
	
	/**
	 * Projection used by loadRoutes. getRouteFromQueryResult reads these columns by name.
	 */
	public static final String ROUTE_COLUMNS[] = {
		"SERVER_ID",
		"NAME",
		"LAST_MODIFIED_TIME",
		"BOTTOM_LAT",
		"TOP_LAT",
		"LEFT_LON",
		"RIGHT_LON",
		"GRID_COORD_TYPE",
		"POI_ID",
		"FLAGS",
		"COLOR",
		"LINK",
		"ALARM_DISTANCE",
		"ICON_NAME",
		"DRAWING_FLAGS",
		"DISTANCE",
		"CATEGORYID",
		"DIFFICULTYID",
		"DISABLEOFFROUTEALARM",
		"PUBLIC",
	};

    protected static final String ROUTE_DESCRIPTION_COLUMNS[] = {
        "DESCRIPTION",
    };

    protected static final String POI_DESCRIPTION_COLUMNS[] = {
        "DESCRIPTION",
    };

    protected static final String WAYPOINT_DESCRIPTION_COLUMNS[] = {
        "DESCRIPTION",
    };

	protected SQLiteDatabase mDatabase = null;

	/**
	 * Guards database access shared with subclasses; searchRoutes takes it for its query.
	 */
	protected final Object mDatabaseWriteLock = new Object();

	private static VRObjectPersistenceController sInstance;
	
	public interface VRObjectPersistenceControllerFactory
	{
		VRObjectPersistenceController newObjectPersistenceController();
	}

	public static VRObjectPersistenceController getObjectPersistenceController()
	{
		// Fast path without locking. The check is repeated under the class lock so only one thread
		// builds and opens a new instance.
		if( sInstance != null && sInstance.hasBeenInitiated() )
			return sInstance;

		synchronized( VRObjectPersistenceController.class )
		{
			// An instance that exists but reports it is not initiated is replaced, not reused.
			if( sInstance == null || !sInstance.hasBeenInitiated() )
			{
				sInstance = new VRAndroidObjectPersistenceController( VRApplication.getAppContext());
				sInstance.open();
			}
		}
    	return sInstance;
	}
	
	public static void clearController()
	{
		// The field is cleared before closing so the getter stops handing out the instance being
		// closed; the next call builds a fresh one.
		VRObjectPersistenceController instance = sInstance;
		sInstance = null;
		if(instance != null)
			instance.close();
	}
	
	public abstract void open();

    public abstract void close();

    public abstract int getRoutesCount();

    public abstract int getPOICount();

    public abstract SQLiteDatabase getDatabase();
    
	public Observable<Void> getRoutesListChangedObservable( long debounceTimeInMS )
	{
		// Zero means every change is delivered. Otherwise a change is passed on only after that
		// many milliseconds with no further change.
		if(debounceTimeInMS == 0)
			return mRouteListChangedObservable.asObservable();
		else
			return mRouteListChangedObservable.asObservable().debounce( debounceTimeInMS, TimeUnit.MILLISECONDS );
			
	}
	
	public Observable<VRRoute> getRouteChangedObservable()
	{
		return mRouteChangedObservable.asObservable();
	}
	
	/*****
	 * Saves a single object to the persistance layer
	 *
	 * @param object - the object to save
	 */
	public void saveObject( VRBaseObject object )
	{
		// Defaults to saving in the background.
		saveObject( object, true );
	}

    public void saveObjectBlocking( VRBaseObject object )
    {
        saveObject( object, false );
    }

    public void saveObjectSynchronously( VRBaseObject object )
    {
        saveObjectBlocking( object );
    }

    public void onStartUp()
    {
        open();
    }

    public void onShutDown()
    {
        close();
    }

    /** Tracks in this controller's database; 0 when it is not open or has no track table */
    public int getTracksCount()
    {
        SQLiteDatabase database = getDatabase();
        if (database == null || !database.isOpen())
            return 0;
        try
        {
            return (int) DatabaseUtils.queryNumEntries(database, "tracks");
        }
        catch (SQLiteException e)
        {
            return 0;
        }
    }
	
    @Deprecated
    public void saveObject(final VRBaseObject obj, boolean inTheBackground)
    {
		if ( obj == null )
			return;

        Runnable task = new Runnable()
		{
		    public void run()
		    {
		    	VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
				// The track being recorded is saved through its controller, whatever its type
				// value.
				if ( controller != null && controller.getRecordTrack() == obj )
		    	{
					controller.saveTrack();
		    	}
		    	else
		    	{
		    		switch( obj.getTypeValue() )
		    		{
		    			// Type values: 11 buddy, 0 and 7 markers, 9 track, 8 route. Other types
		    			// are not saved.
		    			case 11:
		    				saveBuddy((VRBuddy) obj);
		    				break;

						case 0:
			    		case 7:
							// Gazetteer entries and search results are never persisted.
							if(!((VRMarker)obj).isGazetteerItem() && !((VRMarker)obj).isInSearchSet())
							{
								// A user point with no route is stored as a standalone POI.
								// Otherwise it is saved as a waypoint of its route.
								if( VRObjectEditor.getRoute( obj ) == null && obj instanceof VRUserMarkerPoint )
								{
									POIStorage.getInstance().savePoiBlocking(((VRUserMarkerPoint) obj));
								}
								else
								{
									VRRoute route = obj.getRoute();
									if( route != null )
									{
										// The route's modification time is raised to the point's
										// if newer, so the route is never older than its
										// waypoints. Its time only ever moves forward here.
										if( obj.getLastModifiedTime() > route.getLastModifiedTime() )
										{
											route.setLastModifiedTime( obj.getLastModifiedTime() );
										}

										// The waypoint is written before the route row that
										// carries the updated time.
										saveRouteWaypoint( route, (VRUserMarkerPoint) obj );

										try
										{
											saveRoute( route );
										}
										catch( SQLException e )
										{
											e.printStackTrace();
											// do not let this SQL exception crash the application. Report it instead!
											VRUncaughtExceptionHandler.getInstance().saveCustomCrash( "error saving a route. not crashing app, but this SHOULD NOT happen.", e );
										}
									}
								}
							}
							break;
                        case 9:
                        	TrackStorage.getInstance().saveBlocking(((VRTrack)obj));
                        	break;
                        case 8:
                            try
                            {
                                saveRoute((VRRoute) obj);
                            }
                            catch (SQLException e)
                            {
                                e.printStackTrace();
                                // do not let this SQL exception crash the application. Report it instead!
                                VRUncaughtExceptionHandler.getInstance().saveCustomCrash( "error saving a route. not crashing app, but this SHOULD NOT happen.", e );
                            }
                            break;
						default:

		    		}
		    	}
		    }
        };
        
        // In the background the caller returns before the save completes; the blocking variant
        // runs the task on the calling thread.
        if(inTheBackground)
            handleJobInTheBackground(task);
        else
            task.run();
    }
    
    /*****
     * Loads a supported type of object into memory.
     *
     * @param poiID - the id number of the object in the database
     * @param type - the type value of the object
     * @return the loaded object
     */
    public VRBaseObject loadObject(int poiID, int type)
    {
        VRBaseObject object = null;
        // An id of 0 or an unsupported type yields null.
        if ( poiID != 0 )
        {
            switch (type)
            {
                case 0:
                case 7:
                {
                    object = POIStorage.getInstance().loadPoiBlocking(poiID);
                    break;
                }
                case 8:
                {
                    object = loadRoute(poiID);
                    break;
                }
                case 9:
                {
                    object = TrackStorage.getInstance().loadTrackBlocking(poiID);
                    break;
                }
            }
        }
        return object;
    }    

	/*****
	 * Load all objects within the given area. The caller should supply the
	 * collection that will do the arraying of items, because if this is called
	 * on a separate thread, the caller needs to manage what collection goes
	 * with what thread.
	 *
	 * @param bounds - Bounding coords
	 * @param returnAllObjects : If TRUE, then all objects will be returned, without
	 *        filtering by area.
	 * @param avoidSelectedObjects : If TRUE, then objects with flag bit 4 set
	 *        are left out.
	 * @param objectsToAvoid - objects already loaded; they are not loaded again and new objects are added to it
	 * @param usersCurrentRoute - the object currently being edited, or null
	 * @return the collection that has been populated. NULL if error occurred.
	 */
    public Collection<VRBaseObject> loadObjects( VRCoordinateRect bounds, boolean returnAllObjects, boolean avoidSelectedObjects, Collection<VRBaseObject> objectsToAvoid, VRBaseObject usersCurrentRoute )
	{
		return loadObjects( bounds.getSouthLatitude(), bounds.getNorthLatitude(), bounds.getWestLongitude(), bounds.getEastLongitude(), returnAllObjects, avoidSelectedObjects, objectsToAvoid, usersCurrentRoute );
	}

	/*****
	 * Load all objects within the given area. The caller should supply the
	 * collection that will do the arraying of items, because if this is called
	 * on a separate thread, the caller needs to manage what collection goes
	 * with what thread.
	 *
	 * @param south, north, west, east - Bounding coords
	 * @param returnAllObjects : If TRUE, then all objects will be returned, without
	 *        filtering by area.
	 * @param avoidSelectedObjects : If TRUE, then objects with flag bit 4 set
	 *        are left out.
	 * @param objectsToAvoid - objects already loaded; they are not loaded again and new objects are added to it
	 * @param usersCurrentRoute - the object currently being edited, or null
	 * @return the collection that has been populated. NULL if error occurred.
	 */
	public Collection<VRBaseObject> loadObjects( double south, double north, double west, double east,
												 boolean returnAllObjects, boolean avoidSelectedObjects,
												 Collection<VRBaseObject> objectsToAvoid,
												 VRBaseObject usersCurrentRoute )
	{
		try
		{
			int type = -1;
			VRRoute userRoute = null;
			if (usersCurrentRoute != null)
			{
				type = usersCurrentRoute.getTypeValue();
				userRoute = usersCurrentRoute.getRoute();
			}

			// a point that belongs to a route is handled as that route
			if (type == 7 && userRoute != null)
				type = 8;

			// Grab POIs
			Collection<VRBaseObject> collection = POIStorage.getInstance().loadPOIs(south, north, west, east, returnAllObjects, avoidSelectedObjects, objectsToAvoid, type == 7 ? usersCurrentRoute : null);

			// Grab Routes
			collection = loadRoutes( south, north, west, east, returnAllObjects, avoidSelectedObjects, collection, type == 8 ? usersCurrentRoute.getRoute() : null );

            collection = TrackStorage.getInstance().loadTracks( south, north, west, east, returnAllObjects, avoidSelectedObjects, collection, type == 9 ? usersCurrentRoute : null );

			return collection;
		}
		catch(NullPointerException e)
		{
			VRDebug.logWarning( 15, "Error while loading: " + VRDebug.getStackTraceString( e ));
		}
		return null;
	}

	/*****
	 * Load all routes within the given area. The caller should supply the
	 * collection that will do the arraying of items, because if this is called
	 * on a separate thread, the caller needs to manage what collection goes
	 * with what thread.
	 * 
	 * @param south, north, west, east - Bounding coords
	 * @param returnAllRoutes : If TRUE, then all Routes will be returned, without
	 *        filtering by area.
	 * @param avoidSelectedObjects : If TRUE, then routes with flag bit 4 set
	 *        are left out.
	 * @param objectsToAvoid - objects already loaded; they are not loaded again and new routes are added to it
	 * @param usersCurrentRoute - the route currently being edited, always included, or null
	 * @return the collection that has been populated. NULL if error occurred.
	 */
	public Collection<VRBaseObject> loadRoutes( double south, double north, double west, double east,
												boolean returnAllRoutes, boolean avoidSelectedObjects,
												Collection<VRBaseObject> objectsToAvoid,
												VRBaseObject usersCurrentRoute )
	{
		SQLiteDatabase db = mDatabase;
        if ( db == null )
        {
        	VRDebug.logWarning( 15, "Can't load routes, database not initialised." );
        	return null;
        }

        Cursor cursor = null;
        try
        {
        	String selectionString = null;
        	String[] selectionArguments = null;
        	if ( !returnAllRoutes )
        	{
        		StringBuffer everythingClause = new StringBuffer();
        		everythingClause.append( "(" );
        		selectionArguments = getObjectSelectSQLWhereClause(everythingClause, "TOP_LAT", "BOTTOM_LAT", "LEFT_LON", "RIGHT_LON", south, north, west, east );

				// The route being edited is ORed into the area test, so it loads even when it lies
				// outside the bounds. The parentheses keep the NOT IN and flag tests applying to
				// it as well.
				if ( usersCurrentRoute != null )
				{
					if ( usersCurrentRoute.getTypeValue() == 8 )
					{
						everythingClause.append( " OR " );
						everythingClause.append( "POI_ID" );
						everythingClause.append( " = ");
						everythingClause.append( usersCurrentRoute.getPOIID() );
					}
				}

				everythingClause.append( ") AND " );
				everythingClause.append( "POI_ID" );
				everythingClause.append( " NOT IN (" );

				boolean firstPOI = true;
				Iterator<VRBaseObject> it = objectsToAvoid.iterator();
				while (it.hasNext())
				{
					VRBaseObject anObject = it.next();

                	// Only route objects (type 8) are excluded here; POIs and tracks in the
                	// collection have their own id spaces. SQLite accepts an empty "NOT IN ()",
                	// which excludes nothing.
                	if( anObject.getTypeValue() == 8 )
                	{
                		if ( !firstPOI )
                		{
                			everythingClause.append( "," );
                		}
                		else
                			firstPOI = false;
                		everythingClause.append( anObject.getPOIID() );
                	}
                }

				everythingClause.append( ")" );

                // Flag bit 4 marks a selected route; such rows are left out.
                if (avoidSelectedObjects)
				{
					everythingClause.append(" AND (");
					everythingClause.append("FLAGS");
					everythingClause.append(" & ");
					everythingClause.append(4);
					everythingClause.append(") = 0");
				}

				selectionString = everythingClause.toString();
	        }

    		// With returnAllRoutes the selection stays null, so every row is returned and
    		// objectsToAvoid is not consulted.
    		cursor = db.query( "routes", VRObjectPersistenceController.ROUTE_COLUMNS, selectionString, selectionArguments, null, null, null );

 	        if ( cursor != null && cursor.moveToFirst() )
 	        {
 	            while ( !cursor.isAfterLast() )
 	            {
 	                // New routes are added straight into the caller's collection, which is also
 	                // the return value.
 	                objectsToAvoid.add( getRouteFromQueryResult( cursor ));

 	                cursor.moveToNext();
 	            }
 	        }
 	   }
       catch( SQLiteException e )
       {
       		VRDebug.logWarning( 15, "DB Error while loading Routes: " + VRDebug.getStackTraceString( e ) );
            // On a database error the result is null, but routes added before the error remain in
            // the caller's collection.
            return null;
       }
	   finally
	   {
		   if ( cursor != null )
			   cursor.close();
	   }

       return objectsToAvoid;
	}

	/**
	 * Same filter as loadRoutes but returns only ids. Every id in objectsToAvoid is excluded, and
	 * found ids are appended to it.
	 */
	public Collection<Integer> loadRouteIdsInBounds( VRCoordinateRect bounds, boolean avoidSelectedObjects, Collection<Integer> objectsToAvoid, VRBaseObject usersCurrentRoute )
	{
		SQLiteDatabase db = mDatabase;
        if ( db == null )
        {
        	VRDebug.logWarning( 15, "Can't load routes, database not initialised." );
        	return null;
        }

        Cursor cursor = null;
        try
        {
	   		StringBuffer everythingClause = new StringBuffer();
    		everythingClause.append( "(" );
			String[] selectionArguments = getObjectSelectSQLWhereClause(everythingClause, "TOP_LAT", "BOTTOM_LAT", "LEFT_LON", "RIGHT_LON", bounds.getSouthLatitude(), bounds.getNorthLatitude(), bounds.getWestLongitude(), bounds.getEastLongitude() );

			if ( usersCurrentRoute != null )
			{
				if ( usersCurrentRoute.getTypeValue() == 8 )
				{
					everythingClause.append( " OR " );
					everythingClause.append( "POI_ID" );
					everythingClause.append( " = ");
					everythingClause.append( usersCurrentRoute.getPOIID() );
				}
			}

			everythingClause.append( ") AND " );
			everythingClause.append( "POI_ID" );
			everythingClause.append( " NOT IN (" );

			boolean firstPOI = true;
			Iterator<Integer> it = objectsToAvoid.iterator();
			while (it.hasNext())
			{
				Integer anObject = it.next();
					
    			if ( !firstPOI )
    			{
    				everythingClause.append( "," );
    			}
    			else
    				firstPOI = false;
    			everythingClause.append( "" + anObject );
            }

			everythingClause.append( ")" );

            if (avoidSelectedObjects)
			{
				everythingClause.append(" AND (");
				everythingClause.append("FLAGS");
				everythingClause.append(" & ");
				everythingClause.append(4);
				everythingClause.append(") = 0");
			}

			String selectionString = everythingClause.toString();

    		cursor = db.query( "routes", new String[] { "POI_ID" }, selectionString, selectionArguments, null, null, null );

 	        if ( cursor != null && cursor.moveToFirst() )
 	        {
 	            while ( !cursor.isAfterLast() )
 	            {
 	                objectsToAvoid.add( cursor.getInt(0) );

 	                cursor.moveToNext();
 	            }
 	        }
 	   }
       catch( SQLiteException e )
       {
       		VRDebug.logWarning( 15, "DB Error while loading Routes: " + VRDebug.getStackTraceString( e ) );
            return null;
       }
	   finally
	   {
			if ( cursor != null )
				cursor.close();
	   }

       return objectsToAvoid;
	}	

	public abstract VRRoute loadRouteForServerId(String serverId);

	public abstract VRRoute loadRoute(int poiId);
	

	/*****
	 * Builds a route from the current row of the cursor.
	 */
	protected VRRoute getRouteFromQueryResult( Cursor cursor )
	{
        VRRoute route = null;

		try {
			if ( cursor != null && !cursor.isAfterLast() )
			{
				route = new VRRoute();

                int id = cursor.getInt( cursor.getColumnIndex( "POI_ID" ));
                short gridType = (short) cursor.getInt( cursor.getColumnIndex("GRID_COORD_TYPE") );
                // A grid type of 0 or -1 is treated as unknown. It is then taken from the route's
                // waypoints, falling back to the current map country.
                if (gridType == 0 || gridType == -1)
                {
                    gridType = loadGridTypeOfRouteFromPoints( id, MapSettings.getInstance().getCountry() );
                }

				VRDoublePoint bottomLeftOriginal = VRCoordConvertor.getConvertor().convertLatLongToEN(
						cursor.getDouble( cursor.getColumnIndex( "BOTTOM_LAT" )),
						cursor.getDouble(cursor.getColumnIndex("LEFT_LON")),
                        VRCoordConvertor.getConvertor().getCoordSystem(gridType));

				VRDoublePoint topRightOriginal = VRCoordConvertor.getConvertor().convertLatLongToEN(
						cursor.getDouble( cursor.getColumnIndex( "TOP_LAT" )),
						cursor.getDouble(cursor.getColumnIndex("RIGHT_LON")),
                        VRCoordConvertor.getConvertor().getCoordSystem(gridType));

				// Rectangle arguments are left, top, right, bottom, taken from the two converted
				// corners and truncated to whole grid units.
				VRRectangle rectOriginal = new VRRectangle( (int)bottomLeftOriginal.x, (int)topRightOriginal.y, (int)topRightOriginal.x, (int)bottomLeftOriginal.y );
				route.setPositionOriginalCountry(gridType);
				route.getPositionOriginal().setRect(rectOriginal);

                // The original position keeps the stored grid. The bounds used for display are
                // recomputed in the current map country's grid when it differs.
                if (gridType != MapSettings.getInstance().getCountry())
                {
                    gridType = MapSettings.getInstance().getCountry();
                    VRDoublePoint bottomLeft = VRCoordConvertor.getConvertor().convertLatLongToEN(
                            cursor.getDouble( cursor.getColumnIndex( "BOTTOM_LAT" )),
                            cursor.getDouble(cursor.getColumnIndex("LEFT_LON")),
                            VRCoordConvertor.getConvertor().getCoordSystem(gridType));

                    VRDoublePoint topRight = VRCoordConvertor.getConvertor().convertLatLongToEN(
                            cursor.getDouble( cursor.getColumnIndex( "TOP_LAT" )),
                            cursor.getDouble(cursor.getColumnIndex("RIGHT_LON")),
                            VRCoordConvertor.getConvertor().getCoordSystem(gridType));

                    rectOriginal.setRect(new VRRectangle( (int)bottomLeft.x, (int)topRight.y, (int)topRight.x, (int)bottomLeft.y ));
                }
				route.setGridPositionCoordType(gridType);

				route.setBounds( rectOriginal );
				route.setName( cursor.getString( cursor.getColumnIndex( "NAME" )));
				route.setPOIID(id);

                route.setColor(new VRColor(cursor.getInt(cursor.getColumnIndex("COLOR"))));
                // FLAGS is narrowed to a byte, so only its low 8 bits survive.
                route.setFlags((byte) cursor.getShort(cursor.getColumnIndex("FLAGS")));
                route.setLink(cursor.getString(cursor.getColumnIndex("LINK")));

				route.setArrivalAlarmDistance( cursor.getInt( cursor.getColumnIndex( "ALARM_DISTANCE" )));
				route.setIconName( cursor.getString( cursor.getColumnIndex( "ICON_NAME" )));

				route.setRouteCategory(cursor.getInt(cursor.getColumnIndex("CATEGORYID")));

				// getColumnIndex returns -1 when the cursor lacks a column, so these optional
				// columns are read only when present.
				if(cursor.getColumnIndex("DIFFICULTYID") != -1)
					route.setRouteDifficulty(cursor.getInt(cursor.getColumnIndex("DIFFICULTYID")));

				if(cursor.getColumnIndex("DISABLEOFFROUTEALARM") != -1)
					route.setDisableOffRouteAlarm(cursor.getInt(cursor.getColumnIndex("DISABLEOFFROUTEALARM")) == 1);
				
				if(cursor.getColumnIndex("PUBLIC") != -1)
				{
					int aIsPublic = cursor.getInt(cursor.getColumnIndex("PUBLIC"));
					// A stored -1 means the public state is unknown, and the route's default is
					// left unchanged.
					if(aIsPublic != -1)
						route.setPublic(aIsPublic == 1);
				}
				
				route.setLastModifiedTime( cursor.getLong( cursor.getColumnIndex( "LAST_MODIFIED_TIME" )));

				route.setRouteId( cursor.getString( cursor.getColumnIndex( "SERVER_ID" )));
                route.setDrawingProperties(cursor.getShort(cursor.getColumnIndex("DRAWING_FLAGS")));

				route.getStats().setCachedLength(cursor.getInt(cursor.getColumnIndex("DISTANCE")));

				//mark route as saved because we've just loaded it
				route.setFlags((byte) (route.getFlags() | 0x10));

                route.initialiseRuntimeFlags();

                // Every route built from a row is registered in the cache.
                VRObjectPersistenceCacheController.add(route);
			}
		} catch (IllegalStateException e)
		{
			VRDebug.logException(e);
		}
		return route;
	}


    private short loadGridTypeOfRouteFromPoints(int routeID, short nativeGridType )
    {
        SQLiteDatabase db = mDatabase;
        if ( db == null )
        {
            return nativeGridType;
        }

        Cursor cursor = null;
        try
        {
            // Reads the grid type of one waypoint row (limit 1) of the route. With no database, no
            // rows, or an error, the caller's fallback is returned.
            cursor = db.query("route_waypoint_data", 
                    new String[]{"GRID_COORD_TYPE"},
                    "ROUTE_POI_ID=?",
                    new String[] {Integer.toString(routeID)}, 
                    null, 
                    null, 
                    null, "1");

            if ( cursor != null && cursor.moveToFirst() )
            {
                nativeGridType = cursor.getShort(cursor.getColumnIndex( "GRID_COORD_TYPE" ));
            }
       }
       catch( SQLiteException e )
       {
            VRDebug.logWarning( 15, "DB Error while loading POIs: " + VRDebug.getStackTraceString( e ) );
       }
       finally
       {
           if ( cursor != null )
               cursor.close();
       }
       
       return nativeGridType;
    }

	public abstract void updateRoutesList();
	
	public abstract boolean hasBeenInitiated();

	public abstract boolean deleteObjectsByType(int objectType);

	public abstract boolean saveRoute(VRRoute route)
			throws SQLException;

	public abstract void deleteObject(VRBaseObject object);
	
	public abstract boolean saveBuddy(VRBuddy buddy);
	
	public abstract int getNextPoiidForNewUserPoint(VRBoolean is_new_point );

    public abstract void beginTransaction();
	public abstract void endTransaction(boolean aSuccess);

	public abstract String loadPOIDescription( VRMarker poi );

    public abstract String loadRouteDescription( VRRoute route );

    /**
     * Loads the points of a route into a vector.
     * @param route The route to load
     * @return The vector of points for that route
     */
    public abstract Vector<VRUserMarkerPoint> loadRouteWayPointData( VRRoute route );

    protected abstract void handleJobInTheBackground(Runnable runnable);

    public abstract boolean saveRouteWaypoint( VRRoute route, VRUserMarkerPoint waypoint );

    public abstract boolean saveRouteWaypoints( VRRoute route, Vector<VRUserMarkerPoint> waypoints );

	public abstract Collection<VRBaseObject> loadRoutesWithFlag(int flag, boolean avoidSelectedObjects, Collection<VRBaseObject> objectsToAvoid);

	/** Routes, tracks and points whose flag bit has the wanted value, added to the collection */
	public Collection<VRBaseObject> loadAllObjectsWithFlag(int flag, boolean wantedValue, Collection<VRBaseObject> addTo)
	{
		loadRoutesWithFlag(flag, wantedValue, addTo);
		TrackStorage.getInstance().loadTracksWithFlag(flag, wantedValue, addTo);
		POIStorage.getInstance().loadPOIsWithFlag(flag, wantedValue, addTo);
		return addTo;
	}

	public boolean searchRoutes(Collection<RoutesPersistenceController.RouteDatabaseSearchResult> results, HashMap<String, String> hashMapWhereClause, String orderBy)
	{
		if( results == null )
			return false;

		String[] selectionArguments = null;
		String selectionString = null;

		if ( hashMapWhereClause != null && hashMapWhereClause.size() > 0 )
		{
			selectionArguments = new String[hashMapWhereClause.size()];
			StringBuffer selection = new StringBuffer();
			Iterator<Map.Entry<String, String>> it = hashMapWhereClause.entrySet().iterator();
			int index = 0;
			while ( it.hasNext() )
			{
				// Each key is a column tested for equality with its value, bound in the map's
				// iteration order.
				Map.Entry<String, String> entry = it.next();
				if ( index > 0 )
					selection.append( " AND " );
				selection.append( entry.getKey() ).append( " = ?" );
				selectionArguments[index++] = entry.getValue();
			}
			selectionString = selection.toString();
		}

		return searchRoutes(results, selectionString, selectionArguments, orderBy);
	}

	private boolean searchRoutes(Collection<RoutesPersistenceController.RouteDatabaseSearchResult> results, String selectionString, String[] selectionArguments, String orderBy)
	{
		SQLiteDatabase db = mDatabase;
		if( db == null )
			return false;

		if( results == null )
			return false;

		boolean success = false;
		// Runs under the write lock so the read does not interleave with writers that take the
		// same lock.
		synchronized(mDatabaseWriteLock)
		{
			Cursor c = null;
			try
			{
				c = db.query("routes", 
													new String [] 
														{ "POI_ID",
															"SERVER_ID",
															"TOP_LAT", 
															"LEFT_LON" },
														selectionString, 
														selectionArguments, 
														null, 
														null, 
														orderBy );

				if(c != null && c.moveToFirst() )
				{
					while( !c.isAfterLast() )
					{
						RoutesPersistenceController.RouteDatabaseSearchResult result = new RoutesPersistenceController.RouteDatabaseSearchResult();

						// Columns are read by position and must stay in the projection's order.
						// The position is the TOP_LAT/LEFT_LON corner.
						result.poiId = c.getInt(0);
						result.serverId = c.getString(1);
						result.posLatLon = new VRDoublePoint( c.getDouble(2), c.getDouble(3) );

						results.add( result );
						c.moveToNext(); 
					}
				}
				// Success means the query ran; zero matching routes still returns true.
				success = true;
			} catch( SQLiteException e )
			{
				VRDebug.logWarning( 15, "DB Error while loading Routes: " + VRDebug.getStackTraceString( e ) );
			} finally
			{
				if(c!=null)
					c.close();
			}
		}
		return success;
	}

    /**
     * Appends a bounding-box test to statement and returns its bind arguments in the same order as
     * the "?" placeholders it wrote. A row matches when TOP_LAT <= north, BOTTOM_LAT >= south,
     * LEFT_LON <= east and RIGHT_LON >= west.
     */
    static public String[] getObjectSelectSQLWhereClause(StringBuffer statement,
			String top_column_name,
			String bottom_column_name,
			String left_column_name,
			String right_column_name,
			double src_min_lat,
			double src_max_lat,
			double src_min_lon,
			double src_max_lon)
	{
		// Ensure the where clause has something allocated.
		if( statement == null)
		{
			statement = new StringBuffer();
		}

		// Do we handle the east dateline case?
		if( src_min_lon > 0 && src_max_lon < 0)
		{
			// Yes, OK.

			// Get the WEST side of the dateline in statement.
			statement.append( "(" );
			String array1[] = getObjectSelectSQLWhereClause( statement,
															 top_column_name,
															 bottom_column_name,
															 left_column_name,
															 right_column_name,
															 src_min_lat,
															 src_max_lat,
															 src_min_lon,
															 180.0 );

			statement.append( ") OR (" );

			// Get the EAST side of the dateline in statement.
			String array2[] = getObjectSelectSQLWhereClause( statement,
															 top_column_name,
															 bottom_column_name,
															 left_column_name,
															 right_column_name,
															 src_min_lat,
															 src_max_lat,
															 -180.0,
															 src_max_lon );
			statement.append( ")" );

			// Create clauses array.
			String array3[] = new String[array1.length + array2.length];

			// Copy data across.
			System.arraycopy( array1, 0, array3, 0, array1.length );
			// The first half's arguments go first because its placeholders come first in the text.
			System.arraycopy( array2, 0, array3, array1.length, array2.length );

			return( array3 );
		}

		// Set-up top lat.
		statement.append( "(" ).append( top_column_name ).append( " <= ? AND " );

		// Set-up bottom lat.
		statement.append( bottom_column_name ).append( " >= ? ) AND (" );

		// Set-up left lon.
		statement.append( left_column_name ).append( " <= ? AND " );

		// Set-up right lon.
		statement.append( right_column_name ).append( " >= ? )" );

		// Create arguments.
		String[] clauses =
		{
				Double.toString( src_max_lat ),
				Double.toString( src_min_lat ),
				Double.toString( src_max_lon ),
				Double.toString( src_min_lon )
		};

		// Return clauses array.
		return( clauses );
	}

    public static VRRectBoundsTree getMarkerBoundsTree()
    {
        // There is never a tree; callers always receive null.
        return null;
    }

}
