/*
 * Shows the watch's coordinates and altitude, and swaps each one for a loading indicator when it
 * is missing or too old. Location fixes arrive through mDataStatus's update observable, which
 * stores the fix in fields of this fragment. On devices without a barometer it also derives
 * altitude from that fix, while with a barometer getNewAltitude subscribes to AltitudeProvider for
 * a reading. updateContent runs on the UI thread and renders both values from these shared fields.
 * It drops the subscriptions when the fragment is no longer selected or its activity is ending.
 * onResume, setSelected and onDestroy drive redrawing and unregistering.
 */
package com.normetia.viewranger.android.fragments.position;

import android.app.Activity;
import com.normetia.viewranger.android.R;
import android.location.Location;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.utilsandroid.CoordinateFormatter;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class PositionFragment extends VRAbstractMainWearableFragment {

    private TextView coordinates;
    private TextView altitude;
    private TextView altitude_unit;
    private View altitudeLoading;
    private View coordinatesLoading;
    private Subscription mLocationSubscription = null;
    private Subscription mAltitudeSubscription = null;
    /**
     * Last location fix, written by the update observable's map step and read by updateContent.
     */
    private Location mLocation = null;
    /**
     * Wall-clock milliseconds when mLocation arrived; the coordinates are treated as stale 30 s
     * after this.
     */
    private long mLocationReceivedTime = 0;
    /**
     * Null before any reading, NaN after an unusable one; both cases render as "--".
     */
    private Double mAltitude = null;
    private boolean mHasBarometer = false;
    /**
     * Zero means no usable altitude; this is also what mDataStatus reports as its update
     * timestamp.
     */
    private long mAltitudeReceivedTime = 0;
    /**
     * Time of the last failed altitude attempt; together with mAltitudeReceivedTime it sets when
     * the next attempt may start.
     */
    private long mAltitudeErrorTime = 0;

    /**
     * A single status instance is kept for the fragment's lifetime, and its observable writes this
     * fragment's fields as a side effect.
     */
    ScreenDataStatus mDataStatus = new ScreenDataStatus() {
        @Override
        public long getValidTime() {
            return -1;
        }

        @Override
        public String[] getTetheredModelIds() {
            return null; //not used
        }

        @Override
        public long getTetheredModelUpdateFrequency() {
            return 10000L;
        }

        @Override
        public long getUpdateScreenFrequency() {
            return 3000;
        }

        @Override
        public @Nullable
        Observable<Object> getUpdateObservable() {
            // Besides storing the fix and its arrival time, this step is the only source of
            // altitude on devices without a barometer.
            return LocationProvider.getInstance(VRApplication.getAppContext()).getLocationObservable(4000).map(new Func1<Location, Object>() {
                @Override
                public Object call(Location location) {
                    mLocation = location;
                    mLocationReceivedTime = System.currentTimeMillis();
                    if (!mHasBarometer) {
                        updateAltitudeFromLocation(location);
                    }
                    return null; //we do not need to send any data, just trigger screen update
                }
            });
        }

        @Override
        public long getAmbientValidTime() {
            return DateUtils.MINUTE_IN_MILLIS * 2;
        }

        @Override
        public @Nullable
        Observable<Object> getUpdateObservableAmbient() {
            // There is no ambient stream; in ambient mode getNewAltitude pulls altitude itself
            // during updateContent.
            return null;
        }

        @Override
        public long getUpdateTimestamp() {
            // Reports when altitude was last received, not location, so a fresh fix without usable
            // altitude still gives 0.
            return mAltitudeReceivedTime;
        }

        @NonNull
        @Override
        public String getNoDataMessage() {
            return VRApplication.getAppContext().getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_waiting_for_altitude);
        }
    };

    public static PositionFragment newInstance() {
        PositionFragment fragment = new PositionFragment();
        return fragment;
    }

    private void initViews(View view) {
        coordinates = (TextView) view.findViewById(R.id.coordinates);
        altitude = (TextView) view.findViewById(R.id.altitude);
        altitude_unit = (TextView) view.findViewById(R.id.altitude_unit);
        mHasBarometer = AltitudeProvider.hasBarometer(view.getContext());
        coordinatesLoading = view.findViewById(R.id.coordinates_loading);
        altitudeLoading = view.findViewById(R.id.altitude_loading);
    }

    @Override
    protected View getNormalView() {
        View view = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_fragment_position, mMainView, false);
        initViews(view);
        return view;
    }

    @Override
    protected View getAmbientView() {
        View view = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_fragment_position_ambient, mMainView, false);
        initViews(view);
        return view;
    }

    @Override
    public ScreenDataStatus getDataStatus() {
        return mDataStatus;
    }

    private void updateAltitudeFromLocation(Location location) {
        // An altitude of exactly 0 is treated like a missing one: both set NaN and reset the
        // received time to 0, so the screen shows "--".
        if (location == null || !location.hasAltitude() || location.getAltitude() == 0) {
            mAltitude = Double.NaN;
            mAltitudeReceivedTime = 0;
        } else {
            // we have altitude, store it
            double altitude = location.getAltitude();
            // The raw altitude from the fix is corrected by AltitudeProvider using the fix's
            // latitude and longitude.
            altitude = AltitudeProvider.getInstance(getContext()).correctAltitudeUsingConvertor(location.getLatitude(), location.getLongitude(), altitude);
            mAltitude = altitude;
            mAltitudeReceivedTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void updateContent() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once the screen is no longer shown, both subscriptions are dropped before
                    // any rendering happens.
                    if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing() || !isSelected()) {
                        unregister(true);
                        return; //not visible anymore
                    }

                    long now = System.currentTimeMillis();

                    if (coordinates != null) {
                        // The coordinates give way to the loading view when there is no fix, its
                        // accuracy is 200 m or worse, or it is 30 s old or older. For example, a
                        // 150 m fix received 10 s ago is shown.
                        if (mLocation == null || mLocation.getAccuracy() >= 200 || now - mLocationReceivedTime >= DateUtils.SECOND_IN_MILLIS * 30) {
                            coordinates.setText("--");
                            coordinatesLoading.setVisibility(View.VISIBLE);
                            coordinates.setVisibility(View.GONE);
                        } else {
                            VRLatLonCoordinate coord = new VRLatLonCoordinate(mLocation.getLatitude(), mLocation.getLongitude());
                            String coordinatesStr = CoordinateFormatter.writeCoordinatesToString(getContext(), coord, UserConfig.getCoordinateType(), UserConfig.getOverrideCountryCoordTypeOrCountry(), true);
                            coordinates.setText(coordinatesStr);
                            coordinatesLoading.setVisibility(View.GONE);
                            coordinates.setVisibility(View.VISIBLE);
                        }
                    }

                    // Altitude is refreshed before rendering, so a value read synchronously from a
                    // recent location in ambient mode is drawn in this same pass.
                    getNewAltitude();

                    if (altitude != null && altitude_unit != null) {
                        // The staleness limit is 90 s (one minute plus 30 s) and applies only
                        // outside ambient mode. For example, altitude read 100 s ago shows "--"
                        // interactively but is still drawn in ambient mode.
                        if (mAltitude == null || Double.isNaN(mAltitude) || (now - mAltitudeReceivedTime >= DateUtils.MINUTE_IN_MILLIS + 1000 * 30 && !isAmbientState())) {
                            altitude.setText("--");
                            // In ambient mode the "--" placeholder stays visible; in interactive
                            // mode it is hidden and only the loading view shows.
                            altitude.setVisibility(isAmbientState() ? View.VISIBLE : View.GONE);
                            altitude_unit.setVisibility(View.GONE);

                            if (altitudeLoading != null) {
                                altitudeLoading.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Pair<String, String> container = DistanceFormatter.writeHeightToValueUnitPair(PositionFragment.this.getActivity(), mAltitude, UserConfig.getLengthUnit(), true);
                            altitude.setText(container.first);
                            altitude_unit.setText(container.second);
                            // The unit text is upper-cased only when the length unit setting
                            // equals 1.
                            altitude_unit.setAllCaps(UserConfig.getLengthUnit() == 1);
                            altitude.setVisibility(View.VISIBLE);
                            altitude_unit.setVisibility(View.VISIBLE);

                            if (altitudeLoading != null) {
                                altitudeLoading.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Interactive mode wants the location subscription; ambient mode releases only
                    // the location subscription and lets any pending altitude read finish.
                    if (!isAmbientState()) {
                        if (mLocationSubscription == null || mLocationSubscription.isUnsubscribed()) {
                            register();
                        }
                    } else {
                        unregister(false);
                    }
                }
            });
        }
    }

    private void register() {
    }


    private void getNewAltitude() {
        // Despite its name, newAltitude holds the current time in milliseconds.
        long newAltitude = System.currentTimeMillis();
        if (mHasBarometer) {
            // The barometer is read at most once per 10 s after the later of the last success or
            // failure, and only when no earlier read is still pending. For example, a success at t
            // followed by a failure at t+4 s allows the next read after t+14 s.
            if (newAltitude - Math.max(mAltitudeReceivedTime, mAltitudeErrorTime) > 1000 * 10 && (mAltitudeSubscription == null || mAltitudeSubscription.isUnsubscribed())) {
                // limit(5).last() emits only the fifth reading, or the last one if the stream ends
                // sooner. timeout raises an error if nothing is emitted within 15 s, and that
                // error is recorded as the error time.
                mAltitudeSubscription = AltitudeProvider.getInstance(VRApplication.getApp())
                        .getAltitudeObservable().limit(5).last().timeout(15, TimeUnit.SECONDS)
                        .subscribe(new Action1<Double>() {
                            @Override
                            public void call(Double newAltitude) {
                                // For example, going from 120.4 to 121.0 stores the new value but
                                // does not trigger a redraw.
                                boolean updateNeeded = newAltitude != null && (mAltitude == null || Double.isNaN(mAltitude) || Math.abs(mAltitude - newAltitude) > 1d); //more than 1 meter so effect will be visible
                                // The reading is stored even when it is null or NaN, so the next
                                // render shows "--".
                                mAltitude = newAltitude;

                                if (newAltitude == null || Double.isNaN(newAltitude)) {

                                } else {
                                    mAltitudeReceivedTime = System.currentTimeMillis();
                                    // A usable reading clears the persisted altitude error time
                                    // and error count in the user preferences.
                                    UserConfig.getUserPrefs().edit().putLong("compliAltitudeErrorTime", 0).apply();
                                    UserConfig.getUserPrefs().edit().putLong("compliAltitudeErrorCount", 0L).apply();
                                }

                                // Redraws are triggered only in interactive mode; in ambient mode
                                // the value waits for the next regular update.
                                if (!isAmbientState() && updateNeeded)
                                    updateContent();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Recording the failure delays the next barometer attempt by 10 s.
                                mAltitudeErrorTime = System.currentTimeMillis();
                            }
                        });
            }
        } else {
            // Without a barometer, interactive mode relies on altitude from the location stream.
            // Ambient mode instead asks LocationProvider for a recent location, passing 90000 ms,
            // at most once every 3 minutes.
            if (isAmbientState() && newAltitude - Math.max(mAltitudeReceivedTime, mAltitudeErrorTime) > 3 * DateUtils.MINUTE_IN_MILLIS) {
                Location location = LocationProvider.getInstance(VRApplication.getAppContext()).getRecentLocation(90000L);
                if (location != null) {
                    updateAltitudeFromLocation(location);
                } else {
                    // With no location available, the failure is recorded so the next try waits
                    // another 3 minutes, and the altitude is cleared to "--".
                    mAltitudeErrorTime = System.currentTimeMillis();
                    mAltitude = Double.NaN;
                    mAltitudeReceivedTime = 0;
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on resume; if the fragment is not selected, updateContent unregisters instead of
        // drawing.
        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both the location and the altitude subscriptions.
        unregister(true);
    }

    /**
     * When fully is false, only the location subscription is released, so a pending barometer read
     * can still finish and store its value.
     */
    private void unregister(boolean fully) {
        if (mLocationSubscription != null) {
            mLocationSubscription.unsubscribe();
        }
        if (fully && mAltitudeSubscription != null) {
            mAltitudeSubscription.unsubscribe();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selection triggers a redraw; deselection drops both subscriptions.
        if (selected) {
            updateContent();
        } else {
            unregister(true);
        }
    }
}
