// Stand-in for Google Fit (com.google.android.gms.fitness, play-services-fitness, not served):
// where a data set comes from: app, type and stream.
package com.google.android.gms.fitness.data;

public final class DataSource {

    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private String mAppPackageName;
    private DataType mDataType;
    private String mStreamName = "";
    private int mType = TYPE_RAW;

    private DataSource() {
    }

    public DataType getDataType() {
        return mDataType;
    }

    public static final class Builder {

        private final DataSource mSource = new DataSource();

        public Builder setAppPackageName(String packageName) {
            mSource.mAppPackageName = packageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mSource.mDataType = dataType;
            return this;
        }

        public Builder setStreamName(String streamName) {
            mSource.mStreamName = streamName;
            return this;
        }

        public Builder setType(int type) {
            mSource.mType = type;
            return this;
        }

        /**
         * Returns the builder's own instance, so later setter calls change sources already built;
         * the library builds a new DataSource each time.
         */
        public DataSource build() {
            if (mSource.mDataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return mSource;
        }
    }
}
