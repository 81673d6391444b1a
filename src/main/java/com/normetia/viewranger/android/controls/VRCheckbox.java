/*
 * Builds a tappable text row with a checkbox image on its left or right, without button background
 * or border. The checked flag lives in this view, and each change swaps the image from the bitmap
 * cache on the UI thread. Only taps toggle the flag and call onCheckedChanged. Pressing dims the
 * whole view and releasing fades it back in.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.utils.MiscUtils;

public class VRCheckbox extends VRRoundedButton {
	public interface ICheckedChangedByUser
	{
		void checkedChangedByUser(VRCheckbox chb);
	}
	
	/**
	 * Called only after a tap toggles the state, never when code calls setChecked directly.
	 */
	public ICheckedChangedByUser onCheckedChanged=null;
	private VRBitmapCache.VRBitmapCacheAccessor bitmapCacheGetter=null;
	private boolean mChbRight=false;
	private int mImageWH=32;
	private boolean mIsChecked=false;
	private Handler mHandler=new Handler();
	
	public VRCheckbox(Context context,boolean chbOnRight,VRBitmapCache.VRBitmapCacheAccessor getter) {
		super(context);
		mChbRight=chbOnRight;
		bitmapCacheGetter=getter;		
		mImageWH=Draw.dp(32);
		
		// Runs after the cache getter is stored, so the unchecked image can be loaded at once.
		setChecked(false);
		
	    colorsAsCheckbox(chbOnRight);
	    
	    getLbl().setTextSize(16);
	    // Runs after colorsAsCheckbox, so this limit of 15 replaces the 20 set there.
	    setMaxLines(15);
	    
	    setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				VRCheckbox.this.setChecked(!isChecked());
				
				if(onCheckedChanged!=null)
					onCheckedChanged.checkedChangedByUser(VRCheckbox.this);
				
			}
		});
	    
	    //on press, set alpha 
	    bg().setPressedChangedListener(new VRBackground.PressedChangedListener() {
			
			@Override
			public void onPressedChangec(boolean pressed) {
				//ui complete re-paint
				try
    			{
	    			getLbl().invalidate();
	    			// View.setAlpha exists only from Honeycomb on; older versions skip the dimming
	    			// but still get the fade on release.
	    			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					{
						setAlpha(pressed ? 0.3f : 1);
					}  
	    			
	    			if(!pressed)
	    			{
	    				// Brings opacity back from the pressed alpha of 0.3 over 200 ms.
	    				Animation a=Animations.fadeInFromAlpha(0.3f);
	    				a.setDuration(200);
	    				startAnimation(a);
	    			}
    			}catch(Exception e) {} 
			}
	    });
	}
	
	public boolean isChecked() {
		return mIsChecked;
	}
	
	public void setChecked(boolean val) {
		mIsChecked=val;		
		
		// The runnable reads mIsChecked when it runs, not when it is posted, so quick repeated
		// calls end with the image of the last value. Nothing changes if the getter, its cache or
		// the bitmap is null.
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			
			@Override
			public void run() {
				
				if(bitmapCacheGetter!=null) {
					VRBitmapCache cache=bitmapCacheGetter.getCache();
					if(cache!=null) {
						int bitmapResource=mIsChecked ? 
								R.drawable.checkbox_on : R.drawable.checkbox_off;
								
						Bitmap bmp=cache.getBitmapOnSameThread(getContext(),bitmapResource);
						if(bmp!=null) {
							if(mChbRight)
								setImgRight(bmp, mImageWH);
							else
								setImgLeft(bmp, mImageWH);
						}
					}
				}
				
			}
		});
		
	}
	
	public void colorsAsCheckbox(boolean chbOnRight)
	{
	    VRBackground b=bg();
    	
    	//button appearance
    	b.colorsNormal().set(0);
    	b.borderWidth=0;
    	
    	b.aqua=false;
    	
    	b.colorsFocused().clearAll();
    	b.colorsTouched().clearAll();
    	
    	setFocusAndPressedTextColor(0xFFFF794D);
	    
	    setMaxLines(20);
	    lbl.setGravity(Gravity.LEFT);
	    lbl.setTypeface(Typeface.DEFAULT);
	    
	    // The cast holds only while the label sits in a LinearLayout; the 6dp margin goes on the
	    // side that faces the image.
	    LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) lbl.getLayoutParams();
	    int d=Draw.dp(6);
	    if(chbOnRight)
	    	lp.rightMargin=d;
	    else
	    	lp.leftMargin=d;
	    
	}

}
