/*
 * Declares the actions that map UI controls invoke on their host: zoom, tile-download selection
 * and grid, create mode, overlay visibility and leaving download mode. The first 14 methods, from
 * getMapView through actionsCancelMapDownloadMode, are abstract and every implementer must supply
 * them. Every later method has a default body that does nothing, with its boolean queries
 * returning false and getCurrentOnlineLayer returning null, so an implementation overrides only
 * the actions it supports.
 */
package com.normetia.viewranger.android.map;

import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBaseObject;

public interface VRMapUIActionsListener {
    
    VRMapView getMapView();
    
    void actionsZoomButtonClicked(boolean zoomIn);

    void actionsDownloadTileSelectionModeToggle();

    void actionsDownloadTilesPanModeToggle();

    void actionsDownloadTilesClearSelection();

    void actionsDownloadGridDownloadClicked();

    void actionsDownloadGridComboClicked();

    void action_showMapTileLimitExceededDialog();

    void actionsCreateModePanModeToggle();

    /**
     * Receives an int item type together with the VRBaseObject that create mode was working on.
     */
    void actionsCreateModeDoneClicked(int itemType, VRBaseObject mapObject);

    void actionsCreateModeEditPOIClicked();

    void actionsCreateModeDeleteWaypointClicked();

    void actionsShowHideOverlaysToggle();

    void actionsCancelMapDownloadMode();

    // The old map screen's menus, bars and buttons call these too. The new map UI handles only
    // some of them, so the others do nothing there.
    default void shortcutsWillBeShown() { }

    default void shortcutsHaveBeenHidden() { }

    default void actionsSearchClicked() { }

    default void actionsMenuClicked() { }

    default void actionsNaviArrowClicked() { }

    default void actionsMapsSelectPremium() { }

    /**
     * Unless an implementation overrides this, the premium option is reported as not to be shown.
     */
    default boolean actionsMapsShouldShowPremiumOption() { return false; }

    default void actionsShowOnlineMapPicker() { }

    default void actionsShowMyMaps() { }

    default void actionsGpsClicked() { }

    /**
     * By default the GPS is reported as not locked.
     */
    default boolean isGpsLocked() { return false; }

    default void actionsShowTripview() { }

    default void actionsTitleBarScreensBtnClicked() { }

    default void actionsShowDownloadGrid() { }

    default void actionsManualLocationClicked() { }

    default void actionsDisconnectGps() { }

    default void actionsOnlineMapsToggleOffline() { }

    default void actionsSearchForRoutesClicked() { }

    default void actionsSearchForPoiClicked() { }

    default void actionsClearRoutesSearchResults() { }

    default void actionsClearPoiSearchResults() { }

    default void actionsCreateRouteClicked() { }

    default void actionsCreatePoiClicked() { }

    default void actionsBeaconLocateBuddyNow() { }

    default void actionsBeaconRepeatOnOff(boolean on) { }

    default void actionsBeaconSendNow() { }

    default void actionsBeaconWatchBuddyClicked() { }

    default void actionsBeaconWatchBuddyOffClicked() { }

    default void actionsMapPrefsSettingsChanged() { }

    default void actionsNavigationSilencealarm() { }

    default void actionsNavigationStepTargetForward() { }

    default void actionsNavigationStepTargetBack() { }

    default void actionsNavigationAutofollowOn(boolean on) { }

    default void actionsNavigationAutofollowReset() { }

    default void actionsNavigationStop() { }

    default void actionsNavigationFakeOn(boolean on) { }

    default void actionsShowMapPrompt() { }

    /**
     * The default returns null, so any code using an implementation that does not override this
     * must cope with having no layer.
     */
    default VRMapSearchItem getCurrentOnlineLayer() { return null; }

    default void action_showUpgradeMapSubscriptionDialog() { }

    default void action_handleShortcutClick(int shortcutType) { }

    default void actionHUDcompassClicked() { }

    default void actionsLockClicked() { }

    default void actionsScheduleClicked() { }

    default void actionsDisconnectHR() { }

    default void actionsConnectHR(boolean showConnectionDialog) { }

    /**
     * By default both the message text and its isError flag are ignored.
     */
    default void showMessage(String messageText, boolean isError) { }

}
