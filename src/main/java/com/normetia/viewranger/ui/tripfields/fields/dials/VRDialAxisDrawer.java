/*
 * Draws a dial axis: an arc along a circle, radial tick marks hanging inward from it, and optional
 * labels outside and inside the arc. Callers set colours, text sizes, axis width, circle, angles
 * and a list of AxisMark. setTextSizes, setAxisWidth and setMarks each re-measure every mark's
 * labels and store the sizes and centring offsets in the mark, where draw later reads them. draw
 * paints the marks first, then the axis over their outer ends, then the outer and inner labels.
 * getTextMaxSizeInner and getTextMaxSizeOuter expose the largest label space for layout.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextPaint;

import com.normetia.viewranger.android.VRCircle;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.Collections;
import java.util.List;

public class VRDialAxisDrawer {

    /**
     * One tick on the dial plus its labels; the measuring and drawing code reads its private
     * fields directly.
     */
    public static class AxisMark implements Comparable<AxisMark> {
        private int width = 0; //width of the mark = extent along oval
        private int height = 0; // height of the mark = height from outer oval to inside of the circle
        private float angle = 0.f; // location of the mark around the oval

        private String outerText = null;        //on the marks side
        private String innerText = null;        //on the inner side

        /**
         * When set and it applies at this mark's angle, its colour replaces both the default and
         * the override colour for the tick.
         */
        private VRRadialColorFilter mMarkColorFiter = null;
        private VRRadialColorFilter mTextColorFilter = null;

        /**
         * Filled by recalculateMaxTextSizes with the label extent plus padding; this pushes the
         * label centre away from the axis.
         */
        private int mMaxSizeInner = 0; // space taken by the inner text
        private int mMaxSizeOuter = 0;

        /**
         * Pixel shifts that put the label's vertical centre on the computed point instead of its
         * baseline.
         */
        private int mDrawInnerOffsetX = 0;
        private int mDrawInnerOffsetY = 0;
        private int mDrawOuterOffsetX = 0;
        private int mDrawOuterOffsetY = 0;

        /**
         * 0 means no override, so a fully transparent colour cannot be used as one.
         */
        private int mOverrideColor = 0;

        public AxisMark(int width, int height, float angle) {
            this.width = width;
            this.height = height;
            this.angle = angle;
        }

        public void setOverrideColor(int color) {
            mOverrideColor = color;
        }

        @Override
        public int compareTo(AxisMark another) {
            if (another == null) {
                return 1;
            }
            if (height < another.height) {
                return -1;
            } else if (height > another.height) {
                return 1;
            }
            return 0;
        }

        public void setOuterText(String outerText) {
            // A null leaves any earlier text in place. Changed text is only measured on the next
            // setTextSizes, setAxisWidth or setMarks call.
            if (outerText == null) {
                return;
            }
            this.outerText = outerText;
        }

        public void setInnerText(String innerText) {
            // Same rule as setOuterText.
            if (innerText == null) {
                return;
            }
            this.innerText = innerText;
        }

        public VRRadialColorFilter getMarkColorFiter() {
            return mMarkColorFiter;
        }

        public void setMarkColorFiter(VRRadialColorFilter markColorFiter) {
            this.mMarkColorFiter = markColorFiter;
        }

        public VRRadialColorFilter getTextColorFilter() {
            return mTextColorFilter;
        }

        public void setTextColorFilter(VRRadialColorFilter textColorFilter) {
            this.mTextColorFilter = textColorFilter;
        }
    }

    private int mAxisColor = Color.WHITE;
    private int mMarksColor = Color.WHITE;
    private int mTextColor = Color.WHITE;

    float mFontSizeInner = 0;
    float mFontSizeOuter = 0;

    private int mAxisWidth = 0;
    /**
     * setOval replaces this with the caller's own circle, so changes the caller makes to it show
     * at the next draw.
     */
    private VRCircle mAxisOval = new VRCircle();
    /**
     * Degrees as Canvas arcs use them: 0 is at three o'clock and positive sweeps run clockwise.
     */
    private float mAxisAngleStart = 0;
    private float mAxisAngleSweep = 0;


    private List<AxisMark> mMarks = null;

    private TextPaint mTextPaint = null; //for text only
    private Paint mPaint = null; //for anything else
    private Path mPath = new Path();
    /**
     * Scratch circles, reset for each mark so drawing allocates no circle per mark.
     */
    private VRCircle mMarksInnerOval = new VRCircle();
    private VRCircle mTextsCircle = new VRCircle();

    private int mTextMaxSizeInner = 0;
    private int mTextMaxSizeOuter = 0;
    private Rect mTextMeasureRect = new Rect();
    private Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();

    public VRDialAxisDrawer() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
    }

    public void setColors(int axisColor, int marksColor, int textsColor) {
        mAxisColor = axisColor;
        mMarksColor = marksColor;
        mTextColor = textsColor;
    }
    public void setTextSizes(float outerSize, float innerSize) {
        mFontSizeOuter = outerSize;
        mFontSizeInner = innerSize;
        recalculateMaxTextSizes();
    }

    public void setAxisWidth(int axisWidth) {
        mAxisWidth = axisWidth;
        recalculateMaxTextSizes();
    }

    public void setOval(VRCircle oval) {
        mAxisOval = oval;
    }

    public void setAngles(float angleStart, float angleSweep) {
        mAxisAngleStart = angleStart;
        mAxisAngleSweep = angleSweep;
    }

    public void setMarks(List<AxisMark> marks) {
        if (marks != null) {
            // Sorting happens in place, so the caller's list is reordered; shorter marks are drawn
            // first and taller ones over them.
            Collections.sort(marks); //ordered by mark height
        }
        mMarks = marks;
        recalculateMaxTextSizes();
    }

    public void draw(Canvas c) {
        // The first draw creates the shared paint and also swaps in a fresh TextPaint. The
        // measurements already live in the marks, and the text methods set size, style, alignment
        // and colour again before drawing.
        if (mPaint == null) {
            mPaint = new Paint();
            mTextPaint = new TextPaint();
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);

        drawMarks(c);
        // The axis is painted after the marks so its stroke covers their outer ends.
        drawAxis(c);
        drawTextsOuter(c);
        drawTextsInner(c);
    }

    private void drawMarks(Canvas c) {
        if (mMarks == null || mMarks.isEmpty()) {
            return;
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        PointF outerPos = new PointF();
        PointF innerPos = new PointF();

        for (AxisMark mark : mMarks) {
            // Colour order: a matching filter beats the mark's override, which beats the default
            // mark colour.
            int markColor = mark.mOverrideColor == 0?mMarksColor:mark.mOverrideColor;
            VRRadialColorFilter filter = mark.getMarkColorFiter();
            if (filter != null && filter.applies(mark.angle)) {
                markColor = filter.getColor();
            }
            mPaint.setColor(markColor);

            mPaint.setStrokeWidth(mark.width);
            // Each tick runs from the axis circle inward by its height. For example, radius 100
            // and height 10 give a line from 100 to 90 px from the centre along the mark's angle.
            mMarksInnerOval.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() - mark.height);
            mAxisOval.pointOnCircle(outerPos, mark.angle);
            mMarksInnerOval.pointOnCircle(innerPos, mark.angle);
            c.drawLine(outerPos.x, outerPos.y, innerPos.x, innerPos.y, mPaint);
        }
    }

    private void drawTextsOuter(Canvas c) {
        if (mMarks == null || mMarks.isEmpty()) {
            return;
        }
        // At font sizes under 3 px, no outer label is drawn.
        if (mFontSizeOuter < 3.f) {
            return; //too small, nothing to draw
        }

        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mFontSizeOuter);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        PointF pos = new PointF();
        for (AxisMark markData : mMarks) {
            int sutableTextColor = markData.mOverrideColor == 0?mTextColor:markData.mOverrideColor;
            VRRadialColorFilter filter = markData.getTextColorFilter();
            if (filter != null && filter.applies(markData.angle)) {
                sutableTextColor = filter.getColor();
            }
            mTextPaint.setColor(sutableTextColor);

            String text = markData.outerText;
            if (text == null || text.length() == 0) {
                continue;
            }
            // The label centre sits half the axis stroke plus half the label space outside the
            // circle. For example, radius 100, axis width 4 and space 30 give 100 + 2 + 15 = 117.
            float textPaddingFromAxis = (mAxisWidth / 2) + (markData.mMaxSizeOuter / 2.0f);
            int xx = markData.mDrawOuterOffsetX;
            int yy = markData.mDrawOuterOffsetY;
            mTextsCircle.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() + textPaddingFromAxis);
            mTextsCircle.pointOnCircle(pos, markData.angle);
            c.drawText(text, pos.x + xx, pos.y + yy, mTextPaint);
        }
    }

    private void drawTextsInner(Canvas c) {
        if (mMarks == null || mMarks.isEmpty()) {
            return;
        }
        if (mFontSizeInner < 3.f) {
            return; //too small, nothing to draw
        }

        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mFontSizeInner);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);


        PointF pos = new PointF();

        // Every inner label clears the tallest tick, so none overlaps a mark.
        int maxOuterDistance = 0;
        for (AxisMark markData : mMarks) {
            maxOuterDistance = Math.max(maxOuterDistance, markData.height);
        }

        for (AxisMark markData : mMarks) {
            int sutableTextColor = markData.mOverrideColor == 0?mTextColor:markData.mOverrideColor;
            VRRadialColorFilter filter = markData.getTextColorFilter();
            if (filter != null && filter.applies(markData.angle)) {
                sutableTextColor = filter.getColor();
            }

            mTextPaint.setColor(sutableTextColor);

            String text = markData.innerText;
            if (text == null || text.length() == 0) {
                continue;
            }
            // Example: radius 100, tallest tick 12 and space 31 give 100 - 1 - 12 - 15 = 72 px,
            // with the space halved in integer arithmetic.
            float textPaddingFromAxis = -1/*itself*/ /*border*/ - maxOuterDistance - (markData.mMaxSizeInner / 2);
            int xx = markData.mDrawInnerOffsetX;
            int yy = markData.mDrawInnerOffsetY;
            mTextsCircle.set(mAxisOval.centerX(), mAxisOval.centerY(), mAxisOval.radius() + textPaddingFromAxis);
            mTextsCircle.pointOnCircle(pos, markData.angle);
            c.drawText(text, pos.x + xx, pos.y + yy, mTextPaint);
        }
    }

    public int getTextMaxSizeInner() {
        return mTextMaxSizeInner;
    }

    public int getTextMaxSizeOuter() {
        return mTextMaxSizeOuter;
    }

    private void recalculateMaxTextSizes() {
        // Both maxima are reset first, so an empty or null list reports 0 for layout.
        mTextMaxSizeInner = 0;
        mTextMaxSizeOuter = 0;
        if (mMarks == null || mMarks.isEmpty()) {
            return;
        }

        Rect textSize = mTextMeasureRect;

        //Measure inner texts
        {
            mTextPaint.setTextSize(mFontSizeInner);
            mTextPaint.getFontMetrics(mFontMetrics);
            // The line height from the font metrics sets a lower bound, so short labels such as
            // one digit still reserve a full line of space.
            final int lineHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
            final int minExtraPadding = (mAxisWidth + 1) + ScreenUtils.dp(6); //itself+border+4+2

            for (AxisMark mark : mMarks) {
                if (mark.innerText == null) {
                    continue;
                }
                mTextPaint.getTextBounds(mark.innerText, 0, mark.innerText.length(), textSize);
                mark.mMaxSizeInner = Math.max(textSize.width(), lineHeight);

                mark.mMaxSizeInner += minExtraPadding;
                mTextMaxSizeInner = Math.max(mTextMaxSizeInner, mark.mMaxSizeInner);

                // The x shift is the text bound's left side. The y shift moves the baseline down
                // by half of ascent plus descent, e.g. ascent -20 and descent 5 give 7 after
                // truncation, so the text's middle lands on the point.
                mark.mDrawInnerOffsetX = textSize.left;
                mark.mDrawInnerOffsetY = -(int) ((mTextPaint.descent() + mTextPaint.ascent()) / 2);
            }
        }

        //Measure outer texts
        {
            // Same measuring for the outer labels, at the outer font size.
            mTextPaint.setTextSize(mFontSizeOuter);
            mTextPaint.getFontMetrics(mFontMetrics);
            final int lineHeight = (int) (mFontMetrics.descent - mFontMetrics.ascent + mFontMetrics.leading);
            final int minExtraPadding = (mAxisWidth + 1) + ScreenUtils.dp(6); //itself+border+4+2

            for (AxisMark mark : mMarks) {
                if (mark.outerText == null) {
                    continue;
                }
                mTextPaint.getTextBounds(mark.outerText, 0, mark.outerText.length(), textSize);
                mark.mMaxSizeOuter = Math.max(textSize.width(), lineHeight);

                mark.mMaxSizeOuter += minExtraPadding;
                mTextMaxSizeOuter = Math.max(mTextMaxSizeOuter, mark.mMaxSizeOuter);

                mark.mDrawOuterOffsetX = textSize.left;
                mark.mDrawOuterOffsetY = -(int) ((mTextPaint.descent() + mTextPaint.ascent()) / 2);
            }
        }
    }

    private void drawAxis(Canvas c) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mAxisWidth);
        mPaint.setColor(mAxisColor);
        mPath.rewind();
        // The arc follows the circle's bounding box. Its stroke straddles the circle, so half the
        // axis width lies outside it, which the outer label padding allows for.
        mPath.addArc(mAxisOval.getRectF(), mAxisAngleStart, mAxisAngleSweep);
        c.drawPath(mPath, mPaint);
    }
}
