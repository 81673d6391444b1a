/*
 * Shows the name, distance, duration and average speed of the track being recorded, and lets the
 * user rename and save it or delete it. The host activity calls onSavePressed and finishes based
 * on the Boolean stream it returns. Saving stores the track, then on success starts an upload when
 * online and opens the track's detail screen. Either way it resets the record controller. The
 * route id passed in through arguments decides the delete flow: without one, a shared delete
 * dialog is used; with one, a dialog offers to go on to reviewing the route after the track is
 * deleted.
 */
package com.normetia.viewranger.ui.available_route.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.compatibility.http.HttpSyncService;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class EndTrackFragment extends Fragment {

    /**
     * A null routeId is allowed and later selects the plain delete dialog.
     */
    public static EndTrackFragment newInstance(@Nullable String routeId) {
        EndTrackFragment fragment = new EndTrackFragment();
        Bundle args = new Bundle();
        args.putString("routeId", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cached so that repeated onCreateView calls return the same view, and the widgets and route
     * id are looked up only once.
     */
    private View mView;
    private String mRouteId;
    private EditText mTrackNameView;
    private TextView mTrackDistance;
    private TextView mTrackDistanceUnit;
    private TextView mTrackDuration;
    private TextView mTrackAvgSpeed;
    private TextView mTrackAvgSpeedUnit;
    /**
     * Set from the record controller in onCreateView; while it stays null, the delete button just
     * closes the activity.
     */
    private VRTrack mTrack = null;
    /**
     * Written by the checkbox callback in the delete dialog and read when its positive button is
     * pressed.
     */
    private boolean showReviewWhileDeletion = false;

    public EndTrackFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mRouteId = getArguments().getString("routeId");
            mView = inflater.inflate(R.layout.fragment_end_track, container, false);
            mTrackNameView = mView.findViewById(R.id.track_name_text);
            mTrackDistance = mView.findViewById(R.id.distance);
            mTrackDistanceUnit = mView.findViewById(R.id.distance_unit);
            mTrackDuration = mView.findViewById(R.id.duration);
            mTrackAvgSpeed = mView.findViewById(R.id.speed);
            mTrackAvgSpeedUnit = mView.findViewById(R.id.speed_unit);

            mView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTrack != null) {
                        deleteTrack(mTrack);
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }

        // Runs on every onCreateView, so the text fields are refreshed from the current record
        // track; with no controller or track, they keep whatever they held before.
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc != null) {
            final VRTrack recordingTrack = rc.getRecordTrack();
            if (recordingTrack != null) {
                mTrack = recordingTrack;
                mTrackNameView.setText(recordingTrack.getName());
                Pair<String, String> distanceValue = DistanceFormatter.writeLengthToValueUnitPair(
                        getContext(),
                        mTrack.getStats().getDistanceBlocking(true, new CancelIndicator()),
                        UserSettings.getInstance().getLengthType(),
                        false
                );
                mTrackDistance.setText(distanceValue.first);
                // Value and unit go into separate views, so the unit is prefixed with UNIT_SPACE
                // to keep them apart when shown.
                mTrackDistanceUnit.setText(DistanceFormatter.UNIT_SPACE + distanceValue.second);
                mTrackDuration.setText(DistanceFormatter.writeTimeFromMillis(
                        getContext(),
                        mTrack.getStats().getDurationBlocking(true, new CancelIndicator()))
                );
                Pair<String, String> speedValue = DistanceFormatter.writeSpeedToValueUnitPair(
                        getContext(),
                        mTrack.getStats().getAverageSpeedBlocking(new CancelIndicator()),
                        UserSettings.getInstance().getLengthType(),
                        1
                );
                mTrackAvgSpeed.setText(speedValue.first);
                mTrackAvgSpeedUnit.setText(DistanceFormatter.UNIT_SPACE + speedValue.second);
            }
        }
        return mView;
    }

    public Observable<Boolean> onSavePressed(final Context context) {
        // This false result is returned when there is no controller or no track, so the activity's
        // all() yields false and it stays open.
        Observable<Boolean> observable = Observable.just(false);
        final VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance(getContext());
        if (rc != null) {
            final VRTrack track = rc.getRecordTrack();
            if (track == null) {
                return observable;
            }

            // The trimmed name is stored before saving so that the save includes it.
            track.setName(mTrackNameView.getText().toString().trim());
            track.setPointsNeedResave();

            // The flatMap returns rc.reset() whatever the save result, so what the activity
            // receives comes from reset, not from the save itself.
            observable = TrackStorage.getInstance().save(track).flatMap(new Func1<Boolean, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(Boolean aBoolean) {
                    if (aBoolean) {
                        uploadTrackInBackground(track);
                        Intent intent = IntentHelper.getDetailsIntentForBaseObject(context, track);
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                    }
                    return rc.reset();
                }
            });
            // Navigation stops as soon as onSavePressed is called, not inside the save chain.
            NavigatorController.getInstance().stop();
        }

        return observable;
    }

    private void uploadTrackInBackground(final VRTrack track) {
        // When offline, nothing is uploaded here and no retry is scheduled.
        if (MiscUtils.isNetworkConnected()) {
            // observeOn moves the uploadTrack call onto the network scheduler, so it runs off the
            // caller's thread.
            Observable.just(track).observeOn(VRSchedulers.network()).subscribe(new Action1<VRTrack>() {
                @Override
                public void call(VRTrack track) {
                    VRSyncManager.uploadTrack(HttpSyncService.getInstance(), track, false);
                }
            });
        }
    }

    protected void deleteTrack(final VRTrack track) {

        // The shared dialog's callback stops navigation and finishes the activity only if it still
        // exists and is not already finishing.
        if (mRouteId == null) {
            DeleteBaseObjectDialog.show(getActivity(), track, new Runnable() {
                @Override
                public void run() {
                    NavigatorController.getInstance().stop();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            });
        }else{
            // The single list item is a checkbox asking whether to review the route after the
            // track is deleted.
            new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.track_delete_dialog_with_review_title))
                    .content(getString(R.string.track_delete_dialog_with_review_description))
                    .cancelable(true)
                    .positiveText(getString(R.string.track_save_delete_track))
                    .negativeText(getString(R.string.dialog_button_cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Both branches delete the track, stop navigation and finish the
                            // activity. The ticked branch then also opens RouteReviewActivity for
                            // mRouteId.
                            if(showReviewWhileDeletion){
                                if (track != null) {
                                    VRObjectEditor.delete(track);
                                    NavigatorController.getInstance().stop();
                                }
                                dialog.dismiss();
                                getActivity().finish();

                                Intent intent = RouteReviewActivity.createIntent(getContext(), mRouteId, -1);

                                getContext().startActivity(intent);
                            }else {
                                if (track != null) {
                                    VRObjectEditor.delete(track);
                                    NavigatorController.getInstance().stop();
                                }
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        }
                    })
                    .items(getString(R.string.track_delete_dialog_with_review_option))
                    .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // "which" holds the indexes of the ticked items; the dialog has one
                            // item, so index 0 being present means the box is ticked.
                            if (which.length > 0 && which[0] == 0) {
                                showReviewWhileDeletion = true;
                                return true;
                            }
                            showReviewWhileDeletion = false;
                            return false;
                        }
                    })
                    .alwaysCallMultiChoiceCallback()
                    .show();
        }
    }
}
