/*
 * Trip field that shows a lock or unlock icon for the shared MapLockState and toggles it when
 * tapped. When a tap leaves the map locked, the map view switches to GPS tracking and re-centres
 * on the last fix. While the field is attached, two subscriptions run: one tints the icon when the
 * map is panned in lock mode, and one refreshes the icon when lock or navigation state changes.
 * Detaching cancels both and clears the bitmap cache. The value, label, unit and position
 * callbacks do nothing for this field.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRTrack;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRTripFieldLockView extends VRTripFieldView {
    ImageView image;
    VRBitmapCache mBitmap = new VRBitmapCache();

    public VRTripFieldLockView(Context context, ContainerType containerType) {
        super(context, containerType);
        image = new ImageView(context);
        image.setImageResource(R.drawable.ic_lock2);
        image.setColorFilter(getResources().getColor(R.color.darkGrey));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(image, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VRNavigator.getInstance();
                // Toggles the mode by negating the current getMapLockMode value, then checks
                // isMapLocked separately before re-centring.
                MapLockState.getInstance().setMapLockMode(
                        !MapLockState.getInstance().getMapLockMode());
                VRMapView mapView = VRMapView.getVRMapView();

                // The map view is fetched statically and may be null; in that case only the lock
                // mode and the icon change.
                if (MapLockState.getInstance().isMapLocked()
                        && mapView != null) {
                    mapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
                    mapView.centerOnLastGps();
                }
                // Updates the icon at once instead of waiting for the 500 ms debounced lock
                // stream.
                prepareField();
            }

        });

    }

    @Override
    public void prepareField() {
        if (MapLockState.getInstance().isMapLocked()) {
            image.setImageResource(R.drawable.ic_lock2);
        } else {
            image.setImageResource(R.drawable.ic_unlock2);
        }
    }

    private void doDestroy() {
        mBitmap.clearAndRecycle();
    }

    /**
     * Both subscriptions stay null until the first attach; they are kept so that detach can cancel
     * them.
     */
    Subscription mMapPannedInLockModeSubscription = null;
    Subscription mLockModeSubscription = null;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Emissions are moved to the main thread because the callback changes the ImageView's
        // colour filter.
        mMapPannedInLockModeSubscription = MapLockState.getInstance()
                .getMapPannedInLockModeObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {

                    @Override
                    public void call(Boolean pannedInLockMode) {
                        if (pannedInLockMode) {
                            image.setColorFilter(0xFFBBBB00);
                        } else {
                            // grey
                            image.setColorFilter(getResources().getColor(
                                    R.color.darkGrey));
                        }
                    }

                });
        // Both streams are cast to Object so they can be merged. Their values are ignored and only
        // an arrival triggers a refresh. The debounce turns a burst of changes within 500 ms into
        // one prepareField call.
        mLockModeSubscription = MapLockState
                .getInstance()
                .getMapLockObservable()
                .cast(Object.class)
                .mergeWith(
                        VRNavigator.getInstance().getNavigationStateObservable()
                                .cast(Object.class))
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {

                    @Override
                    public void call(Object o) {
                        prepareField();
                    }
                });
        // Sets the icon on attach so it is right before either stream emits.
        prepareField();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null checks cover a detach without an earlier attach.
        if (mMapPannedInLockModeSubscription != null)
            mMapPannedInLockModeSubscription.unsubscribe();
        if (mLockModeSubscription != null)
            mLockModeSubscription.unsubscribe();
        doDestroy();
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
    }

    @Override
    protected void onRecordTrackUpdated(VRTrack record) {

    }

    public void alarmTriggered(int alarmIndex) {
    }

    @Override
    public void setUnits(String units) {
    }

    @Override
    public void setLabel(String label) {
    }

    @Override
    public void setValue(double value) {
    }

    @Override
    public void setValue(String value) {
    }

    @Override
    public void onPositionUpdate(VRGPSPosition position) {
    }
}
