/*
 * Adapts the platform ScaleGestureDetector to the wrapper's listener interface. Each platform
 * callback (begin, scale and end) is forwarded to the wrapper listener, with the wrapper passed in
 * place of the platform detector. The wrapper builds this class by reflection, so its
 * constructor's parameter types must stay Context, the wrapper class and the wrapper listener.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.view.ScaleGestureDetector;

public class VRScaleGestureDetectorImpl extends ScaleGestureDetector {

    public VRScaleGestureDetectorImpl(Context context,
            final VRScaleGestureDetectorWrapper fakeScaleGestureDetector,
            final VRScaleGestureDetectorWrapper.SimpleOnScaleGestureListener fakeListener) {
        super(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                return fakeListener.onScale(fakeScaleGestureDetector);
            }
            public void onScaleEnd(ScaleGestureDetector detector) {
                fakeListener.onScaleEnd(fakeScaleGestureDetector);
            }
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return fakeListener.onScaleBegin(fakeScaleGestureDetector);
            }
        });
    }

}
