/*
 * Shows one saved area of an online map, found by a selection index from an intent extra. It lists
 * the layer name, zoom range, tile count and estimated size, and offers view, update, download and
 * delete actions. `onCreate` resolves `mSelection` and its layer `mOnlineMapLayer`, and finishes
 * if either is missing. `configureViews` rebuilds the views and buttons from them on each resume,
 * and again after a successful update or download returns with request code 12 or 13. Deletion
 * runs after a confirm dialog and then closes the activity.
 */
package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VROnlineMapSelection;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * VROnlineMapSelectionDetailsActivity: 
 * Show details and view/edit options for a saved area in an online map
 * Note - this activity uses result codes
 */
public class VROnlineMapSelectionDetailsActivity extends VRFragmentActivity {

	private VRMapDetailsView mLayout = null;
	private VROnlineMapSelection mSelection = null;
	private VRMapSearchItem mOnlineMapLayer = null;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();

	/**
	 * Id of the managed confirm-delete dialog, built in `onCreateDialog`.
	 */
	private static final int DIALOG_CONFIRM_DELETE_MAP = 7;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = new VRMapDetailsView(this, mBitmapCache, R.layout.map_details_online_selection);
		setContentView(mLayout);

		// Stays -1 when the extra is absent, and any negative index finishes the activity.
		int map_selection_index = -1;
		Intent i = getIntent();
		if (i.hasExtra("com.normetia.viewranger.android.map.VROnlineMapSelectionDetailsActivity.EXTRA_MAP_SELECTION_INDEX")) {
			map_selection_index = i.getIntExtra("com.normetia.viewranger.android.map.VROnlineMapSelectionDetailsActivity.EXTRA_MAP_SELECTION_INDEX", -1);
		}
		if (map_selection_index < 0) {
			// need an index here!
			finish();
		} else {
			VROnlineMapSelectionManager manager = VROnlineMapSelectionManager.getInstance();
			mSelection = manager.getOnlineMapSelection(map_selection_index);
			if (mSelection != null) {

				Vector<VRMapSearchItem> maps = VRMapSearchController.getAvailableOnlineMaps();
				// A null list of maps is treated as empty; the layer is matched by its int id
				// against the selection's layer id.
				for (int t=0; (maps != null) && (t < maps.size()); t++) {
					if (maps.elementAt(t).getIntId() == mSelection.getOnlineMapLayerId()) {
						mOnlineMapLayer = maps.elementAt(t);
						break;
					}
				}
				if (mOnlineMapLayer == null) {
					finish();
				}

			} else {
				finish();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		configureViews();

	}


	/**
	 * Relies on both `mSelection` and `mOnlineMapLayer` being set. Buttons are cleared first so
	 * that repeated calls do not duplicate them.
	 */
	private void configureViews() {
		mLayout.setTitle(mSelection.getName());

		TextView txt = (TextView)mLayout.getContentChild(R.id.online_map_selection_details_title);
		if (txt != null) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(mOnlineMapLayer.getName());
		}
		txt = (TextView)mLayout.getContentChild(R.id.online_map_selection_details_area_details);
		if (txt != null) {
			txt.setVisibility(View.VISIBLE);
			txt.setText(getMapSelectionDetailText(mSelection, mOnlineMapLayer));
		}

		// Setup buttons
		mLayout.clearButtons();

		mLayout.addButton(R.string.online_map_view_button, R.drawable.ic_map_view, new Runnable() {
			@Override
			public void run() {
				Intent i = MainActivity.createIntent(getApplicationContext());
				MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Map);
				MainMap.IntentBuilder.switchToOnline(i, mOnlineMapLayer.getIntId());
				// Shows the map at the saved region, copied into a new rectangle from its top-left
				// and bottom-right corners, and scaled to fit.
				MainMap.IntentBuilder.showBounds(i, new com.normetia.viewranger.VRRectangle(mSelection.getRegionBounds().getTopLeft(), mSelection.getRegionBounds().getBottomRight()));
				MainMap.IntentBuilder.autoScaleToBounds(i, true);
				startActivity(i);
				finish();
			}

		});

		mLayout.addButton(R.string.online_selection_update_button, R.drawable.ic_map_selection_refresh, new Runnable() {

			@Override
			public void run() { 
				// The selection index is looked up at click time. `true` asks for an update, while
				// the download button passes `false` and uses request code 13.
				Intent myIntent = VRIntentBuilder.getWebMapDownloadIntent(getApplicationContext(),
						VROnlineMapSelectionManager.getInstance().getOnlineMapSelectionIndex(mSelection),
						true);
				startActivityForResult(myIntent, 12);
			}
		});

		// The download action is offered only while the area is not yet downloaded.
		if (!mSelection.isDownloaded()) {
			mLayout.addButton(R.string.online_selection_download_button, R.drawable.ic_map_selection_download, new Runnable() {

				@Override
				public void run() {
					Intent myIntent = VRIntentBuilder.getWebMapDownloadIntent(getApplicationContext(),
							VROnlineMapSelectionManager.getInstance().getOnlineMapSelectionIndex(mSelection),
							false);
					startActivityForResult(myIntent, 13);
				}
			});
		}

		mLayout.addButton(R.string.dialog_delete, R.drawable.ic_map_selection_delete, new Runnable() {

			@Override
			public void run() {
				// A managed dialog: Android builds it once through `onCreateDialog` and then
				// reuses it.
				showDialog(DIALOG_CONFIRM_DELETE_MAP);		
			}
		});

	}

	/**
	 * Estimates tiles across zoom levels, where each level holds four times as many as the one
	 * before it. With 10 grid rectangles over zoom 12 to 14, the total is 10 + 40 + 160 = 210. At
	 * an average of 20000 bytes per tile, that gives 210 × 20000 / 1048576 ≈ 4.01 MB.
	 */
	private String getMapSelectionDetailText(VROnlineMapSelection mapSelection, VRMapSearchItem onlineMapLayer) {
		int gridRectsPerLayer = mapSelection.getSelectionGridRectangleCount();
		int minZoom = mapSelection.getMinZoom();
		int maxZoom = mapSelection.getMaxZoom();

		int gridRectsTotal = 0;
		int gridRectsAtLayer;
		for (int t=minZoom; t <= maxZoom; t++) {
			// `t - minZoom` is the number of levels above the lowest zoom, and each level
			// multiplies the count by 4.
			gridRectsAtLayer = gridRectsPerLayer * (int)Math.pow(4., (t - minZoom));
			gridRectsTotal += gridRectsAtLayer;
		}

		double avgtileSizeBytes = onlineMapLayer.getAverageTileSizeBytes();
		double estimatedMegaBytes = gridRectsTotal * avgtileSizeBytes / 1048576.;

		// Uses the default locale's number format with one or two fraction digits, so 4 shows as
		// "4.0" and 4.0054 as "4.01".
		NumberFormat numberFormat = DecimalFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMinimumIntegerDigits(1);

		String gridRectStr = getString(R.string.online_selection_grid_count);
		// `%N` in each string resource is replaced once; it holds no regex metacharacters, so
		// `replaceFirst` matches it literally.
		gridRectStr = gridRectStr.replaceFirst("%N", Integer.toString(gridRectsTotal));
		String sizeStr = getString(R.string.online_selection_size_mb);
		sizeStr = sizeStr.replaceFirst("%N", numberFormat.format(estimatedMegaBytes));

		StringBuffer sb = new StringBuffer();

		String str = getString(R.string.online_selection_min_zoom);
		str = str.replaceFirst("%N", Integer.toString(minZoom));
		sb.append(str);
		sb.append("\n");

		str = getString(R.string.online_selection_max_zoom);
		str = str.replaceFirst("%N", Integer.toString(maxZoom));
		sb.append(str);
		sb.append("\n");

		sb.append(gridRectStr);
		sb.append("\n");
		sb.append(sizeStr);
		sb.append("\n");

		// Four lines, each ending in a newline: min zoom, max zoom, tile count and size.
		return sb.toString();
	}

	public void onLocationServiceConnected() {
		// ignore
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CONFIRM_DELETE_MAP:
			return createConfirmDeleteDialog();

		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The message is the delete label, a space, then the selection name.
	 */
	private Dialog createConfirmDeleteDialog() {
		StringBuffer warningmessage = new StringBuffer();
		warningmessage.append(getString(R.string.dialog_delete)).append(" ").append(mSelection.getName());

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(warningmessage.toString())
		.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Hands two runnables to `doAsyncRunnable`. The first deletes the selection and
				// marks the organizer to refresh on its next resume; the second closes this
				// activity.
				dismissDialog(DIALOG_CONFIRM_DELETE_MAP);
				doAsyncRunnable(new Runnable() {
					@Override
					public void run() {
						VROnlineMapSelectionManager manager = VROnlineMapSelectionManager.getInstance();
						manager.deleteOnlineMapSelection(mSelection, (VRApplication)getApplicationContext());

						VROrganizerActivity.refreshOnNextResume();
					}
				}, new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling fires the cancel listener below, which dismisses the managed dialog.
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog(DIALOG_CONFIRM_DELETE_MAP);
			}
		}).create();

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 12 is update and 13 is download. Both rebuild the views only on `RESULT_OK`, and both
		// show the result dialog either way.
		if (requestCode == 12) {
			boolean okay = resultCode == RESULT_OK;
			if (okay) configureViews();
			showOnlineMapDownloadCompleteDialog(okay);
		} else if (requestCode == 13) {
			boolean okay = resultCode == RESULT_OK;
			if (okay) configureViews();
			showOnlineMapDownloadCompleteDialog(okay);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Not cancelable, so only the OK button closes it; an exception from `dismiss` is swallowed.
	 */
	public Dialog showOnlineMapDownloadCompleteDialog(boolean okay) {

		Dialog dialog = new AlertDialogWrapper.Builder(this)
		.setMessage(okay ? R.string.online_selection_download_ok : R.string.online_selection_download_failed)
		.setPositiveButton(R.string.dialog_ok_short, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) { }
			}
		})
		.setCancelable(false)
		.create();

		dialog.show();
		return dialog;
	}

	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Recycles the bitmaps held by the cache before the activity goes away.
		mBitmapCache.clearAndRecycle();
		super.onDestroy();
	}
}
