/*
 * Builds the navigation bar that sits in a sliding-up panel over the map and decides when the
 * panel is visible. The constructor assembles the view tree, wires the header button and slide
 * callbacks, attaches itself to the map container and subscribes to navigation-state and
 * full-screen changes. Each change runs update(), which shows the panel only while navigating
 * outside full screen and tells the map interface how much height the bar covers. pause() and
 * resume() stop and restart the navigation arrow's sensor listeners.
 */
package com.normetia.viewranger.ui.main.tabs.map.navigationbar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.normetia.viewranger.android.map.ui.menu.VRMapMainMenu;
import com.normetia.viewranger.android.navigationbar.VRNavContentBaseView;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.map.MapFragmentInterface;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NavigationBarController extends RelativeLayout {

    private SlidingUpPanelLayout mSlidingUpPanel;
    private VRNavContentBaseView mPageView;
    private MapFragmentInterface mMapFragmentInterface;

    public NavigationBarController(Context context, MapFragmentInterface mapFragmentInterface, SlidingUpPanelLayout panel, ViewGroup mapsFragment) {
        super(context);

        this.mMapFragmentInterface = mapFragmentInterface;
        mSlidingUpPanel = panel;
        setDrawingCacheEnabled(false);

        // The page view is always a VRNavWPController here, so the instanceof checks in openLink
        // currently always pass.
        mPageView = new VRNavWPController(context, panel);

        LinearLayout contentLinearLayout = new LinearLayout(getContext());
        contentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        contentLinearLayout.setClipChildren(false);
        addView(contentLinearLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        FrameLayout wrapper = new FrameLayout(getContext());
        contentLinearLayout.addView(wrapper, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setClipChildren(false);
        linearLayout.addView(mPageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        wrapper.addView(linearLayout);

        // using onClickListener to prevent map fragment from receiving clicks
        wrapper.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // The header's right button opens the old map UI main menu jumped straight to its
        // Navigation section.
        mPageView.getHeaderView().setOnclickListenerRight(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragmentInterface.getOldMapUi().getOldUiMainMenu().show(VRMapMainMenu.MapMenuJumpTo.Navigation);
            }
        });

        panel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Reports the exposed panel height in pixels, e.g. a 400 px panel with a 100 px
                // collapsed height at offset 0.5 reports 250.
                int collapsedHeight = mSlidingUpPanel.getPanelHeight();
                mMapFragmentInterface.onNaviBarPositionChange(collapsedHeight + (int) ((panel.getHeight() - collapsedHeight) * slideOffset));
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelCollapsed(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }

            @Override
            public void onPanelAnchored(View panel) {

            }
        });
        // An anchor point of 0.5 lets the panel rest halfway between collapsed and expanded.
        panel.setAnchorPoint(0.5f);
        // Starting INVISIBLE matters: update() only shows the panel when it finds it INVISIBLE, so
        // the first update after construction can reveal it.
        mSlidingUpPanel.setVisibility(View.INVISIBLE);

        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        if (Build.VERSION.SDK_INT <= 17) {

            mapsFragment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The controller adds itself to the map container at full size, so it is part of the map
        // view tree from construction on.
        mapsFragment.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Both streams are cast to Object only so they can be merged; each event's value is
        // ignored and just triggers update().
        Subscription subscription = VRNavigator.getInstance().getNavigationStateObservable()
                .cast(Object.class)
                .mergeWith(MapLockState.getInstance().getFullScreenObservable(true).cast(Object.class))
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        update();
                    }
                });

        ((BaseActivity) getContext()).registerSubscription(subscription);
        // Runs once directly so the panel reflects the current state without waiting for the first
        // event.
        update();
    }

    private void update() {
        boolean shouldDisplay = (VRNavigator.getInstance().isNavigating() && !MapLockState.getInstance().isFullScreen());
        // Nothing changes until the panel has a main view (its first child).
        if (mSlidingUpPanel.getChildAt(0) != null) {
            // Acting only on a visibility change keeps repeated events from reporting the same
            // position again; showing reports the collapsed panel height, hiding reports 0.
            if (shouldDisplay && (mSlidingUpPanel.getVisibility() == View.INVISIBLE)) {
                mSlidingUpPanel.setVisibility(VISIBLE);
                mMapFragmentInterface.onNaviBarPositionChange(mSlidingUpPanel.getPanelHeight());
            } else if (!shouldDisplay && (mSlidingUpPanel.getVisibility() == View.VISIBLE)) {
                mSlidingUpPanel.setVisibility(View.INVISIBLE);
                mMapFragmentInterface.onNaviBarPositionChange(0);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Shows the link for the given waypoint 5000 ms later; new Handler() binds to the calling
     * thread's Looper, so this must be called from a thread that has one.
     */
    public void openLink(final int targetPOID, final String link) {
        if (mPageView instanceof VRNavWPController) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the page view is read when the delayed task runs, not
                    // when it was posted.
                    if (mPageView instanceof VRNavWPController) {
                        ((VRNavWPController) mPageView).showUrlForWP(targetPOID, link, false);
                    }
                }
            }, 5000);
        }
    }

    /**
     * Pair with resume(); the arrow's sensor listeners are removed here and added back there.
     */
    public void pause() {
        mPageView.getHeaderView().mNaviArrow.deRegisterSensorListeners();
    }

    public void resume() {
        mPageView.getHeaderView().mNaviArrow.registerSensorListeners();
    }
}
