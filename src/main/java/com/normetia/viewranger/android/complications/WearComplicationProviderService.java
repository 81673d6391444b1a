/*
 * Supplies watch-face complication data for three stored choices: remaining route distance (1),
 * distance to the next waypoint (2) or altitude (3). Each update reads the choice saved under the
 * complication id, builds short-text, long-text or ranged-value data, and adds an icon and a tap
 * action. Waypoint distance and altitude come from cached SharedPreferences values with
 * timestamps. When those values are stale, an Rx subscription fetches a fresh location or
 * altitude, writes it back to the preferences and calls PushComplicationUpdate, which brings the
 * service back through onComplicationUpdate to show it. The two subscriptions live in fields
 * shared by all complications of this service and are released on deactivation.
 */
package com.normetia.viewranger.android.complications;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import androidx.core.util.Pair;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;
import android.util.Log;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.main.MainActivity;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.utilsandroid.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WearComplicationProviderService extends ComplicationProviderService {

    /**
     * Holds the stored choice of the complication being updated. It is set at the start of
     * onComplicationUpdate and read by getComplicationData and getComplicationIcon, so those must
     * run after it is set. One field serves every complication, so it holds whichever one was
     * updated last.
     */
    int mComplicationType;
    /**
     * At most one altitude request and one location request run at a time across all
     * complications. A non-null, still-subscribed value makes the getters return without starting
     * another.
     */
    private Subscription mAltitudeSubscription = null;
    private Subscription mLocationSubscription = null;
    /**
     * Last waypoint distance parsed from preferences; it is checked for NaN before formatting.
     */
    private Double mDistanceToWP = null;
    /**
     * Altitude last shown. New readings are compared against it to decide whether a redraw is
     * worth pushing.
     */
    private Float mCurrentAltitude = null;

    // Called when it is time to update the complication.
    @Override
    public void onComplicationUpdate(int complicationId, int type,
                                     ComplicationManager complicationManager) {

        // The key is the complication id as a decimal string, written by the config activity. With
        // no saved choice, the default 0 falls to the switch defaults, giving null text and no
        // icon.
        mComplicationType = UserConfig.getUserPrefs().getInt(complicationId + "", 0);
        ComplicationData complicationData = null;

        switch (type) {
            case ComplicationData.TYPE_SHORT_TEXT:
                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                        .setShortText(getComplicationData(complicationId)).
                                setIcon(getComplicationIcon()).setTapAction(getComplicationTapAction(mComplicationType, complicationId))
                        .build();
                break;
            case ComplicationData.TYPE_LONG_TEXT:
                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                        .setLongText(getComplicationData(complicationId)).
                                setIcon(getComplicationIcon()).setTapAction(getComplicationTapAction(mComplicationType, complicationId))
                        .build();
                Log.i("servicetest ", " Unsupported complication type");
                break;

            case ComplicationData.TYPE_RANGED_VALUE:

                // Only choice 1 gets non-zero values: max is the full route length and current is
                // the distance covered. For example, a 10000 m route with 4000 m left gives max
                // 10000 and value 6000; negative values are clamped to 0.
                float max = getRangedValue(complicationId, true);
                float current = getRangedValue(complicationId, false);

                complicationData = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                        .setMinValue(0)
                        .setMaxValue((max > 0) ? max : 0)
                        .setValue((current > 0) ? current : 0)
                        .
                                setShortText(getComplicationData(complicationId)).
                                setIcon(getComplicationIcon()).setTapAction(getComplicationTapAction(mComplicationType, complicationId))
                        .
                                build();
                break;

            default:

                Log.i("servicetest ", " Unsupported complication type");
                break;
        }
        // Unsupported types leave the data null, so nothing is sent for them.
        if (complicationData != null) {

            complicationManager
                    .updateComplicationData(complicationId, complicationData);
        }
    }

    /**
     * Choices 1 and 2 open MainActivity with argument 6L, but only while navigating; choice 3
     * always opens it with 2L. Any other case returns null, leaving the complication without a tap
     * action. Using the complication id as the request code keeps each complication's
     * PendingIntent distinct instead of one replacing another.
     */
    public PendingIntent getComplicationTapAction(int complicationType, int complicationId) {

        PendingIntent pendingIntent = null;


        switch (complicationType) {

            case 1:
            case 2: {

                IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
                if (navigator.isNavigating()) {
                    Intent intent = MainActivity.createIntent(VRApplication.getAppContext(), 6L);
                    pendingIntent = PendingIntent.getActivity(VRApplication.getApp(), complicationId, intent, 0);
                }

            }
            break;
            case 3: {

                Intent intent = MainActivity.createIntent(VRApplication.getAppContext(), 2L);
                pendingIntent = PendingIntent.getActivity(VRApplication.getApp(), complicationId, intent, 0);

            }
        }

        return pendingIntent;

    }

    @Override
    public void onComplicationActivated(int complicationId, int complicationType, ComplicationManager manager) {

        super.onComplicationActivated(complicationId, complicationType, manager);

    }

    @Override
    public void onComplicationDeactivated(int complicationId) {

        // Stopping pending requests here lets a later activation start new ones, because the
        // getters subscribe only when the field is null or already unsubscribed.
        if (mAltitudeSubscription != null) {
            mAltitudeSubscription.unsubscribe();
            mAltitudeSubscription = null;
        }

        if (mLocationSubscription != null) {
            mLocationSubscription.unsubscribe();
            mLocationSubscription = null;

        }
        super.onComplicationDeactivated(complicationId);
    }

    /**
     * Builds the text for the stored choice. Choices 2 and 3 may also start a background refresh,
     * whose result arrives through a later update.
     */
    private ComplicationText getComplicationData(int complicationId) {

        ComplicationText complicationText = null;

        switch (mComplicationType) {

            case 1:
                complicationText = getDistanceToFinish();
                break;

            case 2: {

                IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
                if (navigator == null)
                    return ComplicationText.plainText("--");

                if (navigator.isNavigating() && !WearNavigatorProvider.getInstance().isPaused()) {

                    long timeNow = System.currentTimeMillis();
                    // getDistanceToNextWP writes the cached distance as a string together with
                    // this timestamp; a missing entry parses as 0.
                    long lastTimeStamp = UserConfig.getUserPrefs().getLong("compliDistanceToWpReceivedTime", 0);

                    mDistanceToWP = Double.parseDouble(UserConfig.getUserPrefs().getString("compliDistanceToWp", "0"));

                    // A value older than 10 s is shown as "--" and a new location fetch starts.
                    // The fresh value appears when that fetch pushes another update, and the break
                    // skips formatting the stale value.
                    if (timeNow - lastTimeStamp > 10000) {

                        complicationText = ComplicationText.plainText("--");
                        getDistanceToNextWP(complicationId);
                        break;

                    }
                    if (!mDistanceToWP.isNaN()) {
                        Pair<String, String> distanceValueAndUnit = DistanceFormatter.writeLengthToValueUnitPair(getApplicationContext(), mDistanceToWP, UserConfig.getLengthUnit(), true);
                        complicationText = ComplicationText.plainText(distanceValueAndUnit.first + distanceValueAndUnit.second);
                    } else
                        complicationText = ComplicationText.plainText("--");

                } else if (navigator.isNavigating() && WearNavigatorProvider.getInstance().isPaused())
                    return ComplicationText.plainText(getString(R.string.android_wear_complications_navigation_status_paused));
                else
                    return ComplicationText.plainText("--");
                break;

            }
            case 3: {

                long timeNow = System.currentTimeMillis();
                long lastTimeStamp = UserConfig.getUserPrefs().getLong("compliAltitudeReceivedTime", 0);
                long errorTime = UserConfig.getUserPrefs().getLong("compliAltitudeErrorTime", 0);
                long errorCount = UserConfig.getUserPrefs().getLong("compliAltitudeErrorCount", 0);

                float altitude = UserConfig.getUserPrefs().getFloat("compliAltitudeValueFloat", Float.NaN);

                // Altitude older than 20 minutes (1,200,000 ms) is shown as "--", but its
                // timestamp still drives the refresh check below.
                if (timeNow - lastTimeStamp > 20 * 60 * 1000) {
                    complicationText = ComplicationText.plainText("--");
                } else {

                    if (!Float.isNaN(altitude)) {

                        // Remembered so that getAltitude can skip a redraw when the next reading
                        // barely changes.
                        mCurrentAltitude = altitude;
                        Pair<String, String> heightValueAndUnit = DistanceFormatter.writeHeightToValueUnitPair
                                (getApplicationContext(), altitude, UserConfig.getLengthUnit(), true);
                        complicationText = ComplicationText.plainText(heightValueAndUnit.first + heightValueAndUnit.second);
                    } else
                        complicationText = ComplicationText.plainText("--");
                }
                // Back off from requesting the altitude again after repeated errors
                if (timeNow - errorTime > 30 * Math.min(errorCount, 120) * 1000 && timeNow - lastTimeStamp > 20 * 1000) {

                    // Reached only once the wait since the last error has passed and the last
                    // reading is over 20 s old. The wait is 30 s times the error count, with the
                    // count capped at 120. For example, a count of 4 waits 120 s, the cap gives at
                    // most 3600 s, and a count of 0 or no recorded error means no wait.
                    getAltitude(complicationId);
                }

                break;
            }
            default:
                // Unknown choices produce null text.
                complicationText = null;

        }

        return complicationText;
    }

    /**
     * Starts a single location request unless one is already running. The first non-null location
     * within 10 s is turned into a distance, cached with its timestamp and pushed as an update. A
     * timeout or error is dropped and the old cache is kept, so the next stale update tries again.
     */
    private void getDistanceToNextWP(int complicationId) {

        if (mLocationSubscription != null && !mLocationSubscription.isUnsubscribed())
            return;

        double minLocationAgeMs = 5000;
        Observable<Location> locationObservable = LocationProvider.getInstance(getApplicationContext()).getLocationObservable(minLocationAgeMs);
        mLocationSubscription = locationObservable.
                timeout(10, TimeUnit.SECONDS).subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                if (location != null) {

                    double distance = getDistancefromUserPos(new VRLatLonCoordinate(location.getLatitude(), location.getLongitude()));

                    // The cache is written before the update request. apply() changes the
                    // in-memory preferences immediately, so the update it triggers reads the new
                    // value.
                    SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();
                    editor.putString("compliDistanceToWp", "" + distance);
                    editor.putLong("compliDistanceToWpReceivedTime", System.currentTimeMillis());
                    editor.apply();

                    PushComplicationUpdate.updateComplication(complicationId);
                    // Only one location is needed, so the request ends after the first one is
                    // handled.
                    mLocationSubscription.unsubscribe();

                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //Timeout or error
            }
        });
    }

    /**
     * Returns 0 when not navigating or when there is no target. Otherwise it returns the
     * straight-line distance from the user to the target plus the route length on to the next
     * index the navigator reports. A null coordinate adds nothing, leaving only the route part.
     */
    public double getDistancefromUserPos(VRCoordinate userCoord) {

        IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
        if (navigator == null || !navigator.isNavigating())
            return 0;
        double distance = 0;

        RouteWaypoint targetWPCoord = navigator.getTarget();
        if (targetWPCoord == null)
            return distance;

        if (userCoord != null)
            distance = userCoord.distanceTo(targetWPCoord);

        int wpNumber = navigator.getTargetIndex();
        int nextWPNumber = navigator.getNextInterestingTargetIndex();

        // For example, target index 3 and next index 5 add getLengthBetween(3, 5). If the next
        // index is lower than the target index, nothing is added.
        if (nextWPNumber >= wpNumber) {

            distance += navigator.getNavigationObject().getLengthBetween(wpNumber, nextWPNumber);
        }

        return distance;
    }

    /**
     * Shows the navigator's remaining distance only while navigating, with more than zero left and
     * not paused. Paused navigation shows the paused string, and every other state shows "--".
     */
    private ComplicationText getDistanceToFinish() {

        IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
        if (navigator == null)
            return ComplicationText.plainText("--");

        if (navigator.isNavigating() && navigator.getDistanceToFinish() > 0 && !WearNavigatorProvider.getInstance().isPaused()) {
            Pair<String, String> distanceValueAndUnit = DistanceFormatter.writeLengthToValueUnitPair(getApplicationContext(), navigator.getDistanceToFinish(), UserConfig.getLengthUnit(), true);
            return ComplicationText.plainText(distanceValueAndUnit.first + distanceValueAndUnit.second);
        } else if (navigator.isNavigating() && navigator.getDistanceToFinish() > 0 && WearNavigatorProvider.getInstance().isPaused())
            return ComplicationText.plainText(getString(R.string.android_wear_complications_navigation_status_paused));
        else
            return ComplicationText.plainText("--");
    }

    /**
     * Returns the full route length when max is true, or the distance covered so far otherwise.
     * Choices 2 and 3 and a missing navigator give 0, which leaves the ranged value empty for
     * them.
     */
    private float getRangedValue(int complicationId, boolean max) {
        int complicationType = UserConfig.getUserPrefs().getInt(complicationId + "", 0);
        if (complicationType == 3 || complicationType == 2)
            return 0;

        complicationType = UserConfig.getUserPrefs().getInt(complicationId + "", 0);

        IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
        if (navigator == null)
            return 0;

        double value = 0;

        switch (complicationType) {

            case 1:
            case 2:
                RouteWaypoints navigationObj = navigator.getNavigationObject();
                if (navigator.isNavigating() && navigationObj != null) {
                    // Total length from the route's first index to its last.
                    value = navigationObj.getLengthBetween(0, navigationObj.lastIndex());

                    double routeLeft = navigator.getDistanceToFinish();

                    if (!max){

                        // A remaining distance of 0 or less gives 0 progress rather than the full
                        // length.
                        if ( routeLeft> 0)
                        value -= navigator.getDistanceToFinish();
                        else
                            value = 0;

                    }


                } else
                    value = 0;
                break;

            case 3:
                value = 0;
                break;
            default:
                value = 0;

        }
        return (float) value;
    }

    /**
     * Requests altitude unless a request is already running. It takes up to five readings and uses
     * the last one; if that doesn't arrive within 60 s, the error handler records a failure. A NaN
     * reading is also recorded as a failure, while a valid one is cached with its time and clears
     * the error time and count.
     */
    public void getAltitude(int complicationId) {

        if (mAltitudeSubscription == null || mAltitudeSubscription.isUnsubscribed()) {
            mAltitudeSubscription = AltitudeProvider.getInstance(VRApplication.getApp()).getAltitudeObservable()
                    .limit(5)
                    .last()
                    .timeout(60, TimeUnit.SECONDS)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double altitude) {
                            // A redraw is pushed only for a valid reading when nothing is shown
                            // yet or the shown value differs by more than 1.0. For example, 120.4
                            // shown and 121.0 read differ by 0.6, so the value is cached but not
                            // pushed.
                            boolean updateAltimeter = (altitude != null && !Double.isNaN(altitude) && (mCurrentAltitude == null || Float.isNaN(mCurrentAltitude) ||
                                    Math.abs(mCurrentAltitude - altitude) > 1.0));

                            SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();

                            if (Double.isNaN(altitude)) {
                                editor.putLong("compliAltitudeErrorTime", System.currentTimeMillis());
                                // The stored count is doubled; with no count saved yet it starts
                                // from 1, giving 2.
                                editor.putLong("compliAltitudeErrorCount", UserConfig.getUserPrefs().getLong("compliAltitudeErrorCount", 1) * 2);

                            } else {
                                editor.putFloat("compliAltitudeValueFloat", altitude.floatValue());
                                editor.putLong("compliAltitudeReceivedTime", System.currentTimeMillis());
                                // Clearing both error values lets the next check in
                                // getComplicationData request again without any backoff wait.
                                editor.putLong("compliAltitudeErrorTime", 0);
                                editor.putLong("compliAltitudeErrorCount", 0);

                            }

                            editor.apply();

                            if (updateAltimeter) {

                                // Triggers onComplicationUpdate, which reads the value just
                                // cached.
                                PushComplicationUpdate.updateComplication(complicationId);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Timeouts and stream errors take the same backoff path as a NaN
                            // reading.
                            SharedPreferences.Editor editor = UserConfig.getUserPrefs().edit();
                            editor.putLong("compliAltitudeErrorTime", System.currentTimeMillis());
                            editor.putLong("compliAltitudeErrorCount", UserConfig.getUserPrefs().getLong("compliAltitudeErrorCount", 1) * 2);
                            editor.apply();
                        }
                    });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private android.graphics.drawable.Icon getComplicationIcon() {

        // Icon exists only from API 23, so older versions and unknown choices get no icon.
        if (Build.VERSION.SDK_INT >= 23) {
            switch (mComplicationType) {
                case 1:
                    return android.graphics.drawable.Icon.createWithResource(getApplicationContext(), R.drawable.ic_complication_distance_to_finish);
                case 2:
                    return android.graphics.drawable.Icon.createWithResource(getApplicationContext(), R.drawable.ic_complication_distance_to_waypoint);
                case 3:
                    return android.graphics.drawable.Icon.createWithResource(getApplicationContext(), R.drawable.ic_complication_altitude);
            }

            return null;
        } else
            return null;
    }

}
