/*
 * Keeps track overlays for stored tracks that lie near the visible map area, refreshed on each map
 * view change. onMapRectChanged converts the tile window into a coordinate rectangle, and load
 * cancels any earlier load and queues loadBlocking on a single worker thread. loadBlocking updates
 * the shared id set from track storage and loads and colors a TrackOverlay for each id not yet
 * mapped. It then drops overlays whose bounds no longer intersect the widened rectangle and
 * requests a redraw after additions. Readers iterate a copy-on-write list, so drawing can go on
 * while the worker edits it.
 */
package com.normetia.viewranger.map_new.overlays;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.map.IOverlayProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loader of track overlays for the map
 */
public class DBTracksMapOverlayProvider implements IOverlayProvider {

	/**
	 * Single worker with an unbounded queue: queued loads run in order, never in parallel.
	 */
	Executor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	private CopyOnWriteArrayList<Overlay> mOverlays = new CopyOnWriteArrayList<>();
	HashMap<Integer, TrackOverlay> mOverlayMap = new HashMap<>();
	/**
	 * Kept between loads; storage adds the ids found in the rectangle, and the removal loop takes
	 * out ids whose overlay left the bounds.
	 */
	HashSet<Integer> mTrackIds = new HashSet<>();

	CancelIndicator mCancel = null;
	
	MapDrawer mMapDrawer;

	public DBTracksMapOverlayProvider(MapDrawer mapDrawer){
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
		final CancelIndicator cancel = mCancel;
		
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadBlocking(rect, cancel);
			}
		});
	}
	
	private void loadBlocking(final VRCoordinateRect rect, final CancelIndicator cancel){
		// A load superseded while still queued exits here without touching storage.
		if(cancel.isCancelled())
			return;

		boolean changed = false;

		VRCoordinateRect boundsRect = rect.multiply(1.2, 1.2);

		TrackStorage.getInstance().loadTrackIdsInBounds(rect, true, mTrackIds);

		// add new ones
		for(int id : mTrackIds) {
			if (cancel.isCancelled())
				return;
			
			if(!mOverlayMap.containsKey(id)){
				VRTrack track = TrackStorage.getInstance().loadTrackBlocking(id);
				// A missing track leaves its id in the set without an overlay, and the next load
				// tries it again.
				if(track != null) {
					TrackOverlay trackOverlay = new TrackOverlay();
					trackOverlay.setTrack(track);
					trackOverlay.setColor(track.getColour().asInt());
					mOverlayMap.put(id, trackOverlay);
					mOverlays.add(trackOverlay);

					changed = true;
				}
			}
		}
		
		// remove ones which are now out of bounds
		for(Iterator<Integer> it = mTrackIds.iterator(); it.hasNext();){
			int id = it.next();
			
			TrackOverlay trackOverlay = mOverlayMap.get(id);
			if(trackOverlay == null)
				continue;

			VRCoordinateRect bounds = trackOverlay.getBounds();
			if(bounds == null)
				continue;
			
			// Tracks that only partly overlap the widened rectangle stay.
			if(!boundsRect.intersects(bounds)){
				it.remove();
				mOverlayMap.remove(id);
				mOverlays.remove(trackOverlay);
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
