/*
 * Eases a displayed value towards a target over a fixed number of equal steps, one per
 * getShownValue() call. setValue() sets the target and step size; getShownValue() moves the shown
 * value and snaps it to the target once no steps remain, while isInvalidated() reports pending
 * steps. In degree mode the target is shifted by 360 when that makes the turn shorter.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

public class VRDialValueAnimator {

    /**
     * Steps per animation; the distance is split evenly across them.
     */
    private int mAnimationSteps = 10;

    private float mValue = 0f;
    /**
     * NaN until a value has been shown, which tells setValue() that there is nothing to animate
     * from yet.
     */
    private float mShownValue = Float.NaN;
    private float mAnimationStartingValue = Float.NaN;
    private int mStepsLeft = 0;
    private float mStepValue = Float.NaN;
    private boolean mHandlesDegrees = false;

    public VRDialValueAnimator() {
    }

    public void setValue(float value, boolean animate) {

        if (!animate) {
            mShownValue = value;
            mValue = value;
            mStepsLeft = 0;
            return;
        }

        // Nothing shown yet, so only the target is stored; the next getShownValue() snaps straight
        // to it.
        if (Float.isNaN(mShownValue)) {
            mValue = value;
            return;
        }

        float currentValue = mShownValue;

        // In degree mode the shown value is normalised first. For example, going from 350 to 10: the target
        // becomes 370, which is 20 away rather than 340. The shown value may then leave [0, 360).
        if (mHandlesDegrees) {
            currentValue = angleTo0_360(currentValue);
        }

        // degrees
        if (mHandlesDegrees) {
            if (
                    Math.abs(value - currentValue) >
                            Math.abs((value + 360) - currentValue)
                    ) {
                value = value + 360;
            } else if (
                    Math.abs(value - currentValue) >
                            Math.abs((value - 360) - currentValue)
                    ) {
                value = value - 360;
            }
        }

        // Step size is the distance over the step count; e.g. from 30 to 80 gives 5 per call,
        // reaching 80 after 10 calls.
        float valueDiff = Math.abs(currentValue - value);

        mAnimationStartingValue = currentValue;
        mStepsLeft = mAnimationSteps;
        // getShownValue() takes the step direction from mValue compared with this starting value.
        mStepValue = valueDiff / mStepsLeft;
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * Advances the animation by one step and returns the value to show.
     * {@link #isInvalidated()} returns `true` while animation steps are left.
     */
    public float getShownValue() {

        if (
                !Float.isNaN(mShownValue)
                        && mStepsLeft > 0
                        && !Float.isNaN(mStepValue)
                        && !Float.isNaN(mAnimationStartingValue)
                ) {
            if (mValue > mAnimationStartingValue) {
                mShownValue += mStepValue;
            } else {
                mShownValue -= mStepValue;
            }
            mStepsLeft--;
        } else {
            // When no steps remain the shown value is set to the target exactly, removing any
            // float error left from the repeated additions.
            mShownValue = mValue;
        }

        return mShownValue;
    }

    public boolean isInvalidated() {
        return (mStepsLeft > 0);
    }

    public void setHandlesDegrees(boolean handlesDegrees) {
        mHandlesDegrees = handlesDegrees;
    }

    /**
     * Wraps an angle into [0, 360) by whole turns, e.g. -30 becomes 330 and 725 becomes 5.
     */
    private float angleTo0_360(float angle) {
        float result = angle;
        while (result < 0) {
            result += 360;
        }
        while (result >= 360) {
            result -= 360;
        }
        return result;
    }


}
