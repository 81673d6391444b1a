package com.normetia.viewranger.android.map;

import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBaseObject;

/**
 * Callbacks from map UI controls to the host screen. getMapView supplies the map these actions
 * operate on.
 */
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
     * Receives the created item's type and object when create mode is confirmed.
     */
    void actionsCreateModeDoneClicked(int itemType, VRBaseObject mapObject);

    void actionsCreateModeEditPOIClicked();

    void actionsCreateModeDeleteWaypointClicked();

    void actionsShowHideOverlaysToggle();

    void actionsCancelMapDownloadMode();

}
