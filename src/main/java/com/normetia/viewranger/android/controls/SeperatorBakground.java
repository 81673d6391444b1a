/*
 * Fills the parent view's bounds with two solid colours split across its longer side: top and
 * bottom halves when wider than tall, left and right halves otherwise.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class SeperatorBakground extends Drawable {

	public int firstClr=0xFF000000;
	public int scndClr=0xFFFFFFFF;
	
	private View parentView;

	public SeperatorBakground(View parentView) {
		this.parentView=parentView;
	}
	
	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void draw(Canvas canvas) {

		try {
			int w=parentView.getWidth();
			int h=parentView.getHeight();

			Rect first_r, secnd_r;
			// Square views take the vertical branch. The first half reaches one pixel past the
			// middle so the halves overlap, e.g. h=5 gives rows 0–2 and 2–4, with the second
			// colour drawn over row 2.
			if(w>h) {
				//Horizontal seperator
				first_r = new Rect(0, 0, w, h/2 + 1);	
				secnd_r = new Rect(0, h/2, w, h);
			}
			else {
				//Vertical seperator
				first_r = new Rect(0, 0, w/2 +1, h);	
				secnd_r = new Rect(w/2, 0, w, h);
			}

			Paint p=new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(firstClr);
			canvas.drawRect(first_r,p);
			p.setColor(scndClr);
			canvas.drawRect(secnd_r,p);
		} catch (Exception e) {
		}

	}

}
