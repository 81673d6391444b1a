/*
 * A full-frame popup whose inner panel slides down from the top edge; how much of it is visible is
 * set by a negative top margin on that panel, called the hid height here. The constructor stacks a
 * dim view and a touch-blocking view under the panel, which holds a content row above a bottom
 * handle. Touches on the handle go to a VRPopupPullDownListener, which moves the panel back
 * through the DragAdapter callbacks. setPopupContentAdapter supplies the content and enters the
 * mid-height state, and attaching to a window asks the listener to go to mid height. hide either
 * removes the popup at once or slides it up first, then tells the VRPopupManager it can be
 * removed.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

@Deprecated
public class VRPopupDragable extends FrameLayout implements VRPopup {
	
	public static class Args {
		
		//if false, the popup is narrower than the screen in landscape
		public boolean landscapeFullWidth = false;
	}
	
	/**
	 * Supplies a new content view each time the popup enters the mid-height state; the flag is
	 * true when that change came from a drag.
	 */
	public interface PopupAdapter {
		View getContentFor_MidHeight(Context cxt, boolean take_close_to_swipe);
		
	}
	
	private static final int STATE_1_MID_HEIGHT = 1;
	private static final int STATE_2_MIN_HEIGHT = 2;
	
	protected VRPopupManager mPopupManager; //link to control popup
	
	private VRLinearLayout mBack;
	
	private PopupAdapter mContentPovider = null;
	private boolean mAnimateOut = true;
	private boolean mAnimatingOut = false;
	private Runnable mOnClosedByUserRun = null;
	
	private boolean mIsAttachedToWindow = false;
	private Runnable mOnPopupStoppedMoving = null;
	
	private BtmBar mBottomBar;
	
	//pull down listener
	private VRPopupPullDownListener mDragTouchHandler;

	/**
	 * Hook for subclasses, called only when the state really changes, before the content is
	 * swapped and before mMyState is updated.
	 */
	protected void stateWillChange(int newState) {} 

	public VRPopupDragable(Context cxt, VRPopupManager popupMngr) {
		this(cxt, popupMngr, new Args());
	}

	private VRLinearLayout mPnlOuterBorder;
	private VRLinearLayout mPnlContent;
	private VRLinearLayout mBottomPanel;
	
	/**
	 * Starts at 0, which matches neither state, so the first request for mid height is not skipped
	 * as a repeat.
	 */
	private int mMyState = 0;
	public VRPopupDragable (Context cxt, VRPopupManager popupMngr, Args args) {
		super(cxt);

		mPopupManager = popupMngr;
		
		//prepare
		setDrawingCacheEnabled(false);

		// Runs before any child is added; when a subclass opts in, a VRPopupDragable that is
		// already visible is told to hide without its slide-out animation.
		if (autoDisableAnimationsIfShould()) disableAnimationsIfReplacingSimilarPopup(mPopupManager);
		
		//background dim
		if (true) {
			mBackDim = new View(getContext());
			addView(mBackDim, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		//blocks touches to the UI behind
		mBackTouchBlock = new View(getContext());
		// Hidden at first and set GONE again on entering mid height; when shown, its empty click
		// listener takes clicks meant for views behind.
		mBackTouchBlock.setVisibility(View.GONE);
		mBackTouchBlock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//consume the click
			}
		});
		addView(mBackTouchBlock, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		//back frame
		this.setVisibility(VISIBLE);
		mBack = new VRLinearLayout(getContext());
		mBack.setOrientation(LinearLayout.VERTICAL);
		mBack.setClipChildren(false);
		int full_back_height = full_back_height();
    int layout_w = LinearLayout.LayoutParams.MATCH_PARENT;
    if(!args.landscapeFullWidth) {
      DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
      if(dm.widthPixels > dm.heightPixels){
        // In landscape, unless landscapeFullWidth is set, the panel is 80% of the screen width but
        // never narrower than the screen height; on 1920×1080, max(1536, 1080) gives 1536.
        layout_w = (int) Math.max(dm.widthPixels * 0.80, dm.heightPixels);
      }
    }
    addView(mBack, layout_w, full_back_height);
		LayoutParams linlp = (FrameLayout.LayoutParams)mBack.getLayoutParams();
		// The panel starts fully above the frame, the same as a hid height equal to
		// full_back_height().
		linlp.topMargin = -full_back_height;
		linlp.gravity = Gravity.CENTER_HORIZONTAL;
	
		//put linearlayout for border
		mPnlOuterBorder = new VRLinearLayout(getContext()); {
			mPnlOuterBorder.setOrientation(LinearLayout.VERTICAL);
			mPnlOuterBorder.setClipChildren(false);
		}
		mBack.addView(mPnlOuterBorder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		{
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams)mPnlOuterBorder.getLayoutParams();
			// Zero height with weight 1 lets the border panel take whatever height the bottom
			// panel leaves within the fixed-height back panel.
			llp.height = 0;
			llp.weight = 1;
		}
		
		//add linear content
		mPnlContent = new VRLinearLayout(getContext());
		mPnlContent.setOrientation(LinearLayout.HORIZONTAL);
		mPnlContent.setClipChildren(false);
		mPnlOuterBorder.addView(mPnlContent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mBottomPanel = new VRLinearLayout(getContext());
		mBottomPanel.setOrientation(LinearLayout.VERTICAL);
		mBack.addView(mBottomPanel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		{
			LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams)mBottomPanel.getLayoutParams();
			llp.gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		if (true) {
			mPnlOuterBorder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					//consume clicks so they don't reach the views behind
				}
			});
		}
		if (true) {
			mBottomPanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					//consume clicks so they don't reach the views behind
				}
			});
		}
		if (true) {
      VRPopupPullDownListener.DragAdapter dragAdapter = new VRPopupPullDownListener.DragAdapter() {
        @Override
        public void setHidHeight(int v) {
          VRPopupDragable.this.setHidHeight(v);
        }

        @Override
        public int getHidHeightNow() {
          return VRPopupDragable.this.getHidHeightNow();
        }

        @Override
        public int getScrollVerticalLengthToTriggerTransition() {
          // Drag distance needed to switch state: 20% of the manager's height in the min state and
          // 35% of the panel height otherwise, e.g. 126px for a 360px panel.
          if(getMyState() == STATE_2_MIN_HEIGHT) {
            return (int) (mPopupManager.getHeight() * .2); //20% of full height
          } else {
            return (int) (full_back_height()*.35f);
          }
        }

        @Override
        public void hideFromTouch() {
          // Hides first, then runs the user-close callback; the callback still runs when hide
          // returns early because the popup is already animating out.
          hide(mPopupManager);
          if (mOnClosedByUserRun != null) mOnClosedByUserRun.run();
        }

        @Override
        public Context getContext() {
          return VRPopupDragable.this.getContext();
        }

        @Override
        public void executeOnUI(final Runnable r) {
          // post queues r on this view's message queue, so it runs later on the UI thread rather
          // than inline.
          post(new Runnable() {
            @Override
            public void run() {
              try {
                r.run();
              } catch (OutOfMemoryError outOfMemoryError) {
              }
            }
          });
        }

        @Override
        public int getControlsFullHeight() {
          return full_back_height();
        }

        @Override
        public boolean getCurrentStateIsMidHeight() {
          return getMyState() == STATE_1_MID_HEIGHT;
        }

        @Override
        public void changeToMidHeight() {
          // from_touch is true here, so the adapter knows the content is being built because of a
          // drag.
          setStateAndContent(STATE_1_MID_HEIGHT, true);
        }

        @Override
        public int getCurrentStateTargetHidHeight() {
          return VRPopupDragable.this.getCurrentStateTargetHidHeight();
        }

        @Override
        public void onBartouched(boolean y) {
          if(mBottomBar != null) {
            mBottomBar.setColor(y);
          }
        }

        @Override
        public boolean isAttachedToWindow() {
          return mIsAttachedToWindow;
        }

        @Override
        public void modeChangedToNothing() {
          if(mOnPopupStoppedMoving != null) mOnPopupStoppedMoving.run();
        }
      };
			mDragTouchHandler = new VRPopupPullDownListener(dragAdapter);
			
		}
		// Only the bottom handle starts drags; touches on the content above it are not passed to
		// the listener.
		mBottomPanel.setOnTouchListener(mDragTouchHandler);
	} //Constructor

	@Override protected void onAttachedToWindow() {
		// Set before gotoMidHeight, so the adapter's isAttachedToWindow already reports true while
		// the listener moves the panel.
		mIsAttachedToWindow = true;
	  mDragTouchHandler.gotoMidHeight();
		super.onAttachedToWindow();
	}
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mIsAttachedToWindow = false;
  }

	public void setOnPopupStoppedMoving(Runnable onPopupStoppedMoving) {
		mOnPopupStoppedMoving = onPopupStoppedMoving;
	}

	public boolean isInMidHeightState() {
		return getMyState() == STATE_1_MID_HEIGHT;
	}

	/**
	 * The drag handle under the content, for a tip that points at it.
	 */
	public View getViewforTip() {
		return mBottomPanel;
	}

	/**
	 * The content's area on screen (the whole popup before content is set), for a tip about it.
	 */
	public Rect getRectForTipAboutContent() {
		// Falls back to the whole panel until content has been set.
		View content = getContentView() != null ? getContentView() : mBack;
		int[] location = new int[2];
		content.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + content.getWidth(), location[1] + content.getHeight());
	}

	public final View getContentView() {
    return last_content_view;
  }

  protected void gotoFullHeight(boolean forceEvenIfSettedBefore) {
		mDragTouchHandler.gotoFullHeight(forceEvenIfSettedBefore);
	}
	protected void gotoMidheight() {
		mDragTouchHandler.gotoMidHeight();
	}

	private int full_back_height() { return ScreenUtils.dp(180); }
	/**
	 * Pixels of the panel now above the top edge, read back from the negative top margin that
	 * setHidHeight writes.
	 */
	public int getHidHeightNow() { return Math.abs( ((LayoutParams)mBack.getLayoutParams()).topMargin ); } 
	/**
	 * Smallest hid height, the sum of the two panels' border widths; with the values from
	 * setColorAndBorders this is 3 + 0 = 3px.
	 */
	private int getHidHeightMin() { return mPnlOuterBorder.bg().borderWidth + mPnlContent.bg().borderWidth; }
	private View mBackDim;
	private View mBackTouchBlock;
	
	public int getCurrentStateTargetHidHeight() {
		if (getMyState() == STATE_2_MIN_HEIGHT) {
			return getHidHeightMin();
		}
		else {
			// Without content there is nothing to reveal; when this is passed to setHidHeight it
			// is clamped to full_back_height(), which keeps the panel fully hidden.
			if (last_content_view == null) return 3000;
			
			int[] view_location = new int[2];
			mBack.getLocationOnScreen(view_location);
			int popupThisTop = view_location[1];
			last_content_view.getLocationOnScreen(view_location);
			int contentTop = view_location[1];
			
			// Hides the part of the panel above the content's top; e.g. a panel top at y=-300 and
			// a content top at y=-100 give 200.
			return contentTop - popupThisTop;
		}
	}
	
	private void setHidHeight(int v) {
		int full_back_height = full_back_height();
		// Clamped to the range from getHidHeightMin() to full_back_height(); with a min of 3 and a
		// full height of 360, -10 becomes 3 and 500 becomes 360.
		v = Math.min(Math.max(v, getHidHeightMin()), full_back_height);
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams)mBack.getLayoutParams();
		llp.topMargin = -v;
		// setLayoutParams requests a new layout, so the changed margin actually moves the panel.
		mBack.setLayoutParams(llp);
		dimBackground(v);
	}
	
	public void setColorAndBorders(int global_border_color, int border_color) {
		
		int color_green_2 = this.getResources().getColor(R.color.colorPrimaryGreen); 

		{
			mBack.setPadding( 0, 0, 0, 0);
			mPnlOuterBorder.setPadding( 0, 0, 0, 0);
		}

		{
			mPnlOuterBorder.bg().getCorners().setBtmLR(0);
			// This border width feeds getHidHeightMin().
			mPnlOuterBorder.bg().borderWidth = 3;
			mPnlOuterBorder.bg().colorsNormal().borderColor = global_border_color;
		}
		
		{
			mPnlContent.bg().borderWidth = 0;
			mPnlContent.bg().colorsNormal().topColor = color_green_2;
			mPnlContent.bg().colorsNormal().btmColor = color_green_2;
			mPnlContent.bg().colorsNormal().borderColor = border_color;
			int padd = 2;
			mPnlContent.setPadding(padd, padd, padd, padd);
			mPnlContent.bg().getCorners().setBtmLR(0);
			if (Build.VERSION.SDK_INT >= 21) mPnlContent.setElevation(ScreenUtils.dp(4));
		}
		
		{
			boolean hiDpi = getContext().getResources().getDisplayMetrics().density > 1.25f;
			// With the outer border's bottom padding just set to 0, the handle gets a top margin
			// of 1px on screens denser than 1.25 and 0 elsewhere.
			int cut_off = hiDpi? 1 : 0;
			((LinearLayout.LayoutParams)mBottomPanel.getLayoutParams()).topMargin = -(mPnlOuterBorder.getPaddingBottom() - cut_off);
		}
	}
	

	public void setAnimateOut(boolean animate_out) { mAnimateOut = animate_out; }
	
	public void setPopupContentAdapter(PopupAdapter contentProvider) {
		mContentPovider = contentProvider;
		// Enters mid height right away so content exists before the popup is shown; from_touch is
		// false here.
		setStateAndContent(STATE_1_MID_HEIGHT, false);
	}
	
	private View last_content_view = null; 
	
	private int getMyState() { return mMyState; }
	
	private void setStateAndContent(int newState, boolean from_touch) {
		if (mContentPovider == null) return;
		
		// Without an adapter, or when the state is unchanged, nothing is rebuilt, so repeated
		// requests are harmless.
		if (mMyState == newState) return;
		stateWillChange(newState);
		
		View content_view_to_remove = last_content_view;
		View content_view_new = null;
		
		configureBtmPanelSize(newState);
		
		if (newState == STATE_1_MID_HEIGHT) {
			mMyState = STATE_1_MID_HEIGHT;
			content_view_new = mContentPovider.getContentFor_MidHeight(getContext(), from_touch);
			mPnlContent.addView(content_view_new, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			LinearLayout.LayoutParams flp = (LinearLayout.LayoutParams)content_view_new.getLayoutParams();
			// Bottom gravity keeps the content pressed against the handle below it.
			flp.gravity = Gravity.BOTTOM;
			
			mBackTouchBlock.setVisibility(View.GONE);
		}

		// The old view is removed only after the new one is added; when the new state is not mid
		// height, the old view is removed and last_content_view becomes null.
		if (content_view_to_remove != null) mPnlContent.removeView(content_view_to_remove);

		last_content_view = content_view_new;
		
	}
	
	@Override public void willBeShown(VRPopupManager manager) {
		//hide all others
		manager.notifyAllToHide(false);
	}
	@Override public void hide(VRPopupManager mngr) {
		if (mngr == null){
			return;
		}
		
		// mAnimatingOut is never reset, so the popup hides only once and later calls stop here.
		if (mAnimatingOut) return;
		mAnimatingOut = true;
		
		if (!mAnimateOut) {
			setVisibility(View.GONE);
			mngr.popupCanBeFinallyRemoved(this);
			invalidate();
		}
		else {
			Animation anim = getAnimationOut();
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					// Removal is posted, so it happens after the animation callback has returned
					// rather than inside it.
					post(new Runnable() {
						public void run() {
							setVisibility(View.GONE);
							mngr.popupCanBeFinallyRemoved(VRPopupDragable.this);
						}
					});
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}});
			startAnimation(anim);
		}
	}
	
	protected boolean autoDisableAnimationsIfShould() { return false; }
	
	//if popup is showing to replace itself, sliding out animation may be not necessary and even bad - animations have order
	private void disableAnimationsIfReplacingSimilarPopup(VRPopupManager mngr) {
		if (mngr == null) return;
		
		for (VRPopup p : mngr.getAllVisible()) {
			// Only the first visible VRPopupDragable found is changed; any others keep their
			// animation.
			if (!(p.meAsView() instanceof VRPopupDragable)) continue;
			((VRPopupDragable)p).setAnimateOut(false);
			break;
		}
		
	}
	
	public Animation getAnimationOut() {
		// Slides up by its own full height from where it stands, speeding up over 400ms.
		TranslateAnimation aninOut = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f, 
			Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, -1.f);
		
		aninOut.setDuration(400);
		aninOut.setInterpolator(new AccelerateInterpolator());
		
		return aninOut;
	}

	@Override public boolean autoCloseOnBackgroundClicked() { return true; }
	private void configureBtmPanelSize(int newState) {}
	private void dimBackground(int hid_height) {}

  @Override public void setOnClosedByUser(Runnable r) { mOnClosedByUserRun = r; }
	
	@Override public View meAsView() { return this; }
	
	private class BtmBar extends VRLinearLayout {
		public void setColor(boolean touched) {
			throw null;
		}

		protected BtmBar() {
			super(null);
		}
	}
}
