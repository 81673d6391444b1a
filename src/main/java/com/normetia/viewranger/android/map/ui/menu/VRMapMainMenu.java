/*
 * Builds a full-screen popup menu over the map: a dimmed click-to-close layer holding a scrollable
 * back panel, with a main panel of large buttons laid out in right-aligned rows of up to three and
 * a bottom row of smaller secondary buttons. Each MenuItemExtended becomes a VRPopupMenuButton
 * through getMenuButton, and a click runs the item's Runnable and then fades the menu out unless
 * the item opts out. In Navigation mode the constructor fills both panels from the current
 * VRNavigator and MapLockState, and forwards the chosen actions to VRMapUIActionsListener. Toggle
 * buttons in the bottom row rebuild the panels after they act, so labels follow the new state.
 * Closing is a fade-out followed by removal through the VRPopupManager given at construction.
 */
package com.normetia.viewranger.android.map.ui.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRScrollableBase;
import com.normetia.viewranger.android.controls.menu.VRPopupMenuBackPanel;
import com.normetia.viewranger.android.controls.menu.VRPopupMenuButton;
import com.normetia.viewranger.android.controls.tip.VRTipNaviStep2Share;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.route_details_local.RouteShareProvider;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as a VRPopup for VRPopupManager: the manager is told to hide other popups before this one
 * shows, and is told it may remove this one once the fade-out ends.
 */
@Deprecated

public class VRMapMainMenu extends VRBackSwipeDetectorMgr implements VRPopup
{
    /**
     * In the constructor only Navigation fills the panels; with any other value both panels start
     * empty until setActionsMain or setActionsSecondary is called.
     */
    public enum MapMenuJumpTo
    {
        Standard, MapsSubmenu, BeaconSubmenu, Navigation
    }

    /**
     * Done once the menu is shown: ShowShareTip points a tip at the share button.
     */
    public enum ExtraAction
    {
        None, ShowShareTip
    }

    // --------------------- Interface methods for VRPopup ---------------------


    public boolean autoCloseOnBackgroundClicked()
    {
        // Tapping outside the menu lets the popup manager close it.
        return true;
    }

    public View meAsView()
    {
        return this;
    }

    /**
     * Kept so that hideMenu can hand this view back to the same manager when its fade-out
     * finishes.
     */
    private VRPopupManager mPopupMgr;

    public void setOnClosedByUser(Runnable onClosedByUser)
    {
    }


    public VRMapMainMenu(Context context, VRPopupManager popupMgr, VRMapUIActionsListener listener, MapMenuJumpTo jumpTo)
    {
        super(context);

        // Shared by the scroll view and this outer view, so a tap anywhere outside the buttons
        // fades the menu out.
        final OnClickListener hidePopupListener = new OnClickListener()
        {
            public void onClick(View v)
            {
                hideMenu();
            }
        };

        this.setHasTransparentBackground(true);
        final VRScrollableBase scrollView = new VRScrollableBase(context, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setOnClickListener(hidePopupListener);
        setView(scrollView);

        mPopupMgr = popupMgr;

        // ARGB with alpha 0x33, a light black tint behind the menu; hideMenu clears it when the
        // fade starts.
        this.setBackgroundColor(0x33000000);

        mBigButtonsSpacing = ScreenUtils.dp(2);
        mSmallButtonsSpacing = ScreenUtils.dp(6);

        final DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        final double screenHeight = displaymetrics.heightPixels;
        // Minimum height for the scroll content, 14% of the screen height; e.g. 1920 px tall gives
        // (int) 268.8 = 268 px.
        final int minHeight = (int) (screenHeight * 0.14);

        final VRPopupMenuBackPanel backPnl = new VRPopupMenuBackPanel(getContext());
        // The empty listener makes the panel clickable, so taps on its own area are consumed and
        // do not reach the hide listener behind it.
        backPnl.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {

            }
        });
        scrollView.initWith(backPnl, Gravity.CENTER, minHeight, hidePopupListener);

        this.setOnClickListener(hidePopupListener);

        final LinearLayout backPnlCenter = new LinearLayout(getContext());
        backPnlCenter.setOrientation(LinearLayout.VERTICAL);
        backPnlCenter.setGravity(Gravity.CENTER_HORIZONTAL);
        final FrameLayout.LayoutParams currentlayoutParams = backPnl.addViewAndGetLayoutparams(backPnlCenter);
        currentlayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        currentlayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Receives one horizontal LinearLayout per row of main buttons from setActionsMain.
        mActionsPnlCenter = new LinearLayout(context);
        mActionsPnlCenter.setOrientation(LinearLayout.VERTICAL);
        backPnlCenter.addView(mActionsPnlCenter, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mPnlBtm = new LinearLayout(context);
        // Starts hidden and only becomes visible once setActionsSecondary gets at least one item.
        mPnlBtm.setVisibility(View.GONE);
        backPnlCenter.addView(mPnlBtm, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mPnlBtm.getLayoutParams();
        // Right gravity lines the bottom row up with the right-aligned main rows above it.
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = ScreenUtils.dp(15);

        final Animation fadeAnim = Animations.fadeInFromAlpha(0.0f);
        this.startAnimation(fadeAnim);

        MiscUtils.prepareViewForDrawing(this);

        mListener = listener;

        if (jumpTo == MapMenuJumpTo.Navigation)
        {
            // Passing false also records false in mMainNavigationLastShowBack, which the
            // auto-follow toggle reuses when it rebuilds the main panel.
            setActionsMain(getActionsNavigation(false));
            setActionsSecondary(getBottomActionsNavigation());
        }
    }

    public VRMapMainMenu(Context context, VRPopupManager popupMgr, VRMapUIActionsListener listener, MapMenuJumpTo jumpTo, ExtraAction extraAction)
    {
        this(context, popupMgr, listener, jumpTo);
        if (extraAction == ExtraAction.ShowShareTip)
        {
            // Posted so it runs after the buttons are attached; the share button only exists when
            // the navigation object is a route, which is why its lookup can return null.
            post(new Runnable()
            {
                public void run()
                {
                    View shareBtn = findViewById(R.id.map_options_share_btn);
                    if (shareBtn != null)
                    {
                        new VRTipNaviStep2Share(getContext(), shareBtn);
                    }
                }
            });
        }
    }

    /**
     * Turns one item into a button: a view id of 0 and a secondary image of 0 both mean none is
     * set. Disabled only changes the colours, and the click listener is attached either way.
     */
    private VRPopupMenuButton getMenuButton(final MenuItemExtended item, VRPopupMenuButton.MapBtnType mapBtnType)
    {
        final VRPopupMenuButton mainNavigationBtn = new VRPopupMenuButton(getContext(), mapBtnType);
        if (item.getUseViewId() != 0)
        {
            mainNavigationBtn.setId(item.getUseViewId());
        }
        mainNavigationBtn.getImageView().setImage(item.getImageLeftResource(), mBitmapCache);
        mainNavigationBtn.setText(item.getText());
        final boolean disabled = item.isDisabled();
        mainNavigationBtn.setColors(!disabled);

        if (item.getSecondaryImageResource() != 0)
        {
            mainNavigationBtn.setImageViewSecondSmall(item.getSecondaryImageResource(), mBitmapCache);
        }

        // Read once here, so changing the item after the button is built has no effect on this
        // button.
        final boolean hideMenuOnClick = item.getHideParentMenu();
        final Runnable onClick = item.getOnClick();
        mainNavigationBtn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (onClick != null)
                {
                    onClick.run();
                }

                if (hideMenuOnClick)
                {
                    hideMenu();
                }
            }
        });
        return mainNavigationBtn;
    }

    /**
     * Consumes the list it is given, removing items from the front, so it must be mutable and is
     * left empty. Items fill rows of up to three in order; e.g. 7 items give rows of 3, 3 and 1.
     * Each row is right-aligned and the rows' corners are set together at the end.
     */
    public void setActionsMain(List<MenuItemExtended> items)
    {
        mActionsPnlCenter.removeAllViews();

        final List<List<VRCorners.HasVRCorners>> allRows = new ArrayList<List<VRCorners.HasVRCorners>>();

        while (!items.isEmpty())
        {
            final LinearLayout line = new LinearLayout(getContext());
            final List<VRCorners.HasVRCorners> thisRow = new ArrayList<VRCorners.HasVRCorners>();

            // The loop always runs three times, but once the list empties the remaining passes add
            // nothing, so the last row may be short.
            for (int i = 1; i <= 3; i++)
            {
                if (!items.isEmpty())
                {
                    final MenuItemExtended item = items.remove(0);
                    final View btn = getMenuButton(item, VRPopupMenuButton.MapBtnType.Main);

                    // Only buttons that support corner shaping are collected, and a row with none
                    // of them is left out of the corner pass.
                    if (btn instanceof VRCorners.HasVRCorners)
                    {
                        thisRow.add((VRCorners.HasVRCorners)btn);
                    }

                    line.addView(btn);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
                    // The left and bottom margins give the gap between neighbouring buttons and
                    // between rows.
                    layoutParams.leftMargin = mBigButtonsSpacing;
                    layoutParams.bottomMargin = mBigButtonsSpacing;
                }
            }

            if (!thisRow.isEmpty())
            {
                allRows.add(thisRow);
            }

            mActionsPnlCenter.addView(line, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)line.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
        }

        // Corners are chosen with knowledge of all rows at once, so a partial last row is shaped
        // against the rows above it.
        VRCorners.setCornersForViewsInRightAlignedRows(allRows, ScreenUtils.dp(12));
    }

    /**
     * A null or empty list hides the bottom row, so it takes no space in the layout.
     */
    protected void setActionsSecondary(List<MenuItemExtended> items)
    {
        mPnlBtm.removeAllViews();
        if (items != null && !items.isEmpty())
        {
            for (MenuItemExtended item : items)
            {
                final View btn = getMenuButton(item, VRPopupMenuButton.MapBtnType.Secondary);
                mPnlBtm.addView(btn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams)btn.getLayoutParams()).leftMargin = mSmallButtonsSpacing;
            }
            mPnlBtm.setVisibility(View.VISIBLE);
        }
        else
        {
            mPnlBtm.setVisibility(View.GONE);
        }
    }

    /**
     * A null manager is ignored rather than failing.
     */
    public void hide(final VRPopupManager popupMgr)
    {
        if (popupMgr == null)
        {
            return;
        }

        popupMgr.popupCanBeFinallyRemoved(this);
    }

    public void willBeShown(VRPopupManager popupMgr)
    {
        // Other popups are told to hide before this one appears.
        popupMgr.notifyAllToHide(false);
    }

    public VRBitmapCache getBitmapCache()
    {
        return mBitmapCache;
    }

    /**
     * Fades out over 220 ms. The tint is cleared when the fade starts so it does not linger, and
     * at the end the view is set to GONE before the manager is allowed to drop it.
     */
    public void hideMenu()
    {
        final Animation animat = Animations.fadeOut(220);
        animat.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
                VRMapMainMenu.this.setBackgroundColor(0x00000000);
            }


            public void onAnimationEnd(Animation animation)
            {
                VRMapMainMenu.this.setVisibility(View.GONE);
                VRMapMainMenu.this.hide(mPopupMgr);
            }


            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        VRMapMainMenu.this.startAnimation(animat);
    }

    /**
     * Builds the navigation actions in a fixed order and returns an empty list when the location
     * service is not running. The silence button is always included but greyed out unless an alarm
     * has fired, and share is included only when the navigation object is a route.
     */
    private List<MenuItemExtended> getActionsNavigation(boolean addTripview)
    {
        mMainNavigationLastShowBack = addTripview;

        final List<MenuItemExtended> items = new ArrayList<MenuItemExtended>();
        if (!VRLocationDrivenService.isRunning())
        {
            return items;
        }

        final VRNavigator navigator = VRNavigator.getInstance();
        final VRBaseObject naviObject = navigator.getNaviObject();

        if (navigator.isNavigating())
        {
            MenuItemExtended mi = new MenuItemExtended(
                    getString(R.string.navigation_route_stop_title),
                    R.drawable.ic_action_playback_stop, new Runnable()
                    {
                        public void run()
                        {
                            // Stopping also stops track recording and then opens the trip view, in
                            // that order.
                            logButtonPress("navi_back");

                            mListener.actionsNavigationStop();
                            VRRecordTrackControllerKeeper.getInstance().stopRecording();

                            VRIntentBuilder.showTripView(getContext());
                        }
                    });
            items.add(mi);
        }

        if (navigator.canStepTgtForward())
        {
            items.add(new MenuItemExtended(getString(R.string.navigation_step_target_forward), R.drawable.ic_nav_next, new Runnable()
            {
                public void run()
                {
                    logButtonPress("navi_step_tgt_forward");
                    mListener.actionsNavigationStepTargetForward();
                }
            }));
        }

        if (navigator.canStepTgtBack())
        {
            items.add(new MenuItemExtended(getString(R.string.navigation_step_target_back), R.drawable.ic_nav_prev, new Runnable()
            {
                public void run()
                {
                    logButtonPress("navi_step_tgt_back");
                    mListener.actionsNavigationStepTargetBack();
                }
            }));
        }

        if (navigator.canResetAutoFollow())
        {
            items.add(new MenuItemExtended(getString(R.string.navigation_reset_follow_route), R.drawable.ic_action_reload, new Runnable()
            {
                public void run()
                {
                    logButtonPress("navi_reset_route_follow");
                    mListener.actionsNavigationAutofollowReset();
                }
            }));
        }

        MenuItemExtended mi = new MenuItemExtended(getString(R.string.navigation_silence_alarm), R.drawable.ic_action_volume_mute, new Runnable()
        {
            public void run()
            {
                logButtonPress("navi_silence_alarm");

                mListener.actionsNavigationSilencealarm();
            }
        });
        // Disabled unless an alarm has triggered. Because getMenuButton still attaches the click,
        // only the look changes.
        mi.setDisabled(!navigator.eitherAlarmTriggered());

        items.add(mi);

        if (naviObject != null && naviObject instanceof VRRoute)
        {
            final MenuItemExtended miSchedule = new MenuItemExtended(getString(R.string.tripview_schedule), R.drawable.ic_action_clock, new Runnable()
            {
                @Override
                public void run()
                {
                    logButtonPress("navi_schedule");
                }
            });

            final MenuItemExtended miShare = new MenuItemExtended(getString(R.string.popupTitle_share), R.drawable.ic_action_share, new Runnable()
            {
                @Override
                public void run()
                {
                    logButtonPress("navi_share");

                    final VRNavigator navigator = VRNavigator.getInstance();
                    if (navigator != null)
                    {
                        final VRRoute route = navigator.getNaviRoute();
                        if (route != null)
                        {
                            // A non-public route cannot be shared, so a closable dialog explains
                            // why. A public route opens the share sheet, which needs the context
                            // to be a BaseActivity for the cast.
                            if (!route.isPublic())
                            {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.popupTitle_share)
                                        .setMessage(R.string.error_share_private_route)
                                        .setCancelable(true)
                                        .setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.show();
                            }
                            else
                            {
                                RouteShareProvider provider = new RouteShareProvider(getContext(), route.getServerId(), route.getRouteCategory());
                                ShareSheet.show((BaseActivity) getContext(), provider);
                            }
                        }
                    }
                }
            });
            // This id lets the ShowShareTip lookup in the constructor find the share button.
            miShare.setUseViewId(R.id.map_options_share_btn);
            items.add(miShare);
        }

        // Offered only when the navigator allows fake navigation. The label and the flag passed on
        // reflect the state at build time, and the item closes the menu by default.
        if (navigator.isFakeNavigateAllowed())
        {
            if (!navigator.isFakeNavigate())
            {
                items.add(new MenuItemExtended("Fake navigate on", R.drawable.ic_action_tick, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.actionsNavigationFakeOn(true);
                    }
                }));
            }
            else
            {
                items.add(new MenuItemExtended("Fake navigate off", R.drawable.ic_cancel_grey, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListener.actionsNavigationFakeOn(false);
                    }
                }));
            }
        }

        return items;
    }

    /**
     * Builds the bottom-row toggles, or an empty list when the service is not running. Both items
     * keep the menu open after a click so the rebuilt row shows the new state.
     */
    private List<MenuItemExtended> getBottomActionsNavigation()
    {
        final List<MenuItemExtended> items = new ArrayList<MenuItemExtended>();
        if (!VRLocationDrivenService.isRunning())
        {
            return items;
        }

        final VRNavigator navigator = VRNavigator.getInstance();

        if (!MapLockState.getInstance().isFullScreen())
        {
            // The lock state is captured when the item is built, so the label, icon and logged
            // name all describe the state before the click. The rebuild after the listener call
            // creates an item with the new state.
            final boolean isLocked = MapLockState.getInstance().getMapLockMode();
            MenuItemExtended miLockMap = new MenuItemExtended(
                    getString((isLocked ? R.string.navigation_map_locked : R.string.navigation_map_unlocked)),
                    (isLocked ? R.drawable.ic_lock2 : R.drawable.ic_unlock2),
                    new Runnable()
            {
                @Override
                public void run()
                {
                    logButtonPress(isLocked ? "bottom_map_locked" : "bottom_map_unlocked");

                    mListener.actionsLockClicked();
                    setActionsSecondary(getBottomActionsNavigation());
                }
            });
            miLockMap.setHideParentMenu(false);
            items.add(miLockMap);
        }

        // The non-short-circuit | evaluates both checks. The item appears when auto-follow can be
        // switched either way, and autoFollowIsOff is true exactly when switching on is possible.
        if (navigator.canSwitchAutoFollowOn() | navigator.canSwitchAutoFollowOff())
        {
            final boolean autoFollowIsOff = navigator.canSwitchAutoFollowOn();
            MenuItemExtended miAutofollow = new MenuItemExtended(
                    getString((autoFollowIsOff ? R.string.navigation_autoFollow_off : R.string.navigation_autoFollow_on)),
                    R.drawable.ic_nav_autofollow,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            logButtonPress(autoFollowIsOff ? "bottom_auto_follow_off" : "bottom_auto_follow_on");

                            mListener.actionsNavigationAutofollowOn(autoFollowIsOff);
                            // The main panel is rebuilt too, because actions such as resetting the
                            // follow route depend on the auto-follow state. It reuses the tripview
                            // flag recorded by the last main build.
                            setActionsMain(getActionsNavigation(mMainNavigationLastShowBack));
                            setActionsSecondary(getBottomActionsNavigation());
                        }});
            // The green tick marks auto-follow as on and the red cross marks it as off.
            miAutofollow.setSecondaryImageResource(!autoFollowIsOff
                    ? R.drawable.ic_done_green
                    : R.drawable.ic_cancel_red);
            miAutofollow.setHideParentMenu(false);
            items.add(miAutofollow);
        }

        return items;
    }

    // --------------------- Local bitmaps ---------------------

    private VRBitmapCache mBitmapCache = new VRBitmapCache();

    private VRMapUIActionsListener mListener;

    private boolean mMainNavigationLastShowBack = false;

    private LinearLayout mActionsPnlCenter;
    private LinearLayout mPnlBtm;
    private int mBigButtonsSpacing = 0;
    private int mSmallButtonsSpacing = 0;

    /**
     * Adds menu-specific options to a menu item. By default it closes the menu on click, has no
     * secondary image and no fixed view id, and is not disabled.
     */
    public static class MenuItemExtended extends VRMenu.MenuItem
    {
        public boolean getHideParentMenu()
        {
            return mHideParentMenu;
        }

        public void setHideParentMenu(boolean hide)
        {
            mHideParentMenu = hide;
        }

        public int getSecondaryImageResource()
        {
            return mSecondaryImageResource;
        }

        public void setSecondaryImageResource(int resource)
        {
            mSecondaryImageResource = resource;
        }

        public int getUseViewId()
        {
            return mUseViewId;
        }

        public void setUseViewId(int viewId)
        {
            mUseViewId = viewId;
        }

        /**
         * Shows the item greyed out, as one without an action is.
         */
        public void setDisabled(boolean disabled)
        {
            mDisabled = disabled;
        }

        @Override
        public boolean isDisabled()
        {
            // An item counts as disabled if either this flag or the base item's own rule says so.
            return mDisabled || super.isDisabled();
        }

        public MenuItemExtended(final String text, final int imageLeftResource, final Runnable onClick)
        {
            super(text, imageLeftResource, onClick);
        }

        private boolean mHideParentMenu = true;
        private int mSecondaryImageResource = 0;
        private int mUseViewId = 0;
        private boolean mDisabled = false;
    }

    /**
     * Resolves string resources through the view's context, so it must be called with a valid
     * context.
     */
    private String getString(int resId)
    {
        return getContext().getString(resId);
    }

    private void logButtonPress(final String buttonName)
    {
    }
}
