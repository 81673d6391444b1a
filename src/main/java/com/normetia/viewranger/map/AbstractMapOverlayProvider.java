package com.normetia.viewranger.map;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Subclass this to overlay VRBaseObject on the map.
 */
public abstract class AbstractMapOverlayProvider
{
    /**
     * Called when the map bounds have changed.
     * @param boundsRect bounds of region drawn (in map coordinates)
     */
    public abstract void updateObjects( VRCoordinateRect boundsRect, boolean bConvertToVisible );

    /**
     * Called to draw overlays above the map.
     */
    public abstract void onAfterMapDraw( VRAndroidObjectDrawer vrAndroidObjectDrawer, VRMapViewState mapViewState, VRMapController mapController );

    /**
     * Returns a new empty queue on each call, so the base drawObjectsFirst draws nothing until a
     * subclass overrides this.
     */
    public Collection<VRBaseObject> getSelectableObjects()
    {
        return new ConcurrentLinkedQueue<VRBaseObject>();
    }

    public void onObjectSelected(VRBaseObject baseObject)
    {

    }

    /**
     * Skips hidden objects and tolerates a null collection. Every object receives the map view's
     * currently selected object.
     */
    public void drawObjectsFirst( VRMapView vrMapView, VRAndroidObjectDrawer drawer, VRMapViewState mapViewState )
    {
        final Collection<VRBaseObject> selectableObjects = getSelectableObjects();

        if ( selectableObjects == null )
            return;

        for (VRBaseObject baseObject : selectableObjects)
        {
            if ( !baseObject.isHidden() )
                baseObject.drawInto(drawer, mapViewState, mapViewState.getVisibleRectMap(), vrMapView.getSelectedObject());
        }
    }

    /**
     * Empty by default; subclasses may draw a second pass here.
     */
    public void drawObjectsSecond( VRMapView vrMapView, VRAndroidObjectDrawer drawer, VRMapViewState mapViewState )
    {

    }
}
