package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteAttributes;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * All the attributes of a route on the server (name and text of each), scrolled to the one that
 * was tapped.
 */
public class AvailableRouteAttributesActivity extends BaseActivity {

    private static final String EXTRA_ATTRIBUTES = "attributes";
    private static final String EXTRA_POSITION = "position";

    public static Intent createIntent(Context context, RouteAttributes[] attributes, int position) {
        Intent intent = new Intent(context, AvailableRouteAttributesActivity.class);
        intent.putExtra(EXTRA_ATTRIBUTES, attributes);
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.available_route_attributes_more);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Object[] attributes = (Object[]) getIntent().getSerializableExtra(EXTRA_ATTRIBUTES);
        final int position = getIntent().getIntExtra(EXTRA_POSITION, 0);

        final ScrollView scrollView = new ScrollView(this);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = ScreenUtils.dp(16);
        list.setPadding(padding, padding, padding, padding);
        if (attributes != null) {
            for (Object item : attributes) {
                RouteAttributes attribute = (RouteAttributes) item;
                TextView name = new TextView(this);
                name.setTextSize(16);
                name.setGravity(Gravity.START);
                name.setPadding(0, padding, 0, padding / 4);
                name.setText(attribute.getAttributeName());
                list.addView(name);
                TextView text = new TextView(this);
                text.setText(attribute.getAttributeText());
                list.addView(text);
            }
        }
        scrollView.addView(list);
        setContentView(scrollView);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int index = position * 2;
                if (index >= 0 && index < list.getChildCount()) {
                    scrollView.scrollTo(0, list.getChildAt(index).getTop());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
