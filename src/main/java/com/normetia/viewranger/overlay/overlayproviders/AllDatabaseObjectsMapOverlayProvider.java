/*
 * Keeps a collection of overlay objects loaded from the object persistence controller around the
 * visible map area, and draws it in two passes. The constructor merges the route, POI, track and
 * cursor-mode change streams into one subscription that calls updateOverlayObjects(true) on the
 * map view. The map view in turn calls updateObjects, which either empties the collection when
 * overlays are hidden or schedules UpdatesObjectListTask. The task runs
 * updateObjectsList_runByThread, which prunes, reloads and reconciles the selection, swaps the
 * result into mObjects, and then requests a redraw. The draw methods skip the selected object and
 * its route in the first pass and draw them in the second.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRBackgroundTaskRunner;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.functions.Action1;

public class AllDatabaseObjectsMapOverlayProvider extends AbstractMapOverlayProvider {

    /**
     * This field is both edited in place (pruning, clear) and replaced by reference (hide,
     * reload). A concurrent queue lets the draw methods iterate it while the update changes it,
     * without a ConcurrentModificationException.
     */
    Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<VRBaseObject>();
    protected VRMapView mMapView;

    /**
     * A single runner instance is reused, so every updateObjects call schedules the same task.
     */
    private UpdatesObjectListTask mUpdateObjectsListTask = new UpdatesObjectListTask();

    public AllDatabaseObjectsMapOverlayProvider(BaseActivity baseActivity, VRMapView mapView){
        this.mMapView = mapView;

        // reload the overlay objects whenever routes, POIs, tracks or the cursor mode change
        Observable<Object> thingsChanged  =
                VRObjectPersistenceController.getObjectPersistenceController().getRoutesListChangedObservable(800)
                .cast(Object.class)
                .mergeWith(POIStorage.getInstance().getPoiListChangedObservable().cast(Object.class))
                .mergeWith(VRObjectPersistenceController.getObjectPersistenceController().getRouteChangedObservable().cast(Object.class))
                .mergeWith(TrackStorage.getInstance().getTrackListChangedObservable(800).cast(Object.class))
                .mergeWith(mapView.getCursorModeObservable().cast(Object.class));

        // Every emission from any of the merged streams forces a full reload through
        // updateOverlayObjects(true). The subscription is handed to the activity's
        // registerSubscription.
        baseActivity.registerSubscription(thingsChanged.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                mapView.updateOverlayObjects(true);
            }
        }));
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void updateObjects(VRCoordinateRect rect, boolean replaceAll) {
        // The rect argument is ignored. While overlays are hidden, no task is scheduled, so
        // nothing reloads until the setting is off again. A non-empty list is swapped for a fresh
        // empty queue rather than cleared.
        if(UserSettings.getInstance().shouldHideOverlay()){
            //Hide all objects for the "Show overlays" option
            if(!mObjects.isEmpty())
            {
                mObjects = new ConcurrentLinkedQueue<VRBaseObject>();
            }
        }
        else
            mUpdateObjectsListTask.execute(replaceAll);

    }

    /**
     * This method reconciles the collection. It prunes or clears the current objects, reloads
     * everything in an enlarged rectangle, loads route and track point data, keeps or re-finds the
     * selected object, publishes the result, and re-selects if the matched object differs. It
     * checks three times whether the map selection changed meanwhile, and restarts in that case.
     */
    private void updateObjectsList_runByThread(boolean replaceAll) {
        short country = MapSettings.getInstance().getCountry();

        VRObjectPersistenceController objectPersistenceController =
                VRObjectPersistenceController.getObjectPersistenceController();
        // Without a persistence controller the live list is emptied in place. runTask still
        // requests a redraw afterwards.
        if (objectPersistenceController == null) {
            //empty object list and return
            mObjects.clear();
            return;
        }

        // Both locals alias the live mObjects, so the pruning below edits the published collection
        // directly. If loadObjects throws, mObjectsNew keeps this pruned collection.
        Collection<VRBaseObject> mObjectsNew = mObjects;
        Collection<VRBaseObject> mObjectsOld = mObjects;
        VRMapViewState state = mMapView.getMapViewState();
        VRCoordinateRect visibleRect = state.getMapDrawCoordinateRect();

        //Load objects within a rectangle slightly larger than the visible map
        double zoomFactor = Math.max(visibleRect.width(), visibleRect.height()) > 200000 ? 1.05 : 1.2;
        VRCoordinateRect objectsRect = visibleRect.multiply(zoomFactor, zoomFactor);

        //Already loaded objects are kept within a somewhat larger rectangle
        zoomFactor += (mObjectsOld.size() > 300 ? 0.01 : 0.1);
        VRCoordinateRect possibleRect = visibleRect.multiply(zoomFactor, zoomFactor);

        VRBaseObject selectedObject = mMapView.getSelectedObject();
        VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
        //False for selections that are kept as they are (certain object types, search results, cursor modes, the recording track)
        boolean mMapViewHasZoomChanged = selectedObject == null || (selectedObject.getTypeValue() != 11 && selectedObject.getTypeValue() != 10
                    && !(selectedObject.isAMarker() && ((VRMarker) selectedObject).isGazetteerItem())
                    && !(selectedObject.isAMarker() && ((VRMarker) selectedObject).isInSearchSet())
                    && state.getCursorMode() != VRMapCursorMode.CREATE_ROUTE
                    && state.getCursorMode() != VRMapCursorMode.MOVE_POI
                    && (controller == null || controller.getRecordTrack() != selectedObject));

        VRBaseObject selectedMarker = selectedObject;
        VRBaseObject newSelectedMarker = null;
        // replaceAll clears the live collection in place. The selected object is then kept only if
        // loadObjects returns it.
        if (replaceAll) {
            mObjectsOld.clear();
        }
        else
        {
            //Prune objects outside the extended rectangle, except the selected object and the current route
            for(Iterator<VRBaseObject> i = mObjectsOld.iterator(); i.hasNext(); ) {
                VRBaseObject object = i.next();
                // Coordinates are converted to the current country before their bounds are tested
                // against possibleRect.
                object.convertCoordinatesIfNecessary(country);

                // The selected object and the current route survive pruning even when they lie
                // outside possibleRect.
                if (!object.getCoordinateBounds().intersects(possibleRect)
                        && object != mMapView.getSelectedObject()
                        && object != mMapView.getCurrentRoute()) {
                    i.remove();
                }
            }

            //Drop the selected object (or its route) if it no longer exists in the database
            if (selectedMarker != null
                    && selectedMarker.getPOIID() != 0
                    && mMapViewHasZoomChanged) {
                if (selectedMarker.getRoute() == null) {
                    if (objectPersistenceController.loadObject(selectedMarker.getPOIID(), selectedMarker.getTypeValue()) == null
                            && mObjectsOld.remove(selectedMarker))
                        selectedMarker = null;
                } else if (selectedMarker.getRoute() != null) {
                    if (objectPersistenceController.loadObject(selectedMarker.getRoute().getPOIID(), selectedMarker.getRoute().getTypeValue()) == null) {
                        if (mObjectsOld.remove(selectedMarker.getRoute()))
                            selectedMarker = null;
                    }
                }
            }
        }

        // If the selection changed while pruning, the update is rescheduled through updateObjects
        // and nothing is published. The same guard follows the load and the point-data loading.
        if(selectedObject != mMapView.getSelectedObject())
        {
            //The selection changed meanwhile, start again
            updateObjects(null,replaceAll);
            return;
        }
        try {
            // loadObjects gets the pruned old list and the (possibly nulled) selected marker. Any
            // exception is logged, and the code continues with the pruned list.
            mObjectsNew = objectPersistenceController.loadObjects(objectsRect, false, true, mObjectsOld, selectedMarker);
        }
        catch(Exception e) {
            VRDebug.logException(e);
        }
        if(selectedObject != mMapView.getSelectedObject())
        {
            updateObjects(null,replaceAll);
            return;
        }
        if(mObjectsNew != null) {
            for (VRBaseObject obj : mObjectsNew) {
                // Type value 8 objects are cast to VRRoute and type 9 objects to VRTrack. Their
                // point data is loaded before publishing so that drawing has it.
                if (obj.getTypeValue() == 8) {
                    ((VRRoute) obj).loadPointDataIfNeccessary(true);
                } else if (obj.getTypeValue() == 9) {
                    ((VRTrack) obj).loadPointDataIfNecessary();
                }
            }

            if(selectedObject != mMapView.getSelectedObject())
            {
                updateObjects(null,replaceAll);
                return;
            }

            //Match the selected marker against the newly loaded objects
            if (selectedMarker != null) {
                // This branch keeps the selected instance. A selected route matches a loaded
                // object with the same POIID. A selected point matches either its parent route
                // (which is then kept) or a point with the same POIID. The last match wins. The
                // loaded copy is removed and the kept instance added back, and newSelectedMarker
                // equals selectedMarker, so no re-select happens.
                if (!mMapViewHasZoomChanged) {
                    //Iterate the new objects list and replace the loaded copy with the selected point
                    VRBaseObject existingObjectMatch = null;
                    VRBaseObject newSelectedPointToStopExcuting = null;
                    for(VRBaseObject obj: mObjectsNew) {
                        if (obj != null) {
                            if (selectedMarker.getTypeValue() == 8) {
                                if (selectedMarker.getPOIID() == obj.getPOIID()) {
                                    existingObjectMatch = selectedMarker;
                                    newSelectedPointToStopExcuting = obj;
                                }
                            } else if (selectedMarker.isAPointType()) {
                                if (obj.getTypeValue() == 8 && selectedMarker.getRoute() != null && obj.getPOIID() == selectedMarker.getRoute().getPOIID()) {
                                    existingObjectMatch = selectedMarker.getRoute();
                                    newSelectedPointToStopExcuting = obj;
                                } else if (obj.isAPointType() && obj.getPOIID() == selectedMarker.getPOIID()) {
                                    existingObjectMatch = selectedMarker;
                                    newSelectedPointToStopExcuting = obj;
                                }
                            }
                        }
                    }
                    //Remove the newly loaded copy
                    if(newSelectedPointToStopExcuting != null)
                        mObjectsNew.remove(newSelectedPointToStopExcuting);
                    //Replace with our selected point
                    if(existingObjectMatch != null)
                        mObjectsNew.add(existingObjectMatch);
                    newSelectedMarker = selectedMarker;
                }
                else {
                    //Iterate the new objects list and find the object matching the selected point
                    for(VRBaseObject newObject: mObjectsNew) {
                        if (newObject != null) {
                            if (selectedMarker.getTypeValue() != 8 && selectedMarker.getRoute() != null) {
                                if (newObject.getTypeValue() == 8 && newObject.getPOIID() == selectedMarker.getRoute().getPOIID()) {
                                    if (selectedMarker instanceof VRUserMarkerPoint) {
                                        int index = selectedMarker.getRoute().getIndex((VRUserMarkerPoint) selectedMarker);
                                        newSelectedMarker = ((VRRoute) newObject).getWaypoint(index);
                                    }
                                }
                            } else if (selectedMarker.getPOIID() == newObject.getPOIID() && selectedMarker.getTypeValue() == newObject.getTypeValue()) {
                                newSelectedMarker = newObject;
                            }
                        }
                    }
                }
            }
            // The published reference changes here, so later getSelectableObjects calls return the
            // reloaded collection.
            mObjects = mObjectsNew;
            //Select the matching object if it differs from the selected marker
            if ((selectedMarker == null && newSelectedMarker != null) ||
                    (selectedMarker != null && newSelectedMarker == null) ||
                    (selectedMarker != newSelectedMarker)) {
                mMapView.select(newSelectedMarker);
            }
        }
    }


    /**
     * This pass draws every non-hidden object except the selected object and its parent route.
     * Those two are left for drawObjectsSecond, so they are painted after the others.
     */
    @Override
    public void drawObjectsFirst(VRMapView mapView, VRAndroidObjectDrawer objectDrawer,
                                 VRMapViewState state) {
        VRBaseObject selectedObject = mapView.getSelectedObject();
        Collection<VRBaseObject> routes = getSelectableObjects();
        if (routes != null) {
            for (VRBaseObject object : routes) {
                if(!object.isHidden())
                {
                    if(selectedObject == null
                            || (object != selectedObject && (selectedObject.getRoute() == null || selectedObject.getRoute() != object))) {
                        object.drawInto(objectDrawer, state, state.getVisibleRectMap(), selectedObject);
                    }
                }
            }
        }
    }

    /**
     * A selected point that has a parent route is drawn through that route, with the point passed
     * as the selection. A point without a route, and any other selected object, is drawn directly.
     */
    @Override
    public void drawObjectsSecond(VRMapView mapView, VRAndroidObjectDrawer objectDrawer,
                                  VRMapViewState state) {
        VRBaseObject selectedObject = mapView.getSelectedObject();
        if(selectedObject == null)
            return;

        if(selectedObject.isAPointType())
        {
            VRRoute objectParentRoute = selectedObject.getRoute();
            if(objectParentRoute != null )
            {
                objectParentRoute.drawInto(objectDrawer, state, state.getVisibleRectMap(), selectedObject);
            }
            else if (objectParentRoute == null || objectDrawer.willOnlyDrawRouteIcon(objectParentRoute, state) == false)
            {
                selectedObject.drawInto(objectDrawer, state, state.getVisibleRectMap(), selectedObject);
            }
        }
        else
        {
            selectedObject.drawInto(objectDrawer, state, state.getVisibleRectMap(), selectedObject);
        }
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
        // not needed here
    }

    /**
     * mReplaceAll is atomic because it is written by the caller of execute and read in runTask. It
     * holds only the most recent flag passed in.
     */
    private class UpdatesObjectListTask extends VRBackgroundTaskRunner
    {
        private AtomicBoolean mReplaceAll = new AtomicBoolean(false);

        public UpdatesObjectListTask()
        {
            super(500);
        }

        public void execute(boolean replaceAll)
        {
            mReplaceAll.set(replaceAll);
            super.execute();
        }

        @Override
        public void runTask() {
            // A redraw is requested after every run, including the early-return and restart paths.
            updateObjectsList_runByThread(mReplaceAll.get());
            mMapView.requestDraw();
        }
    }
}
