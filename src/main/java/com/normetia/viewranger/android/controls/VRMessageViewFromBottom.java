/*
 * Shows a message over a translucent dark full-screen overlay, in a panel of image and text that
 * slides up from the bottom edge when attached. Tapping the overlay or the message row, or
 * pressing back, finishes the Activity that hosts the view. Images requested by resource id come
 * through a private bitmap cache. That cache is cleared and recycled on detach, and then the
 * optional onDetachedRun callback runs. colorsNormal and colorsWarning recolor the panel
 * background and the text.
 */
package com.normetia.viewranger.android.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRHandlesBackButton;

public class VRMessageViewFromBottom extends LinearLayout implements VRHandlesBackButton
{
	protected boolean onEndTryToFinishActivity=true;
	/**
	 * Runs once the view is detached and its cached bitmaps are recycled; any exception it throws
	 * is swallowed.
	 */
	public Runnable onDetachedRun=null;
	//views
	TextView txt;
	EmptyFocusField empty;
	VRImageView imgView;
	LinearLayout pnlBtm;
	VRBitmapCache mBitmapCache=new VRBitmapCache();
	
	public VRMessageViewFromBottom(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);

		//background
		setBackgroundDrawable(new ColorDrawable(Color.argb(85,0,0,0)));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeMe();
			}
		});
		
		//fit message panel to bottom
		pnlBtm=new LinearLayout(context); {
			pnlBtm.setOrientation(LinearLayout.VERTICAL);
			addView(pnlBtm,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			((LayoutParams)pnlBtm.getLayoutParams()).gravity=Gravity.BOTTOM;
			
			//interceptor of touch events
			{
				// Given focus shortly after attach; see onAttachedToWindow.
				empty=new EmptyFocusField(context);
				pnlBtm.addView(empty);
			}
			
			//topLine
			{
				final int topLineH=2;
				// A shadow three times the line height sits above the white line: 6dp against 2dp.
				pnlBtm.addView(Shadows.getShadowView(140,getContext(),true),LayoutParams.MATCH_PARENT,Draw.dp(topLineH*3));
				View v1=new View(getContext());
				v1.setBackgroundColor(0xFFffffff);
				pnlBtm.addView(v1,LayoutParams.MATCH_PARENT,Draw.dp(topLineH)); 
			}
			LinearLayout pnlItems=new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
				pnlBtm.addView(pnlItems, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				
				
				// Assigned here so that colorsNormal, at the end of the constructor, can use it;
				// the field itself is declared further down.
				background=new VRBackground(pnlItems);
				{
					pnlItems.setBackgroundDrawable(background);
					
					{
						LinearLayout pnlMsg=new LinearLayout(context);
			       	    pnlMsg.setOrientation(LinearLayout.HORIZONTAL);
			       	    // Vertical padding is the resource value plus 25, converted from dp; left
			       	    // and right use half of that pixel amount.
			       	    int padd=Draw.dp(getResources().getInteger(R.integer.VRMsgViewPadding)+25);
			       	    pnlMsg.setPadding(padd/2, padd, padd/2, padd);
			       	    
			       	    pnlItems.addView(pnlMsg,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			       	    {
				       		imgView=new VRImageView(context);
				       		int imgWH=Draw.dp(35);
				       		pnlMsg.addView(imgView,imgWH,imgWH); {
				       			((LayoutParams)imgView.getLayoutParams()).gravity=Gravity.CENTER_VERTICAL;
				       		}
				       		
				       		txt=new TextView(context);
				       		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.VRMsgViewTextSize));
	       		       	    txt.setGravity(Gravity.LEFT);
	       		       	    pnlMsg.addView(txt,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	       		       	    {
	       		       	    	LayoutParams p=(LayoutParams) txt.getLayoutParams();
	       		       	    	p.gravity=Gravity.CENTER_VERTICAL;
	       		       	    	// Zero width with weight 1 lets the text take all the width left
	       		       	    	// after the 35dp image and its 10dp margin, and wrap within it.
	       		       	    	p.width=0;
	       		       	    	p.weight=1;
	       		       	    	p.leftMargin=Draw.dp(10);
	       		       	    }

			       	    }
			       	    
			       	    //bottom high gradient under buttons
						{
							final int sh=5;
							View pnlFadeBTm=Shadows.getShadowView(255,getContext(),true);
							pnlItems.addView(pnlFadeBTm,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Draw.dp(sh)));
						}
						
						// Taps on the message row close the view too, not only taps on the dimmed
						// overlay.
						pnlMsg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								closeMe();
							}
						});
					}	
				} 
					
		}
		colorsNormal();
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				empty.requestFocus();
			}
		}, 50);
		
		pnlBtm.startAnimation(inFromBottom(100));
	}
	public static Animation inFromBottom(int millis)
	{
		// Moves from one parent height below its place (Y 1.0) up to its place (0.0), with no X
		// change, at constant speed.
		Animation anim = new TranslateAnimation(
		         Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		         Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f
		);
		anim.setDuration(millis);
		anim.setInterpolator(new LinearInterpolator());
		return anim;
	}	
	
	@Override
	protected void onDetachedFromWindow() {
		// The cache is cleared before the superclass detach and the callback, so onDetachedRun
		// must not rely on those bitmaps.
		mBitmapCache.clearAndRecycle();

		super.onDetachedFromWindow();
		try
		{
			if(onDetachedRun!=null)
				onDetachedRun.run();
		} catch(Exception e) {}
	}
	public void closeMe()
	{
		// The context must be an Activity; otherwise this cast throws ClassCastException.
		final Activity a=(Activity)getContext();
		
		a.finish();
		
	}
	
	public void setBackgroundAlpha(int a)
	{
		setBackgroundDrawable(new ColorDrawable(Color.argb(a,0,0,0)));
	}
	VRBackground background;
	
	public void colorsNormal()
	{
		
		int clr=0xFF6A767C;
		background.colorsNormal().set(clr);
		// btmColor comes from the same base color with factor 0.6.
		background.colorsNormal().btmColor=Draw.getDarkerColor(clr,0.6f);
		txt.setTextColor(0xFFffffff);
	}
	public void colorsWarning()
	{
		final int mycolor=0xFFA92121;
		background.colorsNormal().set(Draw.getDarkerColor(mycolor, 0.8f));
		background.colorsNormal().btmColor=Draw.getDarkerColor(mycolor,0.5f);
		txt.setTextColor(0xFFffffff);
	}
	
	public void setText(String s)
	{
		txt.setText(s);
	}
	public void setImage(int imageResId)
	{
		// The callback sets the loaded bitmap on imgView; the bitmap stays in mBitmapCache, which
		// is recycled on detach.
		mBitmapCache.getBitmap(getContext(), imageResId,new VRBitmapCache.BitmapPromise() {
			
			@Override
			public void gotBitmapInBackground(Bitmap bitmap) {
				imgView.setImage(bitmap);
			}
		});
	}
	public void setImage(Bitmap b)
	{
		imgView.setImage(b);
	}
	
	public boolean onBackButtonClicked(Activity a)
	{
		closeMe();
		// Returning true reports the back press as handled.
		return true;
	}

}
