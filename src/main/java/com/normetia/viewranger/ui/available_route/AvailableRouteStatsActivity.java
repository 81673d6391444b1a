/*
 * Shows a route's elevation and surface details. The route passed in the launch intent fills the
 * surface texts at once. Its points are then fetched by id, turned into waypoints and fed to two
 * separate Rx chains: one fills the ascent, descent, minimum and maximum height texts, and the
 * other builds an elevation-against-distance line chart. A spinner covers the chart until the
 * chart chain ends or the fetch fails. Chart height is recomputed from the chart's current width
 * once data arrives and on each configuration change, and every view update is first moved onto
 * the main thread.
 */
package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.mapobjects.route_stats.RouteStats;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class AvailableRouteStatsActivity extends BaseActivity {
    private TextView mAscentValue;
    private TextView mAscentUnit;
    private TextView mDescentValue;
    private TextView mDescentUnit;
    private TextView mMinElevation;
    private TextView mMinElevationUnit;
    private TextView mMaxElevation;
    private TextView mMaxElevationUnit;
    private TextView mSurfaceType;
    private TextView mSurfaceDesc;
    private LineChart mGraphView;
    private Toolbar mToolbar;
    private ProgressWheel mLoadingSpinner;

    /**
     * Read back from the launch intent in onCreate; when it is absent the activity finishes before
     * any view is filled or any fetch starts.
     */
    private RouteInfo mRouteInfo = null;
    /**
     * Assigned on the main thread when the point fetch emits; showStats and showGraph both read
     * it, so they must run only after that assignment.
     */
    private RouteWaypoints mRouteWaypoints;

    /**
     * The route is stored under the "route" key, which onCreate reads back with
     * getSerializableExtra, so both sides must keep the same key.
     */
    public static Intent createIntent(Context context, RouteInfo routeInfo, RouteWaypoints routeWaypoints) {
        Intent intent = new Intent(context, AvailableRouteStatsActivity.class);
        intent.putExtra("route", routeInfo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_route_stats);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mToolbar = findViewById(R.id.toolbar);
        String title = getResources().getString(R.string.available_route_elevation_and_surface_title);
        mToolbar.setTitle(title);
        setSupportActionBar(mToolbar);
        // The action bar cannot be null here because the toolbar was installed on the line before;
        // the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mRouteInfo = (RouteInfo) getIntent().getSerializableExtra("route");

        mAscentValue = findViewById(R.id.ascent_value);
        mAscentUnit = findViewById(R.id.ascent_unit);
        mDescentValue = findViewById(R.id.descent_value);
        mDescentUnit = findViewById(R.id.descent_unit);
        mMinElevation = findViewById(R.id.min_elevation_value);
        mMinElevationUnit = findViewById(R.id.min_elevation_unit);
        mMaxElevation = findViewById(R.id.max_elevation_value);
        mMaxElevationUnit = findViewById(R.id.max_elevation_unit);
        mSurfaceType = findViewById(R.id.surface_type);
        mSurfaceDesc = findViewById(R.id.surface_desc);
        mGraphView = findViewById(R.id.linechart);
        // This text shows whenever the chart holds no data, which happens when the fetch fails or
        // the route yields no height points.
        mGraphView.setNoDataText(getString(R.string.RD_elevationoverlay_subTitle));
        mLoadingSpinner = findViewById(R.id.loading);

        // Without a route there is nothing to fetch or show, so the screen closes instead of
        // showing empty figures.
        if (mRouteInfo != null) {
            showAllDetails();
        } else {
            finish();
        }
    }

    private void showAllDetails() {
        // Both surface texts come straight from the intent's route, so they appear before the
        // network work starts.
        mSurfaceType.setText(mRouteInfo.getRouteSurface().getSurfaceName());
        mSurfaceDesc.setText(mRouteInfo.getSurfaceDescription());

        // Only the id is used to fetch the full route with its points; the intent's copy supplies
        // just the surface fields.
        loadRoutePoints(mRouteInfo.getId());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation or resize changes the chart's width, so its height is derived again from the
        // new width.
        updateGraphViewSize();
    }

    private void loadRoutePoints(String routeId) {
        // The chart is made INVISIBLE rather than GONE, so it keeps its place in the layout while
        // the spinner shows.
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mGraphView.setVisibility(View.INVISIBLE);

        final RoutesService service = RoutesService.getService();
        // The map step turns each emitted route into waypoints, and a null route becomes null
        // waypoints instead of an error.
        service.getRouteWithPoints(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK)
                .map(new Func1<RouteInfo, RouteWaypoints>() {
                    @Override
                    public RouteWaypoints call(RouteInfo routeInfo) {

                        if (routeInfo == null) {
                            return null;
                        }

                        return routeInfo.toRouteWaypoints();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RouteWaypoints>() {
                    @Override
                    public void call(RouteWaypoints routeWithPoints) {
                        // Stats and graph run as independent chains; only the graph chain or an
                        // error hides the spinner, so the stats figures may arrive later or never.
                        mRouteWaypoints = routeWithPoints;
                        showStats();
                        showGraph();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the spinner is hidden and the empty chart returns, showing
                        // its no-data text behind the error dialog.
                        mLoadingSpinner.setVisibility(View.GONE);
                        mGraphView.setVisibility(View.VISIBLE);
                        UnknownErrorDetailsDialog.show(AvailableRouteStatsActivity.this, throwable);
                    }
                });
    }

    private void updateGraphViewSize() {
        // The short delay and the hop to the main thread let the check run after the current
        // layout pass, when the chart has a real width; at 10 px or less the height is left as it
        // is.
        Observable.just(null)
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (mGraphView.getWidth() > 10) {
                            //Graph height is 3/5 of the smaller of its width and the screen's smallest size
                            ViewGroup.LayoutParams mapParams = mGraphView.getLayoutParams();
                            int smallest = Math.min(mGraphView.getWidth(), ScreenUtils.getSmallestSize());
                            // With a chart 1080 px wide on a screen whose smallest size is 720,
                            // the height becomes 720 * 3 / 5 = 432, and the integer division
                            // rounds down.
                            mapParams.height = smallest * 3 / 5;
                            mGraphView.setLayoutParams(mapParams);
                        }
                    }
                });
    }

    private void showStats() {

        // Stats are optional on the waypoints; without them no height figures are computed at all.
        if (mRouteWaypoints.getRouteStats() != null) {
            mRouteWaypoints.getRouteStats()
                    .getHeightStatistics(HeightProvider.getInstance(), null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<RouteStats.HeightStatistics>() {
                        @Override
                        public void call(RouteStats.HeightStatistics heightStatistics) {
                            // Each statistic is rounded to a whole number, then formatted in the
                            // user's length type as a value and unit pair; the unit view gets the
                            // formatter's spacer in front so value and unit read as one phrase.
                            Pair<String, String> ascentValPair = DistanceFormatter.writeHeightToValueUnitPair(getApplicationContext(), Math.round(heightStatistics.totalAscent), UserSettings.getInstance().getLengthType(), true);
                            mAscentValue.setText(ascentValPair.first);
                            mAscentUnit.setText(DistanceFormatter.UNIT_SPACE + ascentValPair.second);

                            Pair<String, String> descentValPair = DistanceFormatter.writeHeightToValueUnitPair(getApplicationContext(), Math.round(heightStatistics.totalDescent), UserSettings.getInstance().getLengthType(), true);
                            mDescentValue.setText(descentValPair.first);
                            mDescentUnit.setText(DistanceFormatter.UNIT_SPACE + descentValPair.second);

                            Pair<String, String> minValPair = DistanceFormatter.writeHeightToValueUnitPair(getApplicationContext(), Math.round(heightStatistics.minHeight), UserSettings.getInstance().getLengthType(), true);
                            mMinElevation.setText(minValPair.first);
                            mMinElevationUnit.setText(DistanceFormatter.UNIT_SPACE + minValPair.second);

                            Pair<String, String> maxValPair = DistanceFormatter.writeHeightToValueUnitPair(getApplicationContext(), Math.round(heightStatistics.maxHeight), UserSettings.getInstance().getLengthType(), true);
                            mMaxElevation.setText(maxValPair.first);
                            mMaxElevationUnit.setText(DistanceFormatter.UNIT_SPACE + maxValPair.second);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // The figures keep whatever text the layout gives them.
                        }
                    });

        }

    }

    private void showGraph() {
        // Heights and distances are sampled for the screen's smallest size in dp, and zipWith
        // pairs their results in order so both arrays describe the same samples.
        mRouteWaypoints.getRouteStats()
                .getMapHeightGraphData(ScreenUtils.getSmallestSizeDip(), HeightProvider.getInstance(), null)
                .zipWith(mRouteWaypoints.getRouteStats().getDistanceGraphData(ScreenUtils.getSmallestSizeDip(), HeightProvider.getInstance(), null)
                        , new Func2<double[], double[], Pair<LineData, Integer>>() {
                            @Override
                            public Pair<LineData, Integer> call(double[] heights, double[] distances) {
                                int userLengthType = UserSettings.getInstance().getLengthType();
                                // Heights are converted into the user's height unit before
                                // plotting, so the y values match the left-axis labels.
                                heights = VRUnits.convertHeightArrayToHeightTypeArray(heights, userLengthType, Double.NaN);
                                // The distance unit is chosen once from the last distance, the
                                // full route length, so every point shares one unit; this read
                                // needs at least one distance.
                                int preferredLengthUnit = DistanceFormatter.getTypeForLength(distances[distances.length - 1], userLengthType);
                                ArrayList<Entry> values = new ArrayList<>();

                                int heightsIndex = 0;
                                // Each height is paired with the distance at the same index, so
                                // distances must hold at least as many values as heights.
                                for (double height : heights) {
                                    Entry entry = new Entry();
                                    Pair<Double, ?> value = DistanceFormatter.convertMetersTo(distances[heightsIndex], preferredLengthUnit);
                                    entry.setX(value.first.floatValue());
                                    entry.setY((float) height);
                                    values.add(entry);
                                    heightsIndex++;
                                }

                                LineDataSet dataSet = new LineDataSet(values, getString(R.string.routes_Graphs_routeHeight));
                                dataSet.setColor(getResources().getColor(R.color.accentBlue));
                                dataSet.setLineWidth(1.5f);
                                dataSet.setHighLightColor(getResources().getColor(R.color.colorPrimaryGreen));
                                dataSet.setHighlightLineWidth(1f);
                                dataSet.setDrawCircles(false);
                                dataSet.setDrawValues(false);
                                LineData lineData = new LineData(dataSet);
                                // The chosen distance unit travels with the chart data so that the
                                // x-axis formatter can print it and choose the precision.
                                return new Pair<LineData, Integer>(lineData, preferredLengthUnit);
                            }
                        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<LineData, Integer>>() {
                    @Override
                    public void call(final Pair<LineData, Integer> lineDataIntegerPair) {
                        // Left-axis ticks are kept at least one height unit apart, and the right
                        // axis is hidden so heights are labelled on one side only.
                        mGraphView.getAxisLeft().setGranularity(1f);
                        mGraphView.getAxisRight().setEnabled(false);

                        mGraphView.getAxisLeft().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                // The length type is read again for every label, so the height
                                // axis follows the setting at drawing time.
                                int userLengthType = UserSettings.getInstance().getLengthType();
                                int unitType = DistanceFormatter.getTypeForHeight(userLengthType);
                                return DistanceFormatter.writeHeightToStringInternal(VRApplication.getAppContext(), value, unitType, true, true);
                            }
                        });

                        mGraphView.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

                        // Feet, metres and yards are shown as whole numbers
                        int currentLengthType = lineDataIntegerPair.second;
                        final boolean smallLengthUnit = currentLengthType == DistanceFormatter.FEET
                                || currentLengthType == DistanceFormatter.METRE
                                || currentLengthType == DistanceFormatter.YARDS;

                        mGraphView.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, AxisBase axis) {
                                // Large units print one decimal, so 2.345 becomes "2.3", while
                                // small units round to whole numbers, so 437.6 becomes "438"; the
                                // spacer and the unit abbreviation follow the number.
                                NumberFormat nf = DecimalFormat.getInstance();
                                nf.setMinimumIntegerDigits(1);
                                nf.setMinimumFractionDigits(smallLengthUnit ? 0 : 1);
                                nf.setMaximumFractionDigits(smallLengthUnit ? 0 : 1);
                                String distance = nf.format(value);
                                String suffix = DistanceFormatter.getLengthUnitAbbreviation(AvailableRouteStatsActivity.this, lineDataIntegerPair.second);
                                return distance + DistanceFormatter.UNIT_SPACE + suffix;
                            }
                        });
                        // The granularity matches the printed precision, so ticks are not spaced
                        // more finely than their labels can show.
                        mGraphView.getXAxis().setGranularity(smallLengthUnit ? 1f : 0.1f);
                        Description description = new Description();
                        description.setText("");
                        mGraphView.setDescription(description);
                        //Make chart non interactive
                        mGraphView.setDoubleTapToZoomEnabled(false);
                        mGraphView.setHighlightPerDragEnabled(false);
                        // The height is recomputed now that the chart is about to hold data and
                        // has been laid out.
                        updateGraphViewSize();
                        ILineDataSet iLineDataSet = lineDataIntegerPair.first.getDataSets().get(0);
                        // An empty data set is never handed to the chart, so the no-data text from
                        // onCreate stays visible.
                        if (iLineDataSet.getEntryCount() > 0) {
                            mGraphView.setData(lineDataIntegerPair.first);
                        }

                        mGraphView.invalidate();
                        mGraphView.setVisibility(View.VISIBLE);
                        mLoadingSpinner.setVisibility(View.GONE);
                    }


                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure in either graph source shows the error and swaps the spinner
                        // for the chart's no-data state.
                        UnknownErrorDetailsDialog.show(AvailableRouteStatsActivity.this, throwable);
                        mGraphView.setVisibility(View.VISIBLE);
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button; every other item goes to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
