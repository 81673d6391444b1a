package com.normetia.viewranger.android.tripview.picker;

import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;

/**
 * The field picker screen shown by VRTripViewPicker.show: a title bar with a back button over the
 * tabs of the fields the container offers. Picking a field or going back closes the activity.
 */
public class VRTripViewPickerView extends LinearLayout {
    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    public VRTripViewPickerView(final VRActivity activity, VRTripViewPickerListener listener, VRTripFieldView.ContainerType containerType) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Style.itemBackColor());

        Runnable toClose = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };

        VRScreensTitleBar titleBar = new VRScreensTitleBar(activity, mBitmapCache);
        titleBar.setTitle(activity.getString(R.string.trackview_setField));
        titleBar.setBackOnclickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        addView(titleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        VRPickerMobileLayout tabs = new VRPickerMobileLayout(activity, listener, mBitmapCache, toClose,
                VRPickerTabs.getTabInfos(activity, containerType));
        addView(tabs, LayoutParams.MATCH_PARENT, 0);
        ((LayoutParams) tabs.getLayoutParams()).weight = 1;
        tabs.showTypeId(listener.getSelectedTypeId());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mBitmapCache.clearAndRecycle();
    }
}
