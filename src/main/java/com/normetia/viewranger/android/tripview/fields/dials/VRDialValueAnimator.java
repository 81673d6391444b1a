/*
 * Eases a displayed value toward a target over a fixed number of frames. setValue records the
 * target and, when animating, a per-step amount; each getShownValue call advances one step, so the
 * pace follows the draw rate, not elapsed time. In degree mode the target may be shifted by 360 so
 * the animation takes the shorter way round.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

public class VRDialValueAnimator {
    /**
     * Number of getShownValue calls an animation takes. Ten steps from 0 to 90 move 9 per call.
     */
    private int mAnimationSteps = 10;

    private float mValue = 0;
    /**
     * NaN until first read, meaning there is nothing yet to animate from.
     */
    private float mShownValue = Float.NaN;

    private float mAnimationStartingValue = Float.NaN;

    private int mStepsLeft = 0;
    private float mStepValue = Float.NaN;

    private boolean mHandlesDegrees = false;

    public void setValue(float value, boolean animate){
        if (animate == false){
            // no animation
            mShownValue = value;
            mValue = value;
            mStepsLeft = 0;
        } else {


            // Nothing shown yet, so the target is just stored and the next read shows it directly.
            if (Float.isNaN(mShownValue)){
                mValue = value;
            } else {
                // Example: shown 350, target 10. |10 - 350| = 340 exceeds |370 - 350| = 20, so the
                // target becomes 370, the difference is 20 and each step is 2.
                float start = angleTo0_360(mShownValue);

                if (mHandlesDegrees){
                    // pick the shortest route from the shown value
                    if (Math.abs(value - start) > Math.abs(value + 360 - start)){
                        value = value + 360;
                    }
                    else if (Math.abs(value - start) > Math.abs(value - 360 - start)){
                        value = value - 360;
                    }
                }

                // Only the size of each step is kept; getShownValue picks the direction.
                float diff = Math.abs(start - value);
                mAnimationStartingValue = start;
                mStepsLeft = mAnimationSteps;
                mStepValue = diff / mStepsLeft;
                // The stored target may lie outside 0..360 after the shift, and getValue returns
                // it as shifted.
                mValue = value;
            }
        }
    }

    public float getValue() {
        return mValue;
    }

    public void setAnimationSteps(int stepsCount) {
        mAnimationSteps = stepsCount;
    }

    public float getShownValue() {
        // first draw or nothing left to animate: show the target value
        if (Float.isNaN(mShownValue) || mStepsLeft <= 0 || Float.isNaN(mStepValue) || Float.isNaN(mAnimationStartingValue)){
            mShownValue = mValue;
        } else {
            // is increasing?
            boolean isInc = mValue > mAnimationStartingValue ? true : false;

            // next step
            if (isInc){
                mShownValue += mStepValue;
            }
            else {
                mShownValue -= mStepValue;
            }
            // When this reaches zero, the next call snaps to the target.
            mStepsLeft--;
        }

        return mShownValue;
    }

    public boolean isInvalidated(){
        return mStepsLeft > 0;
    }

    public void setHandlesDegrees(boolean handlesDegrees){mHandlesDegrees = handlesDegrees;}

    /**
     * Brings the angle into [0, 360) by adding or subtracting whole turns, e.g. -30 becomes 330.
     */
    private float angleTo0_360(float angle){
        while (angle < 0){
            angle += 360;
        }
        while (angle >= 360){
            angle -= 360;
        }
        return angle;
    }
}
