/*
 * Walks the user from choosing a route to following it, and also handles stopping.
 * showStartRouteOptions checks GPS and whether another route is already being followed.
 * needDirectionsToRoute then measures how far the user is from the route's first waypoint. If that
 * distance is over 200, show offers outside directions. Otherwise askActivityTypeOrStartRoute may
 * ask for a track category, and startRoute then opens the main map aimed at the route.
 * stopNavigating goes the other way: it asks whether to stop only navigation or also track
 * recording. The class keeps no state of its own; it reads and changes the NavigatorController,
 * VRRecordTrackControllerKeeper and UserSettings singletons.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCategorySelectionActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class RouteFollowDialog {
    /**
     * Returns at once on a null route or context. Everything else runs inside the Runnable given
     * to FeatureNeedsGPSDialog.showDialogForGPSBackground, so it happens only when that helper
     * calls it.
     */
    public static void showStartRouteOptions(final Context context, final VRRoute route) {
        if (route == null) {
            return;
        }

        if (context == null) {
            return;
        }

        FeatureNeedsGPSDialog.showDialogForGPSBackground(context, new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                // The Runnable can run after the GPS prompt, so a finishing Activity gets no
                // toast, dialog or new screen.
                if (context instanceof Activity) {
                    if (((Activity) context).isFinishing()) {
                        return;
                    }
                }

                // This is true only when a different VRRoute, compared by POI ID, is being
                // followed. Following a non-route object, or this same route, does not block and
                // goes on to the distance check.
                boolean alreadyNavigatingAnotherRoute =
                       NavigatorController.getInstance().isNavigating()
                       && NavigatorController.getInstance().getCurrentNaviObject() != null
                       && NavigatorController.getInstance().getCurrentNaviObject() instanceof VRRoute
                       && NavigatorController.getInstance().getCurrentNaviObject().getPOIID() != route.getPOIID();
                // The user must stop the current route first, so the toast explains this and the
                // flow ends here.
                if (alreadyNavigatingAnotherRoute) {
                    Toast.makeText(context, R.string.Trip_Stop_Following_Current_to_Start_New,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                needDirectionsToRoute(context, route);
            }
        });
    }

    private static void needDirectionsToRoute(final Context context, final VRRoute route) {
        // With no known position there is nothing to measure from, so the route starts without the
        // distance check.
        VRCoordinate userPosIn = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinateOrMapPos(-1);
        if (userPosIn == null || route == null) {
            askActivityTypeOrStartRoute(context, route);
            return;
        }
        // Check distance
        final VRCoordinate userPos = userPosIn;
        // Loads waypoint 0 asynchronously, then gets the length along the route from the user to
        // that waypoint. The second function pairs that length with the waypoint's coordinate, so
        // the subscriber receives (distance, coordinate).
        route.getWaypointAsync(0).flatMap(new Func1<VRUserMarkerPoint, Observable<Double>>() {
            @Override
            public Observable<Double> call(VRUserMarkerPoint firstWaypoint) {
                if (firstWaypoint == null) {
                    // A missing first waypoint gives a null distance, and the subscriber treats
                    // that as close enough to start directly.
                    return Observable.just(null);
                }
                return route.getStats().getLengthFromPositionToWaypointAlongRoute(userPos, firstWaypoint, true);
            }
        }, new Func2<VRUserMarkerPoint, Double, Pair<Double, VRCoordinate>>() {
            @Override
            public Pair<Double, VRCoordinate> call(VRUserMarkerPoint firstWaypoint, Double distance) {
                return new Pair<Double, VRCoordinate>(distance, firstWaypoint == null ? null : firstWaypoint.getCoordinate());
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Pair<Double, VRCoordinate>>() {
            @Override
            public void call(Pair<Double, VRCoordinate> distance) {
                // The subscriber runs on the main thread, since it may show a dialog or start an
                // Activity.
                if (context == null || distance == null) {
                    return;
                }
                // Example: a length of 150 or -150 starts the route at once. A length of 350 with
                // a known waypoint coordinate opens the too-far dialog for that coordinate. A null
                // length or a null coordinate also starts the route at once.
                if (distance.first == null || Math.abs(distance.first) <= 200 ||
                    distance.second == null) {
                    askActivityTypeOrStartRoute(context, route);
                    return;
                }
                show(context, distance.second, route);
                return;
            }
        });
    }

    /**
     * Three-button prompt for a user far from the route's start. Positive opens outside
     * turn-by-turn directions to clickedCoord. Negative starts the route from where the user is,
     * through the category step. Neutral only closes. Nothing is shown if clickedCoord or context
     * is null.
     */
    public static void show(final Context context, final VRCoordinate clickedCoord, final VRRoute route) {
        if (clickedCoord == null || context == null) {
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(R.string.RD_routeTooFarAway_alert_description)
               .title(R.string.Map_StartPopup_FollowTitle)
               .positiveText(R.string.RD_routeTooFarAway_alert_openInAppleMaps)
               .negativeText(R.string.RD_routeTooFarAway_alert_startFromHere)
               .neutralText(R.string.dialog_button_cancel)
               .cancelable(true)
               .onPositive(new MaterialDialog.SingleButtonCallback() {
                   @Override
                   public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                       openGoogleMapsIntent(context, clickedCoord);
                       dialog.dismiss();
                   }
               })
               .onNeutral(new MaterialDialog.SingleButtonCallback() {
                   @Override
                   public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                       dialog.dismiss();
                   }
               })
               .onNegative(new MaterialDialog.SingleButtonCallback() {
                   @Override
                   public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                       askActivityTypeOrStartRoute(context, route);
                       dialog.dismiss();
                   }
               })
               .show();
    }

    /**
     * Builds the URI from latitude and longitude; for example, 51.5 and -0.12 give
     * google.navigation:q=51.5,-0.12. The intent is limited to the Google Maps package, so no
     * other app is offered.
     */
    private static void openGoogleMapsIntent(Context context, VRCoordinate clickedCoord) {
        if (context == null) {
            return;
        }

        String uri = "google.navigation:q=" + clickedCoord.getLatitude() + "," + clickedCoord.getLongitude();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        mapIntent.setPackage("com.google.android.apps.maps");
        // resolveActivity returns null when no installed app handles the intent, and startActivity
        // would then throw ActivityNotFoundException, so a toast is shown instead.
        if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapIntent);
        } else {
            Toast.makeText(context, "Can't find a suitable app to give you directions", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If no track is recording or paused, the user first picks a track category, preselected from
     * the route's category, and the route starts only after a valid result. If a recording is
     * running or paused, its category stays and the route starts at once. Throws on a null route
     * in the first branch.
     */
    private static void askActivityTypeOrStartRoute(final Context context, final VRRoute route) {
        if (context == null) {
            return;
        }

        if (!VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
            Intent intentTypeSelector = TrackCategorySelectionActivity.Companion.createIntent(context, route.getRouteCategory());
            ((BaseActivity) context).startActivityForResult(intentTypeSelector, new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    // Only result code 43211 with non-null data counts. The chosen category is
                    // saved first, or -1 if the extra is missing, and then the route starts. Any
                    // other result starts nothing.
                    if (resultCode == 43211 && data != null) {
                        int activityCode = data.getIntExtra("activityCode", -1);
                        UserSettings.getInstance().setTrackRecordingCategoryId(activityCode);
                        startRoute(context, route);
                    }
                    return false;
                }
            });
        } else {
            startRoute(context, route);
        }
    }

    /**
     * Navigation is asked for only through the intent: the map tab plus the route set by
     * MainMap.IntentBuilder.navigateTo. NavigatorController is not touched here.
     */
    private static void startRoute(final Context context, final VRRoute route) {
        Intent intent = MainActivity.createIntent(context);
        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
        MainMap.IntentBuilder.navigateTo(intent, route);
        context.startActivity(intent);
    }

    /**
     * Builds a fresh VRTrackAndBeaconActionsController bound to listener to handle the recording
     * side. On both stop buttons, navigation stops and runnable runs, if given. goToMainMap only
     * matters for the navigation-only button.
     */
    public static void stopNavigating(final Context context,
                                      final VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener listener,
                                      final Runnable runnable, final boolean goToMainMap) {
        final VRTrackAndBeaconActionsController mTrackBeaconController = new VRTrackAndBeaconActionsController(context, listener);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.content(R.string.route_stop_what_would_you_like_to_stop)
                .negativeText(R.string.route_stop_navigation_only)
                .neutralText(R.string.dialog_button_cancel)
                .positiveText(R.string.route_stop_navigation_and_track_recording)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        // Navigation is stopped and runnable runs when this observable completes,
                        // and also when it emits false. An error is only logged and leaves
                        // navigation running.
                        Observable<Boolean> trackStopClicked = mTrackBeaconController.trackStopClickedObservable();
                        trackStopClicked.observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                        NavigatorController.getInstance().stop();
                                        if (runnable != null) {
                                            runnable.run();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        VRDebug.logDebug(throwable.getMessage());
                                    }

                                    @Override
                                    public void onNext(Boolean trackStopped) {
                                        if (!trackStopped) {
                                            NavigatorController.getInstance().stop();
                                            if (runnable != null) {
                                                runnable.run();
                                            }
                                        }
                                    }
                                });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        NavigatorController.getInstance().stop();
                        if (runnable != null) {
                            runnable.run();
                        }

                        // trackStartPauseClicked toggles between recording and paused, which is
                        // why it is called only while recording and not already paused. The effect
                        // is to pause the track. A track that is already paused is left as it is.
                        if (VRRecordTrackControllerKeeper.isRecording() && !VRRecordTrackControllerKeeper.isPaused()) {
                            Toast.makeText(context, R.string.navigation_stopped_track_paused_message, Toast.LENGTH_LONG).show();
                            mTrackBeaconController.trackStartPauseClicked();
                        }

                        if (goToMainMap) {
                            switchToMainMap(context);
                        }
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Builds the same intent as startRoute but without a route, so it only brings the map tab
     * forward.
     */
    private static void switchToMainMap(Context context) {
        Intent intent = MainActivity.createIntent(context);
        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
        context.startActivity(intent);
    }
}
