package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRMessageViewFromBottomPopup;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.android.sensors.VRDeviceScanActivity;
import com.normetia.viewranger.android.wizard.followroute.VRFollowRouteWizardActivity;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.List;

public class VRMapActivity extends VRFragmentActivity implements VRTouchDetectorLayout.VRTouchDetectorListener,
        VRMapUIActionsListener, VRRouteSearchResultHandler, VRGPSStatusListener, VRMapView.ScaleBar,
        VRMapViewListener, VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener, VRRecordingErrorMonitor.VRRecordingErrorListener, VRBuyMapTileButtonDownloader.OnCreditsListener, VRScreenOnManager.VRScreenOnInterface {

    /**
     * Static, so the tip setting is shared by every instance of this activity.
     */
    private static boolean sCanShowTips = true;

    private VRMapLayoutView mLayout = null;
    private SensorManager mSensorManager = null;
    private VRPollForBuddyTask mBuddyTask = null;
    private String mErrorText = null;


    /**
     * Only acts while the download grid is showing. The wizard prompt is offered at most once per
     * activity. If the downloaded file maps to no known map, it falls through to the one-time
     * cheapest-tiles message.
     */
    private void downloadGridPremiumTileDownloaded(String filepath) {
        VRMapView mapView = getMapView();
        if (mapView.isDownloadGridShowing()) {
            if (mDownloadGridForWizard && !mDownloadGridPromptedToViewMap) {
                mDownloadGridPromptedToViewMap = true;
                VRApplication app = (VRApplication) getApplicationContext();
                final VRMapPart map = app.getMapController().getMapByFilename(filepath);
                if (map != null) {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.vr_downloaded))
                            .setMessage(getString(R.string.vr_follow_route_apply_downloaded_map_option))
                            .setPositiveButton(getString(R.string.vr_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Dismissal errors are swallowed so a closing window
                                        // cannot crash the click handler.
                                        dialog.dismiss();
                                    } catch (Exception e) { }
                                }
                            })
                            .setNegativeButton(R.string.vr_view_map, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) { }
                                    actionsCancelMapDownloadMode();
                                    viewOnPremiumMap(map.getCountry(), map.getScale(), map.getBounds(), false);
                                    // Zooms to a fixed 1200 by 1200 box around the map's centre,
                                    // not to the map's full bounds.
                                    final VRRectangle bounds = new VRRectangle(map.getBounds().getCenterPoint(), 1200, 1200);
                                    getMapView().panAndZoomToShow(bounds, false);
                                    // Tips are re-enabled before the timer restarts, so the timer
                                    // can show them again.
                                    sCanShowTips = true;
                                    tipTimerStart();
                                }
                            }).create().show();
                    return;
                }
            }
            // The counter is an instance field, so the message appears at most once per activity
            // instance.
            if (mDownloadGridMesageShownTimes<1) {
                mDownloadGridMesageShownTimes++;
                showMessage(getString(R.string.vr_cheapest_tiles_now), false);
            }
        }
    }

    private class RecordingErrorPopup extends VRMessageViewFromBottomPopup {

        public RecordingErrorPopup(Context context) {
            super(context);
            setText(getString(R.string.vr_fc_gps_signal_weak));
            colorsWarning();
        }
    }

    /**
     * Time in milliseconds of the last recording-error popup. 0 means none has been shown yet.
     */
    private static long sLastTrackErrorMessageShown = 0;

    @Override
    public boolean touchDetectorHideItems() {
        setTouchTimeoutExpired(true);
        updateWidgetVisibility();

        return false;
    }

    @Override
    public void touchDetectorShowItems() {
        setTouchTimeoutExpired(false);
        updateWidgetVisibility();
    }

    @Override
    public void onReportingStateChanged(boolean didItStart) {
        // Gesture shortcuts depend on reporting state, so they are rebuilt whenever it changes.
        resetGestureShortcuts();
    }

    private boolean mWatchAfterPoll = false;
    private boolean mNavigateAfterPoll = false;
    private boolean mDownloadGridForWizard = false;
    private boolean mDownloadGridPromptedToViewMap = false;
    private int mDownloadGridMesageShownTimes = 0;
    private static class TilesSelection {
        public int layerIndex = -1;
        public String layerDescr = null;
        public int gridId = -1;
    }

    @Override
    public void onRecordTrackStarted(VRTrack recordTrack) {
        // Shortcuts are rebuilt on start and stop of recording. Reset and update leave them
        // unchanged.
        resetGestureShortcuts();
    }

    @Override
    public void onRecordTrackStopped(VRTrack recordTrack) {
        resetGestureShortcuts();
    }

    @Override
    public void onRecordTrackReset(VRTrack recordTrack) {

    }

    @Override
    public void onRecordTrackUpdated(VRTrack recordTrack) {

    }

    @Override
    public void screenKeepOnReapply() {
        // Skipped until the layout exists.
        if (mLayout!=null) mLayout.setKeepScreenOn(VRScreenOnManager.getInstance().keepScreenOn());
    }

    @Override
    public void onRecordingMonitorStateChanged() {
        // The popup manager is read and changed on the UI thread, whatever thread the monitor
        // reports from.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VRRecordingErrorMonitor monitor = VRRecordingErrorMonitor.getInstance();
                boolean isErrorState = !monitor.getLastAttemptSuccessful();

                // we only allow a maximum of one popup at a time
                RecordingErrorPopup existingErrorPopup = null;
                VRPopupManager pmgr = getPopupMgr();
                if (null != pmgr) {
                    List<VRPopup> popups = pmgr.getAllVisible();
                    for (VRPopup popup : popups) {
                        if (popup instanceof RecordingErrorPopup) {
                            existingErrorPopup = (RecordingErrorPopup) popup;
                            break;
                        }
                    }
                }

                if (isErrorState) {
                    // show the error at most once an hour
                    boolean shouldShow = System.currentTimeMillis() - sLastTrackErrorMessageShown > 3600000L;
                    if (null != pmgr && null == existingErrorPopup && shouldShow) {
                        // The time is stamped only when a popup is actually shown. An error that
                        // is suppressed because a popup is already visible does not restart the
                        // hour.
                        sLastTrackErrorMessageShown = System.currentTimeMillis();
                        VRPopup popup = new RecordingErrorPopup(VRMapActivity.this);
                        pmgr.show(popup);
                    }
                } else {
                    // existingErrorPopup is only found when pmgr is non-null, so pmgr is set here.
                    // After a successful attempt the warning is taken down at once, with no hourly
                    // limit.
                    if (null != existingErrorPopup) {
                        existingErrorPopup.hide(pmgr);
                    }
                }
            }
        });
    }

    @Override
    public VRMapSearchItem getCurrentOnlineLayer() {
        int wfsMapId = getMapView().getOnlineMapLayerId();
        // An id of 0 means no online layer is active, and callers get null.
        return 0 == wfsMapId ? null : VRMapSearchController.getAvailableOnlineMap(wfsMapId);
    }

    @Override
    public void action_showMapTileLimitExceededDialog() {
        // An expired subscription takes priority over the saved-tile limit. With no online layer,
        // nothing is shown.
        VRMapSearchItem layer = getCurrentOnlineLayer();
        if (null != layer) {
            if (layer.isExpired()) {
                showMapExpiredDialog();
            } else {
                showDialogMaxSavedTilesLimitReached();
            }
        }
    }

    private void showDialogMaxSavedTilesLimitReached() {
        final VRMapSearchItem layer = getCurrentOnlineLayer();
        if (null != layer) {

            // This stays 0 when there is no selection manager or nothing is over the limit. The
            // text is then just the layer name.
            int overLimit = 0;

            VROnlineMapSelectionManager sm = VRApplication.getApp().getOnlineMapSelectionManager();
            if (null != sm) {
                overLimit = sm.getTilesOverLimitForLayer(layer);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(layer.getName()).append("\n\n");

            if (overLimit > 0) {
                String text = getString(R.string.vr_online_maps_apply_limit_max_saved_tiles_summary, String.valueOf(overLimit), layer.getName());
                sb.append(text);
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.tile_limit_dialog_layout, null);
            if (null != view) {
                final TextView txt = (TextView) view.findViewById(R.id.tile_limit_text);
                final Button btnOk = (Button) view.findViewById(R.id.tile_limit_btn_ok);
                final Button btnMaps = (Button) view.findViewById(R.id.tile_limit_btn_maps);
                final Button btnStore = (Button) view.findViewById(R.id.tile_limit_btn_store);

                //disable store button in this case
                btnStore.setVisibility(View.GONE);

                // All four views must be present, or no dialog is shown at all.
                if (null != txt && null != btnOk && null != btnStore && null != btnMaps) {
                    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                    bldr.setTitle(R.string.vr_online_maps_limit_dialog_title_max_saved_tiles).setView(view);
                    // The dialog is created before the button listeners are wired so each one can
                    // capture it and dismiss it.
                    final Dialog dialog = bldr.create();

                    txt.setText(sb.toString());

                    btnOk.setText(getString(R.string.vr_cancel));
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) { }
                        }
                    });

                    btnMaps.setText(getString(R.string.vr_online_maps_open_my_maps));
                    btnMaps.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = VRIntentBuilder.getOrganizerIntentSavedOnlineMapsOnlyForLayer(VRMapActivity.this, layer.getIntId());
                            startActivity(i);
                            try {
                                dialog.dismiss();
                            } catch (Exception e) { }
                        }
                    });

                    final String storeUpgradeUrl = layer.getTotalTilesAtMaxZoomUpgradeStorePage();
                    btnStore.setText(getString(R.string.vr_onlinemaps_info_term_plans));
                    if (null == storeUpgradeUrl) {
                        btnStore.setVisibility(View.GONE);
                    } else {
                        btnStore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = VRIntentBuilder.getInAppStoreUrlIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(), getMapView().getCenterPoint(), storeUpgradeUrl, false);
                                startActivity(i);
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) { }
                            }
                        });
                    }

                    dialog.show();
                }
            }
        }
    }

    private void showMapExpiredDialog() {
        final VRMapSearchItem layer = getCurrentOnlineLayer();
        // Without a layer there is no name to show, so a plain message replaces the dialog.
        if (null == layer) {
            showMessage(getString(R.string.vr_online_maps_subscription_expired), false);
            return;
        }

        String msg = layer.getName() + "\n\n" + getString(R.string.vr_online_maps_subscription_expired);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.tile_limit_dialog_layout, null);
        if (null != view) {
            final TextView txt = (TextView) view.findViewById(R.id.tile_limit_text);
            final Button btnOk = (Button) view.findViewById(R.id.tile_limit_btn_ok);
            final Button btnRecheck = (Button) view.findViewById(R.id.tile_limit_btn_maps);
            final Button btnStore = (Button) view.findViewById(R.id.tile_limit_btn_store);

            if (null != txt && null != btnOk && null != btnStore && null != btnRecheck) {
                AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                bldr.setTitle(R.string.vr_onlinemaps_subscription_expired_dialog_title).setView(view);
                final Dialog dialog = bldr.create();

                txt.setText(msg);

                btnOk.setText(getString(R.string.vr_ok2));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) { }
                    }
                });

                btnRecheck.setText(getString(R.string.vr_onlinemaps_subscription_expired_btn_recheck));
                btnRecheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) { }

                        showProgressDialog(getString(R.string.vr_online_maps_recheck_progress));

                        // The captured layer is a snapshot from before the refresh. The completion
                        // handler looks the layer up again by id to see its new expiry state.
                        VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
                            @Override
                            public void onAvailableMapUpdateComplete() {
                                // Both callbacks switch to the UI thread before touching dialogs
                                // or the map view.
                                VRMapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        dismissDialogAndRestoreScreenOrientation(8);

                                        int onlineLayerId = layer.getIntId();
                                        VRMapSearchItem updatedLayer = VRMapSearchController.getAvailableOnlineMap(onlineLayerId);
                                        if (null != updatedLayer &&
                                                !updatedLayer.isExpired()) {
                                            getMapView().swapToShowOnlineMap(onlineLayerId, VRApplication.getGps());

                                        } else {
                                            // If the layer is still expired or gone, the same
                                            // dialog is reopened, so the user can recheck again.
                                            showMapExpiredDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onAvailableMapUpdateFailed(final String why) {
                                VRMapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        dismissDialogAndRestoreScreenOrientation(8);
                                        // A null reason falls back to the generic error text.
                                        String s = null == why ? getString(R.string.vr_online_maps_updatelayerlist_unknown_error) : why;
                                        showMessage(s, true);
                                    }
                                });
                            }
                        });
                    }
                });

                final String storeUpgradeUrl = layer.getTotalTilesAtMaxZoomUpgradeStorePage();
                btnStore.setText(getString(R.string.vr_onlinemaps_info_term_plans));
                // With no upgrade page, the store button is hidden rather than left without an
                // action.
                if (null == storeUpgradeUrl) {
                    btnStore.setVisibility(View.GONE);
                } else {
                    btnStore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = VRIntentBuilder.getInAppStoreUrlIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(), getMapView().getCenterPoint(), storeUpgradeUrl, false);
                            startActivity(i);
                        }
                    });
                }

                dialog.show();
            }
        }
    }

    @Override
    public void action_showUpgradeMapSubscriptionDialog() {
        showDialogMaxSavedTilesLimitReached();
    }

    public static void clearMapRelatedIconCaches() {
        VRAndroidObjectDrawer.recycleBitmaps();
    }

    private void registerSensorListeners() {
        // Direction
        if (mSensorManager == null) {

            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (mSensorManager != null) {

                // SENSOR_DELAY_GAME gives frequent orientation updates for the compass.
                mSensorManager.registerListener(mAccelListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

            }
        }

    }

    private void deRegisterSensorListeners() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccelListener);
        }

        // Cleared even when nothing was registered, so the next register call starts fresh.
        mSensorManager = null;
    }

    @Override
    public void actionHUDcompassClicked() {

        enableDisableHUDsensorIfNeeded();
    }

    ////////////// Lock to GPS
    @Override
    public void actionsLockClicked() {
        VRNavigator.getInstance();

        // Toggles the lock. Only switching it on recentres the map on the last GPS fix. Switching
        // it off leaves the view where it is.
        MapLockState.getInstance().setMapLockMode(!MapLockState.getInstance().getMapLockMode());
        if (MapLockState.getInstance().isMapLocked()) {
            getMapView().setMapCursorMode(1);
            getMapView().centerOnLastGps();
        }
        updateWidgetVisibility();
    }

    /**
     * schedule dialog clicked
     */
    @Override
    public void actionsScheduleClicked() {

        VRRoute route = VRNavigator.getInstance().getNaviRoute();
        Log.d("schedule", "clicked");
        if (route != null) {

            // The GPS connection is requested before the wizard opens. Without the wizard, the
            // route is selected and navigation starts directly.
            if (VRConfigure.isRouteWizardEnabled()) {
                ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect();
                Intent intent = VRFollowRouteWizardActivity.newInstance(this, route);
                startActivityForResult(intent, 17);
            } else {

                getMapView().select(route);
                startNavigating(route, true);

            }

        }

    }

    private void openLinkInNavBar(final int targetPOID, final String link) {

        // Does nothing unless there is a link and navigation is running. The Handler binds to the
        // calling thread's looper, so the navigation view is reached on that thread after the
        // current message.
        if (link!=null && VRNavigator.getInstance().isNavigating()) {
            final Handler uiHandler = new Handler();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLayout.getDefaultView().getNavigationView().openLink(targetPOID, link);
                }
            });
        }
    }

    @Override
    public void actionsDisconnectHR() {
        VRApplication.getApp().getSensorsHolder().disconnect();
    }

    @Override
    public void actionsConnectHR(boolean showConnectionDialog) {

        // When no dialog is asked for, the previously used device is tried first. The scan screen
        // only opens if that fails. Asking for the dialog always opens the scan screen.
        if (!showConnectionDialog) {
            boolean connectionSuccessful = VRApplication.getApp().getSensorsHolder().connectPreviousDevice();
            if (connectionSuccessful) {
                //connected to the preselected device
                return;
            }
        }

        Intent intent = new Intent(this, VRDeviceScanActivity.class);
        startActivity(intent);

    }

    /**
     * Polls one buddy, or every enabled buddy when given null. The progress dialog stays up while
     * it runs, and the screen orientation is held fixed.
     */
    private class VRPollForBuddyTask extends AsyncTask<VRBuddy, Integer, String> {
        private ProgressDialog pDialog = null;
        private int oldScreenOrientation = -1;
        private VRBuddy buddy;

        @Override
        protected void onPreExecute() {
            // Saves the requested orientation so onPostExecute can restore it after the lock
            // below.
            oldScreenOrientation = getRequestedOrientation();
            final int newOrientation = getResources().getConfiguration().orientation;
            lockOrientation(newOrientation);

            // The dialog can be cancelled. Cancelling calls cancel(true), which may interrupt the
            // background update.
            pDialog = ProgressDialog.show(VRMapActivity.this, getString(R.string.vr_wait), getString(R.string.vr_watch_buddy_cancel), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    // Cancel fetching
                    cancel(true);

                }
            });
        }

        protected String doInBackground(VRBuddy... params) {
            this.buddy = params[0];
            // A null buddy refreshes all enabled buddies, otherwise only that one. A null return
            // means success, as onPostExecute reads it.
            String errorText = buddy == null ? ((VRApplication) getApplicationContext()).getBeaconManager().updateEnabledBuddiesNow() : ((VRApplication) getApplicationContext()).getBeaconManager().updateBuddyNow(params[0]);
            return errorText;
        }

        // Post Results!
        protected void onPostExecute(String errorText) {
            // The dismiss is guarded because the dialog's window may already be detached. The
            // IllegalArgumentException that follows is ignored.
            if (pDialog != null && pDialog.isShowing()) {

                try {
                    pDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    // ignore
                }

            }
            // Restored on every outcome, before any error dialog is shown.
            setRequestedOrientation(oldScreenOrientation);
            VRRectangle boundsToShow = null;
            if (errorText == null && !isCancelled()) {

                if (buddy != null) {
                    VRBuddy origBuddy = buddy;

                    // Make the object visible
                    if (origBuddy.isLocationValid()) {
                        boundsToShow = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(origBuddy);
                        getMapView().select(buddy);
                        VRMapActivity.this.objectClicked(buddy);
                    }

                } else {
                    boundsToShow = ((VRApplication) getApplicationContext()).getBeaconManager().getBoundsOfEnabledAndValid();
                }

                // Do we have a 'smallest bounds to show' rectangle? If so, move map to it.
                if (null != boundsToShow) {
                    getMapView().panAndZoomToShow(boundsToShow, false);
                    // The watch and navigate requests are one-shot. They are cleared before
                    // acting, and they only run when there was something to show.
                    if (mWatchAfterPoll) {
                        mWatchAfterPoll = false;
                        watchBuddies(buddy, true);
                    }
                    if (mNavigateAfterPoll) {
                        mNavigateAfterPoll = false;
                        startNavigating(buddy, false);
                    }
                } else {
                    // Nothing plottable is reported through the same error dialog as a failed
                    // poll.
                    mErrorText = getString(R.string.vr_watch_buddy_error_no_plottable_buddies);
                    showDialogAndLockScreenOrientation(11);
                }
            } else {
                if (errorText == null && isCancelled()) {
                    errorText = getString(R.string.vr_cancel);
                }

                // Set the error text and display it.
                mErrorText = errorText;
                showDialogAndLockScreenOrientation(11);
            }
            mBuddyTask = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mBuddyTask = null;
        }
    }

    /**
     * Because setRetainInstance(true) is set, these flags survive configuration changes such as
     * rotation. A recreated activity does not reset them.
     */
    public static class StateFragment extends Fragment {
        public boolean firstRun = true;
        public boolean autoScale = true;
        public boolean showGrid = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
