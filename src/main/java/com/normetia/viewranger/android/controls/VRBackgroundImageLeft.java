/*
 * Fills the canvas with backColor, then draws a bitmap at the top-left padding corner, its height
 * being the clip height minus both paddings and its width keeping the aspect ratio.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class VRBackgroundImageLeft extends Drawable {
	private Bitmap image=null;
	
	private int padding=0;
	Paint pForAlpha=new Paint();
	
	public void setPadding(int pixels) {
		padding=pixels;
	}

	public void setImage(Bitmap image) {
		this.image=image;
	}

	@Override
	public void setAlpha(int alpha){
		pForAlpha.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			canvas.drawColor(backColor);
			if(image!=null)
			{
				Rect clipBounds=canvas.getClipBounds();
				// Clip height 60 and padding 5 give 50; a 100-wide, 25-high bitmap then draws 200
				// wide.
				float drawHeight=clipBounds.height()-padding*2;
				int drawWidth=(int)(drawHeight/image.getHeight()*image.getWidth());

				//Draw rect
				Rect imgRect=new Rect(padding, padding, padding+drawWidth, (int) (padding+drawHeight));
				//Draw image
				
				canvas.drawBitmap(image,null,imgRect,pForAlpha);
			}
		} catch (Exception e) {
		}
	}

	private int backColor=0;
	public int getBackColor() {
		return backColor;
	}
	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

}
