/*
 * Paints coloured bands just inside a dial's outer circle, one per radial range, each covering
 * that range's angular span. Ranges and geometry are set first; draw() then derives the inner
 * circle from the outer radius minus the band width and fills each band as a closed ring segment.
 * Angles use the degree convention of Path.arcTo, where 0 is 3 o'clock and positive sweeps run
 * clockwise.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.normetia.viewranger.android.VRCircle;

import java.util.List;

public class VRDialRangeDrawer {
    
    private VRCircle mOuterEdge = new VRCircle();
    private int mRangesWidth = 0;
    private List<RadialRange> mRanges = null;
    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    private VRCircle mInnerEdge = new VRCircle();
    private PointF pOuterLeft = new PointF();
    private PointF pInnerLeft = new PointF();
    private PointF pInnerRight = new PointF();
    
    public void setOuterEdge(VRCircle outerEdge) {
        mOuterEdge = outerEdge;
    }
    
    public void setRanges(List<RadialRange> ranges) {
        mRanges = ranges;
    }
    
    public void setRangesWidth(int rangesWidth) {
        mRangesWidth = rangesWidth;
    }
    
    public void setBorderWidth(int width) {
        
    }
    
    public void draw(Canvas canvas) {
        
        // Without ranges nothing is drawn.
        if (mRanges == null)
            return;
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // The inner circle shares the outer centre, and its radius is the outer radius less the
        // band width, truncated to int; e.g. outer radius 100.7 with width 12 gives 88.
        mInnerEdge.set(
                mOuterEdge.centerX(),
                mOuterEdge.centerY(),
                (int) (mOuterEdge.radius() - mRangesWidth)
        );
        
        for (RadialRange range : mRanges) {
            
            // Corner points of the band: the start on both circles, and the end on the inner
            // circle; the outer end comes from the outer arc itself.
            mOuterEdge.pointOnCircle(pOuterLeft, range.mAngleStart);
            mInnerEdge.pointOnCircle(pInnerLeft, range.mAngleStart);
            mInnerEdge.pointOnCircle(pInnerRight, range.mAngleStart + range.mAngleSweep);
            
            mPath.rewind();
            mPath.moveTo(pInnerLeft.x, pInnerLeft.y);
            mPath.lineTo(pOuterLeft.x, pOuterLeft.y);
            // Outer arc forward from start over the sweep, then across to the inner end and back
            // along the inner arc with a negative sweep, so the outline encloses the ring segment.
            mPath.arcTo(mOuterEdge.getRectF(), range.mAngleStart, range.mAngleSweep);
            mPath.lineTo(pInnerRight.x, pInnerRight.y);
            mPath.arcTo(mInnerEdge.getRectF(), range.mAngleStart + range.mAngleSweep, -range.mAngleSweep);
            mPath.lineTo(pOuterLeft.x, pOuterLeft.y);
            
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(range.mColor);
            canvas.drawPath(mPath, mPaint);
        }
    }
    
    public static class RadialRange {
        private float mAngleStart = 0;
        private float mAngleSweep = 0;
        private int mColor = 0;
        
        public RadialRange() {
        }
        
        public RadialRange(float angleStart, float angleSweep, int color) {
            setAngleStart(angleStart);
            setAngleSweep(angleSweep);
            setColor(color);
        }
        
        public void setAngleStart(float angleStart) {
            mAngleStart = angleStart;
        }
        
        public void setAngleSweep(float angleSweep) {
            mAngleSweep = angleSweep;
        }
        
        public void setColor(int color) {
            mColor = color;
        }
        
    }
}
