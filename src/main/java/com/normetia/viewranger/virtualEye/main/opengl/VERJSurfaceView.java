package com.normetia.viewranger.virtualEye.main.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.normetia.viewranger.virtualEye.main.VECameraView;

import org.rajawali3d.view.SurfaceView;

/**
 * Adds handling of pinch and zoom events to the OpenGL surface view.
 * - changing the camera zoom ratio instead of scaling.
 *
 */
public class VERJSurfaceView extends SurfaceView {

    /**
     * mScaleFactor is the ratio the camera actually applied and is what getScaleFactor returns.
     * mScaleFactorRaw is our own requested value, and pinches accumulate on it.
     */
    private double mScaleFactor = 1;
    private double mScaleFactorRaw = 1;
    private ScaleGestureDetector mScaleDetector;

    private VECameraView mCameraView;

    public VERJSurfaceView(Context context, AttributeSet attr){
        super(context, attr);
    }

    public void init(VECameraView cameraView, Context context){
        mCameraView = cameraView;

        // init must be called before the first touch event, since onTouchEvent uses the detector.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public double getScaleFactor() {
        return mScaleFactor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScaleDetector.onTouchEvent(ev);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            double requestedFactor = mScaleFactorRaw * detector.getScaleFactor();

            if(mCameraView == null){
                return true;
            }
            double maxRatio = mCameraView.getMaxZoomRatio();
            // Maximum zoom ratio not ready or not applicable
            if(Double.isNaN(maxRatio)){
                return true;
            }
            // Clamped to [1, max], so the view never zooms out past the unzoomed image. For
            // example, raw 1.5 times a pinch of 1.2 requests 1.8.
            requestedFactor = Math.max(1, Math.min(requestedFactor, maxRatio));


            //------------------------------------------------------------------------------------------
            // Do not do maths on values returned from setZoomRatio.
            // We do our own maths on our copy instead and only update our copy when the zoom was applied.

            double newZoomRatio = mCameraView.setZoomRatio(requestedFactor);
            // Both values stay unchanged when the zoom was not applied.
            if (!Double.isNaN(newZoomRatio)) {
                mScaleFactor = newZoomRatio;
                mScaleFactorRaw = requestedFactor;
            }
            return true;
        }
    }
}
