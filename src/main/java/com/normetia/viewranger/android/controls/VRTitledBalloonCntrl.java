/*
 * Builds a balloon whose body is a vertical stack: a title panel on top and a content panel below,
 * wrapped in a BalloonWrapper placed against the given anchor rectangle. The constructor creates
 * and styles both panels and then rounds their corners. Callers fill the panels through
 * setTitleView and setContentView.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapGlobalCache;

public class VRTitledBalloonCntrl extends BalloonParent {
	
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * passed context here.
	 */
	private LinearLayout mBackPnl = new LinearLayout(getContext());
	private FrameLayout mTopPnl;
	private FrameLayout mContentPnl;
	protected VRBackground mTitleBg;
	protected VRBackground mContentBg;
	
	public VRTitledBalloonCntrl(Context _context, TooltipPositioner.AnchorRect anchorScreenRect) {
		super(_context);
		
		mBackPnl.setOrientation(LinearLayout.VERTICAL);

		// The whole stack becomes the balloon's content, and the wrapper supplies the corner
		// radius applied at the end of the constructor.
		BalloonWrapper bw = new BalloonWrapper(mBackPnl, anchorScreenRect);
		this.setBalloon(bw);
				
		mTopPnl = new FrameLayout(getContext());
		mBackPnl.addView(mTopPnl,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The cast holds because LinearLayout.addView attaches LinearLayout params. Width and
		// weight are then changed in place so the title stretches across the balloon.
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) mTopPnl.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.weight = 1;
		
		mTitleBg = new VRBackground(mTopPnl);
		mTopPnl.setBackgroundDrawable(mTitleBg);
		
		// The bottom panel stacks a 5dp shadow strip above the content frame. It draws its own
		// gradient background and sits 3dp below the title because of its top margin.
		LinearLayout pnlBtm = new LinearLayout(getContext());
		pnlBtm.setOrientation(LinearLayout.VERTICAL);
		mContentBg = new VRBackground(pnlBtm);
		pnlBtm.setBackgroundDrawable(mContentBg);
		mBackPnl.addView(pnlBtm,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp2 = (android.widget.LinearLayout.LayoutParams) pnlBtm.getLayoutParams();
		lp2.width = LayoutParams.MATCH_PARENT;
		lp2.weight = 1;
		lp2.topMargin = Draw.dpToPixel(getResources(), 3);
		
		pnlBtm.addView(Shadows.getShadowView(130, getContext()),LayoutParams.MATCH_PARENT, Draw.dpToPixel(this.getResources(), 5));
		
		mContentPnl = new FrameLayout(getContext());
		pnlBtm.addView(mContentPnl,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		((android.widget.LinearLayout.LayoutParams) mContentPnl.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;		
		int contentPaddTB = Draw.dpToPixel(this.getResources(), 4);
		int contentPaddLR = Draw.dpToPixel(this.getResources(), 6);
		mContentPnl.setPadding(contentPaddLR, 0, contentPaddLR, contentPaddTB);


		// Set styles
		mTitleBg.borderWidth = Draw.dpToPixel(getResources(), 1);
		mTitleBg.colorsNormal().borderColor = Color.argb(100, 0, 0, 0);
		// The title shows a tiled bitmap from the global cache, with a white-to-clear gradient
		// painted over it because drawColorsAboveBackgroundImg is set.
		mTitleBg.backgroundTiledImage = new BitmapDrawable(getResources(),
				VRBitmapGlobalCache.getCache().getBitmapOnSameThread(getContext(),R.raw.diag_blacker));
		mTitleBg.colorsNormal().topColor = Color.argb(50, 255, 255, 255);
		mTitleBg.colorsNormal().btmColor = Color.argb(0, 0, 0, 0);
		mTitleBg.drawColorsAboveBackgroundImg = true;
		
		mContentBg.colorsNormal().topColor = 0xff2d9f45;
		mContentBg.colorsNormal().btmColor = 0xff78d98d;	
		mContentBg.colorsNormal().borderColor = 0xff2d9f45;
		mContentBg.borderWidth = Draw.dpToPixel(getResources(), 1);
			
		// This runs last because it styles mTitleBg and mContentBg, which exist only from this
		// point.
		this.setCorners(bw.getRadiusForContent());
	}
	
	/** Change corners
	 * @param cornerRadius should be obtained from BalloonWrapper.getRadiusForContent()
	 */
	public void setCorners(int cornerRadius) {
		// Only the title's top corners and the content's bottom corners get the radius. The edges
		// where the two panels meet are left as they are.
		this.getBalloon().styleSetCorners(cornerRadius);
		mTitleBg.getCorners().setTopLR(cornerRadius);
		mContentBg.getCorners().setBtmLR(cornerRadius);
	}
		
	public void setTitleView(View v, int gravity) {
		mTopPnl.addView(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            
        // FrameLayout.addView attaches FrameLayout params, so the cast normally holds. If it
        // throws, the exception is swallowed and the view keeps its default gravity.
        try {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
			lp.gravity = gravity;
        } catch (Exception e) {} 
 	}
	
	public void setContentView(View v, int gravity) {
		mContentPnl.addView(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
            
        // Same as setTitleView, but the view goes into the padded content frame.
        try {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
			lp.gravity = gravity;
        } catch (Exception e) {} 
 	}
	
	
}
