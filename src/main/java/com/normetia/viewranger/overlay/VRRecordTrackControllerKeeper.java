/*
 * Holds one lazily created record-track controller for the process and answers status questions
 * about it. getInstance creates it once, using a double check under a lock. The static queries
 * only read the current instance and give false or null when none exists yet; they never create
 * one.
 */
package com.normetia.viewranger.overlay;

import android.content.Context;

import com.normetia.viewranger.android.VRApplication;

public class VRRecordTrackControllerKeeper {

	private static VRRecordTrackController sInstance = null;
	private static Object mutex = new Object();

	public static VRRecordTrackController getInstance(Context applicationContext) {

		VRRecordTrackController controller = sInstance;
		if (controller == null) {
			synchronized (mutex) {
				controller = sInstance;
				if (controller == null) {
                    // The application context is used, falling back to the app-wide one when the
                    // caller passes null.
                    Context contextApp = applicationContext != null ? applicationContext.getApplicationContext() :
                    VRApplication.getAppContext();
					sInstance = controller = new VRRecordTrackControllerImpl(contextApp);
				}
			}
		}
		return controller;
	}

	public static VRRecordTrackController getInstance() {
		return getInstance(null);
	}

	public static boolean isRecordTrack(VRBaseObject trackhandler) {
		if (trackhandler != null) {
			VRRecordTrackController controller = sInstance;
			if (controller != null) {
				VRBaseObject recordHandler = controller.getRecordTrack();
				return recordHandler != null && recordHandler.equals(trackhandler);
			}
		}
		return false;
	}
	
	public static boolean isRecording() {
		VRRecordTrackController controller = sInstance;
		return controller != null && controller.isRecording();
	}

	public static boolean isRecordingOrPaused() {
		VRRecordTrackController controller = sInstance;
		return controller != null && controller.getRecordTrack() != null;
	}

	public static boolean isPaused() {
		VRRecordTrackController controller = sInstance;
		// Paused means a record track still exists while recording is off; after deleteTrack both
		// this and isRecordingOrPaused give false.
		return controller != null && !controller.isRecording() && controller.getRecordTrack() != null;
	}

	public static VRTrack getRecordTrack() {
		VRRecordTrackController controller = sInstance;
		return controller == null ? null : controller.getRecordTrack();
	}

}
