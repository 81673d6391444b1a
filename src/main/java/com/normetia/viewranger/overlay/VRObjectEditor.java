/*
 * Static permission checks and edit operations for map objects: user points, routes, tracks and
 * buddies. The can- and is- methods read an object's type value, hidden and locked flags, route
 * membership and navigation state, and answer whether an action applies. The mutating methods
 * change the object, stamp it with the current time through setLocallyModified, and persist it
 * through the persistence controller singleton; bulk operations wrap their saves in one
 * transaction. findAtCursor hit-tests the cursor. It merges markers from the marker bounds tree
 * with objects from overlay providers into one list ordered by squared distance. Most mutating
 * methods are synchronized on the class, and findAtCursor locks the same monitor, so these calls
 * run one at a time.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRDebug;
import com.normetia.util.VRRectBoundsTree;
import com.normetia.util.VRRectBoundsTreePosition;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRRouteNavigator;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.PoiService;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

// Object type values used below: 7 = user point, 8 = route, 9 = track
public class VRObjectEditor
{
	/**
	 * Only map annotations are refused. Every other object is accepted, and so is null, because
	 * instanceof is false for null.
	 */
	public static boolean canEdit(VRBaseObject o)
	{
		if(o instanceof VRMapAnnotation)
			return false;
			
		return true;
	}
	
	/**
	 * Show applies only to objects that are currently hidden. Gazetteer markers are refused, and
	 * user points are refused when they belong to a route. Standalone points, routes and tracks
	 * pass, and any other type value gives false.
	 */
	public static boolean canShow(VRBaseObject o)
	{
		if(o == null)
			return false;
		
		if(!o.isHidden())
			return false;
		
		if(o.isAMarker() && ((VRMarker)o).isGazetteerItem())
			return false;
		
		if(o.getTypeValue() == 7)
		{
			VRUserMarkerPoint p = (VRUserMarkerPoint)o;
			
			if(p.getRoute() != null)
				return false;
			else
				return true;
		}
		else if(o.getTypeValue() == 8)
		{
			return true;
		}
		else if(o.getTypeValue() == 9)
		{
			return true;
		}
		else
			return false;
	}
		
	/**
	 * This mirrors canShow for visible objects, with two more refusals. The point or route
	 * currently being navigated cannot be hidden, and neither can a track that is still recording.
	 */
	public static boolean canHide(VRBaseObject o)
	{
		if(o == null)
			return false;
		
		if(o.isHidden())
			return false;
		
		if(o.isAMarker() && ((VRMarker)o).isGazetteerItem())
			return false;
		
		if(o.getTypeValue() == 7)
		{
			VRUserMarkerPoint p = (VRUserMarkerPoint)o;
			
			if(p.getRoute() != null)
				return false;
			else
			{
				// The navigated object is matched by POI id, not by reference, so another instance
				// of the same stored point is also protected.
				if(NavigatorController.getInstance().isNavigating() && NavigatorController.getInstance().getCurrentNaviObject() != null && 
						NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == o.getPOIID())
					
					return false;
				else
					return true;
			}
		}
		else if(o.getTypeValue() == 8)
		{
			if(NavigatorController.getInstance().isNavigating() && NavigatorController.getInstance().getCurrentNaviObject() != null && 
					NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == o.getPOIID())
				
				return false;
			else
				return true;
		}
		else if(o.getTypeValue() == 9)
		{
			// The recording flag is read only from VRTrack instances. A type 9 object of another
			// class can always be hidden.
			if(o instanceof VRTrack) {
				if(((VRTrack)o).isRecordingTrackFlag())
					return false;
			}
			
			return true;
		}
		else
			return false;
	}
	
	public static boolean canSetPosition(VRBaseObject o)
	{
		if(o == null)
			return false;
		
		return (o.getTypeValue() == 7);
	}	
	
	/**
	 * Only visible user points can be dragged. isObjectHidden also counts a point as hidden when
	 * its route is hidden.
	 */
	public static boolean canMoveWithCursor(VRBaseObject o)
	{
		if (o == null)
			return false;
		if(isObjectHidden(o))
			return false;
		
		return (o.getTypeValue() == 7);	
	}
	
	/**
	 * Null and unrecognised types count as hidden. Routes and tracks depend only on their own
	 * flag. A user point is hidden if its own flag is set or if its route's flag is set.
	 */
	public static boolean isObjectHidden(VRBaseObject o)
	{
		if (o == null)
			return true;
		if(o.isHidden())
			return true;
		
		if(o.getTypeValue() == 8 || o.getTypeValue() == 9)
			return false;
		else if(o.getTypeValue() == 7)
		{
			VRUserMarkerPoint p = (VRUserMarkerPoint)o;	
			return p.getRoute() != null && p.getRoute().isHidden();
		}
		return true;
	}
	
	/**
	 * The details page of any object is drawn light on dark while the user's night mode is on.
	 */
	public static boolean shouldShowLightOnDarkDetails(VRBaseObject o)
	{
		return UserSettings.getInstance().isNightMode();
	}

	/**
	 * Point-type objects qualify, except gazetteer markers and buddies with no known position. A
	 * buddy has no known position when its last point is null or zero.
	 */
	public static boolean canNavigateTo(VRBaseObject o)
	{
		if ((o != null) && o.isAPointType()) {
			if (o.isAMarker() && ((VRMarker) o).isGazetteerItem())
				return false;
			if (o instanceof VRBuddy) {
				VRIntegerPoint lastPoint = ((VRBuddy)o).getLastPoint(0);
				if (lastPoint == null || lastPoint.isZero()) { //object buddy without location
					return false;
				}
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Clears the locally modified stamp on every object that loadObjects returns and saves each
	 * one inside a single transaction. When the load returns null, nothing is touched.
	 */
	public synchronized static void resetObjectSyncTimes()
	{
		final VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		final Collection<VRBaseObject> lObjs =  controller.loadObjects(0, 0, 0, 0, true, false , new LinkedList<VRBaseObject>(), null);
		
		if(lObjs == null)
			return;
		
		VRObjectPersistenceController.getObjectPersistenceController().beginTransaction();
		for(VRBaseObject o : lObjs) {
			o.setLocallyModified(0);
			controller.saveObjectBlocking(o);
		}
		VRObjectPersistenceController.getObjectPersistenceController().endTransaction(true);
	}
	
	public synchronized static void deleteAllObjectsByType(boolean dPoints, boolean dRoutes, boolean dTracks)
	{
		final VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
	    // Points are deleted locally first. The server-wide deleteAll is requested only if the
	    // local delete reports success. Both its result and its error are ignored. Routes and
	    // tracks are deleted only locally.
	    if (dPoints && controller.deleteObjectsByType(7)) {
            PoiService.getService()
                    .deleteAll()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                                   @Override
                                   public void call(Boolean result) {
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                   }
                               }

                    );
        }
		if(dRoutes)
			controller.deleteObjectsByType(8);
		if(dTracks)
			controller.deleteObjectsByType(9);		
		
		resetObjectStatusCount();
	}

	/**
	 * Points, routes and tracks are gathered into one list according to the flags, and each gets
	 * the same hidden value. Every save happens inside one transaction.
	 */
	public static void showOrHideAll(boolean hide, boolean hidePoints, boolean hideRoutes, boolean hideTracks) {
		final VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
		final VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		final TrackStorage tracks = TrackStorage.getInstance();
		final POIStorage pois = POIStorage.getInstance();

		// If any storage singleton is missing, nothing changes. The record track controller may be
		// null and is checked separately below.
		if (controller == null || tracks == null || pois == null) {
			return;
		}

		final Collection<VRBaseObject> objects = new LinkedList<VRBaseObject>();
		if (hidePoints) {
			pois.loadPOIs(0, 0, 0, 0, true, false, objects, null);
		}
		if (hideRoutes) {
			controller.loadRoutes(0, 0, 0, 0, true, false, objects, null);
		}
		if (hideTracks) {
			tracks.loadTracks(0, 0, 0, 0, true, false, objects, null);
		}

		controller.beginTransaction();
		for (VRBaseObject o : objects) {
			o.setHidden(hide);
			controller.saveObjectBlocking(o);
		}
		controller.endTransaction(true);

		// The recording track is updated apart from the loop. It is saved through its own
		// controller, and a synthetic change event is raised so that listeners on track storage
		// see the new visibility.
		if (hideTracks && recordTrackController != null && recordTrackController.getRecordTrack() != null) {
			recordTrackController.getRecordTrack().setHidden(hide);
			recordTrackController.saveTrack();
			TrackStorage.getInstance().fakeTrackChangedEvent(recordTrackController.getRecordTrack());
		}
	}

	/**
	 * Only when sync is true are tracks loaded. With sync false, the transaction below runs over
	 * an empty list. Each loaded track has its point data loaded if needed before it is saved.
	 */
	public synchronized static void recalculateAllBounds(boolean sync) {
		Collection<VRBaseObject> objects = new LinkedList<VRBaseObject>();
		VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		TrackStorage tracks = TrackStorage.getInstance();
		if(controller == null || tracks == null)
			return;
		
		if(sync)
			tracks.loadTracks(0, 0, 0, 0, true, false, objects, null);
		
		controller.beginTransaction();
		for(VRBaseObject o : objects) {
			if(o instanceof VRTrack)
				((VRTrack)o).loadPointDataIfNecessary();
			
			controller.saveObjectBlocking(o);
		}
		controller.endTransaction(true);
	}
	
	/**
	 * The steps run in a fixed order: clear the map selection, then handle buddies, then the
	 * recording track, then navigation, and finally remove the object from storage. The result is
	 * false only when a route refuses to drop the point.
	 */
	public static synchronized boolean delete(VRBaseObject objectToDelete) {
		boolean res = true;
		
		VRMapView v = VRMapView.getVRMapView();
		if(v != null && v.getSelectedObject() != null && v.getSelectedObject() == objectToDelete)
			v.unselect();
		
		if (objectToDelete instanceof VRBuddy) {
			BuddyManager buddyManager = BuddyManager.getInstance();
			buddyManager.removeBuddy((VRBuddy) objectToDelete);
			// Periodic polling of buddy positions is switched off once no enabled buddies remain.
			if (!buddyManager.hasEnabledBuddies() && buddyManager.isPeriodicRequestingBuddyPositions()) {
				BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
			}
		}
		
		if(VRRecordTrackControllerKeeper.isRecordTrack(objectToDelete)) {
			VRRecordTrackControllerKeeper.getInstance().deleteTrack();	
		}
		
		// Navigation stops in three cases: the deleted object is the navigated object itself, it
		// is that object's route, or it has the same base object id. Navigation is only reset in
		// two cases: the deleted point lies on the navigated route, or it shares a route with the
		// navigated point.
		NavigatorController naviController = NavigatorController.getInstance();
		if(naviController.isNavigating()) {
			VRBaseObject naviObject = naviController.getCurrentNaviObject();
			if(naviObject != null) {
				if(naviObject == objectToDelete) { //current navigation object
					naviController.stop();
				}
				else if (naviObject.getRoute() != null && naviObject.getRoute() == objectToDelete) { //navi object is on the route being deleted
					naviController.stop();
				}
				else if(naviObject.getBaseObjectId().equals(objectToDelete.getBaseObjectId()))  { //current navigation object (other instance, possibly changed with object in storage)
					naviController.stop();
				}
				else if(objectToDelete.getRoute() != null && naviObject == objectToDelete.getRoute()) { //object to delete is on route nav is currently using
					naviController.resetNavigation();
				}
				else if(objectToDelete.getRoute() != null && naviObject.getRoute() != null && objectToDelete.getRoute() == naviObject.getRoute()) { //both on same route								
					naviController.resetNavigation();
				}
			}
		}
		
		// A point on a route is not deleted on its own. It is dropped from the route, the route is
		// re-bounded and stamped, and the route is deleted once no points remain. For example,
		// deleting the only point of a one-point route leaves a count of 0 and deletes the route.
		if(objectToDelete instanceof VRUserMarkerPoint && objectToDelete.getRoute() != null) {
			VRRoute route = objectToDelete.getRoute();
			res = route.dropPoint((VRUserMarkerPoint)objectToDelete);
			if(res) {
				route.recalcBounds();
				route.setLocallyModified(System.currentTimeMillis());
				if(route.count() == 0)
					VRObjectPersistenceController.getObjectPersistenceController().deleteObject(route);
				else
					VRObjectPersistenceController.getObjectPersistenceController().saveRoute(route);
			}
		}
		else
		{
			VRObjectPersistenceController.getObjectPersistenceController().deleteObject(objectToDelete);
		}
		
		return res;
	}		
	
	/**
	 * Drops the waypoint at index count - 1, so a route of 5 points loses index 4. The route is
	 * re-bounded and stamped but not saved here.
	 */
	public static synchronized void deleteLastWaypoint(VRBaseObject object) {
		VRRoute route = object != null ? object.getRoute() : null;
		if(route == null || route.count() < 1)
			return;
		
		VRUserMarkerPoint lastPoint = route.getWaypoint(route.count() - 1);
		if(lastPoint != null) {			
			if(route.dropPoint(lastPoint)) {
				route.recalcBounds();
				route.setLocallyModified(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Returns the object as a user point only when it belongs to a route, and null otherwise.
	 */
	public static VRUserMarkerPoint getPointIfOnRoute(VRBaseObject o)
	{
		if(o != null && o.getTypeValue() == 7)
		{
			VRUserMarkerPoint p = (VRUserMarkerPoint)o;
			
			if(p.getRoute() != null)
				return p;
		}
		
		return null;
	}
	
	/**
	 * A user point yields its route, which may be null. A route yields itself. Any other object
	 * yields null.
	 */
	public static VRRoute getRoute(VRBaseObject o)
	{
		if(o == null)
			return null;
		
		if(o.getTypeValue() == 7)
		{
			VRUserMarkerPoint p = (VRUserMarkerPoint)o;
			
			return p.getRoute();
		}
		else if(o.getTypeValue() == 8)
		{
			return (VRRoute)o;
		}
		else
			return null;
	}
	
	
	/**
	 * Insertion requires both the point and its route to be unlocked.
	 */
	public static boolean canInsertRoutePointAfter(VRBaseObject o)
	{
		VRUserMarkerPoint p = getPointIfOnRoute(o);
		
		if(p == null)
			return false;
		else
		{
			return !p.isLocked() && !p.getRoute().isLocked();
		}
	}
	
	public static boolean canInsertRoutePointBefore(VRBaseObject o)
	{
		VRUserMarkerPoint p = getPointIfOnRoute(o);
		
		if(p == null)
			return false;
		else
		{
			return !p.isLocked() && !p.getRoute().isLocked();
		}
	}
	
	public static boolean canReverseRoute(VRBaseObject o)
	{
		VRRoute route = getRoute(o);
		
		if(route == null)
			return false;
		else
			return !route.isLocked();
	}

	/**
	 * Only a route itself qualifies. A waypoint of the route is refused, although getRoute would
	 * resolve it.
	 */
	public static boolean canExtendRoute(VRBaseObject o)
	{
		if(o == null)
			return false;
		
		if(o.getTypeValue() != 8)
			return false;
		
		VRRoute route = getRoute(o);
		
		if(route == null)
			return false;
		else
			return !route.isLocked();
	}
	
	/**
	 * The route creates the point using the current map country. The route is stamped only when a
	 * point was created, and it is not saved here.
	 */
	public synchronized static VRUserMarkerPoint addPointToRoute(VRRoute route, VRIntegerPoint pos) {
		if(route == null || route.isLocked() || pos == null)
			return null;
		
		VRUserMarkerPoint newPoint = route.userAddPointToRoute(pos, true, MapSettings.getInstance().getCountry(), true);
		
		if(newPoint != null)
			route.setLocallyModified(System.currentTimeMillis());
		
		return newPoint;
	}

	public synchronized static boolean insertRoutePointAfter(VRBaseObject o)
	{
		boolean result = false;
		
		if(VRObjectEditor.canInsertRoutePointAfter(o))
		{
			VRRoute route = getRoute(o);
			VRUserMarkerPoint p = getPointIfOnRoute(o);
			
			if(route == null || p == null)
				result = false;
			else
			{
				// A negative index means the point is no longer in the route, and nothing is
				// inserted.
				int indexOfPoint = route.getIndex(p);
				
				if(indexOfPoint < 0)
				{
					result = false;
				}
				else
				{
					VRUserMarkerPoint newPoint = route.insertPointAfter(indexOfPoint, true);
					if(newPoint != null){
						
						route.setLocallyModified(System.currentTimeMillis());
						VRObjectPersistenceController.getObjectPersistenceController().saveObject(route);
						
						INavigator nav = NavigatorController.getInstance().getCurrentNavigator();
						VRBaseObject naviObject = NavigatorController.getInstance().getCurrentNaviObject();
						
						// A navigator that is following this route is told the index after which
						// the point was inserted, so its position along the route can be kept.
						if(naviObject != null && naviObject == route && nav instanceof VRRouteNavigator)
							((VRRouteNavigator)nav).routePointInserted(indexOfPoint);
						
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	public synchronized static boolean insertRoutePointBefore(VRBaseObject o)
	{
		boolean result = false;
		
		if(VRObjectEditor.canInsertRoutePointBefore(o))
		{
			VRRoute route = getRoute(o);
			VRUserMarkerPoint p = getPointIfOnRoute(o);
			
			if(route == null || p == null)
				result = false;
			else
			{
				int indexOfPoint = route.getIndex(p);

				if(indexOfPoint < 0)
				{
					result = false;
				}
				else
				{
					// Inserting before is expressed as inserting after the preceding index. A
					// point at index 3 gives insertPointAfter(2). For the first point, the value
					// passed is -1.
					VRUserMarkerPoint newPoint = route.insertPointAfter(indexOfPoint - 1, true);
					if(newPoint != null){
						
						route.setLocallyModified(System.currentTimeMillis());
						VRObjectPersistenceController.getObjectPersistenceController().saveObject(route);
						
						INavigator nav = NavigatorController.getInstance().getCurrentNavigator();
						VRBaseObject naviObject = NavigatorController.getInstance().getCurrentNaviObject();
						
						if(naviObject != null && naviObject == route && nav instanceof VRRouteNavigator)
							((VRRouteNavigator)nav).routePointInserted(indexOfPoint - 1);

						result = true;
					}
				}
			}
		}

		return result;
	}
	
	public synchronized static boolean reverseRoute(VRBaseObject o)
	{
		boolean result = false;
		
		if(VRObjectEditor.canReverseRoute(o))
		{
			VRRoute route = getRoute(o);
			
			if(route == null)
			{
				result = false;
			}
			else
			{
				// The route is marked for a point resave, stamped and saved even when reverse
				// returns false.
				result = route.reverse();
				
				route.setPointsNeedResave();
				route.setLocallyModified(System.currentTimeMillis());
				VRObjectPersistenceController.getObjectPersistenceController().saveObject(route);
			}
		}
		
		return result;
	}	

    /**
     * Gives the position that extending the route starts from. That is the centre of the last
     * waypoint, or a default VRIntegerPoint for an empty route. The result is null when
     * canExtendRoute refuses.
     */
    public synchronized static VRIntegerPoint extendRoute(VRBaseObject o) {
        VRIntegerPoint result = null;

        if (VRObjectEditor.canExtendRoute(o)) {
            VRRoute route = getRoute(o);

            if (route == null) {
                result = null;
            } else {
                if (route.count() == 0) {
                    result = new VRIntegerPoint();
                } else {
                    result = route.getWaypoint(route.count() - 1).getCenterPoint();
                }
            }
        }

        return result;
    }
	
	/**
	 * Every non-null object can be shown on the map, except a buddy whose last point is null or
	 * zero.
	 */
	public static boolean canGotoOnMap(VRBaseObject object) {
		boolean result = false;
		if (object != null) {
			if (object instanceof VRBuddy) {
				VRBuddy buddy = (VRBuddy) object;
				VRIntegerPoint lastPoint = buddy.getLastPoint(0);
				if (lastPoint != null && !lastPoint.isZero()) {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/** Routes, and waypoints through their route, can be followed */
	public static boolean canNavigateAlong(VRBaseObject o) {
		return getRoute(o) != null;
	}

	public static boolean isRouteWithWaypoints(VRBaseObject o) {
		// getLastPointBlocking may wait for the route's point data before answering.
		return o != null && o.getTypeValue() == 8 && ((VRRoute) o).getLastPointBlocking() != null;
	}

	/** Tracks, as createRouteFromTrackBlocking takes them */
	public static boolean canCreateRouteFromTrack(VRBaseObject o) {
		return o != null && o.getTypeValue() == 9;
	}

	public static boolean isObjectLocked(VRBaseObject o) {
		return o != null && o.isLocked();
	}

	public static boolean canRemoveVelocitySpikes(VRBaseObject object) {
		return (object != null) && (object.getTypeValue() == 9) && !object.isLocked();
	}
	
	/**
	 * The result is true exactly when canRemoveVelocitySpikes allows the edit. The recording track
	 * is saved through its record controller, and any other track through the persistence
	 * controller.
	 */
	public synchronized static boolean removeVelocitySpikes(VRBaseObject object) {
		boolean result = false;
		final VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
		
		if(canRemoveVelocitySpikes(object)) {
			VRTrack track = (VRTrack)object;
			track.removeVelocitySpikes();
			result = true;
			
			object.setLocallyModified(System.currentTimeMillis());
			if(controller != null && controller.getRecordTrack() == object)
				controller.saveTrack();
			else
				VRObjectPersistenceController.getObjectPersistenceController().saveObject(object);
        } else {
            result = false;
        }

        return result;

	}
	
	/**
	 * gridSizeM is passed straight to the track's route matching. A created route is stamped,
	 * given the current country's grid coordinate type, and saved. A non-track argument gives
	 * null.
	 */
	public synchronized static VRRoute createRouteFromTrackBlocking(VRBaseObject background, double gridSizeM)
	{
		VRRoute result = null;
		
		if (background == null || background.getTypeValue() != 9)
            return result;

        VRTrack track = (VRTrack) background;
        result = track.createMatchingRoute(gridSizeM);

        if (result != null) {
            result.setLocallyModified(System.currentTimeMillis());
            result.setGridPositionCoordType(MapSettings.getInstance().getCountry());
            VRObjectPersistenceController.getObjectPersistenceController().saveObject(result);
        }
		
		return result;
	}

    /**
     * The blocking creation runs on the CPU scheduler at subscription time. It emits exactly one
     * value, which is null when no route was created, and then completes. Because the blocking
     * method is synchronized on the class, it can wait behind other editor calls.
     */
    public static Observable<VRRoute> createRouteFromTrack(final VRBaseObject obj, final double gridSizeM) {
        return Observable.create(new Observable.OnSubscribe<VRRoute>() {
            @Override
            public void call(Subscriber<? super VRRoute> subscriber) {
                subscriber.onNext(createRouteFromTrackBlocking(obj, gridSizeM));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.cpu());
    }

	/**
	 * A null name gives null. With a POI set, the new point is only added to the set and null is
	 * returned. Without a set, it is saved through the controller and returned, or null is
	 * returned when no controller exists.
	 */
	public synchronized static VRUserMarkerPoint createMark(String name, VRIntegerPoint pos, VRPOISet poiSet) {
		VRUserMarkerPoint newPoint = null;
		if (name == null)
			return newPoint;
		
		newPoint = new VRUserMarkerPoint(pos);
		newPoint.setName(name);
		newPoint.setCreateTime();
		newPoint.setNew(System.currentTimeMillis());
		newPoint.setGridPositionCoordType(MapSettings.getInstance().getCountry());
				
		if (poiSet != null) {
			poiSet.addToSet(newPoint);
			return null;
		}
		
		VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();		
		if(controller == null)
			return null;
		
		controller.saveObject(newPoint);	
		
		return newPoint;
	}
	
	/**
	 * The colour comes from the user's route colour setting. The new route is stamped and saved
	 * before it is returned.
	 */
	public synchronized static VRRoute createRoute(String name) 
	{
		VRRoute newRoute = new VRRoute();
		newRoute.setName(name);
		newRoute.setColor(com.normetia.viewranger.settings.UserSettings.getInstance().getRouteColor());	
		newRoute.setLocallyModified(System.currentTimeMillis());
		newRoute.setGridPositionCoordType(MapSettings.getInstance().getCountry());
		VRObjectPersistenceController.getObjectPersistenceController().saveObject(newRoute);
				
		return newRoute;
	}
	
	/**
	 * Nothing is exportable while sharing, and neither are objects with the system POI flag.
	 * Otherwise non-gazetteer point markers, routes and tracks qualify.
	 */
	public static boolean canExportObject(VRBaseObject object, boolean isInSharing) {
		boolean result = false;

		if(isInSharing) {
			return result;
		}

		if (object != null && (!object.getSystemPoiFlag())) {
			if (object.isAMarker() && object.isAPointType() && !((VRMarker) object).isGazetteerItem()) {
				result = true;
			} else if (!isInSharing && object.getTypeValue() == 8) {
				result = true;
			} else if (!isInSharing && object.getTypeValue() == 9) {
				result = true;
			}
		}

		return result;
	}

	@Deprecated
	public static synchronized void drawObjects(VRMapViewState mapViewState, VRObjectDrawer objectDrawer, VRBaseObject objectToIgnore, boolean alwaysDisplayRouteIcons) {
		// Walks the marker bounds tree over the map draw rectangle. getNextIntersecting returns
		// the current entry and advances pos, so every continue still makes progress.
		VRRectBoundsTree tree = VRObjectPersistenceController.getMarkerBoundsTree();
		VRRectBoundsTreePosition pos;
		
		if(tree == null)
			return;

		pos = tree.getFirstIntersecting(mapViewState.getMapDrawRect());
		
		while(pos.isNotNull())
		{
			VRBaseObject object = tree.getNextIntersecting(pos, mapViewState.getMapDrawRect());
			
			if(object.isHidden())
				continue;
			
			// A non-displayable object is still drawn when alwaysDisplayRouteIcons is set or when
			// it is objectToIgnore.
			if(!object.isDisplayableOnMap() && !alwaysDisplayRouteIcons && object != objectToIgnore)
				continue;
			
			VRMarker marker = (VRMarker) object;
			
			if(marker.getClassification() == 9)
				continue;
			
			if(marker.getTypeValue() != 7 && !marker.isCategoryEnabled())
				continue;
			
			// User points draw their own icon and other markers draw their category icon. The
			// fourth argument is true only for objectToIgnore, and the last one tells whether the
			// marker is on a route.
			objectDrawer.drawMarkerIcon(marker instanceof VRUserMarkerPoint ? marker.getIconName()
							: marker.getCategoryIcon(), 
					mapViewState, marker.getCenterPoint(), (marker == objectToIgnore), marker.getRoute() != null );
						
		}
	}
	
	public static synchronized void addObject(VRBaseObject object) 
	{
		VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		if(controller == null)
			return;
		
		// Saves with addedToStorage set to true, then calls the status count reset.
		controller.saveObject(object, true);
		
		resetObjectStatusCount();
	}
	
	public static void resetObjectStatusCount() {
	}

	// Counts of the stored routes and tracks flagged new, or waiting to reach the server
	public static int getNewRouteCount() { return countFlagged(true, false); }
	public static int getNewTrackCount() { return countFlagged(false, false); }
	public static int getRouteNeedsSyncCount() { return countFlagged(true, true); }
	public static int getTrackNeedsSyncCount() { return countFlagged(false, true); }

	/**
	 * Loads every route or every track, hidden ones included, and counts those flagged as needing
	 * sync or as new. Each call reloads the whole set from storage.
	 */
	private static int countFlagged(boolean routes, boolean needsSync) {
		int count = 0;
		for (VRBaseObject o : getObjects(null, routes, !routes, false, false)) {
			if (needsSync ? o.needsSync() : o.isNew())
				count++;
		}
		return count;
	}
	
	public static VRBaseObject [] findAtCursor(VRMapViewState mapViewState, boolean fastButInexact, BuddyManager buddyManager, VRObjectDrawer objectDrawer, Collection<AbstractMapOverlayProvider> overlays,
			boolean justThisObject, VRBaseObject justThisObjectObj)
	{		
		synchronized (VRObjectEditor.class) 
		
		{
			Vector<VRBaseObject> foundResults = new Vector<VRBaseObject>();
			Vector<Double> foundResultsDistance = new Vector<Double>();
			
			// the search is skipped entirely when fastButInexact is set or the download grid is showing
			if(fastButInexact == false && mapViewState.isShowingDownloadGrid() == false)
			{	
				VRRectBoundsTree tree = VRObjectPersistenceController.getMarkerBoundsTree();
								
				VRRectBoundsTreePosition pos;
				
				VRIntegerPoint point1 = new VRIntegerPoint(mapViewState.getCenterPoint());
				VRIntegerPoint point2 = new VRIntegerPoint(mapViewState.getCenterPoint());
				
				// The search radius is 25 dp converted into map units. The map centre is projected
				// to the display, shifted 25 dp to the right, and projected back, and the x
				// difference is the radius. In CREATE_ROUTE mode it is doubled.
				mapViewState.mapToDisplay(point2, false);
				point2.x += ScreenUtils.dp(25);
				mapViewState.displayToMap(point2, true);
				
				int distanceAt25pixelsInMap = point2.x - point1.x;
				
				if(mapViewState.getCursorMode() == VRMapCursorMode.CREATE_ROUTE)
					distanceAt25pixelsInMap *= 2;
				
				VRRectangle rectangle = new VRRectangle(
						mapViewState.getCursorPoint().x - (distanceAt25pixelsInMap), 
						mapViewState.getCursorPoint().y - (distanceAt25pixelsInMap), 
						mapViewState.getCursorPoint().x + (distanceAt25pixelsInMap), 
						mapViewState.getCursorPoint().y + (distanceAt25pixelsInMap));
								
				
				VRIntegerPoint p1 = new VRIntegerPoint(mapViewState.getCenterPoint());										
				VRIntegerPoint p2 = new VRIntegerPoint(mapViewState.getCenterPoint());
				
				p2.x += distanceAt25pixelsInMap;
				
				mapViewState.mapToDisplay(p1);
				mapViewState.mapToDisplay(p2);
				
				VRDebug.logDebug(5, "MAP -> d: " + distanceAt25pixelsInMap + " " + mapViewState.getCursorMode());
				
				// The threshold is the radius squared plus 1. For a radius of 40 map units the
				// threshold is 1601, so a squared distance of 1600 is accepted and 1601 is
				// rejected. In CREATE_ROUTE mode the radius becomes 80 and the threshold 6401.
				final double maxPixelClosenessSqd = (double)distanceAt25pixelsInMap*(double)distanceAt25pixelsInMap + 1;
				
				if(tree != null)
				{
					pos = tree.getFirstIntersecting(rectangle);
					VRBaseObject object;
					
					while(pos.isNotNull())
					{
						object = tree.getNextIntersecting(pos, rectangle);
						
						if(object == null || !object.isDisplayableOnMap() )
							continue;
						if(object.isHidden())
							continue;
						
						// only markers are considered here
						if(!object.isAMarker()) 
							continue;

						VRMarker marker = (VRMarker)object;
	
						if(marker.getTypeValue() != 7 && !marker.isCategoryEnabled())
							continue;
						
						final Object [] distanceObjects = marker.distanceSqdFrom(mapViewState.getCursorPoint(), mapViewState.getScaleFactor());
						
						// Distance squared is more than the maximum we can have so skip over it
						final double distanceSqd = ((Double)(distanceObjects[0]));
						// A negative squared distance is treated as no hit.
						if(distanceSqd < 0 || distanceSqd >= maxPixelClosenessSqd)
							continue;  
						
						// This is an insertion sort. The index moves past equal distances, so ties
						// keep their arrival order. With stored distances [4, 9], a new 9 goes in
						// at index 2.
						int index = 0;
						
						/* this test sorts nearest markers first */
						while(index < foundResultsDistance.size() && (distanceSqd >= foundResultsDistance.elementAt(index)))
						{
							index++;
						}
						
						foundResultsDistance.add(index, distanceSqd);
						foundResults.add(index, marker);
					}
				}
			
				boolean onlyThisObject = justThisObject;
				VRBaseObject deleteWaypointHack = justThisObjectObj;
				
				if(overlays != null)
				{
					Iterator<AbstractMapOverlayProvider> iter = overlays.iterator();
					TreeSet foundObjects = new TreeSet();
					AbstractMapOverlayProvider provider;
					Object [] vals;
					
					while(iter.hasNext())
					{
						provider = iter.next();
						
						Collection<VRBaseObject> items = provider.getSelectableObjects();
						
						if(items == null)
							continue;
						
						Iterator<VRBaseObject> iter2 = items.iterator();
						VRBaseObject item;
			    	
			    		while(iter2.hasNext())
			    		{
							item = iter2.next();
			    			
							// By operator precedence, an item outside the search rectangle is
							// always skipped. When onlyThisObject is set, any item other than
							// deleteWaypointHack is skipped too.
							if(item.isHidden() || (onlyThisObject && item != deleteWaypointHack || !item.getBounds().intersects(rectangle)))
								continue;
							
							if (item.isAPointType()) {
								VRRoute route = getRoute(item);
								// A point whose route the drawer renders only as an icon cannot be
								// picked on its own.
								if (route != null && objectDrawer != null && objectDrawer.willOnlyDrawRouteIcon(route, mapViewState)) {
									continue;
								}
							}
							
							vals = item.distanceSqdFrom(mapViewState.getCursorPoint(), maxPixelClosenessSqd);
							
							double dSqd = (Double)vals[0];
							
							// Buy-tile buttons stay in the results whatever their distance.
							if ( (dSqd < 0 || dSqd >= maxPixelClosenessSqd) && !(item instanceof VRBuyMapTileButton ) )
								continue;

							
							int index = 0;
							
							/* this test sorts nearest markers first */
							while(index < foundResultsDistance.size() && (dSqd >= foundResultsDistance.elementAt(index)))
								index++;
							
							// When the hit is the route of deleteWaypointHack, matched by
							// reference or POI id, it is swapped for the waypoint that
							// distanceSqdFrom returned in vals[1]. If no waypoint was returned, or
							// the route draws only as an icon, the route itself is kept. The
							// insertion index was computed from the route's distance.
							if (item instanceof VRRoute) {
								// add waypoint of route to search instead
								// of route if possible
								VRRoute route = null;
								VRBaseObject waypoint = null;
								if (deleteWaypointHack != null) {
									route = deleteWaypointHack.getRoute();
									waypoint = route;
								}
								if (waypoint != null
										&& (waypoint == item || waypoint
												.getPOIID() == item.getPOIID())) {
									if (!objectDrawer.willOnlyDrawRouteIcon(route, mapViewState) && vals[1] != null) {
										waypoint = (VRBaseObject) vals[1];
									}
									item = waypoint;
								}
							}
							
							// contains prevents adding an object already found through the marker
							// tree or through another provider.
							if(!foundResults.contains(item))
							{
								foundResults.add(index, item);
								foundResultsDistance.add(index, dSqd);
							}
						}
					}
				}
			}
			
			return foundResults.toArray(new VRBaseObject[foundResults.size()]);
		}
	}
	
	/**
	 * Returns null when the persistence controller is missing or no route has that server id.
	 */
	public static VRRoute getRouteForServerId(String serverId) {
		VRRoute route = null;		
		VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		if(controller != null)
			route = controller.loadRouteForServerId(serverId);		
		
		return route;
	}
	
	/**
	 * Returns null when track storage is missing or no track has that server id.
	 */
	public static VRTrack getTrackForServerId(String serverId) {
		VRTrack track = null;		
		TrackStorage controller = TrackStorage.getInstance();
		if(controller != null)
			track = controller.loadTrackForServerId(serverId);	
		
		return track;
	}	
	
	
	/**
	 * Turns off the hide-overlay setting, then unhides the object and its route. The object is
	 * saved only when a flag was actually cleared, through the record controller if it is the
	 * recording track. Its bounds are returned, and null is returned for a null argument.
	 */
	public synchronized static VRRectangle makeVisibleAndGetMapMoveToBounds(VRBaseObject o) {
		
		if(o == null)
			return null;
		
		UserSettings.getInstance().setHideOverlay(false);
		
		VRRectangle bounds = null;
		boolean hidden = false;
		if(o.isHidden()) {
			o.setHidden(false);
			hidden = true;
		}
		
		if(o.getRoute() != null && o.getRoute().isHidden()) {
			o.getRoute().setHidden(false);
			hidden = true;
		}
		
		if(hidden) {
			VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
			if(controller != null && controller.getRecordTrack() == o)
				controller.saveTrack();
			else if(VRObjectPersistenceController.getObjectPersistenceController() != null)
				VRObjectPersistenceController.getObjectPersistenceController().saveObject(o);
		}		
				
		bounds = o.getBounds();
		
		return bounds;
	}	
	
	/**
	 * Objects are loaded into a TreeSet and then added to the caller's set, which is created when
	 * null. The caller's set is returned unchanged if any storage singleton is missing.
	 */
	public static Set<VRBaseObject> getObjects(Set<VRBaseObject> set, boolean routes, boolean tracks, boolean pois, boolean dontAddHidden) {

		if(set == null)
			set = new TreeSet<VRBaseObject>();
		
		final VRObjectPersistenceController controller = VRObjectPersistenceController.getObjectPersistenceController();
		final TrackStorage trackController = TrackStorage.getInstance();
		final POIStorage poiController = POIStorage.getInstance();
		
		if(controller == null || trackController == null || poiController == null)
			return set;
		
		Set<VRBaseObject> lObjs = new TreeSet<VRBaseObject>();
		
		if(routes) {
			controller.loadRoutes(0, 0, 0, 0, true, false, lObjs, null);
		}

		if(tracks) {
			trackController.loadTracks(0, 0, 0, 0, true, false, lObjs, null);
		}
		
		if(pois) {
			poiController.loadPOIs(0, 0, 0, 0, true, false, lObjs, null);
		}
		
		for(VRBaseObject o : lObjs) {
		
			if(dontAddHidden && o.isHidden())
				continue;

			set.add(o);
		}
		
		return set;
	}
	
	public static boolean canDelete(VRBaseObject object) {
		return object != null;
	}
	
	/**
	 * Only type value 11 qualifies.
	 */
	public static boolean canLocateNow(VRBaseObject o) {
		boolean result = false;
		if (o != null) {
			if (o.getTypeValue() == 11) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only type value 11 qualifies, the same rule as canLocateNow.
	 */
	public static boolean canWatch(VRBaseObject o) {
		boolean result = false;
		if (o != null) {
			if (o.getTypeValue() == 11) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only user points are moved. With saveObject set, a point on a route causes the route to be
	 * stamped and saved in place of the point.
	 */
	public static void moveObjectBy(VRUserMarkerPoint object, VRIntegerPoint delta, boolean saveObject) {
		if(canSetPosition(object))
		{
			object.movePositionBy(delta);
			
			if(saveObject == true)
			{
				VRRoute route = getRoute(object);
				
				if(route != null) {
					route.setLocallyModified(System.currentTimeMillis());
					VRObjectPersistenceController.getObjectPersistenceController().saveObject(route);
				} else {
					object.setLocallyModified(System.currentTimeMillis());
					VRObjectPersistenceController.getObjectPersistenceController().saveObject(object);
				}
			}
		}
	}	

	/**
	 * Routes and user points qualify, and tracks qualify only when they are not empty.
	 */
	public static boolean canViewShareOptions(VRBaseObject object) {
		if(object == null)
			return false;
		
		if(object.getTypeValue() == 8)
			return true;
		if(object.getTypeValue() == 7)
			return true;		
		
		if(object.getTypeValue() == 9) {
			VRTrack track = (VRTrack)object;
			return !track.isEmpty();
		}
			
		return false;	
	}
	
	/**
	 * A track can be uploaded only before it has a server id. User points are refused even when
	 * they are on a route. For the rest, getRoute leaves only routes, and these are refused when
	 * they carry the system POI flag or already have a server id.
	 */
	public static boolean canUpload(VRBaseObject object) {
		if(object == null)
			return false;
		
		if(object.getTypeValue() == 9) {
			VRTrack track = (VRTrack)object;
			if(track.getServerId() != null)
				return false;
			else
				return true;
		}
		
		if(object instanceof VRUserMarkerPoint)
			return false;
		
		VRRoute route = getRoute(object);
		if(route != null) {
			if(route.getSystemPoiFlag())
				return false;
			else if(route.getServerId() != null)
				return false;
			else
				return true;
		} else
			return false;
	}
	
	/**
	 * The inverse of canUpload for server ids: tracks and non-system routes qualify only once they
	 * have a server id.
	 */
	public static boolean canReUpload(VRBaseObject object) {
		if(object == null)
			return false;
		
		if(object.getTypeValue() == 9) {
			VRTrack track = (VRTrack)object;
			if(track.getServerId() != null)
				return true;
			else
				return false;
		}
		
		if(object instanceof VRUserMarkerPoint)
			return false;
		
		final VRRoute route = getRoute(object);
		if(route != null) {
			if(route.getSystemPoiFlag())
				return false;
			if(route.getServerId() != null)
				return true;
			else
				return false;
		} else
			return false;
	}	

	/**
	 * Requires a logged-in user. A track must have a server id and must not be the recording
	 * track. A route needs a server id. User points are refused.
	 */
	public static boolean canReDownload(VRBaseObject object) {

		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			return false;
		}

		VRRoute route;

		if (object instanceof VRTrack) {
			VRTrack track = (VRTrack) object;
			return (track.getServerId() != null) && (!VRRecordTrackControllerKeeper.isRecordTrack(object));
		} else if (object instanceof VRUserMarkerPoint) {
			return false;
		} else {
			route = getRoute(object);
			return route != null && route.getServerId() != null;
		}

	}

	public static void saveObject(VRBaseObject object) {
		VRObjectPersistenceController.getObjectPersistenceController().saveObject(object);
	}
	
	public static void saveObject(VRBaseObject object, boolean addedToStorage) {
		VRObjectPersistenceController.getObjectPersistenceController().saveObject(object, addedToStorage);
	}			
	
	/** Routes are kept in the database, so only track files are left to recover. */
	public static void recoverRoutesAndTracks() {
		recoverTracks();
	}

	/**
	 * Probes the numbered track file slots 0 to 999. A slot is skipped when its path is null, when
	 * the used-name set is null, or when the name is already in use. An existing file is recovered
	 * against the main overlay's uid. The track is added only if its bounds lie inside the bounds
	 * of the current map country.
	 */
	public static void recoverTracks() {
		CoordConvertor convertor = VRCoordConvertor.getConvertor();
		if(convertor == null)
			return;
		
		VRRectangle idealBounds = convertor.getBounds(MapSettings.getInstance().getCountry());
		TrackStorage trackController = TrackStorage.getInstance();
					
		if(trackController == null)
			return;
		
		Set<String> alreadyLoadedFileNames = trackController.getUsedTrackFileNames();
		
		for(int i = 0; i < 1000; ++i) {
		
			String fileName = VRAppFolderManager.getTrackFileAbsolutePath(i);
			String storedOverlay = VRAppFolderManager.getMainOverlay().getUid();
			
			if(fileName != null && alreadyLoadedFileNames != null && (!alreadyLoadedFileNames.contains(fileName)))
			{
				File f = new File(fileName);
				
				if(f.exists())
				{
					VRTrack track = new VRTrack();
					
					if(track.recover(fileName, storedOverlay) && idealBounds.containsRect(track.getBounds()))
						addObject(track);
				}
			}
		}
	}
}
