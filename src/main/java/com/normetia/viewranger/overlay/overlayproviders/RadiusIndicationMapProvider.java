/*
 * Draws a radius indicator on top of the map after each map draw. The indicator is centred where
 * the map view's centre is when the provider is built, and its radius can be changed later through
 * setRadius. The provider offers no selectable objects and does nothing when the visible area
 * changes, so onAfterMapDraw is its only visible effect.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.RadiusIndicator;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.Collection;

public class RadiusIndicationMapProvider extends AbstractMapOverlayProvider
{
    private VRMapView mMapView;

    private RadiusIndicator mIndicator;

    public RadiusIndicationMapProvider(VRMapView mapview, float initialRadiusKm)
    {
        // The centre is read once, at construction, and nothing in this class moves the indicator
        // afterwards.
        VRIntegerPoint position = mapview.getMapViewState().getCenterPoint();
        mMapView = mapview;
        mIndicator = new RadiusIndicator(position, initialRadiusKm);
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects()
    {
        return null;
    }

    public void setRadius(float radius)
    {
        mIndicator.setRadius(radius);
    }

    @Override
    public void updateObjects(VRCoordinateRect rect, boolean displayProgress)
    {

    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer mapDrawer, VRMapViewState drawState, VRMapController mapController)
    {
        // The indicator is drawn against the visible map rectangle of the state being drawn, so it
        // follows the current zoom and pan.
        mIndicator.drawInto(mapDrawer, drawState, drawState.getVisibleRectMap(), null);
    }
}
