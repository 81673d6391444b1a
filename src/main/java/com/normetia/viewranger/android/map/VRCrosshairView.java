package com.normetia.viewranger.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.normetia.viewranger.VRMapDocument;

/**
 * A view class that draws the "cross hair" shape.<br/>
 * A special color filter can be set by the owner to change the color of the
 * drawn shape.
 * @deprecated Consider drawing the cross-hair in any other means.
 */
@Deprecated
public class VRCrosshairView extends View
{
    /**
     * This paint is static, so all instances share it. Each onDraw resets the color filter and
     * stroke width before drawing, so one view's settings are not left on another's.
     */
    private static Paint sCrossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        sCrossPaint.setStyle(Paint.Style.STROKE);
        sCrossPaint.setStrokeCap(Paint.Cap.BUTT); // straight edges
    }

    /**
     * This is a fifth of the shorter display side, in pixels. For example, on a 480x800 display it
     * is 96.
     */
    private int mDisplayBasedWidth = 0; // must be in px to not look tiny on large screen densities

    public VRCrosshairView(Context context)
    {
        super(context);
        calculateDisplayBasedWidth(context);
    }

    private void calculateDisplayBasedWidth(Context context)
    {
        // If the window service is unavailable, a fixed 30 px is used.
        if(context != null && context.getSystemService(Context.WINDOW_SERVICE) != null) {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int w = display.getWidth();
            int h = display.getHeight();
            mDisplayBasedWidth = Math.min(w, h)/5;
        } else {
            mDisplayBasedWidth = 30; // not known
        }
    }

    private int lineLength;
    private int x1, y1, x2, y2, midX, midY;
    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // With a 96 px width, 96*2/5 gives 38 px per segment, using integer division.
        lineLength = mDisplayBasedWidth * 2/5;
        x1 = getPaddingLeft();
        y1 = getPaddingTop();
        // The padding is subtracted here after onMeasure added it, so x2 - x1 equals
        // mDisplayBasedWidth.
        x2 = getPaddingLeft() + mDisplayBasedWidth - getPaddingRight();
        y2 = getPaddingTop() + mDisplayBasedWidth - getPaddingBottom();
        midY = (y2 - y1) / 2;
        midX = (x2 - x1) / 2;
        sCrossPaint.setColorFilter(mColorFilter); // a filter could be applied
        boolean shouldDrawLarge = VRMapDocument.getDocument().getDrawLarge();
        if (shouldDrawLarge) {
            sCrossPaint.setStrokeWidth(3);
        } else {
            // A stroke width of 0 draws a one-pixel hairline, whatever the canvas scale.
            sCrossPaint.setStrokeWidth(0);
        }

        // there should be 4 line segments, on sides of square, with one at middle of each side
        canvas.drawLine(x1, midY, x1 + lineLength, midY, sCrossPaint); // left seg
        canvas.drawLine(x2 - lineLength, midY, x2, midY, sCrossPaint); // right seg

        canvas.drawLine(midX, y1, midX, y1 + lineLength, sCrossPaint); // top seg
        canvas.drawLine(midX, y2 - lineLength, midX, y2, sCrossPaint); // bottom seg
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. The view always asks for the display-based square plus
        // padding.
        setMeasuredDimension(getPaddingLeft() + mDisplayBasedWidth + getPaddingRight(),
                getPaddingBottom() + (mDisplayBasedWidth) + getPaddingTop());
    }

    private ColorFilter mColorFilter = null;

    /**
     * Sets a color filter to apply to the cross hair, whilst drawing.
     *
     * @param filter
     */
    public void setColorFilter(ColorFilter filter)
    {
        mColorFilter = filter;
    }
}
