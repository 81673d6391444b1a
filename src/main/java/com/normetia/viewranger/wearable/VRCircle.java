/*
 * Circle stored as its bounding RectF, with helpers to set, copy, inset and read it and to find
 * points on its edge.
 */
package com.normetia.viewranger.wearable;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class VRCircle {
    private RectF mRectF = new RectF();
    private Rect mRect = null;

    public void set(float centerX, float centerY, float radius) {
        mRectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    public void set(VRCircle other) {
        if (other == null) {
            return;
        }
        mRectF.set(other.mRectF);
    }

    /**
     * With a null source, the current rectangle is inset in place. A positive inset shrinks the
     * radius by that amount.
     */
    public void setAndInset(VRCircle other, float inset) {
        if (other != null) {
            mRectF.set(other.mRectF);
        }
        mRectF.inset(inset, inset);
    }

    /**
     * Reuses one Rect and truncates each edge to int, so every caller shares and overwrites the
     * same instance.
     */
    public Rect getRect() {
        if (mRect == null) {
            mRect = new Rect();
        }
        mRect.set((int) mRectF.left, (int) mRectF.top, (int) mRectF.right, (int) mRectF.bottom);
        return mRect;
    }

    public RectF getRectF() {
        return mRectF;
    }

    /**
     * Taken from the width; a rectangle set by these methods is square.
     */
    public float radius() {
        return mRectF.width() / 2f;
    }

    /**
     * Angles are in degrees from the positive x axis, and with screen y pointing down, positive
     * angles go clockwise. Example: a center of (100, 100), a radius of 50 and 90 degrees give
     * (100, 150), directly below the center.
     */
    public void pointOnCircle(PointF in, float angleInDegrees) {
        if (in != null) {
            double angle = Math.toRadians(angleInDegrees);
            float radius = radius();
            in.x = (float) (radius * Math.cos(angle));
            in.y = (float) (radius * Math.sin(angle));
            in.x += mRectF.left + radius;
            in.y += mRectF.top + radius;
        }
    }

    public float centerX() {
        return mRectF.centerX();
    }

    public float centerY() {
        return mRectF.centerY();
    }

    public int centerXint() {
        return (int) mRectF.centerX();
    }

    public int centerYint() {
        return (int) mRectF.centerY();
    }
}
