/*
 * Shows the wearable start layout and then finishes at once in onCreate. A null screen data status
 * leaves the base class with no models to request.
 */
package com.normetia.viewranger.android;

import android.os.Bundle;

import com.normetia.viewranger.android.fragments.ScreenDataStatus;

public class StartActivity extends VRAbstractWearableActivity {

    public StartActivity() {
        super();
    }

    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();

        this.setContentView(R.layout.wearable_start_activity);
        finish();
    }

}
