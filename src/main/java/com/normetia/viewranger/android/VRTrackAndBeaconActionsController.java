/*
 * Shares the record-track and buddy-beacon button actions between screens and asks the listener to
 * refresh whenever recording starts, stops or resets, or beacon reporting changes.
 * listenersRegister sets up those callbacks and listenersDeregister removes them, so the two calls
 * must be paired around the screen's visible life. The start/pause action pauses an active
 * recording, or resumes, prompts or starts afresh depending on how long ago the track's last
 * recorded time was. The stop actions log analytics, then either reset an empty or garbage track
 * or open the track completion screen. The beacon action turns reporting off at once, but turning
 * it on is gated on login, subscription and a set beacon PIN.
 */
package com.normetia.viewranger.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCompletionActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * class to hold tracks actions Process for each shared menu option across
 * MapActivity / Track details page etc
 * <p/>
 * It contains references to interface types to callback as the methods
 * implemented in each activity
 */
public class VRTrackAndBeaconActionsController implements VRBeaconListeners.VRBeaconReportingListener {

    /**
     * Told through statusChanged by both the track-event subscription and the beacon reporting
     * callback.
     */
    private VRTrackAndBuddyActionBarLogicListener mListener;
    /**
     * Used for dialogs and for starting screens; some paths need it to be an Activity, and the
     * observable stop path casts it to BaseActivity.
     */
    private Context mContext;
    /**
     * Holds the subscriptions made in listenersRegister so listenersDeregister can unsubscribe
     * them; registering twice without deregistering keeps two subscriptions and doubles the
     * callbacks.
     */
    private Set<Subscription> mSubscriptions = new HashSet<>();
    /**
     * The new-track prompt built by startRecordingAfterPromptForNewTrack; its buttons cancel it
     * after acting.
     */
    Dialog mLastDialog = null;

    // list of callbacks these classes implement to get/return info
    public interface VRTrackAndBuddyActionBarLogicListener {
        public void statusChanged();
    }

    public VRTrackAndBeaconActionsController(Context context, VRTrackAndBuddyActionBarLogicListener listener) {
        mListener = listener;
        mContext = context;
    }

    public void listenersRegister() {
        mSubscriptions.add(RecordTrackObservable.getObservable(false)
                .subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
                    @Override
                    public void call(RecordTrackObservable.TrackEvent trackEvent) {
                        // Only Start, Stop and Reset events refresh the listener; any other track
                        // event type is ignored.
                        if (trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Stop ||
                                trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Start ||
                                trackEvent.type == RecordTrackObservable.TrackEvent.EventType.Reset) {
                            mListener.statusChanged();
                        }
                    }
                }));
        VRBeaconListeners.getInstance().addReportingChangedListener(this);
    }

    public void listenersDeregister() {
        VRBeaconListeners.getInstance().removeReportingChangedListener(this);
        // Each subscription is removed as it is unsubscribed, so the set is empty and a later
        // register starts clean.
        for (Iterator<Subscription> subIterator = mSubscriptions.iterator(); subIterator.hasNext(); ) {
            subIterator.next().unsubscribe();
            subIterator.remove();
        }
    }

    @Override
    public void onReportingStateChanged(boolean isRunning) {
        // The new state is not passed on; the listener has to read it again itself.
        mListener.statusChanged();
    }

    /**
     * on start/pause button clicked
     */
    public void trackStartPauseClicked() {
        // Without a recording controller neither pause nor resume is possible, so the click does
        // nothing.
        final VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance();
        if (currRecorderController == null) {
            return;
        }
        // While recording, this click pauses; otherwise it resumes or starts a track below.
        if (currRecorderController.isRecording()) {
            currRecorderController.stopRecording();
            // A non-zero route POI id marks the recording as made while navigating; it picks the
            // label and is sent as the route id dimension only in that case.
            final int routePoiId = currRecorderController.getRecordTrack().getRoutePoiId();
            String label = routePoiId != 0 ? "Navigating" : "Not navigating";
            Analytics.logEventWithDimensions(Analytics.Category.MyAdventure, Analytics.Action.PauseRecordingATrack, label, null, new Analytics.Dimensions() {
                @Override
                public void assign() {
                    if (routePoiId != 0) {
                        routeId = routePoiId + "";
                    }
                    //send dd/mm/yy hh:mm:ss) of the track start time:
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
                    long firstPointTime = currRecorderController.getRecordTrack().getPoint(0).getTime();
                    Calendar cal = Calendar.getInstance(Locale.US);
                    cal.setTimeInMillis(firstPointTime);
                    trackId = dateFormat.format(cal.getTime()) + "";
                    //send duration of the track that has recorded before pausing:
                    general = currRecorderController.getRecordTrack().getStats().getDurationAsString(new CancelIndicator()) + "";
                }
            });
        } else {
            // Every start path below passes server id 0 to startRecording.
            final int serverId = 0;
            VRTrack currRecordingTrack = currRecorderController.getRecordTrack();
            // With no track, or a locked one, recording starts with the first argument true, the
            // only place that value is used.
            if (currRecordingTrack == null || currRecordingTrack.isLocked()) {
                // No track recorded so far, so start a new one and start recording it
                FeatureNeedsGPSDialog.showDialogForGPSBackground(mContext, new Runnable() {
                    @Override
                    public void run() {
                        // Successful starts need no action here; errors are shown in a details
                        // dialog on the main thread.
                        currRecorderController.startRecording(true, serverId).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                new Action1<VRTrack>() {
                                    @Override
                                    public void call(VRTrack track) {
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable error) {
                                        UnknownErrorDetailsDialog.show(mContext, error);
                                    }
                                });
                    }
                });
            } else {
                // There is an existing track lying around
                long timeLimitToDisplayMessage = UserSettings.getInstance().getTrackSplitTime();
                long currTime = System.currentTimeMillis();
                // Milliseconds between now and the last time in the track's stats, compared below
                // with the user's split time.
                long timePast = currTime - currRecordingTrack.getStats().getLastTimeBlocking();

                // With a split time of 30 minutes (1,800,000 ms), a 20-minute gap continues the
                // track, a 2-hour gap asks the user, and a gap of 1,800,000 + 86,400,000 ms or
                // more finishes the track and starts another.
                if (timePast <= timeLimitToDisplayMessage) {
                    // There is an existing track lying around but we were not off long enough to ask a question, just continue the existing track
                    FeatureNeedsGPSDialog.showDialogForGPSBackground(mContext, new Runnable() {
                        @Override
                        public void run() {
                            currRecorderController.startRecording(false, serverId).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                    new Action1<VRTrack>() {
                                        @Override
                                        public void call(VRTrack track) {
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            UnknownErrorDetailsDialog.show(mContext, error);
                                        }
                                    });
                        }
                    });
                } else if (timePast < timeLimitToDisplayMessage + 86400000) {
                    // Off longer than the split time, so ask whether to start a new track
                    startRecordingAfterPromptForNewTrack();
                } else {
                    // Over a day has past so start a new track
                    // Here startRecording is chained after doFinishTrack's observable, like
                    // the prompt's Yes button, which waits for it with flatMap.
                    FeatureNeedsGPSDialog.showDialogForGPSBackground(mContext, new Runnable() {
                        @Override
                        public void run() {
                            // startRecording runs for each value the finish observable emits, so
                            // the new track is begun only after the reset has produced its result.
                            doFinishTrack()
                                    .flatMap(new Func1<Boolean, Observable<VRTrack>>() {
                                        @Override
                                        public Observable<VRTrack> call(Boolean aBoolean) {
                                            return currRecorderController.startRecording(false, serverId);
                                        }
                                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                    new Action1<VRTrack>() {
                                        @Override
                                        public void call(VRTrack track) {
                                            // NOP
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable error) {
                                            UnknownErrorDetailsDialog.show(mContext, error);
                                        }
                                    });
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks whether to begin a new track: Yes finishes the current track and then starts recording,
     * No carries on recording into the existing track.
     */
    private void startRecordingAfterPromptForNewTrack() {
        AlertDialogWrapper.Builder buildertl = new AlertDialogWrapper.Builder(
                mContext);
        buildertl.setTitle(R.string.trackRecording_recording_title);
        buildertl.setMessage(R.string.trackRecording_recording_desc);
        buildertl.setPositiveButton(R.string.dialog_button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The controller is fetched again when Yes is clicked; if there is none,
                        // the handler returns before cancelling mLastDialog.
                        final VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance();
                        if (currRecorderController == null) {
                            return;
                        }

                        final int serverId = 0;
                        doFinishTrack()
                                .flatMap(new Func1<Boolean, Observable<VRTrack>>() {
                                    @Override
                                    public Observable<VRTrack> call(Boolean aBoolean) {
                                        return currRecorderController.startRecording(false, serverId);
                                    }
                                }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                new Action1<VRTrack>() {
                                    @Override
                                    public void call(VRTrack track) {
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable error) {
                                        UnknownErrorDetailsDialog.show(mContext, error);
                                    }
                                });
                        // The recording chain runs asynchronously, so the dialog is closed without
                        // waiting for it.
                        mLastDialog.cancel();
                    }
                });
        buildertl.setNegativeButton(R.string.dialog_button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance(mContext);
                        if (currRecorderController == null) {
                            return;
                        }

                        final int serverId = 0;
                        // No keeps the existing track and resumes it with the first argument
                        // false.
                        currRecorderController.startRecording(false, serverId).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                new Action1<VRTrack>() {
                                    @Override
                                    public void call(VRTrack track) {
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable error) {
                                        UnknownErrorDetailsDialog.show(mContext, error);
                                    }
                                });
                        mLastDialog.cancel();
                    }
                });

        // Stored before showing so both button handlers can reach the dialog through mLastDialog.
        mLastDialog = buildertl.create();
        mLastDialog.show();
    }

    /**
     * Returns an observable that emits false and completes when there is nothing to finish; for a
     * real track it opens the completion screen and emits that screen's "resumeTrack" extra,
     * defaulting to true, only if the result is RESULT_OK with data, without completing. When the
     * context is not an Activity, the screen is started without a result handler and the subject
     * gets no value.
     */
    public Observable<Boolean> trackStopClickedObservable() {
        final PublishSubject<Boolean> mSubject = PublishSubject.create();

        final VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance();
        // Analytics are sent only when a track exists, and the start-time dimension only when the
        // track has points.
        if (null != currRecorderController && null != currRecorderController.getRecordTrack()) {
            final int routePoiId = currRecorderController.getRecordTrack().getRoutePoiId();
            String label = routePoiId != 0 ? "Navigating" : "Not navigating";
            Analytics.logEventWithDimensions(Analytics.Category.MyAdventure, Analytics.Action.StopRecordingATrack, label, null, new Analytics.Dimensions() {
                @Override
                public void assign() {
                    if (routePoiId != 0) {
                        routeId = routePoiId + "";
                    }
                    //send dd/mm/yy hh:mm:ss) of the track start time:
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
                    if (!currRecorderController.getRecordTrack().isEmpty(false)) {
                        long firstPointTime = currRecorderController.getRecordTrack().getPoint(0).getTime();
                        Calendar cal = Calendar.getInstance(Locale.US);
                        cal.setTimeInMillis(firstPointTime);
                        trackId = dateFormat.format(cal.getTime()) + "";
                    }
                    //send duration of the track that has recorded before stopping:
                    general = currRecorderController.getRecordTrack().getStats().getDurationAsString(new CancelIndicator()) + "";
                }
            });
        }

        // A paused controller with no track emits false; an empty or garbage paused track is
        // reset, storage is told it was deleted, and false is emitted.
        if (null != currRecorderController && !currRecorderController.isRecording()) {
            final VRTrack activeTrack = currRecorderController.getRecordTrack();
            if (null == activeTrack) {
                mSubject.onNext(false);
                mSubject.onCompleted();
                return mSubject.asObservable();
            }
            if (activeTrack.isEmpty(false) || activeTrack.isGarbage()) {
                doFinishTrack();
                mSubject.onNext(false);
                mSubject.onCompleted();
                TrackStorage.getInstance().onRecordingTrackDeleted(activeTrack);
                return mSubject.asObservable();
            }
        }

        // Reached while recording or with a paused usable track; a garbage track is deleted and
        // reset here instead of being offered for completion.
        if (null != currRecorderController) {
            VRTrack currRecordedTrack = currRecorderController.getRecordTrack();
            if (null != currRecordedTrack) {
                if (currRecordedTrack.isGarbage()) {
                    currRecorderController.deleteTrack();
                    doFinishTrack();
                    mSubject.onNext(false);
                    mSubject.onCompleted();
                    return mSubject.asObservable();
                }

                if (mContext instanceof Activity) {
                    ((BaseActivity) mContext)
                            .startActivityForResult(TrackCompletionActivity.Companion.createIntentForEndTrack(mContext),
                                    new BaseActivity.VRActivityResultHandler() {
                                        @Override
                                        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                            if (resultCode == Activity.RESULT_OK && data != null) {
                                                mSubject.onNext(data.getBooleanExtra("resumeTrack", true));
                                            }
                                            return true;
                                        }
                                    });
                } else {
                    mContext.startActivity(TrackCompletionActivity.Companion.createIntentForEndTrack(mContext));
                }
            }
        } else {
            mSubject.onNext(false);
            mSubject.onCompleted();
        }
        return mSubject.asObservable();
    }

    /**
     * Fire-and-forget variant that reports no outcome and looks the controller up with the
     * context. Unlike the observable version, an empty paused track is left as it is, and the
     * completion screen is always started without a result handler.
     */
    public void trackStopClicked() {
        final VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance(mContext);
        if (null != currRecorderController && null != currRecorderController.getRecordTrack()) {
            final int routePoiId = currRecorderController.getRecordTrack().getRoutePoiId();
            String label = routePoiId != 0 ? "Navigating" : "Not navigating";
            Analytics.logEventWithDimensions(Analytics.Category.MyAdventure, Analytics.Action.StopRecordingATrack, label, null, new Analytics.Dimensions() {
                @Override
                public void assign() {
                    if (routePoiId != 0) {
                        routeId = routePoiId + "";
                    }
                    //send dd/mm/yy hh:mm:ss) of the track start time:
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
                    if (!currRecorderController.getRecordTrack().isEmpty(false)) {
                        long firstPointTime = currRecorderController.getRecordTrack().getPoint(0).getTime();
                        Calendar cal = Calendar.getInstance(Locale.US);
                        cal.setTimeInMillis(firstPointTime);
                        trackId = dateFormat.format(cal.getTime()) + "";
                    }
                    //send duration of the track that has recorded before stopping:
                    general = currRecorderController.getRecordTrack().getStats().getDurationAsString(new CancelIndicator()) + "";
                }
            });
        }

        if (null != currRecorderController && !currRecorderController.isRecording()) {
            final VRTrack activeTrack = currRecorderController.getRecordTrack();
            // A paused track that is missing or empty needs no finishing, so the click ends here.
            if (null == activeTrack || activeTrack.isEmpty(false)) {
                return;
            }
            if (activeTrack.isGarbage()) {
                doFinishTrack();
                return;
            }
        }

        if (null != currRecorderController) {
            VRTrack currRecordedTrack = currRecorderController.getRecordTrack();
            if (null != currRecordedTrack) {
                if (currRecordedTrack.isGarbage()) {
                    currRecorderController.deleteTrack();
                    doFinishTrack();
                    return;
                }

                mContext.startActivity(TrackCompletionActivity.Companion.createIntentForEndTrack(mContext));
            }
        }
    }

    /**
     * Yields false when there is no controller or no recorded track; otherwise it returns the
     * controller's reset observable, which callers chain on or ignore.
     */
    private Observable<Boolean> doFinishTrack() {
        Observable<Boolean> observable;
        VRRecordTrackController currRecorderController = VRRecordTrackControllerKeeper.getInstance();
        if (null == currRecorderController) {
            observable = Observable.just(false);
        } else {
            if (currRecorderController.getRecordTrack() == null) {
                return Observable.just(false);
            }
            observable = currRecorderController.reset();
        }
        return observable;
    }

    /**
     * Reporting that is on is switched off straight away; switching it on requires a logged-in
     * user, an Activity context and the subscription check.
     */
    public void beaconStartStopClicked() {
        if (BuddyManager.getInstance().isPeriodicReportingPosition()) {
            BuddyManager.getInstance().setPeriodicPositionReporting(false);
        } else {
            if (!UserIdentity.getInstance().isUserLoggedIn()) {
                FeatureNeedsLoginDialog.showAlways(mContext, 0);
                return;
            }
            if (!(mContext instanceof Activity)) {
                return;
            }

            FeatureNeedsSubscriptionDialog.showOrRun((Activity) mContext, FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Without a beacon PIN the beacon start screen is opened with request
                            // code 8 and reporting stays off; with a PIN, reporting is turned on
                            // directly.
                            if (!UserSettings.getInstance().getBuddyBeaconPinSet()) {

                                Intent intent = VRIntentBuilder.getBeaconStartIntent(mContext);
                                if (mContext instanceof Activity) {
                                    // request code for the beacon start screen
                                    ((Activity) mContext).startActivityForResult(intent, 8);
                                } else {
                                    mContext.startActivity(intent);
                                }
                                return;
                            }
                            BuddyManager.getInstance().setPeriodicPositionReporting(true);
                        }
                    }, false, true);
        }
    }
}
