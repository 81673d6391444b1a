/*
 * Draws a filled rounded box with a triangular pointer on one side, sized to the drawable's
 * bounds. onBoundsChange records the width and height. draw uses the direction code to choose
 * which edge gives up mPointerHeight to the pointer, paints the box, then rebuilds the pointer
 * path for that side and fills it with the same paint. The alignment code sets where along the
 * edge the pointer starts. The constructor sets defaults of zero corner radius and a 36 by 24 dp
 * pointer, which the setters can change before the next draw.
 */
package com.normetia.viewranger.ui.tips.MapOptionsTooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * A drawable made for one tooltip: colour, anchor inset and the pointer codes are fixed when it is
 * built, and geometry follows setBounds.
 */
public class TooltipDrawable extends Drawable {

    // attributes
    private int mColor;
    private float mCornerRad;
    /**
     * Alignment code 0 is left, 1 is centre and 2 is right; the setter also accepts 3, which
     * matches no case, so the start position stays 0.
     */
    private int mPointerAlignment;
    /**
     * Direction code 10 is up and 11 is down; any other value, including the default 0 left by an
     * out-of-range constructor argument, draws a side pointer.
     */
    private int mPointerDirection;
    private int mPointerWidth;
    private int mPointerHeight;
    private int mBoxWidth;
    private int mBoxHeight;
    /**
     * Width taken from the bounds argument in onBoundsChange; used for up and side pointers, while
     * down pointers use mBoxWidth.
     */
    private int mArrowReferenceWidth;
    /**
     * Inset from the right edge that right-aligned up and down pointers keep in addition to the
     * corner radius.
     */
    private int pointeranchorPosition;

    /**
     * Not changed in this class, so getPadding always copies zero insets.
     */
    private Rect mBoxPadding = new Rect();

    // other
    private Path mPointer;
    private RectF mBoxRect;
    private Paint mPaint;
    private Paint mDummyPaint;

    public TooltipDrawable(final int alignment, final int direction, int pointeranchorPosition,int color) {
        this.pointeranchorPosition = pointeranchorPosition;
        setPointerAlignment(alignment);
        setPointerDirection(direction);
        this.mColor=color;
        initBubble();
    }

    private void initBubble() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor); // fixme: get bg color
        setCornerRadius(0f);
        setPointerWidth(ScreenUtils.dp(36));
        setPointerHeight(ScreenUtils.dp(24));


        mDummyPaint = new Paint();
        mDummyPaint.setAntiAlias(true);
        mDummyPaint.setColor(Color.RED); // fixme: get bg color
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateUpPointerPath() {
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // The base sits on the box's top edge at y = mPointerHeight and the apex is at y = 0. With
        // a 36 by 24 pointer starting at x = 132, the path goes right to 168, then to the apex at
        // (150, 0), then back to (132, 24).
        mPointer.moveTo(upPointerHorizontalStart(), mPointerHeight);
        mPointer.rLineTo(mPointerWidth, 0);
        mPointer.rLineTo(-(mPointerWidth / 2), -(mPointerHeight));
        mPointer.rLineTo(-(mPointerWidth / 2), +(mPointerHeight));
        // close() joins the last point to the start, which also covers the pixel lost when an odd
        // width is halved twice by integer division.
        mPointer.close();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateDownPointerPath() {

        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        int y = mBoxHeight - mPointerHeight;
        // The base lies on the box's bottom edge, and the apex sits mPointerHeight below it, at
        // mBoxHeight.
        mPointer.moveTo(downPointerHorizontalStart(), y);
        mPointer.rLineTo(mPointerWidth, 0);
        mPointer.rLineTo(-(mPointerWidth / 2), +(mPointerHeight));
        mPointer.rLineTo(-(mPointerWidth / 2), -(mPointerHeight));
        mPointer.close();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void updateSidePointerPath() {

        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // The base is vertical and centred on the box height; the apex lies mPointerHeight to the
        // right. With alignment 2 the start is width minus mPointerHeight, so the apex reaches the
        // right bound, next to the box that draw narrows by the same amount.
        mPointer.moveTo(sidePointerHorizontalStart(), mBoxHeight / 2 - mPointerWidth / 2);
        mPointer.rLineTo(0, mPointerWidth);
        mPointer.rLineTo(+(mPointerHeight), -(mPointerWidth / 2));
        mPointer.rLineTo(-(mPointerHeight), -(mPointerWidth / 2));
        mPointer.close();
    }

    public void setCornerRadius(float radius) {
        mCornerRad = radius;
    }

    public void setPointerAlignment(int alignment) {
        if (alignment >= 0 && alignment <= 3) {
            mPointerAlignment = alignment;
        }
    }

    public void setPointerDirection(int direction) {
        if (direction >= 10 && direction <= 12) {
            mPointerDirection = direction;
        }
    }

    public void setPointerWidth(int width) {
        mPointerWidth = width;
    }

    public void setPointerHeight(int height) {
        mPointerHeight = height;
    }

    /**
     * Worked examples for a width of 300 and a 36-wide pointer: left gives the corner radius;
     * centre gives 150 - 18 = 132; right with anchor 20 and radius 0 gives 300 - 20 - 0 - 36 =
     * 244. Halves use integer division before the result becomes a float.
     */
    private float upPointerHorizontalStart() {
        float pos = 0;

        // 0 = left, 1 = center, 2 = right
        switch (mPointerAlignment) {
            case 0:
                pos = mCornerRad;
                break;
            case 1:
                pos = mArrowReferenceWidth / 2 - mPointerWidth / 2;
                break;
            case 2:
                pos = mArrowReferenceWidth - pointeranchorPosition - mCornerRad - mPointerWidth;
                break;
        }

        return pos;
    }

    /**
     * Same arithmetic as upPointerHorizontalStart, but it measures against mBoxWidth.
     */
    private float downPointerHorizontalStart() {
        float pos = 0;

        switch (mPointerAlignment) {
            case 0:
                pos = mCornerRad;
                break;
            case 1:
                pos = mBoxWidth / 2 - mPointerWidth / 2;
                break;
            case 2:
                pos = mBoxWidth - pointeranchorPosition - mCornerRad - mPointerWidth;
                break;
        }

        return pos;
    }

    private float sidePointerHorizontalStart() {
        float pos = 0;
        switch (mPointerAlignment) {
            case 0:
                break;
            case 1:
                pos = 0 ;
                break;
            case 2:
                pos = mArrowReferenceWidth - mPointerHeight;
                break;
        }

        return pos;
    }

    @Override
    public void draw(Canvas canvas) {
        // 10 = up, 11 = down, otherwise side
        if (mPointerDirection == 10) {
            // The pointer takes the top mPointerHeight rows, so the box starts below it. The path
            // is rebuilt on each draw so that it follows the current bounds and setters.
            mBoxRect = new RectF(0, mPointerHeight, mBoxWidth, mBoxHeight);
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateUpPointerPath();
        } else if (mPointerDirection == 11) {
            mBoxRect = new RectF(0, 0, mBoxWidth, mBoxHeight - mPointerHeight);
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateDownPointerPath();
        } else {
            mBoxRect = new RectF(0, 0, mBoxWidth-mPointerHeight, mBoxHeight);
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateSidePointerPath();
        }

        // The pointer is filled after the box, so it sits on top where the two overlap.
        canvas.drawPath(mPointer, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 255;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The return value of true tells callers that padding was written, even though the padding
        // is zero.
        padding.set(mBoxPadding);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // getBounds() and bounds give the same rectangle here. The path is not updated at this
        // point; draw rebuilds it.
        mBoxWidth = getBounds().width();
        mBoxHeight = getBounds().height();
        mArrowReferenceWidth = bounds.width();
         super.onBoundsChange(bounds);
    }
}
