/*
 * Builds a full-screen popup menu: a translucent backdrop that closes the menu when clicked,
 * holding a scrollable back panel. The panel holds a column of large main buttons in right-aligned
 * rows of up to three, plus an optional right-aligned row of small secondary buttons. Subclasses
 * fill it through setActionsMain, setActionsMainWithView and setActionsSecondary, which turn
 * MenuItemExtended entries into VRPopupMenuButton views sharing one bitmap cache. As a VRPopup it
 * is driven by a VRPopupManager: before showing, it asks the manager to hide the others. hideMenu
 * fades the menu out and then hands it back to the manager for removal.
 */
package com.normetia.viewranger.android.controls.menu;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackSwipeDetectorMgr;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRScrollableBase;

import java.util.ArrayList;
import java.util.List;

public class VRPopupMenu extends VRBackSwipeDetectorMgr implements VRPopup {
	private VRScrollableBase mScroll;
	
	private LinearLayout mPnlV;
	
	private LinearLayout mActionsPnlCenter;
	private LinearLayout mPnlBtm;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private VRPopupManager mPopupMgr;
	private VRPopupMenuBackPanel mPnlBack;

	private int mBigButtonsSpacing = 0;
	private int mSmallButtonsSpacing = 0;

	/**
	 * Adds three per-item options: whether a click also closes the menu (true by default), an
	 * optional small secondary image (0 means none), and a fixed view id (0 leaves the button's
	 * default id).
	 */
	public static class MenuItemExtended extends VRMenu.MenuItem {
		private boolean mHideParentMenu = true;
		private int mSecondaryImageResource = 0;
		private int mUseViewId = 0;

		public MenuItemExtended(String txt, int imgResource,
				Runnable runnable) {
			super(txt, imgResource, runnable);
			
		}

		
		public boolean getHideParentMenu() {
			return mHideParentMenu;
		}


		public void setHideParentMenu(boolean hideMenuOnClick) {
			mHideParentMenu = hideMenuOnClick;
		}

		public int getSecondaryImageResource() {
			return mSecondaryImageResource;
		}

		public void setSecondaryImageResource(int secondaryImageResource) {
			mSecondaryImageResource = secondaryImageResource;
		}

		public int getUseViewId() {
			return mUseViewId;
		}

		public void setUseViewId(int viewId) {
			mUseViewId = viewId;
		}
	}
	


	public static int backButtonImageResource() {
		return R.drawable.ic_popup_back;
	}


	public VRPopupMenu(Context context, VRPopupManager popupMgr) {
		super(context);
		
		// One listener is shared by the scroll view, the area around the panel and this view, so a
		// click anywhere outside the back panel closes the menu.
		final OnClickListener closeMe = new View.OnClickListener(){ public void onClick(View v) { hideMenu();} };
		
		this.setHasTransparentBackground(true);
		this.setBackSwipeListener(new VRBackSwipeListener(){
		});		

		mScroll = new VRScrollableBase(context, LinearLayout.LayoutParams.WRAP_CONTENT);
		mScroll.setOnClickListener(closeMe);
		setView(mScroll);
		
		mPopupMgr = popupMgr;

		// Translucent black dims the screen behind the menu; hideMenu clears it when the fade-out
		// starts.
		setBackgroundColor(0x33000000);
		
		mBigButtonsSpacing = Draw.dp(2);
		mSmallButtonsSpacing= Draw.dp(6);
		
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Derived from screen height, e.g. a 2000 px tall display gives 280 px passed to the
		// scroll view.
		int extraTopSpace = (int) (dm.heightPixels * 0.14); 
		
		mPnlBack = new VRPopupMenuBackPanel(getContext());
		// swallow clicks on the panel so they don't close the menu
		mPnlBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { } } );

		mScroll.initWith(mPnlBack, Gravity.CENTER, extraTopSpace, closeMe);
		
		setOnClickListener(closeMe);

		mPnlV = new LinearLayout(getContext());
		mPnlV.setOrientation(LinearLayout.VERTICAL);
		mPnlV.setGravity(Gravity.CENTER_HORIZONTAL);
		// The vertical column wraps its content, so the panel is only as large as its widest
		// button row.
		FrameLayout.LayoutParams layoutParams = mPnlBack.addViewAndGetLayoutparams(mPnlV);
		layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		mActionsPnlCenter = new LinearLayout(context);
		mActionsPnlCenter.setOrientation(LinearLayout.VERTICAL);
		mPnlV.addView(mActionsPnlCenter, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mPnlBtm = new LinearLayout(context);
		// The secondary row stays hidden until setActionsSecondary receives at least one item.
		mPnlBtm.setVisibility(View.GONE);
		mPnlV.addView(mPnlBtm, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPnlBtm.getLayoutParams();
		lp.gravity = Gravity.RIGHT;
		lp.topMargin = Draw.dp(15);
		
		// The menu fades in from fully transparent as soon as it is built.
		Animation a = Animations.fadeInFromAlpha(0);
		this.startAnimation(a);
	}


	/**
	 * The disabled flag only changes the button colours here. The runnable and the hide flag are
	 * read once into finals, so later changes to the item do not affect an existing button.
	 */
	private VRPopupMenuButton getMenuButton(final MenuItemExtended item, VRPopupMenuButton.MapBtnType type) {
		VRPopupMenuButton res = new VRPopupMenuButton(getContext(),type);
		if (0!=item.getUseViewId())
			res.setId(item.getUseViewId());
		res.getImageView().setImage(item.getImageLeftResource(), mBitmapCache);
		res.setText(item.getText());
		res.setColors(!item.isDisabled());

		if (0!=item.getSecondaryImageResource()) {
			res.setImageViewSecondSmall(item.getSecondaryImageResource(), mBitmapCache);
		}

		final boolean hideMenuOnClick = item.getHideParentMenu();

		final Runnable onClick = item.getOnClick();

		res.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClick!=null)
							onClick.run();
						// The item's action runs before the fade-out starts, and items with
						// getHideParentMenu false leave the menu open.
						if (hideMenuOnClick )
							hideMenu();
					}
				}
				);
		return res;

	}

	
	/**
	 * Replaces the whole main area with one caller-supplied view instead of button rows.
	 * forceLayout and invalidate make the new content measure and draw.
	 */
	protected void setActionsMainWithView(View view) {
		mActionsPnlCenter.removeAllViews();
		mActionsPnlCenter.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		forceLayout();
		invalidate();
	}
	

	/**
	 * Consumes the caller's list, removing items until it is empty, so it must be mutable and
	 * non-null. Seven items give rows of 3, 3 and 1, each right-aligned, with every button getting
	 * dp(2) left and bottom margins.
	 */
	protected void setActionsMain(List<MenuItemExtended> btns) {
		mActionsPnlCenter.removeAllViews();
		List<List<VRCorners.HasVRCorners>> rows = new ArrayList<List<VRCorners.HasVRCorners>>();
		while (!btns.isEmpty()) {
			LinearLayout pnlRow = new LinearLayout(getContext());
			List<VRCorners.HasVRCorners> oneRow = new ArrayList<VRCorners.HasVRCorners>();
			for (int i=1; i<=3; i++) {
				if (!btns.isEmpty()) {
					MenuItemExtended item = btns.remove(0);
					View one = getMenuButton(item, VRPopupMenuButton.MapBtnType.Main);
					if (one instanceof VRCorners.HasVRCorners)
						oneRow.add((VRCorners.HasVRCorners) one);
					pnlRow.addView(one);
					LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) one.getLayoutParams();
					lp.leftMargin = mBigButtonsSpacing;
					lp.bottomMargin = mBigButtonsSpacing;
				}
			}
			// A row with no corner-aware buttons is still shown but left out of corner rounding.
			// Rounding uses a dp(12) radius over the right-aligned rows.
			if (!oneRow.isEmpty())
				rows.add(oneRow);
			mActionsPnlCenter.addView(pnlRow, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) pnlRow.getLayoutParams();
			lp.gravity = Gravity.RIGHT;
		}
		
		VRCorners.setCornersForViewsInRightAlignedRows(rows, Draw.dp(12));
	}

	/**
	 * A null or empty list hides the row. Otherwise buttons run left to right, each with a dp(6)
	 * left margin, and the list is left unchanged.
	 */
	protected void setActionsSecondary(List<MenuItemExtended> actions) {
		LinearLayout pnl = mPnlBtm;
		pnl.removeAllViews();
		if (actions==null || actions.isEmpty())
			pnl.setVisibility(View.GONE);
		else {
			for( MenuItemExtended one : actions) {				
				View view = getMenuButton(one, VRPopupMenuButton.MapBtnType.Secondary);
				pnl.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
				lp.leftMargin = mSmallButtonsSpacing;
			}
			pnl.setVisibility(View.VISIBLE);
		}

	}


	@Override
	public boolean autoCloseOnBackgroundClicked() {
		return true;
	}


	@Override
	public View meAsView() {
		return this;
	}

	@Override
	public void hide(VRPopupManager mngr) {
		if (mngr!=null)
			mngr.popupCanBeFinallyRemoved(this);
	}


	@Override
	public void setOnClosedByUser(Runnable onClosedByUser) {
	}


	@Override
	public void willBeShown(VRPopupManager mgr) {
		mgr.notifyAllToHide(false);
	}


	@Override
	public boolean animatingClose() {
		return false;
	}


	public VRBitmapCache getBitmapCache() {
		return mBitmapCache;
	}


	public VRPopupManager getPopupManager() {
		return mPopupMgr;
	}


	/**
	 * The fade lasts 220 ms. The view becomes GONE before removal so it stops drawing and taking
	 * touches, and hide tolerates a null manager.
	 */
	public void hideMenu() {
		Animation a = Animations.fadeOut(220);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				VRPopupMenu.this.setBackgroundColor(0);
			}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				hide(mPopupMgr);
			}
		});
		this.startAnimation(a);
	}

	
}
