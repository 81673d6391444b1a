package com.normetia.viewranger.map;

import com.normetia.viewranger.map.overlays.Overlay;

/**
 * Interface to supply overlays to draw on the map.
 */
public interface IOverlayProvider extends Iterable<Overlay>{
	
	/**
	 * Will be called when map is zoomed/panned.
	 * @param tlXTiles World coordinate of top left tile
	 * @param tlYTiles World coordinate of top left tile
	 * @param brXTiles World coordinate of bottom right tile
	 * @param brYTiles World coordinate of bottom right tile
	 * @param zoom zoom level
	 */
	void onMapRectChanged(int tlXTiles, int tlYTiles, int brXTiles, int brYTiles, int zoom);
}
