/*
 * Hosts a multi-page wizard in a vertical layout: a top bar, then a scroll view whose padded frame
 * holds one form at a time. showNextForm, backClickedByUser and closeCurrentForm all go through
 * setCurrentForm, which slides the old form out and the new one in, and updates the bar title.
 * Forms left by going forward are kept on a stack, so going back pops them in reverse order. Once
 * the stack is empty, going back finishes the hosting activity. A bitmap cache is shared with the
 * forms and is emptied when this view leaves the window.
 */
package com.normetia.viewranger.android.controls.wizard;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VREditText;

import java.util.Stack;

public abstract class VRWizardManagerView extends LinearLayout {
	
	private VRWizardTopBar mTopBar;
	private ScrollViewExt mScroll;
	private FrameLayout plnForPadding;
	private RelativeLayout mPnlContent;
	private boolean haveSetTopSpaceOnce = false;
	/**
	 * Forms reached earlier by going forward; the top is the one to return to on back.
	 */
	private Stack<VRWizardOneForm> pastForms = new Stack<VRWizardOneForm>();
	/**
	 * The form currently shown, or null before the first call to setCurrentForm.
	 */
	private VRWizardOneForm lastView = null;
	private boolean mSettingsAccountWizard = false;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private VRActivity mActivity;

	/**
	 * Any exception while the child views are built is logged, not thrown, so a failure here can
	 * leave later fields null.
	 */
	public VRWizardManagerView(VRActivity activity) {
		super(activity);
		try {
			mActivity = activity;
			setOrientation(LinearLayout.VERTICAL);
			{
				mTopBar  = new VRWizardTopBar(getContext());
				addView(mTopBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The top bar's button is routed through the same back logic as a user back
				// action.
				mTopBar.onBtnCancelClicked = new Runnable() {
					@Override
					public void run() {
						backClickedByUser();
					}
				};
			}
			mScroll = new ScrollViewExt(getContext());
			addView(mScroll);
			// Height 0 with weight 1 lets the scroll view take all vertical space left below the
			// top bar.
			LinearLayout.LayoutParams lp = (LayoutParams) mScroll.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = 0;
			lp.weight = 1.0f;
			
			// FrameLayout whose padding gives the space above and below the forms
			plnForPadding = new FrameLayout(getContext());
			mScroll.addView(plnForPadding);
			mScroll.setVerticalScrollBarEnabled(false);
			
			mPnlContent = new RelativeLayout(getContext());
			plnForPadding.addView(mPnlContent);
			// The content panel is centred horizontally inside the padding frame.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mPnlContent.getLayoutParams();
			flp.gravity = Gravity.CENTER_HORIZONTAL;
		}
		catch (Exception e) {
			VRDebug.logException(e);
		}
	}
	
	public VRActivity getActivity(){
		return mActivity;
	}
	
	public ScrollView getScrollView() {
		return mScroll;
	}

	/**
	 * The current form may handle back itself by returning true; otherwise the wizard steps back
	 * one form or finishes.
	 */
	public void backClickedByUser() {
		if (lastView == null || !lastView.onUserBackClicked()) {
			closeCurrentForm();
		}
	}

	public void showNextForm(final VRWizardOneForm next) {
		setCurrentForm(next, true);
	}

	/**
	 * Runs 100 ms later, so the newly added form has been laid out. It first scrolls to y=33. If
	 * the content's bounds then fall outside the visible area, it scrolls to bottom padding +
	 * content height + 60dp − display height. For example, with padding 100, content 800, 60dp =
	 * 120 px and a display 1000 px high, it scrolls to 20.
	 */
	public void updateScroll() {
		mScroll.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScroll.scrollTo(0, 33);
				
				Rect r1 = new Rect();
				mPnlContent.getHitRect(r1);
				Rect r2 = new Rect();
				mScroll.getDrawingRect(r2);
				if (!r2.contains(r1)) {
					Display display = mActivity.getWindowManager().getDefaultDisplay();
					@SuppressWarnings("deprecation") Point size = new Point();
					try {
						display.getSize(size);
					}
					catch (java.lang.NoSuchMethodError ignore) {
						size.x = display.getWidth();
						size.y = display.getHeight();
					}
					int height = size.y;
					int btm = plnForPadding.getPaddingBottom() + mPnlContent.getHeight() + Draw.dp(60) - height;
					mScroll.scrollTo(0, btm);
				}
			}
		}, 100);
	}

	/**
	 * Supplies the pixel gap that setFormsSpace puts above and below the forms.
	 */
	public abstract int getFormsTopSpace();

	public void finishWizard() {
		mActivity.finish();
	}
	
	/**
	 * Pops without pushing, so going back never adds the form being left to the history.
	 */
	public void closeCurrentForm() {
		if (!pastForms.isEmpty()) {
			setCurrentForm(pastForms.pop(), false);
		}
		else {
			finishWizard();
		}
	}
	
	public void clearPastForms() {
		if (pastForms != null) {
			pastForms.clear();
		}
	}

	public Drawable getWizardBackground() {
		return new ColorDrawable(0xff000000);
	}
	
	public View getViewForBackground() {
		return mScroll;
	}
	
	/**
	 * Only the first non-null form sets the padding; later forms reuse it. Top and bottom both get
	 * getFormsTopSpace() minus the form's overlap, for example 80 − 20 = 60 px each.
	 */
	private void setFormsSpace(VRWizardOneForm form) {
		if (form != null && haveSetTopSpaceOnce == false) {
			haveSetTopSpaceOnce = true;
			int overlap = form.overlapPixels();
			int space = getFormsTopSpace() - overlap;
			int btmSpace = space;
			plnForPadding.setPadding(0, space, 0, btmSpace);
		}
	}

	/**
	 * A null form fails the instanceof check, so nothing happens. The keyboard is hidden before
	 * the swap.
	 */
	private void setCurrentForm(VRWizardOneForm form, boolean forward) {
		VREditText.hideKeyboard(VRWizardManagerView.this);
		if (form instanceof View) {
			setFormsSpace(form);
			
			updateScroll();

			{
				if (lastView != null) {
					// Forward moves the old form out to the left and the new one in from the
					// right; back does the reverse.
					lastView.startAnimation((forward) ? (outToLeft()) : (outToRight()));
					mPnlContent.removeView(lastView);
				}
			}
			
			form.formWillBeShown();
			{
				mPnlContent.addView(form, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				form.startAnimation((forward) ? (inFromRight()) : (inFromLeft()));
			}
			
			// The outgoing form is pushed only on a forward move, and only if it asks to be kept
			// in history.
			if (forward) {
				if (lastView != null && lastView.shouldBeAddedToHistory()) {
					pastForms.push(lastView);
				}
			}
			lastView = form;
			mTopBar.setTitle(form.getTitle());
			mTopBar.setBtnBackVisible(form.isCancelAble());
		}
	}

	// Common animations
	// //////////////////////////////////////////////////////////////////

	private static Animation outToLeft() {
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new LinearInterpolator());
		return outtoLeft;
	}

	private static Animation outToRight() {
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new LinearInterpolator());
		return outtoRight;
	}

	private static Animation inFromLeft() {
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new LinearInterpolator());
		return inFromLeft;
	}

	private static Animation inFromRight() {
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new LinearInterpolator());
		return inFromRight;
	}
	
	public boolean isSettingsAccountWizard() {
		return mSettingsAccountWizard;
	}
	
	public void setIsSettingsAccountWizard(boolean value) {
		mSettingsAccountWizard = value;
	}
	
	public VRBitmapCache getBitmapCache() {
		return mBitmapCache;
	}
	
	/**
	 * Clears the shared bitmap cache when the wizard view is detached.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mBitmapCache.clearAndRecycle();
	}
}
