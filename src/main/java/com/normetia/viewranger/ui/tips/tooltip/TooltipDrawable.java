/*
 * Draws a filled speech-bubble shape: a rounded rectangle plus a triangular pointer, both painted
 * with one paint in the bubble colour. The constructor stores the anchor offset, alignment,
 * direction and colour, then sets a default pointer size and a zero corner radius. The setters may
 * change these later, because every draw call reads the fields again. Bounds changes record the
 * width and height. On each draw, the direction decides which side of the box shrinks to make room
 * for the pointer, and the pointer path is rebuilt from an alignment-dependent start offset.
 */
package com.normetia.viewranger.ui.tips.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TooltipDrawable extends Drawable {
    private Paint mPaint;
    private Paint mDummyPaint;

    private Path mPointer;
    private RectF mBoxRect;
    private int mBoxWidth;
    private int mBoxHeight;
    private Rect mBoxPadding;

    private float mCornerRad;
    private int mPointerAlignment;
    private int mPointerDirection;

    private int mPointerWidth;
    private int mPointerHeight;
    /**
     * Offset in pixels of the pointer from the right end when alignment is 2; only the up and down
     * start calculations read it.
     */
    private int pointeranchorPosition;

    public int getPointerHeight() {
        return mPointerHeight;
    }

    /**
     * Width that the pointer offsets are measured against; it is set from the bounds width, so it
     * always equals mBoxWidth.
     */
    private int mArrowReferenceWidth;
    private int mColor;

    public TooltipDrawable(int arrowAligment,int arrowDirection,int arrowPosition,int bubbleColor) {
        mBoxPadding = new Rect();
        this.pointeranchorPosition = arrowPosition;
        // The setters ignore out-of-range values, so an invalid alignment or direction here leaves
        // the field at its default of 0, and a direction of 0 falls into the side branch of draw.
        setPointerAlignment(arrowAligment);
        setPointerDirection(arrowDirection);
        mColor = bubbleColor;

        // Runs after the setters and resets the corner radius to 0 and the pointer size to its
        // defaults, so any custom values must be set after construction.
        initBubble();
    }


    public void setCornerRadius(float tl) {
        mCornerRad = tl;
    }

    public void setPointerAlignment(int alignment) {
        // Only 0 to 3 are kept; 3 is accepted, but every start calculation treats it like an
        // unknown value and returns 0.
        if (alignment >= 0 && alignment <= 3) {
            mPointerAlignment = alignment;
        }
    }

    public void setPointerDirection(int direction) {
        // 10 puts the pointer above the box, 11 below it, and 12 to the side.
        if (direction >= 10 && direction <= 12) {
            mPointerDirection = direction;
        }
    }

    public void setPointerWidth(int wPx) {
        mPointerWidth = wPx;
    }

    public void setPointerHeight(int hPx) {
        mPointerHeight = hPx;
    }

    @Override
    public void setAlpha(int alpha) {
        // Has no effect
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Has no effect
    }

    @Override
    public int getOpacity() {
        return 255;
    }

    private void initBubble() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mCornerRad = 0;
        setPointerWidth(ScreenUtils.dp( 36));
        setPointerHeight(ScreenUtils.dp( 24));

        mDummyPaint = new Paint();
        mDummyPaint.setAntiAlias(true);
        mDummyPaint.setColor(Color.RED);
    }

    private void updateDownPointerPath() {
        //From top left corner
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // Starts on the box's bottom edge, runs right by the pointer width, goes down to the apex
        // halfway across on the drawable's bottom edge, then returns to the start.
        mPointer.moveTo(downPointerHorizontalStart(), mBoxHeight - mPointerHeight);
        mPointer.rLineTo(mPointerWidth, 0);
        mPointer.rLineTo(-(mPointerWidth / 2), mPointerHeight);
        mPointer.rLineTo(-(mPointerWidth / 2), -mPointerHeight);
        mPointer.close();
    }

    private void updateUpPointerPath() {
        //From top left corner
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // Starts on the box's top edge at y equal to the pointer height, runs right by the pointer
        // width, goes up to the apex at y = 0 halfway across, then returns.
        mPointer.moveTo(upPointerHorizontalStart(), mPointerHeight);
        mPointer.rLineTo(mPointerWidth, 0);
        mPointer.rLineTo(-(mPointerWidth / 2), -mPointerHeight);
        mPointer.rLineTo(-(mPointerWidth / 2), mPointerHeight);
        mPointer.close();
    }

    private void updateSidePointerPath() {
        //From top left corner
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // Here the pointer height is the horizontal extent: a vertical base one pointer width long
        // is centred on half the box height, and the apex lies one pointer height to the right.
        mPointer.moveTo(sidePointerHorizontalStart(), mBoxHeight / 2 - mPointerWidth / 2);
        mPointer.rLineTo(0, mPointerWidth);
        mPointer.rLineTo(mPointerHeight, -(mPointerWidth / 2));
        mPointer.rLineTo(-mPointerHeight, -(mPointerWidth / 2));
        mPointer.close();
    }

    private float upPointerHorizontalStart() {
        switch (mPointerAlignment) {
            case 0:
                return  mCornerRad;
            case 1:
                // Centres the pointer: a width of 300 with a pointer width of 36 gives 150 - 18 =
                // 132.
                return mArrowReferenceWidth /2- mPointerWidth /2;
            case 2:
                // Measures from the right: width 300, anchor 20, corner radius 8 and pointer width
                // 36 give 300 - 20 - 8 - 36 = 236, so the pointer's right edge sits at 272.
                return  mArrowReferenceWidth-pointeranchorPosition-mCornerRad -mPointerWidth;
            default:
                return 0;
        }
    }

    private float downPointerHorizontalStart() {
        switch (mPointerAlignment) {
            case 0:
                return  mCornerRad;
            case 1:
                return mArrowReferenceWidth /2 -mPointerWidth /2;
            case 2:
                return mArrowReferenceWidth-pointeranchorPosition-mCornerRad -mPointerWidth;
            default:
                return 0;
        }
    }

    private float sidePointerHorizontalStart() {
        switch (mPointerAlignment) {
            case 0:
                return 0;
            case 2:
                // Places the pointer base at the right end of the box, which draw has shortened by
                // the pointer height, so the apex reaches the drawable's right edge.
                return mArrowReferenceWidth -mPointerHeight;
            default:
                return 0;
        }
    }



    @Override
    public void draw(Canvas canvas) {
        // The box is rebuilt on every draw from the latest bounds and pointer size; the pointer
        // height is taken off the top for 10, off the bottom for 11, and off the right otherwise.
        if (mPointerDirection == 10) {
            mBoxRect = new RectF(0, mPointerHeight, mBoxWidth , mBoxHeight);
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateUpPointerPath();
        } else if (mPointerDirection == 11) {
            mBoxRect = new RectF(0, 0, mBoxWidth , mBoxHeight -mPointerHeight);
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateDownPointerPath();
        } else {
            mBoxRect = new RectF(0, 0, mBoxWidth -mPointerHeight, mBoxHeight) ;
            canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);
            updateSidePointerPath();
        }

        canvas.drawPath(mPointer, mPaint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mBoxPadding);
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // getBounds() already holds the new rectangle when this is called, so these values match
        // the bounds argument.
        mBoxWidth = getBounds().width();
        mBoxHeight = getBounds().height();
        mArrowReferenceWidth =bounds.width();
        super.onBoundsChange(bounds);
    }
}
