/*
 * Draws a view as two adjacent coloured bands whose sizes follow firstWeight and secondWeight. A
 * wider-than-tall view is split into top and bottom bands; otherwise it is split into left and
 * right bands. drawSpace insets both bands from the ends of the long side. The drawable reads the
 * public fields and the view's size on every draw, so changes show once the view is redrawn.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

@Deprecated
public class VRSeparatorView extends View
{
    class SplitterBkgrnd extends Drawable
    {
        Rect firstRect;
        Rect scndRect;
        Paint paint;

        public void draw(Canvas canvas)
        {
            try
            {
                int w = getWidth();
                int h = getHeight();
                if (w > h)
                {
                    // For example, h 10 with equal weights gives sz 5. The first band covers rows
                    // 0 to 5 and the second rows 5 to 9. The one-pixel overlap is painted by the
                    // second band, which is drawn last.
                    int sz = (int)(h * firstWeight / (firstWeight + secondWeight));
                    firstRect = new Rect(drawSpace, 0, w - drawSpace, sz + 1);
                    scndRect = new Rect(drawSpace, sz, w - drawSpace, h);
                } else
                {
                    // Tall or square views split across the width in the same way.
                    int sz = (int)(w * firstWeight / (firstWeight + secondWeight));
                    firstRect = new Rect(0, drawSpace, sz + 1, h - drawSpace);
                    scndRect = new Rect(sz, drawSpace, w, h - drawSpace);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(firstClr);
                canvas.drawRect(firstRect, paint);
                paint.setColor(secondClr);
                canvas.drawRect(scndRect, paint);
            }
            catch(Exception exception) { }
        }

        public int getOpacity()
        {
            return 0;
        }

        public void setAlpha(int alpha)
        {
        }

        public void setColorFilter(ColorFilter colorfilter)
        {
        }

        SplitterBkgrnd()
        {
            paint = new Paint();
        }
    }


    public int firstClr;
    public int secondClr;
    public int drawSpace;
    public float firstWeight;
    public float secondWeight;

    public VRSeparatorView(Context parContext)
    {
        super(parContext);
        firstClr = Color.BLACK;
        secondClr = Color.WHITE;
        drawSpace = 0;
        firstWeight = 1.0F;
        secondWeight = 1.0F;
        // The drawable measures the outer view itself, so it always matches the view's current
        // size.
        setBackgroundDrawable(new SplitterBkgrnd());
    }
}
