package com.normetia.viewranger.ui.icon_select;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

/**
 * Picks an icon from the list of IconSelectFragment, which returns it as the "iconID" extra of
 * RESULT_OK. With showDefault an empty entry at the top stands for the default icon.
 */
public class IconSelectActivity extends BaseActivity {

    private static final String EXTRA_SHOW_DEFAULT = "showDefault";
    private static final String EXTRA_TITLE = "title";
    private static final String TAG_FRAGMENT = "IconSelect";

    /**
     * @param title the screen title, or null for the app's own.
     */
    public static Intent createIntent(Context context, boolean showDefault, String title) {
        Intent intent = new Intent(context, IconSelectActivity.class);
        intent.putExtra(EXTRA_SHOW_DEFAULT, showDefault);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.content);
        setContentView(container);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, IconSelectFragment.newInstance(getIntent().getBooleanExtra(EXTRA_SHOW_DEFAULT, false)), TAG_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
