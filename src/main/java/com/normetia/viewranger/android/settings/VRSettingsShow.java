/*
 * Opens settings screens. Each public method picks a title string, a field list from
 * VRSettingsFieldLists, a split count and a logo drawable, then hands them to showFields.
 * showFields records the night-mode flag at call time and gives VRTransparentActivity a callback
 * that builds a VRSettingsView for the hosting activity. When the view's close callback runs, the
 * activity finishes, and the main intent is started first if night mode changed in the meantime.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;

import java.util.List;

public class VRSettingsShow {
	public static void showMainScreen(Context context, VRBitmapCache mBitmapCache) {
		showFields(context, context.getString(R.string.LALoc_macro_gheMy4myGkR), VRSettingsFieldLists.getMainFields(context, mBitmapCache), 0, R.drawable.settings_menu_logo);
	}
	
	public static void showBeaconScreen(Context context) {
		String title = context.getString(R.string.beacon_mode);
		showFields(context, title, VRSettingsFieldLists.getBeaconFields(context), 0, R.drawable.settings_beacon);
	}
	
	public static void showTrackScreen(Context context) {
		String title = context.getString(R.string.LALoc_macro_gd2Ks3cgVD);
		showFields(context, title, VRSettingsFieldLists.getTrackFields(context), 0, R.drawable.settings_beacon);
	}

	public static void showGestureShortcutsConfiguration(final Context context) {
		String title = context.getString(R.string.LALoc_macro_gfILyzNY6J);
		int itemsTosplit = 0;
		showFields(context, title, VRSettingsFieldLists.getGestureShortcutOptions(context), itemsTosplit, R.drawable.settings_search);
	}
	
	public static void showHelpOptions(final Context context) {
		String title = context.getString(R.string.LALoc_macro_digs2Fiv0H);
		// Help is the only screen here with a nonzero split count, which is passed on to
		// VRSettingsView; every other screen passes 0.
		int itemsTosplit = 3;
		showFields(context, title, VRSettingsFieldLists.getHelpOptions(context), itemsTosplit, R.drawable.settings_menu_logo);
	}

	
	private static void showFields(final Context context, final String title, final List<VRSettingsFields.VRSettingsField> fields, final int itemsTosplit, final int res_logo) {
		// Read before the screen opens, so the close callback can compare it with the value after
		// the user has edited settings.
		final boolean nightMode = VRMapDocument.getDocument().isNightMode();
		// The view is built inside getView because VRSettingsView needs the hosting activity,
		// which this callback receives as its argument.
		VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
			@Override
			public View getView(final VRActivity activity) {
				VRSettingsView settingsView = new VRSettingsView(activity, new Runnable() {
					@Override
					public void run() {
						// If night mode changed, the main intent is started before finishing. If
						// it did not change, the activity just finishes.
						if (nightMode != VRMapDocument.getDocument().isNightMode()) {
							Intent i = VRIntentBuilder.getMainIntent(activity);
							activity.startActivity(i);
						}
						activity.finish();
					}
				}, itemsTosplit, res_logo);
				settingsView.showFieldsTab(title, "", res_logo, fields);
				return settingsView;
			}
		});
	}
}
