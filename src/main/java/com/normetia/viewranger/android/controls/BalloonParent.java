/*
 * A full-screen FrameLayout overlay that hosts one BalloonWrapper and acts as a VRPopup.
 * setBalloon adds the balloon invisibly. On the first attach, a 50 ms delayed post calls
 * positionAndShow. That method turns the balloon's screen-space anchor into overlay-local
 * coordinates and asks TooltipPositioner for a top-left point. It then re-adds the balloon at that
 * margin and fades it in. hide fades the overlay out over 200 ms, then sets it GONE and tells the
 * popup manager it can be removed.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.controls.TooltipPositioner.AnchorRect;
import com.normetia.viewranger.android.controls.TooltipPositioner.RPoint;
import com.normetia.viewranger.android.controls.TooltipPositioner.Size;
import com.normetia.viewranger.android.utils.VRUtils;

/** A top-most container overlay that hosts a balloon control inside it. 
 * The parent occupies the whole screen. The balloon is dynamically positioned */
public class BalloonParent extends FrameLayout implements VRPopup {
	
	private BalloonWrapper balloon;
	/**
	 * Reported to the popup manager through autoCloseOnBackgroundClicked().
	 */
	public boolean autoCloseOnBackgroundClick = true;
	/**
	 * Read in willBeShown to decide whether other popups are asked to hide.
	 */
	public boolean closeRestWhenShown = true;
	/**
	 * Set by hide() and not cleared anywhere in this class.
	 */
	private boolean mAnimatingClose = false;

	public BalloonParent(Context context) {
		super(context);
		VRUtils.prepareViewForDrawing(this);
	}

	public BalloonWrapper getBalloon() {
		return balloon;
	}

	public void setBaloon(View contents, AnchorRect anchorScreenRect) {
		setBalloon(new BalloonWrapper(contents, anchorScreenRect));
	}

	public void setBalloon(BalloonWrapper bl) {
		// Only one balloon is hosted; a previous one is detached before the new one is stored.
		if (balloon != null) removeView(balloon);
		balloon = bl;
		// INVISIBLE still takes part in layout, so the balloon gets measured before positioning
		// without showing at the default top-left spot.
		balloon.setVisibility(View.INVISIBLE);
		addView(balloon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Ensures positioning runs only once, even if the overlay is attached to a window again later.
	 */
	private boolean hasAttachedOnce = false;
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// we want to wait until my size is calculated...
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!hasAttachedOnce) {
					hasAttachedOnce = true;
					positionAndShow();
				}				
			}
		}, 50);

	}

	/** Returns true if positioned successfully. False means that no space was enough to position on, or we haven't been laid out yet */
	private boolean positionAndShow() {
		// The balloon's anchor is in screen coordinates, while TooltipPositioner works in this
		// overlay's coordinates. Example: anchor at screen (300, 500) with the overlay at (0, 75)
		// becomes local (300, 425).
		int[] myLocInScreen = new int[2];
		getLocationOnScreen(myLocInScreen);
		int myScrX = myLocInScreen[0];
		int myScrY = myLocInScreen[1];
		int myCoordAnchorX = balloon.getAnchorScreenCoords().x - myScrX;
		int myCoordAnchorY = balloon.getAnchorScreenCoords().y - myScrY;
		AnchorRect anchor = new AnchorRect(myCoordAnchorX, myCoordAnchorY, balloon.getAnchorScreenCoords().width, balloon.getAnchorScreenCoords().height);
		
		// An empty anchor is replaced by the shared EMPTY_ANCHOR sentinel rather than a translated
		// empty rect.
		if (balloon.getAnchorScreenCoords().isEmpty()) anchor = AnchorRect.EMPTY_ANCHOR;
		RPoint topLeft = TooltipPositioner.positionContentOnAnchor(
				new Rect(0, 0, getWidth(), getHeight()),
				new Size(balloon.getWidth(), balloon.getHeight()),
				anchor);

		// With no fitting position the balloon stays INVISIBLE. The delayed caller ignores this
		// result, so no retry happens.
		if (topLeft == null) return false;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.leftMargin = topLeft.x;
		lp.topMargin = topLeft.y;

		// The balloon is detached and re-added with new LayoutParams carrying the computed
		// margins.
		if (balloon.getParent() != null) {
			try {
				((ViewGroup)balloon.getParent()).removeView(balloon);
			} catch (Exception e) {}
		}

		// The fade-in starts before the view becomes visible and is re-added, so the first visible
		// frame already begins at alpha 0.
		balloon.startAnimation(Animations.fadeInFromAlpha(0, 240));
		balloon.setVisibility(View.VISIBLE);
		balloon.animateNowIfShould();
		addView(balloon, lp);

		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Fades the balloon out as the overlay leaves the window. This relies on a balloon having
		// been set.
		balloon.startAnimation(Animations.fadeOut(240));
		super.onDetachedFromWindow();
	}

	@Override
	public boolean autoCloseOnBackgroundClicked() {
		return autoCloseOnBackgroundClick;
	}

	@Override
	public View meAsView() {
		return this;
	}

	@Override
	public void hide(final VRPopupManager mngr) {
		// Keeps the manager for the animation callback, which runs after this method returns.
		final VRPopupManager pMgr = mngr; 
		mAnimatingClose = true;
		AlphaAnimation anim = new AlphaAnimation(1f, 0);
		anim.setDuration(200);
		anim.setInterpolator(new LinearInterpolator());
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Posting defers the removal out of the animation-end callback onto the next
				// message-loop turn.
				post(new Runnable() {
					public void run() {
						try {
							setVisibility(View.GONE);
							pMgr.popupCanBeFinallyRemoved(BalloonParent.this);
						} catch (Exception e) {}
					}
				});
			}});
		startAnimation(anim);
	}

	@Override
	public void willBeShown(VRPopupManager mgr) {
		// Passes false to notifyAllToHide on the manager before this popup appears.
		if (closeRestWhenShown)
			mgr.notifyAllToHide(false);
	}

	@Override
	public void setOnClosedByUser(Runnable onClosedByUser) {
		// Ignore - this item we close it ourselves - not by the user
	}

	@Override
	public boolean animatingClose() {
		return mAnimatingClose;
	}
}
