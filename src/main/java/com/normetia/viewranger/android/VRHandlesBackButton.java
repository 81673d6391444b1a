package com.normetia.viewranger.android;

import android.app.Activity;

/**
 * Contract for objects that react to the back button and report a boolean result.
 */
public interface VRHandlesBackButton {
  /**
   * Called when the back button is clicked.
   *
   * @param parentActivity activity that received event.
   */
  boolean onBackButtonClicked(Activity parentActivity);
}
