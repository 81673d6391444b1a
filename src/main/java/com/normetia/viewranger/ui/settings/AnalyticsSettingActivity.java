/*
 * Settings screen with two checkboxes: one turns app analytics on or off in the shared map
 * document, and the other sets the Facebook SDK's limit-event-and-data-usage flag. Both boxes
 * start from the stored values, and turning analytics off also clears and disables the Facebook
 * box.
 */
package com.normetia.viewranger.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.ui.BaseActivity;
import com.facebook.FacebookSdk;

public class AnalyticsSettingActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, AnalyticsSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics_settings);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CheckBox allBox = (CheckBox) findViewById(R.id.chkEnableAnalytics);
        // The boxes are set from the stored settings before their listeners are attached, so this
        // initial setChecked fires no callbacks.
        allBox.setChecked(VRMapDocument.getDocument().getAnalyticsEnabled());
        final CheckBox dataBox = (CheckBox) findViewById(R.id.chkFacebookEvents);
        dataBox.setChecked(FacebookSdk.getLimitEventAndDataUsage(this));

        allBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                VRMapDocument.getDocument().setAnalyticsEnabled(isChecked);

                // The Facebook box can be edited only while the analytics box is checked.
                dataBox.setEnabled(isChecked);
                // When analytics is switched off, the SDK flag is written as false here.
                // Unchecking the box then fires its own listener, which writes the same false
                // value again.
                if (!isChecked) {
                    FacebookSdk.setLimitEventAndDataUsage(AnalyticsSettingActivity.this, isChecked);
                    dataBox.setChecked(false);
                }
            }
        });

        dataBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FacebookSdk.setLimitEventAndDataUsage(AnalyticsSettingActivity.this, isChecked);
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

        // Up is handled by finishing the activity, but the item is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
}
