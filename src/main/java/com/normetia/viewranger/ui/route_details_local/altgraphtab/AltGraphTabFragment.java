/*
 * Shows a route's elevation profile as a line chart, together with a one-column table of height
 * and length figures. The route is named by a POI ID in the fragment arguments and is reloaded on
 * every start; when it arrives on the main thread, the graph and stats are filled in, but only if
 * the fragment is still added. Graph samples are taken on a background scheduler into a GraphData
 * and turned into chart line sets that break wherever a value is NaN. A spinner covers the chart
 * while that runs. Touches on the chart stop the surrounding scroll view from taking the gesture
 * while the chart is zoomed in.
 */
package com.normetia.viewranger.ui.route_details_local.altgraphtab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.GraphData;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRRouteStats;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.views.StatsTable;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AltGraphTabFragment extends Fragment {

    /**
     * Set only by a load whose POI ID matches mRouteId; read by the graph and stats builders.
     */
    private VRRoute mRoute;
    /**
     * POI ID of the most recent load request; results for any other ID are dropped.
     */
    private int mRouteId;
    /**
     * Root view, also read from the background graph builder.
     */
    private View mView;
    private NestedScrollView mScrollView;

    private StatsTable mStatsTable;

    private ProgressWheel mGraphViewSpinner;
    private LineChart mGraphView;

    public static AltGraphTabFragment newInstance(VRRoute route, boolean isImageAvailable) {
        AltGraphTabFragment fragment = new AltGraphTabFragment();

        Bundle bundle = new Bundle();
        // The key "routePoiId" must match the one onStart reads back. The route itself is not
        // stored; it is loaded again from persistence.
        bundle.putInt("routePoiId", route.getPOIID());
        bundle.putBoolean("hasRouteImage", isImageAvailable);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_route_local_altgraph, container, false);

        mGraphView = mView.findViewById(R.id.linechart);
        View graphHolder = mView.findViewById(R.id.linechart_wrapper);
        mGraphViewSpinner = (ProgressWheel)mView.findViewById(R.id.linechart_spinner);
        // An empty no-data text keeps the chart blank, since the spinner stands in for it while
        // loading.
        mGraphView.setNoDataText("");

        mStatsTable = (StatsTable) mView.findViewById(R.id.statstable);
        mScrollView = mView.findViewById(R.id.scroll_view);
        mGraphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // When the chart is zoomed in, the scroll view is told not to intercept
                        // this gesture, so drags pan the chart instead of scrolling the page. When
                        // fully zoomed out, the page scrolls as usual.
                        if (!mGraphView.isFullyZoomedOut()) {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Interception is allowed again at the end of every gesture, so the next
                        // gesture starts from normal scrolling.
                        mScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the chart's own touch handling, which
                // performs the zoom and pan.
                return false;
            }
        });


        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the fragment reloads the route and redraws
        // everything.
        loadRoute(getArguments().getInt("routePoiId"));
    }

    public void loadRoute(int poiId) {
        // Recorded before the load starts so that a result arriving after a newer request can be
        // recognised.
        mRouteId = poiId;
        //Load route details
        RoutesPersistenceController.loadRoute(poiId).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute route) {
                        // Null routes, and routes whose ID differs from the latest request, are
                        // ignored. For example, if loadRoute(5) and then loadRoute(7) run, a late
                        // result for 5 is dropped.
                        if (route != null && route.getPOIID() == mRouteId) {
                            mRoute = route;
                            onRouteLoaded();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Load failures are only logged; the chart and table keep whatever they
                        // showed before.
                        e.printStackTrace();
                    }
                });
    }

    private void onRouteLoaded() {
        // Don't continue with loading anything new if we've been detached
        if (!isAdded())
            return;

        // Both steps read mRoute, which is why they start only after a matching load has set it.
        showHeightGraphs();
        showStats();
    }

    private void showStats() {
        mRoute.getStats().getStatistics(null).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<double[]>() {
                    @Override
                    public void call(double[] stats) {
                        // Clearing first stops repeated loads from stacking duplicate rows.
                        mStatsTable.clear();
                        // one column
                        mStatsTable.setColumns(1);
                        // ascent, descent, max/min height and length
                        int heightUnits = UserSettings.getInstance().getLengthType();
                        // Indexes 2 to 5 are written as heights and index 1 as a length, each
                        // under the label beside it, so the array must hold at least six values.
                        mStatsTable.add(getString(R.string.RD_InfoDetail_heightGainString), DistanceFormatter.writeHeightToString(getActivity(), stats[2], heightUnits, true));
                        mStatsTable.add(getString(R.string.RD_InfoDetail_heightLossString), DistanceFormatter.writeHeightToString(getActivity(), stats[3], heightUnits, true));
                        mStatsTable.add(getString(R.string.RD_InfoDetail_maxHeightString), DistanceFormatter.writeHeightToString(getActivity(), stats[4], heightUnits, true));
                        mStatsTable.add(getString(R.string.RD_InfoDetail_minHeightString), DistanceFormatter.writeHeightToString(getActivity(), stats[5], heightUnits, true));
                        mStatsTable.add(getString(R.string.RD_InfoDetail_realLengthString), DistanceFormatter.writeLengthToString(getActivity(), stats[1], UserSettings.getInstance().getLengthType(), true));

                        mStatsTable.update();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    private void showHeightGraphs() {
        // Reads the length setting each time a label is drawn, so y labels follow the user's
        // current units.
        final IAxisValueFormatter yAxisValueFormatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int heightUnits = DistanceFormatter.getTypeForHeight(UserSettings.getInstance().getLengthType());
                return DistanceFormatter.writeHeightToStringInternal(VRApplication.getAppContext(), value, heightUnits, true, true);
            }
        };
        // The spinner is hidden again by showGraphs on its drawing and no-data paths, or by the
        // error handler below.
        showGraphSpinner(true);
        getHeightGraphs().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<ArrayList<GraphData>>() {
                    @Override
                    public void call(ArrayList<GraphData> graphs) {
                        // Passing true keeps the y axis visible, so dataGraphToLineDataSets plots
                        // the values unscaled.
                        showGraphs(graphs, true, yAxisValueFormatter);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        e.printStackTrace();
                        // On error the spinner stops and the chart is made visible again.
                        showGraphSpinner(false);
                    }
                });
    }

    /**
     * Create height graphs for this route's stats. Does some work, so it is
     * subscribed on a background scheduler.
     * @return Observable - one event with a list of graphs in
     */
    private Observable<ArrayList<GraphData>> getHeightGraphs() {
        // The graph is built inside the subscription, so its work runs on the scheduler chosen by
        // subscribeOn below rather than on the calling thread.
        return Observable.create(new Observable.OnSubscribe<ArrayList<GraphData>>() {
            @Override
            public void call(Subscriber<? super ArrayList<GraphData>> subscriber) {
                ArrayList<GraphData> resultHeightGraphDatasList = new ArrayList<GraphData>();

                mView.getWidth();
                // Requires mRoute to be set; the only caller runs after onRouteLoaded.
                VRRouteStats stats = mRoute.getStats();
                int heightType = UserSettings.getInstance().getLengthType();
                double[] resultHeightGraphDatas = stats.getMapHeightGraphData(100, null);
                GraphData graphData = new GraphData();
                // With an empty x array, each sample's index becomes its x position in
                // dataGraphToLineDataSets.
                graphData.setxData(new double[0]);
                // The route's full length; the x-axis formatter scales x positions against it to
                // label distances.
                graphData.setMaxXvalue(stats.getLengthBlocking());


                // Heights are converted into the user's chosen units before plotting.
                double[] convertedHeightData = VRUnits.convertHeightArrayToHeightTypeArray(resultHeightGraphDatas, heightType, -32000.0);
                graphData.setYData(convertedHeightData);
                graphData.setType(7);
                // Non-zero, so showGraphs applies this colour to every line set of the graph.
                graphData.setColor(0xFFFF6000);
                resultHeightGraphDatasList.add(graphData);

                // Emits exactly one list and then completes.
                subscriber.onNext(resultHeightGraphDatasList);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.network());
    }

    private void showGraphs(List<GraphData> graphData, boolean showYAxis, IAxisValueFormatter yAxisValueFormatter) {


        // Returns without touching the chart when the fragment has no activity or that activity is
        // finishing.
        if (getActivity() == null || getActivity().isFinishing())
            return; // not visible

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        // Hiding the y axis switches dataGraphToLineDataSets to values scaled against each graph's
        // max y.
        boolean percentageBasedGraph = !showYAxis;

        boolean granualityWasNan = false;

        // Holds the smallest granularity seen so far; NaN means none has been seen yet.
        float minGranuality = Float.NaN;

        for (GraphData graph : graphData) {
            List<LineDataSet> lineDataSetList = dataGraphToLineDataSets(graph, percentageBasedGraph);

            // A graph with no y data, or with only NaN values, stops the whole draw: the spinner
            // is hidden and the chart keeps its earlier contents.
            if (lineDataSetList == null || lineDataSetList.size() == 0) {
                showGraphSpinner(false);
                return; //Graph Not Loaded yet
            } else {
                for (LineDataSet set : lineDataSetList) {
                    set.setLineWidth(1.5f);
                    set.setHighLightColor(this.getResources().getColor(R.color.colorPrimaryDarkGreen));
                    set.setHighlightLineWidth(1.0f);
                    // A colour of 0 means the graph set none, so a translucent default is used
                    // instead.
                    if (graph.getColor() != 0)
                        set.setColor(graph.getColor());
                    else
                        set.setColor(0x33000000);
                    dataSets.add(set);
                    if (Float.isNaN(graph.getGranuality())) {
                        granualityWasNan = true;
                    } else {
                        if (Float.isNaN(minGranuality) || graph.getGranuality() < minGranuality) {
                            minGranuality = graph.getGranuality();
                        }
                    }
                }

            }
        }

        // The axis gets a granularity only if every set's graph supplied one, and then the
        // smallest is used. For example, 10 and 5 give 5, while a single NaN leaves it unset.
        float granuality = Float.NaN;
        if (!granualityWasNan) {
            granuality = minGranuality;
        }

        // Only the first graph's x data and max x value are used for the axis, so the list must
        // not be empty.
        double[] xData = graphData.get(0).getxData();

        final double maxLengthValue = graphData.get(0).getMaxXvalue();

        // Allow 0-100% to be formatted nicely
        mGraphView.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // x is read as a percentage of the route length. For example, with a length of
                // 12000 and x = 25, the label is written from 12000 × 0.25 = 3000 in the user's
                // length units.
                return DistanceFormatter.writeLengthToString(getActivity(), maxLengthValue * (double) (value / 100.0f), UserSettings.getInstance().getLengthType(), true);            }
        });

        LineData lineData = new LineData(dataSets);

        // Old data is cleared first so that a reload replaces the chart instead of adding to it.
        mGraphView.clear();
        mGraphView.clearAnimation();

        // Disable label on bottom right
        Description description = new Description();
        description.setText("");
        mGraphView.setDescription(description);

        mGraphView.setDoubleTapToZoomEnabled(false);

        mGraphView.setHighlightPerDragEnabled(false);

        // Data is set only when at least one entry exists; otherwise the chart stays cleared and
        // shows the empty no-data text.
        if (lineData.getEntryCount() > 0) {
            mGraphView.setData(lineData);
        }

        // Prune out the legend entries with no label
        Legend legend = mGraphView.getLegend();
        LegendEntry[] legendEntries = legend.getEntries();
        ArrayList<LegendEntry> newEntries = new ArrayList<>();
        for (LegendEntry entry : legendEntries) {
            // Only the first set of each graph carries a title, so this removes the untitled
            // continuation sets created at NaN gaps.
            if (entry.label != null) {
                newEntries.add(entry);
            }
        }
        legend.setEntries(newEntries);

        mGraphView.getAxisRight().setEnabled(false);
        mGraphView.getAxisLeft().setEnabled(showYAxis);
        mGraphView.getAxisLeft().setGranularityEnabled(true);
        // A NaN granularity leaves the library's default spacing in place.
        if (!Float.isNaN(granuality)) {
            mGraphView.getAxisLeft().setGranularity(granuality);
        }
        mGraphView.getAxisLeft().setValueFormatter(yAxisValueFormatter);
        XAxis xAxis = mGraphView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        mGraphView.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });

        showGraphSpinner(false);
    }

    /**
     * Translate the graph data into line data sets for the chart library.
     * Splits the values into separate sets wherever a value is NaN.
     */
    private List<LineDataSet> dataGraphToLineDataSets(GraphData graphData, boolean percentageGraph) {
        ArrayList<LineDataSet> result = new ArrayList<LineDataSet>();

        double[] yData = graphData.getYData();

        // Null or empty data returns null rather than an empty list; showGraphs treats both the
        // same way.
        if (yData == null || yData.length == 0) {
            return null;
        }


        // The run of consecutive plottable values being collected; null means no run is open.
        ArrayList<Entry> curSetVals = null;
        String title = null;

        // Each sample's x is its index i, so gaps keep their positions. For example, y = [5, NaN,
        // 7, 8] gives one set at x 0 and another at x 2 and 3.
        for (int i = 0; i < yData.length; i++) {
            double vDef = yData[i];

            // For percentage graphs, the y vals get multiplied up to 1000
            if (percentageGraph)
                vDef = (1000 * vDef / graphData.getMaxYdata());

            boolean plotVal;
            // A NaN sample closes the open run, so the chart shows a break there instead of a line
            // across the gap.
            if (Double.isNaN(vDef)) {
                plotVal = false;
            } else {
                plotVal = true;
            }


            if (!plotVal) {

                if (curSetVals != null) {
                    //add name to the first plot only
                    title = result.isEmpty() ? graphData.getTitle() : null;
                    // Only the graph's first set gets its title; later sets get null so that
                    // showGraphs can drop them from the legend.
                    result.add(dataGraphToLineDataSets_createSet(curSetVals, title));
                    curSetVals = null;
                }


            } else { //plotVal
                // Create the array if there is no active graph
                if (curSetVals == null) {
                    curSetVals = new ArrayList<Entry>();
                }

                // Add this data to the graph
                curSetVals.add(new Entry(i, (float) vDef));
            }
        }


        // Closes the run that is still open when the data ends on a plottable value.
        if (curSetVals != null) {
            //add name to the first plot only
            title = result.isEmpty() ? graphData.getTitle() : null;
            result.add(dataGraphToLineDataSets_createSet(curSetVals, title));
            curSetVals = null;
        }


        return result;
    }

    private LineDataSet dataGraphToLineDataSets_createSet(final ArrayList<Entry> numbers, @Nullable String title) {
        LineDataSet set = new LineDataSet(numbers, title);
        // Circles and value labels are turned off; the black line colour set below is replaced in
        // showGraphs.
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setColor(0xFF000000);
        set.setFillColor(0x33555555);
        return set;
    }

    /**
     * Only run on UI thread. Shows/hides the graph spinner and the graph.
     */
    private void showGraphSpinner(boolean show) {
        if (show) {
            // Show the spinner
            mGraphViewSpinner.spin();
            // INVISIBLE keeps the chart's layout space, so the page does not shift when the chart
            // reappears.
            mGraphView.setVisibility(View.INVISIBLE);

        } else {

            // Hide the spinner
            mGraphViewSpinner.stopSpinning();
            mGraphView.setVisibility(View.VISIBLE);
        }
    }
}
