package com.normetia.viewranger.android.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;

import java.util.Vector;

public class VROnlineMapDetailsActivity extends VRFragmentActivity {

	private VRMapDetailsView mLayout = null;
	/**
	 * Passed to the details view and used for the preview download; cleared and recycled in
	 * `onDestroy`.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();

	/**
	 * Stays -1 until `onCreate` finds the layer; `viewMap`, `createSavedMap` and `viewSavedMaps`
	 * read it.
	 */
	private int mViewLayer = -1;
	/**
	 * Created with the activity, so it is bound to the main thread's looper; the preview callback
	 * posts view updates through it.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * These keys match the bare words after `#` in the `getHtml` template and are replaced as
	 * plain substrings.
	 */
	private final String placeholderLinkColor = "linkcolor";
	private final String placeholderTextColor = "textcolor";
	private final String placeholderBackColor = "backcolor";	
	private final String placeholderContent = "content";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLayout = new VRMapDetailsView(this, mBitmapCache, R.layout.map_details_online);
		setContentView(mLayout);
		
		
		// 0 means "no layer", so a missing extra and an explicit 0 both end in `finish()`.
		int layer_id = 0;
		Intent i = getIntent();
		if (i.hasExtra("com.normetia.viewranger.android.map.VROnlineMapDetailsActivity.EXTRA_MAP_LAYER_ID")) {
			layer_id = i.getIntExtra("com.normetia.viewranger.android.map.VROnlineMapDetailsActivity.EXTRA_MAP_LAYER_ID", 0);
		}
		if (layer_id != 0) {
			VRMapSearchItem layer = null;
			Vector<VRMapSearchItem> maps = VRMapSearchController.getAvailableOnlineMaps();
			// A null list of maps is treated as empty, which leaves `layer` null.
			for (int t=0; (maps != null) && (t < maps.size()); t++) {
				if (maps.elementAt(t).getIntId() == layer_id) {
					layer = maps.elementAt(t);
					break;
				}
			}
			if (layer == null) {
				finish();
				return;
			}
			mLayout.setTitle(layer.getName());

			TextView txt = (TextView)mLayout.getContentChild(R.id.online_map_details_body);
			if (txt != null) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(layer.getDesc());
			}

			// The invalid-device notice is given the description text but kept hidden.
			txt = (TextView)mLayout.getContentChild(R.id.online_map_details_invalid_device);
			if (txt != null) {
				txt.setVisibility(View.GONE);
				txt.setText(layer.getDesc());
			}
			
			setPreviewImage(layer.getPreviewImageUrl());

			WebView wbv = (WebView)mLayout.getContentChild(R.id.online_map_details_copyright);
			if (wbv != null) {
				// `setLayerType` exists only from API 11, hence the version check before switching
				// the WebView to software rendering.
				if(Build.VERSION.SDK_INT >= 11 )
				    wbv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				
				String copystr = layer.getCopyright();
				if (copystr != null) {
					wbv.setVisibility(View.VISIBLE);
					wbv.loadData(getHtml(copystr), "text/html", "utf-8");
				} else {
					wbv.setVisibility(View.GONE);
				}
			}

			// Set before the buttons are created, because their runnables read it when clicked.
			mViewLayer = layer_id;

			// Setup buttons
			mLayout.clearButtons();
			
			mLayout.addButton(R.string.online_map_view_button, R.drawable.ic_map_view, new Runnable() {

				@Override
				public void run() {
					viewMap();
				}
				
			});
			

			// "Save area" is offered only for layers that allow tiles to be cached ahead of time.
			if (layer.canPreCacheTiles()) {
				mLayout.addButton(R.string.online_map_save_area_button, R.drawable.ic_map_save_area, new Runnable() {

					@Override
					public void run() {
						createSavedMap();
					}
					
				});
			}
			
			VROnlineMapSelectionManager manager = VROnlineMapSelectionManager.getInstance();
			// The saved-maps button appears only when this layer already has saved selections.
			if ( manager.hasOnlineMapSelectionsForLayer(layer_id)) {
				mLayout.addButton(R.string.online_maps_saved_maps_button, R.drawable.ic_organizer, new Runnable() {

					@Override
					public void run() {
						viewSavedMaps();
					}
					
				});
			}
			
		} else {
			finish();
		}
	}

	public void onLocationServiceConnected() {
		// ignore
	}

	/**
	 * A null URL does nothing, and the preview views keep their layout defaults.
	 */
	private void setPreviewImage(String url) {
		if (url != null) {
			mBitmapCache.getBitmapWithUrl(this, url, new VRBitmapCache.BitmapPromise() {
				@Override
				public void gotBitmapInBackground(final Bitmap bitmap) {

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							TextView txt = (TextView)mLayout.getContentChild(R.id.online_map_details_preview_title);
							if (txt != null) {
								txt.setVisibility((bitmap != null) ? View.VISIBLE : View.GONE);
							}
							ImageView imgv = (ImageView)mLayout.getContentChild(R.id.online_map_details_preview);
							if (imgv != null) {
								if (bitmap != null) {
									imgv.setImageBitmap(bitmap);
									imgv.setVisibility(View.VISIBLE);
								} else {
									imgv.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		mBitmapCache.clearAndRecycle();
		super.onDestroy();
	}

	public void viewMap() {
		
		// Looks the layer up again by `mViewLayer` to get its name for analytics.
		Analytics.logMap(this, true, VRMapSearchController.getAvailableOnlineMap(mViewLayer).getName());
		Intent i = MainActivity.createIntent(this);
		MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
		MainMap.IntentBuilder.switchToOnline(i, mViewLayer);
		startActivity(i);
		finish();
	}

	/**
	 * Builds the same map intent as `viewMap`, adds the download-grid flag, then finishes this
	 * activity before starting it.
	 */
	public void createSavedMap() {
		Intent i = MainActivity.createIntent(this);
		MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
		MainMap.IntentBuilder.switchToOnline(i, mViewLayer);
		MapTabFragment.IntentBuilder.showMapDownloadGrid(i);
		finish();
		startActivity(i);
	}
	
	/**
	 * Opens the organizer with 14 and the layer id narrowed to `short`, so only the low 16 bits of
	 * the id are passed.
	 */
	public void viewSavedMaps() {
		Intent orgIntent = VRIntentBuilder.getOrganizerIntent(getApplicationContext(), 
				14, (short) mViewLayer, null, null, null);
		startActivity(orgIntent);
	}

	public void finish() {
		super.finish();
	}

	/**
	 * Fills an HTML template: `©` becomes `%A9` and each newline becomes `<br>`. The text is then
	 * put in place of `content`, and the three colour keys get the hex values from
	 * `Draw.getHexRGB`. For example, "© A\nB" becomes "%A9 A<br>B" inside the body.
	 */
	public String getHtml(String copyright){
		int backColor = getResources().getColor(R.color.online_copyright_back);
		int textColor = getResources().getColor(R.color.online_copyright_text);
		int linkColor = getResources().getColor(R.color.online_copyright_link);
		String result = "<html><head><meta charset=\"utf-8\" /><style type=\"text/css\">  body { background: #backcolor; color: #textcolor; } a:link { color: #linkcolor;}  a:visited {color: #linkcolor;}}</style>" +
		        "<body >content </body></html>";

		copyright = copyright.replace("\u00a9", "%A9");
		copyright = copyright.replace("\n", "<br>");
		result = result.replace("content", copyright);
		result = result.replace(placeholderLinkColor, Draw.getHexRGB(linkColor));
		result = result.replace(placeholderTextColor, Draw.getHexRGB(textColor));
		result = result.replace(placeholderBackColor, Draw.getHexRGB(backColor));

		return result;
	}
}
