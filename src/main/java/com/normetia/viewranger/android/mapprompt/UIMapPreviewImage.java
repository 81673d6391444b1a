/*
 * Shows a map preview at a fixed collapsed height and, once a URL image has arrived, grows toward
 * that image's fitted height when tapped and shrinks back on the next tap. A default bitmap fills
 * the view until then. Bitmap callbacks from the cache and every animation tick are posted to one
 * Handler, so all view changes happen on the thread that built the view. Height animation is
 * driven by a java.util.Timer, and the timer's existence doubles as the "animating" flag. The
 * image view's zoom animation runs only while the view is collapsed and idle. The panel width and
 * side shadows track the bitmap width.
 */
package com.normetia.viewranger.android.mapprompt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.Timer;
import java.util.TimerTask;

/** Map preview image that expands and collapses when tapped */
@Deprecated
public class UIMapPreviewImage extends FrameLayout {

	/** Height when collapsed (not animating or expanded) */
	private int mCollapsedHeight = 0;

	/** Bitmap image cache */
	private VRBitmapCache mBitmapCache;

	/** Main image panel */
	private LinearLayout mImgPanel;
	/** Side shadows */
	private View mImgPanelShadowLeft, mImgPanelShadowRight;

	/** Image holder */
	private UIAnimatedImageView mImageView;
	/** Got images */
	private boolean mGotImages = false;

	/** Text label */
	private TextView mLabel;

	/**
	 * Created with the field initialisers, so it is bound to the looper of the thread that
	 * constructs the view.
	 */
	private Handler mHandler = new Handler();

	/** Optional callback when expanding */
	private Runnable mOnAnimationExpandingStep = null;
	/** Optional callback when collapsing */
	private Runnable mOnAnimationCollapseStarted = null;


	/**
	 * setHeight_ is the collapsed image height in pixels, and it is also the lower bound for the
	 * expanded height.
	 */
	public UIMapPreviewImage(Context context_, final VRBitmapCache bitmapCache, int setHeight_) {
		super(context_);
		mCollapsedHeight = setHeight_;

		mBitmapCache = bitmapCache;

		final int fontSize = Draw.getDefaultTextSize(context_);

		final VRBackground bg = new VRBackground(this);
		this.setBackgroundDrawable(bg);
		bg.colorsNormal().set(0xff777777);
		//diagonal background pattern
		mBitmapCache.getBitmap(context_, R.raw.diag_white,
				new VRBitmapCache.BitmapPromise() {
					@Override
					public void gotBitmapInBackground(final Bitmap bmp_) {
						// A null pattern leaves the plain grey fill; a non-null one is assigned
						// only on the handler thread.
						if (bmp_ != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									bg.backgroundTiledImage = new BitmapDrawable(getResources(), bmp_);
								}
							});
						}
					}
				});

		//main image panel
		final int shadowWidth = fontSize/3;
		mImgPanel =  new LinearLayout(context_);
		{
			// Added before the label and shadow strips, so those later children draw on top of the
			// image.
			addView(mImgPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((LayoutParams)mImgPanel.getLayoutParams()).gravity =  Gravity.CENTER_HORIZONTAL;
			//left shadow
			mImgPanelShadowLeft = Shadows.getShadowViewLR(90, context_, true);
			// Created here but added after the image view, so the row order is left shadow, image,
			// right shadow.
			mImgPanelShadowRight = Shadows.getShadowViewLR(90, context_, false);
			mImgPanel.addView(mImgPanelShadowLeft,  shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			//main image
			mImageView = new UIAnimatedImageView(context_);
			mImgPanel.addView(mImageView, ViewGroup.LayoutParams.MATCH_PARENT, mCollapsedHeight);
			LinearLayout.LayoutParams imgLayoutParams = (LinearLayout.LayoutParams) mImageView.getLayoutParams();
			// Zero width with weight 1 lets the image take whatever width the two shadows leave.
			imgLayoutParams.width = 0;
			imgLayoutParams.weight = 1;
			//right shadow
			mImgPanel.addView(mImgPanelShadowRight, shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		//start with a default picture until the URL image arrives
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, and a map preview needs no alpha.
		bitmapOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmapCache.getBitmapWithRawResource(context_,
				R.raw.img_map_preview_default,
				bitmapOpts, -1, new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(final Bitmap bmp_) {
				// Unlike onGotImage, this path does not set mGotImages, so taps stay ignored while
				// only the default picture is shown.
				mImageView.setImageOnlyIfEmpty(bmp_);
			}
		});
		//--------------------------
		//label


		mLabel = new TextView(context_);
		mLabel.setVisibility(View.GONE);
		mLabel.setTextSize(UIControls.standardTextSize(context_)*0.6f);
		mLabel.setTextColor(0xffffffff);
		mLabel.setPadding(fontSize/2,0,fontSize/2, 0);

		addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams labelLayoutParams = (LayoutParams) mLabel.getLayoutParams();
		labelLayoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
		// Shifting left by the 1dp border width pushes the label's left border just outside the
		// view edge.
		labelLayoutParams.leftMargin = -ScreenUtils.dp(1);

		VRBackground labelBG = new VRBackground(mLabel);
		mLabel.setBackgroundDrawable(labelBG);
		labelBG.colorsNormal().set(0x80000000);
		labelBG.borderWidth = ScreenUtils.dp(1);
		labelBG.getCorners().topR = fontSize/2;


		{
			//top shadow over image
			View shadowView = Shadows.getShadowView(220, context_);
			// Top and bottom strips are added last, so they overlay the image panel.
			addView(shadowView, ViewGroup.LayoutParams.MATCH_PARENT, shadowWidth);
			((LayoutParams)shadowView.getLayoutParams()).gravity = Gravity.TOP;

		}
		{
			//bottom shadow over image
			View shadowView = Shadows.getShadowView(220, context_, true);
			addView(shadowView, ViewGroup.LayoutParams.MATCH_PARENT, shadowWidth);
			((LayoutParams)shadowView.getLayoutParams()).gravity = Gravity.BOTTOM;
		}

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until a URL image has been applied.
				if(mGotImages) {
					animateExpandCollapse();
				}
			}
		});
	}

	/**
	 * Only the image view's height changes; the panel wraps its content, so this frame resizes
	 * with it.
	 */
	private void setImagesHeight(int height_) {
		ViewGroup.LayoutParams LayoutParams = mImageView.getLayoutParams();
		LayoutParams.height = height_;
		mImageView.setLayoutParams(LayoutParams);
		invalidate();
		requestLayout();
	}

	/**
	 * A null bitmap is ignored, so a failed URL load keeps the default image and leaves tapping
	 * disabled. On success, zoom and panel width are recomputed after mGotImages is set, because
	 * both depend on it.
	 */
	private VRBitmapCache.BitmapPromise onGotImage() {
		return new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(final Bitmap bmp_) {
				if (bmp_ != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImage(bmp_);
							mGotImages = true;
							adjustZoomAnimation();
							adjustImageViewWidth();
						}
					});
				}
			}
		};
	}

	/**
	 * Invoked on the handler thread on every expanding tick, including the last one.
	 */
	void setOnAnimationExpandingStep(Runnable onAnimationExpandingStep) {
		mOnAnimationExpandingStep = onAnimationExpandingStep;
	}

	/**
	 * Invoked on the handler thread when a tap starts a collapse.
	 */
	void setOnAnimationCollapseStarted(Runnable onAnimationCollapseStarted) {
		mOnAnimationCollapseStarted = onAnimationCollapseStarted;
	}

	/**
	 * Both previews then share one zoom position keeper, so their zoom animations move together.
	 */
	void keepZoomInSyncWith(UIMapPreviewImage other) {
		// The manager is created on the other preview when it has none, so both end up sharing it.
		// Whatever manager this view held before is replaced.
		UIPositionKeepersMgr mgr = other.mImageView.getAnimationPositionMgr();
		if (mgr == null) {
			mgr = new UIPositionKeepersMgr();
			other.mImageView.setAnimationPositionMgr(mgr);
		}
		mImageView.setAnimationPositionMgr(mgr);
	}

	/**
	 * A null URL is ignored and leaves the default picture in place.
	 */
	public void setImageUrl(String url) {
		if(url==null) {
			return ;
		}
		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		mBitmapCache.getBitmapWithUrl(getContext(), url, bitmapOpts, -1, onGotImage());
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
		// Posted so the recomputation runs after this size pass, when getWidth() already returns
		// the new width.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adjustZoomAnimation();
				adjustImageViewWidth();
			}
		});
    }

	/**
	 * The zoom factor is view width divided by bitmap width, clamped to 0.25..1. For example, a
	 * 540-wide view and a 1080-wide bitmap give 0.5; a 4000-wide bitmap gives 0.135, raised to
	 * 0.25; a 400-wide bitmap gives 1.35, capped at 1.
	 */
	private float getZoomFactor() {
		Bitmap image = mImageView.getImage();
		if(image==null) {
			return  1;
		}
		return Math.max(0.25f, Math.min(1, (float)getWidth() / image.getWidth()));
	}

	/**
	 * Zoom is enabled only when a URL image is loaded, no height timer exists and the view is not
	 * expanded; otherwise it is forced to 1x.
	 */
	void adjustZoomAnimation() {
		if(mGotImages
				&& ! isAnimatingHeight()
				&& ! mIsExpanded) {
			//enable, calculate zoom factor
			mImageView.setZoomAnimation(true, getZoomFactor());
		} else {
			//disable, 1x
			mImageView.setZoomAnimation(false, 1);
		}
	}

	// Animation with timer


	/** True when expanded (before collapsing) */
	private boolean mIsExpanded = false;
	/** Height when expanded, calculated automatically */
	private int mExpandedHeight = 0;
	/**
	 * Pixels added or removed per timer tick.
	 */
	private int mStep = 1;

	/** Start expanding or collapsing animation */
	private void animateExpandCollapse() {
		// The target height is recomputed only when expanding; a collapse reuses the last value.
		if( ! mIsExpanded) {
			//calculate height

			mExpandedHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.8);

			//real image height, fits into width?
			float imgHeight = mExpandedHeight;
			try {
				// The fitted height is the bitmap aspect ratio times the current view width. If
				// this throws, the 80% screen cap is kept.
				imgHeight = (float)mImageView.getImage().getHeight() / mImageView.getImage().getWidth() * mImageView.getWidth();
			} catch(Exception ignored) {}

			// Example: a 2000 px screen gives 1600; a 1000x500 bitmap in a 540-wide view gives
			// 270, which is smaller, so 270 is used; with a 300 collapsed height, the result is
			// raised to 300.
			if(mExpandedHeight > imgHeight) {
				mExpandedHeight = (int) imgHeight;
			}
			//never smaller than the collapsed height
			mExpandedHeight = Math.max(mCollapsedHeight, mExpandedHeight);
		}

		//animate in 4 steps
		mStep = Math.max(1, ((mExpandedHeight-mCollapsedHeight) / 4));

		// mIsExpanded is still true here, because it flips only when a collapse reaches its end.
		if(mIsExpanded) {
			if(mOnAnimationCollapseStarted!=null) {
				mOnAnimationCollapseStarted.run();
			}
		}
		// Any running timer is cancelled first. A tap while expanding recomputes the target and
		// keeps expanding; a tap while collapsing keeps collapsing and runs the collapse callback
		// again. Example: going from 200 to 270 gives a step of 17, and the fifth tick clamps to
		// 270.
		startTimer();
	}

	/**
	 * Non-null exactly while a height animation is running.
	 */
	private Timer mAnimTimer = null;

	/** Stop timer */
	private void timerStop() {
		// Cancelling stops future ticks, but runnables already posted to the handler still arrive;
		// timerTicked drops them.
		if(mAnimTimer!=null) {
			mAnimTimer.cancel();
			mAnimTimer = null;
		}
	}

	/** Timer is running? */
	private boolean isAnimatingHeight() {
		return mAnimTimer != null;
	}


	/**
	 * The first tick comes after 5 ms and then every 25 ms on the timer's own thread. Each tick is
	 * posted to the handler so that layout changes stay on the view's thread.
	 */
	private void startTimer() {
		timerStop();
		mAnimTimer = new Timer();

		mAnimTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						timerTicked();
					}
				});
			}
		}, 5, 25);

	}

	/** Timer event, change image height */
	private void timerTicked() {
		// Drops ticks that were posted before the timer was stopped.
		if(!isAnimatingHeight()) {
			return;
		}
		int nNewHeight;

		// Starting from the measured height lets a restarted animation continue from wherever the
		// last one stopped.
		int nCurrentHeight = mImageView.getHeight();

		if(mIsExpanded) {
			//collapse
			nNewHeight = nCurrentHeight - mStep;
			// Clamps so the height never goes below the collapsed size.
			if(nNewHeight<=mCollapsedHeight) {
				//stop
				timerStop();
				mIsExpanded = false;
				nNewHeight = mCollapsedHeight;
			}
		} else {
			//expand 1 step
			nNewHeight = nCurrentHeight + mStep;
			// Clamps at the target and marks the view expanded, so the next tap collapses it.
			if(nNewHeight>=mExpandedHeight) {
				//stop
				timerStop();
				mIsExpanded = true;
				nNewHeight = mExpandedHeight;
			}

			if(mOnAnimationExpandingStep!=null) {
				//progressive callback
				mOnAnimationExpandingStep.run();
			}
		}


		// On the final tick the timer is already null, so zoom comes back on only when the view
		// has just finished collapsing.
		adjustZoomAnimation();
		setImagesHeight(nNewHeight);
	}

	/**
	 * Before a URL image arrives, the limit is Integer.MAX_VALUE, so the panel fills the width.
	 * With a 400-wide bitmap in a 1080-wide view, the panel becomes 400 wide, is centred by its
	 * gravity and shows both shadows. With a 2000-wide bitmap, the panel fills the view and the
	 * shadows are hidden.
	 */
	private void adjustImageViewWidth() {
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams = mImgPanel.getLayoutParams();
				// If the panel has no layout params, nothing is changed.
				if(layoutParams==null) {
					return;
				}
				final int imgMaxWidth;
				Bitmap bmp = mImageView.getImage();
				if(mGotImages==false || bmp == null) {
					imgMaxWidth = Integer.MAX_VALUE;
				} else {
					imgMaxWidth = bmp.getWidth();
				}

				boolean parentIsLargerThanImages = imgMaxWidth < getWidth();

				//side shadows only when the image is narrower than this view
				int shadowViz = View.GONE;
				if(parentIsLargerThanImages == false) {
					layoutParams.width = LayoutParams.MATCH_PARENT;
				} else {
					layoutParams.width = imgMaxWidth;
					shadowViz = View.VISIBLE;
				}
				mImgPanel.setLayoutParams(layoutParams);
				mImgPanelShadowLeft.setVisibility(shadowViz);
				mImgPanelShadowRight.setVisibility(shadowViz);
			}
		});
	}

}
