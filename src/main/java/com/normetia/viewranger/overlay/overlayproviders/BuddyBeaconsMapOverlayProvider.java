/*
 * Exposes the buddy list from BuddyManager as the selectable overlay objects. Nothing is cached or
 * loaded here, so updateObjects and onAfterMapDraw do nothing.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BuddyBeaconsMapOverlayProvider extends AbstractMapOverlayProvider {

    Collection<VRBaseObject> mBuddies = new ConcurrentLinkedQueue<VRBaseObject>();
    public BuddyBeaconsMapOverlayProvider(VRMapView mapView){
    }

    @Override
    public void updateObjects(VRCoordinateRect rect, boolean replaceAll) {
        // not needed here
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        // A null buddy list becomes a new empty list so callers can always iterate. Otherwise the
        // manager's own collection is returned through an unchecked raw-type cast, not a copy.
        Collection<VRBuddy> buddies = BuddyManager.getInstance().getBuddyList();
        if (buddies == null){
            return new LinkedList<VRBaseObject>();
        }
        return (Collection<VRBaseObject>) ((Collection) buddies);
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
        // not needed here
    }
}
