/*
 * Builds the map prompt panel for downloading an overview map. From top to bottom it holds a top
 * bar, a tap-to-expand preview loaded from the country's premium image URL, and scrolling prompt
 * text with an OK button and a back link. OK builds a download-start URL for the country code and
 * opens a download dialog. When that dialog succeeds with a named map file, the main activity is
 * started on the Map tab with the tiles wizard for that file, and the parent manager's finish is
 * called. Back hands control to the parent manager.
 */
package com.normetia.viewranger.android.mapprompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.utils.MiscUtils;

/** Tiles: regular download panel. */
public class VRMapPromptUITiles1Download extends LinearLayout {

	/** Parent */
	private VRMapPromptViewMgr mParent;

	/** Data */
	private VRWebServiceResponse.MapPromptCountryOptions mCountryDetails;
	
	/**
	 * Kept as fields, although each is only configured inside the constructor.
	 */
	private UIControls.TopBar mTopBar;
	private UIMapPreviewImage mMapPreviewImage;

	/**
	 * countryDetails_ supplies the preview image URL and the country code. parent_ supplies the
	 * bitmap cache, the activity, back handling and finish.
	 */
	public VRMapPromptUITiles1Download(Context context_, VRMapPromptViewMgr parent_, VRWebServiceResponse.MapPromptCountryOptions countryDetails_) {
		super(context_);

		mParent = parent_;
		mCountryDetails = countryDetails_;

		setOrientation(LinearLayout.VERTICAL);

		final int defaultTextSize = Draw.getDefaultTextSize(context_);

		VRBackground bg = new VRBackground(this);
		setBackgroundDrawable(bg);
		bg.colorsNormal().set(0xffffffff);

		// The grid pattern is fetched during construction rather than through a callback. If it is
		// null, the background stays plain white.
		final Bitmap pattern = mParent.getBitmapCache().getBitmapOnSameThread(context_, R.raw.grid_white_light);
		if(pattern!=null) {
			bg.backgroundTiledImage = new BitmapDrawable(getResources(), pattern);
		}

		//********************************************************************
		mTopBar = new UIControls.TopBar(context_, mParent.getBitmapCache());
		// The bar is used only as a title here: no checkbox and no extra info.
		mTopBar.hideCheckbox();
		mTopBar.loadInfo(getResources().getString(R.string.maps_overview_map), null, null);
		addView(mTopBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		//********************************************************************
		// Map preview
        mMapPreviewImage = new UIMapPreviewImage(context_, mParent.getBitmapCache(), defaultTextSize * 5);
        // A null URL leaves the default preview in place, and tapping it stays inactive.
        mMapPreviewImage.setImageUrl(mCountryDetails.getPremiumImageUrl());
        addView(mMapPreviewImage, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		FrameLayout scrollContainer = new FrameLayout(context_);
		addView(scrollContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		final ScrollView scroll = new ScrollView(context_);
		scroll.setHorizontalScrollBarEnabled(false);
		// The scroll view wraps its content inside a frame, so the panel grows only as tall as the
		// text and buttons need.
		scrollContainer.addView(scroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		final LinearLayout content = new VRLinearLayout(context_);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(defaultTextSize, defaultTextSize, defaultTextSize, defaultTextSize);
		scroll.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		
		//****************************************************************************************
		
		//title text
		final TextView textViewTitle = new TextView(context_);
		textViewTitle.setText(getResources().getString(R.string.tile_purchase_overviewMap_prompt));
		textViewTitle.setTextSize(UIControls.standardTextSize(context_)*0.9f);
		textViewTitle.setTextColor(0xff676767);
		textViewTitle.setGravity(Gravity.LEFT);
		textViewTitle.setPadding(defaultTextSize, defaultTextSize, defaultTextSize*2, 0);
		content.addView(textViewTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		//****************************************************************************************
		

		VRRoundedButton btnGetTiles = UIControls.getFormatedButton(context_, true);
		// The minimum button width is the smaller of 60% of the narrower screen side and 16 text
		// sizes. For example, a 720 px side gives 432, and a text size of 30 gives 480, so 432 is
		// used.
		double w = MiscUtils.getScreenMinWidth(context_) * 0.6;
		btnGetTiles.setMinimumWidth((int) Math.min(w, defaultTextSize * 16));
		btnGetTiles.setText(getResources().getString(R.string.dialog_button_ok));
		content.addView(btnGetTiles, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParamsDownloadBtn = (LayoutParams) btnGetTiles.getLayoutParams();
		layoutParamsDownloadBtn.topMargin = 3 * defaultTextSize;
		layoutParamsDownloadBtn.gravity = Gravity.CENTER_HORIZONTAL;
		
		btnGetTiles.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The country code is read from the details at tap time and passed to the static
				// wizard starter.
				startDownloadTilesWizard(mParent, mCountryDetails.countryCode);
			}
		});
		
		
		VRRoundedButton btWizard = new VRRoundedButton(context_);
		btWizard.colorsSetAsLinkButton(0xff676767);
		btWizard.getLbl().setTextSize(UIControls.standardTextSize(context_)*0.9f);
		btWizard.setText("• "+getResources().getString(R.string.dialog_button_back));
		content.addView(btWizard, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lpWiz = (LayoutParams) btWizard.getLayoutParams();
		// Right gravity and right margin place the back link at the lower right, below the OK
		// button.
		lpWiz.gravity = Gravity.RIGHT;
		lpWiz.topMargin = defaultTextSize * 3;
		lpWiz.bottomMargin = defaultTextSize;
		lpWiz.rightMargin= 3 * defaultTextSize;
		btWizard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back handling is left entirely to the parent manager.
				mParent.backClicked();
			}
		});
		

	}

	/** Button tap, start map wizard */
	private static void startDownloadTilesWizard(final VRMapPromptViewMgr wizard, final short countryCode_) {
		// The parent's activity hosts the download dialog and later starts the map screen.
		final VRActivity activity = wizard.getActivity();
		MiscUtils.isWiFiConnected(activity);
		
		// The request URL is built once for this country, and the same value 2 is passed to both
		// the URL builder and the dialog.
		final String url = HttpDownloadService.getInstance().getDownloadStartRequestUrl(countryCode_, -1, null, null, 2, null, false);
		final DownloadPremiumMapDialog dialog = new DownloadPremiumMapDialog(activity, url, 2);
		dialog.setShowSuccess(false);
		// Navigation happens only when the dialog returns a map that has a filename; otherwise
		// this prompt stays open.
		dialog.setOnSuccessRunnable(new Runnable() {
			@Override
			public void run() {
				VRMapPart downloadedMap = dialog.getDownloadedMap();
				if (downloadedMap != null && downloadedMap.getFilename() != null) {
					tilesStep2ContinueInMap(activity, downloadedMap.getFilename());
					// The parent is finished only after the map screen has been started.
					wizard.finish();
				}
			}
		});
		// Nothing is downloaded until the dialog is shown and the user proceeds from it.
		dialog.showDetailsAndAllowDownloading();
	}
	

	/** Continue the tiles setup in the map tab with the given map file. */
	public static void tilesStep2ContinueInMap(final Activity activity, String filename) {
		// One intent carries both the Map-tab switch and the tiles wizard request with the
		// downloaded filename.
		Intent intent = MainActivity.createIntent(activity);
		MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
		MapTabFragment.IntentBuilder.showVRCMapTilesWizard(intent, filename, 0);
		
		// Started from the given activity; being static, this can be called without a panel
		// instance.
		activity.startActivity(intent);
	}
	
}
