/*
 * Base view for height graphs of the navigated object. While attached to a window it listens for
 * navigation recalculations, decides when to refresh, and runs each refresh on at most one
 * background thread at a time. On that thread it posts preGetInfo to the UI thread and calls
 * getInfoBlocking with the current cancel indicator, storing the result as mDataAvailable. It then
 * posts postGetInfo and a redraw. A refresh starts at once when navigation begins and is
 * rate-limited otherwise. Stopping navigation cancels the indicator so a running fetch can stop
 * early.
 */
package com.normetia.viewranger.android.navigationbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utils.UpdateFrequencyLimiter;

public class NavHeightGraph extends View implements VRNavigator.RecalculateListener {
    public boolean mDataAvailable;
    private Thread thread;
    private String mThreadName;
    /**
     * A cancelled indicator is swapped for a new one when navigation resumes, so later fetches are
     * not stopped by an old cancel.
     */
    private CancelIndicator mCancelIndicator = new CancelIndicator();
    /**
     * Holds the previous navigating state, so a switch from not navigating to navigating can be
     * detected.
     */
    boolean mLastNavigationState = false;

    public class MaxMin {
        /**
         * NaN means no value has been seen yet.
         */
        double max = Double.NaN, min = Double.NaN;
    }

    /**
     * updateLater feeds signals to this limiter, and the limiter's trigger runs updateNow.
     */
    UpdateFrequencyLimiter updateLimiter = new UpdateFrequencyLimiter(5000, this, true) {
        @Override
        protected void trigger() {
            updateNow();
        }
    };

    public NavHeightGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        VRNavigator.getInstance().addRecalculateListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener on detach pairs with the add on attach, so a detached view stops
        // receiving recalculations.
        VRNavigator.getInstance().removeRecalculateListener(this);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void navigationStateRecalculated() {
        // Update on navigation state changes.
        boolean isNavigating = VRNavigator.getInstance().isNavigating();
        // Only the false-to-true change updates at once. Every other call, including stopping
        // navigation, goes through the limiter.
        if (mLastNavigationState != isNavigating && isNavigating){
            updateNow();
        } else {
            updateLater();
        }
        mLastNavigationState = isNavigating;
        if (isNavigating && mCancelIndicator.isCancelled()) {
            mCancelIndicator = new CancelIndicator();
        }  else if (  !isNavigating)  {
            mCancelIndicator.cancel();
        }

    }

    @Override
    public void alarmTriggered(int alarmID) {
    }

    private void updateLater() {
        // This may be called many times, so updates are rate-limited.
        updateLimiter.inputSignal();
    }

    private void updateNow() {
        // A call made while a worker is alive returns without queuing anything. The worker clears
        // this field when it finishes.
        if(thread != null) return;
        VRNavigator instance = VRNavigator.getInstance();
        if (instance == null) {
            // VRNavigator was not yet initialized!
            return;
        }

        int updateFrom = instance.getRouteWaypointIndex();

        Context context = VRApplication.getAppContext();
        VRLatLonCoordinate gpsPosition = VRLocationProvider.getGpsInstance(context).getRecentCoordinate(-1L);
        VRIntegerPoint ourFix = null;
        if(gpsPosition == null) {
            ourFix = null;
        } else {
            ourFix = gpsPosition.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint();
        }
        VRBaseObject naviObject = instance.getNaviObject();
        // A route stands in with its first route point. If that point is null, ourFix stays null
        // and the method returns.
        if (ourFix == null && naviObject != null) {
            // Without a GPS fix, fall back to the start of the navigated object.
            if (naviObject instanceof VRRoute) {
                naviObject = ((VRRoute) naviObject).getRoutePointBlocking(0);
            }
            if (naviObject != null) {
                ourFix = naviObject.getCenterPoint();
            }
        }
        if(ourFix == null) {
            return;
        }

        // The waypoint index is reduced by one and then clamped at 0. For example, index 3 becomes
        // 2, and index 0 becomes -1 and then 0.
        updateFrom--;
        // HeightCalculator decides whether a new fetch is needed. If it answers no, no thread is
        // started.
        if(HeightCalculator.shouldUpdateHeightGraph(Math.max(updateFrom, 0), ourFix)) {

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            preGetInfo();
                        }
                    });
                    mDataAvailable = getInfoBlocking(mCancelIndicator);
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            postGetInfo();
                        }
                    });
                    postInvalidate();

                    thread = null;
                }
            });
            // setThreadName must be called before the first update, because Thread.setName rejects
            // null.
            thread.setName(mThreadName);
            thread.start();
        }
    }

    protected void preGetInfo() {}
    /**
     * These defaults do nothing and report no data, so subclasses override them to do real work.
     */
    protected boolean getInfoBlocking(CancelIndicator cancelIndicator) {
        return false;
    }
    protected void postGetInfo() {
    }

    /**
     * NaN entries are skipped. For example, [NaN, 5, 2, 9] gives min 2 and max 9. An empty array
     * or one that is all NaN leaves both limits as NaN.
     */
    protected MaxMin getMaxMin(double[] array) {
        MaxMin out = new MaxMin();

        for (int i = 0; i < array.length; i++) {
            double current = array[i];
            if (Double.isNaN(current)) continue;
            if (array[i] < out.min || Double.isNaN(out.min)) out.min = current;
            if (array[i] > out.max || Double.isNaN(out.max)) out.max = current;
        }

        return out;
    }

    public int getHeightWithoutPaddings() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    protected int getWidthWithoutPaddings() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    public boolean isDataAvailable() {
        return mDataAvailable;
    }

    public double[][] generateFakeData(){

        // Builds placeholder data: DISTANCE_TO_GENERATE_HEIGHT heights that are all NaN, plus an
        // empty images array. Heights go first in the result and images second.
        double[] fakeAllHeights = new double[HeightCalculator.DISTANCE_TO_GENERATE_HEIGHT];
        for (int i = 0; i < fakeAllHeights.length; i++) fakeAllHeights[i] = Double.NaN;
        double[] images = new double[]{};

        return new double[][]{fakeAllHeights, images};
    }

    public void setThreadName(String threadName) {
        this.mThreadName = threadName;
    }

}
