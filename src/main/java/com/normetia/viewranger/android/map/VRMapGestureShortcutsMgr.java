/*
 * Builds a fixed catalogue of nine map gesture shortcuts, ids 1 to 9, each with an icon and a
 * title resource. It also updates the track, beacon and overlay shortcuts to match the current app
 * state, shows a single-choice dialog for picking one, and looks shortcuts up by id.
 * `getAvailable` returns a new list on each call, so `adjustIfNeeded` can change those copies
 * without touching the cached `mAvailable` list read by `getShortcutForId`.
 */
package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;

import java.util.ArrayList;
import java.util.List;

public class VRMapGestureShortcutsMgr {

	public static class Shortcut {
		private int mId = 0;
		private int mImgRes = 0;
		private int mDescriptionRes = 0;
		/**
		 * Defaults to true; only the record-track branch of `adjustIfNeeded` changes it.
		 */
		private boolean mImgColorize = true;

		/**
		 * Private, so only the catalogue builder below creates instances.
		 */
		private Shortcut(int id, int imgResource, int descriptionResource) {
			mId = id;
			mImgRes = imgResource;
			mDescriptionRes = descriptionResource;
		}

		public int getId() {
			return mId;
		}

		public int getImageResource() {
			return mImgRes;
		}

		public int getTitleResource() {
			return mDescriptionRes;
		}

		public boolean getImgColorize() {
			return mImgColorize;
		}
	}

	/**
	 * Built once when the class loads and read only by `getShortcutForId`; nothing shown passes it
	 * through `adjustIfNeeded`, so its entries keep their default resources.
	 */
	private static List<Shortcut > mAvailable = getNewListOfAvailable();

	public static List<Shortcut> getAvailable() {
		return getNewListOfAvailable();
	}

	/**
	 * List order matters: the picker maps a dialog row index straight to a position in this list.
	 */
	private static List<Shortcut> getNewListOfAvailable() {
		List<Shortcut> res = new ArrayList<Shortcut>();
		Shortcut s = new Shortcut(1, R.drawable.ic_tripview, R.string.settings_trip_view);
		res.add(s);
		s = new Shortcut(2, R.drawable.ic_organizer, R.string.shortcut_organizer);
		res.add(s);
		s = new Shortcut(3, R.drawable.ic_friends, R.string.shortcut_find_friends);
		res.add(s);
		s = new Shortcut(4, R.drawable.ic_poi_waypoint, R.string.shortcut_new_waypoint);
		res.add(s);
		s = new Shortcut(5, R.drawable.ic_route_plan, R.string.shortcut_new_route);
		res.add(s);
		s = new Shortcut(6, R.drawable.ic_track_record_start, R.string.shortcut_track);
		res.add(s);
		s = new Shortcut(7, R.drawable.ic_beacon_start, R.string.shortcut_beacon);
		res.add(s);
		s = new Shortcut(8, R.drawable.ic_buddy_locate, R.string.shortcut_locate_buddy);
		res.add(s);
		s = new Shortcut(9, R.drawable.ic_overlay_visible, R.string.shortcut_overlays);
		res.add(s);
		return res;
	}

	/**
	 * Changes the given shortcut in place and ignores `context`. A null shortcut, or any id other
	 * than 6, 7 or 9, is left unchanged.
	 */
	public static void adjustIfNeeded(Context context, Shortcut shortcut) {
		if (shortcut != null) {
			// 6: record track
			if (shortcut.getId() == 6) {
				// Counts as recording only if a controller exists and reports recording. With no
				// controller, the shortcut gets the record title and an uncolourised start icon.
				boolean is_recording = false;
				VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
				if ((rc != null) && (rc.isRecording())) {
					is_recording = true;
				}
				if (is_recording) {
					shortcut.mDescriptionRes = R.string.shortcut_track_pause;
					shortcut.mImgRes = R.drawable.ic_track_recording;
					shortcut.mImgColorize = true;
				} else {
					shortcut.mDescriptionRes = R.string.shortcut_track_record;
					shortcut.mImgRes = R.drawable.ic_track_record_start;
					shortcut.mImgColorize = false;
				}
			// 7: beacon
			} else if (shortcut.getId() == 7) {
				VRBeaconManager bm = VRApplication.getApp().getBeaconManager();
				// With no beacon manager, the shortcut keeps whatever resources it already had.
				if (bm != null) {
					if (bm.isReportingPosition()) {
						shortcut.mDescriptionRes = R.string.shortcut_beacon_stop;
						shortcut.mImgRes = R.drawable.ic_beacon_reporting;
					} else {
						shortcut.mDescriptionRes = R.string.shortcut_beacon_start;
						shortcut.mImgRes = R.drawable.ic_beacon_start;
					}
				}			
			// 9: overlay toggle
			} else if (shortcut.getId() == 9) {
				// Overlays currently shown means the action offered is "hide", and the reverse.
				if (!VRMapDocument.getDocument().shouldHideOverlay()) {
					shortcut.mDescriptionRes = R.string.shortcut_hide_overlays;
					shortcut.mImgRes = R.drawable.ic_overlay_visible;
				} else {
					shortcut.mDescriptionRes = R.string.shortcut_show_overlays;
					shortcut.mImgRes = R.drawable.ic_overlay_hidden;
				}
			}
		}
	}

	public interface OnShortcutTypeSelected { 
		public void shortcutTypeSelected(int type); 
	}

	/**
	 * Lets the user pick one of the available shortcuts, the current one checked; the choice goes
	 * to the listener and closes the list.
	 */
	public static void showShortcutTypePicker(Context context, int currentType, final OnShortcutTypeSelected listener) {
		// A fresh list, so the adjustments made below do not leak into `mAvailable`.
		final List<Shortcut> shortcuts = getAvailable();
		String[] titles = new String[shortcuts.size()];
		// Stays -1 (no row checked) when `currentType` matches no shortcut id.
		int checked = -1;
		for (int i = 0; i < shortcuts.size(); i++) {
			Shortcut shortcut = shortcuts.get(i);
			adjustIfNeeded(context, shortcut);
			titles[i] = context.getString(shortcut.getTitleResource());
			if (shortcut.getId() == currentType) {
				checked = i;
			}
		}
		new AlertDialog.Builder(context)
				.setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.shortcutTypeSelected(shortcuts.get(which).getId());
						}
					}
				})
				.show();
	}

	/**
	 * Linear search by id. An unknown id falls back to the first entry (id 1), and the method
	 * returns null only if the list is empty.
	 */
	public static Shortcut getShortcutForId(int id) {
		// Any exception during the scan is swallowed and control falls through to the first-entry
		// fallback.
		try {
			for (Shortcut s : mAvailable) {
				if (s.mId == id) {
					return s;
				}
			}
		} catch (Exception e) {}
		if (!mAvailable.isEmpty()) {
			return mAvailable.get(0);
		}
		return null;
	}
}
