/*
 * Keeps the map view rotated to the device compass while the HUD compass setting is on.
 * updateRegistration compares the setting with the current state and subscribes or unsubscribes
 * only on a change; the constructor calls it once. Readings are sampled every 500 ms and delivered
 * on the Android main thread. Each reading is corrected for screen orientation, inverted as 360
 * minus the value, and sent to the map view only when it moves by more than 0.2.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.CompassProvider;
import com.normetia.viewranger.settings.UserSettings;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

public class VRMapHudCompass
{
    private VRMapView mMapView;
    private boolean mRegistered = false;
    /**
     * Last corrected heading. It starts at 0.0, so the first reading passes the change check
     * unless it is within 0.2 of 0.
     */
    private double mOrientation = 0.0;
    private SubscriptionList mSubscriptions = null;

    public VRMapHudCompass(VRMapView mapView)
    {
        mMapView = mapView;
        updateRegistration();
    }

    public void updateRegistration()
    {
        boolean shouldReg = UserSettings.getInstance().showHudCompass();
        if (shouldReg == mRegistered)
            return;
        mRegistered = shouldReg;
        if (shouldReg)
            registerSensorListeners();
        else
            deRegisterSensorListeners();
    }

    public void registerSensorListeners()
    {
        // Dropping an earlier subscription list first keeps repeated calls from stacking compass
        // subscriptions.
        if(mSubscriptions != null)
        {
            mSubscriptions.unsubscribe();
        }

        mSubscriptions = new SubscriptionList();

        mSubscriptions.add
                (
                        CompassProvider.getInstance().getOrientationObservable()
                        .sample(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Double>()
                        {
                            @Override public void call(final Double aDouble)
                            {
                                if (aDouble == null) return;
                                final Double correctedOrientation = 360.0 - CompassProvider.correctForScreenOrientation(
                                        VRApplication.getAppContext().getApplicationContext(), aDouble);
                                boolean orientationDifferent =
                                        Double.isNaN(mOrientation) ||
                                                Math.abs(mOrientation - correctedOrientation) > 0.200;
                                // Stored even when under the threshold, because each reading is
                                // compared with the previous one. A slow drift below 0.2 per
                                // sample therefore never reaches the map view.
                                mOrientation = correctedOrientation;
                                if (orientationDifferent)
                                    mMapView.changeOrientation(correctedOrientation.floatValue());
                            }
                        })
                );
    }

    public void deRegisterSensorListeners()
    {
        mSubscriptions.unsubscribe();
    }
}
