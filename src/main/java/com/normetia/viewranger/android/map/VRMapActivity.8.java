package com.normetia.viewranger.android.map;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import com.normetia.util.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointMidViewItem;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointPopup;
import com.normetia.viewranger.android.map.ui.selectedobject.VRSelectedObjPopup;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.android.overlay.VRObjectDetailsActivity;
import com.normetia.viewranger.android.wizard.followroute.VRFollowRouteWizardActivity;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Map screen activity. It implements the listener interfaces for touch, map, GPS, beacon,
 * recording, credit and screen-on events.
 */
public class VRMapActivity extends VRFragmentActivity
    implements VRTouchDetectorLayout.VRTouchDetectorListener,
        VRMapUIActionsListener,
        VRRouteSearchResultHandler,
        VRGPSStatusListener,
        VRMapView.ScaleBar,
        VRMapViewListener,
        VRBeaconListeners.VRBeaconReportingListener,
        VRRecordTrackListener,
        VRRecordingErrorMonitor.VRRecordingErrorListener,
        VRBuyMapTileButtonDownloader.OnCreditsListener,
        VRScreenOnManager.VRScreenOnInterface {
    /**
     * The most recent buddy poll task started from the object popup, or null if none has been
     * started.
     */
    private VRPollForBuddyTask mBuddyTask = null;

    /**
     * Shows the waypoint popup for a route point. It either reuses an open waypoint popup or
     * creates a new one positioned at the point's index in its route. showList is passed through
     * to the popup.
     */
    private void waypoint_clicked_step2(final VRUserMarkerPoint point, final boolean showList) {
        // Nothing is shown unless the point belongs to a route and
        // loadPointDataIfNeccessary(false) returns false.
        if (point.getRoute() == null || point.getRoute().loadPointDataIfNeccessary(false)) {
            return;
        }
        else {
            final VRPopupManager pm = getPopupMgr();
            if (pm != null) {
                // Reuses a visible waypoint popup that can show this point instead of stacking a
                // second one on top of it.
                List<VRPopup> popups = pm.getAllVisible();
                for (VRPopup one : popups) {
                    if (one.meAsView() instanceof VRWaypointPopup) {
                        final VRWaypointPopup popup = (VRWaypointPopup) one.meAsView();
                        if (popup.canShow(point)) {
                            popup.showPoint(point, showList);
                            return;
                        }
                    }
                }

                VRWaypointPopup.EventHandler events_handler = new VRWaypointPopup.EventHandler() {
                    @Override
                    public void focusOnPoint(VRUserMarkerPoint item) {
                        if (item != null) {
                            getMapView().select(item);
                            getMapView().centerMapOnObj(item);
                        }
                    }

                    @Override
                    public void followRoute(VRRoute item) {
                        if (VRConfigure.isRouteWizardEnabled()) {
                            ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect();
                            Intent wizard = VRFollowRouteWizardActivity.newInstance(VRMapActivity.this, item);
                            startActivityForResult(wizard, 17);
                        } else {
                            getMapView().select(item);
                            startNavigating(item, true);
                        }
                    }

                    @Override
                    public void navigateTo(VRUserMarkerPoint point, int route_point_index) {
                        getMapView().select(point);
                        startNavigating(point, false);
                    }

                    @Override
                    public void selectRoute(VRRoute route) {
                        getMapView().select(route);
                        showPopupForMapObject(route);
                    }

                    @Override
                    public VRIntegerPoint getMapCenter() {
                        return getMapView().getCenterPoint();
                    }

                    @Override
                    public Runnable getMovePointRunnable(final VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canMoveWithCursor(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Popups are hidden before the point is selected and the cursor
                                // mode changes, so the map is no longer covered by them.
                                pm.notifyAllToHide(false);
                                getMapView().select(item);
                                getMapView().setMapCursorMode(5);
                            }
                        };
                    }

                    @Override
                    public Runnable getInsertPointBeforeRunnable(final VRUserMarkerPoint item, int index) {
                        if (!VRObjectEditor.canInsertRoutePointBefore(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                VRRoute route = item.getRoute();
                                if (route != null && VRObjectEditor.insertRoutePointBefore(item)) {
                                    pm.notifyAllToHide(false);
                                    // The index is read after the insert, so it reflects where
                                    // item sits now, and the point one slot before it is selected.
                                    // The selection goes to the point just before item's current
                                    // position, so insertRoutePointBefore has to leave the new
                                    // point there.
                                    getMapView().select(route.getRoutePoint(route.getIndexOfRoutePoint(item) - 1));
                                    getMapView().setMapCursorMode(5);
                                }
                            }
                        };
                    }

                    @Override
                    public Runnable getInsertPointAfterRunnable(final VRUserMarkerPoint item, int index) {
                        if (!VRObjectEditor.canInsertRoutePointAfter(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                VRRoute route = item.getRoute();
                                if (route != null && VRObjectEditor.insertRoutePointAfter(item)) {
                                    pm.notifyAllToHide(false);
                                    try {
                                        // Selects the point one slot after item. An exception from
                                        // the lookup or the selection is swallowed, and the cursor
                                        // mode is left unchanged when that happens.
                                        getMapView().select(route.getRoutePoint(route.getIndexOfRoutePoint(item) + 1));
                                        getMapView().setMapCursorMode(5);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        };
                    }

                    @Override
                    public Runnable getManualLocationRunnable(VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canSetPosition(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                            }
                        };
                    }

                    @Override
                    public Runnable getDeleteRunnable(final VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canDelete(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                // Selection must happen before deleteSelectedObject, which acts on
                                // whatever is currently selected.
                                pm.notifyAllToHide(false);
                                getMapView().select(item);
                                deleteSelectedObject();
                            }
                        };
                    }
                };

                final List<VRUserMarkerPoint> points = point.getRoute().getRouteArray();
                // The popup is built from the point's index in its route. If the point is not in
                // the route array, indexOf gives -1 and no popup is shown.
                int position = points.indexOf(point);
                if (position >= 0) {
                    VRWaypointPopup p = new VRWaypointPopup(VRMapActivity.this, pm, points, position, events_handler, showList);
                    pm.show(p);
                }
            }
        }
    }

    /**
     * Returns the track currently held by the record-track controller, or null when there is no
     * controller or no track. As a side effect, it marks the returned track as the recording
     * track.
     */
    VRTrack getCurrentRecordingTrack() {
        VRTrack recordTrack;
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc != null) {
            recordTrack = rc.getRecordTrack();
            if (recordTrack != null) {
                // The flag set here is what showEditActivity later reads to open the edit screen
                // in recording mode.
                recordTrack.setIsRecordingTrackFlag(true);
            }
        } else {
            recordTrack = null;
        }
        return recordTrack;
    }

    /**
     * Gathers the map objects to display: buddies that can be shown, stored objects, POI search
     * results, route search results not already present, and, for visible-only requests, the track
     * being recorded. Any source returning null is skipped.
     */
    public Collection<VRBaseObject> loadVisibleObjectsFromDB(boolean curVisOnly) {
        // A set, so the same object reported by several sources is added once.
        Collection<VRBaseObject> res = new HashSet();
        VRBuddy[] buddies = VRApplication.getApp().getBeaconManager().getBuddies();
        // A null buddy array is treated as having no buddies.
        if (buddies == null) {
            buddies = new VRBuddy[0];
        }
        for (VRBuddy b : buddies) {
            if (b.canBeShownOnMap()) {
                res.add(b);
            }
        }
        VRObjectPersistenceController pc = VRObjectPersistenceController.getObjectPersistenceController();
        if (pc != null) {
            // Note the inverted flag: curVisOnly true passes false to the loader. The same applies
            // to the POI results below.
            Collection<VRBaseObject> list = pc.loadAllObjectsWithFlag(4, !curVisOnly, new LinkedList());
            if (list != null) {
                res.addAll(list);
            }
        }
        List<VRMarker> list = VRPOISearchController.getResults(!curVisOnly);
        if (list != null) {
            res.addAll(list);
        }
        if (VRRouteSearchController.shared().hasSearchResults()) {
            for (VRRouteSearchItem one : VRRouteSearchController.shared().getRouteSearchList()) {
                VRRoute localroute = one.getRoute();
                if (localroute != null) {
                    boolean toAdd = true;
                    // skip search results whose route is already in the set
                    for (VRBaseObject route : res) {
                        // Matches on route id rather than object identity, because the HashSet
                        // alone would keep a search-result route that shares an id with one
                        // already loaded but is a different object.
                        if ((route instanceof VRRoute) && ((VRRoute) route).getRouteId() == localroute.getRouteId()) {
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        res.add(localroute);
                    }
                }
            }
        }
        // The track being recorded is only included when asking for the currently visible objects.
        if (curVisOnly) {
            VRTrack track = getCurrentRecordingTrack();
            if (track != null) {
                res.add(track);
            }
        }
        return res;
    }

    /**
     * Shows the selected-object popup for obj. If an open popup of that kind can move to obj, that
     * popup is used and no new one is created.
     */
    private void showPopupForMapObject(VRBaseObject obj) {
        VRPopupManager popupMgr = getPopupMgr();
        if (popupMgr != null) {
            for (VRPopup one : popupMgr.getAllVisible()) {
                if ((one.meAsView() instanceof VRSelectedObjPopup) && ((VRSelectedObjPopup) one).goToObjectIfPossible(obj)) {
                    return;
                }
            }
            final VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler = new VRSelectedObjPopup.VRSelectedObjPopupEventListener() {


                @Override
                public void focusOnObject(VRBaseObject item, boolean keepPopup) {
                    if (item != null) {
                        getMapView().select(item);
                        getMapView().centerMapOnObj(item);
                    }
                }

                @Override
                public void pandAndZoomToBoundsOf(VRBaseObject obj) {
                    getMapView().select(obj);
                    getMapView().panAndZoomToGPSAndBoundsOf(obj);
                    getMapView().select(obj);
                }

                @Override
                public void navigateTo(VRBaseObject point) {
                    startNavigating(point, false);
                }

                public VRIntegerPoint getMapCenter() {
                    return getMapView().getCenterPoint();
                }

                @Override
                public void setLocked(VRBaseObject item, boolean state) {
                    if (item != null) {
                        item.setLocked(state);
                        // The lock state is persisted right after it changes, so it survives
                        // reloads of visible objects.
                        VRObjectPersistenceController.getObjectPersistenceController().saveObject(item);
                    }
                }

                @Override
                public void setHidden(final VRBaseObject item, final boolean state) {
                	// The progress indicator is shown before the thread starts and hidden by the
                	// same thread only after saving and reloading finish.
                	showHideProgressIndicator(true);
                	Thread th = new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                            if (item != null) {
                            	getMapView().select(item);
                                item.setHidden(state);
                                getMapView().unselect();
                                // The save is synchronous so that the reload below reads the new
                                // hidden state from storage.
                                VRObjectPersistenceController.getObjectPersistenceController().saveObjectSynchronously(item);
                            }
                            updateVisibleObjects(true);
                            showHideProgressIndicator(false);
                    	}
                    });
                	th.start();
                }

                @Override
                public Collection<VRBaseObject> loadVisibleObjectsFromDB(boolean visibleOnly) {
                    return VRMapActivity.this.loadVisibleObjectsFromDB(visibleOnly);
                }

                @Override
                public void resetRouteTrackSyn() {
                	showProgressDialog(getString(R.string.please_wait));
                	Thread th = new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                    		VRObjectEditor.resetObjectSyncTimes();
                    		// Sync times are reset on a background thread. The dialog is hidden
                    		// from that thread once both resets have returned.
                    		VRMapDocument.getDocument().setLastServerSyncTime(0, true);
                			hideProgressDialog();
                    	}
                    });
                	th.start();
                }

                @Override
                public void showEditActivity(VRBaseObject item) {
                    if (item != null) {
                        boolean isRecording = false;
                        // Only a track flagged as recording opens the edit screen in recording
                        // mode.
                        if ((item instanceof VRTrack) && ((VRTrack) item).isRecordingTrackFlag()) {
                            isRecording = true;
                        }
                        startActivity(VRIntentBuilder.getEditIntent(VRMapActivity.this, item, isRecording));
                        hidePopup();
                    }
                }

                private void showDetailsOfObject(VRBaseObject obj) {
                    startActivity(VRObjectDetailsActivity.getDetailsIntent(VRMapActivity.this, obj, getMapCenter(), false));
                }

                @Override
                public void routeShowDetails(VRRoute item) {
                    showDetailsOfObject(item);
                }

                @Override
                public void routeZoomAndSelelectWaypoint(VRRoute route, int waypoint_idx) {
                    if (route != null) {
                        Vector<VRUserMarkerPoint> points = route.getRouteArray();
                        if (points != null && !points.isEmpty()) {
                            getMapView().select(route);
                            pandAndZoomToBoundsOf(route);
                            getMapView().requestDraw();
                            VRUserMarkerPoint point;
                            try {
                                // An out-of-range waypoint_idx falls back to the first point.
                                // get(0) cannot throw here because the list was checked to be
                                // non-empty.
                                point = points.get(waypoint_idx);
                            } catch (Exception err) {
                                point = points.get(0);
                            }
                            getMapView().select(point);
                            waypoint_clicked_step1(point, false);
                            hidePopup();
                        }
                    }
                }

                @Override
                public void routeFollow(VRRoute item) {
                    if (item != null) {
                        if (VRConfigure.isRouteWizardEnabled()) {
                            ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect();
                            Intent wizard = VRFollowRouteWizardActivity.newInstance(VRMapActivity.this, item);
                            // Same request code as the waypoint popup's followRoute, and the same
                            // wizard flow. Without the wizard, navigation starts directly.
                            startActivityForResult(wizard, 17);
                            return;
                        }
                        startNavigating(item, true);
                        getMapView().panAndZoomToGPSAndBoundsOf(item);
                        getMapView().select(item);
                        hidePopup();
                    }
                }

                @Override
                public void routeExtendRoute(VRRoute item) {
                    VRIntegerPoint pt = VRObjectEditor.extendRoute(item);
                    if (pt != null) {
                        // extendRoute reporting (0,0) leaves the map where it is, but the cursor
                        // mode is still switched.
                        if (!(pt.x == 0 && pt.y == 0)) {
                            getMapView().moveTo(pt.x, pt.y);
                        }
                        getMapView().setMapCursorMode(6);
                        getMapView().requestDraw();
                        hidePopup();
                    }
                }

                @Override
                public void deleteItem(VRBaseObject item) {
                    popupMgr.notifyAllToHide(false);
                    // As with waypoint deletion, the item must be selected before
                    // deleteSelectedObject runs.
                    getMapView().select(item);
                    deleteSelectedObject();
                }

                @Override
                public void exportToGPX(VRBaseObject item) {
                    hidePopup();
                    showGPXExportFilenameDialog(item);
                }

                @Override
                public void trackShowDetails(VRTrack item) {
                    showDetailsOfObject(item);
                }

                @Override
                public void trackRouteFromTrack(VRTrack item) {
                    showDialogAndLockScreenOrientation(15);
                    hidePopup();
                }

                @Override
                public void trackRemoveSpikes(VRTrack item) {
                    if (VRObjectEditor.removeVelocitySpikes(item)) {
                        hidePopup();
                        VRMapActivity.this.updateVisibleObjects(true);
                        Toast.makeText(VRMapActivity.this, R.string.VRMapActivity_spikes_removed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void trackUploadAgain(VRTrack item) {
                    if (item != null) {
                        doSyncObjectUpload(item);
                    }
                }

                @Override
                public void trackDownloadAgain(VRTrack item) {
                }

                @Override
                public void poiMovePoint(VRUserMarkerPoint item) {
                    popupMgr.notifyAllToHide(false);
                    getMapView().select(item);
                    getMapView().setMapCursorMode(5);
                }

                @Override
                public void poiManualLocation(VRUserMarkerPoint item) {
                    popupMgr.notifyAllToHide(false);
                    getMapView().select(item);
                }

                @Override
                public void showObjectDetails(VRBaseObject item) {
                    showDetailsOfObject(item);
                }

                @Override
                public void updateVisibleObjectsOnMap() {
                    updateVisibleObjects(true);
                }
                
                public void showHideProgressIndicator(boolean visible) {
                	if (visible) {
                		showProgressDialog(getString(R.string.please_wait));
                	} else {
            			hideProgressDialog();
                	}
                }

                @Override
                public VRRouteSearchItem getSearchResultOfLocalRoute(VRRoute route) {
                    if (route == null) {
                        return null;
                    }
                    for (VRRouteSearchItem one : VRRouteSearchController.shared().getRouteSearchList()) {
                        VRRoute onesRoute = one.getRoute();
                        // Search results are matched to the local route by POI id, not by route
                        // id, and the first match wins. Returns null when nothing matches or route
                        // is null.
                        if (onesRoute != null && onesRoute.getPOIID() == route.getPOIID()) {
                            return one;
                        }
                    }
                    return null;
                }
                
                @Override
                public void buddyLocateNow(VRBuddy buddy) {
                    if (buddy != null) {
                        // Each request replaces mBuddyTask, so the field only ever refers to the
                        // most recently started poll.
                        mBuddyTask = new VRPollForBuddyTask();
                        mBuddyTask.execute(new VRBuddy[]{buddy});
                    }
                }

                @Override
                public void buddyWatchOnOff(VRBuddy buddy, boolean switchOn) {
                    if (buddy != null) {
                        if (switchOn) {
                            mBuddyTask = new VRPollForBuddyTask();
                            mBuddyTask.execute(new VRBuddy[]{buddy});
                        } else {
                            VRApplication appCtx = (VRApplication) getApplicationContext();
                            // Switching off only clears the position-request setting on the beacon
                            // service. It does not touch mBuddyTask.
                            VRBuddyBeaconService.setRequestBuddyPositions(appCtx, appCtx.getBeaconManager(), false);
                        }
                    }
                }


            };
            // Every callback here does nothing, and getCache returns null.
            VRWaypointMidViewItem.EventsHandler waypointsEventHandler = new VRWaypointMidViewItem.EventsHandler() {

                @Override
                public void centerMapOnPoint(VRUserMarkerPoint item) {
                }

                @Override
                public void navigateTo(VRUserMarkerPoint item, int routePointIndex) {
                }

                @Override
                public void followRoute(VRRoute route) {
                }

                @Override
                public void showDetails(VRUserMarkerPoint item, int routePointIndex) {
                }

                @Override
                public void selectRoute(VRRoute route) {
                }

                @Override
                public VRBitmapCache getCache() {
                    return null;
                }

                @Override
                public void showEditOptions(VRUserMarkerPoint point, int routePointIndex, View viewThatTriggeredIt, Runnable afterRunnable) {
                }
            };

            VRSelectedObjPopup p = new VRSelectedObjPopup(VRMapActivity.this, popupMgr, obj, eventHandler, waypointsEventHandler);
            popupMgr.show(p);
        }
    }

    
    private void startDownloadTilesWizard(String mapFilename) {
        if (mapFilename != null) {
            // Nothing happens when the filename is null or no map is known by that name.
            VRMapPart map = ((VRApplication) getApplicationContext()).getMapController().getMapByFilename(mapFilename);
            if (map != null) {
            	// The premium map view is opened first. The pan and zoom below then position the
            	// map inside it.
            	viewOnPremiumMap(map.getCountry(), map.getScale(), map.getCropBounds(), false);
            	if (getMapView().lastGPSExistsInCountryBounds(map.getCountry())) {
                	// 20 times 60 gives a square side of 1200 map units around the last GPS fix.
                	int zoomRectWH = 20*(60);
                	getMapView().centerOnLastGPSWithRectSized(zoomRectWH);
                } else {
                    VRRectangle mapBounds = map.getBounds();
                    if (mapBounds != null) {
                        // Uses half the smaller side of the map bounds, capped at 800. For
                        // example, 3000x1000 gives 500, and 4000x2000 gives 1000, which is capped
                        // to 800.
                        int zoomRectWH = Math.min((int) (Math.min(mapBounds.width(), mapBounds.height()) * 0.5d), 800);
                        VRRectangle rect = new VRRectangle(mapBounds.getCenterPoint(), zoomRectWH, zoomRectWH);
                        getMapView().panAndZoomToShow(rect, false);
                    }
                }
                // GPS is disconnected before entering map download mode.
                disconnectGPS(false);
                promptOrEnterMapDownloadMode(true, true);
            }
        }
    }
    
}
