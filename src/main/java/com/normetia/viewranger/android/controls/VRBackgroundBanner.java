/*
 * Draws a banner filling the parent view, with a V notch of depth mDepth cut into its left or
 * right side. The outline path is rebuilt from the parent's size on each draw. The shape is filled
 * with a vertical gradient or a tiled bitmap, then optionally stroked with a border.
 */
package com.normetia.viewranger.android.controls;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class VRBackgroundBanner extends Drawable {
	
	/**
	 * getPath shapes only LEFT and RIGHT; for TOP, BOTTOM or any other value it returns an empty
	 * path.
	 */
	public static final int LEFT=1;
	public static final int RIGHT=2;
	public static final int TOP=3;
	public static final int BOTTOM=4;
	
	private BitmapDrawable tileImage=null;
	private Rect r=new Rect();
	private VRCorners corners=new VRCorners();
	private VRBackground.Colors colors=new VRBackground.Colors();
	private int borderWidth=0;
	private int mPoints=LEFT;
	private int mDepth=0;
	
	private View parentView;
	
	public VRBackgroundBanner(View parentView) {
		this.parentView = parentView;
	}
	
	public VRBackground.Colors getColors() {
		return colors;
	}
	public void setBorderWidth(int w) {
		borderWidth=w;
	}
	public int getDepth(){
		return this.mDepth;
	}
	public void setDepth(int d){
		mDepth=d;
	}

	public int getPointsTo() {
		return mPoints;
	}
	public void setPointsTo(int points_to) {
		mPoints=points_to;
	}

	public void setTileImage(BitmapDrawable image) {
		tileImage=image;
	}
	
	@Override
	public void setAlpha(int a) {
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
    		Path p=getPath();
    		
    		Rect back=new Rect(0,0,parentView.getWidth(),parentView.getHeight());
    		
    		//Fill the shape
    		canvas.save();
    		
    		// From API 11, path clipping is skipped on hardware-accelerated canvases, so there the
    		// fill is not cut to the notched shape.
    		boolean canClipPath=true;
    		if(Build.VERSION.SDK_INT>=11)
    		{
    			if(canvas.isHardwareAccelerated()) canClipPath=false;
    			else canClipPath=true;
    		}
    		
    		if(canClipPath) {
    			canvas.clipPath(p);
    		}
    		if(tileImage==null) {
    			// The gradient runs from the parent's top to its bottom, topColor to btmColor.
    			LinearGradient lnrGrad=new LinearGradient(
    					back.left, back.top, 
    					back.left, back.bottom, 
    					new int[]{colors.topColor, colors.btmColor}, 
    					new float[]{0,1}, 
    					Shader.TileMode.MIRROR);
    			
    	    	Paint linrGrPaint=new Paint();
    	    	linrGrPaint.setStyle(Paint.Style.FILL);
    	    	linrGrPaint.setShader(lnrGrad);
    	    	linrGrPaint.setAntiAlias(true);
    	    	
    	    	canvas.drawPaint(linrGrPaint);
    		}
    		else {
    			tileImage.setBounds(back);
    			tileImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    			tileImage.draw(canvas);
    		}
    		// Restoring before the stroke keeps the border unclipped; otherwise the half of the
    		// stroke outside the path would be cut off.
    		canvas.restore();
    		
    		if(borderWidth>0){
    			Paint brdrPnt=new Paint();
    			brdrPnt.setStrokeWidth(borderWidth);
    			brdrPnt.setColor(colors.borderColor);
    			brdrPnt.setStyle(Paint.Style.STROKE);
    			brdrPnt.setAntiAlias(true);
    			canvas.drawPath(p,brdrPnt);
    		}
		} catch (Exception e) {
		}
	}
	private Path getPath() {
		Path p=new Path();

		int w=parentView.getWidth();
		int h=parentView.getHeight();

		if(mPoints==LEFT){ 
			p.moveTo(0,0);	//top left
			p.lineTo(w,0);			//top right
			p.lineTo(w,h);		//bottom right
			p.lineTo(0,h);		//bottom left
			// The notch apex sits mDepth pixels in from the left at half height, e.g. h=40 and
			// depth 10 give (10,20).
			p.lineTo(mDepth,h/2);		//Point to
			p.lineTo(0,0);		//top left
		}
		else if(mPoints==RIGHT) {
			p.moveTo(0,0);	//top left
			p.lineTo(w,0);			//top right
			p.lineTo(w-mDepth,h/2);		//Point to
			p.lineTo(w,h);		//bottom right
			p.lineTo(0,h);		//bottom left
			p.lineTo(0,0);		//top left
		}
		return p;
	}

}
