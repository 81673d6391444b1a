/*
 * Handles the end of navigating a route, either stopping navigation at once or first offering a
 * dialog to rate the route. The dialog is shown only when the device is online, a user is logged
 * in, a track is being recorded, the route loads with a server id, and the track reports the same
 * route server id. Each negative outcome along that chain falls back to stopNavigating. Tapping
 * yes in the dialog stops navigation and then sends the rating, after which the route is fetched
 * again from the network.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.views.StarsView;
import com.normetia.viewranger.utils.MiscUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FinishRouteDialog {

    /**
     * Must be an Activity for show, which casts it to reach the layout inflater.
     */
    private Context mContext;

    public FinishRouteDialog(Context context) {
        mContext = context;
    }

    public void show(final int routePoiId, final String routeServerId) {
        View editTextHolder = ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_end_route, null);
        final StarsView starsView = (StarsView) editTextHolder.findViewById(R.id.starsView);

        // Only the positive button has a handler; keep recording just dismisses the dialog, so
        // navigation goes on.
        new MaterialDialog.Builder(mContext)
                .title(R.string.end_route_q)
                .customView(editTextHolder, false)
                .positiveText(R.string.yes)
                .negativeText(R.string.keep_recording_track)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        stopNavigating();
                        // The rating is read from the stars view when yes is tapped and handed to
                        // rateRoute, which checks again whether it may be sent.
                        rateRoute(routeServerId, starsView.getRating());
                    }
                })
                .show();
    }

    /**
     * Asks for a rating only when the recorded track belongs to the finished route;
     * otherwise stops navigating right away.
     */
    public void showOrJustDoIt(final int routePoiId) {
        // Rating needs the network and a logged-in user, so without either there is nothing to ask
        // and navigation stops straight away.
        if (MiscUtils.isNetworkConnected() && VRMapDocument.getDocument().getUserLoggedIn()) {
            final VRTrack track = VRRecordTrackControllerKeeper.getRecordTrack();
            if (track != null) {
                // Results are moved to the main thread because show builds and displays a dialog,
                // which Android allows only on the UI thread.
                RoutesPersistenceController.loadRoute(routePoiId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<VRRoute>() {
                            @Override
                            public void call(final VRRoute route) {
                                // A route that fails to load or has no server id has nothing to
                                // rate, so navigation simply stops.
                                if (route == null) {
                                    stopNavigating();
                                } else if (route.getRouteId() == null) {
                                    stopNavigating();
                                } else {
                                    // The track's route server id is obtained asynchronously and
                                    // also delivered on the main thread for the same reason.
                                    track.getRouteServerId(false)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<String>() {
                                                @Override
                                                public void call(String routeServerId) {
                                                    // Example: a track reporting "abc" and a route whose
                                                    // id is "abc" open the dialog; a null or different
                                                    // id stops navigation.
                                                    if (routeServerId != null && routeServerId.equals(route.getRouteId())) {
                                                        show(routePoiId, route.getRouteId());
                                                    } else {
                                                        stopNavigating();
                                                    }
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    // A failure while looking up the track's route id is
                                                    // handled like a mismatch.
                                                    stopNavigating();
                                                }
                                            });
                                }
                            }
                        });
            } else {
                stopNavigating();
            }
        } else {
            stopNavigating();
        }
    }

    /**
     * Single place where this class ends navigation, used by every branch that skips or follows
     * the dialog.
     */
    private void stopNavigating() {
        VRNavigator.getInstance().stopNavigating();
    }

    private void rateRoute(final String routeId, Float rate) {
        // Rate is checked for null before it is unboxed; zero or negative means no stars were
        // picked, so no request is made. intValue truncates, e.g. 4.0 is sent as 4.
        if (routeId != null && MiscUtils.isNetworkConnected() && VRMapDocument.getDocument().getUserLoggedIn() && rate != null && rate > 0) {
            RoutesService.getService().rate(routeId, rate.intValue())
                    .subscribe(new Action1<CreatedRouteReview>() {
                        @Override
                        public void call(CreatedRouteReview review) {
                            // reload the route from the network after rating it
                            RoutesService.getService()
                                    .getMyRoute(routeId, CacheService.CacheMode.NETWORK_ONLY)
                                    .subscribe(new Action1<RouteInfo>() {
                                        @Override
                                        public void call(RouteInfo routeInfo) {

                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {

                                        }
                                    });
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });
        }
    }
}
