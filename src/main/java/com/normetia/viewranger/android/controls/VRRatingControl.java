/*
 * Draws a row of five equal square images and shows a rating by painting the "yes" image over a
 * row of "no" images, clipped to a fraction of the row's width. Images come from the bitmap cache
 * passed to the constructor or from the setters. The image size drives the gap, the needed width
 * and height, and the draw loop.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;

public class VRRatingControl extends View {

    private Bitmap imgYes = null;
    private Bitmap imgNo = null;
    /**
     * Side length in pixels of each square image; the constructor replaces 28 with Draw.dp(28).
     */
    private int imgWH = 28;
    private float value = 0;

    Rect rectSrc = new Rect();
    Rect rectDest = new Rect();
    Rect rectClip = new Rect();

    /** Constructor
     * @param ctx
     * @param bitmapCache - pass one in so the control can preload images at constructor time.
     */
    public VRRatingControl(Context ctx, VRBitmapCache bitmapCache) {
        super(ctx);
        imgYes = bitmapCache.getBitmapOnSameThread(getContext(), R.drawable.ic_rating_yes);
        imgNo = bitmapCache.getBitmapOnSameThread(getContext(), R.drawable.ic_rating_no);
        imgWH = Draw.dp(28);
    }

    public void setImgYes(Bitmap imgYes) {
        this.imgYes = imgYes;
        invalidate();
    }

    public void setImgNo(Bitmap imgNo) {
        this.imgNo = imgNo;
        invalidate();
    }

    /** get value - range 0 to 1
     * @return
     */
    public float getValue() {
        return value;
    }

    /** set value - range 0 to 1
     * @param newValue
     */
    public void setValue(float newValue) {
        value = newValue;
        invalidate();
    }

    /** Set individual star width/height
     * @param wh - width & height of a star; negative values are ignored.
     */
    public void setImgWH(int wh) {
        if (wh >= 0) {
            imgWH = wh;
            requestLayout();
        }
    }

    public int getSpaceBetweenImgs() {
        // Gap is 5% of the image size, truncated: 28 gives 1 and 10 gives 0.
        return (int) (imgWH*0.05);
    }

    public int getNeededHeight() {
        return imgWH;
    }

    public int getNeededWidth() {
        // For imgWH 28 this is 5*28 + 4*1 = 144.
        int myWidth = imgWH*5 + getSpaceBetweenImgs()*4;
        return myWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until both images are set and the size is positive, so setImgWH(0)
        // blanks the control.
        if (imgYes==null || imgNo==null || imgWH<=0) {
            return;
        }

        drawRowOfImgs(canvas, imgNo);
        // save and restore bracket the clip so it ends with this call.
        canvas.save();
        rectClip.top= rectClip.left=0;
        rectClip.bottom = getNeededHeight();
        // The clip covers a fraction of the whole row, gaps included. With imgWH 28 and value 0.5
        // it ends at x 72: the images at 0 to 28 and 29 to 57 show fully, and the one at 58 to 86
        // shows its left 14 px.
        rectClip.right = (int)(getNeededWidth()*value);
        canvas.clipRect(rectClip);
        drawRowOfImgs(canvas, imgYes);
        canvas.restore();

    }

    private void drawRowOfImgs(Canvas canvas, Bitmap img) {
        // draw a row of five images.
        rectSrc.top = rectSrc.left = 0;
        // The whole bitmap is the source, scaled into an imgWH square whatever its own size.
        rectSrc.right = img.getWidth();
        rectSrc.bottom = img.getHeight();
        int spaceBetween = getSpaceBetweenImgs();
        int currX=0;
        rectDest.top=0;
        rectDest.bottom = imgWH;

        for (int i=0; i<5; ++i) {
            rectDest.left = currX;
            rectDest.right = currX + imgWH;
            canvas.drawBitmap(img, rectSrc, rectDest, null);
            // Each image starts one gap after the previous one ends.
            currX = rectDest.right + spaceBetween;
        }
    }

}
