/*
 * Shows a diagnostic screen of checkboxes, each of which runs one GPS or location check when
 * ticked. The plain checks call a static GPSCheckHelper method and write the returned text into
 * one shared result view, so each check overwrites the text of the one before. The dialog checks
 * instead give the feature-needs-GPS dialog helper a Runnable that shows a snackbar naming the
 * test. All wiring happens in onCreate. Unticking a box does nothing, and because the listeners
 * fire only when the state changes, a box must be unticked and ticked again to rerun its check.
 */
package com.normetia.viewranger.virtualEye.misc;

import android.Manifest;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.GPSCheckHelper;

public class VEGPSCheckActivity extends BaseActivity {

    /**
     * Single output view shared by every helper-based check; each check replaces its text rather
     * than appending to it.
     */
    TextView mResult;

    /**
     * One checkbox per individual check, each bound in onCreate and null before then.
     */
    CheckBox gpsForeground, gpsBackground, gpsHardware, locationPermission, locationEnabled, batterySaver, locationMode;
    /**
     * mCheckAll runs the combined helper check, while mCheckAllDialog runs the foreground GPS
     * dialog path with its own snackbar message.
     */
    CheckBox mCheckAllDialog, mCheckAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null
        // and the listener registration that follows fails.
        setContentView(R.layout.activity_ve_gps_details);

        mResult = (TextView)findViewById(R.id.result);
        gpsForeground = (CheckBox)findViewById(R.id.gpsforeground);
        gpsBackground = (CheckBox)findViewById(R.id.gpsbackground);
        mCheckAllDialog = (CheckBox)findViewById(R.id.allandDialog);
        mCheckAll = (CheckBox)findViewById(R.id.all);
        gpsHardware = (CheckBox)findViewById(R.id.gpshardware);
        locationPermission = (CheckBox)findViewById(R.id.locationpermission);
        locationEnabled = (CheckBox)findViewById(R.id.locationenabled);
        batterySaver = (CheckBox)findViewById(R.id.batterySaver);
        locationMode = (CheckBox)findViewById(R.id.locationmode);

        // The listener fires on both ticking and unticking, and the isChecked guard turns
        // unticking into a no-op; the same pattern holds for every box below.
        mCheckAllDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The Runnable is only handed over, and the dialog helper decides whether and
                    // when it runs, so the snackbar appears only when the helper invokes it.
                    FeatureNeedsGPSDialog.showDialogForGPSForeground(VEGPSCheckActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            SnackBarCompat.Builder snackBar = new SnackBarCompat.Builder(VEGPSCheckActivity.this);
                            snackBar.withMessage("GPS : Fine");
                            snackBar.withActionMessageId(R.string.dialog_button_close);
                            snackBar.show();
                        }
                    });
                }
            }
        });

        mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // checkGPS is the aggregate check, and its returned text replaces whatever an
                    // earlier check wrote.
                    mResult.setText(GPSCheckHelper.checkGPS(VEGPSCheckActivity.this));
                }
            }
        });

        gpsHardware.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mResult.setText(GPSCheckHelper.checkGPSHardware(VEGPSCheckActivity.this));
                }
            }
        });

        locationPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The helper's report is written before the fine-location permission flow
                    // starts, so the text shows the permission state before any prompt is
                    // answered.
                    mResult.setText(GPSCheckHelper.checkLocationPermission(VEGPSCheckActivity.this));
                    FeatureNeedsPermissionDialog.showOrRun(
                            VEGPSCheckActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
                                @Override
                                public void run() {

                                }
                            }, null);
                }
            }
        });

        locationEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mResult.setText(GPSCheckHelper.checkLocationEnabled(VEGPSCheckActivity.this));
                }
            }
        });

        locationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mResult.setText(GPSCheckHelper.checkLocationMode(VEGPSCheckActivity.this));
                }
            }
        });

        batterySaver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mResult.setText(GPSCheckHelper.checkBatterySavingMode(VEGPSCheckActivity.this));
                }
            }
        });

        gpsForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Uses the same dialog path as the all-and-dialog box and differs only in the
                    // snackbar message, so the two tests can be told apart on screen.
                    FeatureNeedsGPSDialog.showDialogForGPSForeground(VEGPSCheckActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            SnackBarCompat.Builder snackBar = new SnackBarCompat.Builder(VEGPSCheckActivity.this);
                            snackBar.withMessage("GPS Foreground test");
                            snackBar.withActionMessageId(R.string.dialog_button_close);
                            snackBar.show();
                        }
                    });
                }
            }
        });

        gpsBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Uses the background variant of the GPS dialog helper; the snackbar text
                    // names that variant.
                    FeatureNeedsGPSDialog.showDialogForGPSBackground(VEGPSCheckActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            SnackBarCompat.Builder snackBar = new SnackBarCompat.Builder(VEGPSCheckActivity.this);
                            snackBar.withMessage("GPS Background test");
                            snackBar.withActionMessageId(R.string.dialog_button_close);
                            snackBar.show();
                        }
                    });
                }
            }
        });
    }
}
