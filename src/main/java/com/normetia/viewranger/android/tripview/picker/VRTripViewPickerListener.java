package com.normetia.viewranger.android.tripview.picker;

/**
 * Callbacks between the picker and its owner. All ids are trip field type ids.
 */
public interface VRTripViewPickerListener {
    /**
     * Returns the type id of the currently selected field.
     */
    int getSelectedTypeId();
    /**
     * Called with the type id of the field the user picked.
     */
    void itemSelected(int typeId);
}
