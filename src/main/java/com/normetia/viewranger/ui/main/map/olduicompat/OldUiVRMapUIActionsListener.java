/*
 * Handles the map screen's button actions for the older map UI. These cover zooming, switching
 * between pan and placing cursor modes, creating and finishing POIs and routes, deleting
 * waypoints, starting navigation, and the map download flow. That flow saves online-map selections
 * as named offline maps or requests premium map downloads. Each action looks up the map view again
 * through VRMapView.getVRMapView() and then asks the UiModeSwitcher given to setOldMapLayout to
 * refresh its buttons. Blocking work such as saving or deleting routes and loading route point
 * data runs on RxJava schedulers, a plain Thread or an AsyncTask. Results return through
 * AndroidSchedulers.mainThread() or the main-looper Handler made in the constructor. The last
 * layer picked for download sits in a static field shared by all instances, so a later download
 * session can pick the same scale again on its own.
 */
package com.normetia.viewranger.ui.main.map.olduicompat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointPopup;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.notifications.NotificationService;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.utils.UiModeSwitcher;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;
import com.normetia.viewranger.ui.maps.MapRenameActivity;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCategorySelectionActivity;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements the map UI callback interface on top of the MainActivity it is built with. Several
 * methods check the map view for null and return early, because the static lookup can return null.
 */
@Deprecated
public class OldUiVRMapUIActionsListener implements VRMapUIActionsListener {

    /**
     * Supplies the strings and the context for dialogs, and starts screens whose results come back
     * through BaseActivity result handlers.
     */
    MainActivity mActivity;

    /**
     * Holds the layer chosen in the download menu. A gridId or scale of -1 means the value is not
     * set, and setDownloadTilesDefaultScale fills in only the scale.
     */
    private static class TilesSelection {
        public int gridId = -1;
        public int scale = -1;
        public String layerDescr;
        public int layerIndex;
    }

    /**
     * Static, so it outlives any one listener. layerSelected and setDownloadTilesDefaultScale
     * replace the whole object rather than change its fields, and downloadTilesDoSelectLayer
     * copies it to a local before reading its scale.
     */
    private static TilesSelection sTilesLastSelection;

    /**
     * Null until setOldMapLayout is called. Methods that call updateUi, updateGridModeButtons or
     * getGridModeView use it without a null check, so that setter must run before any such action.
     */
    UiModeSwitcher mUiModeSwitcher = null;
    /**
     * Bound to the activity's main looper. It is used to post the layer menu retry, delayed
     * redraws and download summary updates onto the UI thread.
     */
    Handler mHandler = null;
    /**
     * The progress dialog shown while the map list updates. hideProgressDialog clears this field
     * before dismissing, so a second hide finds null and does nothing.
     */
    MaterialProgressDialog mCurrentDialog = null;
    /**
     * Grid id of the layer picked in the current download session. Zero means none has been picked
     * yet, which makes the layer menu modal, and enterMapDownloadMode resets it to zero.
     */
    private int mDownloadTiles_SelectedGridId = 0;
    /**
     * Built lazily on first use and then reused, so every summary refresh posts the same Runnable
     * object.
     */
    private Runnable mDownloadSummaryText = null;
    /**
     * Holds the most recent async task. Each doAsyncRunnable call replaces it without waiting for
     * the previous task to finish.
     */
    private VRRunnableTask mRunnableTask = null;
    /**
     * The handler is tied to the activity's main looper rather than the calling thread, so posts
     * always land on the UI thread whichever thread builds this listener.
     */
    public OldUiVRMapUIActionsListener(MainActivity activity) {
        mActivity = activity;
        createHandler();
    }

    /**
     * Stores the UI holder that most actions refresh after changing the map view's mode.
     */
    public void setOldMapLayout(UiModeSwitcher uiHolder) {
        mUiModeSwitcher = uiHolder;

    }

    private void createHandler() {
        mHandler = new Handler(mActivity.getMainLooper());
    }

    @Override
    public void actionsZoomButtonClicked(boolean increase) {
        getMapView().zoom(increase);
    }

    @Override
    public void actionsCreateModePanModeToggle() {
        // Flips between the two cursor modes and updates the whole UI. The download-grid version
        // of this toggle refreshes only the grid buttons.
        if (getMapView().isCursorModePanning()) {
            getMapView().setCursorModePlacing();
        } else {
            getMapView().setCursorModePanning();
        }
        mUiModeSwitcher.updateUi();
    }

    @Override
    public void actionsCreateModeEditPOIClicked() {
        // The coordinate dialog opens at the selected object's center point, or at the map's
        // center when nothing is selected.
        VRBaseObject vrBaseObject = getMapView().getSelectedObject();
        VRIntegerPoint point;
        if (vrBaseObject != null) {
            point = vrBaseObject.getCenterPoint();
        } else {
            point = getMapView().getCenterPoint();
        }

        // Each point the dialog emits is handled on the main thread. No error action is passed to
        // subscribe.
        CoordinateEntryFragment.newInstance().showAsDialog(mActivity, point).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<VRIntegerPoint>() {
                    @Override
                    public void call(VRIntegerPoint point) {
                        // Only PAN_IMAGE is switched to MOVE_POI before the move, and any other
                        // mode is kept. handleManualPositionChange sets PAN_IMAGE again when it
                        // finishes.
                        if (getMapView().getMapCursorMode() == VRMapCursorMode.PAN_IMAGE) {
                            getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                        }
                        // Passing true makes the selected object, if there is one, drop its saved
                        // original position and be saved at the new spot.
                        handleManualPositionChange(point, true);
                    }
                });
    }

    @Override
    public void actionsCreateModeDeleteWaypointClicked() {
        // The finally block redraws the map on every path, including the early return when there
        // is no current route.
        try {
            // The selection is read before anything is deleted, because the branches below change
            // it.
            final VRBaseObject vrBaseObject = getMapView().getSelectedObject();

            final VRRoute route = getMapView().getCurrentRoute();
            if (route == null) {
                return;
            }
            // route.count() is read again after the deletion call, so the waypoint selected is the
            // last one the route holds at that moment. The cursor then moves to that waypoint's
            // center.
            if (route.count() > 1) {
                //geting last waypoint and setting cmrker to it
                VRObjectEditor.deleteLastWaypoint(vrBaseObject);
                getMapView().select(route.getWaypoint(route.count() - 1));
                 // centering on waypoint
                final VRIntegerPoint vrIntegerPoint = getMapView().getSelectedObject().getCenterPoint();
                getMapView().moveCursorTo(vrIntegerPoint.x, vrIntegerPoint.y);

            } else {
                // this is the first waypoint then
                VRObjectEditor.deleteLastWaypoint(vrBaseObject);
                this.doAsyncRunnable(new Runnable() {
                    public void run() {
                        VRObjectEditor.delete(route);
                    }
                }, new Runnable() {
                    public void run() {
                        getMapView().updateOverlayObjects(true);
                    }
                });
                // Unselecting and the switch to PAN_IMAGE happen at once, before the background
                // delete finishes. Only the overlay refresh waits for it.
                getMapView().unselect(); //unselecting current route
                getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
                mUiModeSwitcher.updateUi();
            }
        } finally {
            getMapView().requestDraw();
        }
    }


    @Override
    public void actionsCreateModeDoneClicked(int addingType, final VRBaseObject vrBaseObject) {
        if (getMapView() == null)
            return;

        // Only adding types 5 and 6 are saved. Any other value returns without changing the object
        // or the cursor mode.
        if (addingType == 5 || addingType == 6) {

            Analytics.logEvent(Analytics.Category.MyAdventure, Analytics.Action.Press,"PlotARoute - Route - Saved");
            // The save chain runs on a new thread. cache() makes that work run once even though
            // two subscribers attach: the UI update below and the progress dialog.
            Observable<VRBaseObject> observable = Observable.just(vrBaseObject).observeOn(Schedulers.newThread()).map(new Func1<VRBaseObject, VRBaseObject>() {
                @Override
                public VRBaseObject call(VRBaseObject vrBaseObject) {
                    // A null object passes through as null, which makes the main-thread subscriber
                    // unselect.
                    if (vrBaseObject == null) {
                        return null;
                    }

                    if (vrBaseObject instanceof VRRoute) {
                        final VRRoute route = (VRRoute) vrBaseObject;

                        // A route with no waypoints that does not need point data is deleted
                        // instead of saved. Null is then emitted so the map unselects it.
                        if (!route.needPointData() && route.count() <= 0) {
                            VRObjectEditor.delete(route);
                            return null;
                        } else {
                            // Before the blocking save, this clears the original position,
                            // recomputes the bounds, stamps the local modification time with the
                            // current clock and drops the cached stats.
                            route.clearPositionOriginal();
                            route.recalcBounds();
                            route.setLocallyModified(System.currentTimeMillis());
                            route.clearStats();
                            try {
                                // A false result shows a generic error dialog, but the route is
                                // still returned and therefore still selected.
                                boolean result = RoutesPersistenceController.saveBlocking(route);
                                if (!result) {
                                    UnknownErrorDetailsDialog.show(mActivity, new ExposedException(R.string.errorcontent_unknownError));
                                }
                            } catch (Exception e) {
                                // An exception shows its details and is also recorded as a custom
                                // crash report. The route is still returned afterwards.
                                UnknownErrorDetailsDialog.show(mActivity, e, (short) -1, true);
                                VRUncaughtExceptionHandler.getInstance().saveCustomCrash("error saving a route. showing error message to user.", e);
                            }
                            return route;
                        }
                    } else {
                        // Objects that are not routes are saved through the object persistence
                        // controller. User marker points also start a module sync after the save.
                        vrBaseObject.clearPositionOriginal();
                        vrBaseObject.setLocallyModified(System.currentTimeMillis());
                        VRObjectPersistenceController.getObjectPersistenceController().saveObjectBlocking(vrBaseObject);

                        if(vrBaseObject instanceof VRUserMarkerPoint)
                            SyncManager.syncModules(false, 2);

                    }
                    return vrBaseObject;
                }
            }).cache();

            // Runs on the main thread once the save finishes. The map view is looked up again
            // because it may be gone by then. The cursor returns to PAN_IMAGE and the saved object
            // is selected, or the map unselects when the result is null.
            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRBaseObject>() {
                @Override
                public void call(VRBaseObject baseObject) {
                    VRMapView mapView = getMapView();
                    if (mapView == null) {
                        return;
                    }
                    mapView.setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
                    if (baseObject != null) {
                        mapView.select(baseObject);
                    } else {
                        mapView.unselect();
                    }
                    mUiModeSwitcher.updateUi();
                    getMapView().requestDraw();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });
            // The dialog subscribes to the cached chain with a 500 ms delay, so it receives the
            // result half a second after the save emits it.
            MaterialProgressDialog.runAndShow(mActivity, observable.delay(500, TimeUnit.MILLISECONDS), null, null);
        }
    }

    /**
     * The call with false works as a check. A true result means the point data still has to be
     * loaded, so the load with true runs on a new thread and step 2 is handed back through the
     * popup manager's post. Otherwise step 2 runs straight away.
     */
    public void waypoint_clicked_step1(final VRUserMarkerPoint vrUserMarkerPoint, final boolean zoom) {
        final VRPopupManager popup_mgr = getPopupMgr();
        if (popup_mgr == null) {
            return;
        }

        // A waypoint without a route stops here and shows nothing.
        if (vrUserMarkerPoint.getRoute() == null) //no route linked to a waypoint, aborting to avoid crash
            return;

        if (vrUserMarkerPoint.getRoute().loadPointDataIfNeccessary(false)) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    vrUserMarkerPoint.getRoute().loadPointDataIfNeccessary(true);

                    // Step 2 is handed back through the popup manager's post rather than run on
                    // the worker thread.
                    popup_mgr.post(new Runnable() {
                        public void run() {
                            waypoint_clicked_step2(vrUserMarkerPoint, zoom);
                        }
                    });
                }
            });
            thread.start();
        } else {
            waypoint_clicked_step2(vrUserMarkerPoint, zoom);
        }

    }

    /**
     * Returns if the route is gone or its point data is still reported as not loaded. Otherwise it
     * gives the point to the first visible waypoint popup that accepts it; if no popup accepts,
     * nothing is shown.
     */
    private void waypoint_clicked_step2(VRUserMarkerPoint vrUserMarkerPoint, boolean zoom) {
        if (vrUserMarkerPoint.getRoute() == null || vrUserMarkerPoint.getRoute().loadPointDataIfNeccessary(false)) {
            return;
        }

        final VRPopupManager popup_mgr = getPopupMgr();
        if (popup_mgr == null) {
            return;
        }

        for (VRPopup popupwindow : popup_mgr.getAllVisible()) {
            if (popupwindow.meAsView() instanceof VRWaypointPopup) {
                VRWaypointPopup popupRoutePointView = (VRWaypointPopup) popupwindow.meAsView();
                if (popupRoutePointView.canShow(vrUserMarkerPoint)) {
                    popupRoutePointView.showPoint(vrUserMarkerPoint, zoom);
                    return;
                }
            }
        }
    }

    @Override
    public void actionsDownloadTilesClearSelection() {
        // Clears the online-map selection with false, whereas actionsCancelMapDownloadMode passes
        // true. It then refreshes the download summary text.
        getMapView().clearOnlineMapSelection(false);
        configureDownloadSummaryText();
    }

    @Override
    public void actionsDownloadTilesPanModeToggle() {
        if (getMapView().isCursorModePanning()) {
            getMapView().setCursorModePlacing();
        } else {
            getMapView().setCursorModePanning();
        }
        mUiModeSwitcher.updateGridModeButtons();
    }

    @Override
    public void actionsDownloadTileSelectionModeToggle() {
        // Flips whether a download area is set, refreshes the grid buttons and redraws so the
        // change shows.
        getMapView().setDownloadArea(!getMapView().isDownloadAreaSet());
        mUiModeSwitcher.updateGridModeButtons();
        getMapView().requestDraw();
    }

    @Override
    public void actionsDownloadGridDownloadClicked() {
        // Splits the download into two paths. When the online-map grid is showing, the selection
        // is saved as an offline map. Otherwise a premium map download starts, after a login
        // prompt if the user is not logged in.
        if (getMapView().isShowingOnlineMapDownloadGrid()) {

            final SOMREditor selectionManager = VRMapView.getVRMapView().getOnlineMapSelectionManager();
            if (selectionManager == null) {
                return;
            }
            final SavedOnlineMapInfo savedMap = selectionManager.getSavedMap();
            final SavedOnlineMapInfo.Editor saveEditor = selectionManager.getSavedMapEditor();
            if (saveEditor == null)
                return;

            // With nothing selected the button does nothing and shows no message.
            int selectionCount = saveEditor.getSelectionCount();
            if (selectionCount == 0) {
                return;
            }

            // Any selection over the limit blocks the whole download. The message joins the error
            // description and the recovery hint with a blank line between them.
            int selectionsOverLimit = selectionManager.getSelectionsOverLimitCount();
            if (selectionsOverLimit > 0) {
                MaterialDialog.Builder mb = new MaterialDialog.Builder(mActivity);
                mb.content(mActivity.getString(R.string.my_maps_download_not_within_limits_error_description) + "\n\n" + mActivity.getString(R.string.my_maps_download_not_within_limits_error_recovery_suggestion));
                mb.neutralText(R.string.dialog_button_close);
                mb.show();
                return;
            }

            // An unnamed map asks for a name first. The tile count is worked out asynchronously,
            // then the rename screen opens with the layer id, that count and the center of the
            // first selection. A result without data leaves the map unnamed and downloads nothing.
            if (savedMap.getName() == null) {

                selectionManager.getMapDownloadSelectionCount().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tileCount) {
                        int layerId = savedMap.getLayerId();
                        VRCoordinateRect selectionArea = getCenterForSavedMap(saveEditor);
                        VRLatLonCoordinate selectionCenter = selectionArea.center();
                        Intent intent = MapRenameActivity.createIntent(mActivity, layerId, tileCount, selectionCenter);
                        mActivity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {

                            @Override
                            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                if (data == null) {
                                    return false;
                                }

                                // The chosen name comes back under the "result_name" extra and is
                                // stored before the download starts.
                                savedMap.setName(data.getStringExtra("result_name"));
                                loadTilesForSavedOnlineMapAndFinishSelection(selectionManager, savedMap);
                                return true;
                            }
                        });
                    }
                });
            } else {
                loadTilesForSavedOnlineMapAndFinishSelection(selectionManager, savedMap);
            }
        } else {
            // Logged-in users go straight to the premium download. Everyone else sees
            // FeatureNeedsLoginDialog, which is given the same download as its runnable.
            if (UserIdentity.getInstance().isUserLoggedIn()) {
                startPremiumMapDownload();
            } else {
                FeatureNeedsLoginDialog.showOrRun(mActivity, 0, new Runnable() {
                    @Override
                    public void run() {
                        startPremiumMapDownload();
                    }
                }, null);
            }
        }
    }

    /**
     * Despite the name, this returns a rectangle, and the caller takes its center. The rectangle
     * is the bounds of the first editor selection, or an all-zero rectangle when the list is null
     * or empty.
     */
    private VRCoordinateRect getCenterForSavedMap(SavedOnlineMapInfo.Editor saveEditor) {
        VRCoordinateRect coords = new VRCoordinateRect(0, 0, 0, 0);
        ArrayList<SavedOnlineMapInfo.Selection> editorSelections = saveEditor.getEditorSelections();
        if (editorSelections != null) {
            // Locks the shared list so that the empty check and the read of element 0 see the same
            // contents.
            synchronized (editorSelections) {
                if (!editorSelections.isEmpty()) {
                    SavedOnlineMapInfo.Selection contents = editorSelections.get(0);
                    coords = VRCoordinateRect.fromCoordinates(contents);
                }
            }
        }
        return coords;
    }

    @Override
    public void actionsDownloadGridComboClicked() {
        // A combo click always opens the layer menu and never picks a matching scale on its own.
        downloadTilesDoSelectLayer(true);
    }

    @Override
    public void actionsShowHideOverlaysToggle() {
        // The overlay setting flips even when the map view is gone. Only the refresh and the
        // redraw need the view.
        UserSettings settings = UserSettings.getInstance();
        settings.setHideOverlay(!settings.shouldHideOverlay());
        if (getMapView() == null)
            return;
        getMapView().updateOverlayObjects(false);
        getMapView().requestDraw();
        mUiModeSwitcher.updateGridModeButtons();
    }

    @Override
    public void action_showMapTileLimitExceededDialog() {
        //old UI only
    }

    @Override
    public VRMapView getMapView() {
        // A static lookup on every call, which can return null. Callers that check for null return
        // early.
        return VRMapView.getVRMapView();
    }

    /**
     * Entry to download mode from the UI. On an online layer that the map view says cannot show
     * the download grid, an error message is shown instead.
     */
    public void actionsShowDownloadGrid(){
        if (getMapView() == null)
            return;

        if (getMapView().isUsingOnlineMapLayer()) {
            if (!getMapView().canShowDownloadGrid()) {
                showMessage(mActivity.getString(R.string.error_onlineMap_caching_forbidden), false);
                return;
            }
        }

        promptOrEnterMapDownloadMode(false, false);
    }

    /**
     * Seeds the last selection with only a scale. The next layer menu that is not forced open then
     * picks the first "vrc" layer whose scale equals this value.
     */
    public void setDownloadTilesDefaultScale(int scaleKM) {
        TilesSelection selection = new TilesSelection();
        selection.scale = scaleKM;
        sTilesLastSelection = selection;
    }

    /**
     * Looks up the map file by name (a blocking call) and switches the country and scale to it
     * without opening a new screen. It then centers either on the last GPS fix, when that lies in
     * the map's country, or on the map's bounds, and finally enters download mode. An unknown file
     * name does nothing after the map view check.
     */
    public void startDownloadTilesWizard(String mapFileName) {
        if (mapFileName == null) return;

        final VRApplication app = VRApplication.getApp();
        VRMapPart map = app.getMapController().getMapByFilenameBlocking(mapFileName);

        final VRMapView mapView = getMapView();
        if (mapView == null) {
            Toast.makeText(app, "Error: Main map view not found", Toast.LENGTH_SHORT).show();
            return;
        } else if (map != null) {
            viewOnPremiumMap(map.getCountry(), map.getScale(), map.getCropBounds(), false);
        }

        if (mapView != null && map != null) {
            if (mapView.lastGPSExistsInCountryBounds(map.getCountry())) {
                // Centers on the last GPS fix with a rectangle of size 1200.
                mapView.centerOnLastGPSWithRectSized(1200);
            } else {
                VRRectangle bounds = map.getBounds();
                if (bounds != null) {
                    // The square is half the shorter side of the bounds, capped at 800. For
                    // example, bounds 3000 by 1000 give 500, so a 500 by 500 square; bounds 4000
                    // by 2000 give 1000, which is capped to 800.
                    int size = Math.min((int) (0.5 * Math.min(bounds.width(), bounds.height())), 800);
                    mapView.panAndZoomToShow(new VRRectangle(bounds.getCenterPoint(), size, size), false, false);
                }
            }
            promptOrEnterMapDownloadMode(true, true);
        }
    }

    public void actionsCreatePoiClicked() {
        promptForPOIName();
    }

    private void promptForPOIName() {
        // The default name is the localized POI label followed by the current date and time in the
        // default locale format.
        String nameTemplate = mActivity.getString(R.string.POI_topBar_namePOI_predefined) + " " + DateFormat.getDateTimeInstance().format(new Date());

        if (getMapView() == null) {
            return;
        }

        // The map center is read once, when the dialog opens, so the POI is placed there even if
        // the map moves while the dialog is open.
        final VRIntegerPoint centerPoint = getMapView().getCenterPoint();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);

        builder.title(R.string.POI_topBar_enterPOI_button);

        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_textinput, null, false);

        final EditText input = (EditText) view.findViewById(R.id.edittext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(nameTemplate);

        // Night mode forces the title and the input text to black.
        if (UserSettings.getInstance().isNightMode()) {
            builder.titleColor(Color.BLACK);
            input.setTextColor(Color.BLACK);
        }
        builder.customView(view, false);

        builder.positiveText(R.string.dialog_button_ok);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                String poiName = input.getText().toString().trim();
                // The trimmed text becomes the marker's name. On success the marker is selected,
                // the cursor switches to MOVE_POI and the map centers on the marker with the
                // second argument true.
                VRMarker waypoint = VRObjectEditor.createMark(poiName, centerPoint, null);
                if (waypoint != null) {
                    getMapView().select(waypoint);
                    getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                    getMapView().setCenterPoint(waypoint.getPoint(), true);
                    mUiModeSwitcher.updateUi();
                }

                // Exceptions from dismiss are ignored so the superclass callback still runs.
                try {
                    dialog.dismiss();

                } catch (Exception e) {
                }
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        });
        builder.show();

    }

    public void actionsCreateRouteClicked() {
        promptForRouteName();
    }

    private void promptForRouteName() {
        // Builds the same text-input dialog as the POI prompt, with the route placeholder and the
        // current date and time as the default name.
        String nameTemplate = mActivity.getString(R.string.plot_route_placeholder) + " " + DateFormat.getDateTimeInstance().format(new Date());

        MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);

        builder.title(R.string.plot_enter_name_title);

        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        View view = layoutInflater.inflate(R.layout.dialog_textinput, null, false);

        final EditText input = (EditText) view.findViewById(R.id.edittext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(nameTemplate);

        builder.customView(view, false);

        builder.positiveText(R.string.dialog_button_ok);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Analytics.logEvent(Analytics.Category.MyAdventure, Analytics.Action.Press,"PlotARoute - RouteNamingDialog - Yes");

                String routeName = input.getText().toString().trim();
                // If the map view is gone, no route is created and the rest of the handler,
                // dismiss included, is skipped.
                if (getMapView() == null)
                    return;

                // A route that is created is selected and the cursor switches to CREATE_ROUTE, so
                // later map taps are handled in route-creation mode.
                VRRoute route = VRObjectEditor.createRoute(routeName);
                if (route != null) {
                    getMapView().select(route);
                    getMapView().setMapCursorMode(VRMapCursorMode.CREATE_ROUTE);
                    mUiModeSwitcher.updateUi();
                    getMapView().requestDraw();
                }

                try {
                    dialog.dismiss();

                } catch (Exception e) {
                }
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                Analytics.logEvent(Analytics.Category.MyAdventure, Analytics.Action.Press,"PlotARoute - RouteNamingDialog - No");

                super.onNegative(dialog);
            }
        });
        builder.show();

    }

    @Override
    public void actionsCancelMapDownloadMode() {
        // Leaves download mode by clearing the online selection, hiding the grid and clearing the
        // download area. The UI still updates when the map view is gone.
        VRMapView mapView = VRMapView.getVRMapView();
        if (mapView != null) {
            mapView.clearOnlineMapSelection(true);
            mapView.setShowDownloadGrid(false);
            mapView.setDownloadArea(false,false);
            mapView.requestDraw(false);
        }
        mUiModeSwitcher.updateUi();
    }

    /**
     * Convenience method to show a message to the user.
     */
    public void showMessage(final String messageText, boolean isError) {
        // Runs on the UI thread, so it can be called from background threads. Nothing is shown
        // once the activity is finishing.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Activity activity = mActivity;
                if (activity == null || activity.isFinishing())
                    return;
                MaterialDialog.Builder mb = new MaterialDialog.Builder(mActivity);
                mb.content(messageText);
                mb.positiveText(R.string.dialog_button_close);
                mb.show();
            }
        });
    }

    private void promptOrEnterMapDownloadMode(final boolean showGridOnSuccess, final boolean fromDownloadWizard) {
        // When the download list is already available, download mode is entered at once. Otherwise
        // the list is refreshed behind a progress dialog first.
        if (VRMapSearchController.isDownloadListAvailable()) {
            enterMapDownloadMode();
        } else {
            updateMapListAndContinueToGrid(true);
        }
    }

    private void startPremiumMapDownload() {
        // Runs only while the online-map grid is hidden. It picks a downloadable map for the
        // current country, the visible area and the current scale, and shows a toast when none
        // fits.
        if (!getMapView().isShowingOnlineMapDownloadGrid()) {
            int currentScale = VRApplication.getApp().getMapController().getCurrentScale();
            final MapSettings mapSettings = MapSettings.getInstance();
            short currentCountryCode = mapSettings.getCountry();

            VRMapSearchItem searchItem = VRMapSearchController.chooseAndValidateDownloadGridScale(currentCountryCode, false, getMapView().getVisibleArea(), currentScale);
            if (searchItem == null) {
                Toast.makeText(mActivity, R.string.error_no_map_available, Toast.LENGTH_LONG).show();
            } else {

                HttpDownloadService downloadService = HttpDownloadService.getInstance();
                if (getMapView().isDownloadAreaSet()) {
                    //download area feature
                    VRRectangle visibleArea = getMapView().getVisibleArea();
                    // The same visibleArea object given to clampDownloadArea is then used to build
                    // the request URL, with the integer argument 1.
                    searchItem.clampDownloadArea(visibleArea);
                    String downloadUrl = downloadService.getDownloadStartRequestUrl(searchItem.getCountry(),
                            searchItem.getScale(), searchItem.getId(), null,
                            1,
                            visibleArea, false);
                    DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(mActivity, downloadUrl, 1);
                    // After a successful download both branches reload the maps and recompute the
                    // download grid.
                    dialog.setOnSuccessRunnable(new Runnable() {
                        @Override
                        public void run() {
                            getMapView().updateMaps();
                            getMapView().recalculateDownloadGrid();
                        }
                    });
                    dialog.showDetailsAndAllowDownloading();
                } else {
                    // Without a download area, the request covers a zero-size rectangle at the
                    // cursor point, with the integer argument 0.
                    VRIntegerPoint centerPoint = getMapView().getCursorPoint();
                    String downloadUrl = downloadService.getDownloadStartRequestUrl(searchItem.getCountry(),
                            searchItem.getScale(), searchItem.getId(), null,
                            0,
                            new VRRectangle(centerPoint.x, centerPoint.y,
                                    centerPoint.x, centerPoint.y), false);
                    DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(mActivity, downloadUrl, 1);
                    dialog.setOnSuccessRunnable(new Runnable() {
                        @Override
                        public void run() {
                            getMapView().updateMaps();
                            getMapView().recalculateDownloadGrid();
                        }
                    });
                    dialog.showDetailsAndAllowDownloading();
                }
            }
        }
    }

    /**
     * Dismisses any current progress dialog, shows a new one and refreshes the map list. The
     * dialog closes in onNext or onError, not in onCompleted. With the flag true, success enters
     * download mode and failure shows an internet error.
     */
    private void updateMapListAndContinueToGrid(final boolean launchGridOnSuccess) {
        hideProgressDialog();
        mCurrentDialog = MaterialProgressDialog.show(mActivity, R.string.notification_updating, 0, true);

        VRMapSearchController.updateMapList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideProgressDialog();
                        if (launchGridOnSuccess) {
                            String msg = mActivity.getString(R.string.error_internet_communication_failed);
                            showMessage(msg, true);
                        }

                    }

                    @Override
                    public void onNext(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
                        hideProgressDialog();
                        if (launchGridOnSuccess) {
                            enterMapDownloadMode();
                        }
                    }
                });

    }

    /**
     * Shows the grid, clears the download area, and refreshes the summary text and buttons. It
     * then resets the chosen grid id to 0, which makes the menu modal, and opens the layer menu
     * without forcing it, so a remembered scale can be picked on its own.
     */
    private void enterMapDownloadMode() {
        VRMapView mapView = getMapView();
        if (mapView == null) {
            return;
        }

        mapView.setShowDownloadGrid(true);
        mapView.setDownloadArea(false, false);
        configureDownloadSummaryText();
        mUiModeSwitcher.updateUi();
        mUiModeSwitcher.updateGridModeButtons();
        mDownloadTiles_SelectedGridId = 0;
        downloadTilesDoSelectLayer(false);

        mapView.requestDraw();
    }

    private void downloadTilesDoSelectLayer(final boolean alwayShowMenu) {
        // The one-argument form always passes false for mapListLoaded, so an empty menu may
        // trigger one map-list load.
        downloadTilesDoSelectLayer(alwayShowMenu, false);
    }

    private void downloadTilesDoSelectLayer(final boolean alwayShowMenu, final boolean mapListLoaded) {
        VRMenu menu = new VRMenu();
        // The menu is modal only until a layer has been picked in this download session.
        menu.setModal(mDownloadTiles_SelectedGridId == 0);
        menu.setTitle(mActivity.getString(R.string.maps_purchase_mapScale));

        // For offline layers the filter scale comes from the last selection. When there is none
        // and the menu is not forced, it is the map's chosen scale times 1000; for example, a
        // chosen scale of 50 gives a filter of 50000.
        int filterScale = -1;
        final TilesSelection lastSelection = sTilesLastSelection;
        if (lastSelection != null) {
            filterScale = lastSelection.scale;
        }

        if (!getMapView().isUsingOnlineMapLayer()) {
            if (filterScale == -1) {
                final VRMapView mapView = getMapView();
                if (mapView != null && !alwayShowMenu) {
                    if (!mapView.isUsingOnlineMapLayer()) {
                        filterScale = mapView.getChosenScale() * 1000;
                    }
                }
            }

            // Layers are looked up at the cursor point. A null result ends download mode with an
            // error.
            final Vector<VRMapSearchItem> mapLayers = getMapLayers(getMapView().getCursorPoint(), true);
            if (mapLayers == null) {
                showMessageError("Error: No map is available at your current map location");
                actionsCancelMapDownloadMode();
                return;
            }

            //generate tile layer list
            int index = 0;
            for (final VRMapSearchItem listItem : mapLayers) {
                if (listItem.getType().equalsIgnoreCase("vrc")) {
                    final String descr = listItem.getDesc();
                    final int index2 = index;

                    VRMenu.MenuItem item = menu.add(descr, new Runnable() {
                        public void run() {
                            layerSelected(false, index2, descr, listItem);
                        }
                    });
                    // The first "vrc" layer whose scale equals the filter is run at once, and the
                    // method returns without showing the menu. Items added before it are discarded
                    // with the menu.
                    if (!alwayShowMenu && filterScale != -1 && filterScale == listItem.getScale()) {
                        item.run();
                        return;
                    }
                    index++;

                }
            }
        }

        // Shared failure path, which leaves download mode and shows a generic error.
        final Runnable onError = new Runnable() {
            public void run() {
                actionsCancelMapDownloadMode();

                String message = mActivity.getString(R.string.errorcontent_unknownError);
                showMessageError(message);
            }
        };

        //show menu, load the map list or display error
        if (menu.isEmpty()) {
            // On the retry after a list load, a menu that is still empty counts as a failure. An
            // online layer adds no items, so it always reaches this branch.
            if (mapListLoaded) {
                onError.run();
            } else {
                // When the list arrives, the retry is posted to the main-looper handler with
                // mapListLoaded true, so the load happens at most once per menu request.
                VRMapSearchController.getAvailableMapList().subscribe(new Action1<HashMap<Short, Vector<VRMapSearchItem>>>() {
                    @Override
                    public void call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
                        if (shortVectorHashMap == null) {
                            mHandler.post(onError);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // map list loaded, try again
                                downloadTilesDoSelectLayer(alwayShowMenu, true);
                            }
                        });
                    }
                });
            }
        } else {
            menu.show(mActivity);
        }
    }

    private Vector<VRMapSearchItem> getMapLayers(VRIntegerPoint point, boolean includeVRC) {
        return _getMapLayers(point, includeVRC);
    }

    /**
     * A blocking lookup of layers that have a download grid, for the current country at the point.
     * It runs on the caller's thread.
     */
    private Vector<VRMapSearchItem> _getMapLayers(VRIntegerPoint point, boolean includeVRC) {
        return VRMapSearchController.getAvailableLayersWithDownloadGridBlocking(MapSettings.getInstance().getCountry(), point, true, null, includeVRC, VRApplication.getApp().getMapController());
    }

    /**
     * Stores the choice as the new static last selection and as this session's grid id. Online
     * layers zoom in until within the online selection zoom and show the grid. Other layers set
     * the download grid scale, unless a hybrid online layer is showing its grid. The layer label,
     * the grid and a redraw follow.
     */
    private void layerSelected(boolean startDownload, int layerIndex, String layerDescr, final VRMapSearchItem mapSearchItem) {
        final TilesSelection selection = new TilesSelection();

        selection.gridId = mapSearchItem.getIntId();
        selection.layerDescr = layerDescr;
        selection.layerIndex = layerIndex;
        selection.scale = mapSearchItem.getScale();
        sTilesLastSelection = selection;

        mDownloadTiles_SelectedGridId = sTilesLastSelection.gridId;

        if (getMapView().isUsingOnlineMapLayer()) {
            // Each zoom(true) call is one step. The loop ends only when the map view reports it is
            // no longer outside the maximum online selection zoom.
            while (getMapView().isOutsideMaxOnlineSelectionZoom()) {
                getMapView().zoom(true);
            }
            getMapView().setShowDownloadGrid(true);
        } else if (!getMapView().isHybridOnlineLayer() || !getMapView().isShowingOnlineMapDownloadGrid()) {
            if (mapSearchItem == null) return;

            VRMapSearchController.setDownloadGridScale(mapSearchItem);
        }

        VRDownloadGridModeView gridModeView = mUiModeSwitcher.getGridModeView();
        if (gridModeView != null) {
            gridModeView.setSelectedLayerText(layerDescr);
        }

        getMapView().recalculateDownloadGrid();
        getMapView().requestDraw();

        // A second redraw runs 300 ms later on the main looper.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                getMapView().requestDraw();
            }
        }, 300);
    }

    /**
     * Refreshes the progress text of the grid view, if one exists. The cached runnable goes to
     * MiscUtils.runOnUIThreadOrPost together with the main-looper handler.
     */
    private void configureDownloadSummaryText() {
        if (mDownloadSummaryText == null) {
            mDownloadSummaryText = new Runnable() {
                public void run() {
                    VRDownloadGridModeView downloadGridModeView = mUiModeSwitcher.getGridModeView();
                    if(downloadGridModeView != null) {
                        downloadGridModeView.updateProgressText();
                    }
                }
            };

        }
        MiscUtils.runOnUIThreadOrPost(mHandler, mDownloadSummaryText);
    }

    protected void viewOnPremiumMap(short country, int scale, VRRectangle bounds, boolean showMap) {
        // Country 0 returns before any setting changes.
        if (country == 0) {
            return;
        }
        boolean viewUsingShowMap = true;

        VRMapController mc = VRApplication.getApp().getMapController();
        // The scale is switched only when both the current scale and the requested one are
        // positive. In that case the map intent is told not to use its show-map path.
        if (mc.getCurrentScale() > 0 && scale > 0) {
            mc.setCurrentScale(scale);
            viewUsingShowMap = false;
        }

        // Turns the online layer off and switches the country when it differs. Only showMap true
        // starts a map screen; the download wizard passes false, so only settings change.
        mc.setUseOnlineMapLayer(0, false, null);
        changeCountryIfRequired(country);

        if (showMap) {
            mActivity.startActivity(VRIntentBuilder.getMapIntent(mActivity, bounds, viewUsingShowMap, false, false, false, false));
        }
    }

    /**
     * Writes the country setting only when it differs from the stored one.
     */
    public static void changeCountryIfRequired(short country) {
        final MapSettings mapSettings = MapSettings.getInstance();
        short currentCountry = mapSettings.getCountry();
        if (country != currentCountry) {
            mapSettings.setCountry(country);
        }
    }

    /**
     * Queues a single SOMRDownloadTask under the saved name. The cancellable progress dialog and
     * the notification are given the queue before TaskRunner starts it.
     */
    private void loadTilesForSavedOnlineMapAndFinishSelection(final SOMREditor selectionManager, final SavedOnlineMapInfo savedMap) {
        String mapName = savedMap.getName();
        TaskQueue taskQueue = new TaskQueue(mActivity.getString(R.string.map_download_title));
        taskQueue.add(new SOMRDownloadTask(mActivity.getString(R.string.map_download_title), mActivity, selectionManager, mapName, false));

        TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(mActivity, mActivity.getString(R.string.map_download_title));
        dialog.setDismissWhenFinished(true);
        dialog.setShowCancelButton(true);
        dialog.show(taskQueue);

        NotificationService.showForTask(mActivity, taskQueue);
        TaskRunner.getInstance().run(taskQueue);

        // Progress events are ignored and errors open an error dialog. On completion download mode
        // ends, and 300 ms later the summary text refreshes and the map redraws.
        taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<TaskProgress>() {
                    @Override
                    public void call(TaskProgress taskProgress) {

                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(mActivity, throwable);
                    }
                },
                new Action0() {
                    @Override
                    public void call() {
                        actionsCancelMapDownloadMode();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                configureDownloadSummaryText();
                                getMapView().requestDraw();
                            }
                        }, 300);
                    }
                }
        );
    }

    /**
     * Runs the first runnable on the AsyncTask's background thread and the second afterwards on
     * the UI thread, with a working dialog showing in between.
     */
    private void doAsyncRunnable(Runnable doInBackgroundRunnable, Runnable doInPostExecuteRunnable) {
        mRunnableTask = new VRRunnableTask();
        mRunnableTask.execute(doInBackgroundRunnable, doInPostExecuteRunnable);
    }

    private class VRRunnableTask extends AsyncTask<Runnable, Integer, Runnable> {
        private ProgressDialog mDialog = null;

        protected void onPreExecute() {
            String msg = mActivity.getString(R.string.maps_working_popup);
            mDialog = createProgressDialog(msg);
            mDialog.setIndeterminate(true);
            mDialog.show();
        }

        /**
         * params[0] runs in the background and params[1] is returned, so onPostExecute runs it on
         * the UI thread. With no parameters both steps are skipped.
         */
        protected Runnable doInBackground(Runnable... params) {
            if (params != null && params.length > 0) {
                params[0].run();
            }
            return ((params != null && params.length > 1) ? params[1] : null);
        }

        protected void onPostExecute(final Runnable result) {
            // An IllegalArgumentException from dismiss is ignored so the post-execute runnable
            // still runs.
            if (mDialog != null && mDialog.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }
            if (result != null) {
                result.run();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Builds an indeterminate dialog that the user cannot cancel. It is not shown here; the caller
     * shows it.
     */
    public ProgressDialog createProgressDialog(final String caption) {
        ProgressDialog ret = new ProgressDialog(mActivity);
        ret.setMessage(caption);
        ret.setIndeterminate(true);
        ret.setCancelable(false);
        return ret;
    }

    /**
     * Moves via the map view's user-move handler. With deferSave true, the selected object, if
     * any, drops its original position and is saved. The cursor mode always ends at PAN_IMAGE.
     */
    private void handleManualPositionChange(VRIntegerPoint pos, boolean deferSave) {
        getMapView().handleUserMoveTo(pos.x, pos.y);

        if (deferSave) {
            VRBaseObject selectedObj = getMapView().getSelectedObject();
            if (selectedObj != null) {
                selectedObj.clearPositionOriginal();
                VRObjectEditor.saveObject(getMapView().getSelectedObject(), false);
            }
        }

        getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
    }

    public void startNavigating(final VRBaseObject vrBaseObject, boolean askCategory) {

        // A null object stops navigation instead of starting it.
        if (vrBaseObject == null) {
            NavigatorController.getInstance().stop();
            return;
        } else {
            // Asks for a track category only when asked to and when no recording is running or
            // paused. For a route, the picker opens with that route's category preselected.
            if (askCategory && !VRRecordTrackControllerKeeper.isRecordingOrPaused()) {

                Intent intent = TrackCategorySelectionActivity.Companion.createIntent(mActivity);

                if (vrBaseObject instanceof VRRoute) {
                    int trackCategoryId = ((VRRoute) vrBaseObject).getRouteCategory();
                    intent = TrackCategorySelectionActivity.Companion.createIntent(mActivity, trackCategoryId);
                }

                mActivity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

                        // Navigation starts only for result code 43211 with data. The chosen
                        // "activityCode" extra, which defaults to -1, is stored as the recording
                        // category before navigation starts.
                        if (resultCode == 43211 && data != null) {
                            //** get category id
                            //** save as last selected category
                            int categoryId = data.getIntExtra("activityCode", -1);
                            UserSettings.getInstance().setTrackRecordingCategoryId(categoryId);

                            NavigatorController.getInstance().start(vrBaseObject);
                            mUiModeSwitcher.updateUi();
                        }
                        return false;
                    }
                });

            } else {
                // Without the category step, navigation starts at once and the UI refreshes.
                NavigatorController.getInstance().start(vrBaseObject);
                mUiModeSwitcher.updateUi();
            }
        }

    }

    /**
     * Reaches the popup manager through the UI holder's old map UI. Callers check the result for
     * null.
     */
    private VRPopupManager getPopupMgr() {
        return mUiModeSwitcher.getOldMapUi().getOldUiMainMenu().get();
    }

    /**
     * Convenience method to show an error message to the user.
     */
    public void showMessageError(final String messageText) {

        showMessage(messageText, true);
    }

    /**
     * A thread safe way to show a progress dialog with the given message.
     */
    public synchronized void showProgressDialog(final String messageText) {
        // Synchronized on this listener. Stores the new dialog as the current one so
        // hideProgressDialog can dismiss it.
        mCurrentDialog = MaterialProgressDialog.show(mActivity, messageText, null, true, true, false);
    }

    public void hideProgressDialog() {
        // clear the current dialog before dismissing it
        MaterialProgressDialog dlg = mCurrentDialog;
        mCurrentDialog = null;
        // With no current dialog this does nothing.
        if (dlg != null) {
            dlg.getDialog().dismiss();
        }
    }
}
