/*
 * Draws one bitmap scaled to the canvas clip height minus padding, times scale, keeping its aspect
 * ratio. It is placed at the left or right edge, either at top padding or vertically centred.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VRBackgroundImageLR extends Drawable {
	private Bitmap image=null;
	private boolean left=true;
	private boolean centerVertically=false;
	private float scale=1;
	private int padding=0;
	
	public void setPadding(int pixels) {
		padding=pixels;
	}

	public void setImage(Bitmap image) {
		this.image=image;
	}

	public void setImageLeft(boolean left) {
		this.left=left;
	}
	
	public void setScale(float scale) {
		this.scale=scale;
	}
	
	public void setCenterVertically(boolean centerVertically) {
		this.centerVertically=centerVertically;
	}

	@Override
	public void setAlpha(int alpha) {
		// The Paint is created lazily, so before any setAlpha call the bitmap is drawn with a null
		// paint.
		if(pForAlpha==null) pForAlpha=new Paint();
		pForAlpha.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	Paint pForAlpha=null;
	Rect pRect=null;
	
	@Override
	public void draw(Canvas canvas) {
		try {
			if(image!=null)
			{
				if(pRect==null) pRect=new Rect();
				
				// Clip height 100, padding 10 and scale 0.5 give 40; a 20-wide, 10-high bitmap
				// then draws 80 wide.
				float drawHeight=scale*(canvas.getClipBounds().height()-padding*2);

				int drawWidth=(int)(drawHeight/image.getHeight()*image.getWidth());

				if(left) {
					pRect.left=padding;
				}
				else {
					int bounds_width=canvas.getClipBounds().width();
					// Right alignment puts the image's right edge padding pixels inside the clip
					// width.
					pRect.left=bounds_width-padding-drawWidth;
				}
				
				if(centerVertically) {
					pRect.top=(int)((canvas.getClipBounds().height()-drawHeight)/2f);
					// Clamped so an image taller than the clip starts at the top rather than above
					// it.
					if(pRect.top<0) pRect.top=0;
				}
				else {
					pRect.top=padding;
				}
				pRect.right=pRect.left+drawWidth;
				pRect.bottom=(int) (pRect.top+drawHeight);
				canvas.drawBitmap(image,null,pRect,pForAlpha);
			}
		} catch (Exception e) {
		}
	}

}
