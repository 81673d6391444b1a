/*
 * Fragment base whose ambient entry and exit hooks do nothing until overridden.
 */
package com.normetia.viewranger.android.fragments;

import android.app.Fragment;
import android.os.Bundle;

public class VRAbstractWearableFragment extends Fragment {

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {

    }
}
