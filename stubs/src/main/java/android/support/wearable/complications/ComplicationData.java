// Stand-in for android.support.wearable.complications.ComplicationData (wear support library, not
// served): holds the values a provider puts in through the Builder.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Fields are set only through the Builder, which writes into one instance and hands that same
 * instance out from build.
 */
public class ComplicationData {

    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;

    private final int mType;
    private ComplicationText mShortText;
    private ComplicationText mLongText;
    private float mMinValue;
    private float mMaxValue;
    private float mValue;
    private Icon mIcon;
    private PendingIntent mTapAction;

    private ComplicationData(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public ComplicationText getShortText() {
        return mShortText;
    }

    public ComplicationText getLongText() {
        return mLongText;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public float getValue() {
        return mValue;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public PendingIntent getTapAction() {
        return mTapAction;
    }

    public static final class Builder {

        private final ComplicationData mData;

        public Builder(int type) {
            mData = new ComplicationData(type);
        }

        public Builder setShortText(ComplicationText text) {
            mData.mShortText = text;
            return this;
        }

        public Builder setLongText(ComplicationText text) {
            mData.mLongText = text;
            return this;
        }

        public Builder setMinValue(float value) {
            mData.mMinValue = value;
            return this;
        }

        public Builder setMaxValue(float value) {
            mData.mMaxValue = value;
            return this;
        }

        public Builder setValue(float value) {
            mData.mValue = value;
            return this;
        }

        public Builder setIcon(Icon icon) {
            mData.mIcon = icon;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            mData.mTapAction = tapAction;
            return this;
        }

        /**
         * No check is made for the fields a type needs, where the library's build throws when one
         * such as the short text is missing.
         */
        public ComplicationData build() {
            return mData;
        }
    }
}
