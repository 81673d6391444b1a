/*
 * Shows two checkboxes that read and edit analytics consent. The first turns analytics on or off
 * in AppSettings. The second allows event data use; it is stored in AppSettings and, inverted, as
 * the Facebook SDK's limit-event-and-data-usage flag. Turning the first box off disables and
 * clears the second.
 */
package com.normetia.viewranger.ui.settings.dev;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.facebook.FacebookSdk;

@Deprecated
public class AnalyticsSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_analytics);
        setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CheckBox allBox = (CheckBox) findViewById(R.id.checkBoxAll);
        allBox.setChecked(AppSettings.getInstance().getAnalyticsEnabled());
        final CheckBox dataBox = (CheckBox) findViewById(R.id.checkBoxData);
        // The data box starts checked only when the SDK is not limiting data use and the stored
        // setting is also on; if the two disagree, the box shows unchecked.
        dataBox.setChecked(!FacebookSdk.getLimitEventAndDataUsage(this)
                && AppSettings.getInstance().getAnalyticsAnalyzationEnabled());

        allBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.getInstance().setAnalyticsEnabled(b);
                dataBox.setEnabled(b);
                // When analytics goes off, data use is limited directly and the data box is
                // cleared. Clearing it runs the data box listener below, which stores false for
                // the analyzation setting and sets the SDK limit again.
                if (!b) {
                    FacebookSdk.setLimitEventAndDataUsage(AnalyticsSettingActivity.this, !b);
                    dataBox.setChecked(false); //implies AppSettings.getInstance().setAnalyticsAnalyzationEnabled(false)
                }
            }
        });
        dataBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The SDK flag is the inverse of the box: checked means data use is not limited.
                FacebookSdk.setLimitEventAndDataUsage(AnalyticsSettingActivity.this, !b);
                AppSettings.getInstance().setAnalyticsAnalyzationEnabled(b);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
