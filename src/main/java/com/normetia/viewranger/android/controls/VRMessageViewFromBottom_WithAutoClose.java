/*
 * A full-screen message panel that slides up from the bottom over a translucent dark backdrop,
 * shows an icon and text, and finishes its hosting Activity when dismissed. The constructor builds
 * the panel stack: a focus field, a shadow, a white rule, then a VRBackground panel holding the
 * message row and a thin timer bar. Callers set text, image and colours, then call
 * calculateAndSetAutocloseTimer before the view is attached, because onAttachedToWindow reads
 * autocloseDuration to decide whether to show and start the timer. Tapping the backdrop, pressing
 * back or the timer running out all lead to closeMe, which animates the panel down and then
 * finishes the Activity.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRHandlesBackButton;

public class VRMessageViewFromBottom_WithAutoClose extends LinearLayout  implements HasVRBackground, VRHandlesBackButton 
{
	/**
	 * if you set runnable here, it will be executed when this view is detached from the window
	 */
	public Runnable onDetachedRun = null;
	
	/**
	 * Reading time per non-space character, and the range the computed auto-close duration is
	 * clamped to.
	 */
	private static final long ONE_LETTER_TIME_TO_READ = 175; //millis
	private static final long AUTOCLOSE_CALC_MIN = 8000; //millis
	private static final long AUTOCLOSE_CALC_MAX = 25000; //millis
	
	/**
	 * Zero or less means no auto-close. It is set by calculateAndSetAutocloseTimer and read in
	 * onAttachedToWindow.
	 */
	private long autocloseDuration = 0;
	
	
	//vars
	LinearLayout pnlBtm;
	EmptyFocusField empty;
	VRBackground background;
	VRImageView imgView;
	TextView txt;
	VRTimerView autocloseBar;
	VRBitmapCache mBitmapCache = new VRBitmapCache();
	// bitmaps from mBitmapCache are recycled in onDetachedFromWindow()

	public VRMessageViewFromBottom_WithAutoClose(Context context)
	{
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		// The dark backdrop has alpha 65 of 255; setBackgroundAlpha replaces it with a different
		// alpha.
		setBackgroundDrawable(new ColorDrawable(Color.argb(65, 0, 0, 0)));
		
		// Taps on the backdrop that no child consumes close the message.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeMe();
			}
		});
		
		//add template layout
		pnlBtm = new LinearLayout(context);
		pnlBtm.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// In this horizontal layout, bottom gravity pins the panel to the lower edge.
		addView(pnlBtm, lp);
		((LayoutParams)pnlBtm.getLayoutParams()).gravity = Gravity.BOTTOM;

		// This field is given focus 50 ms after the view is attached.
		empty = new EmptyFocusField(context);
		pnlBtm.addView(empty);
		pnlBtm.addView(Shadows.getShadowView(140, getContext(), true), LayoutParams.MATCH_PARENT, Draw.dpToPixel(getResources(), 6));
		
		View v = new View(getContext());
		v.setBackgroundColor(Color.WHITE);
		pnlBtm.addView(v, LayoutParams.MATCH_PARENT, Draw.dpToPixel(getResources(), 2));
		
		LinearLayout pnlItems = new LinearLayout(getContext());
		pnlItems.setOrientation(LinearLayout.VERTICAL);
		pnlBtm.addView(pnlItems, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		background = new VRBackground(pnlItems);
		pnlItems.setBackgroundDrawable(background);
		
		LinearLayout pnlMsg = new LinearLayout(context);
		pnlMsg.setOrientation(LinearLayout.HORIZONTAL);
		int padd = Draw.dpToPixel(getResources(), 25);
		// The padding is half of 25 dp on the left and top and the full 25 dp on the right and
		// bottom.
		pnlMsg.setPadding(padd/2, padd/2, padd, padd);
		pnlItems.addView(pnlMsg, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		imgView = new VRImageView(context);
		int imgWH = Draw.dpToPixel(getResources(), 35);
		pnlMsg.addView(imgView, imgWH, imgWH);
		((LayoutParams)imgView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
		
		txt = new TextView(context);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txt.setGravity(Gravity.LEFT);
		pnlMsg.addView(txt, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lp = (LayoutParams)txt.getLayoutParams();
		lp.gravity = Gravity.CENTER_VERTICAL;
		// A width of 0 with weight 1 lets the text take all the width left after the 35 dp icon
		// and the 10 dp margin.
		lp.width = 0;
		lp.weight = 1;
		lp.leftMargin = Draw.dpToPixel(getResources(), 10);
		
		pnlMsg.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap on the message while the timer is showing stops the countdown and
				// fades the bar out, keeping the message open. A later tap, or any tap when no
				// timer was set, closes the message.
				if (autocloseBar.getVisibility() == View.VISIBLE) {
					autocloseBar.cancelTimer();
					
					Animation a = Animations.fadeOut(300);
					a.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// INVISIBLE rather than GONE keeps the bar's 2 dp height, so the panel
							// does not change size.
							autocloseBar.setVisibility(View.INVISIBLE);
						}
					});
					
					autocloseBar.startAnimation(a);
				} else {
					closeMe();
				}
			}
		});

		autocloseBar = new VRTimerView(getContext());
		pnlItems.addView(autocloseBar, LayoutParams.MATCH_PARENT, Draw.dpToPixel(getResources(), 2));
		
		//colors
		colorsNormal();
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		try {
			// A zero duration hides the bar entirely, so no timer runs and the message stays until
			// it is closed by hand.
			if (autocloseDuration <= 0) {
				autocloseBar.setVisibility(View.GONE);
			} else {
				autocloseBar.setVisibility(View.VISIBLE);
				autocloseBar.startTimer(autocloseDuration);
				autocloseBar.setOnEndRunnable(new Runnable() {
					@Override
					public void run() {
						// post() runs closeMe on the UI thread, whatever thread the timer's end
						// callback arrives on.
						post(new Runnable() {
							@Override
							public void run() {
								closeMe();
							}
						});
					}
				});
			}
			
			postDelayed(new Runnable() {
				public void run() {
					empty.requestFocus();
				}
			}, 50);
			pnlBtm.startAnimation(Animations.inFromBottom(350));
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mBitmapCache.clearAndRecycle();
		if (onDetachedRun != null) onDetachedRun.run();
	}
	
	public void closeMe()
	{
		try {
			Animation a = Animations.outToBottom(200);
			a.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Only an Activity context is finished; with any other context, nothing more
					// happens once the animation ends.
					Context c = getContext();
					
					if (c instanceof Activity)
					{
						((Activity)c).finish();
					}
				}
			});
			pnlBtm.startAnimation(a);
		} catch (Exception e) { }
	}
	
	@Override
    public VRBackground bg()
    {
		// Returns the inner panel's background, not the backdrop drawable.
		return background;
    }	
	
	public void setBackgroundAlpha(int alpha)
	{
		setBackgroundDrawable(new ColorDrawable(Color.argb(alpha, 0, 0, 0)));
	}
    
    public void colorsNormal()
    {
    	int clr = 0xFF6A767C;
    	// set(clr) colours the whole normal state, then btmColor is replaced with
    	// Draw.getDarkerColor at factor 0.6 for the lower end of the gradient.
    	background.colorsNormal().set(clr);
    	//set its bottom border to be darker
    	background.colorsNormal().btmColor = Draw.getDarkerColor(clr, 0.6f);
    	txt.setTextColor(Color.WHITE);

    	// The timer bar's gradient colours are changed in place through its VRBackground's colour
    	// object.
    	autocloseBar.getVRBackground().getColors().topColor = 0xFF17D3FB;
    	autocloseBar.getVRBackground().getColors().btmColor = 0xFF1792FB;
    }
    
    public void colorsWarning()
    {
    	int mycolor = 0xFFA92121;
    	
    	background.colorsNormal().set(Draw.getDarkerColor(mycolor, 0.8f));
    	//set its bottom border to be darker
    	background.colorsNormal().btmColor = Draw.getDarkerColor(mycolor, 0.5f);
    	txt.setTextColor(Color.WHITE);

    	autocloseBar.getVRBackground().getColors().topColor = 0xFFEF8233;
    	autocloseBar.getVRBackground().getColors().btmColor = 0xFFB04D04;
    }
    
    public void setText(String text)
    {
    	txt.setText(text);
    }
    
    public void setImage(int resource)
    {
    	// The bitmap arrives through the cache callback and is passed to the image view; it
    	// belongs to mBitmapCache, which recycles it on detach.
    	mBitmapCache.getBitmap(getContext(), resource, new VRBitmapCache.BitmapPromise() {
    		@Override
    		public void gotBitmapInBackground(Bitmap bitmap) {
    			imgView.setImage(bitmap);
    		}
    	});
    }
    
    public void setImage(Bitmap resource)
    {
		imgView.setImage(resource);
    }

	@Override
	public boolean onBackButtonClicked(Activity a) {
		closeMe();
		// Returning true marks the back press as consumed by this view.
		return true;
	}

	/**
	 * uses txt.getText()
	 */
	public void calculateAndSetAutocloseTimer()
	{
		// Spaces are removed before counting, so only the other characters add reading time.
		int length = txt.getText().toString().replace(" ", "").length();
		// Example: 20 characters give 3500 ms, which is raised to the 8000 ms minimum; 60 give
		// 10500 ms; 100, the longest text that keeps a timer, give 17500 ms.
		long duration = Math.max(Math.min(length * ONE_LETTER_TIME_TO_READ, AUTOCLOSE_CALC_MAX), AUTOCLOSE_CALC_MIN);
		
		if (length > 100)
		{
			//if it is longer than 100 chars, never close it automatically
			duration = 0;
		}

		this.autocloseDuration = duration;
	}
}
