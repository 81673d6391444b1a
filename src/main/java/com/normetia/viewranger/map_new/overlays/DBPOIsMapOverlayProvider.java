/*
 * Keeps a set of bitmap overlays for user marker points from the POI storage that lie near the
 * visible map area. On each view change, onMapRectChanged turns tile coordinates into a coordinate
 * rectangle and passes it to load. load cancels the previous load and queues loadBlocking on a
 * single background worker. loadBlocking fills the shared object list, adds an overlay for each
 * new marker, drops overlays whose position has left the widened bounds, and asks the map drawer
 * to redraw when something was added. The drawer reads the result through iterator, which walks a
 * copy-on-write list, so drawing can go on while the worker edits it.
 */
package com.normetia.viewranger.map_new.overlays;

import android.graphics.Bitmap;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.map.IOverlayProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.BitmapOverlay;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loader of POI overlays for the map
 */
public class DBPOIsMapOverlayProvider implements IOverlayProvider {

	/**
	 * At most one worker thread and an unbounded queue, so loads run one at a time in submission
	 * order; the idle thread ends after 15 seconds and a new one starts with the next task.
	 */
	Executor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	private CopyOnWriteArrayList<Overlay> mOverlays = new CopyOnWriteArrayList<>();
	/**
	 * Links each object to its overlay. Keys match by VRBaseObject's equals and hashCode, so a
	 * reloaded object reuses an overlay only if those methods treat it as equal. Within this class
	 * it is touched only in loadBlocking.
	 */
	HashMap<VRBaseObject, BitmapOverlay> mOverlayMap = new HashMap<>();
	/**
	 * Kept across loads: the POI storage fills it, then the removal loop takes out objects whose
	 * overlay moved out of bounds.
	 */
	ArrayList<VRBaseObject> list = new ArrayList<>();

	CancelIndicator mCancel = null;
	
	MapDrawer mMapDrawer;

	public DBPOIsMapOverlayProvider(MapDrawer mapDrawer){
		mMapDrawer = mapDrawer;
	}

	public void setMapDrawer(MapDrawer mapDrawer) {
		mMapDrawer = mapDrawer;
	}
	
	@Override
	public void onMapRectChanged(int left, int top, int width, int height, int zoom) {
		// Example: left 10, top 20, width 3, height 2 gives corners at tile coordinates (10,20)
		// and (13,22) at the given zoom.
		VRCoordinateRect wikiRect = VRCoordinateRect.fromCoordinates(
				mMapDrawer.getTileProvider().coordinateFromTileCoordinate(left, top, zoom),
				mMapDrawer.getTileProvider().coordinateFromTileCoordinate(left+width, top+height, zoom));

		load(wikiRect);
	}
	
	private void load(final VRCoordinateRect rect) {
		// Cancelling the old indicator makes a queued or running older load stop at its next
		// check; each task keeps its own indicator, so only the newest load runs to the end.
		if(mCancel != null){
			 mCancel.cancel();
		}
		mCancel = new CancelIndicator();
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

		POIStorage.getInstance().loadPoisInBoundsBlocking(rect, list);

		// add new ones
		for(VRBaseObject vrobject : list) {
			// A cancelled load returns here with no redraw and keeps the overlays it already
			// added; the next load finds them in the map and skips them.
			if (cancel.isCancelled())
				return;
			
			if(vrobject instanceof VRUserMarkerPoint && !mOverlayMap.containsKey(vrobject)){
				
				changed = true;

				VRBitmapCache bitmapCache = new VRBitmapCache();
				Bitmap bitmap = null;
				VRUserMarkerPoint umPoint = (VRUserMarkerPoint) vrobject;
				// Icon order is the point's own icon, then its fallback icon name, then the
				// default waypoint icon; the fallback is also used when the first lookup returns
				// null.
				if (umPoint.getIconToDisplay() != null) {
					bitmap = bitmapCache.getVRIconAndCache(
							VRApplication.getAppContext(),
							umPoint.getIconToDisplay(),
							-1,
							false, true, false);
				}
				
				if (bitmap == null) {
					String iconName = vrobject.getFallbackIconName();
					if (iconName == null) {
						iconName = VRIcons.getDefaultWptIcon();
					}
					bitmap = bitmapCache.getVRIconAndCache(
						VRApplication.getAppContext(),
						iconName,
						-1,
						false, true, false);
				}
				
				BitmapOverlay preview = new BitmapOverlay(vrobject.getCoordinate(), bitmap);
				mOverlayMap.put(vrobject, preview);
				mOverlays.add(preview);
			}
		}
		

		// remove ones which are now out of bounds
		for(Iterator<VRBaseObject> it = list.iterator(); it.hasNext();){
			VRBaseObject vrobject = it.next();
			
			BitmapOverlay bitmapOverlay = mOverlayMap.get(vrobject);
			// Objects without an overlay, such as objects that are not marker points, stay in the
			// list.
			if(bitmapOverlay == null)
				continue;

			VRCoordinate position = bitmapOverlay.getPosition();
			if(position == null)
				continue;
			
			// Removal tests the position against boundsRect, derived from rect by multiply(1.2,
			// 1.2), while the storage was queried with rect itself.
			if(!boundsRect.contains(position)){
				it.remove();
				mOverlayMap.remove(vrobject);
				mOverlays.remove(bitmapOverlay);
			}
		}

		if(changed)
			mMapDrawer.requestRedraw();
	}
	

	@Override
	public Iterator<Overlay> iterator() {
		return mOverlays.iterator();
	}
}
