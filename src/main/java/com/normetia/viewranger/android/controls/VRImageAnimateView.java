/*
 * A LinearLayout that draws a bitmap over its children and an optional VRBackground, scaled into
 * the padded content area. setImage stores the bitmap and requests a redraw. draw() then paints
 * the superclass content, the background created lazily by bg(), and finally the bitmap with the
 * paint from getImagePaint(). A bitmap found recycled at draw time is dropped and not drawn.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

public class VRImageAnimateView extends LinearLayout implements HasVRBackground  
{
	private Drawable sInitialBg = new ColorDrawable(0);
	private VRBackground mBackground = null;
	private Bitmap mImage = null;
	private Paint mImagePaint = null;
	private boolean mPreserveRatio = false;
	private Rect mRectDest = null;
	private Rect mRectSource = null;
	
	public VRImageAnimateView(Context context) 
	{
		super(context);

        setBackgroundDrawable(sInitialBg);

    }

    
    
	public synchronized void setImage(Bitmap b)
    {
    	mImage=b;
    	try {
    		// invalidate() is tried for callers on the UI thread and any exception is ignored;
    		// postInvalidate() also queues a redraw, and it works from any thread.
    		invalidate();
		} catch (Exception e) {
			
		}
    	
    	postInvalidate();
    }
    
    public synchronized Bitmap getImage()
    {
    	return mImage;
    }

    
    public VRBackground bg()
    {
    	if (mBackground == null)
    	{
    		// The background is created on first use and installed as the view's background
    		// drawable; draw() also paints it explicitly whenever it is non-null.
    		mBackground = new VRBackground(this);
    		setBackgroundDrawable(mBackground);
    	}
    	
    	return mBackground;
    }
    
    public void doInvalidate()
    {
    	invalidate();
    }
    
    public Paint getImagePaint()
    {
    	if (mImagePaint == null)
    	{
    		mImagePaint = new Paint();
    		try {
    			mImagePaint.setFilterBitmap(true);
    			mImagePaint.setAntiAlias(true);
			} catch (Exception e) {
				
			}
    	}    		
    	
    	return mImagePaint;
    }    
    /**
     * tints the drawn bitmap with the given color
     * @param col
     */
    public void setOverlayColor(int col)
    {
    	// SRC_ATOP paints the colour only where the bitmap has pixels, so transparent areas stay
    	// transparent.
    	getImagePaint().setColorFilter(new PorterDuffColorFilter(col,PorterDuff.Mode.SRC_ATOP));
    }
    
    public void setPreserveRatio(boolean val)
    {
    	mPreserveRatio = val;
    }
    

    @Override
    public void draw(Canvas canvas)
    {
    	super.draw(canvas);
    	
    	if (mBackground != null)
    		mBackground.draw(canvas);
    	
    	if (mImage != null) 
    	{
    		if (mImage.isRecycled())
    		{
    			// Recycled!
    			mImage=null;
    			
    		} 
    		else 
    		{
		    	// Both rects are allocated once and reused on later draws.
		    	if (mRectDest == null) mRectDest = new Rect();
				if (mRectSource == null) mRectSource = new Rect();

				// The destination is the view's bounds minus its padding.
				mRectDest.left = getPaddingLeft();
				mRectDest.top = getPaddingTop();
				mRectDest.right = getWidth() - getPaddingRight();
				mRectDest.bottom = getHeight() - getPaddingBottom();
		    	if (mPreserveRatio)
		    	{
					mRectSource.right = mImage.getWidth();
					// The source keeps the full image width and takes a height matching the
					// destination's aspect ratio, cropping from the top. Example: a 200-wide image
					// drawn into a 100x50 area uses source rows 0 to 100.
					mRectSource.bottom = (int)(mRectSource.width() * 1f * mRectDest.height() / mRectDest.width());
				} else {
					mRectSource.right = mImage.getWidth();
					mRectSource.bottom = mImage.getHeight();
				}
		    	
		    	canvas.drawBitmap(mImage, mRectSource, mRectDest, mImagePaint);
    		}

    	}
    }


	
    
}
