// Stand-in for Google Fit (com.google.android.gms.fitness, play-services-fitness, not served):
// the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int mFormat;
    private boolean mSet;
    private int mInt;
    private float mFloat;
    private String mActivity;

    Value(int format) {
        mFormat = format;
    }

    public void setInt(int value) {
        mInt = value;
        mSet = true;
    }

    public void setFloat(float value) {
        mFloat = value;
        mSet = true;
    }

    /** Sets an activity field by its name, e.g. "walking". */
    public void setActivity(String activity) {
        mActivity = activity;
        mSet = true;
    }
}
