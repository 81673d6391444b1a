/*
 * Holds one trip profile: a name, a visible field count and eight field-type slots, where -1 marks
 * an empty slot. For a profile that is not a user profile, setFieldType is ignored and the visible
 * count is forced to 1. save writes every profile through the shared VRTripProfilesMgr.
 */
package com.normetia.viewranger.android.tripview;

public class VRTripViewProfileSettings {

    private String mName = null;
    private int mNumberOfVisibleFields = 0;
    private int[] mFieldTypes = null;
    private boolean mUserProfile = true;
    private boolean mIsTrackController = false;

    public VRTripViewProfileSettings(String name, int numberOfVisibleFields, int[] fieldTypes) {
        mName = name;
        mNumberOfVisibleFields = numberOfVisibleFields;
        // Always eight slots: longer input is cut and shorter input padded with -1, so
        // {3,-1,-1,-1} becomes 3 followed by seven -1. A null input leaves all eight at 0.
        mFieldTypes = new int[8];
        if (fieldTypes != null) {
            for (int i = 0; i < mFieldTypes.length; i++) {
                mFieldTypes[i] = (i >= fieldTypes.length) ? -1 : fieldTypes[i];
            }
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getNumberOfFields() {
        return mNumberOfVisibleFields;
    }

    public void setNumberOfVisibleFields(int num) {
        mNumberOfVisibleFields = mUserProfile ? num : 1;
    }

    public int getFieldType(int fieldIndex) {
        return (fieldIndex >= 0 && fieldIndex < mFieldTypes.length) ? mFieldTypes[fieldIndex] : -1;
    }

    public int[] getFieldTypes() {
        // Returns the internal array, so writes through it change the profile directly.
        return mFieldTypes;
    }


    public void setFieldType(int fieldIndex, int fieldTypeId) {
        if (!mUserProfile) {
            return;
        }
        if (fieldIndex >= 0 && fieldIndex < mFieldTypes.length) {
            mFieldTypes[fieldIndex] = fieldTypeId;
        }
    }

    public boolean isUserProfile() {
        return mUserProfile;
    }

    public boolean getIsTrackController() {
        return mIsTrackController;
    }

    public void save() {
        VRTripProfilesMgr.getInstance().save();
    }
}
