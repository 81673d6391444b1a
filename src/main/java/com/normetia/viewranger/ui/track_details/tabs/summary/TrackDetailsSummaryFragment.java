/*
 * Builds the summary tab's view and, when handed a track, shows its description and fills a
 * two-column table with seven statistics. onCreate makes one CancelIndicator that every statistic
 * computation of the fragment shares and that onDestroy cancels. onCreateView sets the view fields
 * that trackLoaded needs, so trackLoaded does nothing until the view exists. Each statistic
 * arrives as an Observable that is mapped to a display string in the user's length units, then
 * computed on the CPU scheduler through background, with any error turned into an empty string.
 */
package com.normetia.viewranger.ui.track_details.tabs.summary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.Observable;
import rx.functions.Func1;

/**
 * The summary tab of a track: its description and its statistics (distance, duration, speeds,
 * height gain and loss), filled once TrackDetailsFragment hands over the loaded track.
 */
public class TrackDetailsSummaryFragment extends ScrollFragmentWithPlaceholder {

    private TextView mDescription;
    private StatsTable mStatsTable;
    private CancelIndicator mCancelIndicator;

    /**
     * The track id is kept in the arguments under the key trackId; nothing in this class reads it
     * back.
     */
    public static TrackDetailsSummaryFragment newInstance(int trackId) {
        Bundle args = new Bundle();
        args.putInt("trackId", trackId);
        TrackDetailsSummaryFragment fragment = new TrackDetailsSummaryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One indicator per fragment instance, passed to every stats getter in trackLoaded and
        // cancelled in onDestroy.
        mCancelIndicator = new CancelIndicator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The initial placeholder height is the map header height plus the progress bar height;
        // both values are handed to the superclass before the layout is inflated.
        int initialPlaceHolderHeight = getResources().getDimensionPixelSize(R.dimen.track_header_map_height) + getResources().getDimensionPixelSize(R.dimen.track_header_progress_height);
        setHeaderSize(getResources().getDimensionPixelSize(R.dimen.track_header_placeholder_height), initialPlaceHolderHeight);

        mView = inflater.inflate(R.layout.fragment_track_summary, container, false);
        mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The fragment itself receives the scroll changes, which ObservableScrollView forwards
        // after its own handling.
        mScrollView.setScrollViewListener(this);
        mDescription = (TextView) mView.findViewById(R.id.track_description);
        mStatsTable = (StatsTable) mView.findViewById(R.id.statstable);
        return mView;
    }

    @Override
    public void onDestroy() {
        if (mCancelIndicator != null) {
            mCancelIndicator.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows the track. The statistics fill in as they are computed.
     */
    public void trackLoaded(VRTrack track, ProgressBarManager progress) {
        // A call before onCreateView, or with no track, is dropped without effect, and nothing
        // here retries it.
        if (track == null || mView == null) {
            return;
        }
        String description = track.getDescription();
        // TextUtils.isEmpty covers both null and an empty string, so the description view is
        // hidden in either case.
        mDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        mDescription.setText(description);

        final Context c = VRApplication.getAppContext();
        // The unit setting is read once per call, and the formatters below use this value even if
        // they run after the setting changes.
        final int units = UserSettings.getInstance().getLengthType();
        VRTrackStats stats = track.getStats();

        // Clearing and resetting the column count before adding rows lets a repeated call rebuild
        // the table; update comes after the last of the seven adds.
        mStatsTable.clear();
        mStatsTable.setColumns(2);
        mStatsTable.add(c.getString(R.string.trackGraphs_distance), background(stats.getDistance(true, mCancelIndicator)
                .map(new Func1<Double, String>() {
                    @Override
                    public String call(Double metres) {
                        return DistanceFormatter.writeLengthToString(c, metres, units, true);
                    }
                })));
        mStatsTable.add(c.getString(R.string.trackStats_duration), background(stats.getDuration(mCancelIndicator)
                .map(new Func1<Long, String>() {
                    @Override
                    public String call(Long millis) {
                        // Whole minutes only, and seconds are dropped: 5,430,000 ms is 90 minutes,
                        // shown as 1:30, while 59,999 ms shows as 0:00.
                        long minutes = millis / 60000;
                        return String.format("%d:%02d", minutes / 60, minutes % 60);
                    }
                })));
        // Speed and height rows go through helpers that map the raw value to a string and then
        // apply background, like the distance and duration rows.
        mStatsTable.add(c.getString(R.string.trackview_speed_average), speed(c, stats.getAverageSpeed(mCancelIndicator), units));
        mStatsTable.add(c.getString(R.string.trackview_speed_maximum), speed(c, stats.getMaxSpeed(mCancelIndicator), units));
        mStatsTable.add(c.getString(R.string.RD_InfoDetail_heightGainString), height(c, stats.getHeightGain(mCancelIndicator), units));
        mStatsTable.add(c.getString(R.string.RD_InfoDetail_heightLossString), height(c, stats.getHeightLoss(mCancelIndicator), units));
        mStatsTable.add(c.getString(R.string.RD_InfoDetail_maxHeightString), height(c, stats.getMaxHeight(mCancelIndicator), units));
        mStatsTable.update();
    }

    /**
     * Computed away from the main thread; a value that can't be computed stays empty.
     */
    private static Observable<String> background(Observable<String> value) {
        // subscribeOn covers the whole chain passed in, so the unit formatting in each map also
        // runs on the CPU scheduler, and onErrorReturn catches failures from both the computation
        // and the formatting.
        return value.subscribeOn(VRSchedulers.cpu()).onErrorReturn(new Func1<Throwable, String>() {
            @Override
            public String call(Throwable throwable) {
                return "";
            }
        });
    }

    private static Observable<String> speed(final Context c, Observable<Double> metresPerSecond, final int units) {
        return background(metresPerSecond.map(new Func1<Double, String>() {
            @Override
            public String call(Double value) {
                return DistanceFormatter.writeSpeedMetresPerSecondToString(c, value, units, true);
            }
        }));
    }

    private static Observable<String> height(final Context c, Observable<Double> metres, final int units) {
        return background(metres.map(new Func1<Double, String>() {
            @Override
            public String call(Double value) {
                return DistanceFormatter.writeHeightToString(c, value, units, true);
            }
        }));
    }
}
