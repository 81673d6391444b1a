/*
 * Holds an angle range in degrees, a color and an on/off flag, and tells whether a given angle
 * falls inside that range while the filter is active.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

public class VRRadialColorFilter {
    private float mDegreesFrom = 0;
    private float mDegreesTo = 0;
    private int mColor = 0;
    private boolean mActive = false;

    public float getDegreesFrom() {
        return mDegreesFrom;
    }

    public float getDegreesTo() {
        return mDegreesTo;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setDegreesFromTo(float degreesFrom, float degreesTo) {
        mDegreesFrom = degreesFrom;
        mDegreesTo = degreesTo;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Both bounds are inclusive and compared directly, so the range only matches when from is not
     * above to; e.g. from 10, to 40 matches 10, 25 and 40 but not 41.
     */
    public boolean applies(float angle) {
        return mActive && mDegreesFrom <= angle && angle <= mDegreesTo;
    }
}
