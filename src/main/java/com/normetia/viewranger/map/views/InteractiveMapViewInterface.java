package com.normetia.viewranger.map.views;

import android.graphics.Bitmap;

import com.normetia.util.VRSize;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.map.VRMapView;

/**
 * Implemented by views that host the map. The controller calls these methods from its draw thread.
 */
public interface InteractiveMapViewInterface {
	/**
	 * Any other draw mode makes the draw thread call drawInCanvas instead.
	 */
	public static final int DRAW_MODE_BITMAP = 2;
	
	public void init(VRMapView mapView, InteractiveMapViewController interactiveMapViewController);

	public int getDrawMode();
	
	/** view may set his new bitmap depending of draw mode.
	 * @param bitmap - the map drawn in DRAW_MODE_BITMAP
	 * @param centerPoint - the center of the VRMapViewState {@link VRMapViewState#getCenterPoint()}
	 */
	public void setMapBitmap(Bitmap bitmap, VRIntegerPoint centerPoint);
	public void setYoffset(float y);
	/**
	 * Receives the controller's current map image size.
	 */
	public void drawInCanvas(VRSize mapsSize);
}
