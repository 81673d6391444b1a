// Stand-in for Google Fit (com.google.android.gms.fitness, play-services-fitness, not served):
// the data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {

    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("DataSource should be specified");
        }
        return new DataSet(dataSource);
    }

    /** A new point of this set's source; it joins the set once added. */
    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource);
    }

    public void add(DataPoint dataPoint) {
        if (dataPoint.getDataSource() != mDataSource) {
            throw new IllegalArgumentException("Data point is from another data source");
        }
        mDataPoints.add(dataPoint);
    }
}
