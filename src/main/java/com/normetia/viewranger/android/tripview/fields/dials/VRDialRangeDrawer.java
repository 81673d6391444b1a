/*
 * Fills colored bands just inside a dial circle, one per RadialRange. draw() builds an inner
 * circle smaller by the band width, then for each range traces its outline: inner start point,
 * outer start point, the outer arc over the sweep, the inner end point, then the inner arc back.
 * Bands are painted in list order, so later ones cover earlier ones where they overlap.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.normetia.viewranger.android.VRCircle;

import java.util.List;

public class VRDialRangeDrawer {
    private VRCircle mOuterEdge = new VRCircle();
    private int mRangesWidth = 0;
    private int mBorderWidth = 0;

    /**
     * Null means draw() paints nothing. The list is kept as passed in.
     */
    private List<RadialRange> mRanges = null;

    private Path mPath = new Path();
    private Paint mPaint = new Paint();

    private VRCircle mInnerEdge = new VRCircle();
    private PointF pOuterLeft = new PointF();
    private PointF pInnerLeft = new PointF();
    private PointF pInnerRight = new PointF();

    public void setOuterEdge(VRCircle outerEdge) { mOuterEdge = outerEdge; }
    public void setRanges(List<RadialRange> ranges) { mRanges = ranges; }
    public void setRangesWidth(int rangesWidth) { mRangesWidth = rangesWidth; }
    public void setBorderWidth(int mBorderWidth) { this.mBorderWidth = mBorderWidth; }

    public void draw(Canvas canvas){
        if (mRanges != null) {

            mPaint.setAntiAlias(true);
            mPaint.setDither(true);

            // prepare inner edge
            mInnerEdge.set(mOuterEdge.centerX(), mOuterEdge.centerY(), (int) (mOuterEdge.radius() - mRangesWidth));

            for (RadialRange one : mRanges) {
                // prepare outer left point
                mOuterEdge.pointOnCircle(pOuterLeft, one.mAngleStart);

                // prepare inner left point
                mInnerEdge.pointOnCircle(pInnerLeft, one.mAngleStart);

                // prepare inner right point
                mInnerEdge.pointOnCircle(pInnerRight, one.mAngleStart + one.mAngleSweep);

                mPath.rewind();
                mPath.moveTo(pInnerLeft.x, pInnerLeft.y);
                mPath.lineTo(pOuterLeft.x, pOuterLeft.y);

                // The outer arc starts at the outer start point, so the path joins it without a
                // gap, and it covers the range's sweep in degrees.
                mPath.arcTo(mOuterEdge.getRectF(), one.mAngleStart, one.mAngleSweep);
                mPath.lineTo(pInnerRight.x, pInnerRight.y);

                // A negative sweep runs the inner arc back from the end angle to the start angle.
                mPath.arcTo(mInnerEdge.getRectF(), one.mAngleStart + one.mAngleSweep, -one.mAngleSweep);
                mPath.lineTo(pOuterLeft.x, pOuterLeft.y);

                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setColor(one.mColor);
                canvas.drawPath(mPath, mPaint);
            }
        }
    }

    /**
     * Holds one band: start angle and sweep in degrees as passed to Path.arcTo, and an ARGB color.
     */
    public static class RadialRange {
        private float mAngleStart = 0;
        private float mAngleSweep = 0;
        private int mColor = 0;

        public RadialRange(){}
        public RadialRange(float angleStart, float angleSweep, int color){
            setAngleStart(angleStart);
            setAngleSweep(angleSweep);
            setColor(color);
        }

        public float getAngleStart() { return mAngleStart; }
        public void setAngleStart(float angleStart) { mAngleStart = angleStart; }
        public float getAngleSweep() { return mAngleSweep; }
        public void setAngleSweep(float angleSweep) { mAngleSweep = angleSweep; }
        public int getColor() { return mColor; }
        public void setColor(int color) { mColor = color; }
    }
}
