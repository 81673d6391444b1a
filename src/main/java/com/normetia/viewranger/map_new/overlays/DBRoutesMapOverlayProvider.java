/*
 * Keeps route overlays for stored routes whose ids fall near the visible map area.
 * onMapRectChanged turns the tile window into a coordinate rectangle, and load cancels the
 * previous load and queues loadBlocking on a single background worker. loadBlocking refreshes the
 * shared id set and builds an overlay for each id not yet mapped. It then removes overlays whose
 * bounds no longer meet the widened rectangle, and requests a redraw when something was added.
 * Waypoints are not read here; each overlay pulls them later through DBWaypointsLoader.
 */
package com.normetia.viewranger.map_new.overlays;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map.IOverlayProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.storage.MapObjectsDB;
import com.normetia.viewranger.settings.UserSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * Loader of route overlays for the map
 */
public class DBRoutesMapOverlayProvider implements IOverlayProvider {

	/**
	 * One worker with an unbounded queue, so loads run one after another and the id set and map
	 * are never edited by two loads at once.
	 */
	Executor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	private CopyOnWriteArrayList<Overlay> mOverlays = new CopyOnWriteArrayList<>();
	HashMap<Integer, RouteOverlay2> mOverlayMap = new HashMap<>();
	/**
	 * Filled by the persistence controller for the load rectangle and kept between loads; the
	 * removal loop takes out ids whose overlay left the bounds.
	 */
	HashSet<Integer> mRouteIds = new HashSet<>();

	CancelIndicator mCancel = null;
	
	MapDrawer mMapDrawer;

	public DBRoutesMapOverlayProvider(MapDrawer mapDrawer){
		mMapDrawer = mapDrawer;
	}

	public void setMapDrawer(MapDrawer mapDrawer) {
		mMapDrawer = mapDrawer;
	}
	
	@Override
	public void onMapRectChanged(int left, int top, int width, int height, int zoom) {
		VRCoordinateRect wikiRect = VRCoordinateRect.fromCoordinates(
				mMapDrawer.getTileProvider().coordinateFromTileCoordinate(left, top, zoom),
				mMapDrawer.getTileProvider().coordinateFromTileCoordinate(left+width, top+height, zoom));

		load(wikiRect);
	}
	
	private void load(final VRCoordinateRect rect) {
		if(mCancel != null){
			 mCancel.cancel();
		}
		mCancel = new CancelIndicator();
		// Each task holds its own indicator, so cancelling the previous one stops only the older
		// load, at its next check.
		final CancelIndicator cancel = mCancel;
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadBlocking(rect, cancel);
			}
		});
	}
	
	private void loadBlocking(final VRCoordinateRect rect, final CancelIndicator cancel){
		if(cancel.isCancelled())
			return;

		boolean changed = false;

		VRCoordinateRect boundsRect = rect.multiply(1.2, 1.2);

		VRObjectPersistenceController.getObjectPersistenceController().loadRouteIdsInBounds(rect, true, mRouteIds, null);

		// add new ones
		for(int id : mRouteIds) {
			if (cancel.isCancelled())
				return;
			
			if(!mOverlayMap.containsKey(id)){
				
				Route route = MapObjectsDB.getInstance().getRouteByPoiIdBlocking(id);
				// An id whose route cannot be read gets no overlay. It stays in the set, the
				// removal loop skips it, and the next load tries it again.
				if(route != null) {

					RouteOverlay2 routeOverlay = new RouteOverlay2(new DBWaypointsLoader(route), route.getBounds(), route.getIcon());
					routeOverlay.setDrawIcons(4);
					// The route's own color property wins; without it, the user's route color
					// setting is used.
					routeOverlay.setColor(route.getProperties().getInt("color",
							(UserSettings.getInstance().getRouteColor().asInt())));
					routeOverlay.setClickable(true);
					mOverlayMap.put(id, routeOverlay);
					mOverlays.add(routeOverlay);
					changed = true;
				}
			}
		}
		
		// remove ones which are now out of bounds
		for(Iterator<Integer> it = mRouteIds.iterator(); it.hasNext();){
			int id = it.next();
			
			RouteOverlay2 overlay = mOverlayMap.get(id);
			if(overlay == null)
				continue;

			VRCoordinateRect bounds = overlay.getBounds();
			if(bounds == null)
				continue;
			
			// Testing for intersection rather than containment keeps a route that only partly
			// overlaps the widened rectangle.
			if(!boundsRect.intersects(bounds)){
				it.remove();
				mOverlayMap.remove(id);
				mOverlays.remove(overlay);
			}
		}

		if(changed)
			mMapDrawer.requestRedraw();
	}
	

	/**
	 * Lets an overlay fetch its waypoints on demand, passing its own cancel indicator through to
	 * the database query.
	 */
	private static class DBWaypointsLoader implements RouteOverlay2.WaypointsLoader{

		private Route route;

		public DBWaypointsLoader(Route route){
			this.route = route;
		}
		@Override
		public Observable<RouteWaypoints> loadWaypoints(CancelIndicator cancelIndicator) {
			return MapObjectsDB.getInstance().getRouteWaypoints(route, cancelIndicator);
		}
	}

	@Override
	public Iterator<Overlay> iterator() {
		return mOverlays.iterator();
	}
}
