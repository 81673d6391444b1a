/*
 * Reaches the scale gesture detector only through reflection, so that if it cannot be loaded the
 * methods return neutral values instead of failing. The constructor first checks that the platform
 * class exists. It then looks up three methods and the constructor of the implementation class and
 * creates one, passing itself as the detector that listeners will receive. Callers then feed touch
 * events through onTouchEvent and read the scale factor and progress. Each call invokes the stored
 * Method and falls back to a default when lookup failed or the call throws.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.view.MotionEvent;

import com.normetia.util.VRDebug;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class VRScaleGestureDetectorWrapper {
    
    public interface SimpleOnScaleGestureListener {

        boolean onScale(VRScaleGestureDetectorWrapper detector);

        void onScaleEnd(VRScaleGestureDetectorWrapper detector);

        boolean onScaleBegin(VRScaleGestureDetectorWrapper detector);

    }

    private Object mRealScaleGestureDetector;
    
    private Method mMethod_getScaleFactor;
    private Method mMethod_isInProgress;
    private Method mMethod_onTouchEvent;
    
    public VRScaleGestureDetectorWrapper(Context context,
            SimpleOnScaleGestureListener simpleOnScaleGestureListener) {
        // An early return here leaves every field null, so all three methods return their
        // defaults.
        try {
            @SuppressWarnings("unused")
            Class<?> classAvailable = Class.forName("android.view.ScaleGestureDetector");
        } catch (Exception e) {
            VRDebug.logDebug(18, "*** WARNING *** No scaling available for graphs. Exception: " + e.toString());
            return;
        }
        try {
            Class<?> classRealScaleGestureDetector = Class.forName(VRScaleGestureDetectorImpl.class.getName());
            mMethod_getScaleFactor = classRealScaleGestureDetector.getMethod("getScaleFactor");
            mMethod_isInProgress = classRealScaleGestureDetector.getMethod("isInProgress");
            mMethod_onTouchEvent = classRealScaleGestureDetector.getMethod("onTouchEvent", MotionEvent.class);
            // getConstructor needs exact parameter types. getClass() is the runtime class, which
            // must equal the type declared by the implementation's constructor.
            Constructor<?> constructor = classRealScaleGestureDetector.getConstructor(Context.class, getClass(), SimpleOnScaleGestureListener.class);
            mRealScaleGestureDetector = constructor.newInstance(context, this, simpleOnScaleGestureListener);
        } catch (Exception e) {
            VRDebug.logDebug(18, "*** WARNING *** No scaling available for graphs. Exception: " + e.toString());
        }
    }
    
    /**
     * Returns 1.0, meaning no scaling, when reflection is unavailable or the call fails. The boxed
     * Float result is widened to double.
     */
    public double getScaleFactor() {
        double scaleFactor = 1.0;
        if (mMethod_getScaleFactor != null) {
            try {
                scaleFactor = (Float)mMethod_getScaleFactor.invoke(mRealScaleGestureDetector);
            } catch (Exception e) {
                VRDebug.logDebug(18, "Error scaling: " + e.toString());
            }
        }
        return scaleFactor;
    }
    
    /**
     * Returns false when reflection is unavailable or the call fails.
     */
    public boolean isInProgress() {
        boolean isInProgress = false;
        if (mMethod_getScaleFactor != null) {
            try {
                isInProgress = (Boolean)mMethod_isInProgress.invoke(mRealScaleGestureDetector);
            } catch (Exception e) {
                VRDebug.logDebug(18, "Error scaling: " + e.toString());
            }
        }
        return isInProgress;
    }
    
    /**
     * Returns false when reflection is unavailable or the call fails, so the caller treats the
     * event as unhandled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (mMethod_onTouchEvent != null) {
            try {
                handled = (Boolean)mMethod_onTouchEvent.invoke(mRealScaleGestureDetector, event);
            } catch (Exception e) {
                VRDebug.logDebug(18, "Error scaling: " + e.toString());
            }
        }
        return handled;
    }

}
