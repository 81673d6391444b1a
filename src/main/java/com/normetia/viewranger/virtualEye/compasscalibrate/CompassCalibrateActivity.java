/*
 * Presents compass calibration as a dimmed overlay: the window dims whatever lies behind it, a tap
 * on the background closes the screen, and a content frame fixed at 290 by 320 dp hosts the
 * calibration fragment, which finishes this activity itself once calibration completes or is
 * dismissed.
 */
package com.normetia.viewranger.virtualEye.compasscalibrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class CompassCalibrateActivity extends BaseActivity {

    public static Intent createIntent(Context context){
        Intent intent = new Intent(context,CompassCalibrateActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_calibrate);


        // Half-strength dim; dimAmount only takes effect together with FLAG_DIM_BEHIND, which is
        // added next.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Taps outside the sized content frame land on this background view and close the
        // calibration without waiting for it to finish.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        CompassCalibrateFragment compassCalibrateFragment = CompassCalibrateFragment.newInstance();
        int windowWidth = ScreenUtils.dp(290);
        int windowHeight= ScreenUtils.dp(320);

        FrameLayout commitView = (FrameLayout) findViewById(R.id.content);
        android.widget.FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commitView.getLayoutParams();
        layoutParams.width = windowWidth;
        layoutParams.height= windowHeight;
        commitView.setLayoutParams(layoutParams);

        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content, compassCalibrateFragment);
            fragmentTransaction.commit();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }


}
