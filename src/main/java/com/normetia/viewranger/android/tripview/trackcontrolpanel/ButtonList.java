package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.overlay.VRRouteCategoriesMgr;
import com.normetia.viewranger.overlay.VRRouteCategory;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * The buttons below MainPanel: the category (track type) of recorded tracks, which opens the
 * category picker through the listener.
 */
class ButtonList extends LinearLayout {
    public interface ButtonListListener {
        void selectTrackTypeClicked();
    }

    private Handler mHandler = new Handler();
    private TextView mRouteCategory;

    public ButtonList(Context context, VRBitmapCache bitmapCache, final ButtonListListener listener) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout btnCategory = new LinearLayout(context);
        btnCategory.setOrientation(VERTICAL);
        btnCategory.setPadding(ScreenUtils.dp(12), ScreenUtils.dp(8), ScreenUtils.dp(12), ScreenUtils.dp(8));
        MainPanel.setFieldBackground(context, btnCategory, true);
        addView(btnCategory, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = new TextView(context);
        title.setTextSize(11f);
        title.setTextColor(Style.statusViewTextColor());
        title.setText(R.string.details_category_label);
        btnCategory.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mRouteCategory = new TextView(context);
        mRouteCategory.setTextSize(18f);
        mRouteCategory.setGravity(Gravity.LEFT);
        mRouteCategory.setSingleLine();
        mRouteCategory.setEllipsize(TextUtils.TruncateAt.END);
        mRouteCategory.setTextColor(Style.btnTextColor());
        btnCategory.addView(mRouteCategory, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.selectTrackTypeClicked();
            }
        });

        refreshRouteCategory();
    }

    /**
     * Shows the name of the category recorded tracks get (UserSettings), or "None".
     */
    public void refreshRouteCategory() {
        VRRouteCategoriesMgr.getInstance().getCategoryForId(UserSettings.getInstance().getTrackRecordingCategoryId(),
                new VRRouteCategoriesMgr.VRRouteCategoryReceiver() {
            @Override
            public void categoryFoundInBackground(final VRRouteCategory category) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (category != null && category.getName() != null) {
                            mRouteCategory.setText(category.getName());
                        } else {
                            mRouteCategory.setText(R.string.details_category_none);
                        }
                    }
                });
            }
        });
    }
}
