/*
 * Builds, shows and tears down an activity bottom sheet inside a coordinator layout according to a
 * mode number, and reports the sheet's peek height and slide offset to the map UI. Modes 1 and 2
 * build the sheet content on first use and make the parent visible. Mode 3 hides the parent,
 * empties the container and drops its reference. initializeContainer wires a BottomSheetBehavior
 * whose callback switches the tooltip, re-reads the peek height on collapse and forwards the slide
 * offset. offsetValue is shared with hideBottomSheet, so showing the sheet again restores the last
 * offset. Padding changes and the first-run expand demo are posted to a Handler with delays.
 */
package com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.views.ActivityBottomSheetUI;
import com.normetia.viewranger.ui.main.tabs.map.DefaultUiMode;
import com.normetia.viewranger.ui.main.tabs.map.MapFragmentInterface;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class ActivityBottomSheetController {

    private ActivityBottomSheetUI mRootview;
    private Context mContext;
    private CoordinatorLayout mBottomSheetParent;
    private ViewGroup mBottomSheetContainer;
    private BottomSheetBehavior mBottomSheetBehavior;

    private MapFragmentInterface mMapFragmentInterface;
    private DefaultUiMode mDefaultUiMode;
    /**
     * Last slide offset in pixels, written by onSlide and sent again when hideBottomSheet(false)
     * shows the sheet.
     */
    private int offsetValue;

    public ActivityBottomSheetController(Context context, CoordinatorLayout bottomSheetParent, ViewGroup bottomSheetContainer,
                                         MapFragmentInterface mapFragmentInterface, DefaultUiMode defaultUiMode) {
        mContext = context;
        mBottomSheetParent = bottomSheetParent;
        mBottomSheetContainer = bottomSheetContainer;
        mMapFragmentInterface = mapFragmentInterface;
        mDefaultUiMode = defaultUiMode;
    }

    public void update(int currentMode) {
        switch (currentMode) {
            case 1:
            case 2:
                // Content is built only while the container is empty, so repeated calls with mode
                // 1 or 2 reuse the existing view.
                if (mBottomSheetContainer.getChildCount() == 0) {
                    initializeContainer();
                }

                if (mBottomSheetParent.getVisibility() != View.VISIBLE) {
                    mBottomSheetParent.setVisibility(View.VISIBLE);
                }

                // The behavior stays null until initializeContainer has run.
                if(mBottomSheetBehavior != null) {
                    mDefaultUiMode.onBottomSheetPositionChanged(true,mBottomSheetBehavior.getPeekHeight());
                }
                break;
            // Tear-down: the navi bar offset goes back to 0 and the default UI is told that the
            // sheet is gone with a height of 0.
            case 3:
                mBottomSheetParent.setVisibility(View.GONE);


                if (mBottomSheetContainer != null) {
                    mBottomSheetContainer.removeAllViews();
                    mBottomSheetContainer = null;
                }
                mMapFragmentInterface.onNaviBarPositionChange(0);
                mDefaultUiMode.onBottomSheetPositionChanged(false,0);
                break;
        }
    }

    private void initializeContainer() {
        // Clears any earlier content and drops the old UI reference before a new view is created.
        if (mBottomSheetContainer != null) {
            mBottomSheetContainer.removeAllViews();
            if (mRootview != null) {
                mRootview = null;
            }

        }

        mRootview = new ActivityBottomSheetUI(mContext);
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheetContainer);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBottomSheetBehavior.setFitToContents(true);
        mBottomSheetBehavior.setPeekHeight(mRootview.getPeekHeight());

        mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                // The tooltip shows only while the sheet is fully expanded, and any other state
                // hides it.
                if(i == BottomSheetBehavior.STATE_EXPANDED) {
                    mRootview.showTooltip();
                }else {
                    mRootview.hideTooltip();
                }

                // The peek height is read again from the view on each collapse, so the height
                // reported below follows the view's current value.
                if(i == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setPeekHeight(mRootview.getPeekHeight());
                }
                mDefaultUiMode.onBottomSheetPositionChanged(true,mBottomSheetBehavior.getPeekHeight());
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
                 // The slide offset is 0 at collapsed and 1 at expanded, and negative between
                 // collapsed and hidden. For example, 0.5 on an 800 px view gives 400 px.
                 offsetValue = (int) (v * view.getHeight());
                mMapFragmentInterface.onNaviBarPositionChange(offsetValue);
            }
        });

        // The parent stays GONE here; update() makes it visible straight after, in mode 1 or 2.
        mBottomSheetParent.setVisibility(View.GONE);
        mBottomSheetContainer.addView(mRootview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        onConfigurationChanged();
        showHowToExpandCollapse();
    }

    public void hideBottomSheet(boolean value) {
        if(mRootview != null) {
            mRootview.hideTooltip();
        }
        // true hides the sheet and zeroes the navi bar offset; false shows it again at the last
        // recorded slide offset.
        mBottomSheetParent.setVisibility(value ? View.GONE : View.VISIBLE);

        if (value) {
            mMapFragmentInterface.onNaviBarPositionChange(0);
        } else {
            mMapFragmentInterface.onNaviBarPositionChange(offsetValue);
        }
    }

    public void hideTooltip() {
        if(mRootview != null) {
            mRootview.hideTooltip();
        }
    }

    public void refreshUI() {
        if(mRootview != null) {
            mRootview.refreshUI();
        }
    }

    public void onConfigurationChanged() {
        // The Handler binds to the calling thread's looper, and the padding is applied 50 ms
        // later. The null check covers a container released by mode 3 in the meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBottomSheetContainer != null) {
                    // Landscape gets four times large_padding on each side, portrait one
                    // large_padding.
                    if (MiscUtils.isInLandScape(mContext)) {
                        mBottomSheetContainer.setPadding((int) mContext.getResources().getDimension(R.dimen.large_padding)*4, 0, (int) mContext.getResources().getDimension(R.dimen.large_padding)*4, 0);
                    } else {
                        mBottomSheetContainer.setPadding((int) mContext.getResources().getDimension(R.dimen.large_padding), 0, (int) mContext.getResources().getDimension(R.dimen.large_padding), 0);
                    }
                }
            }
        }, 50);
    }

    private void showHowToExpandCollapse(){
        // On first use only, the sheet is expanded. After 10 seconds the flag is saved, and the
        // sheet collapses only if it is still expanded, so a state the user chose is left alone.
        if(!UserSettings.getInstance().isShownHowToExpandCollapse()){
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserSettings.getInstance().setShowHowToExpandCollapse(true);
                    if(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
                        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }, 10 * 1000);

        }
    }

}
