// Stand-in for Google Fit (com.google.android.gms.fitness, play-services-fitness, not served):
// one reading of a data source over a time interval, a value per field of its type.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource mDataSource;
    private final Map<Field, Value> mValues = new HashMap<>();
    private long mStartNanos;
    private long mEndNanos;

    DataPoint(DataSource dataSource) {
        mDataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) {
            mValues.put(field, new Value(field.getFormat()));
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        mStartNanos = unit.toNanos(start);
        mEndNanos = unit.toNanos(end);
        return this;
    }

    /** The value of a field of this point's data type. */
    public Value getValue(Field field) {
        Value value = mValues.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field.getName() + " is not a field of " + mDataSource.getDataType().getName());
        }
        return value;
    }
}
