// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a plain View that holds its data, axes, legend
// and highlight; it draws nothing special and never zooms.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private String mNoDataText = "";
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    private ChartData<ILineDataSet> mData;
    private Highlight mHighlight;
    private OnChartValueSelectedListener mSelectionListener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /** Zooming is not rebuilt, so the chart is always fully zoomed out. */
    public boolean isFullyZoomedOut() {
        return true;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** Takes the data and makes one legend entry per data set, labelled as the set. */
    public void setData(ChartData<ILineDataSet> data) {
        mData = data;
        mHighlight = null;
        List<LegendEntry> entries = new ArrayList<>();
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) {
                entries.add(new LegendEntry(set.getLabel()));
            }
        }
        mLegend.setEntries(entries);
        invalidate();
    }

    /** The data last set, or null when none is set or it is not line data. */
    public LineData getLineData() {
        return mData instanceof LineData ? (LineData) mData : null;
    }

    public void clear() {
        setData(null);
    }

    /** Marks the value at x in the given data set; the selection listener is for touches only. */
    public void highlightValue(float x, int dataSetIndex) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSetCount()) {
            mHighlight = null;
        } else {
            mHighlight = new Highlight(x, dataSetIndex);
        }
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }
}
