package com.normetia.viewranger.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRMapDocument.Theme;
import com.normetia.viewranger.android.controls.Draw;

public class VRSplashView extends LinearLayout
{
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private ImageView mImageViewMain;
	private ImageView mImageViewPartnerOrN;

	/**
	 * Set on the handler's thread as each logo arrives; both must be true before anything is
	 * revealed.
	 */
	private boolean mLogoMainImageLoaded = false;
	private boolean mLogoPartnerImageLoaded = false;
	/**
	 * Bound to the looper of the thread that builds the view, so posted runnables run there and
	 * may touch the views.
	 */
	private Handler mHandler = new Handler();
	
	private TextView mCopyright;
	private TextView mWebsiteText;
	private TextView mSplashText;
	private TextView mPartnerText;
	
	public VRSplashView(Context context)
	{
		super(context);
		
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xff000000);
				
		final int px10 = Draw.dp(10);
		
		Theme curTheme = VRMapDocument.getDocument().getTheme();
		
		String splashText = null;
		int splashLogo = 0;
		// Only the partner theme sets a caption and a partner logo. Under any other theme neither
		// view is created below, and the partner flag starts true so the main logo alone decides
		// the reveal.
		if ( curTheme == Theme.Lafuma )
		{
			splashText = getContext().getString(R.string.splash_partner_lafuma);
			splashLogo = R.drawable.splash_lafuma;
		}
		else
			mLogoPartnerImageLoaded = true; // no partner logo, so treat it as already loaded
		
		mImageViewMain = new ImageView(context);
		mImageViewMain.setScaleType(ScaleType.CENTER_INSIDE);
		// Zero height with weight 1 makes the main logo, the partner logo if present and the
		// bottom panel split the leftover height evenly, for example a third each under the
		// partner theme.
		addView(mImageViewMain,LayoutParams.MATCH_PARENT,0);
		LayoutParams lp = (LayoutParams) mImageViewMain.getLayoutParams();
		lp.weight = 1;

		lp.topMargin = Draw.dp(20);
		
		if ( splashText != null )
		{
			mPartnerText = new TextView(context);
			mPartnerText.setVisibility(GONE);
			mPartnerText.setBackgroundColor(Color.TRANSPARENT);
			mPartnerText.setGravity(Gravity.CENTER);
			mPartnerText.setTextSize(14);
			mPartnerText.setTextColor(0xffffffff);
			mPartnerText.setText(splashText);
			addView(mPartnerText,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		}
				
		if ( splashLogo != 0 )
		{
			mImageViewPartnerOrN = new ImageView(context);
			mImageViewPartnerOrN.setScaleType(ScaleType.CENTER_INSIDE);
			addView(mImageViewPartnerOrN,LayoutParams.MATCH_PARENT,0);
			lp = (LayoutParams) mImageViewPartnerOrN.getLayoutParams();
			lp.weight = 1;
			lp.leftMargin = lp.rightMargin = Draw.dp(15);
		}
				
		
		FrameLayout panelBottom = new FrameLayout(context);
		addView(panelBottom, LayoutParams.MATCH_PARENT, 0);
		((LayoutParams)panelBottom.getLayoutParams()).weight = 1;
		
		
		LinearLayout panelForText = new LinearLayout(context);
		panelForText.setOrientation(LinearLayout.VERTICAL);
		panelForText.setGravity(Gravity.CENTER);
		panelBottom.addView(panelForText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams)panelForText.getLayoutParams()).gravity = Gravity.CENTER;
		
		mCopyright = new TextView(context);
		mCopyright.setPadding(Draw.dp(20), 0, Draw.dp(20), px10*2);
		mCopyright.setBackgroundColor(Color.TRANSPARENT);
		mCopyright.setTextSize(13);
		mCopyright.setGravity(Gravity.CENTER);
		mCopyright.setTextColor(0xffffffff);
		mCopyright.setVisibility(GONE);
		panelForText.addView(mCopyright, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// getTextSize is in pixels, so 13 sp on a density-2 screen gives a cap of 26 × 25 = 650
		// px.
		mCopyright.setMaxWidth( (int)(mCopyright.getTextSize()*25) );
		
		mWebsiteText = new TextView(context);
		mWebsiteText.setBackgroundColor(Color.TRANSPARENT);
		mWebsiteText.setPadding(0, px10, 0, 0);
		mWebsiteText.setTextSize(15);
		mWebsiteText.setGravity(Gravity.CENTER);
		mWebsiteText.setTextColor(0xffade366);
		mWebsiteText.setVisibility(GONE);
		panelForText.addView(mWebsiteText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		mSplashText = new TextView(context);
		mSplashText.setBackgroundColor(Color.TRANSPARENT);
		mSplashText.setPadding(px10,0,px10,px10);
		mSplashText.setTextSize(15);
		mSplashText.setGravity(Gravity.CENTER);
		mSplashText.setTextColor(0xffffffff);
		mSplashText.setVisibility(GONE);
		panelForText.addView(mSplashText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		
		// The callback runs off the UI thread, so the view update is posted to the handler. A null
		// bitmap posts nothing, the main flag stays false and the screen is never revealed.
		mBitmapCache.getBitmap(getContext(), R.drawable.splash_main, new VRBitmapCache.BitmapPromise(){
				@Override
				public void gotBitmapInBackground(final Bitmap bitmap) {
					if (bitmap != null)
						mHandler.post(new Runnable(){
							public void run() {
								mLogoMainImageLoaded = true;
								mImageViewMain.setImageBitmap(bitmap);
								imageLoadedMakeTextVisible();
								}});
				}
			});
		
		if ( splashLogo != 0 )
		{
			mBitmapCache.getBitmap(getContext(), splashLogo, new VRBitmapCache.BitmapPromise(){
					@Override
					public void gotBitmapInBackground(final Bitmap bitmap) {
						if (bitmap != null)
							mHandler.post(new Runnable(){
								public void run() {
									mLogoPartnerImageLoaded = true;
									if ( mImageViewPartnerOrN != null )
										mImageViewPartnerOrN.setImageBitmap(bitmap);
									imageLoadedMakeTextVisible();
									}});
					}
				});
		
		}
	}
		
	/**
	 * Moves the website string out of the splash text. For example, "Welcome " followed by that
	 * string puts the string in the website view and "Welcome" in the splash view. If the string
	 * is absent the website view is cleared. A null argument clears only the splash text and
	 * leaves the website view as it was.
	 */
	public void setSplashText( String s )
	{
		if ( s != null )
		{
			final String WEBSITE = "www.outdoormaps.example";
			if ( s.contains(WEBSITE) )
			{
				s = s.replace(WEBSITE, "");
				mWebsiteText.setText(WEBSITE);
			}
			else
			{
				mWebsiteText.setText(null);
			}
			
			s = s.trim();
		}
		
		mSplashText.setText( s );
		
	}
	
	/**
	 * Trims surrounding whitespace; null clears the view.
	 */
	public void setCopyrightText( String s )
	{
		if ( s != null )
			s = s.trim();
		
		mCopyright.setText( s );		
	}
	
	/**
	 * Recycles the cached bitmaps while the image views may still point at them, so call this only
	 * once the splash is no longer drawn.
	 */
	public void clearResources() 
	{
		mBitmapCache.clearAndRecycle();
	}
	
	private void imageLoadedMakeTextVisible()
	{
		if ( mLogoMainImageLoaded && mLogoPartnerImageLoaded )
		{
			fadeInView(mImageViewMain);
			if ( mImageViewPartnerOrN != null )
				fadeInView(mImageViewPartnerOrN);
			
			if ( mPartnerText != null )
			{
				if ( mPartnerText.getText() == null )
					mPartnerText.setVisibility(INVISIBLE);
				else
				{
					fadeInView(mPartnerText);
					mPartnerText.setVisibility(VISIBLE);
				}
			}
			
			if ( mCopyright.getText() == null || mCopyright.getText().toString().length() == 0 )
			{
				mCopyright.setVisibility(GONE);
			}
			else
			{
				fadeInView(mCopyright);
				mCopyright.setVisibility(VISIBLE);
			}

			if ( mWebsiteText.getText() == null )
				mWebsiteText.setVisibility(INVISIBLE);
			else
			{
				fadeInView(mWebsiteText);
				mWebsiteText.setVisibility(VISIBLE);
			}

			if ( mSplashText.getText() == null )
				mSplashText.setVisibility(INVISIBLE);
			else
			{
				fadeInView(mSplashText);
				mSplashText.setVisibility(VISIBLE);
			}
		}
	}
	
	private void fadeInView( View v )
	{
	}
}
