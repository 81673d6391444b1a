/*
 * Records a track on the watch while the untethered navigator is navigating, turning navigator
 * status events and pause or resume calls into segment starts and stops. startOrStopWhenNecessary
 * is the single decision point: it compares the navigation state with the recording and pause
 * flags, then either opens a segment and subscribes to locations, or closes the segment and
 * unsubscribes, and finally notifies both subjects. Accepted locations go through add(), which
 * accumulates total and segment length and asks for an altitude reading that updates gain and
 * loss. Each closed segment is kept in mSegments and handed to PushFitnessData with a recent
 * location.
 */
package com.normetia.viewranger.android.trackrecorder;

import android.location.Location;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.navigator.UntetheredNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.utilsandroid.track.PushFitnessData;
import com.normetia.viewranger.utilsandroid.track.TrackSegmentInfo;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class WearUntetheredTrackRecorder implements WearTrackRecorderInterface {

    private PublishSubject<Object> mUpdateSubject = PublishSubject.create();
    private PublishSubject<Boolean> mStatusChangedSubject = PublishSubject.create();

    private Subscription mLocationSubscription = null;
    private Subscription mAltitudeSubscription = null;

    private boolean mIsPaused = false;
    private boolean mIsRecording = false;
    private boolean mRegistered = false;
    private long mNavigatorSession = 0L;

    /**
     * Last point added to the current segment; null at the start of each segment, so the first
     * accepted location there only seeds it and adds no length.
     */
    private VRCoordinate mLastPositionInCurrentSegment = null;
    /**
     * Latest location with accuracy under 200 m, kept even when too close to be added; getLength
     * and stopSegment measure from it to the last added point.
     */
    private VRCoordinate mUserPos = null;
    /**
     * Reference altitude for gain and loss; it moves only when a reading differs by more than 2 m,
     * so small jitter never accumulates.
     */
    private double mLastAltitudeInCurrentSegment = Double.NaN;

    // When recording segments this value carries the duration of all segments except for the current segment that may or may not be recording
    private long mDurationOfPreviousSegments = 0;

    List<TrackSegmentInfo> mSegments = null;

    // -1 indicates no current segment exists
    private long mCurrentSegmentStartTimestamp = -1;
    /**
     * NaN means no length is known; reset(true) sets these totals to 0 when a recording starts,
     * and reset(false) sets them back to NaN when it ends.
     */
    private double mCurrentSegmentLength = Double.NaN;
    double mTotalLength = Double.NaN;
    double mAltGain = Double.NaN;
    double mAltLoss = Double.NaN;

    public WearUntetheredTrackRecorder() {
        WearNavigatorProvider.getInstance().getUntetheredNavigator().getStatusChangedObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void unused) {
                startOrStopWhenNecessary();
            }
        });
        startOrStopWhenNecessary();
    }

    /**
     * The cases are: navigating and not recording starts a fresh recording (resetStatus true);
     * navigating, recording and not paused keeps listening; navigating while paused stops
     * listening; not navigating while recording ends the recording (resetStatus false). When not
     * navigating and not recording, nothing matches, so no state changes and no notification
     * fires.
     */
    private void startOrStopWhenNecessary() {
        UntetheredNavigator navigator = WearNavigatorProvider.getInstance().getUntetheredNavigator();
        boolean register = false;
        Boolean resetStatus = null;
        boolean shouldCallNotifiers = false;
        if (navigator.isNavigating() && !mIsRecording) {
            mIsRecording = true;
            mIsPaused = false;
            register = true;
            resetStatus = true;
            shouldCallNotifiers = true;
        } else if (navigator.isNavigating() && mIsRecording && !mIsPaused) {
            register = true;
            shouldCallNotifiers = true;
        } else if (navigator.isNavigating() && mIsRecording && mIsPaused) {
            register = false;
            shouldCallNotifiers = true;
        } else if (!navigator.isNavigating() && mIsRecording) {
            mIsRecording = false;
            mIsPaused = false;
            register = false;
            resetStatus = false;
            shouldCallNotifiers = true;
        }

        // This acts only when the desired registration differs from the current one, or when a
        // recording ends, so repeated status events while navigating do not open a new segment. reset(true) must come before
        // startSegment() because reset clears the segment start time.
        if (register && !mRegistered) {
            if (null != resetStatus && resetStatus) {
                reset(true);
            }
            startSegment();
            register();
            shouldCallNotifiers = true;
        } else if (!register && (mRegistered || (null != resetStatus && !resetStatus))) {
            unregister();
            stopSegment();
            // reset(false) runs after stopSegment, so the last segment is built, stored and pushed
            // before reset clears the segment list and totals.
            if (null != resetStatus && !resetStatus) {
                reset(false);
            }
            shouldCallNotifiers = true;
        }

        if (shouldCallNotifiers) {
            mUpdateSubject.onNext(null);
            // The value sent is true only while recording and not paused, the same as
            // isRecording().
            mStatusChangedSubject.onNext(mIsRecording && !mIsPaused);
        }
    }

    private void register() {
        mRegistered = true;
        // Drops earlier subscriptions first, so repeated register calls never leave two location
        // streams feeding add().
        if (null != mLocationSubscription) {
            mLocationSubscription.unsubscribe();
        }
        if (null != mAltitudeSubscription) {
            mAltitudeSubscription.unsubscribe();
        }


        mLocationSubscription = LocationProvider.getInstance(VRApplication.getAppContext()).getLocationObservable(3000).subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                // Ignores locations that are still delivered after unregister() has run.
                if (!mRegistered) {
                    return;
                }
                onLocation(location);
                // If navigation ended before a status event reached startOrStopWhenNecessary,
                // listening stops after this location; mIsRecording stays true until that method
                // runs.
                if (!WearNavigatorProvider.getInstance().getUntetheredNavigator().isNavigating()) {
                    unregister();
                }
            }
        });
    }

    private void unregister() {
        if (null != mLocationSubscription) {
            mLocationSubscription.unsubscribe();
        }
        if (null != mAltitudeSubscription) {
            mAltitudeSubscription.unsubscribe();
        }
        mRegistered = false;
    }

    private void onLocation(Location location) {
        // Locations without an accuracy, or with an accuracy of 200 m or worse, are dropped
        // entirely and are not forwarded to the navigator either.
        if (location.hasAccuracy() && location.getAccuracy() < 200) {
            VRGpsCoordinate userPos = new VRGpsCoordinate(location);
            mUserPos = userPos;
            // Example: if the new location is 12 m from the last added point, only mUserPos
            // changes; at 25 m, add() appends 25 m to the lengths and the new point becomes the
            // reference.
            if (null == mLastPositionInCurrentSegment || mLastPositionInCurrentSegment.distanceTo((VRCoordinate) userPos) >= 20) {
                add(userPos);
            }
            WearNavigatorProvider.getInstance().getUntetheredNavigator().userPosFromRecorder(userPos);
        }
    }

    /**
     * Example: with a reference of 100 m, a reading of 101.5 changes nothing; 103 adds 3 to gain
     * and becomes the reference; a later 99 adds 4 to loss. While the totals are NaN, adding to
     * them keeps them NaN. Every reading after the first sends an update, even inside the 2 m
     * band.
     */
    private void onAltitude(double altitude) {
        if (!Double.isNaN(mLastAltitudeInCurrentSegment)) {
            double delta = altitude - mLastAltitudeInCurrentSegment;
            if (delta > 2) {
                mAltGain += delta;
                mLastAltitudeInCurrentSegment = altitude;
            } else if (delta < -2) {
                mAltLoss -= delta;
                mLastAltitudeInCurrentSegment = altitude;
            }
            mUpdateSubject.onNext(null);
        } else {
            mLastAltitudeInCurrentSegment = altitude;
        }
    }

    /**
     * Length is added and altitude requested only from the second point of a segment onward. A NaN
     * total is replaced by the first delta instead of added to, because NaN plus anything stays
     * NaN.
     */
    private void add(VRCoordinate location) {
        if (null != mLastPositionInCurrentSegment) {
            double deltaLength = mLastPositionInCurrentSegment.distanceTo(location);
            if (Double.isNaN(mTotalLength)) {
                mTotalLength = deltaLength;
            } else {
                mTotalLength += deltaLength;
            }
            if (Double.isNaN(mCurrentSegmentLength)) {
                mCurrentSegmentLength = deltaLength;
            } else {
                mCurrentSegmentLength += deltaLength;
            }
            mUpdateSubject.onNext(null);
            updateAltitude();
        }

        // Lastly, keep this point so that the distance to the next point can be measured from it.
        mLastPositionInCurrentSegment = location;
    }

    private void updateAltitude() {
        // Takes at most five altitude values and uses only the last one; this subscription is not
        // stored, so unregister() does not cancel it.
        AltitudeProvider.getInstance(VRApplication.getAppContext()).getUncalibratedAltitudeObservable().limit(5).last().subscribe(new Action1<Double>() {
            @Override
            public void call(Double altitude) {
                onAltitude(altitude);
            }
        });
    }

    @Override
    public boolean isRecording() {
        return mIsRecording && !mIsPaused;
    }

    @Override
    public boolean isRecordingOrPaused() {
        return mIsRecording;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Sets only the start time; the lengths and the reference points are set by reset or
     * stopSegment.
     */
    private void startSegment() {
        mCurrentSegmentStartTimestamp = System.currentTimeMillis();
    }


    /**
     * Returns early when no segment is open (start time -1), so calling it twice records only one
     * segment. The duration is added to mDurationOfPreviousSegments, so getDuration keeps counting
     * across pauses.
     */
    private void stopSegment() {
        if (mCurrentSegmentStartTimestamp < 0) {
            return;
        }
        TrackSegmentInfo info = new TrackSegmentInfo();
        long duration = System.currentTimeMillis() - mCurrentSegmentStartTimestamp;
        info.startTime = mCurrentSegmentStartTimestamp;
        info.stopTime = System.currentTimeMillis();
        info.duration = duration;
        mDurationOfPreviousSegments += duration;
        mCurrentSegmentStartTimestamp = -1;
        info.length = mCurrentSegmentLength;
        mCurrentSegmentLength = Double.NaN;

        // Counts the distance from the last added point to the latest user position in the total
        // length before the reference is cleared; info.length was already taken, so this distance
        // is not part of this segment's info.
        if(mUserPos != null) {
            add(mUserPos);
        }

        mLastPositionInCurrentSegment = null;
        mLastAltitudeInCurrentSegment = Double.NaN;

        if (null == mSegments) {
            mSegments = new ArrayList<>();
        }

        mSegments.add(info);
        sendSegmentToGoogleFit(info);
    }

    private void sendSegmentToGoogleFit(TrackSegmentInfo segment) {
        Location location = LocationProvider.getInstance(VRApplication.getAppContext()).getRecentLocation(30000L);
        new PushFitnessData(VRApplication.getApp(), segment, UserConfig.getDebugUi(), location);
    }


    /**
     * true zeroes the totals so a new recording shows 0; false sets them to NaN, meaning no data.
     * mUserPos and mLastPositionInCurrentSegment are left as they are.
     */
    private void reset(boolean resetTotalsToZero) {
        if (resetTotalsToZero) {
            mTotalLength = 0;
            mCurrentSegmentLength = 0;
            mAltGain = 0;
            mAltLoss = 0;
        } else {
            mTotalLength = Double.NaN;
            mCurrentSegmentLength = Double.NaN;
            mAltGain = Double.NaN;
            mAltLoss = Double.NaN;
        }
        mSegments = null;
        mDurationOfPreviousSegments = 0L;
        mCurrentSegmentStartTimestamp = -1;
        mLastAltitudeInCurrentSegment = Double.NaN;
    }

    /**
     * Changes no recorder state itself; the recording ends only when the navigator's status event,
     * subscribed in the constructor, reaches startOrStopWhenNecessary.
     */
    @Override
    public Observable<Boolean> stopRecorder() {
        UntetheredNavigator navigator = WearNavigatorProvider.getInstance().getUntetheredNavigator();
        if (null == navigator || !navigator.isNavigating()) {
            return Observable.just(false);
        }
        navigator.stopNavigating();
        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> pauseRecorder() {
        UntetheredNavigator navigator = WearNavigatorProvider.getInstance().getUntetheredNavigator();
        // Pausing is refused when already paused or when the navigator is not navigating.
        if (mIsPaused || !navigator.isNavigating()) {
            return Observable.just(false);
        }
        mIsPaused = true;
        startOrStopWhenNecessary();
        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> startRecorder() {
        // Only resumes from a pause; a fresh recording is started by the navigation status
        // instead.
        if (!mIsPaused) {
            return Observable.just(false);
        }
        mIsPaused = false;
        startOrStopWhenNecessary();
        return Observable.just(true);

    }

    /**
     * Adds the distance from the last added point to the latest position, so the length grows
     * between the 20 m steps. Example: a total of 500 m with the user 12 m past the last point
     * gives 512 m. A NaN total stays NaN.
     */
    @Override
    public double getLength() {
        double result = mTotalLength;
        if (!Double.isNaN(result)
                && null != mUserPos
                && null != mLastPositionInCurrentSegment) {
            result += mUserPos.distanceTo(mLastPositionInCurrentSegment);
        }
        return result;
    }

    /**
     * Example: previous segments of 60000 ms and a current segment started 5000 ms ago give 65000
     * ms; while paused, the result is only 60000 ms.
     */
    @Override
    public long getDuration() {
        if (!isRecordingOrPaused()) {
            return 0L;
        }
        long result = mDurationOfPreviousSegments;
        if (isRecording() && mCurrentSegmentStartTimestamp > -1) {
            result += System.currentTimeMillis() - mCurrentSegmentStartTimestamp;
        }
        return result;
    }

    @Override
    public double getAltitudeGain() {
        return mAltGain;
    }

    @Override
    public double getAltitudeLoss() {
        return mAltLoss;
    }

    @Override
    public long getUpdateTimestamp() {
        // Returns the time of the call, not the time of the last change.
        return System.currentTimeMillis();
    }

    @Override
    public Observable<Boolean> getStatusChangedObservable() {
        // Values that a subscriber cannot take in time are dropped instead of buffered.
        return mStatusChangedSubject.asObservable().onBackpressureDrop();
    }

    @Override
    public Observable<Object> getUpdateObservable() {
        return mUpdateSubject.asObservable();
    }

    @Override
    public boolean supportsHeightGainLoss() {
        return AltitudeProvider.hasBarometer(VRApplication.getAppContext());
    }
}
