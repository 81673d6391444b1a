package com.normetia.viewranger.virtualEye.main;

/**
 * Callback interface for label touch events.
 *
 */
public interface OnLabelTouchedListener {

    /**
     * Called to indicate that the finger no longer touches a label.
     */
    public void onLabelNotTouched();
}
