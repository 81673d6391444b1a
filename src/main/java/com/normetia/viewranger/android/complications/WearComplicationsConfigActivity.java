/*
 * Lets the user pick what one complication shows. The complication id comes from the launching
 * intent. Each of the three options saves its choice number under that id as a decimal-string key
 * in the user preferences: 2 for waypoint distance, 1 for distance to finish, 3 for altitude. It
 * then asks WearComplicationProviderService to refresh that complication, returns RESULT_OK and
 * closes. The altitude option is hidden on devices without a barometer.
 */
package com.normetia.viewranger.android.complications;

import android.app.Activity;
import com.normetia.viewranger.android.R;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.view.View;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.AltitudeProvider;

/**
 * Config Activity for a complication: lets the user choose what the
 * complication shows.
 */

public class WearComplicationsConfigActivity extends Activity {

    /**
     * The ID of the complication being configured.
     */
    private int mComplicationId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra gives 0, so the choice would then be saved under the key "0".
        mComplicationId = intent.getIntExtra(
            "android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 0);

        setContentView(R.layout.activity_complications_config);

        ComponentName myProvider =
                new ComponentName(VRApplication.getAppContext(), WearComplicationProviderService.class);

        // Declared final so the click listeners below can use it; every option requests an update
        // only for this complication.
        final ProviderUpdateRequester requester =
                new ProviderUpdateRequester(VRApplication.getAppContext(), myProvider);


        findViewById(R.id.complication_distance_waypoint).setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();
                    // The provider reads this key in onComplicationUpdate, so the value must match
                    // its choices; 2 selects the next-waypoint distance.
                    editor.putInt(mComplicationId+"",  2);
                    editor.apply();

                    // Requested after apply(), which updates the in-memory preferences at once, so
                    // the refresh sees the new choice.
                    requester.requestUpdate(mComplicationId);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        );

        findViewById(R.id.complication_distance_finish).setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();
                    // 1 selects the remaining distance to the finish.
                    editor.putInt(mComplicationId+"",  1);
                    editor.apply();
                    requester.requestUpdate(mComplicationId);

                    setResult(RESULT_OK);
                    finish();
                }
            }
        );

        // Without a barometer the altitude option is removed from view; its listener is still
        // attached below, but a gone view can't be tapped.
        if (!AltitudeProvider.hasBarometer(getApplicationContext())){
            findViewById(R.id.complication_altitude).setVisibility(View.GONE);
        }

        findViewById(R.id.complication_altitude).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                        SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();
                        // 3 selects altitude.
                        editor.putInt(mComplicationId+"",  3);
                        editor.apply();
                        requester.requestUpdate(mComplicationId);

                        setResult(RESULT_OK);
                        finish();
                    }
                }
        );
    }

}
