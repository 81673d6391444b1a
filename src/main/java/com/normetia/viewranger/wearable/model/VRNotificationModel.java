/*
 * Reads notification state synced under "notification": whether navigation or track recording is
 * active, what the notification should show, and navigation, track and GPS figures stored by key.
 */
package com.normetia.viewranger.wearable.model;

public class VRNotificationModel extends VRKeyValueModel {
	private static VRNotificationModel sInstance = null;

	public static VRNotificationModel getInstance() {
		if (sInstance == null) {
			VRNotificationModel notifyModel = new VRNotificationModel();
			sInstance = notifyModel;
			VRModelKeeper.putSyncedDataModel("notification", notifyModel);
		}
		return sInstance;
	}

	public VRNotificationModel() {
		super("notification");
	}

	public boolean isNavigating() {
		return getBoolean("isNavigating", false);
	}

	public boolean isTrackRecording() {
		// This reads the same key name as VRTrackModel.isRecordingTrack, but from this model's own
		// data.
		return getBoolean("recording_track", false);
	}

	public final static int SHOW_NAVIGATION = 1;
	public final static int SHOW_TRACK = 2;
	public final static int SHOW_NAVIGATION_AND_TRACK = 3;
	public final static int SHOW_NOTHING = 4;
	public static final int HIDE = 6;

	/**
	 * Maps the "what_to_show" string to a constant. For example, "track" gives SHOW_TRACK (2) and
	 * a missing key falls back to "hide", giving HIDE (6). Any other string, including an empty
	 * one, gives SHOW_NOTHING (4).
	 */
	public int whatToShow() {
		String whatToShow = getString("what_to_show", "hide");
		return whatToShow.equals("navigation+track") ? SHOW_NAVIGATION_AND_TRACK : (whatToShow.equals("navigation") ? SHOW_NAVIGATION
				: (whatToShow.equals("track") ? SHOW_TRACK : (whatToShow.equals("hide") ? HIDE : SHOW_NOTHING)));
	}

	/* NAVIGATION */
	public double getNavigationBearing() {
        // The value -1.0 marks "no bearing". Callers must test for it, because a real bearing is
        // never negative only if the sender guarantees that.
        return containsKey("navi_bearing") ? getDouble("navi_bearing") : -1.0;
    }

	public String getNavigationWaypointDistance() {
		return getString("navi_wpDistance", "");
	}

	public String getNavigationEndDistance() {
		return getString("navi_endDistance", "");
	}

	public String getNavigationDistancesUnit() {
		return getString("navi_distances_unit", "");
	}

	/* TRACK */
	public String getTrackDistance() {
		return getString("track_distance", "");
	}

	public String getTrackDistanceUnit() {
		return getString("track_distance_unit", "");
	}

	public String getTrackDuration() {
		return getString("track_duration", "");
	}

	/* GPS */
	public boolean hasGPS() {
		// GPS validity comes from "gps_valid" here, separate from the "valid" key in VRGPSModel.
		return getBoolean("gps_valid", false);
	}

}
