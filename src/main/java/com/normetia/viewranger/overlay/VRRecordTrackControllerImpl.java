/*
 * Runs track recording through a VRTrackRecorder, sending start, stop, save and delete work to one
 * background thread so they run in the order called; reset runs on the database scheduler instead.
 * Each Observable-returning method caches its work and subscribes to it at once. The work
 * therefore happens even if the caller never subscribes, and later subscribers get the same
 * result. A delete flag set on the calling thread hides the track from isRecording and
 * getRecordTrack until the queued deletion finishes.
 */
package com.normetia.viewranger.overlay;

import android.content.Context;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VRRecordTrackControllerImpl implements VRRecordTrackController {
	private ExecutorService   mServiceExecutor     = null;
	private Scheduler         mServiceScheduler    = null;
	private VRTrackRecorder   mTrackRecorder       = null;
	private Context   mContext;
	private boolean           mRecordTrackDeleteRequested = false;

	public VRRecordTrackControllerImpl(Context context) {
        mContext = context.getApplicationContext();
		// A single thread means a stop queued after a start waits for the start to finish.
		mServiceExecutor  = Executors.newSingleThreadExecutor();
		mServiceScheduler = Schedulers.from(mServiceExecutor);
		if (mTrackRecorder == null) {
			mTrackRecorder = new VRTrackRecorder();
		}
		// Reloads any track saved earlier, on the calling thread, before any command can be
		// queued.
		mTrackRecorder.readTrackFromFileAtStartup(mContext);
	}

	@Override
	public Observable<VRTrack> startRecording(final boolean allowAutosplit, final int routePoiId) {
		// Without GPS hardware, location permission or the executor, the result emits null and
		// nothing is queued or changed in settings.
		if (!GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext())) {
			return Observable.just(null);
		}

		if (!GPSCheckHelper.checkLocationPermissionStatus(VRApplication.getAppContext(), true)) {
			return Observable.just(null);
		}
		
		if (mServiceExecutor == null) {
			return Observable.just(null);
		}

		Observable<VRTrack> result = Observable.create(new Observable.OnSubscribe<VRTrack>() {
			@Override
			public void call(
				final Subscriber<? super VRTrack> subscriber) {

				VRTrack trackHandler = null;
				if (mTrackRecorder != null) {
					try {
						trackHandler = mTrackRecorder.startRecording(allowAutosplit, routePoiId);
					} catch (ExposedException e) {
						// Wrapped so the failure reaches subscribers as an error, and the
						// recording flags below are not set.
						throw Exceptions.propagate(e);
					}
				}

				UserSettings.getInstance().setRecordingATrack(true);
				UserSettings.getInstance().setRecordingWithAutoSplit(allowAutosplit);
                
                if(UserSettings.getInstance().isLogActive()){
                    VRUserLog.msg("TRACK","Track recording started");
                }

				subscriber.onNext(trackHandler);
				subscriber.onCompleted();
			}
		}).subscribeOn(mServiceScheduler).cache();

		// This internal subscriber only prints the error; the caller still sees it through the
		// returned Observable.
		result.onErrorReturn(new Func1<Throwable, VRTrack>() {
			@Override
			public VRTrack call(Throwable throwable) {
				//TODO: Make more suitable error handling here
				throwable.printStackTrace();
				return null;
			}
		}).subscribe();
		return result;
	}

	@Override
	public void stopRecording() {
		if (mServiceExecutor != null) {
			mServiceExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (mTrackRecorder != null) {
						mTrackRecorder.stopRecording();
                        if(UserSettings.getInstance().isLogActive()){
                            VRUserLog.msg("TRACK","Track recording stop");
                        }
					}
				}
			});
		}
	}

	@Override
	public Observable<Boolean> reset() {
		Observable<Boolean> result = Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				if (mTrackRecorder != null) {
					subscriber.onNext(mTrackRecorder.resetRecordTrack());
				} else {
					subscriber.onNext(false);
				}
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database()).cache();

		result.onErrorReturn(new Func1<Throwable, Boolean>() {
			@Override
			public Boolean call(Throwable throwable) {
				throwable.printStackTrace();
				return null;
			}
		}).subscribe();

		return result;
	}

	@Override
	public Observable<Boolean> saveTrack() {
		Observable<Boolean> result = Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(
				Subscriber<? super Boolean> subscriber) {
				// Emits false when there is no recorder, otherwise whatever setTrackNeedsResave
				// reports.
				subscriber.onNext(mTrackRecorder != null && mTrackRecorder.setTrackNeedsResave());
				subscriber.onCompleted();
			}
		}).subscribeOn(mServiceScheduler).cache();

		result.onErrorReturn(new Func1<Throwable, Boolean>() {
			@Override
			public Boolean call(Throwable throwable) {
				//TODO: Make more suitable error handling here
				throwable.printStackTrace();
				return null;
			}
		}).subscribe();
		return result;
	}

	@Override
	public void deleteTrack() {
		// Set before queuing so the track stops being reported right away; cleared on the worker
		// thread once userDeletedTrack returns.
		mRecordTrackDeleteRequested = true;

		mServiceExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mTrackRecorder != null) {
					mTrackRecorder.userDeletedTrack();
					mRecordTrackDeleteRequested = false;
				}
			}
		});
	}

	@Override
	public double getMaximumRecordedGPSSpeed() {
		if (mTrackRecorder != null) {
			return mTrackRecorder.getMaximumRecordedGPSSpeed();
		}
		return 0;
	}

	@Override
	public boolean isRecording() {
		return mTrackRecorder != null && !mRecordTrackDeleteRequested && mTrackRecorder.isRecording();
	}

	@Override
	public boolean willAutoSplitOnStart() {
		if (mTrackRecorder != null) {
			return mTrackRecorder.willAutoSplitOnStart();
		}
		return false;
	}

	@Override
	public VRTrack getRecordTrack() {
		if (mTrackRecorder != null && !mRecordTrackDeleteRequested) {
			return mTrackRecorder.getRecordTrack(mContext);
		}
		return null;
	}

	@Override
	public VRTrackRecorder getRecorder() {
		return mTrackRecorder;
	}
}
