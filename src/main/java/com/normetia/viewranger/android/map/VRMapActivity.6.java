package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.normetia.util.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRTipsShown;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.controls.tip.VRTipNaviStep1;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.map.ui.menu.VRMapMainMenu;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.map.VROnlineMapSelection;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.Vector;

/**
 * Map screen activity. It routes back presses, route search results, dialog creation, scale bar
 * updates and the start of navigation through the map view and its layout.
 */
public class VRMapActivity extends VRFragmentActivity implements VRTouchDetectorLayout.VRTouchDetectorListener,
        VRMapUIActionsListener, VRRouteSearchResultHandler, VRGPSStatusListener, VRMapView.ScaleBar,
        VRMapViewListener, VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener,
        VRRecordingErrorMonitor.VRRecordingErrorListener,
        VRBuyMapTileButtonDownloader.OnCreditsListener, VRScreenOnManager.VRScreenOnInterface {

    private boolean mDownloadOnGridSelect = false;
    private String mOnlineMapSelectionSaveName = null;

    private String mErrorText = null;

    private VRMapLayoutView mLayout = null;

    @Override
    public void onBackPressed() {
        // The layout gets the first chance to consume Back. Each later branch handles at most one
        // step per press, so several presses may be needed before the exit logic is reached.
        if (mLayout == null || !mLayout.consumeBackButtonClick()) {
            final VRPopupManager pm = getPopupMgr();
            if (pm != null && pm.isAnyVisible()) {
                pm.notifyAllToHide(false);

                // The widgets are refreshed right after the popups are hidden, with the touch
                // timeout forced to expired.
                setTouchTimeoutExpired(true);
                updateWidgetVisibility();
            } else if (getMapView().isDownloadGridShowing()) {
                actionsCancelMapDownloadMode();
            } else if (mLayout.getDefaultView().closeNavigationIfOpened()) {
                // Do nothing
            } else if (getMapView().getMapCursorMode() == 6
                    || getMapView().getMapCursorMode() == 5) {
                getMapView().setMapCursorMode(0);
                updateVisibleObjects(true);
                mLayout.getDefaultView().setSelectionText(getMapView().getSelectionText());
            } else {
                final VRSensorsHolder sensorController = VRApplication.getSensor();
                // With no location service running and no connected sensor, nothing is left
                // running in the background, so the app exits without asking.
                if (!VRLocationDrivenService.isRunning() && (sensorController == null || !sensorController.isConnected())) {
                    exitApp();
                } else {
                    // Each active background job appends one bullet line to the confirmation text.
                    // Exit is confirmed once if any job is active.
                    boolean askForExit = false;
                    String reason = "";
                    boolean buddy = false;
                    final VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
                    if (rc != null && rc.isRecording()) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_recording_stop);
                    }

                    if (VRNavigator.getInstance().getNaviObject() != null) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_navigation_stop);
                    }
                    if (((VRApplication) getApplicationContext()).getBeaconManager().isReportingPosition()) {
                        askForExit = true;
                        buddy = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_stop_share);
                    }

                    // A recording flag on the document forces the prompt but adds no bullet. If
                    // only this is set, the prompt shows just the generic exit text.
                    if (VRMapDocument.getDocument().getRecordingTrack()) askForExit = true;
                    if (VRMapDocument.getDocument().getBuddyBeaconActive()) {
                        askForExit = true;
                        // The buddy flag stops the share bullet from being listed twice when the
                        // beacon manager and the document both report sharing.
                        if (!buddy) {
                            reason += "\n\u2022 " + getString(R.string.please_confirm_stop_share);
                        }
                    }

                    if (sensorController != null && sensorController.isConnected()) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_sensor_disconnection);
                    }

                    if (askForExit) {
                        promptOkCancel(getString(R.string.exit_title), getString(R.string.please_confirm_exit) + reason,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp();
                                    }
                                });
                    } else {
                        exitApp();
                    }
                }
            }
        }
    }

    @Override
    public void routeDetailSearchComplete(VRRouteSearchItem route) {
        // A detail result for an object that is no longer selected is ignored, and the search
        // progress dialog is left as it is.
        if (route == getMapView().getSelectedObject()) {
            dismissDialogAndRestoreScreenOrientation(7);
            viewObjectDetails(route, getMapView().getCenterPoint());
        }
    }

    @Override
    public void routeSearchComplete(final Vector<VRRouteSearchItem> results) {

        dismissDialogAndRestoreScreenOrientation(7);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (results != null && results.size() > 0) {
                    VRRectangle mapsBounds = getMapView().getVisibleArea();
                    VRIntegerPoint mapCenter = mapsBounds.getCenterPoint();
                    // Only the inner part of the view, scaled by 0.8 on each axis, counts as
                    // visible. For a 1000 x 1000 area that is 800 x 800, so results near the edge
                    // still count as off screen.
                    mapsBounds = mapsBounds.multiply(0.8f, 0.8f);

                    // The first result seeds the closest candidate. The loop stops at the first
                    // visible result, so closestResult matters only when none is visible.
                    VRRouteSearchItem closestResult = results.get(0);
                    double closestDistance = mapCenter.distance(closestResult.getCenterPoint());
                    boolean anyVisible = false;

                    for (VRRouteSearchItem route : results) {
                        if (mapsBounds.containsPoint(route.getCenterPoint())) {
                            anyVisible = true;
                            break;
                        } else {
                            double distance = mapCenter.distance(route.getCenterPoint());
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestResult = route;
                            }
                        }
                    }

                    if (!anyVisible) {
                        // Grow the visible area until the closest result would be shown
                        VRRectangle boundsToShow = getMapView().getVisibleArea();
                        boolean zoomOut = false;
                        // The area grows by 5% per step, for at most 200 steps (1.05^200 is about
                        // 17,000 times the size). Each step uses the same 0.8 inner test as above.
                        // If the point is never inside, no zoom happens.
                        for (int i = 0; i < 200; i++) {
                            VRRectangle toCheck = new VRRectangle(boundsToShow);
                            toCheck = toCheck.multiply(0.8, 0.8);
                            if (toCheck.containsPoint(closestResult.getCenterPoint())) {
                                zoomOut = true;
                                break;
                            } else {
                                boundsToShow = boundsToShow.multiply(1.05, 1.05);
                            }
                        }
                        if (zoomOut) {

                            // Without a coordinate convertor the default of 500000 m fails the
                            // check below, so the map does not zoom.
                            double distance = 500000; /*m*/
                            VRCoordConvertor cc = VRCoordConvertor.getConvertor();
                            if (cc != null) {
                                distance = cc.distanceBetweenPointsMetres(boundsToShow.getTopLeft(), boundsToShow.getBottomRight());
                            }
                            // The map zooms out only if the diagonal of the grown area is under
                            // 500 km. Results farther away leave the view unchanged.
                            if (distance < 500000) {
                                zoomOut = true;
                            } else {
                                zoomOut = false;
                            }
                        }
                        if (zoomOut) {
                            getMapView().panAndZoomToShow(boundsToShow, true);
                            getMapView().requestDraw();
                        }
                    }
                }
                String routesFound;
                if (results != null && results.size() > 0) {
                    // replaceFirst treats "%N" as a regex and the count as the replacement. A
                    // decimal count has no '$' or '\', so it is inserted literally.
                    routesFound = getString(R.string.routes_found_N).replaceFirst("%N", Integer.toString(results.size()));
                } else {
                    routesFound = getString(R.string.no_routes_found);
                }
                getMapView().requestDraw();
                Toast.makeText(VRMapActivity.this, routesFound, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Search progress. Cancelling it, including by a touch outside, cancels the last route
        // search request.
        if (id == 7) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setTitle(R.string.searching);
            progressDialog.setMessage(getString(R.string.please_wait_));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VRRouteSearchController.shared().cancelLastRequest();
                }
            });
        } else if (id == 8) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setTitle(R.string.download_more);
            progressDialog.setMessage(getString(R.string.checking_for_maps_));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VRMapSearchController.cancelUpdate();
                }
            });
        } else if (id == 10) {
            // Not cancelable, so only one of the three buttons can close this dialog. Each
            // dismisses it before starting its activity.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.get_a_map)
                    .setMessage(R.string.no_downloaded_map)
                    .setPositiveButton(R.string.browse_maps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = VRIntentBuilder.getOrganizerIntent(VRMapActivity.this, 1, VRMapDocument.getDocument().getCountry(),
                                    getMapView().getCenterPoint(), null, null);
                            dismissDialogAndRestoreScreenOrientation(10);
                            startActivity(intent);
                        }
                    }).setNeutralButton(R.string.download_more, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = VRIntentBuilder.getInAppStoreIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(),
                                    getMapView().getCenterPoint(), false, false, false);
                            dismissDialogAndRestoreScreenOrientation(10);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogAndRestoreScreenOrientation(10);
                        }
                    }).setCancelable(false).create();
        } else if (id == 9) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download_choose_map);
            // The layer list is taken at the cursor point when the dialog is built. Covered areas
            // are included only when the grid download is not pending.
            final Vector<VRMapSearchItem> mapLayers = getMapLayers(getMapView().getCursorPoint(), mDownloadOnGridSelect ? false : true);
            if (mapLayers != null && mapLayers.size() > 0) {
                String[] layerNames = new String[mapLayers.size()];
                for (int i = 0; i < layerNames.length; i++) {
                    final VRMapSearchItem layerItem = mapLayers.elementAt(i);
                    // The name and description are joined with no separator. With no description
                    // the scale is shown instead, e.g. scale 50000 gives "1:50000".
                    layerNames[i] = layerItem.getName() + (layerItem.getDesc() != null ? layerItem.getDesc() : ("1:" + layerItem.getScale()));
                }
                builder.setItems(layerNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        VRMapSearchController.setDownloadGridScale(mapLayers.elementAt(item));
                        enterMapDownloadMode();
                        dismissDialogAndRestoreScreenOrientation(9);
                        removeDialog(9);
                        // The flag is cleared before the download starts, so a later layer choice
                        // does not start another download by itself.
                        if (mDownloadOnGridSelect) {
                            mDownloadOnGridSelect = false;
                            startMapDownload();
                        }
                    }
                });
            } else {
                builder.setMessage(R.string.no_more_maps);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling drops any pending download-on-select, so a later pick only enters
                    // download mode.
                    mDownloadOnGridSelect = false;
                    dismissDialogAndRestoreScreenOrientation(9);
                    removeDialog(9);
                }
            });
            AlertDialog alert = builder.create();
            dialog = alert;
        } else if (id == 11) {
            // The message is read when the dialog is built. Removing dialog 11 on close makes the
            // next error show the current mErrorText.
            String message = mErrorText != null ? mErrorText : getString(R.string.error_occurred);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogAndRestoreScreenOrientation(11);
                            removeDialog(11);
                        }
                    }).create();
        } else if (id == 12
                || id == 13
                || id == 14) {
            dialog = createBuddyListDialog(id);
        } else if (id == 15) {
            dialog = buildRouteFromTrackDialog(id);
        } else if (id == 16) {
            dialog = buildOnlineSelectionSaveDialog();
        } else if (id == 17) {
            // Id 17 yields no dialog.
            dialog = null;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void showMessageOnlineMapDownloadCompleted(boolean completed) {
        // The saved selection name is used for one message only and cleared afterwards. With no
        // name, only the status line is shown.
        StringBuffer message = new StringBuffer();
        if (mOnlineMapSelectionSaveName != null) {
            message.append(mOnlineMapSelectionSaveName);
            message.append("\n");
        }
        if (completed) {
            message.append(getString(R.string.selection_saved));
        } else {
            message.append(getString(R.string.failed_to_save_selection));
        }
        mOnlineMapSelectionSaveName = null;
        // The second argument is the inverse of completed.
        showMessage(message.toString(), !completed);
    }

    /**
     * Builds the "Enter name for online map selection" dialog
     */
    public Dialog buildOnlineSelectionSaveDialog() {
        final EditText selectionName;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(this);
        label.setText(R.string.enter_download_selection_name);
        linearLayout.addView(label, params);
        selectionName = new EditText(this);
        selectionName.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // Prefilled with the map view's default name and fully selected on focus, so typing
        // replaces it.
        selectionName.setText(getMapView().getDefaultOnlineSelectionName());
        selectionName.setSelectAllOnFocus(true);
        linearLayout.addView(selectionName, params);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);

        final Dialog dialog =
                new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.selection)
                        .setView(scrollView)
                        .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The name is stored in the field before the thread starts. The
                                // thread and showMessageOnlineMapDownloadCompleted read it from
                                // there.
                                mOnlineMapSelectionSaveName = selectionName.getText().toString();

                                // The save runs off the UI thread. The download activity is
                                // started back on the UI thread with request code 16.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        final VROnlineMapSelection selection = getMapView()
                                                .saveCurrentOnlineMapSelection(mOnlineMapSelectionSaveName);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = VRIntentBuilder.getWebMapDownloadIntent(getApplicationContext(),
                                                        ((VRApplication) getApplicationContext()).getOnlineMapSelectionManager()
                                                                .getOnlineMapSelectionIndex(selection));
                                                startActivityForResult(intent, 16);
                                            }
                                        });
                                    }
                                };
                                thread.start();
                                // Removed at once, so the next show rebuilds the dialog with a
                                // fresh default name.
                                removeDialog(16);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Errors from dismiss are ignored, so removeDialog(16) still runs.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    // Ignore errors while dismissing
                                }
                                removeDialog(16);
                            }
                        })
                        .create();

        return dialog;
    }

    /**
     * Returns null only if the lookup fails again after the cached map list is loaded. The load
     * callbacks are left empty because the lookup is simply retried right after.
     */
    private Vector<VRMapSearchItem> getMapLayers(VRIntegerPoint pt, boolean includeCoveredAreas) {
        Vector<VRMapSearchItem> res = _getMapLayers(pt, includeCoveredAreas);
        if (res == null) {
            VRMapSearchController.loadCachedMapList(new VRMapSearchResultHandler() {

                @Override
                public void onAvailableMapUpdateFailed(String message) {

                }

                @Override
                public void onAvailableMapUpdateComplete() {

                }
            });
            res = _getMapLayers(pt, includeCoveredAreas);
        }
        return res;
    }

    private Vector<VRMapSearchItem> _getMapLayers(VRIntegerPoint pt, boolean includeCoveredAreas) {
        return VRMapSearchController.getAvailableLayersWithDownloadGrid(VRMapDocument.getDocument().getCountry(),
                pt, true, null, includeCoveredAreas, ((VRApplication) getApplicationContext()).getMapController());
    }

    @Override
    public void onRouteDetailSearchFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The search progress dialog is closed before the failure alert. A null message
                // falls back to the generic connection text.
                dismissDialogAndRestoreScreenOrientation(7);

                new AlertDialog.Builder(VRMapActivity.this).setTitle(R.string.route_details_failed)
                        .setMessage(message != null ? message : getString(R.string.unable_to_connect))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onRouteSearchFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same handling as the detail failure. This alert is built fresh each time and not
                // cached by id.
                dismissDialogAndRestoreScreenOrientation(7);

                new AlertDialog.Builder(VRMapActivity.this).setTitle(R.string.route_search_failed)
                        .setMessage(message != null ? message : getString(R.string.unable_to_connect))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onMapStateChanged(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout may not exist yet. The widget refresh below runs either way.
                if (mLayout != null) mLayout.getDefaultView().setStatusText(message);
                updateWidgetVisibility();
            }
        });
    }

    @Override
    public void recalculateBarLength(double scaleFactor, double pixelsAtCentre) {
        if (mLayout != null) {
            mLayout.getDefaultView().recalculateScaleBarLength(scaleFactor, pixelsAtCentre);
        }
        // Visible objects are refreshed on every scale change, even when the layout is missing.
        updateVisibleObjects(false);
    }

    /**
     * Starts navigating to an object, or along its route. It does nothing for a null target or
     * when the location service is not running.
     */
    private void startNavigating(VRBaseObject naviTo, boolean along) {
        if (naviTo == null || !VRLocationDrivenService.isRunning()) {
            return;
        }

        // The navigation tip (id 8) is shown only once, and only for routes or navigate-along.
        final boolean tip = (naviTo instanceof VRRoute || along) && mLayout != null
                && !VRTipsShown.shared().hasBeenShown(8);

        if (tip) {
            // Prompts stay disabled until the tip is closed, then are re-enabled in onTipClosed.
            setPromptsEnabled(false);
        }

        connectGPS(true, true);
        VRMapView mapview = getMapView();
        VRNavigator nav = VRNavigator.getInstance();
        VRRoute route = VRObjectEditor.getRoute(naviTo);
        if (nav != null && mapview != null) {
            // Navigate-along falls back to plain navigate-to when the object yields no route.
            if (along && route != null) {
                nav.navigateAlong(route);
            } else {
                nav.navigateTo(naviTo);
            }
            // The route is recalculated once from the current map centre so the navigation widgets
            // have data before the next draw.
            nav.recalculateInternal(mapview.getCenterPoint(), false, true);
            nav.notifyRecalculateListeners();
            updateWidgetVisibility();
            mapview.requestDraw();
        }

        if (tip) {
            // The tip is marked shown before it is displayed, so it is not offered again even if
            // it is never closed.
            VRTipsShown.shared().saveAsShown(8);
            final View gap = mLayout.getDefaultView().getNavigationViewGap();
            final Runnable onTipClosed = new Runnable() {
                @Override
                public void run() {
                    showNavMenuAndTipForShare();
                    setPromptsEnabled(true);
                }
            };
            new VRTipNaviStep1(this, gap, onTipClosed, null);
        }

        // A locked map is put into cursor mode 1 and centred on the last GPS fix, so the map
        // follows the position.
        if (MapLockState.getInstance().isMapLocked() && getMapView() != null) {
            getMapView().setMapCursorMode(1);
            getMapView().centerOnLastGps();
        }
    }

    /**
     * Called when the navigation tip closes. It hides any open popups, then opens the main menu on
     * its navigation page with the share tip.
     */
    private void showNavMenuAndTipForShare() {
        final VRPopupManager pm = getPopupMgr();
        if (pm != null) {
            pm.notifyAllToHide(true);
            pm.show(new VRMapMainMenu(this, pm, this,
                    VRMapMainMenu.MapMenuJumpTo.Navigation, VRMapMainMenu.ExtraAction.ShowShareTip));
        }
    }

}
