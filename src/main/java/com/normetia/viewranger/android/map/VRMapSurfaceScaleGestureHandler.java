/*
 * Turns Android pinch gestures into map zoom for an InteractiveMapViewController. Touch events
 * enter through onTouchEvent, which passes them to a ScaleGestureDetector only when the user
 * setting allows multi-touch. The detector drives ScaleListener, which scales the surface live
 * during the pinch. On release it converts the accumulated scale factor into a map zoom and resets
 * the factor to 1. While the map view is in placement-mode placing, the callbacks leave the map
 * untouched.
 */
package com.normetia.viewranger.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.map.views.InteractiveMapViewController;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Catches android pinch/zoom gesture events and feeds to mapsurface
 */
public class VRMapSurfaceScaleGestureHandler {
    private ScaleGestureDetector mScaleDetector;
    private InteractiveMapViewController mSurface;

    public VRMapSurfaceScaleGestureHandler(Context context, InteractiveMapViewController surface) {
        mSurface = surface;
        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public boolean isScaleInProgress() {
        return mScaleDetector.isInProgress();
    }

    public void onTouchEvent(MotionEvent ev) {
        try {
            if (UserSettings.getInstance().allowMapMultiTouch()) {
                // Let the ScaleGestureDetector inspect all events.
                if (mScaleDetector != null)
                    mScaleDetector.onTouchEvent(ev);
            }
        } catch (Exception ex) {
            // Exceptions from the settings lookup or the detector are logged here and are not
            // passed on to the caller of onTouchEvent.
            VRDebug.logException(ex);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private long mStartTimestamp = 0;
        private float mStartingScale = 1.0F;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false makes the detector ignore the rest of this gesture, so no onScale or
            // onScaleEnd follows it. Otherwise the start time and scale are kept for the tap check
            // in onScaleEnd.
            if (!mSurface.getMapView().isPlacementModePlacing()) {
                mStartTimestamp = System.currentTimeMillis();
                mStartingScale = mSurface.getScaleFactor();
                mSurface.getMapView().setIsMultiTouchScaling(true);
                return super.onScaleBegin(detector);
            }
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mSurface.getMapView().isPlacementModePlacing()) {
                float scale = mSurface.getScaleFactor() * detector.getScaleFactor();
                // For example, a factor of 1.2 and a pinch step of 1.1 give 1.32, and a result of
                // 6 is clamped to 5. A result at or below 0.1 is rejected, and returning false
                // lets the detector keep accumulating movement until a step is accepted.
                if (scale > 0.1F) { // check it's above 0.1F
                    // Don't let the object get too small or too large.
                    mSurface.setScaleFactor(Math.max(0.1F, Math.min(scale, 5.0F)));
                    mSurface.requestDraw();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!mSurface.getMapView().isPlacementModePlacing()) {
                mSurface.getMapView().setIsMultiTouchScaling(false);
                long diff = System.currentTimeMillis() - mStartTimestamp;
                float diffScale = Math.abs(mSurface.getScaleFactor() - mStartingScale);

                // A pinch that lasted between 100 and 500 ms and changed the scale by less than
                // 0.1 counts as a brief two-finger touch. It calls zoom(false) instead of applying
                // the scale.
                if ((diff < 500) && (diff > 100) && (diffScale < 0.1F)) {
                    mSurface.getMapView().zoom(false);
                } else {
                    // Otherwise the live scale is applied as its reciprocal, so a factor of 2.0
                    // calls zoom(0.5). Then zoom(true) repeats until the view is no longer outside
                    // the maximum online selection zoom.
                    mSurface.getMapView().zoom(1 / mSurface.getScaleFactor());
                    while (mSurface.getMapView().isOutsideMaxOnlineSelectionZoom()) {
                        mSurface.getMapView().zoom(true);
                    }
                }

                // Resetting the factor to 1 makes the next pinch start from the newly zoomed map
                // instead of compounding the old factor.
                mSurface.setScaleFactor(1.0F);
                mSurface.getMapView().requestDraw();
            }

            super.onScaleEnd(detector);
        }
    }
}
