/*
 * Shows a bar above the map with a coordinate or fallback label, the height at that position, the
 * distance from the latest GPS fix to the map centre with a height difference, and the time of the
 * last buddy-beacon send. Attaching to a window subscribes to map, GPS, buddy and full-screen
 * streams whose events run updateCoordinate, updateBuddyBeacon or toggle the beacon row on the
 * main thread; detaching ends them all. updateCoordinate fills the coordinate and height and then
 * calls updateDistance, which may call updateHeightGain. Heights that are not cached are fetched
 * asynchronously, and the latest request's CancelIndicator is stored in a field so that the next
 * request cancels it. Visibility and alpha are set on the parent, so the view must sit inside a
 * ViewGroup whenever these methods run.
 */
package com.normetia.viewranger.ui.main.tabs.map.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.TranslationUtils;
import com.normetia.viewranger.utilsandroid.CoordinateFormatter;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class CoordinateInfoView extends FrameLayout {
    View mCoordinatesWrapper;
    TextView mCoordinateView;
    TextView mHeightView;
    TextView mDistanceView;
    TextView mHeightGainLoss;
    ImageView mHeightGainLossIcon;
    View mBuddyBeaconWrapper;
    TextView mBuddyBeaconLastView;

    /**
     * Holds every live stream subscription; subscribe replaces it with a new one and
     * onDetachedFromWindow ends it.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * When false, updateCoordinate hides the parent and returns early, and updateBuddyBeacon will
     * not make the parent visible.
     */
    private boolean mAllowedToShow = true;
    /**
     * Indicators of the most recent pending lookups; each is cancelled when a newer request of the
     * same kind replaces it.
     */
    CancelIndicator mOngoingHeightRequest = null;
    CancelIndicator mOngoingHeightGainRequest = null;
    CancelIndicator mOngoingDistanceRequest = null;

    /**
     * Both animators act on the parent's alpha; starting either one ends the other if it is still
     * running, so only one fade runs at a time.
     */
    private ObjectAnimator showBarAlphaAnimator = null;
    private ObjectAnimator hideBarAlphaAnimator = null;

    public CoordinateInfoView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attachToRoot set to true makes the layout's views children of this view,
        // which is what lets the findViewById calls below resolve.
        inflater.inflate(R.layout.coordinate_bar, this, true);

        mCoordinatesWrapper = findViewById(R.id.coordinates_wrapper);
        // After this the wrapper answers to showcase_coordinate rather than coordinates_wrapper,
        // so any later lookup must use the new id.
        mCoordinatesWrapper.setId(R.id.showcase_coordinate);
        mCoordinateView = (TextView) findViewById(R.id.coordinate);
        mHeightView = (TextView) findViewById(R.id.height);
        mDistanceView = (TextView) findViewById(R.id.distance);
        mHeightGainLoss = (TextView) findViewById(R.id.heightGainLoss);
        mHeightGainLossIcon = (ImageView) findViewById(R.id.heightGainLossIcon);
        // The icon stays hidden until setHeightIcon receives a non-zero, non-NaN change.
        mHeightGainLossIcon.setVisibility(View.GONE);
        mBuddyBeaconWrapper = findViewById(R.id.buddybeacon_wrapper);
        mBuddyBeaconLastView = (TextView) findViewById(R.id.buddybeacon_last);
        TextView buddyBeaconNextView = (TextView) findViewById(R.id.buddybeacon_next);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The seeded object in the coordinate stream still passes through the 100 ms sampling
        // stage, so the first updateCoordinate call arrives within roughly one sample window
        // rather than synchronously.
        subscribe();

        // Hiding the parent here is not final: updateCoordinate sets the parent visible again
        // whenever mAllowedToShow is true.
        if (!UserSettings.getInstance().showCoordinatesBar()) {
            ((ViewGroup) getParent()).setVisibility(GONE);
        }

        // Margins are applied on attach as well, because onConfigurationChanged only reports later
        // changes.
        tweakUi(getResources().getConfiguration());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ending the subscriptions first stops stream callbacks from updating text views after the
        // view has left the window.
        subscriptions.unsubscribe();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        tweakUi(newConfig);
    }

    private void tweakUi(Configuration newConfig) {
        // The cast requires the wrapper's parent in the inflated layout to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                mCoordinatesWrapper.getLayoutParams();

        // Short screens get tighter margins: with screenHeightDp 480 the wrapper gets 1 dp on top
        // and 0 dp below, while with 640 it gets 3 dp and 1 dp.
        if (newConfig.screenHeightDp < 550) {
            params.topMargin = ScreenUtils.dp(1);
            params.bottomMargin = ScreenUtils.dp(0);
        } else {
            params.topMargin = ScreenUtils.dp(3);
            params.bottomMargin = ScreenUtils.dp(1);
        }

        // Setting the params back makes the view request a new layout; changing the fields alone
        // would not.
        mCoordinatesWrapper.setLayoutParams(params);
    }

    private void updateBuddyBeacon() {
        BuddyManager buddyManager = BuddyManager.getInstance();

        // The beacon row appears only while periodic position reporting is on; otherwise it is
        // removed from the layout.
        if (buddyManager.isPeriodicReportingPosition()) {
            if (mAllowedToShow) {
                ((ViewGroup) getParent()).setVisibility(VISIBLE);
            }
            mBuddyBeaconWrapper.setVisibility(VISIBLE);

            long time = buddyManager.mostRecentSentPositionTimestamp();
            // A positive timestamp is shown as the "last time" label, a space and the time in the
            // device's time format; zero or a negative value shows the "no time" string.
            if (time > 0) {
                Date date = new Date(time);
                DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext());
                String text = getContext().getString(R.string.BuddyBeacon_onLasttime) + " " + format.format(date);
                mBuddyBeaconLastView.setText(text);
            } else {
                mBuddyBeaconLastView.setText(R.string.BuddyBeacon_onNotime);
            }
        } else {
            mBuddyBeaconWrapper.setVisibility(GONE);
        }


    }

    public void setAllowedToShow(boolean allowedToShow) {
        mAllowedToShow = allowedToShow;
        // Re-running the update applies the new permission immediately instead of waiting for the
        // next stream event.
        updateCoordinate();
    }

    private void updateCoordinate() {
        VRMapView mapView = VRMapView.getVRMapView();
        // Without a map view nothing is changed, including the parent's visibility.
        if (mapView == null) {
            return;
        }

        if (!mAllowedToShow) {
            ((ViewGroup) getParent()).setVisibility(GONE);
            return;
        }
        // With the bar setting off and no beacon reporting, the bar exists only as a fade: it
        // fades in while the map is dragged and out otherwise. In the other branch the bar is kept
        // fully opaque, and the coordinate row is shown when the setting is on, or only during
        // dragging when it is off.
        if (!UserSettings.getInstance().showCoordinatesBar() && !BuddyManager.getInstance().isPeriodicReportingPosition()) {
            ((ViewGroup) getParent()).setVisibility(VISIBLE);
            mCoordinatesWrapper.setVisibility(VISIBLE);
            if (mapView.isMapDragging()) {
                showCoordinateBarAnim();
            } else {
                hideCoordinateBarAnim();
            }
        } else {
            ((ViewGroup) getParent()).setVisibility(VISIBLE);
            // end() snaps a running fade to its final value, so the setAlpha(1) that follows must
            // come after both calls or a finished hide would leave the bar transparent.
            if (hideBarAlphaAnimator != null && hideBarAlphaAnimator.isStarted()) {
                hideBarAlphaAnimator.end();
            }
            if (showBarAlphaAnimator != null && showBarAlphaAnimator.isStarted()) {
                showBarAlphaAnimator.end();
            }
            ((ViewGroup) getParent()).setAlpha(1);
            if (!UserSettings.getInstance().showCoordinatesBar()) {
                if (mapView.isMapDragging()) {
                    mCoordinatesWrapper.setVisibility(VISIBLE);
                } else {
                    mCoordinatesWrapper.setVisibility(GONE);
                }
            } else {
                mCoordinatesWrapper.setVisibility(VISIBLE);
            }
        }

        // don't attempt to show the height at global zoom
        boolean showHeight = mapView.isUsingOnlineMapLayer()
                ? mapView.getChosenScale() < 60000
                : mapView.getScaleFactor() < 900;

        // try to get the coordinate string representation
        VRIntegerPoint coordinate = mapView.getPositionToShowInTitlebar();
        // Besides the coordinate text, the height lookup below uses showHeight: online layers
        // allow it below chosen scale 60000 and offline maps below scale factor 900.
        int cursorMode = mapView.getMapCursorMode();
        String coordinateText = null;

        String cursorComment = null;
        // A cursor comment is read only when the cursor mode equals 1; in every other mode it
        // stays null and the coordinate is formatted instead.
        if (cursorMode == 1) {
            cursorComment = mapView.getCursorComment();
        }

        if (coordinate != null) {
            if (cursorComment == null) {
                // The formatted text depends on the map country, the user's unit type and any
                // override of the country's coordinate type.
                coordinateText = CoordinateFormatter.writeCoordinatesToString(
                        getContext(),
                        coordinate.x,
                        coordinate.y,
                        MapSettings.getInstance().getCountry(),
                        UserSettings.getInstance().getUnitType(),
                        UserSettings.getInstance().getOverrideCountryCoordType(),
                        true);
            } else {
                // A non-null cursor comment replaces the formatted coordinate entirely.
                coordinateText = cursorComment;
            }
        }

        // if we didn't get a coordinate then show the layer name (if there is one) or country name
        if (coordinateText == null) {
            // These fallbacks run both when there is no coordinate and when the formatter returns
            // null.
            if (mapView.isUsingOnlineMapLayer()) {
                coordinateText = mapView.getOnlineMapLayerName();
            } else {
                coordinateText = TranslationUtils.getNameOfCountry(MapSettings.getInstance().getCountry());
            }
        }

        // still no luck - show app name
        if (coordinateText == null) {
            // A fixed name guarantees the text view never receives null.
            coordinateText = "ViewRanger";
        }

        mCoordinateView.setText(coordinateText);

        // When no height lookup runs, this 0 is what gets passed on to updateDistance.
        double height = 0;
        // try to update the height on screen
        if (coordinate != null && showHeight) {
            // The blocking call returns NaN when the height is not immediately available, which
            // selects the asynchronous branch below.
            height = HeightProvider.getInstance().getHeightEastingNorthingBlocking(coordinate.x, coordinate.y, false);

            if (!Double.isNaN(height)) {
                // we already have the height - show it immediately
                String text = "(" + DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), height, UserSettings.getInstance().getLengthType(), true) + ")";
                mHeightView.setText(text);
            } else {
                // blank out the old height and ask for the new one
                mHeightView.setText("");
                // Each asynchronous request gets its own indicator, so that this request alone is
                // cancelled later.
                final CancelIndicator indicator = new CancelIndicator();
                // The flag is copied into a final local so that the callback can hand it to
                // updateDistance.
                final boolean allowHeight = showHeight;
                HeightProvider.getInstance()
                        .getHeightEastingNorthing(coordinate.x, coordinate.y, MapSettings.getInstance().getCountry(), indicator)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Double>() {
                            @Override
                            public void call(Double height) {
                                // The callback compares the position the map shows now with the
                                // coordinate captured when the request was made.
                                VRIntegerPoint c = mapView.getPositionToShowInTitlebar();
                                // if the coordinate has changed then don't bother displaying (as it's now out of date)
                                if (c == null || !c.equals(coordinate)) {
                                    return;
                                }

                                // for unsupported areas or cancelled calls then leave the UI blank
                                if (height == null || Double.isNaN(height)) {
                                    mHeightView.setText("");
                                } else {
                                    String text = "(" + DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), height, UserSettings.getInstance().getLengthType(), true) + ")";
                                    // A valid height re-runs updateDistance, because the
                                    // synchronous call at the end of updateCoordinate passed NaN
                                    // and so skipped the gain calculation.
                                    mHeightView.setText(text);
                                    // update height gain/loss
                                    updateDistance(allowHeight, height, new CancelIndicator());
                                }
                            }
                        });

                // remember the in-progress call so we can cancel it if it's not needed anymore
                if (mOngoingHeightRequest != null) {
                    // Only asynchronous requests cancel their predecessor; a cached hit leaves any
                    // pending request running, and its callback then checks the position itself.
                    mOngoingHeightRequest.cancel();
                }
                mOngoingHeightRequest = indicator;
            }
        } else {
            // no coordinate or zoomed out too far - no height
            mHeightView.setText("");
        }
        // Runs on every update; in the asynchronous branch height is still NaN here, so only the
        // distance is shown until the callback fires.
        updateDistance(showHeight, height, new CancelIndicator());
    }

    private void showCoordinateBarAnim() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof View) {
            View view = (View) parent;
            // The alpha is read before the opposing fade is ended and then restored, so the
            // fade-in starts from wherever the fade-out had got to rather than from its end value.
            float alpha = view.getAlpha();
            if (hideBarAlphaAnimator != null && hideBarAlphaAnimator.isStarted()) {
                hideBarAlphaAnimator.end();
            }
            if (showBarAlphaAnimator != null && showBarAlphaAnimator.isStarted()) {
                // A fade-in already in progress is left to finish instead of being restarted.
                return;
            }

            view.setAlpha(alpha);
            showBarAlphaAnimator = ObjectAnimator.ofFloat(view, "alpha", alpha, 1.0f);
            // Starting from fully hidden adds a 250 ms delay: alpha 0 waits 250 ms and then
            // reaches 1 over 100 ms, while alpha 0.5 starts fading at once.
            if (alpha < 0.01f) {
                showBarAlphaAnimator.setStartDelay(250);
            }
            showBarAlphaAnimator.setDuration(100);
            showBarAlphaAnimator.start();
        }
    }

    private void hideCoordinateBarAnim() {
        ViewParent parent = getParent();
        if (parent != null && parent instanceof View) {
            View view = (View) parent;
            // Read first for the same reason as in showCoordinateBarAnim: ending a running fade-in
            // would otherwise jump the alpha to 1 before the fade-out begins.
            float alpha = view.getAlpha();
            if (showBarAlphaAnimator != null && showBarAlphaAnimator.isStarted()) {
                showBarAlphaAnimator.end();
            }
            if (hideBarAlphaAnimator != null && hideBarAlphaAnimator.isStarted()) {
                return;
            }

            view.setAlpha(alpha);
            hideBarAlphaAnimator = ObjectAnimator.ofFloat(view, "alpha", alpha, 0.0f);
            // Fading from fully shown waits 50 ms; a partial alpha fades out at once over 100 ms.
            if (alpha > 0.99f) {
                hideBarAlphaAnimator.setStartDelay(50);
            }
            hideBarAlphaAnimator.setDuration(100);
            hideBarAlphaAnimator.start();
        }
    }

    private void updateDistance(boolean showHeight, double height, CancelIndicator indicator) {

        // The stored indicator is cancelled and replaced by the caller's on every call, even when
        // the method returns early below.
        if (mOngoingDistanceRequest != null) {
            mOngoingDistanceRequest.cancel();
        }
        mOngoingDistanceRequest = indicator;

        final VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }
        // The distance is shown only in PAN_IMAGE cursor mode; every other mode blanks the
        // distance, the gain and the icon.
        if (mapView.getMapCursorMode() == VRMapCursorMode.PAN_IMAGE) {
            // cursor not active so calculate the distance between GPS position and map centre
            mapView.getCursorPoint();
            VRLocationProvider gpsProvider = VRLocationProvider.getGpsInstance(VRApplication.getAppContext());
            VRGPSPosition gpsPosition = gpsProvider.getRecentGpsPosition(-1);
            VRCoordinate centre = mapView.getCenterCoordinate();

            //don't show the distance until we have a valid GPS fix
            if (gpsPosition != null && centre != null && gpsPosition.isValid()) {
                // The distance runs from the map centre to the GPS fix and is formatted in the
                // user's length type.
                double distance = centre.distanceTo(gpsPosition);
                String distanceText = DistanceFormatter.writeLengthToString(
                        VRApplication.getAppContext(), distance,
                        UserSettings.getInstance().getLengthType(), true);
                mDistanceView.setText("" + distanceText);
                mDistanceView.setVisibility(VISIBLE);

                // The gain is computed only once a height is known, so the NaN passed during an
                // asynchronous lookup skips it.
                if (!Double.isNaN(height)) {
                    updateHeightGain(showHeight, gpsPosition, height);
                }
            } else {
                // Without a valid fix or a centre, the distance and gain rows are cleared together
                // so that no stale gain is left beside a hidden distance.
                mDistanceView.setVisibility(GONE);
                mDistanceView.setText("");
                mHeightGainLoss.setText("");
                mHeightGainLossIcon.setVisibility(GONE);
            }

        } else {
            // if cursor is on then don't show the distance
            mDistanceView.setVisibility(GONE);
            mDistanceView.setText("");
            mHeightGainLoss.setText("");
            mHeightGainLossIcon.setVisibility(GONE);
        }
    }

    /**
     * Works out the height change between a previous position and the current height
     * and shows it together with a gain or loss icon.
     */
    private void updateHeightGain(boolean showHeight, final VRGPSPosition previousPos, final double current) {

        // A false showHeight blanks the gain even when a height value is present, for example the
        // 0 passed when no lookup ran.
        if (previousPos == null || Double.isNaN(current) || !showHeight) {
            // no previous position or height isn't known -> leave the UI blank
            mHeightGainLoss.setText("");
            mHeightGainLossIcon.setVisibility(GONE);
            return;
        }
        final VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }

        // try to fetch the height from the map
        double previous = HeightProvider.getInstance().getHeightLatLonBlocking(previousPos.latitude(), previousPos.longitude(), false);

        // The change is previous minus current: previous 250 and current 180 give 70 with the gain
        // icon, while previous 100 and current 180 give 80 with the loss icon, because the sign
        // only picks the icon.
        if (!Double.isNaN(previous)) {
            // we already have the height - show it immediately
            double heightChange = previous - current;
            String text = DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), Math.abs(heightChange), UserSettings.getInstance().getLengthType(), true);
            mHeightGainLoss.setText(text);
            setHeightIcon(heightChange);
        } else {
            // blank out the old data and ask for the new one
            mHeightGainLoss.setText("");
            // Passing 0 hides the icon while the lookup is pending.
            setHeightIcon(0);
            CancelIndicator indicator = new CancelIndicator();
            HeightProvider.getInstance()
                    .getHeightLatLon(previousPos.latitude(), previousPos.longitude(), indicator)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Double>() {
                        @Override
                        public void call(Double previous) {
                            VRCoordinate updatedCurrent = mapView.getCenterCoordinate();
                            // only display the result while the map centre still matches the previous position
                            if (updatedCurrent == null || !updatedCurrent.equals(previousPos)) {
                                return;
                            }

                            // A null or NaN result blanks the text and hides the icon.
                            if (previous == null || Double.isNaN(previous)) {
                                mHeightGainLoss.setText("");
                                setHeightIcon(0);
                            } else {
                                double heightGain = previous - current;
                                String text = DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), Math.abs(heightGain), UserSettings.getInstance().getLengthType(), true);
                                mHeightGainLoss.setText(text);
                                setHeightIcon(heightGain);
                            }
                        }
                    });

            // remember the in-progress call so we can cancel it if it's not needed anymore
            if (mOngoingHeightGainRequest != null) {
                // A newer gain lookup cancels the previous pending one before its indicator is
                // stored.
                mOngoingHeightGainRequest.cancel();
            }
            mOngoingHeightGainRequest = indicator;
        }

    }

    // Sets the correct icon (gain vs loss) for the current value of height change
    private void setHeightIcon(double heightChange) {
        // NaN and an exact 0 both hide the icon; a positive change shows the gain drawable and a
        // negative change shows the loss drawable.
        if (Double.isNaN(heightChange)) {
            mHeightGainLossIcon.setVisibility(GONE);
        } else if (heightChange > 0) {
            mHeightGainLossIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_elevation_gain));
            mHeightGainLossIcon.setVisibility(VISIBLE);
        } else if (heightChange < 0) {
            mHeightGainLossIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_elevation_loss));
            mHeightGainLossIcon.setVisibility(VISIBLE);
        } else {
            mHeightGainLossIcon.setVisibility(GONE);
        }
    }

    public void subscribe() {
        // An RxJava CompositeSubscription that has been unsubscribed also unsubscribes anything
        // added to it afterwards, so a new one is created each time rather than reusing the old
        // one.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        subscriptions = new CompositeSubscription();

        // refresh the coordinates at most 5 times/second
        final VRMapView mapView = VRMapView.getVRMapView();
        // Without a map view no streams are subscribed and the new composite stays empty until
        // subscribe is called again.
        if (mapView == null) {
            return;
        }

        // Throttling happens in two stages. Position, passive GPS and zoom events are first
        // sampled every 200 ms. GPS-connection, panning-finished, cursor-mode and dragging events
        // join after that stage, and the merged stream is sampled every 100 ms. Sampling emits
        // only the latest event of each window and skips empty windows.
        Subscription coordinateSubscription = mapView
                .getPositionObservable()
                .cast(Object.class)  // need to erase the type prior to the mergeWith call
                .mergeWith(VRLocationProvider.getGpsInstance().getPassiveGpsLocationObservable(true).cast(Object.class))
                .mergeWith(mapView.getZoomObservable().cast(Object.class))
                .sample(200, TimeUnit.MILLISECONDS)
                .startWith(new Object()) // fire once on startup (before any observed items have been delivered)
                .mergeWith(VRLocationProvider.getGpsInstance().getConnectedObservable(true).cast(Object.class))
                .mergeWith(mapView.getPanningFinishedObservable().cast(Object.class))
                .mergeWith(mapView.getCursorModeObservable().cast(Object.class))
                .mergeWith(mapView.getDraggingModeObservable().cast(Object.class))
                .sample(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Every surviving event triggers a full refresh; the event's value is
                        // ignored.
                        updateCoordinate();
                    }
                });
        subscriptions.add(coordinateSubscription);

        // Buddy send events are sampled once per second, and the seed object fills the beacon row
        // once after subscribing.
        Subscription distanceSubscription = BuddyManager.getInstance()
                .getBuddySendObservable()
                .cast(Object.class)
                .sample(1000, TimeUnit.MILLISECONDS)
                .startWith(new Object())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        updateBuddyBeacon();
                    }
                });
        subscriptions.add(distanceSubscription);

        Subscription fullscreenSubscription = MapLockState.getInstance()
                .getFullScreenObservable(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isFullScreen) {
                        // Entering full screen always hides the beacon row; leaving it shows the
                        // row again only while periodic reporting is on.
                        if (isFullScreen) {
                            mBuddyBeaconWrapper.setVisibility(GONE);
                        } else {
                            if (BuddyManager.getInstance().isPeriodicReportingPosition()) {
                                mBuddyBeaconWrapper.setVisibility(VISIBLE);
                            }
                        }
                    }
                });
        subscriptions.add(fullscreenSubscription);
    }

    public void unsubscribe() {
        // Ends the streams without replacing the composite; calling subscribe afterwards creates a
        // new composite and starts them again.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }
}
