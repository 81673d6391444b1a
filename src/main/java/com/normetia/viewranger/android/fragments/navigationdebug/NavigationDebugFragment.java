/*
 * Shows a plain-text readout of the wearable navigator's state: whether it is navigating and, if
 * there is a next interesting waypoint, its map object id, the distance to it and its name.
 * getDataStatus supplies a ScreenDataStatus whose normal and ambient observables come from
 * WearNavigatorProvider. updateContent reads the current navigator and writes the text on the UI
 * thread. There is no ambient layout.
 */
package com.normetia.viewranger.android.fragments.navigationdebug;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.normetia.viewranger.android.R;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.TetheredNavigationModel;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoint;

import rx.Observable;

public class NavigationDebugFragment extends VRAbstractMainWearableFragment {

    private TextView text;

    @Override
    public ScreenDataStatus getDataStatus() {
        // A new ScreenDataStatus is built on every call, and its validity window is two minutes in
        // both normal and ambient mode.
        return new ScreenDataStatus() {
            @Override
            public long getValidTime() {
                return 2 * DateUtils.MINUTE_IN_MILLIS;
            }

            @Override
            public long getUpdateScreenFrequency() {
                return -1L;
            }

            @Nullable
            @Override
            public Observable<Object> getUpdateObservable() {
                // The navigator's update stream is cast to Object only to fit the
                // Observable<Object> signature; this class never reads the emitted values.
                return WearNavigatorProvider.getInstance().getUpdateObservable().cast(Object.class);
            }

            @Override
            public long getTetheredModelUpdateFrequency() {
                return 1000L;
            }

            @Override
            public long getAmbientValidTime() {
                return DateUtils.MINUTE_IN_MILLIS * 2;
            }

            public @Nullable
            Observable<Object> getUpdateObservableAmbient() {
                // In ambient mode the screen follows status changes instead of the regular update
                // stream.
                return WearNavigatorProvider.getInstance().getStatusChangedObservable().cast(Object.class);
            }

            @Override
            public long getUpdateTimestamp() {
                // Reports the moment of the call rather than when the navigator data last changed.
                return System.currentTimeMillis();
            }

            @NonNull
            @Override
            public String getNoDataMessage() {
                return VRApplication.getAppContext().getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_generic_please_wait);
            }

            @Override
            public @Nullable
            String[] getTetheredModelIds() {
                return null;  //not needed
            }
        };
    }

    private TetheredNavigationModel mModel = null;

    public static NavigationDebugFragment newInstance() {
        NavigationDebugFragment fragment = new NavigationDebugFragment();
        return fragment;
    }

    private void initViews(View view) {
        text = (TextView) view.findViewById(R.id.text);
    }

    @Override
    protected View getNormalView() {
        // attachToRoot is false, so mMainView only supplies layout parameters and the caller
        // decides where the returned view goes.
        View view = LayoutInflater.from(mMainView.getContext()).inflate(R.layout.wear_fragment_navigation_debug, mMainView, false);
        initViews(view);
        return view;
    }

    @Override
    protected void updateContent() {
        // The navigator is fetched before posting to the UI thread and may be null; the runnable
        // handles that case.
        final IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity can be finishing or destroyed by the time the posted runnable
                    // runs, so it is checked again here.
                    if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                        return;
                    }

                    // text stays null until getNormalView has run initViews, so nothing is drawn
                    // before then.
                    if (text != null) {
                        StringBuilder sb = new StringBuilder();
                        if (navigator != null) {
                            sb.append("isNavigating: " + navigator.isNavigating() + "\n");

                            RouteWaypoint nextTarget = navigator.getNextInterestingTarget();
                            // With no next target, only the isNavigating line is shown.
                            if (nextTarget != null) {
                                sb.append("object id: " + nextTarget.getMapObjectId() + "\n");
                                sb.append("dist next: " + navigator.getDistanceToTarget() + "\n");
                                sb.append("target: " + nextTarget.getName());
                            }
                        } else {
                            sb.append("navigator is null!\n");
                        }
                        text.setText(sb.toString());
                    }

                }
            });
        }
    }

    @Override
    protected View getAmbientView() {
        // Returning null means this screen has no ambient layout.
        return null;
    }
}
