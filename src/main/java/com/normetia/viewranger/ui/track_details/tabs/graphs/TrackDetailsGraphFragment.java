/*
 * Shows a recorded track as line charts inside a scrolling fragment, with four labelled buttons
 * that switch between speed, height (GPS and map), heart-rate and a combined view. trackLoaded
 * stores the track, unlocks the buttons and draws the speed chart. Each show method subscribes to
 * an Observable that builds GraphData on the computation scheduler, and hands the result to
 * showGraphs on the main thread. showGraphs turns the data into MPAndroidChart sets and keeps the
 * time array in xData. That array links chart taps, which are published through
 * getTimeSelectedObservable, to cursor moves from the progress view, which highlight the matching
 * sample.
 */
package com.normetia.viewranger.ui.track_details.tabs.graphs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.GraphData;
import com.normetia.viewranger.android.overlay.VRObjectDetailsGraphView;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackGraphStats;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.track_details.views.TrackProgressView;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Receives cursor and limit moves from a TrackProgressView through OnHandleMove; only cursor moves
 * change the chart.
 */
public class TrackDetailsGraphFragment extends ScrollFragmentWithPlaceholder implements TrackProgressView.OnHandleMove {
    private LineChart mGraphView;
    private View mGraphViewWrapper;
    private ProgressWheel mGraphViewSpinner;
    private View mStatsTableWrapper;
    private TextView mAllText;
    private TextView mSpeedText;
    private TextView mHeightText;
    private TextView mHRText;
    private VRTrack mTrack;
    /**
     * Passed to the blocking stats and graph-data calls so that they can be stopped; onCreate
     * replaces it and onDestroy cancels it.
     */
    CancelIndicator mCancelIndicator = null;
    /**
     * Holds the time array of the most recently drawn chart, read by the tap listener and
     * onCursorMove; it stays null until showGraphs first runs.
     */
    double[] xData = null; // Time data, shared to all graphs
    /**
     * Set only by trackLoaded; the four buttons ignore clicks while it is false, so no graph
     * Observable can run before mTrack exists.
     */
    private boolean loaded;

    /**
     * Once the speed, height or all-graph getters have set their field, they return the stored
     * Observable, whose cache() replays the first list it computed, with the view width and length
     * setting of that moment, to later subscribers.
     */
    Observable<ArrayList<GraphData>> mCachedAllGraphs = null;
    Observable<ArrayList<GraphData>> mCachedSpeedGraphs = null;
    Observable<ArrayList<GraphData>> mCachedHeightGraphs = null;
    Observable<ArrayList<GraphData>> mCachedHeartRateGraphs = null;
    /**
     * Data-set index of the last tapped chart entry, or -1 before any tap; onCursorMove highlights
     * in this set while it still exists.
     */
    private int mSelectedGraphIndex = -1;

    /**
     * Emits the track time of each tapped chart value; being a PublishSubject, it gives
     * subscribers only the taps that come after they subscribe.
     */
    private PublishSubject<Long> mTimeSelectedSubject = PublishSubject.create();

    /**
     * Puts the track id in the arguments bundle under "trackId"; the track object itself comes
     * later through trackLoaded.
     */
    public static TrackDetailsGraphFragment newInstance(int trackId) {
        Bundle args = new Bundle();
        args.putInt("trackId", trackId);

        TrackDetailsGraphFragment trackDetailsMapFragment = new TrackDetailsGraphFragment();
        trackDetailsMapFragment.setArguments(args);
        return trackDetailsMapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels any earlier indicator before replacing it, so that work started with the old one
        // can stop rather than run on.
        if(mCancelIndicator != null) mCancelIndicator.cancel();
        mCancelIndicator = new CancelIndicator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The initial placeholder height is the map header plus the progress bar height, and the
        // final header size comes from the placeholder dimension.
        int initialPlaceHolderHeight = getResources().getDimensionPixelSize(R.dimen.track_header_map_height) + getResources().getDimensionPixelSize(R.dimen.track_header_progress_height);
        setHeaderSize(getResources().getDimensionPixelSize(R.dimen.track_header_placeholder_height), initialPlaceHolderHeight);

        mView = inflater.inflate(R.layout.fragment_track_graphs, container, false);

        mScrollView = (ObservableScrollView) mView.findViewById(R.id.scroll_view);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mScrollView.setScrollViewListener(this);

        mGraphView = (LineChart) mView.findViewById(R.id.linechart);
        mGraphViewWrapper = mView.findViewById(R.id.linechart_wrapper);

        mGraphViewSpinner = (ProgressWheel) mView.findViewById(R.id.linechart_spinner);

        StatsTable statsTable = (StatsTable) mView.findViewById(R.id.statstable);
        mStatsTableWrapper = mView.findViewById(R.id.statstable_wrapper);

        mAllText = (TextView) mView.findViewById(R.id.all_graph_text);
        mSpeedText = (TextView) mView.findViewById(R.id.speed_graph_text);
        mHeightText = (TextView) mView.findViewById(R.id.map_h_graph_text);
        mHRText = (TextView) mView.findViewById(R.id.map_hr_graph_text);


        // An empty no-data text keeps the blank chart silent while the spinner covers it.
        mGraphView.setNoDataText("");

        // While the chart is zoomed in, a touch-down stops the scroll view from taking the gesture
        // so that the chart can be panned, and up or cancel gives the gesture back. Returning
        // false lets the chart handle the touch as well.
        mGraphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (!mGraphView.isFullyZoomedOut())
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }
        });

        // Starts with the spinner running and every label disabled; trackLoaded later enables the
        // speed label.
        showGraphSpinner(true);
        enableText(null);

        // The enabled label marks the chart on screen. A click does nothing if that chart is
        // already shown or the track is not loaded; otherwise it starts loading the chart and
        // makes its label the only enabled one. The other three buttons follow the same pattern.
        mView.findViewById(R.id.all_graph_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mAllText.isEnabled() && loaded) {
                    showAllGraphs();
                    enableText(mAllText);
                }
            }
        });

        mView.findViewById(R.id.speed_graph_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mSpeedText.isEnabled() && loaded) {
                    showSpeedGraph();
                    enableText(mSpeedText);
                }
            }
        });

        mView.findViewById(R.id.map_hr_graph_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mHRText.isEnabled() && loaded) {
                    showHeartRateGraph();
                    enableText(mHRText);
                }
            }
        });

        mView.findViewById(R.id.map_h_graph_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mHeightText.isEnabled() && loaded) {
                    showHeightGraphs();
                    enableText(mHeightText);
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroy() {
        // Cancelling before super lets blocking stats work that is still on the computation thread
        // stop early.
        if(mCancelIndicator != null) mCancelIndicator.cancel();
        super.onDestroy();
    }

    /**
     * mTrack must be set before showSpeedGraph, because the speed Observable reads mTrack when it
     * is subscribed. If the duration is missing or not positive, or the track has no points, the
     * chart wrapper and the time-based buttons are hidden and the height graphs are selected
     * instead.
     */
    public void trackLoaded(final VRTrack track, ProgressBarManager progressBarManager) {
        mTrack = track;
        loaded = true;
        enableText(mSpeedText);
        showSpeedGraph();

        // Observed on the main thread because the callback changes views.
        track.getStats().getDuration(mCancelIndicator).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                if (aLong == null || aLong <= 0 || mTrack.getPoints() == null || mTrack.getPoints().size() == 0) {
                    if (getActivity() == null || !getActivity().isFinishing()) {
                        mGraphViewWrapper.setVisibility(View.GONE);
                        mAllText.setVisibility(View.GONE);
                        mSpeedText.setVisibility(View.GONE);
                        enableText(mHeightText);
                        showHeightGraphs();
                    }
                }
            }
        });

        // The heart-rate button is shown only when the average heart rate is a real number. Errors
        // are swallowed, so a failure leaves the button as the layout defines it.
        mTrack.getStats().getAverageHeartRate().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
            @Override
            public void call(Double aDouble) {
                if(aDouble == null || aDouble.isNaN()){
                    mView.findViewById(R.id.map_hr_graph_button).setVisibility(View.GONE);
                } else {
                    mView.findViewById(R.id.map_hr_graph_button).setVisibility(View.VISIBLE);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }

    /**
     * Hides the subject behind asObservable, so callers can subscribe but cannot push times.
     */
    public Observable<Long> getTimeSelectedObservable() {
        return mTimeSelectedSubject.asObservable();
    }

    /**
     * INVISIBLE rather than GONE keeps the chart's layout space, so the page does not jump when
     * the spinner hides.
     */
    private void showGraphSpinner(boolean isShown) {
        if (isShown){
            mGraphViewSpinner.spin();
            mGraphView.setVisibility(View.INVISIBLE);
        } else {
            mGraphViewSpinner.stopSpinning();
            mGraphView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Y labels are whole numbers followed by UNIT_SPACE and the speed unit for the user's length
     * setting; for example, 12.6 is shown as 13 with the unit. The formatter reads the setting
     * each time it draws.
     */
    private void showSpeedGraph() {
        final IAxisValueFormatter yAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Context context = VRApplication.getAppContext();
                String units = DistanceFormatter.getSpeedUnitAbbreviation(context, UserSettings.getInstance().getLengthType());
                NumberFormat numberFormat = DecimalFormat.getInstance();
                numberFormat.setMaximumFractionDigits(0);
                numberFormat.setMinimumFractionDigits(0);
                return numberFormat.format(value) + DistanceFormatter.UNIT_SPACE + units;
            }
        };
        showGraphSpinner(true);
        // Subscribing starts the computation on the computation scheduler set in getSpeedGraph,
        // and the list arrives on the main thread for drawing.
        getSpeedGraph().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<GraphData>>() {
            @Override
            public void call(ArrayList<GraphData> graphses) {
                showGraphs(graphses, true, yAxisValueFormatter);
            }
        });
        mStatsTableWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Height labels are formatted by writeHeightToStringInternal, using the height type derived
     * from the current length setting.
     */
    private void showHeightGraphs() {
        final IAxisValueFormatter yAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int heightUnits = DistanceFormatter.getTypeForHeight(UserSettings.getInstance().getLengthType());
                return DistanceFormatter.writeHeightToStringInternal(VRApplication.getAppContext(), value, heightUnits, true, true);
            }
        };
        showGraphSpinner(true);
        getHeightGraphs().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<GraphData>>() {
            @Override
            public void call(ArrayList<GraphData> graphses) {
                showGraphs(graphses, true, yAxisValueFormatter);
            }
        });
        mStatsTableWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Heart-rate labels are rounded to whole numbers and followed by the heartbeat unit string.
     */
    private void showHeartRateGraph() {
        final IAxisValueFormatter yAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "" + Math.round(value) + DistanceFormatter.UNIT_SPACE + getString(R.string.HKit_HEARTBEAT_UNIT);
            }
        };
        showGraphSpinner(true);
        getHeartRateGraph().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<GraphData>>() {
            @Override
            public void call(ArrayList<GraphData> graphses) {
                showGraphs(graphses, true, yAxisValueFormatter);
            }
        });
        mStatsTableWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * The combined view passes no formatter and isSingleGraph false, so each series is normalised,
     * the left axis is hidden and the stats table is hidden too.
     */
    private void showAllGraphs() {
        showGraphSpinner(true);
        getAllGraphs().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<GraphData>>() {
            @Override
            public void call(ArrayList<GraphData> data) {
                showGraphs(data, false, null);
            }
        });
        mStatsTableWrapper.setVisibility(View.GONE);
    }

    /**
     * Returns at once if the activity is gone or finishing, because the views may no longer be
     * valid. A null list, which getAllGraphs emits for a track without points, clears the chart
     * and stops the spinner.
     */
    private void showGraphs(final List<GraphData> mGraphs, boolean isSingleGraph, final IAxisValueFormatter yAxisValueFormatter) {

        if ((getActivity() == null) || getActivity().isFinishing()) return;
        if (mGraphs == null) {
            mGraphView.clear();
            showGraphSpinner(false);
            return;
        }

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        float min = Float.NaN;
        // With several graphs, shouldHideLegend is passed as shouldNormalise, which scales each
        // series to 0–1000 of its own maximum so that different units can share one axis.
        final boolean shouldHideLegend = !isSingleGraph;
        boolean hasUndefinedGranuality = false;
        for (GraphData graphData : mGraphs) {
            List<LineDataSet> graphDatas = dataGraphToLineDataSets(graphData, shouldHideLegend);

            // Each NaN-separated segment gets the same styling; a graph colour of 0 counts as
            // unset and gets a translucent fallback.
            for (LineDataSet set : graphDatas) {
                set.setLineWidth(1.5f);
                set.setHighLightColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
                set.setHighlightLineWidth(1);
                if (graphData.getColor() != 0){
                    set.setColor(graphData.getColor());
                } else {
                    set.setColor(0x33000000);
                }
                lineDataSets.add(set);
                // The left axis takes the smallest granularity among the graphs, but if any graph
                // has a NaN granularity, none is applied. For example, speed with granularity 1
                // keeps the axis step at 1 or more.
                if(Float.isNaN(graphData.getGranuality())) {
                    hasUndefinedGranuality = true;
                } else if (Float.isNaN(min) || graphData.getGranuality() < min) {
                    min = graphData.getGranuality();
                }
            }
        }
        if(hasUndefinedGranuality) min = Float.NaN;

        // The x value of every entry is a sample index, so the x-axis formatter maps that index
        // back into the first graph's time array and divides by 1000 to get seconds before
        // formatting.
        xData = mGraphs.get(0).getxData();
        final double maxTimeValue = mGraphs.get(0).getMaxXvalue();
        mGraphView.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Indexes past the end of the time array get an empty label.
                if (mGraphs.isEmpty() || value >= mGraphs.get(0).getxData().length) return "";
                return formatTimeLabel(mGraphs.get(0).getxData()[(int) value] / 1000, maxTimeValue);
            }
        });

        ChartData<ILineDataSet> data = new LineData(lineDataSets);

        mGraphView.clear();
        mGraphView.clearAnimation();
        Description description = new Description();
        description.setText("");
        mGraphView.setDescription(description);
        mGraphView.setDoubleTapToZoomEnabled(false);
        mGraphView.setHighlightPerDragEnabled(false);
        // The data is set only when at least one point exists; otherwise the chart stays cleared.
        if (data.getEntryCount() > 0){
            mGraphView.setData(data);
        }

        // Only the first segment of each graph has a title, so dropping the entries with null
        // labels leaves one legend entry per graph.
        Legend legend = mGraphView.getLegend();
        LegendEntry[] entries = legend.getEntries();
        ArrayList<LegendEntry> newLegendEntries = new ArrayList<>();
        for (LegendEntry entry : entries) {
            if (entry.label != null){
                newLegendEntries.add(entry);
            }
        }
        legend.setEntries(newLegendEntries);
        mGraphView.getAxisRight().setEnabled(false);
        // The left axis is shown only for a single graph, because normalised values in the
        // combined view have no common unit.
        mGraphView.getAxisLeft().setEnabled(isSingleGraph);
        mGraphView.getAxisLeft().setGranularityEnabled(true);
        if(!Float.isNaN(min)) mGraphView.getAxisLeft().setGranularity(min);

        mGraphView.getAxisLeft().setValueFormatter(yAxisValueFormatter);

        mGraphView.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The entry's x value is an index into xData. For example, tapping the entry at x 5
        // publishes (long) xData[5] and remembers which data set was tapped.
        mGraphView.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                mSelectedGraphIndex = highlight.getDataSetIndex();
                double timeValue = xData[(int) entry.getX()];
                mTimeSelectedSubject.onNext((long)timeValue);
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // The spinner stops only after the chart has been fully set up, so a half-configured chart
        // is never shown.
        showGraphSpinner(false);
    }

    /**
     * Splits the y data at NaN samples into separate sets, so gaps are not bridged, and uses the
     * sample index as x. For example, [1, 2, NaN, 4] gives {(0,1),(1,2)} with the title and
     * {(3,4)} without one. When normalising, the value is value×1000/max, so 25 with a maximum of
     * 50 becomes 500.
     */
    private List<LineDataSet> dataGraphToLineDataSets(GraphData graphData, boolean shouldNormalise) {
        ArrayList<LineDataSet> dataSetses = new ArrayList<>();
        double[] yDatas = graphData.getYData();
        ArrayList<Entry> lineDataVals = null;
        for(int i = 0; i < yDatas.length; i++){
            double value = shouldNormalise ? yDatas[i] * 1000 / graphData.getMaxYdata() : yDatas[i];
            if(Double.isNaN(value)){
                if(lineDataVals != null) {
                    String title = dataSetses.isEmpty() ? graphData.getTitle() : null;
                    dataSetses.add(dataGraphToLineDataSets_createSet(lineDataVals, title));
                }
                lineDataVals = null;
            } else {
                if(lineDataVals == null) lineDataVals = new ArrayList<>();
                lineDataVals.add(new Entry(i,(float)value));
            }
        }

        if(lineDataVals != null) {
            String title = dataSetses.isEmpty() ? graphData.getTitle() : null;
            dataSetses.add(dataGraphToLineDataSets_createSet(lineDataVals, title));
        }
        return dataSetses;
    }

    /**
     * Turns off circles and value labels; the black line colour set here is replaced by the colour
     * chosen in showGraphs.
     */
    private LineDataSet dataGraphToLineDataSets_createSet(ArrayList<Entry> lineDataVals, String title) {

        LineDataSet set = new LineDataSet(lineDataVals, title);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setColor(Color.BLACK);
        set.setFillColor(0x33555555);
        return set;
    }

    /**
     * value is in seconds and maxXValue in milliseconds. Tracks shorter than an hour get mm:ss,
     * longer ones h:mm. For example, 125 s with a maximum of 1,800,000 gives "02:05", and 3725 s
     * with a maximum of 7,200,000 gives "1:02".
     */
    public String formatTimeLabel(double value, double maxXValue) {
        int seconds = (int)(value % 60);
        int minutes = (int) ((value / 60) % 60);
        int hours   = (int) (value / 3600);

        String secondsString = ((seconds < 10) ? "0" : "") + seconds;
        String minutesString = ((minutes < 10) ? "0" : "") + minutes;
        String hoursString = "" + hours;

        String timeLabel = (maxXValue / 1000 < 3600) ?  minutesString + ":" + secondsString : hoursString + ":" + minutesString;
        return timeLabel;
    }

    /**
     * Disables and greys all four labels, then enables and colours the given one; null leaves them
     * all disabled, as on first display.
     */
    private void enableText(TextView textView) {
        mAllText.setEnabled(false);
        mAllText.setTextColor(VRApplication.getAppContext().getResources().getColor(R.color.textDisabled));

        mSpeedText.setEnabled(false);
        mSpeedText.setTextColor(VRApplication.getAppContext().getResources().getColor(R.color.textDisabled));

        mHeightText.setEnabled(false);
        mHeightText.setTextColor(VRApplication.getAppContext().getResources().getColor(R.color.textDisabled));

        mHRText.setEnabled(false);
        mHRText.setTextColor(VRApplication.getAppContext().getResources().getColor(R.color.textDisabled));
        if (textView != null){
            textView.setEnabled(true);
            textView.setTextColor(VRApplication.getAppContext().getResources().getColor(R.color.textPrimary));
        }
    }

    /**
     * On the first call, builds a cold Observable with subscribeOn(computation) and cache(); the
     * body runs on its first subscription and passes the fragment view's width to the
     * VRTrackGraphStats calls.
     */
    private Observable<ArrayList<GraphData>> getSpeedGraph() {
        if (mCachedSpeedGraphs != null) return mCachedSpeedGraphs;
        mCachedSpeedGraphs = Observable.create(new Observable.OnSubscribe<ArrayList<GraphData>>() {
            @Override
            public void call(Subscriber<? super ArrayList<GraphData>> subscriber) {
                int viewWidth = mView.getWidth();
                VRTrackStats stats = mTrack.getStats();
                int heightType = UserSettings.getInstance().getLengthType();
                GraphData speedTrackData = new GraphData();
                // Both calls keep the whole track. With duration D, the first call gives a window
                // of 2D, which exceeds D, so it returns [0, D], and the second does the same; with
                // D equal to 0 both return [0, 0].
                long[] dataWindow = getDataWindowForTrack(mTrack, 0, mTrack.getStats().getDurationBlocking(mCancelIndicator));
                dataWindow = getDataWindowForTrack(mTrack, dataWindow[0], dataWindow[1]);
                double[] xValues = VRTrackGraphStats.getTimeGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                // A null result means the work was cancelled, so an empty array stands in and the
                // chart draws no points.
                if (xValues == null) {
                    xValues = new double[0]; // progress cancelled
                }

                double speedMax = 0;

                double[] speedValues = VRTrackGraphStats.getSpeedGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (speedValues == null) {
                    speedValues = new double[0]; // progress cancelled
                } else {
                    // The data is smoothed first and then converted from m/s to the user's speed
                    // unit. Infinite values become 0 and are left out of the maximum, and because
                    // the maximum starts at 0 it is never negative.
                    speedValues = VRObjectDetailsGraphView.smooth(speedValues);
                    double[] convertedValues = new double[speedValues.length];
                    for (int i = 0; i < speedValues.length; i++) {
                        convertedValues[i] = DistanceFormatter.convertMetresPerSecondToSpeed(UserSettings.getInstance().getLengthType(), speedValues[i]);
                        if (!Double.isInfinite(convertedValues[i])) {
                            speedMax = Math.max(speedMax, convertedValues[i]);
                        } else {
                            convertedValues[i] = 0;
                        }
                    }
                    speedValues = convertedValues;
                }

                speedTrackData.setxData(xValues);
                speedTrackData.setYData(speedValues);
                speedTrackData.setType(1);
                speedTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_speed));
                speedTrackData.setMinYvalue(0);
                speedTrackData.setGranuality(1);
                speedTrackData.setMaxYvalue(speedMax);
                speedTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                // The maximum x value is the track duration in milliseconds, which formatTimeLabel
                // compares with an hour to choose the label format.
                speedTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                speedTrackData.setColor(0xFFCC00FF);

                ArrayList<GraphData> graphs = new ArrayList<>();
                graphs.add(speedTrackData);
                subscriber.onNext(graphs);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).cache();
        return mCachedSpeedGraphs;
    }

    /**
     * Builds a new cached Observable on each call and stores it in mCachedHeartRateGraphs, so
     * every visit to the heart-rate chart recomputes its data. Infinite samples become 0 and are
     * left out of the maximum.
     */
    private Observable<ArrayList<GraphData>> getHeartRateGraph() {
        mCachedHeartRateGraphs = Observable.create(new Observable.OnSubscribe<ArrayList<GraphData>>() {
            @Override
            public void call(Subscriber<? super ArrayList<GraphData>> subscriber) {
                int viewWidth = mView.getWidth();
                VRTrackStats stats = mTrack.getStats();
                GraphData hrGraphData = new GraphData();
                long[] dataWindow = getDataWindowForTrack(mTrack, 0, mTrack.getStats().getDurationBlocking(mCancelIndicator));
                dataWindow = getDataWindowForTrack(mTrack, dataWindow[0], dataWindow[1]);
                double[] xValues = VRTrackGraphStats.getTimeGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (xValues == null) {
                    xValues = new double[0]; // progress cancelled
                }

                double heartRateMax = 0;

                double[] heartRateValues = VRTrackGraphStats.getHRGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth);
                if (heartRateValues == null) {
                    heartRateValues = new double[0];
                } else {
                    double[] convertedValues = new double[heartRateValues.length];
                    for (int i = 0; i < heartRateValues.length; i++) {
                        convertedValues[i] = heartRateValues[i];
                        if (!Double.isInfinite(convertedValues[i])) {
                            heartRateMax = Math.max(heartRateMax, convertedValues[i]);
                        } else {
                            convertedValues[i] = 0;
                        }
                    }
                    heartRateValues = convertedValues;
                }

                hrGraphData.setxData(xValues);
                hrGraphData.setYData(heartRateValues);
                hrGraphData.setType(8);
                hrGraphData.setTitle(getString(R.string.trackStats_headline_heartrate));
                hrGraphData.setMinYvalue(0);
                hrGraphData.setGranuality(1);
                hrGraphData.setMaxYvalue(heartRateMax);
                hrGraphData.setFragmentIndexes(mTrack.getSegmentIndexes());
                hrGraphData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                hrGraphData.setColor(0xFFFF0000);

                ArrayList<GraphData> graphs = new ArrayList<>();
                graphs.add(hrGraphData);
                subscriber.onNext(graphs);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).cache();
        return mCachedHeartRateGraphs;
    }

    /**
     * Builds two series, a smoothed GPS height and an unsmoothed map height, both converted to the
     * user's height type. The GPS series is added first, so showGraphs takes its time array; both
     * series share the same xValues anyway.
     */
    private Observable<ArrayList<GraphData>> getHeightGraphs() {
        if (mCachedHeightGraphs != null) return mCachedHeightGraphs;
        mCachedHeightGraphs = Observable.create(new Observable.OnSubscribe<ArrayList<GraphData>>() {
            @Override
            public void call(Subscriber<? super ArrayList<GraphData>> subscriber) {
                ArrayList<GraphData> graphs = new ArrayList<>();
                int viewWidth = mView.getWidth();
                VRTrackStats stats = mTrack.getStats();
                int heightType = UserSettings.getInstance().getLengthType();
                GraphData heightMapTrackData = new GraphData();
                GraphData heightGpsTrackData = new GraphData();
                long[] dataWindow = getDataWindowForTrack(mTrack, 0, mTrack.getStats().getDurationBlocking(mCancelIndicator));
                dataWindow = getDataWindowForTrack(mTrack, dataWindow[0], dataWindow[1]);
                double[] xValues = VRTrackGraphStats.getTimeGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (xValues == null) {
                    xValues = new double[0]; // progress cancelled
                }

                double[][] heights = new double[2][];
                heights[0] = VRTrackGraphStats.getMapHeightGraphDataBlocking(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (heights[0] == null) heights[0] = new double[0];
                heights[1] = VRTrackGraphStats.getGPSHeightGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (heights[1] == null) heights[1] = new double[0];
                heights[1] = VRObjectDetailsGraphView.smooth(heights[1]);
                // The y range combines the track's converted minimum and maximum heights with the
                // extremes of the smoothed GPS series, so that both series fit.
                double heightMin = Math.min(DistanceFormatter.convertHeightToType(stats.getMinHeightBlocking(mCancelIndicator), heightType), VRMath.min(heights[1]));
                double heightMax = Math.max(DistanceFormatter.convertHeightToType(stats.getMaxHeightBlocking(mCancelIndicator), heightType), VRMath.max(heights[1]));

                heightMapTrackData.setxData(xValues);
                heightMapTrackData.setYData(VRUnits.convertHeightArrayToHeightTypeArray(heights[0], heightType, -32000.0));
                heightMapTrackData.setType(7);
                heightMapTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_mapHeight));
                heightMapTrackData.setMinYvalue(heightMin);
                heightMapTrackData.setMaxYvalue(heightMax);
                heightMapTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                heightMapTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                heightMapTrackData.setColor(0xFFFF6000);
                heightMapTrackData.setGranuality(1);

                heightGpsTrackData.setxData(xValues);
                heightGpsTrackData.setYData(VRUnits.convertHeightArrayToHeightTypeArray(heights[1], heightType, -32000.0));
                heightGpsTrackData.setType(7);
                heightGpsTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_gpsHeight));
                heightGpsTrackData.setMinYvalue(heightMin);
                heightGpsTrackData.setMaxYvalue(heightMax);
                heightGpsTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                heightGpsTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                heightGpsTrackData.setColor(0xFF0000FF);
                heightGpsTrackData.setGranuality(1);

                graphs.add(heightGpsTrackData);
                graphs.add(heightMapTrackData);
                subscriber.onNext(graphs);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).cache();
        return mCachedHeightGraphs;
    }

    /**
     * Emits null for a track with no points, which showGraphs turns into a cleared chart. The
     * window uses the time between the first and last points rather than the stats duration.
     */
    private Observable<ArrayList<GraphData>> getAllGraphs() {
        if (mCachedAllGraphs != null) return mCachedAllGraphs;
        mCachedAllGraphs = Observable.create(new Observable.OnSubscribe<ArrayList<GraphData>>() {
            @Override
            public void call(Subscriber<? super ArrayList<GraphData>> subscriber) {

                if ( (mTrack == null) || (mTrack.getPoints() == null) || (mTrack.getPoints().size() == 0)){
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                ArrayList<GraphData> graphs = new ArrayList<>();
                int viewWidth = mView.getWidth();
                VRTrackStats stats = mTrack.getStats();
                int heightType = UserSettings.getInstance().getLengthType();
                GraphData speedTrackData = new GraphData();
                GraphData distanceTrackData = new GraphData();
                GraphData heightMapTrackData = new GraphData();
                GraphData heightGpsTrackData = new GraphData();
                GraphData heartRateGraphData = new GraphData();
                long[] dataWindow = getDataWindowForTrack(mTrack, 0, mTrack.getLastPoint().getTime() - mTrack.getPoint(0).getTime());
                dataWindow = getDataWindowForTrack(mTrack, dataWindow[0], dataWindow[1]);
                double[] xValues = VRTrackGraphStats.getTimeGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (xValues == null) {
                    xValues = new double[0]; // progress cancelled
                }

                // Each slot is fetched, replaced by an empty array if null, and then smoothed
                // before use.
                double[][] data = new double[5][]; // distance, speed, height(map), height (gps), heartRate

                data[0] = VRTrackGraphStats.getDistanceGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (data[0] == null) data[0] = new double[0];
                data[0] = VRObjectDetailsGraphView.smooth(data[0]);

                data[1] = VRTrackGraphStats.getSpeedGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (data[1] == null) data[1] = new double[0];
                data[1] = VRObjectDetailsGraphView.smooth(data[1]);

                data[2] = VRTrackGraphStats.getMapHeightGraphDataBlocking(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (data[2] == null) data[2] = new double[0];
                data[2] = VRObjectDetailsGraphView.smooth(data[2]);

                data[3] = VRTrackGraphStats.getGPSHeightGraphData(mTrack, dataWindow[0], dataWindow[1], viewWidth, mCancelIndicator);
                if (data[3] == null) data[3] = new double[0];
                data[3] = VRObjectDetailsGraphView.smooth(data[3]);

                // The shared height range uses the stats extremes and the smoothed GPS series, as
                // in getHeightGraphs.
                double heightMin = Math.min(DistanceFormatter.convertHeightToType(stats.getMinHeightBlocking(mCancelIndicator), heightType), VRMath.min(data[3]));
                double heightMax = Math.max(DistanceFormatter.convertHeightToType(stats.getMaxHeightBlocking(mCancelIndicator), heightType), VRMath.max(data[3]));

                distanceTrackData.setxData(xValues);
                distanceTrackData.setYData(data[0]);
                distanceTrackData.setType(4);
                distanceTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_distance));
                distanceTrackData.setMinYvalue(0);
                distanceTrackData.setMaxYvalue(VRMath.max(data[0]));
                distanceTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                distanceTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                distanceTrackData.setColor(0xFF000000);
                graphs.add(distanceTrackData);

                speedTrackData.setxData(xValues);
                // Speed is converted to the user's unit here, and its maximum comes from the
                // track's maximum speed rather than from the series.
                speedTrackData.setYData(VRUnits.convertSpeedArrayToSpeedTypeArray(data[1], heightType, Double.MAX_VALUE));
                speedTrackData.setType(1);
                speedTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_speed));
                speedTrackData.setMinYvalue(0);
                speedTrackData.setMaxYvalue(VRUnits.convertMetresPerSecondToSpeed(heightType, stats.getMaxSpeedBlocking(mCancelIndicator)));
                speedTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                speedTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                speedTrackData.setColor(0xFFCC00FF);
                graphs.add(speedTrackData);

                heightGpsTrackData.setxData(xValues);
                heightGpsTrackData.setYData(VRUnits.convertHeightArrayToHeightTypeArray(data[3], heightType, Double.NaN));
                heightGpsTrackData.setType(7);
                heightGpsTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_gpsHeight));
                heightGpsTrackData.setMinYvalue(heightMin);
                heightGpsTrackData.setMaxYvalue(heightMax);
                heightGpsTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                heightGpsTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                heightGpsTrackData.setColor(0xFF0000FF);
                graphs.add(heightGpsTrackData);

                heightMapTrackData.setxData(xValues);
                heightMapTrackData.setYData(VRUnits.convertHeightArrayToHeightTypeArray(data[2], heightType, Double.NaN));
                heightMapTrackData.setType(7);
                heightMapTrackData.setTitle(VRApplication.getAppContext().getString(R.string.trackGraphs_mapHeight));
                heightMapTrackData.setMinYvalue(heightMin);
                heightMapTrackData.setMaxYvalue(heightMax);
                heightMapTrackData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                heightMapTrackData.setFragmentIndexes(mTrack.getSegmentIndexes());
                heightMapTrackData.setColor(0xFFFF6000);
                graphs.add(heightMapTrackData);

                if(data[4] != null) {
                    heartRateGraphData.setxData(xData);
                    heartRateGraphData.setYData(data[4]);
                    heartRateGraphData.setType(8);
                    heartRateGraphData.setTitle(getString(R.string.trackStats_headline_heartrate));
                    heartRateGraphData.setMinYvalue(0);
                    heartRateGraphData.setGranuality(1);
                    heartRateGraphData.setMaxYvalue(Double.NaN);
                    heartRateGraphData.setFragmentIndexes(mTrack.getSegmentIndexes());
                    heartRateGraphData.setMaxXvalue(stats.getDurationBlocking(mCancelIndicator));
                    heartRateGraphData.setColor(0xFFFF0000);
                    graphs.add(heartRateGraphData);
                }

                subscriber.onNext(graphs);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).cache();
        return mCachedAllGraphs;
    }

    /**
     * The window spans twice the requested range. If that is longer than the track, the whole
     * track [0, duration] is used; otherwise the window starts a quarter of its length before
     * dataStart, clamped at 0. For example, with a duration of 10000 and a range of 4000–5000, the
     * window is 2000, giving [3500, 5500].
     */
    private long[] getDataWindowForTrack(VRTrack track, long dataStart, long dataEnd) {
        long dataWindow = 2 * (dataEnd - dataStart);
        long duration = track.getStats().getDurationBlocking(mCancelIndicator);
        long windowEnd;
        long windowStart = 0;
        if (dataWindow > duration){
            windowEnd = track.getStats().getDurationBlocking(mCancelIndicator);
        } else {
            windowStart = Math.max(0, dataStart - dataWindow / 4);
            windowEnd = windowStart + dataWindow;
        }

        return new long[]{windowStart, windowEnd};
    }

    /**
     * The binary search widens the long key to double. A hit returns its index, and a miss returns
     * −(insertion point)−1, whose absolute value is then clamped to the last index. With samples
     * 0, 1000, …, 4000, a time of 2000 gives index 2, 2500 gives 4, and anything above 4000 gives
     * 4.
     */
    @Override
    public void onCursorMove(long timeFromPathStart, boolean doNotShowPopup) {
        if (xData != null && mGraphView != null) {
            int index = Arrays.binarySearch(xData, timeFromPathStart);
            if (Math.abs(index) > (xData.length))
                index = xData.length - 1;
            else {
                if (Math.abs(index) == xData.length)
                    index = xData.length - 1;
                else
                    index = Math.abs(index);
            }

            int graphIndex = 0;
            // The highlight goes to the last tapped data set while the current chart still has
            // that many sets, and otherwise to set 0.
            if (mSelectedGraphIndex >= 0 && mGraphView.getLineData().getDataSetCount() > mSelectedGraphIndex) {
                graphIndex = mSelectedGraphIndex;
            }
            // When doNotShowPopup is true, the cursor move changes nothing on the chart.
            if (!doNotShowPopup) {
                mGraphView.highlightValue(index, graphIndex);
            }

        }
    }

    /**
     * Changes to the range limits in the progress view do not affect the charts.
     */
    @Override
    public void onLimitMove(long startTimeFromPathStart, long endTimeFromPathStart) {

    }
}
