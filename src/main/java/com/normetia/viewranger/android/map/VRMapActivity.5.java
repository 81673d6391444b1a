package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;
import com.normetia.util.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRPrompts;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.controls.DialogCheckboxView;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.concurrent.Future;

public class VRMapActivity
    extends VRFragmentActivity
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

    private static VRMapActivity sActivityInstance = null;
    private boolean mDownloadOnGridSelect = false;
    private VRPollForBuddyTask mBuddyTask = null;
    private boolean mDownloadGridForWizard = false;
    private boolean mDownloadGridPromptedToViewMap = false;
    private int mDownloadGridMesageShownTimes = 0;

    private VRMapLayoutView mLayout = null;
    private VRBitmapCache   mBitmapCache = new VRBitmapCache();
    private int mDownloadTiles_SelectedGridId = 0;

    //Flag for when we're cleaning up for app exit
    boolean mIsExiting = false;

    public void actionsNavigationAutofollowReset()
    {
        // Does nothing unless the location service is running.
        if(VRLocationDrivenService.isRunning())
        {
            VRNavigator.getInstance().resetAutoFollow();
            VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, false);
            getMapView().requestDraw();

            // Listeners are notified only after the recalculation above, so they see the new
            // navigation state.
            VRNavigator.getInstance().notifyRecalculateListeners();
            VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
        }
    }

    @Override
    public void actionsNavigationFakeOn(boolean on) {
        // Only acts while the location service is running.
        if(VRLocationDrivenService.isRunning())
        {
            VRNavigator.getInstance().setFakeNavigate(on);
            VRNavigator.getInstance().recalculate(getMapView().getCenterPoint(), true, true);
            getMapView().requestDraw();
        }
    }

    @Override
    public void actionsShowMapPrompt() {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                userSignedInShowMapPrompt();
            }
        };
        // Signed-in users get the prompt straight away; otherwise the job is handed to the sign-in
        // prompt.
        if (VRMapDocument.getDocument().getUserLoggedIn()) {
            job.run();
        } else {
            VRPrompts.promptToSignIn(this, this, job);
        }
    }

    private void userSignedInShowMapPrompt() {
        // Checked again because the job may also run from the sign-in prompt; if the user is still
        // not signed in, nothing is requested and no dialog is shown.
        if (VRMapDocument.getDocument().getUserLoggedIn()) {
            Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().mapPromptCountryOptions(MiscUtils.getScreenSpecs(this));
            // The result handler runs on a background thread; the finally block hides the progress
            // dialog on every path, including a null result and the early return on error.
            VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req, new VRHttpInterface.WebCallResultHandler() {
                @Override
                public void onResultFromBackThread(VRWebServiceResponse result) {
                    try {
                        if (result != null && result.isError()) {
                            if (result.getErrorText() != null) {
                                showMessageError(result.getErrorText());
                            }
                            return;
                        }
                        if (result != null && !result.isError()) {
                            VRWebServiceResponse.MapPromptCountryOptions options = result.getCountryMapOptionsResponse();
                            if (options != null && options.isOk()) {
                                VRMapPromptViewMgr.show(VRMapActivity.this, options, true);
                            }
                        }
                    } finally {
                        hideProgressDialog();
                    }
                }
            });
            // The dialog is shown before the request starts, so the hide in the result handler
            // cannot run ahead of it.
            showProgressDialog(getString(R.string.vrw_progress_authenticating));
            t.start();
        }
    }

    /**
     * A buddy will temporarily become 'fixed'
     * @param buddy - when null, all will show
     */
    private void watchBuddies( VRBuddy buddy, boolean checkPeriod )
    {
        VRBeaconManager mgr = ((VRApplication)getApplicationContext()).getBeaconManager();
        
        //Some buddies are still on a timer and we aren't currently watching them:
        if (checkPeriod && mgr.isPeriodicRequesting() == false) {
            //Ask the user for the time:
            startActivityForResult( VRIntentBuilder.getBuddyWatchIntent(VRMapActivity.this), 13);
            return;
        }
            
        // With a null buddy, the enabled state of every buddy is left as it is.
        if (buddy != null) {
            mgr.setAllDisabledExcept(buddy);
        }
        
            VRApplication appCtx = ((VRApplication)getApplicationContext()); 
            VRBuddyBeaconService.setRequestBuddyPositions(appCtx, appCtx.getBeaconManager(), true);
            
            //Zoom to buddies, or all region
            VRRectangle bounds = appCtx.getBeaconManager().getBoundsOfEnabledAndValid();
            // A null or zero-size bounds leaves the current map view where it is.
            if (bounds != null) {
                if (!bounds.isRectZero()) {
                    getMapView().panAndZoomToShow( bounds, true );
                }
            }

            getMapView().setMapCursorMode(7);
            getMapView().requestDraw();
    }

    private void deleteSelectedObject() {
        VRBaseObject selected = getMapView().getSelectedObject();
        // Nothing happens when no object is selected.
        if (selected != null) {
            int promptId;
            if (selected instanceof VRTrack) {
                promptId = R.string.vrw_prompt_deletetrack;
            } else if (selected instanceof VRRoute) {
                promptId = R.string.vrw_prompt_deleteroute;
            } else if (selected instanceof VRBuddy) {
                promptId = R.string.vrw_prompt_deletebuddy;
            } else if (selected instanceof VRMarker) {
                // A marker that belongs to a route gets the prompt about deleting both route and
                // waypoint. Any type not listed falls back to the waypoint prompt.
                if (selected.getRoute() != null) {
                    promptId = R.string.vrw_prompt_deleterouteandwaypoint;
                } else {
                    promptId = R.string.vrw_prompt_deletewaypoin;
                }
            } else {
                promptId = R.string.vrw_prompt_deletewaypoin;
            }
            String prompt = getString(promptId) + " \"" + selected.getName() + "\"";
            promptOkCancel(getString(R.string.vrw_title_generalconfirmation), prompt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selected instanceof VRBuddy) {
                        getMapView().unselect();
                        VRBeaconManager bMgr = ((VRApplication)getApplicationContext()).getBeaconManager();
                        bMgr.removeBuddy((VRBuddy)selected);
                        // Buddy position requests are switched off once no enabled buddy is left
                        // to request.
                        if(bMgr.hasEnabledBuddies() == false && bMgr.isRequestingBuddyPositions())
                        {
                            VRApplication appCtx = ((VRApplication)getApplicationContext());
                            VRBuddyBeaconService.setRequestBuddyPositions(appCtx, appCtx.getBeaconManager(), false);
                        }
                    } else {
                        // Worked out before the delete starts, because the delete itself runs
                        // asynchronously and the object may already be gone when this would be
                        // asked later.
                        boolean isRecordTrack = VRRecordTrackControllerKeeper.isRecordTrack(selected);
                        final VRBaseObject dSelected = selected;
                        // The first runnable deletes the object asynchronously;
                        // updateVisibleObjects runs in the second one, after the delete.
                        doAsyncRunnable(new Runnable() {
                            @Override
                            public void run() {
                                VRObjectEditor.delete(dSelected);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                updateVisibleObjects(true);
                            }
                        });
                        // The selection is cleared at once, without waiting for the asynchronous
                        // delete to finish.
                        getMapView().unselect();
                        final VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
                        if (rc != null && isRecordTrack) {
                            rc.deleteTrack();
                        }
                    }
                    // Navigation state is adjusted only while the location service runs. If the
                    // deleted object is the navigation target, navigation stops; if its route is
                    // the target, auto follow is reset instead.
                    if (VRLocationDrivenService.isRunning()) {
                        VRNavigator navigator = VRNavigator.getInstance();
                        if (navigator.getNaviObject() == selected) {
                            navigator.stopNavigating();
                            navigator.recalculate(getMapView().getCenterPoint(), true, false);
                            updateWidgetVisibility();
                        } else if (navigator.getNaviObject() == selected.getRoute()) {
                            navigator.resetAutoFollow();
                            navigator.recalculate(getMapView().getCenterPoint(), true, false);
                        }
                    }
                }
            });
        }
    }


    //--------------------------------------
    // search for route dynamically
    //--------------------------------------
    private void startSearchForRoutes() {
        // A hidden overlay is switched back on so the search results are visible.
        if (VRMapDocument.getDocument().shouldHideOverlay()) {
            actionsShowHideOverlaysToggle(); //Toggle the overlay so the results can be seen
        }
        VRIntegerPoint cursorPoint = getMapView().getCenterPoint();
        // The orientation stays locked while the search runs; results come back through this
        // activity as the route search handler.
        showDialogAndLockScreenOrientation(7);
        VRRouteSearchController.shared().doRouteSearch(VRMapDocument.getDocument().getCountry(),
                cursorPoint.x, cursorPoint.y, -1, this);
    }


    //--------------------------------------
    // search for POIs
    //--------------------------------------
    private void startSearchForPOIs() {
        if (VRMapDocument.getDocument().shouldHideOverlay()) {
            actionsShowHideOverlaysToggle(); //Toggle the overlay so the results can be seen
        }
        onSearchRequested();
    }

    private void clearSearchRoute()
    {
        VRRouteSearchController.shared().clearSearchResults();
        getMapView().unselect();
        if (mLayout != null) {
            mLayout.getMapSurface().releaseIconCache();
        }
        getMapView().requestDraw();
    }

    private void clearSearchPOIS()
    {
        VRPOISearchController.clearLastSearchResults();
        getMapView().unselect();
        if (mLayout != null) {
            mLayout.getMapSurface().releaseIconCache();
        }
        getMapView().requestDraw();
    }

    private void startMapDownload()
    {
        // If the online download grid is already showing, dialog 16 is opened instead of a
        // download.
        if(getMapView().isShowingOnlineMapDownloadGrid())
        {
            doShowDialog(16);
        }
        else {
            short country = VRMapDocument.getDocument().getCountry();

            VRMapSearchItem layer = VRMapSearchController.chooseAndValidateDownloadGridScale(country, false, getMapView().getVisibleArea(), VRApplication.getApp().getMapController().getCurrentScale());
            if (layer != null) {
                // A visually selected area is sent as mode 1 and clamped to the layer's limits;
                // otherwise the cursor point is sent as mode 0. Both use request code 2.
                if (getMapView().isDownloadAreaSet()) {
                    //User has visually selected an area:
                    startActivityForResult(VRIntentBuilder.getMapDownloadIntent(this, layer, 1,
                            layer.clampDownloadArea(getMapView().getVisibleArea()), true), 2);
                } else {
                    //Download from a point on the map:
                    startActivityForResult(VRIntentBuilder.getMapDownloadIntent(this, layer, 0,
                            getMapView().getCursorPoint(), true), 2);
                }
            } else {
                // No layer passed validation for this country, area and scale.
                Toast.makeText(this, R.string.vrw_error_maplofidata, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void promptOrEnterMapDownloadMode(boolean downloadOnComplete, boolean fromWizard) {
        // The per-session download grid state is reset before either path below.
        mDownloadOnGridSelect = downloadOnComplete;
        mDownloadGridForWizard = fromWizard;
        mDownloadGridPromptedToViewMap = false;
        mDownloadGridMesageShownTimes = 0;

        // For an online layer the map list is always refreshed before download mode is entered.
        if (getMapView().isUsingOnlineMapLayer()) {
            //Online map:
            showProgressDialog(getString(R.string.vrw_progress_authenticating));
            VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
                @Override
                public void onAvailableMapUpdateComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            dismissDialogAndRestoreScreenOrientation(8);
                            enterMapDownloadMode();
                        }
                    });
                }

                @Override
                public void onAvailableMapUpdateFailed(final String why) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            dismissDialogAndRestoreScreenOrientation(8);
                            // Falls back to a generic message when the failure gives no reason.
                            String s = why != null ? why : getString(R.string.vrw_fmt_download_map_file_invalid);
                            showMessage(s, true);
                        }
                    });
                }
            });
        } else {
            //Without a downloaded map list, the user is asked whether to update it first
            if (VRMapSearchController.isDownloadListAvailable()) {
                enterMapDownloadMode();
            } else {
                // Coming from the wizard, the map list is updated without asking.
                boolean downloadFileWithoutAsking = fromWizard;
                // This key must match the one written by the checkbox below; once it is set, the
                // prompt is skipped from then on.
                if (VRMapDocument.getDontShowAgain().get("VRMapActivity.promptOrEnterMapDownloadMode.1")) {
                    downloadFileWithoutAsking = true;
                }

                if (downloadFileWithoutAsking) {
                    updateMapListAndContinueToGrid(true);
                } else {
                    final DialogCheckboxView chb = new DialogCheckboxView(this, getString(R.string.vrw_prompt_dontshowagain), false);
                    chb.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            VRMapDocument.getDontShowAgain().set("VRMapActivity.promptOrEnterMapDownloadMode.1", isChecked);
                        }
                    });
                    new AlertDialog.Builder(this).setView(chb)
                            .setMessage(R.string.vrw_prompt_maplistnotupdated).setPositiveButton(R.string.vrw_generic_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateMapListAndContinueToGrid(true);
                        }
                    }).setNegativeButton(R.string.vrw_generic_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setCancelable(true).show();
                }
            }
        }
    }

    /** Updates the map list and then enters download mode */
    private void updateMapListAndContinueToGrid( final boolean launchGridOnSuccess ) {
        // On failure a message is shown only when the grid was to be launched; otherwise the
        // failure is silent. Callbacks are posted to the UI thread before touching views.
        showDialogAndLockScreenOrientation(8);
        VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
            @Override
            public void onAvailableMapUpdateComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogAndRestoreScreenOrientation(8);
                        if (launchGridOnSuccess) {
                            enterMapDownloadMode();
                        }
                    }
                });
            }

            @Override
            public void onAvailableMapUpdateFailed(final String why) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogAndRestoreScreenOrientation(8);
                        if (launchGridOnSuccess) {
                            String s = why != null ? why : getString(R.string.vrw_fmt_download_map_file_invalid);
                            showMessage(s, true);
                        }
                    }
                });
            }
        });
    }

    private void enterMapDownloadMode() {
        setShowGrid(true);
        getMapView().setShowDownloadGrid(true);
        getMapView().setDownloadArea(false, false);
        configureDownloadSummaryText();
        updateWidgetVisibility();
        refreshTitleText();
        updateWidgetVisibility();
        // The selected grid is reset to 0 before the layer is selected again.
        mDownloadTiles_SelectedGridId = 0;
        downloadTilesDoSelectLayer(false);
        getMapView().requestDraw();
    }

    /** Gets the currently shown online map layer id OR country id */
    private int downloadTilesGetCurrentGridId() {
        // For a country, the short country value is widened to int, so both kinds of id share one
        // return type.
        return getMapView().isUsingOnlineMapLayer() ?
                getMapView().getOnlineMapLayerId() : VRMapDocument.getDocument().getCountry();
    }

    /**
     * Undoes enterMapDownloadMode: hides both grids and clears the download area.
     */
    @Override
    public void actionsCancelMapDownloadMode() {
        setShowGrid(false);
        getMapView().setShowDownloadGrid(false);
        getMapView().setDownloadArea(false, false);
        refreshTitleText();
        updateWidgetVisibility();
        getMapView().requestDraw(false);

        if (mLayout != null) {
            mLayout.invalidate();
            mLayout.resetShowWidgetsTimeout();
        }
    }

    @Override
    protected void onDestroy() {
        // The buddy polling task is cancelled so it cannot report back to a destroyed activity.
        if(mBuddyTask != null)
        {
            mBuddyTask.cancel(true);
        }

        mBitmapCache.clearAndRecycle();

        // Pending messages 3, 4 and 5 are removed so the handler does not act on this instance
        // after it is destroyed.
        mMessageHandler.removeMessages(3);
        mMessageHandler.removeMessages(4);
        mMessageHandler.removeMessages(5);
        Log.d("map_activity", "onDestroy: remove reference to: " + VRMapActivity.this);

        // The static instance is cleared so it does not keep a destroyed activity alive.
        sActivityInstance = null;

        VRMapView mapView = getMapView();
        // The map view may be null here; listeners are detached only if it exists.
        if (mapView != null) {
            mapView.setMapViewListener(null);
            mapView.setScaleBar(null);
        }

        VRNavigator.getInstance().removeAlarmListener();

        ((VRApplication)getApplicationContext()).getGPSHolder().removeGPSStatusListener(this);

        // The superclass runs last, after this activity has released its own references.
        super.onDestroy();
    }

    /**
     * @return Always true
     */
    private boolean exitApp() {
        // The exit is written to the user log only while logging is active.
        if(VRMapDocument.getDocument().isLogActive())
        {
            VRUserLog.msg("MAIN","Exiting");
        }

        cleanUpForExit();
        finish();

        return true;
    }

    /**
     * Stops GPS, sensors, recording, beacons and background services and releases
     * the map view and search results before the activity is finished.
     */
    private void cleanUpForExit() {
        // Set before any teardown step below runs.
        mIsExiting = true;

        if(mBuddyTask != null)
        {
            mBuddyTask.cancel(true);
        }

        //If this activity is exited, we need to tell any running wizard to stop now:
        VRMapPromptViewMgr.finishRunningWizard();

        // Turn off
        VRMapDocument.getDocument().setRecordingATrack(false);

        // Turn off beacon (stop sending to server)
        VRMapDocument.getDocument().setBuddyBeaconActive(false);

        // GPS and sensors are stopped before the track controller is closed and before the
        // background services are killed.
        disconnectGPS(true);
        disconnectSensor();

        //Close the track controller
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc != null) {
            rc.closeTrack();
        }

        //Stop beacon service from running in background
        VRBuddyBeaconService.clearBeaconAndBuddies(getApplicationContext());
        VRApplication.getApp().killBackgroundServicesAndStopRecording();

        // The map view listeners are detached here as well as in onDestroy, because exit cleanup
        // runs before finish.
        getMapView().setMapViewListener(null);
        getMapView().setScaleBar(null);

        // Set application back to non-initialised state
        VRApplication appContext = ((VRApplication)getApplicationContext());
        // The application is marked as not initialised, and the map view stops listening to GPS
        // position and status.
        if (appContext != null) {
            appContext.setInitialised( false );

            // Declare the map view not to be a GPS listener any longer
            appContext.getGPSHolder().removeGPSPositionListener(getMapView());
            appContext.getGPSHolder().removeGPSStatusListener(getMapView());
            appContext.getGPSHolder().onExit();
        }


        // The first-run flag is set again during exit cleanup.
        setFirstRun(true);

        VRHeightMapController.destroyInstance();

        // Clear the search results
        VRRouteSearchController.shared().clearSearchResults();
        VRPOISearchController.clearLastSearchResults();

        // Reset the cache
        if (mLayout!=null&&mLayout.getMapSurface() != null) {
            mLayout.getMapSurface().releaseIconCache();
        }

        //Drop the static map view reference
        VRMapView.sInstance = null;

        // The notification state is sent only if the Google API client exists.
        if (VRApplication.vrGoogleApiClient != null) {
            VRApplication.vrGoogleApiClient.sendNotificationState();
        }
    }//--END cleanUpForExit--
}
