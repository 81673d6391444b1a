/*
 * Bottom bar for choosing map tiles to download; its buttons forward zoom, pan/select, overlay,
 * selection-mode and clear actions to a VRMapUIActionsListener. The constructor gives images and
 * labels only to the zoom and clear buttons. setButtonsVisibility fills in the other three and
 * decides which buttons are shown, so it must be called before those buttons have any content.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;

public class VRDownloadGridBottomBarView extends VRButtonBarBasic implements View.OnClickListener {
	private VRMapUIActionsListener mListener = null;
	private Button mZoomIn;
	private Button mZoomOut;
	private Button mPanSelect;
	private Button mOverlaysShowHide;
	private Button mSelectionMode;
	private Button mClearSelection;

	public VRDownloadGridBottomBarView(Context c) {
		super(c);

		mZoomIn = addButton(this);
		mZoomOut = addButton(this);
		mPanSelect = addButton(this);
		mOverlaysShowHide = addButton(this);
		mSelectionMode = addButton(this);
		mClearSelection = addButton(this);

		mZoomIn.setImage(R.drawable.ic_plus, true);
		mZoomIn.setText(R.string.tile_purchase_zoomIn);

		mZoomOut.setImage(R.drawable.ic_minus, true);
		mZoomOut.setText(R.string.tile_purchase_zoomOut);

		mClearSelection.setImage(R.drawable.delete, true);
		mClearSelection.setText(R.string.dialog_button_clear);
	}

	public void setButtonsVisibility(final boolean isDownloading,
										   final boolean isOverlayVisible,
										   final boolean isPanModeOn,
										   final boolean isSelectingSingleTile) {
		// When isDownloading is true, the selection-mode button is shown and the clear and
		// pan-select buttons are hidden; when it is false, the reverse.
		mSelectionMode.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
		mClearSelection.setVisibility(isDownloading ? View.GONE: View.VISIBLE);
		mPanSelect.setVisibility(isDownloading ? View.GONE: View.VISIBLE);

		// The overlay button shows the action a tap would take, e.g. the off icon and label while
		// overlays are visible.
		mOverlaysShowHide.setImage(isOverlayVisible ?
				R.drawable.ic_btn_overlayoff : R.drawable.ic_btn_overlayon, true);
		mOverlaysShowHide.setText(isOverlayVisible ?
				R.string.status_overlay_off : R.string.status_overlay_on);

		mPanSelect.setImage(isPanModeOn ? R.drawable.ic_btn_arrows : R.drawable.ic_btn_select_tile, false);
		mPanSelect.setText(isPanModeOn ? R.string.generic_pan_map : R.string.maps_select_tile);

		mSelectionMode.setImage(isSelectingSingleTile ? R.drawable.ic_btn_download_single : R.drawable.ic_btn_download_area, true);
		mSelectionMode.setText(isSelectingSingleTile ? R.string.tile_purchase_downloadTile : R.string.tile_purchase_downloadArea);
	}

	public VRMapUIActionsListener getListener() {
		return mListener;
	}

	public void setListener(VRMapUIActionsListener pListener) {
		mListener = pListener;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing until setListener has been called.
		if (mListener == null) {
			return;
		}

		if (v == mZoomIn) {
			mListener.actionsZoomButtonClicked(true);
		} else if (v == mZoomOut) {
			mListener.actionsZoomButtonClicked(false);
		} else if (v == mPanSelect) {
			mListener.actionsDownloadTilesPanModeToggle();
		} else if (v == mOverlaysShowHide) {
			mListener.actionsShowHideOverlaysToggle();
		} else if (v == mSelectionMode) {
			mListener.actionsDownloadTileSelectionModeToggle();
		} else if (v == mClearSelection) {
			mListener.actionsDownloadTilesClearSelection();
		}
	}
}
