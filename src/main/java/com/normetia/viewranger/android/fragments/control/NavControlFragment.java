/*
 * A smartwatch screen that starts, pauses, resumes and stops track recording and shows progress
 * for the current route. Both the normal and ambient layouts are bound by initViews, so the view
 * fields always point at whichever layout was inflated last. Button clicks go to the recorder
 * returned by WearTrackRecorderProvider. For a tethered recorder, a spinner stays visible until
 * the recorder's status-changed stream emits or times out. updateContent re-reads recorder and
 * navigator state and toggles visibilities for each mode. mDataStatus, returned by getDataStatus,
 * supplies the refresh intervals, tethered model ids and update streams for the screen.
 */
package com.normetia.viewranger.android.fragments.control;

import android.app.Activity;
import android.content.Intent;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.TetheredNavigationModel;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.trackrecorder.TetheredTrackRecorderModel;
import com.normetia.viewranger.android.trackrecorder.WearTetheredTrackRecorder;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderInterface;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderSnapshot;
import com.normetia.viewranger.android.trip_success.TripSuccessActivity;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.views.ArcProgressView;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.utilsandroid.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NavControlFragment extends VRAbstractMainWearableFragment
{
    /**
     * Spinners laid over the start, pause and stop controls while a tethered recorder is changing
     * state; they are only shown from the click handlers and are hidden by
     * hideProgressAfterStateChange, or by updateContent once nothing is being recorded.
     */
    ProgressBar mProgressWheelPause;
    ProgressBar mProgressWheelStart;
    ProgressBar mProgressWheelStop;

    TextView mRecordTrackText;
    TextView mTimeElapsed;
    ImageView mStartRecordingView;

    TextView mStatusText;

    ImageView mResumePauseButton;
    ImageView mStopButton;


    /**
     * Arc, distance and text views are rebound on every layout inflation, and each is null when
     * the current layout lacks its id, which is why most uses are guarded.
     */
    ArcProgressView mProgressView;
    TextView mDistanceRemaining;
    TextView mDistanceRemaining_unit;
    /**
     * Captured from the recorder in the stop handler before stopRecorder is called, then passed to
     * TripSuccessActivity as the track_data extra once the stop succeeds.
     */
    WearTrackRecorderSnapshot trackModel = null;

    public static NavControlFragment newInstance()
    {
        return new NavControlFragment();
    }


    @Override
    protected View getNormalView()
    {
        // attachToRoot is false, so the caller adds the returned view; mMainView only supplies the
        // parent for layout parameters.
        View view = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_fragment_navcontrol, mMainView, false);
        initViews(view);
        return view;
    }

    @Override
    protected View getAmbientView()
    {
        // Same binding as the normal view; any id missing from the ambient layout leaves its field
        // null after initViews.
        View view = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_fragment_navcontrol_ambient, mMainView, false);
        initViews(view);
        return view;
    }

    private void initViews(View stub)
    {
        // findViewById returns null for ids absent from this layout, so every field assigned here
        // may be null, and click listeners are only attached to controls that exist.
        mProgressView = (ArcProgressView) stub.findViewById(R.id.arc_progress_view);
        mDistanceRemaining = (TextView) stub.findViewById(R.id.distance_remaining);
        mDistanceRemaining_unit = (TextView) stub.findViewById(R.id.distance_remaining_unit);
        mStatusText = (TextView) stub.findViewById(R.id.status_record);
        mTimeElapsed = (TextView) stub.findViewById(R.id.time_elapsed);


        mResumePauseButton = (ImageView) stub.findViewById(R.id.resume_pause_button);
        // Starts as the play icon; updateContent swaps it to pause while recording.
        if (mResumePauseButton != null) mResumePauseButton.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
        mStopButton = (ImageView) stub.findViewById(R.id.stop_button);

        mRecordTrackText = (TextView) stub.findViewById(R.id.record_track_text);
        mStartRecordingView = (ImageView) stub.findViewById(R.id.start_recording_image);

        mProgressWheelPause = (ProgressBar) stub.findViewById(R.id.progress_wheel_pause);
        mProgressWheelStop = (ProgressBar) stub.findViewById(R.id.progress_wheel_stop);
        mProgressWheelStart = (ProgressBar) stub.findViewById(R.id.progress_wheel_start);


        if (mStartRecordingView != null)
        {
            mStartRecordingView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only a tethered recorder gets the spinner and the wait for a status change;
                    // a local recorder shows no progress feedback.
                    WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
                    boolean isTethered = (trackRecorder instanceof WearTetheredTrackRecorder);
                    if (isTethered) mProgressWheelStart.setVisibility(View.VISIBLE);

                    // The Boolean result is ignored; the visible state follows from the next
                    // updateContent pass.
                    WearTrackRecorderProvider.getInstance().getTrackRecorder().startRecorder()
                            .subscribe(new Action1<Boolean>()
                            {
                                @Override
                                public void call(Boolean aBoolean)
                                {
                                }
                            });
                    // The status watch is subscribed right after the start request is issued, so
                    // the spinner clears on the recorder's next status event or after the 5 second
                    // timeout.
                    if (isTethered) hideProgressAfterStateChange(trackRecorder, mProgressWheelStart);
                }
            });
        }

        if (mResumePauseButton != null)
        {
            mResumePauseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
                    boolean isTethered = (trackRecorder instanceof WearTetheredTrackRecorder);
                    if (isTethered) mProgressWheelPause.setVisibility(View.VISIBLE);

                    // The same button pauses while recording and resumes otherwise, matching the
                    // icon chosen in updateContent.
                    if (trackRecorder.isRecording())
                    {
                        trackRecorder.pauseRecorder().observeOn(AndroidSchedulers.mainThread()).subscribe(
                                new Action1<Boolean>()
                                {
                                    @Override
                                    public void call(Boolean aBoolean)
                                    {

                                    }
                                });
                    }
                    else
                    {
                        // Resuming goes through startRecorder; delay holds back its result by 500
                        // ms before it is observed on the main thread, and the result is still
                        // ignored.
                        trackRecorder.startRecorder().delay(500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>()
                        {
                            @Override
                            public void call(Boolean aBoolean)
                            {

                            }
                        });
                    }

                    if (isTethered)
                        hideProgressAfterStateChange(trackRecorder, mProgressWheelPause);
                }
            });
        }

        if (mStopButton != null)
        {
            mStopButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
                    boolean isTethered = (trackRecorder instanceof WearTetheredTrackRecorder);
                    if (isTethered) mProgressWheelStop.setVisibility(View.VISIBLE);

                    // Taken before stopRecorder runs so the success screen gets the recorder's
                    // state as it was at the moment of stopping.
                    trackModel = new WearTrackRecorderSnapshot(WearTrackRecorderProvider.getInstance().getTrackRecorder());

                    WearTrackRecorderProvider.getInstance().getTrackRecorder().stopRecorder().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>()
                    {
                        @Override
                        public void call(Boolean aBoolean)
                        {
                            // The stop result can arrive after the fragment has been detached;
                            // with no context no activity is launched.
                            if (getContext() == null) return;
                            // A false result leaves the user on this screen with no message; the
                            // spinner is still cleared by hideProgressAfterStateChange.
                            if (aBoolean)
                            {
                                Intent intent = new Intent(getContext(), TripSuccessActivity.class);
                                // putExtra only accepts a Parcelable or Serializable object here,
                                // so WearTrackRecorderSnapshot must stay one of those for this
                                // line to compile.
                                intent.putExtra("track_data", trackModel);
                                startActivity(intent);
                            }
                        }
                    });
                    if (isTethered)
                        hideProgressAfterStateChange(trackRecorder, mProgressWheelStop);
                }
            });
        }

        // Trip Overview is displayed/hidden and Start Recording View is displayed/hidden in updateContent()

    }

    /**
     * Waits for the first status-changed event; firstOrDefault yields false if the stream
     * completes without one, and in both cases onCompleted hides the spinner. If nothing arrives
     * within 5000 ms, timeout raises an error, so onError hides the spinner and shows the generic
     * error toast. For example, a phone that never answers leaves the spinner up for 5 seconds,
     * then the toast appears. The activity checks avoid touching views once the screen is
     * finishing.
     */
    private void hideProgressAfterStateChange(WearTrackRecorderInterface trackRecorder, final View progressView)
    {
        trackRecorder.getStatusChangedObservable().firstOrDefault(false).timeout(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>()
                {
                    @Override
                    public void onCompleted()
                    {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        progressView.setVisibility(View.GONE);

                        Toast.makeText(getContext(), R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Boolean aBoolean)
                    {

                    }
                });
    }

    @Override
    protected void updateContent()
    {
        // Returns early when detached or when the activity is being torn down, so no view lookups
        // run against a dying window.
        if (getActivity() == null) return;
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;

        WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
        WearNavigatorProvider navigatorProvider = WearNavigatorProvider.getInstance();
        boolean isRecording = trackRecorder.isRecording();
        // Holds the recorder's paused state; together with isRecording it means a recording
        // exists, either running or paused.
        boolean isDataReady = trackRecorder.isPaused();

        IWearNavigator navigator = navigatorProvider.getNavigator();
        boolean isNavigating = navigator.isNavigating();
        boolean isAmbient = isAmbientState();

        // The normal and ambient branches manage different sets of views: ambient never updates
        // the arc, the pause and stop buttons or the spinners.
        if(!isAmbient){

            // With a running or paused recording, the start-recording container is hidden and the
            // pause and stop controls are shown; otherwise the else branch reverses this.
            if (isRecording || isDataReady)
            {

                if (mMainView.findViewById(R.id.record_track_container) != null) mMainView.findViewById(R.id.record_track_container).setVisibility(View.GONE);

                if (mResumePauseButton != null)
                {
                    mResumePauseButton.setVisibility(View.VISIBLE);
                    mResumePauseButton.setImageResource(isRecording ? R.drawable.ic_pause_circle_filled_white_24dp : R.drawable.ic_play_circle_filled_white_24dp);

                    mResumePauseButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.cl_accent_0));
                }

                if (mStopButton != null)
                {
                    mStopButton.setVisibility(View.VISIBLE);
                }

                if (mStatusText != null)
                {
                    // A tethered recorder shows either the recording or the paused text; a
                    // standalone recorder shows text only when paused and hides it while
                    // recording.
                    if (navigatorProvider.isTethered())
                    {
                        mStatusText.setVisibility(View.VISIBLE);
                        mStatusText.setText(isRecording ? getString(R.string.android_wear_control_status_recording) : getString(R.string.android_wear_control_status_paused));
                    }
                    else if (isDataReady)
                    {
                        mStatusText.setVisibility(View.VISIBLE);
                        mStatusText.setText(getString(R.string.android_wear_control_status_paused));
                    }
                    else
                    {
                        mStatusText.setVisibility(View.GONE);
                    }
                }

                // While navigating, the arc and remaining distance replace the elapsed-time text.
                if (isNavigating)
                {
                    if (mTimeElapsed != null) mTimeElapsed.setVisibility(View.GONE);

                    if (mProgressView != null)
                    {
                        mProgressView.setVisibility(View.VISIBLE);
                        RouteWaypoints route = navigator.getNavigationObject();
                        if (route != null)
                        {
                            // Once the last waypoint index is achieved, the arc is forced to full
                            // rather than derived from distance.
                            if (navigator.getRecentAchievedIndex() == route.count() - 1)
                            {
                                mProgressView.setProgress(1.0);
                            }
                            else
                            {
                                double totalLength = route.getLengthBetween(0, route.lastIndex());
                                // Progress is covered distance over route length, clamped to 0..1.
                                // For example, total 10000 m with 2500 m left gives 7500/10000 =
                                // 0.75; 12000 m left, for instance when off the route, gives -0.2,
                                // which is clamped to 0.
                                mProgressView.setProgress(Math.max(0, Math.min(1, (totalLength - navigator.getDistanceToFinish()) / totalLength)));
                            }
                        }

                    }

                    if (mMainView.findViewById(R.id.distance_remaining_container) != null)
                    {
                        double distanceInMeters = navigator.getDistanceToFinish();
                        // instanceof also fails for a null navigation object, so count() is only
                        // called on a non-null route.
                        if (navigator.getNavigationObject() instanceof RouteWaypoints && navigator.getRecentAchievedIndex() == navigator.getNavigationObject().count() - 1)
                        {
                            // the last point of the route is reached, show 0
                            distanceInMeters = 0;
                        }
                        // A null pair hides the container with INVISIBLE, which keeps its space in
                        // the layout, unlike the GONE used when not navigating.
                        Pair<String, String> metersRemaining = DistanceFormatter.writeLengthToValueUnitPair(getContext(), distanceInMeters, UserConfig.getLengthUnit(), false);
                        if (metersRemaining != null)
                        {
                            mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.VISIBLE);

                            mDistanceRemaining.setText(metersRemaining.first);
                            mDistanceRemaining_unit.setText(metersRemaining.second);
                            // Unit text is upper-cased only when the length unit setting equals 1.
                            mDistanceRemaining_unit.setAllCaps(UserConfig.getLengthUnit() == 1 ? true : false);
                        }
                        else
                        {
                            mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else
                {
                    if (mProgressView != null) mProgressView.setVisibility(View.GONE);
                    if (mMainView.findViewById(R.id.distance_remaining_container) != null) mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.GONE);
                    // If no navigation, display Elapsed Time
                    if (mTimeElapsed != null)
                    {
                        mTimeElapsed.setVisibility(View.VISIBLE);
                        // Normal mode shows hours, minutes and seconds of the recorder duration,
                        // refreshed at the 1 second screen frequency while recording.
                        mTimeElapsed.setText(DistanceFormatter.writeHoursMinutesSecondsFromMillis(trackRecorder.getDuration()));
                    }
                }
            }
            else
            {
                // With no recording, the spinners are forced off here too, which also clears any
                // spinner left over from a stop that finished.
                if (mProgressWheelStop != null) mProgressWheelStop.setVisibility(View.GONE);
                if (mProgressWheelPause != null) mProgressWheelPause.setVisibility(View.GONE);
                if (mProgressView != null) mProgressView.setVisibility(View.GONE);
                if (mTimeElapsed != null) mTimeElapsed.setVisibility(View.GONE);

                if (mMainView.findViewById(R.id.distance_remaining_container) != null) mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.GONE);

                if (mStatusText != null) mStatusText.setVisibility(View.GONE);
                if (mResumePauseButton != null) mResumePauseButton.setVisibility(View.GONE);
                if (mStopButton != null) mStopButton.setVisibility(View.GONE);

                if (mMainView.findViewById(R.id.record_track_container) != null) mMainView.findViewById(R.id.record_track_container).setVisibility(View.VISIBLE);
            }

        }else{// Must toggle visibilities for Ambient Mode



                // In ambient mode with navigation, only the remaining distance is shown; elapsed
                // time, the minimized status and the record button are hidden.
                if (isNavigating)
                {
                    if (mTimeElapsed != null) mTimeElapsed.setVisibility(View.GONE);
                    if (mMainView.findViewById(R.id.status_record_minimized_container) != null) mMainView.findViewById(R.id.status_record_minimized_container).setVisibility(View.GONE);
                    if (mMainView.findViewById(R.id.record_track_container) != null) mMainView.findViewById(R.id.record_track_container).setVisibility(View.GONE);


                    // Same remaining-distance logic as the normal branch, including zero at the
                    // last waypoint and INVISIBLE on a null pair.
                    if (mMainView.findViewById(R.id.distance_remaining_container) != null)
                    {
                        double distanceInMeters = navigator.getDistanceToFinish();
                        if (navigator.getNavigationObject() instanceof RouteWaypoints && navigator.getRecentAchievedIndex() == navigator.getNavigationObject().count() - 1)
                        {
                            // the last point of the route is reached, show 0
                            distanceInMeters = 0;
                        }
                        Pair<String, String> metersRemaining = DistanceFormatter.writeLengthToValueUnitPair(getContext(), distanceInMeters, UserConfig.getLengthUnit(), false);
                        if (metersRemaining != null)
                        {
                            mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.VISIBLE);

                            mDistanceRemaining.setText(metersRemaining.first);
                            mDistanceRemaining_unit.setText(metersRemaining.second);
                            mDistanceRemaining_unit.setAllCaps(UserConfig.getLengthUnit() == 1 ? true : false);
                        }
                        else
                        {
                            mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else
                {
                    if (mMainView.findViewById(R.id.distance_remaining_container) != null) mMainView.findViewById(R.id.distance_remaining_container).setVisibility(View.GONE);
                    // if no navigation, display Elapsed Time
                    if (isRecording||isDataReady)
                    {
                        if (mMainView.findViewById(R.id.record_track_container) != null) mMainView.findViewById(R.id.record_track_container).setVisibility(View.GONE);
                        mTimeElapsed.setVisibility(View.VISIBLE);
                        mTimeElapsed.setText(DistanceFormatter.writeHoursMinutesFromMillis(trackRecorder.getDuration()));
                        if (mMainView.findViewById(R.id.status_record_minimized_container) != null) mMainView.findViewById(R.id.status_record_minimized_container).setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        // if not recording, hide time elapsed and show the Record Track btn
                        if (mTimeElapsed != null) mTimeElapsed.setVisibility(View.GONE);
                        if (mMainView.findViewById(R.id.status_record_minimized_container) != null) mMainView.findViewById(R.id.status_record_minimized_container).setVisibility(View.GONE);
                        if (mMainView.findViewById(R.id.record_track_container) != null) mMainView.findViewById(R.id.record_track_container).setVisibility(View.VISIBLE);
                    }
                }

        }


    }

    /**
     * Parameters returned through getDataStatus; several values depend on whether the navigator
     * provider is tethered and on the current recording and navigation state.
     */
    private ScreenDataStatus mDataStatus = new ScreenDataStatus(){
        @Override
        public long getValidTime()
        {
            // Validity times come from the tethered recorder model only when tethered; otherwise
            // -1 is returned.
            return WearNavigatorProvider.getInstance().isTethered() ?
                    TetheredTrackRecorderModel.getInstance().getValidTime() : -1;
        }

        @Override
        public long getAmbientValidTime(){
             return WearNavigatorProvider.getInstance().isTethered() ?
                    TetheredTrackRecorderModel.getInstance().getAmbientValidTime() : -1;
    }

        // A 5000 ms interval while recording or navigating, otherwise 20000 ms.
        @Override
        public long getTetheredModelUpdateFrequency() {
            if (WearTrackRecorderProvider.isRecording()) {
                // If tracking, request data updates often so Start/Stop/Pause state gets transferred quickly.
                return 5000L;
            }
            if (WearNavigatorProvider.getInstance().isNavigating()) {
                // If navigating, request data updates often so current status gets updated
                return 5000L;
            }
            // Otherwise request updates less often
            return 20000L;
        }

        @Override
        public long getUpdateScreenFrequency()
        {
            // Screen refresh every 1000 ms while recording or navigating, otherwise every 10000
            // ms.
            if (WearTrackRecorderProvider.isRecording()||WearNavigatorProvider.getInstance().isNavigating()) return 1000;
            return 10000;
        }

        @Override
        public Observable<Object> getUpdateObservable()
        {
            // cast lets the navigator and recorder update streams merge into one Object stream;
            // sample then passes on at most the latest item in each 500 ms window, so for example
            // ten updates within 500 ms produce one refresh.
            return  WearNavigatorProvider.getInstance().getUpdateObservable().cast(Object.class)
                    .mergeWith(WearTrackRecorderProvider.getInstance().getUpdateObservable()).sample(500, TimeUnit.MILLISECONDS);
        }

        @Override
        public Observable<Object> getUpdateObservableAmbient(){
            // Ambient mode listens only to status-changed events from both sources, unsampled, so
            // routine data updates do not wake the ambient screen.
            return WearNavigatorProvider.getInstance().getStatusChangedObservable().cast(Object.class)
                    .mergeWith(WearTrackRecorderProvider.getInstance().getStatusChangedObservable());

        }

        @Override
        public long getUpdateTimestamp()
        {
            WearTrackRecorderInterface trackRecorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
            // Returns 0 when the provider has no recorder.
            return trackRecorder != null ? trackRecorder.getUpdateTimestamp() : 0;
        }

        @Override
        public String[] getTetheredModelIds()
        {
            // Both tethered model ids, recorder first and navigation second, only when tethered;
            // null otherwise.
            if (WearNavigatorProvider.getInstance().isTethered()) return new String[]{TetheredTrackRecorderModel.getInstance().getModelId(), TetheredNavigationModel.getInstance().getModelId()};
            return null;
        }

        @Override
        public String getNoDataMessage()
        {
            // Returns an empty string while the fragment is not attached; otherwise the text
            // differs between tethered waiting and a generic please-wait.
            if (!isAdded()) return "";

            return (WearNavigatorProvider.getInstance().isTethered()) ? VRApplication.getAppContext().getString(R.string.android_wear_stats_waiting_data) : VRApplication.getAppContext().getString(R.string.android_wear_generic_please_wait);
        }
    };


    /**
     * Returns the same mDataStatus instance on every call, so its methods re-read provider state
     * on each call rather than caching it.
     */
    @Override
    public ScreenDataStatus getDataStatus()
    {
        return mDataStatus;
    }
}
