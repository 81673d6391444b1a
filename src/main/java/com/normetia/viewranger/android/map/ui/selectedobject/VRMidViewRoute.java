/*
 * Builds the option-button panel shown when a route is selected on the map, and routes each tap to
 * the popup's event listener or to app-wide helpers. The constructor adds the buttons once. After
 * that, loadInfo stores the route, fills the title, starts a background length calculation and
 * relabels the buttons. The buttons are split into a primary page (follow, center, details, share)
 * and a second page (hide, edit, waypoints), switched by the more/back button. refreshButtons sets
 * labels and icons, and showHideBtns sets visibility. All handlers share loadedRoute, so the share
 * and edit handlers rely on loadInfo having stored a route first, since they use it without a null
 * check.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.RouteFollowDialog;
import com.normetia.viewranger.ui.route_details_local.RouteShareProvider;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.SyncUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Extends VRMidViewBaseItem, which provides the mBtnsPnl container, the title view and the second
 * label that this class fills in.
 */
class VRMidViewRoute extends VRMidViewBaseItem {

    /**
     * Created once in the constructor, in the order they appear in the panel; mBtnFollow is the
     * exception and is created lazily by showFollowRouteButton.
     */
    VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
    VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
    VRPopupSelectedObjectCommon.OptionsButton mBtnSharing;
    VRPopupSelectedObjectCommon.OptionsButton mBtnEdit;
    VRPopupSelectedObjectCommon.OptionsButton mBtnMoreLess;
    VRPopupSelectedObjectCommon.OptionsButton mBtnWaypoints;
    VRPopupSelectedObjectCommon.OptionsButton mBtnHide;
    /**
     * Stays null when showFollowRouteButton returns early, so every later use of it is
     * null-checked.
     */
    VRPopupSelectedObjectCommon.OptionsButton mBtnFollow;

    /**
     * Not assigned in this class; showHideBtns shows it only on the second page and skips it while
     * null.
     */
    VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty = null;

    /**
     * Receives map actions such as panning, hiding and showing details; most handlers test it for
     * null before use.
     */
    private VRSelectedObjPopup.VRSelectedObjPopupEventListener mEventHandler = null;

    /**
     * Written only by loadInfo and null before the first call; every handler and the length thread
     * read it.
     */
    private VRRoute loadedRoute = null;
    /**
     * Non-null only when the loaded route is hidden and the listener returned a matching search
     * result. In that case, the hide button becomes a show button and center focuses the search
     * result.
     */
    private VRRouteSearchItem loadedCorrespondingSearchResult = null;

    /**
     * False means the primary page is shown and true means the second page; btnMoreClicked flips
     * it.
     */
    private boolean sBtnsMoreShown = false;

    public VRMidViewRoute(Context context, final VRSelectedObjPopup.VRSelectedObjPopupEventListener eh) {
        super(context);

        mEventHandler = eh;

        eh.internalActions.getBitmapCache();

        // loadedRoute is still null here, so isStartNavi is false and the button starts with the
        // start-route label and icon; it is created first, so it sits first in the panel.
        showFollowRouteButton();

        {   // center
            String sCenter = getResources().getString(R.string.generic_map_center);
            mBtnCenter = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sCenter);
            mBtnCenter.setImage(R.drawable.ic_dropdown_center_map);
            mBtnsPnl.addView(mBtnCenter);
            mBtnCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A matched search result takes priority and is focused; otherwise the map is
                    // fitted to the route's bounds.
                    if (mEventHandler != null)
                        if (loadedCorrespondingSearchResult != null)
                            mEventHandler.focusOnObject(loadedCorrespondingSearchResult, false);
                        else
                            mEventHandler.pandAndZoomToBoundsOf(loadedRoute);
                }
            });
        }

        {   // details
            String sDetails = getResources().getString(R.string.generic_map_details_button);
            mBtnDetails = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sDetails);
            mBtnDetails.setImage(R.drawable.ic_dropdown_details);
            mBtnsPnl.addView(mBtnDetails);
            mBtnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEventHandler != null)
                        mEventHandler.routeShowDetails(loadedRoute);
                }
            });
        }

        {   // sharing
            String sShare = getResources().getString(R.string.popupTitle_share);
            mBtnSharing = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sShare);
            mBtnSharing.setImage(R.drawable.ic_dropdown_share);
            mBtnsPnl.addView(mBtnSharing);
            mBtnSharing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Private routes get a closable alert instead of the share sheet. Public
                    // routes are shared by server id and category, which requires the hosting
                    // context to be a BaseActivity.
                    if (!loadedRoute.isPublic()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(R.string.popupTitle_share)
                                .setMessage(R.string.error_share_private_route)
                                .setCancelable(true)
                                .setNegativeButton(R.string.dialog_button_close,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                        builder.show();
                    } else {
                        RouteShareProvider shareProvider = new RouteShareProvider(getContext(), loadedRoute.getServerId(), loadedRoute.getRouteCategory());
                        ShareSheet.show((BaseActivity) getContext(), shareProvider);
                    }
                }
            });
        }

        {   // show/hide
            String sHide = getResources().getString(R.string.dialog_button_hide);
            mBtnHide = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sHide);
            mBtnHide.setImage(R.drawable.ic_dropdown_hide);
            mBtnsPnl.addView(mBtnHide);
            mBtnHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEventHandler != null) {

                        // In show mode the route is unhidden, saved and framed on the map; in hide
                        // mode it is only marked hidden through the listener. The popup is closed
                        // in both cases.
                        if (loadedCorrespondingSearchResult != null) {
                            showRouteIfHiddenAndRemoveSearchResult();

                            mEventHandler.pandAndZoomToBoundsOf(loadedRoute);
                        } else {
                            mEventHandler.setHidden(loadedRoute, true);
                        }

                        mEventHandler.hidePopup();
                    }//	of	if
                }
            });
        }

        {   // edit
            String sEdit = getResources().getString(R.string.RD_routeoption_edit);
            mBtnEdit = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sEdit);
            mBtnEdit.setImage(R.drawable.ic_dropdown_edit);
            mBtnsPnl.addView(mBtnEdit);
            mBtnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditMenu();
                }
            });
        }

        {   // waypoints
            String sEdit = getResources().getString(R.string.routes_waypoints);
            mBtnWaypoints = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sEdit);
            mBtnWaypoints.setImage(R.drawable.ic_dropdown_route_waypoints);
            mBtnsPnl.addView(mBtnWaypoints);
            mBtnWaypoints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWaypointsMenu();
                }
            });
        }

        {   // more/less
            String sEdit = getResources().getString(R.string.dialog_button_more);
            mBtnMoreLess = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), sEdit);
            mBtnMoreLess.setImage(R.drawable.ic_more_horiz_white);
            mBtnsPnl.addView(mBtnMoreLess);
            mBtnMoreLess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnMoreClicked();
                }
            });
        }

        // refreshButtons returns at once while loadedRoute is null, so at construction only
        // showHideBtns takes effect and leaves the primary page visible.
        refreshButtons();
        showHideBtns();

    }//	of	constr

    /**
     * Creates the follow button on first use and relabels it on later calls. It rebinds the click
     * listener each time with the isStartNavi value computed now, so the action follows the
     * navigation state as of the last refresh.
     */
    private void showFollowRouteButton() {
        // store flag 11 without GPS hardware: no follow button
        if (VRConfigure.getAppStoreFlag() == 11 && !GPSCheckHelper.hasGPSHardware(getContext()))
            return;

        // True only when navigation is active on the loaded route, matched by POI id. For example,
        // navigating POI 42 with route POI 42 loaded gives the stop label and icon, and route POI
        // 7 gives the start label.
        final boolean isStartNavi = NavigatorController.getInstance().isNavigating() &&
                NavigatorController.getInstance().getCurrentNaviObject() != null &&
                loadedRoute != null &&
                NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == this.loadedRoute.getPOIID();
        String startTitle = getResources().getString(isStartNavi ? R.string.navigation_route_stop_title : R.string.RD_routeoption_startRoute);
        if (mBtnFollow == null) {

            mBtnFollow = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), startTitle);
            mBtnsPnl.addView(mBtnFollow);
        }

        mBtnFollow.setText(startTitle);
        mBtnFollow.setImage(isStartNavi ? R.drawable.ic_dropdown_navigation_stop : R.drawable.ic_dropdown_navigation_start);

        mBtnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop path: after navigation stops, the runnable re-runs this method so the
                // button switches back to the start label.
                if (isStartNavi) {
                    if (mEventHandler != null) {
                        RouteFollowDialog.stopNavigating(getContext(), new VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener() {
                            @Override
                            public void statusChanged() {

                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showFollowRouteButton();
                            }
                        }, false);
                    }
                } else {
                    // show route if is hidden
                    RouteFollowDialog.showStartRouteOptions(getContext(), loadedRoute);
                    showRouteIfHiddenAndRemoveSearchResult();
                }
            }
        });
    }

    /**
     * Clears the hidden flag and persists the route only when it is hidden;
     * loadedCorrespondingSearchResult is left unchanged, so the show label stays until loadInfo
     * runs again. Requires loadedRoute to be non-null.
     */
    private void showRouteIfHiddenAndRemoveSearchResult() {
        if (loadedRoute.isHidden()) {
            loadedRoute.setHidden(false);
            RoutesPersistenceController.save(loadedRoute);
        }
    }

    void refreshButtons() {
        // Nothing to label until loadInfo has stored a route.
        if (loadedRoute == null) return;

        showFollowRouteButton();
        mBtnEdit.setText(getResources().getString(R.string.dialog_button_edit));
        mBtnEdit.setImage(R.drawable.ic_dropdown_edit);

        int hideIcon, hideStringRes;
        // With a search result the hide button reads Show with a check icon; without one it reads
        // Hide.
        if (loadedCorrespondingSearchResult != null) {
            hideIcon = R.drawable.ic_check_white_old;
            hideStringRes = R.string.dialog_button_show;
        } else {
            hideIcon = R.drawable.ic_dropdown_hide;
            hideStringRes = R.string.dialog_button_hide;
        }
        mBtnHide.setText(getResources().getString(hideStringRes));
        mBtnHide.setImage(hideIcon);

        // On the second page the toggle reads Back with a back icon; on the primary page it reads
        // More.
        mBtnMoreLess.setText(getResources().getString(isShowingMoreBtns() ? R.string.dialog_button_back : R.string.dialog_button_more));
        mBtnMoreLess.setImage(sBtnsMoreShown ? R.drawable.ic_dropdown_back : R.drawable.ic_more_horiz_white);

    }//	of	refreshButtos

    private boolean isShowingMoreBtns() {
        return sBtnsMoreShown;
    }

    /**
     * The flag must flip before refreshButtons and showHideBtns, because both read it to pick
     * labels and visibility.
     */
    private void btnMoreClicked() {
        sBtnsMoreShown = !sBtnsMoreShown;
        refreshButtons();
        showHideBtns();
    }

    /**
     * Applies the page flag: primary-page buttons are GONE on the second page and second-page
     * buttons are GONE on the primary page.
     */
    private void showHideBtns() {
        boolean isMoreBtnsShown = isShowingMoreBtns();
        if (mBtnFollow != null) {
            mBtnFollow.setVisibility(isMoreBtnsShown ? View.GONE : View.VISIBLE);
        }
        mBtnCenter.setVisibility(isMoreBtnsShown ? View.GONE : View.VISIBLE);
        mBtnDetails.setVisibility(isMoreBtnsShown ? View.GONE : View.VISIBLE);
        mBtnSharing.setVisibility(isMoreBtnsShown ? View.GONE : View.VISIBLE);

        if (mBtnEmpty != null)  //	if	present
            mBtnEmpty.setVisibility(isMoreBtnsShown ? View.VISIBLE : View.GONE);

        // Same navigation test as showFollowRouteButton, recomputed so the hide button tracks the
        // current state.
        final boolean isStartNavi = NavigatorController.getInstance().isNavigating() &&
                NavigatorController.getInstance().getCurrentNaviObject() != null &&
                loadedRoute != null &&
                NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == this.loadedRoute.getPOIID();
        // Hide is visible only on the second page and only while this route is not being
        // navigated; for example, navigating this route leaves it GONE on both pages.
        if (isStartNavi || !isMoreBtnsShown)
            mBtnHide.setVisibility(View.GONE);
        else
            mBtnHide.setVisibility(View.VISIBLE);

        mBtnEdit.setVisibility(isMoreBtnsShown ? View.VISIBLE : View.GONE);
        mBtnWaypoints.setVisibility(isMoreBtnsShown ? View.VISIBLE : View.GONE);

    }//	of	showHideBtns

    /**
     * Builds the edit menu fresh on each tap: properties, reverse and delete are always offered,
     * while extend, upload, re-upload, re-download and GPX export depend on the route's state. The
     * menu is anchored to the edit button.
     */
    private void showEditMenu() {
        VRMenu vrMenu = new VRMenu();

        // Edit
        String sLabel = getResources().getString(R.string.route_edit_properties);
        vrMenu.add(sLabel, new Runnable() {
            @Override
            public void run() {
                getContext().startActivity(VRIntentBuilder.getEditIntent(getContext(), loadedRoute, false));
            }
        });

        // Extend is offered only for visible routes, so the unhide call inside it changes nothing
        // when reached from here.
        if (!loadedRoute.isHidden()) {
            // Extend route
            sLabel = getResources().getString(R.string.routes_extend_route);
            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    if (mEventHandler != null) {
                        showRouteIfHiddenAndRemoveSearchResult();

                        mEventHandler.routeExtendRoute(loadedRoute);
                        mEventHandler.hidePopup();
                    }
                }
            });
        }

        // Reverse
        sLabel = getResources().getString(R.string.RD_routeoption_reverse);
        vrMenu.add(sLabel, new Runnable() {
            @Override
            public void run() {
                // Unhides, then reverses the route while a progress dialog is shown; the hosting
                // context must be an Activity.
                MaterialProgressDialog.runAndShow((Activity) getContext(), new Runnable() {
                    @Override
                    public void run() {
                        showRouteIfHiddenAndRemoveSearchResult();

                        VRObjectEditor.reverseRoute(loadedRoute);
                    }
                }, null, null);
            }
        });

        // Delete
        sLabel = getResources().getString(R.string.RD_routeoption_delete);
        vrMenu.add(sLabel, new Runnable() {
            @Override
            public void run() {
                DeleteBaseObjectDialog.show(getContext(), loadedRoute);
            }
        });

        // Upload
        if (VRObjectEditor.canUpload(loadedRoute)) {
            // Upload and re-upload both call SyncUtils.upload and are shown only when canUpload or
            // canReUpload allow it for this route.
            sLabel = getResources().getString(R.string.routes_upload);
            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    // Passes the upload through FeatureNeedsLoginDialog.showOrRun, which either
                    // runs it or shows the login dialog.
                    FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            SyncUtils.upload((Activity) getContext(), loadedRoute);
                        }
                    }, null, true);
                }
            });
        }

        // re-upload
        if (VRObjectEditor.canReUpload(loadedRoute)) {
            sLabel = getResources().getString(R.string.routes_options_uploadAgain);
            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            SyncUtils.upload((Activity) getContext(), loadedRoute);
                        }
                    }, null, true);
                }
            });
        }

        // re-download
        if (VRObjectEditor.canReDownload(loadedRoute)) {
            // Shown only when canReDownload allows it; it is gated by the same login dialog as
            // upload.
            sLabel = getResources().getString(R.string.routes_options_downloadAgain);
            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    FeatureNeedsLoginDialog.showOrRun(getContext(), 0, new Runnable() {
                        @Override
                        public void run() {
                            SyncUtils.downloadAgain((Activity) getContext(), loadedRoute);
                        }
                    }, null, true);
                }
            });
        }

        // GPX export is offered only when canExportObject allows it, and is passed to the
        // listener.
        if (VRObjectEditor.canExportObject(loadedRoute, false)) {
            sLabel = getResources().getString(R.string.RD_routeoption_exportGPX);
            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    if (mEventHandler != null)
                        mEventHandler.exportToGPX(loadedRoute);
                }
            });
        }

        vrMenu.show(getContext(), mBtnEdit);

    }//	of	showEditMenu

    /**
     * Builds one menu entry per route waypoint, labelled by its index. Each entry zooms to the
     * route and selects that waypoint.
     */
    private void showWaypointsMenu() {
        VRMenu vrMenu = new VRMenu();
        if (loadedRoute == null) return;

        Vector<VRUserMarkerPoint> array = loadedRoute.getRouteArrayBlocking();

        // A null waypoint array means no menu is shown at all.
        if (array == null) return;

        String sLabel = null;
        List<VRUserMarkerPoint> listCopy = new ArrayList<>();
        // Labels and positions are taken from this copy, so the menu indexes match the waypoints
        // as they were when the menu opened.
        listCopy.addAll(array);

        for (int i = 0; i < listCopy.size(); i++) {
            VRUserMarkerPoint vrump = listCopy.get(i);
            // A final copy of the loop index is needed for the anonymous Runnable to capture it.
            final int position = i;
            sLabel = VRPopupSelectedObjectCommon.getWaypointDesciption(getContext(), vrump, i);

            vrMenu.add(sLabel, new Runnable() {
                @Override
                public void run() {
                    zoomToRouteAndSelectWaypointWithPosition(position);
                }
            });
        }//	for

        vrMenu.show(getContext(), mBtnWaypoints);

    }//	of	showWaypointsMenu

    /**
     * Silently does nothing if the listener or the route is missing; otherwise it unhides the
     * route before asking the map to zoom and select.
     */
    private void zoomToRouteAndSelectWaypointWithPosition(int position) {
        if (mEventHandler != null && loadedRoute != null) {
            showRouteIfHiddenAndRemoveSearchResult();

            mEventHandler.routeZoomAndSelectWaypoint(loadedRoute, position);
        }
    }

    /**
     * Bound to the thread that constructs this view, so posted updates run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Computes the formatted route length off the calling thread and posts it back through
     * mHandler to the second label.
     */
    private class ThreadCalculateLongInfo extends Thread {
        VRRoute mRoute = null;

        public ThreadCalculateLongInfo(VRRoute route) {
            mRoute = route;
        }

        @Override
        public void run() {
            final String sLabel = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(),
                    mRoute.getStats().getLengthBlocking(), UserSettings.getInstance().getLengthType(),
                    true);
            // - Post back

            Runnable update = new Runnable() {
                @Override
                public void run() {
                    // Drops the result if another route has been loaded since this thread started,
                    // so an older, slower thread cannot overwrite the newer route's length.
                    if (loadedRoute == mRoute)
                        getSecondLabel().setValue(sLabel);
                }
            };
            // Posting through the handler moves the label update back to the view's thread instead
            // of touching the view from this worker.
            mHandler.postDelayed(update, 1);
        }
    }//	of	class ThreadCalculateLongInfo

    @Override
    public void loadInfo(VRBaseObject obj, int flags) {
        // Any object that is not a VRRoute is ignored and leaves the previous state in place.
        if (!(obj instanceof VRRoute))
            return;

        VRRoute route = (VRRoute) obj;
        loadedRoute = route;

        // Only hidden routes are matched to a search result; visible routes clear it, which
        // returns the hide button to hide mode.
        if (route.isHidden()) {
            loadedCorrespondingSearchResult = mEventHandler.getSearchResultOfLocalRoute(route);
        } else {
            loadedCorrespondingSearchResult = null;
        }


        /// - Title
        String sTitle = route.getName();
        getTitle().setText(sTitle);

        // - Description
        getSecondLabel().setValue(null);

        // A new thread starts on every call, and earlier threads may still be running; the
        // identity check in the posted update discards their results.
        ThreadCalculateLongInfo thr = new ThreadCalculateLongInfo(loadedRoute);
        thr.start();

        // - Refresh buttons
        refreshButtons();
    }//	of	loadInfo

}//	of	VRMidViewRoute
