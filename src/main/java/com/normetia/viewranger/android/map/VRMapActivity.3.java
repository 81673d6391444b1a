package com.normetia.viewranger.android.map;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;
import com.normetia.util.VRDoublePoint;
import com.normetia.util.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRLicenseKeysTemporaryKeeper;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRParametersTempStorage;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.android.store.VRBilling;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.android.wizard.followroute.VRFollowRouteWizardActivity;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRBuyMapTileManager;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.List;

/**
 * Map screen. onResume registers it with the track-recording, beacon, recording-error and
 * screen-on keepers, and onPause removes it from all four, so new registrations need a matching
 * removal there.
 */
public class VRMapActivity extends VRFragmentActivity implements VRTouchDetectorLayout.VRTouchDetectorListener,
        VRMapUIActionsListener, VRRouteSearchResultHandler,
        VRGPSStatusListener, VRMapView.ScaleBar, VRMapViewListener,
        VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener,
        VRRecordingErrorMonitor.VRRecordingErrorListener, VRBuyMapTileButtonDownloader.OnCreditsListener,
        VRScreenOnManager.VRScreenOnInterface {

    // intent to be handled once the activity has resumed
    private static Intent mIntentToHandleOnResume = null;

    /**
     * Retained fragment holding firstRun, autoScale and showGrid; restoreOrCreateState sets it up
     * under the tag "state".
     */
    private StateFragment mStateFragment = null;
    /**
     * -1 means no buddy dialog is pending. The result for request code 7 shows it once and then
     * resets it.
     */
    private int mBuddyDialogToShowOnAdd = -1;
    /**
     * Last user scale correction factor, saved in onPause. onResume compares it with the current
     * one to notice a change made while the map was away.
     */
    private double mLastUserScaleCorrection = 1;
    /**
     * If the document's night mode no longer matches this value, onResume restarts the map instead
     * of resuming it.
     */
    private boolean mNightModeWhenLoaded = false;

    private VRMapLayoutView mLayout = null;
    private Handler mHandler = null;
    private VRBillingPurchaseObserver mBillingObserver = null;

    /**
     * Restoring the GPS lock is tried only on the first full resume of this activity instance.
     */
    private boolean triedToRestoreGPSLockOnce = false;

    /**
     * Because it calls setRetainInstance, these fields survive configuration changes such as
     * rotation.
     */
    public static class StateFragment extends Fragment {

        public boolean firstRun = true;
        public boolean autoScale = true;
        public boolean showGrid = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // keep the state across configuration changes
            setRetainInstance(true);
        }
    }

    /**
     * Arrow keys pan the map. The pan step is smaller while the cursor is
     * active.
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Without a map view there is nothing to pan, so the framework handles the key.
        if (getMapView() == null) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handlledKey = false;

        // Pan step multiplier: 3 normally, and 1 in cursor modes 5 and 6.
        int bigPanMultiplier = 3;
        if (getMapView().getMapCursorMode() == 6
                || getMapView().getMapCursorMode() == 5) {
            bigPanMultiplier = 1;
        }

        // Up pans with +y and down with -y; left pans with -x and right with +x. The shift state
        // is passed on to pan.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                getMapView().pan(0,
                        bigPanMultiplier, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                getMapView().pan(0,
                        -bigPanMultiplier, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                getMapView().pan(-bigPanMultiplier,
                        0, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                getMapView().pan(bigPanMultiplier, 0,
                        event.isShiftPressed());
                handlledKey = true;
                break;
        }

        // Keys other than the four arrows go to the framework.
        return handlledKey ? true : super.onKeyUp(keyCode, event);
    }

    /**
     * Will try and get the fragment used to store default state or
     * will create it if it doesn't exist.
     */
    private void restoreOrCreateState() {
        FragmentManager fm = getSupportFragmentManager();
        // The cast assumes any fragment under this tag is a StateFragment.
        StateFragment stateFragment = (StateFragment) fm.findFragmentByTag("state");

        if (stateFragment != null) {
            mStateFragment = stateFragment;
        } else {
            mStateFragment = new StateFragment();
            // commit() runs later, but mStateFragment is set directly, so it can be used straight
            // away.
            fm.beginTransaction().add(mStateFragment, "state").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (VRApplication.activityResumed() > 15000L) {
            if (VRNavigator.getInstance().isNavigating()) {
                getMapView().centerOnLastGps();
            }
        }

        VRBuyMapTileManager.refreshCachedButtonsApiData();
        VRBuyMapTileManager.refreshCachedButtonsUi();

        VRLocationDrivenService.startIfNot();
        resetDeviceOrientationLock();

        boolean canLockToGPS = true;

        // Captured before the object list is cleared, so it can be reselected once the list is
        // rebuilt.
        VRBaseObject selectedObject = getMapView().getSelectedObject();

        mLayout.checkMapLimitExceededInBackground();

        // Read before the map objects are reset, so download mode can be entered again if the grid
        // was showing.
        boolean restoreShowGrid = getShowGrid();

        getMapView().clearObjectList();
        getMapView().listenersRegister();

        updateVisibleObjects(true);

        if (restoreShowGrid && !getMapView().isDownloadGridShowing()) {
            enterMapDownloadMode();
        }

        objectSelected(selectedObject);
        onMapStateChanged(null);

        // restartMap finishes the activity, so in that case none of the listeners, timers or
        // delayed work below are set up.
        if (mNightModeWhenLoaded != VRMapDocument.getDocument().isNightMode()) {
            restartMap();
        } else {
            getMapView().recalculateBarLength(); // in case of view changes

            updateWidgetVisibility();
            if (mLayout != null) {
                mLayout.resetShowWidgetsTimeout();
            }
            enableDisableHUDsensorIfNeeded();

            getMapView().mapCameToFront();


            VRPopupManager pm = getPopupMgr();
            if (pm != null) {
                pm.setOnPopupClosedByUser(new Runnable() {
                    public void run() {
                        setTouchTimeoutExpired(true);
                        updateWidgetVisibility();
                    }
                });
            }


            tipTimerStart();

            // canLockToGPS is always true here, so only the one-shot flag limits this.
            if (canLockToGPS && !triedToRestoreGPSLockOnce) {
                triedToRestoreGPSLockOnce = true;
                if (VRMapDocument.getDocument().getRecordingTrack() || VRMapDocument.getDocument().getBuddyBeaconActive()) {
                    doLockToGps(false); // restore
                }
            }

            double uscf = getMapView().getUserScaleCorrectionFactor();
            // Exact comparison: any change, however small, triggers the nudge below.
            if (mLastUserScaleCorrection != uscf) {
                mLastUserScaleCorrection = uscf;
                // small change in zoom, to nudge the map update itself (scales, etc)
                getMapView().zoom(1.0F);
                getMapView().recalculateBarLength();
            }

            VRLicenseKeysTemporaryKeeper.getInstance().returnKeysToLicenseManager();

            if (!VRMapDocument.getDocument().hasCheckedInAppBilling()) {
                // Runs on every resume until the document reports billing as checked. The observer
                // unregisters itself on the first onBillingSupported answer.
                final VRBilling billing = new VRBilling(this);
                mBillingObserver = new VRBillingPurchaseObserver() {
                    @Override
                    public void onPurchaseStateChange(int purchaseState, String itemId, long purchaseTime) { }
                    @Override
                    public void onRequestPurchaseResponse(String transactionId, boolean resultOK, int resultCode) { }
                    @Override
                    public void onBillingSupported(boolean verdict) {
                        VRMapDocument.getDocument().setInAppBillingAvailable(verdict);
                        billing.unregisterObserver(mBillingObserver);
                        mBillingObserver = null;
                    }
                };
                billing.registerObserver(mBillingObserver);
                billing.checkBillingSupported();
            }

            VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
            VRBeaconListeners.getInstance().addReportingChangedListener(this);
            VRRecordingErrorMonitor.getInstance().addTrackRecordingListener(this);
            VRScreenOnManager.getInstance().addListener(this);

            resetGestureShortcuts();
            screenKeepOnReapply();

            // Delayed 250 ms so the object list and drawing are refreshed once the resume has
            // settled.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMapView().updateObjectsList(false);
                    getMapView().requestDraw();
                }
            }, 250);

            // The intent is static, so it is still there when a new instance resumes. It is read
            // again inside the runnable because it may be cleared during the 300 ms delay, and it
            // is always cleared after one run.
            if (mIntentToHandleOnResume != null) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (mIntentToHandleOnResume != null) {
                            onNewIntent(mIntentToHandleOnResume);
                        }
                        mIntentToHandleOnResume = null;
                    }
                }, 300);
            }


            if (VRApplication.vrGoogleApiClient != null) {
                VRApplication.vrGoogleApiClient.sendNotificationState();
            }
            onRecordingMonitorStateChanged();
        }
    }

    /**
     * Pans and zooms the map to show the given bounds. A single gazetteer
     * point is widened first. Without bounds, the visible objects are
     * refreshed instead.
     *
     * @param bounds
     */
    private void setTargetBounds(VRRectangle bounds) {

        VRBaseObject selObj = getMapView().getSelectedObject();

        if (bounds != null) {
            VRDoublePoint lt2 = null;
            if (selObj != null) {
                // isAMarker is checked before the cast. Widening applies only to a zero-size
                // bounds of a gazetteer marker.
                if (selObj.isAPointType() && selObj.isAMarker() && ((VRMarker) selObj).isGazetteerItem() && bounds.width() == 0 && bounds.height() == 0) {
                    // Integer division: scale factor 30 gives 30 * 1000 / 30 = 1000, and 5 gives
                    // 5000 / 30 = 166. The rect grows by this amount in both directions.
                    int longMoverDist = getMapView().getScaleFactor() * 1000 / 30;
                    bounds.inflateRect(longMoverDist, longMoverDist);
                }
            }

            // Only the centre is checked against the document's country. If it lies outside, a
            // toast is shown and the map does not move.
            lt2 = VRUnits.convertENtoLatLong(bounds.getCenterPoint().x,
                    bounds.getCenterPoint().y);
            if (VRCoordConvertor.getConvertor().isPointInBounds(lt2.x, lt2.y,
                    VRMapDocument.getDocument().getCountry())) {
                getMapView().chosenScaleChanged();
                getMapView().panAndZoomToShow(bounds, getAutoScale());
            } else {
                Toast.makeText(this, 2131559624, Toast.LENGTH_LONG).show();
            }

        } else {
            updateVisibleObjects(true);
        }
    }

    /**
     * Pans and zooms the map to show both the GPS position and the given bounds.
     *
     * @param bounds
     */
    private void centerAndZoomToBounds(VRRectangle bounds) {

        // bounds must not be null; its centre is used without a check.
        VRDoublePoint lt2 = VRUnits.convertENtoLatLong(bounds.getCenterPoint().x,
                bounds.getCenterPoint().y);
        if (VRCoordConvertor.getConvertor().isPointInBounds(lt2.x, lt2.y,
                VRMapDocument.getDocument().getCountry())) {

            getMapView().chosenScaleChanged();
            getMapView().panAndZoomToGPSAndBounds(bounds);
        } else {
            Toast.makeText(this, 2131559624,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the sensor listeners when the HUD compass is shown,
     * deregisters them otherwise.
     */
    private void enableDisableHUDsensorIfNeeded() {
        if (VRMapDocument.getDocument().showHudCompass()) {
            registerSensorListeners();
        } else {
            deRegisterSensorListeners();
        }
    }

    /**
     * Shows a restart view in a transparent activity and finishes this one.
     */
    public void restartMap() {
        VRTransparentActivity.showView(this, new VRViewsTempStorage.VRInitAndGetView() {
            public View getView(VRActivity activity) {
                return new VRRestartMap(activity,
                        getString(2131560758));
            }
        });

        // The transparent activity shows the restart view after this map activity has finished.
        finish();
    }

    /**
     * Saves the map state and releases listeners and resources.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with VRApplication.activityResumed() in onResume.
        VRApplication.activityPaused();

        getMapView().listenersDeregister();
        VRNavigator.getInstance().removeAlarmListener();

        VRMapDocument map = VRMapDocument.getDocument();
        map.setSavedChosenMapScale(getMapView().getChosenScale());

        VRIntegerPoint mapCentre = getMapView().getCenterPoint();
        map.setSavedMapCentre(mapCentre.x, mapCentre.y);
        map.setSavedMapScale(getMapView().getScaleFactor());
        map.setMapCopyright(getMapView().getMapCopyright());

        tipTimerStop();

        if (mLayout != null) {
            mLayout.getMapSurface().releaseIconCache();
        }

        // Stored so that the next onResume can detect a change in the correction factor.
        mLastUserScaleCorrection = getMapView().getUserScaleCorrectionFactor();

        VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener(this);
        VRBeaconListeners.getInstance().removeReportingChangedListener(this);
        VRScreenOnManager.getInstance().removeListener(this);
        VRRecordingErrorMonitor.getInstance().removeTrackRecordingListener(this);
        deRegisterSensorListeners();
    }

    /**
     * We only deal with the menu button; the layout shows its own menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mLayout != null) {
            mLayout.menuHardKeyClicked();
        }
        // Returning false stops the system options menu from showing; the layout handles the menu
        // key itself.
        return false;
    }

    /**
     * Leaves GPS cursor mode, stops recording and navigating, stops beacon
     * reporting unless exiting, and asks the GPS to disconnect.
     */
    protected void disconnectGPS(boolean isGoingToExit) {
        // Only cursor mode 1 is reset to 0; other modes are left as they are.
        if (getMapView().getMapCursorMode() == 1) {
            getMapView().setMapCursorMode(0);
        }

        // Tells the map view first, then recording and navigation stop before the GPS disconnect
        // is requested.
        getMapView().onGPSDisconnected();

        VRRecordTrackController trackController = VRRecordTrackControllerKeeper.getInstance();
        if (trackController != null) {
            trackController.stopRecording();
        }

        VRNavigator.getInstance().stopNavigating();

        // stop reporting the buddy location
        if (!isGoingToExit) {
            VRBuddyBeaconService.setBeaconReporting(VRMapActivity.this, VRApplication.getApp().getBeaconManager(), false);
        }

        VRApplication.getApp().getGPSHolder().requestDisconnect();
    }

    protected void disconnectSensor() {
        VRSensorsHolder s = VRApplication.getSensor();
        if (s != null) {
            s.disconnect();
        }
    }

    /**
     * Refreshes the map and its state after returning from another activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 6 and 5 only redraw on success, and code 0 refreshes the visible objects.
        if (requestCode == 6) {

            if (resultCode == Activity.RESULT_OK) {
                getMapView().requestDraw(true);
            }

        } else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                getMapView().requestDraw(true);
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                updateVisibleObjects(true);
            }
        } else if (requestCode == 2) { //premium upgrade

            getMapView().recalculateDownloadGrid(); // when job started, recalculates chosen maps. Now it's done, recalculate again
            getMapView().requestDraw(true);

            //but we also still need the responsiveness...
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    getMapView().recalculateDownloadGrid();
                    getMapView().requestDraw();
                }
            }, 300);

            // Result 90001 may carry the path of a premium tile file that has just been
            // downloaded.
            if (resultCode == 90001) {
                String filepathTogo = null;
                if (data != null && data.hasExtra("extra_mapfile_fullpath")) {
                    filepathTogo = data.getExtras().getString("extra_mapfile_fullpath");
                }

                if (filepathTogo != null) {
                    downloadGridPremiumTileDownloaded(filepathTogo);

                }
            }
        } else if (requestCode == 16) {
            // RESULT_OK here means at least one tile was downloaded.
            boolean anyTilesDownloaded = resultCode == Activity.RESULT_OK;

            showMessageOnlineMapDownloadCompleted(anyTilesDownloaded);

            getMapView().recalculateDownloadGrid(); // when job started, recalculates chosen maps. Now it's done, recalculate again
            getMapView().requestDraw();

            //but we also still need the responsiveness...
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    configureDownloadSummaryText();
                    getMapView().requestDraw();
                }
            }, 300);

        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                // follow route
                VRRoute r = (VRRoute)VRParametersTempStorage.getInstance().remove(data.getLongExtra(VRFollowRouteWizardActivity.KEY_ROUTE, -1));
                VRRouteSchedule s = (VRRouteSchedule)VRParametersTempStorage.getInstance().remove(data.getLongExtra(VRFollowRouteWizardActivity.KEY_SCHEDULE, -1));
                if (r != null) {
                    startNavigating(r, true);
                    getMapView().pandAndZoomToBoundsOf(r);
                    getMapView().select(r);
                    updateWidgetVisibility();
                    VRRouteScheduleKeeper.getInstance().setPreSchedule(s);
                    VRRouteScheduleKeeper.getInstance().reCalculateCurrentScheduleIfNeccessary();
                }
            } else {
                // If the wizard did not return OK, the GPS is released unless the document still
                // needs it.
                VRGPSHolder holder = ((VRApplication) getApplicationContext()).getGPSHolder();
                if (!VRMapDocument.getDocument().isGPSNeeded()) {
                    holder.requestDisconnect();
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                // The cast assumes the selected object is still the buddy the request was started
                // for.
                watchBuddies((VRBuddy) getMapView().getSelectedObject(), false);
            }
        } else if (requestCode == 12) {
            updateVisibleObjects(true); //redraw map
        } else if (requestCode == 7) {
            // The pending buddy dialog is shown at most once.
            if (resultCode == Activity.RESULT_OK && mBuddyDialogToShowOnAdd > -1) {
                showDialogAndLockScreenOrientation(mBuddyDialogToShowOnAdd);
                mBuddyDialogToShowOnAdd = -1;
            }
        } else if (requestCode == 14151) {
            // nothing to do
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens a file in the organizer, or handles a store page or buddy beacon
     * link.
     * @param uri
     */
    private void handleExternalURI(Uri uri) {

        //File MAY be sent, in which case we try to open these too
        if (uri != null) {
            // A local file takes priority; link parsing is used only when no file path is found.
            String externalFileToOpen = getPathOfFileToImpot(uri);

            if (externalFileToOpen != null) {
                startActivity(VRIntentBuilder.getOrganizerIntent(VRMapActivity.this, externalFileToOpen));

            } else { // uri is string with proper encoded link
                final List<VRLinkParser.VRUrlResult> results = VRLinkParser.parseUrl(uri);
                if (results != null && !results.isEmpty()) {
                    // Only the first result decides how the link is handled. For buddy beacons the
                    // whole list is then used.
                    VRLinkParser.VRUrlResult result  = results.get(0);
                    if (result instanceof VRLinkParser.StorePage) {
                        VRLinkParser.StorePage storePage = (VRLinkParser.StorePage)result;
                        Intent intent = VRIntentBuilder.getInAppStoreUrlIntent(
                                VRMapActivity.this,
                                VRMapDocument.getDocument().getCountry(),
                                getMapView().getCenterPoint(), storePage.inappUrl, false);
                        startActivity(intent);
                    } else if (result instanceof VRLinkParser.BuddyBeaconToAdd) {
                        // imports the buddies one after another
                        Runnable nextBuddy = new Runnable() {
                            @Override
                            public void run() {
                                if (!results.isEmpty()) {
                                    VRLinkParser.VRUrlResult result = results.remove(0);
                                    if (result instanceof VRLinkParser.BuddyBeaconToAdd) {
                                        handleBuddyImport((VRLinkParser.BuddyBeaconToAdd)result, this);
                                    }
                                }
                            }
                        };
                        nextBuddy.run();
                    }
                }
            }
        }
    }

    /**
     * Replaces any buddy with the same name. The old PIN is reused when the link has none, and the
     * user is asked for a password if there is still none. A null username does nothing and never
     * calls nextBuddy.
     */
    private void handleBuddyImport(final VRLinkParser.BuddyBeaconToAdd buddy, final Runnable nextBuddy) {
        if (buddy.username != null) {
            VRBeaconManager beaconManager = VRApplication.getApp().getBeaconManager();
            VRBuddy current = beaconManager.getBuddyForName(buddy.username);
            if (current != null) {
                beaconManager.removeBuddy(current);
            }
            // Must follow the lookup of current, because the old buddy's PIN is the fallback.
            if (buddy.password == null && current != null) {
                buddy.password = current.getPin();
            }
            if (buddy.password != null) {
                String currentPin = null;
                if (current != null) {
                    currentPin = current.getPin();
                }
                checkBuddyPasswordAndAdd(buddy, currentPin, nextBuddy);
            } else { // no pin
                askForPasswordAndAddBuddy(buddy.username, nextBuddy);
            }
        }
    }
}
