/*
 * Builds the trip screen as a vertical stack: a top panel with the title bar and a tab strip, a
 * pager of profile pages that takes the spare height, and a white panel holding the activity
 * buttons. The tab strip is bound to the pager, and the pager opens on the profile index saved in
 * UserSettings. Each page change saves the new index and calls selectedTabChanged. That call
 * refreshes the title and rebuilds the title bar's right-hand buttons only when the page moves
 * between a track-controller profile and an ordinary one.
 */
package com.normetia.viewranger.android.tripview;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.appbase.VRScreenBaseView;
import com.normetia.viewranger.android.appbase.VRScreensTitleBar;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.views.ActivityButtonsUI;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar and the pager are both registered with the inherited back-swipe detector through
 * setContainsTitleBar and setContainsPager.
 */
public class VRTripLayoutView extends VRBackSwipeDetectorMgr {
    /**
     * Must be non-null when the edit menu item is used, since its Runnable calls
     * showTabsConfigurationDialog without a check.
     */
    private TripMainViewListener mListener = null;

    private VRTripViewActivity			mActivity;
    private VRScreensTitleBar			mTitleBar;
    private LinearLayout				mPnlTop;
    private VRScreenBaseView mMainScreenLayout;

    private TabLayout mTabTitles;
    private VRTripProfileViewPager		mPager;

    private ActivityButtonsUI mTrackRecorderButtonsUI;
    private Handler mUiHandler = new Handler();

    public interface TripMainViewListener {
        void showTabsConfigurationDialog();
    }
    /**
     * Order matters here: the pager and tab strip must both exist and be linked before
     * setCurrentItem and the first selectedTabChanged, because that method reads the pager's
     * current profile and the tab strip's visibility.
     */
    public VRTripLayoutView(VRTripViewActivity context, VRBitmapCache bitmapCache, TripMainViewListener listener) {
        super(context);

        mActivity = context;
        mListener = listener;

        boolean isInNightMode = UserSettings.getInstance().isNightMode();

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setBackgroundColor(getResources().getColor(R.color.tripview_back_color));
        topLayout.setOrientation(LinearLayout.VERTICAL);

        // The main content view
        mMainScreenLayout = new VRScreenBaseView(context);
        mMainScreenLayout.setMainView(topLayout);

        setView(mMainScreenLayout);

        // The top panel
        mPnlTop = new LinearLayout(context);
        mPnlTop.setOrientation(LinearLayout.VERTICAL);
        topLayout.addView(mPnlTop, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        mTitleBar = new VRScreensTitleBar(context, bitmapCache);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTitleBar.setElevation(0);
        }
        mTitleBar.setBackOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pressing the back arrow in top bar => exit activity
                mActivity.finish();
            }
        });
        this.setContainsTitleBar(mTitleBar);
        mPnlTop.addView(mTitleBar, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        // On a phone in landscape the tab strip is GONE, and refreshTopBarTitle then puts the
        // current profile's name in the title bar instead.
        boolean landscapeTabs = MiscUtils.isInLandScape(context) && ScreenUtils.isPhone();

        mTabTitles = new TabLayout(context);
        mTabTitles.setVisibility(landscapeTabs ? View.GONE : View.VISIBLE);

        mPnlTop.addView(mTabTitles, LayoutParams.FILL_PARENT, ScreenUtils.dp(48));

        topLayout.setBackgroundColor(getResources().getColor(isInNightMode ? R.color.vr_night_mode_text : R.color.tripview_seperator));

        // The main scrolling pager
        mPager = new VRTripProfileViewPager(context);
        this.setContainsPager(mPager);
        // Weight 1 with the other children wrapping their content gives the pager all height left
        // between the top panel and the button panel.
        topLayout.addView(mPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The tabs are filled from the pager's adapter, and the pager keeps a reference back to
        // the strip.
        mTabTitles.setupWithViewPager(mPager);
        mPager.setTabTitles(mTabTitles);

        // Get the last position last time the activity was shown
        int lastProfileIndex = UserSettings.getInstance().getLastViewedProfileIndex();
        mPager.setCurrentItem(lastProfileIndex);

        // The tab strip is styled with the restored index so the highlighted tab matches the page
        // the pager opens on.
        VRTripViewStyle.styleTitlePageIndicator(mTabTitles,lastProfileIndex);

        mPager.setOnPageSelected(new VRTripProfileViewPager.OnPageSelected() {
            @Override
            public void selectedPageChanged(int pos) {
                // Saving on every selection is what lets the next construction reopen on the same
                // page.
                UserSettings.getInstance().setLastViewedProfileIndex(pos);
                selectedTabChanged();
            }
        });
        // The first call runs while mLastTabType is still Unknown, so it always sets the title bar
        // buttons for the restored page.
        selectedTabChanged();

        LinearLayout pnlButtons = new LinearLayout(mActivity);
        pnlButtons.setBackgroundColor(getResources().getColor(R.color.white));
        pnlButtons.setPadding(ScreenUtils.dp(24), ScreenUtils.dp(8), ScreenUtils.dp(24), ScreenUtils.dp(8));

        mTrackRecorderButtonsUI = new ActivityButtonsUI(mActivity);
        mTrackRecorderButtonsUI.setShowStartButton(true);

        pnlButtons.addView(mTrackRecorderButtonsUI, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        topLayout.addView(pnlButtons, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Unknown is only the starting value; selectedTabChanged never computes it, so it only forces
     * the first rebuild.
     */
    private enum TabType {
        Unknown,
        ControlPanel,
        UserTab,
    };

    private TabType mLastTabType = TabType.Unknown;

    /**
     * The title is refreshed on every call, but the menu is rebuilt only when the tab kind
     * changes. For example, swiping between two ordinary user tabs only updates the title, while
     * swiping onto a track-controller tab hides the right buttons.
     */
    void selectedTabChanged() {
        TabType tabType = TabType.UserTab;
        refreshTopBarTitle();

        VRTripViewProfileSettings profile = mPager.getCurrentProfile();
        if (profile != null && profile.getIsTrackController()) {
            tabType = TabType.ControlPanel;
        }

        if (mLastTabType == tabType)
            return;

        List<VRMenu.MenuItem>	newItems = new ArrayList<VRMenu.MenuItem>();
        newItems.add(new VRMenu.MenuItem(getResources().getString(R.string.dialog_button_edit), R.drawable.ic_misc_settings_white, new Runnable() {
            @Override
            public void run()
            {
                mListener.showTabsConfigurationDialog();
            }

        }));

        // The edit item is still installed on control-panel tabs; only the right button group's
        // visibility differs.
        if (tabType == TabType.UserTab) {
            mTitleBar.setButtonsVisibility(VRScreensTitleBar.ButtonsGroup.Right, true);
        } else {
            mTitleBar.setButtonsVisibility(VRScreensTitleBar.ButtonsGroup.Right, false);
        }
        mTitleBar.setButtons(newItems);

        mLastTabType = tabType;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The string resource is used whenever the tabs are visible or the pager has no current
     * profile.
     */
    private void refreshTopBarTitle() {
        // If the tab titles are hidden (landscape on phones) then show the
        // current profile name

        String profileName = null;
        if (mTabTitles.getVisibility() == GONE) {
            VRTripViewProfileSettings profile = mPager.getCurrentProfile();
            if (profile != null)
                profileName = profile.getName();
        }
        if (profileName == null)
            profileName = getContext().getString(R.string.tracks_track_title);

        mTitleBar.setTitle(profileName);
    }

    public VRScreensTitleBar getTitleBar () { return mTitleBar; }
    public TabLayout getTabTitles () { return mTabTitles; }
    public VRTripProfileViewPager getPager () { return mPager; }

    /**
     * Always false, so back presses are never consumed by this view.
     */
    public boolean consumeBackButtonClick() {
        return false;
    }

    public void menuHardKeyClicked() {

    }

}
