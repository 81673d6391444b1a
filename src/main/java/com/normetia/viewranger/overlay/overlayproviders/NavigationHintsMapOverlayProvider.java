/*
 * Draws navigation aids rather than selectable objects, so the selectable list is always empty.
 * Each draw pass reads the navigation state from the NavigatorController instance. The first pass
 * draws a hint from the latest GPS position to the target's centre, plus a dot at the navigator's
 * bearing coordinate. The second pass draws an alarm hint for the next interesting target.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.MapSettings;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

// draws navigation hints from the current location towards the current target
public class NavigationHintsMapOverlayProvider extends AbstractMapOverlayProvider {

	/**
	 * This collection is never filled; it is returned so callers get an empty collection.
	 */
	private Collection<VRBaseObject> mNoObjects = new ConcurrentLinkedQueue<VRBaseObject>();	
	private NavigatorController mNaviController;
	
	public NavigationHintsMapOverlayProvider(VRMapView mapView){
		this.mNaviController = NavigatorController.getInstance();
	}

	@Override
	public void updateObjects(VRCoordinateRect rect, boolean replaceAll) {
		// not needed here
	}

	@Override
	public Collection<VRBaseObject> getSelectableObjects() {
		return mNoObjects;
	}
	
	@Override
	public void drawObjectsFirst(VRMapView mapView, VRAndroidObjectDrawer objectDrawer,
			VRMapViewState state) {
		
		// The position may be null, and then this pass draws nothing.
		VRGPSPosition currentPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
		VRBaseObject naviTarget = mNaviController.getCurrentNaviObject();
		INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = mNaviController.getCurrentNavigator();

		// Drawing requires the controller to be navigating, a current navigator, and a navi
		// object.
		if (mNaviController.isNavigating() && currentNavigator != null && naviTarget != null) {
			VRBaseObject targetPoint = mNaviController.getCurrentNavigator().getTarget();
			if (currentPosition != null && targetPoint != null) {
				// When the navi object is a VRRoute, the hint line is skipped and only the bearing
				// dot below is drawn.
				if (!(naviTarget instanceof VRRoute)) {
					VRIntegerPoint centerPoint = targetPoint.getCenterPoint();
					if (centerPoint != null) {
						// The GPS position is converted to integer easting and northing with the
						// current country setting, so both ends are in the same grid as the
						// target's centre point.
						objectDrawer.drawNaviHints(state,
								new VRIntegerPoint(
										currentPosition.easting(MapSettings.getInstance().getCountry()), currentPosition.northing(MapSettings
												.getInstance().getCountry())), new VRIntegerPoint(centerPoint));
					}
				}
				VRCoordinate bearingCoordinate = currentNavigator.getBearingCoordinate();
				if (bearingCoordinate != null) {
					objectDrawer.drawDebugDotOnMap(state,
							bearingCoordinate.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint(), 0xFF006600);
				}

			}
		}
	}

	@Override
	public void drawObjectsSecond(VRMapView mapView, VRAndroidObjectDrawer objectDrawer,
			VRMapViewState state) {
		 
		INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> currentNavigator = mNaviController.getCurrentNavigator();
		if (currentNavigator != null && currentNavigator.isNavigating()) {
			VRBaseObject justPassedPoint = currentNavigator.getRecentAchieved();
			VRBaseObject nextAlarmPoint = currentNavigator.getNextInterestingTarget();
			// No alarm hint is drawn for a point that was just reached. The hint is always drawn
			// unselected.
			if (nextAlarmPoint != null && nextAlarmPoint != justPassedPoint) {
				boolean selected = false;
				objectDrawer.drawNaviAlarmHints(state, nextAlarmPoint, selected);
			}
		}
	}

	@Override
	public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
		// not needed here
	}

}
