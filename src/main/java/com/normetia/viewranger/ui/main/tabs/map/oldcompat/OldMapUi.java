package com.normetia.viewranger.ui.main.tabs.map.oldcompat;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.map.ui.VRButtonBarCreateMode;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.android.map.ui.menu.VRMapMainMenu;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import com.normetia.viewranger.ui.main.tabs.map.utils.UiModeSwitcher;
import com.normetia.viewranger.ui.utils.IntentHelper;

/**
 * The parts of the older map screen that the map tab still uses: the old main menu and its popups
 * (in a popup manager over the whole screen), the details of a selected map object, and the old
 * bars of the editing and tile download modes (in the tab's old UI container). Their actions go to
 * the OldUiVRMapUIActionsListener.
 */
public class OldMapUi {

    private final BaseActivity mActivity;
    private final ViewGroup mOldUiContainer;
    private final VRMapView mMapView;
    private final OldUiVRMapUIActionsListener mListener;
    private final OldUiMainMenu mMainMenu;
    private View mCurrentView = null;

    public OldMapUi(BaseActivity activity, ViewGroup frontFullscreenContainer, ViewGroup oldUiContainer,
                    VRMapView mapView, OldUiVRMapUIActionsListener listener) {
        mActivity = activity;
        mOldUiContainer = oldUiContainer;
        mMapView = mapView;
        mListener = listener;

        VRPopupManager popupManager = new VRPopupManager(activity);
        frontFullscreenContainer.addView(popupManager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMainMenu = new OldUiMainMenu(popupManager);
    }

    public OldUiMainMenu getOldUiMainMenu() {
        return mMainMenu;
    }

    /**
     * Puts the old bar of the mode in the old UI container: the create-mode buttons while a point
     * or route is edited, the tile grid view while map tiles are chosen. The caller has emptied
     * the container.
     */
    public void setUIMode(UiModeSwitcher.MapUIMode mode) {
        mOldUiContainer.removeAllViews();
        mCurrentView = null;
        if (mode == UiModeSwitcher.MapUIMode.EditingPOI || mode == UiModeSwitcher.MapUIMode.EditingRoute) {
            VRButtonBarCreateMode buttons = new VRButtonBarCreateMode(mActivity);
            buttons.setListener(mListener);
            mOldUiContainer.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mCurrentView = buttons;
        } else if (mode == UiModeSwitcher.MapUIMode.DownloadGrid) {
            VRDownloadGridModeView grid = new VRDownloadGridModeView(mActivity);
            grid.setEventListener(mListener);
            grid.animateIn();
            mOldUiContainer.addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mCurrentView = grid;
        }
    }

    /**
     * The view of the current old mode, or null in the default mode.
     */
    public View getCurrentView() {
        return mCurrentView;
    }

    /**
     * Closes the open menus and popups and forgets the selected object.
     */
    public void dismissPopups() {
        mMainMenu.dismiss();
        mMainMenu.hidePopupForMapObject();
    }

    /**
     * The old main menu and the popups over the map.
     */
    public class OldUiMainMenu {

        private final VRPopupManager mPopupManager;
        private VRBaseObject mShownObject = null;

        OldUiMainMenu(VRPopupManager popupManager) {
            mPopupManager = popupManager;
        }

        public VRPopupManager get() {
            return mPopupManager;
        }

        /**
         * Opens the old main menu at the given part (for example the navigation submenu).
         */
        public void show(VRMapMainMenu.MapMenuJumpTo jumpTo) {
            mPopupManager.show(new VRMapMainMenu(mActivity, mPopupManager, mListener, jumpTo));
        }

        /**
         * Closes the open popups.
         *
         * @return true when one was open (and the back key is used up).
         */
        public boolean dismiss() {
            if (mPopupManager.isAnyVisible()) {
                mPopupManager.notifyAllToHide(false);
                return true;
            }
            return false;
        }

        public boolean isCurrentlyShownInPopup(VRBaseObject object) {
            return object != null && object == mShownObject;
        }

        /**
         * Shows the details of the selected map object (its route, track or point details screen).
         * A waypoint is shown again each time it is selected, to show its latest data, unless it is
         * the one already shown.
         */
        public void showPopupForMapObject(VRBaseObject object, boolean waypoint) {
            if (object == null || object == mShownObject) {
                return;
            }
            Intent intent = IntentHelper.getDetailsIntentForBaseObject(mActivity, object);
            if (intent == null) {
                return;
            }
            mShownObject = object;
            mMapView.select(object);
            mActivity.startActivity(intent);
        }

        /**
         * Nothing is selected any more.
         */
        public void hidePopupForMapObject() {
            mShownObject = null;
        }
    }
}
