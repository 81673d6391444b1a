/*
 * Holds one row of the trip view picker, either a group title or a selectable field with a type
 * id, display text and calibrate flag. Instances sort by their text.
 */
package com.normetia.viewranger.android.tripview.picker;

public class VRTripViewPickerItem implements Comparable<VRTripViewPickerItem> {
    private int mTypeId = 0;
    private String mText = null;
    private boolean mIsTitle = false;
    private boolean mShowCalibrate = false;

    public VRTripViewPickerItem() {
    }

    //Constructor used for fields
    public VRTripViewPickerItem(final int typeId, final String itemDisplayName, final boolean showCalibrate) {
        mText = itemDisplayName;
        mTypeId = typeId;
        mIsTitle = false;
        mShowCalibrate = showCalibrate;
    }

    //Constructor used for title
    public VRTripViewPickerItem(final String titleDisplayName) {
        mText = titleDisplayName;
        mIsTitle = true;
        mShowCalibrate = false;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public String getText() {
        return mText;
    }

    public void setText(final String text) {
    	mText = text;
    }
    
    public boolean isTitle() {
        return mIsTitle;
    }

    public boolean showCalibrate () {
        return mShowCalibrate;
    }

    /**
     * Orders rows by display text, case-sensitively. A null text on either side is replaced with
     * "" in that object before comparing.
     */
    public int compareTo(final VRTripViewPickerItem obj) {
    	if (mText == null) mText = "";
    	if (obj.mText == null) obj.mText = "";
        return mText.compareTo(obj.mText);
    }
}
