package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the current navigation object, plus its route when it is a route point, so both are drawn
 * while following it.
 */
public class FollowingObjectMapOverlayProvider extends AbstractMapOverlayProvider {

    private Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<>();
    private VRMapView mMapView;

    public FollowingObjectMapOverlayProvider(VRMapView mapView) {
        this.mMapView = mapView;
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void updateObjects(VRCoordinateRect rect, boolean replaceAll) {
        boolean drawMap = false;
        final VRBaseObject naviObject = NavigatorController.getInstance().getCurrentNaviObject();
        //If there's a change, update the "selected" navigation object
        if (naviObject == null) {
            // A redraw is requested only when something was actually removed.
            if(!mObjects.isEmpty()) {
                //Call draw only if old list is not empty
                drawMap = true;
                mObjects.clear();
            }
        } else if (mObjects.contains(naviObject)) {
            //draw is not needed, our object is in follow set already
        } else {
            // A new queue is built and swapped in, so a draw iterating the old list never sees a
            // half-built one.
            Collection<VRBaseObject> followingObjects = new ConcurrentLinkedQueue<>();
            followingObjects.add(naviObject);
            //If it is a point draw route as well
            if (naviObject.getRoute() != null) {
                followingObjects.add(naviObject.getRoute());
            }
            mObjects = followingObjects;
            drawMap = true;
        }
        if(drawMap) {
            mMapView.requestDraw();
        }
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
        // not needed here
    }

}
