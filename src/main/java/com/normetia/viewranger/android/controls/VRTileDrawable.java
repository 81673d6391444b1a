/*
 * Fills the canvas clip with a bitmap repeated in both directions. setBitmap wraps the bitmap in a
 * BitmapDrawable, or clears it when given null, and draw paints nothing while none is set. Alpha
 * and colour filter calls have no effect.
 */
package com.normetia.viewranger.android.controls;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class VRTileDrawable extends Drawable
{
    private BitmapDrawable mInnerDrawable = null;

    public void setBitmap(Bitmap b, Resources resources)
    {
        if(b == null)
            mInnerDrawable = null;
        else
            mInnerDrawable = new BitmapDrawable(resources, b);
    }

    @Override
    public void draw(Canvas canvas)
    {
        BitmapDrawable d = mInnerDrawable;
        if(d != null)
        {
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Bounds come from the canvas clip rather than this drawable's own bounds, so the
            // tiles cover the whole clip.
            d.setBounds(canvas.getClipBounds());
            d.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }
}
