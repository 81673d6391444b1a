/*
 * Contract for starting, stopping, saving, resetting and deleting the recorded GPS track, with
 * reactive results for the slower operations.
 */
package com.normetia.viewranger.overlay;

import rx.Observable;

public interface VRRecordTrackController {

	Observable<VRTrack> startRecording(boolean autoSplit, int routePoiId);
	void stopRecording();
	Observable<Boolean> reset();

	Observable<Boolean> saveTrack();
	void deleteTrack();

	double getMaximumRecordedGPSSpeed();
	boolean isRecording();
	boolean willAutoSplitOnStart();
	VRTrack getRecordTrack();
	VRTrackRecorder getRecorder();

}
