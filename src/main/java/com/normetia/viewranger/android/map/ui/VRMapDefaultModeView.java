/*
 * Builds the overlay drawn over the map in its default mode. It is a FrameLayout holding a centred
 * crosshair, then a vertical backbone column, then a full-size navigation bar added last so it is
 * drawn on top. The backbone holds, from top to bottom: the title bar, right-aligned selection and
 * status labels, a weighted spacer, compass and trip-field columns, a scale-bar slot, the bottom
 * buttons, a create-mode placeholder and a fixed gap. The scale bar moves between two containers
 * depending on the layout chooser. While attached, the view follows the settings keeper's big-text
 * flag, and the listener given to setEventListener is passed on to the title bar, the bottom
 * buttons and the create-mode bar.
 */
package com.normetia.viewranger.android.map.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.controls.Animations;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRPullUpListener;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutProfile;
import com.normetia.viewranger.android.map.VRCrosshairView;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.android.navigationbar.VRNavigationBarController;
import com.normetia.viewranger.android.settings.VRSettingsChangedListener;
import com.normetia.viewranger.android.settings.VRSettingsChangedListenerKeeper;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

public class VRMapDefaultModeView extends FrameLayout implements VRMapLayoutView.VRMapUiModeView, VRSettingsChangedListener
{
    /**
     * Draw.dp(90) is used as the height of navigationViewGap, the last row of the backbone, so
     * this much space is kept free below the create-mode placeholder.
     */
    private int HEADER_HEIGHT= Draw.dp(90);

	private VRCrosshairView mCrosshair;
	private VRMapTitleBar mTitleBar;
	private VRMapNaviArrow mNaviArrow;
	private StatusTextView mSelectionText;
	private StatusTextView mStatusText;
	private VRScaleBarView mScalebar;
	private FrameLayout mScalebarContainerAbove;
	private FrameLayout mScalebarContainerBetween;

	private VRMapCompass mCompassView = null;
	private LinearLayout mOverlaysLeft;
	private LinearLayout mOverlaysRight;
	private VRButtonBarCreateMode mCreateModeBtns = null;
	private FrameLayout mCreateModeBtnsPlaceholder;

	private VRMapDefaultButtons mDefaultBtmButtons;
	private FrameLayout mCompassPlaceHolder;
	private FrameLayout mTripField_3_placeholder;
	private FrameLayout mTripField_2_placeholder;
	private FrameLayout mTripField_1_placeholder;
	private VRMapUIActionsListener mListener = null;

	/**
	 * Returns true in portrait, on tablets, or while the navigator is navigating. Only a phone in
	 * landscape that is not navigating gets false. The same answer drives the bottom-button layout
	 * and, through layoutScaleBar, where the scale bar goes.
	 */
	private VRMapDefaultButtons.VRMapDefaultButtonsLayoutChooser mButtonsLayoutChooser = new VRMapDefaultButtons.VRMapDefaultButtonsLayoutChooser()
	{
		@Override
		public boolean mapButtonsLayoutInCentre() {
			boolean res = MiscUtils.isInLandScape( getContext() ) == false;
			if( res ) {
				return true;
			}
			if( VRDeviceSize.isTablet() ) {
				return true;
			}
			if( VRNavigator.getInstance().isNavigating() ) {
				return true;
			}
			return false;
		}
	};

	Runnable mAnimationRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * Field initializers run after super(context), so getContext() already returns the
	 * constructor's context here.
	 */
	Handler mHandler = new Handler(getContext().getMainLooper());

    /**
     * createNavigationView replaces this instance, so callers of getNavigationView should not keep
     * an old reference.
     */
    VRNavigationBarController   navigationView;

    public LinearLayout getNavigationViewGap() {
        return navigationViewGap;
    }

    LinearLayout navigationViewGap;

    public VRNavigationBarController getNavigationView() {
        return navigationView;
    }

	/**
	 * The order of addView calls sets the drawing order: the crosshair is drawn first, the
	 * backbone over it, and the navigation view last, on top of both.
	 */
	public VRMapDefaultModeView(Context context, VRBitmapCache bc) {
		super(context);
		mCrosshair = new VRCrosshairView(context);
		addView(mCrosshair);
		FrameLayout.LayoutParams lp;
		// getLayoutParams returns the FrameLayout.LayoutParams made by addView, so this cast only
		// works after the view has been added.
		lp = (FrameLayout.LayoutParams) mCrosshair.getLayoutParams();
		lp.gravity = Gravity.CENTER;

		LinearLayout mBackbone = new LinearLayout(context);
		mBackbone.setOrientation(LinearLayout.VERTICAL);
		addView(mBackbone, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// top buttons
		mTitleBar = new VRMapTitleBar(context, bc);
		mBackbone.addView(mTitleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// selection and status labels
		LinearLayout pnlTop = new LinearLayout(context);
		mBackbone.addView(pnlTop, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mNaviArrow = new VRMapNaviArrow(context);

		// column that fills the top panel; labels inside are aligned right
		LinearLayout dummy = new LinearLayout(context);
		dummy.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 makes this column take all the width of
		// pnlTop, so RIGHT gravity on its children pushes the labels to the screen edge.
		pnlTop.addView(dummy, 0, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams dummyParams = (LinearLayout.LayoutParams) dummy.getLayoutParams();
		dummyParams.weight = 1;

		// selection text
		mSelectionText = new StatusTextView(context);
		mSelectionText.setVisibility(View.GONE);
		dummy.addView(mSelectionText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams lpSelectionText = (LinearLayout.LayoutParams) mSelectionText.getLayoutParams();
		lpSelectionText.bottomMargin = Draw.dp(1);
		lpSelectionText.rightMargin = -Draw.dp(4);
		lpSelectionText.gravity = Gravity.RIGHT;

		// status text
		mStatusText = new StatusTextView(context);
		mStatusText.setVisibility(View.GONE);
		dummy.addView(mStatusText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams lpStatusText = (LinearLayout.LayoutParams) mStatusText.getLayoutParams();
		lpStatusText.bottomMargin = Draw.dp(1);
		lpStatusText.rightMargin = -Draw.dp(4);
		lpStatusText.gravity = Gravity.RIGHT;

		// flexible space in the middle
		View middle = new View(context);
		// A height of 0 with weight 1 lets this spacer take all leftover height, which pushes
		// every row added after it down to the bottom edge.
		mBackbone.addView(middle, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		LinearLayout.LayoutParams lpMiddle = (LinearLayout.LayoutParams) middle.getLayoutParams();
		lpMiddle.weight = 1f;

		// compass and trip field overlays
		FrameLayout pnlCenter = new FrameLayout(context);
		mBackbone.addView(pnlCenter, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mOverlaysLeft = new LinearLayout(context);
		mOverlaysLeft.setOrientation(LinearLayout.VERTICAL);
		pnlCenter.addView(mOverlaysLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) mOverlaysLeft.getLayoutParams()).gravity =
			Gravity.BOTTOM | Gravity.LEFT;

		mOverlaysRight = new LinearLayout(context);
		mOverlaysRight.setOrientation(LinearLayout.VERTICAL);
		pnlCenter.addView(mOverlaysRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		((FrameLayout.LayoutParams) mOverlaysRight.getLayoutParams()).gravity =
			Gravity.BOTTOM | Gravity.RIGHT;

		// The scale bar is not placed here; layoutScaleBar puts it into one of the two containers
		// at the end of the constructor.
		mScalebar = new VRScaleBarView(context, null);
		mScalebarContainerAbove = new FrameLayout(context);
		mScalebarContainerAbove.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		mBackbone.addView(mScalebarContainerAbove);

		// bottom buttons
		mDefaultBtmButtons = new VRMapDefaultButtons(context, bc, mButtonsLayoutChooser);
		mBackbone.addView(mDefaultBtmButtons, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// This container is handed to the bottom buttons together with scalebarParams rather than
		// added to the backbone, so VRMapDefaultButtons decides where it appears.
		mScalebarContainerBetween = new FrameLayout(context);
		FrameLayout.LayoutParams scalebarParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mScalebarContainerBetween.setLayoutParams(new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mDefaultBtmButtons.setViewAboveGpsButton(mScalebarContainerBetween, scalebarParams);

		mCreateModeBtnsPlaceholder = new FrameLayout(context);
		mBackbone.addView(mCreateModeBtnsPlaceholder,
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		mCompassPlaceHolder = new FrameLayout(context);
		mOverlaysLeft.addView(mCompassPlaceHolder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Placeholders stack from top to bottom as 3, 2, 1, so trip field 1 ends up lowest, next
		// to the column's BOTTOM gravity edge.
		mTripField_3_placeholder = new FrameLayout(context);
		mOverlaysRight.addView(mTripField_3_placeholder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mTripField_2_placeholder = new FrameLayout(context);
		mOverlaysRight.addView(mTripField_2_placeholder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mTripField_1_placeholder = new FrameLayout(context);
		mOverlaysRight.addView(mTripField_1_placeholder, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        navigationViewGap = new LinearLayout(context);
        mBackbone.addView(navigationViewGap,LayoutParams.MATCH_PARENT,HEADER_HEIGHT);
        createNavigationView(context);

		// This must run last, once mScalebar and both containers exist.
		layoutScaleBar();
    }

    /**
     * Both containers are emptied first because a view can have only one parent, and adding
     * mScalebar while it is still in the other container would throw. For example, a phone in
     * portrait puts it in the container above the buttons, while a phone in landscape that is not
     * navigating puts it in the one handed to the bottom buttons.
     */
    private void layoutScaleBar() {
		mScalebarContainerAbove.removeAllViews();
		mScalebarContainerBetween.removeAllViews();

		boolean scaleBarAboveButtons = mButtonsLayoutChooser.mapButtonsLayoutInCentre();
		if (scaleBarAboveButtons) {
			mScalebarContainerAbove.addView(mScalebar,
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		} else {
			mScalebarContainerBetween.addView(mScalebar,
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		}
    }
    /**
     * An existing bar is detached from its parent and its visibility is copied onto the
     * replacement, so a rebuild keeps it shown or hidden. The click callback reads mListener at
     * click time, so a listener set after creation still receives actionsNaviArrowClicked.
     */
    private void createNavigationView(Context context) {
        View oldNavigationView = null;
        if( navigationView != null)
        {
            oldNavigationView = navigationView;
            if( navigationView.getParent() != null && navigationView.getParent() instanceof ViewGroup){
                ((ViewGroup) navigationView.getParent()).removeView(navigationView);
            }
            navigationView = null;
        }
        navigationView = new VRNavigationBarController(context, new VRNavigationBarController.VRNavigationUIController() {
            @Override
            public void actionsButtonClicked() {

                if (mListener != null) {
                    mListener.actionsNaviArrowClicked();
                }
            }
        });

        addView(navigationView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        if( oldNavigationView != null)
        {
            navigationView.setVisibility(oldNavigationView.getVisibility());
        }
    }
	/** @return GPS button view, or null if there are no bottom buttons. */
	public View getGpsButton() {
		// Guards against null even though the constructor always sets mDefaultBtmButtons.
		return mDefaultBtmButtons != null ? mDefaultBtmButtons.getGpsButton() : null;
	}

	public View getMapOptionsButton() {
		return mDefaultBtmButtons != null ? mDefaultBtmButtons.getMapOptionsButton() : null;
	}

	public View getHomeMenuBtn() {
		return mTitleBar.getHomeMenuBtn();
	}

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();

		VRSettingsChangedListenerKeeper.getInstance().addListener(this);
		settingsChanged();
	}

	@Override
	protected void onDetachedFromWindow () {
		// Unregistering here stops the keeper from calling a detached view.
		VRSettingsChangedListenerKeeper.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	};

	@Override
	public void setEventListener(VRMapUIActionsListener listener, VRMapLayoutView  backbone) {
		mListener = listener;
		mDefaultBtmButtons.setListener(listener, backbone.getGestureShortcutOverlay());
		mTitleBar.setListener(listener);
		if (mCreateModeBtns != null) {
			mCreateModeBtns.setListener(listener);
		}
	}

	private boolean _RouteOrPoiEditing = false;
	private int  mLastTripFieldsVisible = 0;
	private int animation_state=0;

	public boolean getRouteOrPoiEditing() {
		return _RouteOrPoiEditing;
	}

	/**
	 * Turning editing off removes the bar and clears the field. Turning it on creates a bar only
	 * when none exists, so repeated calls with true neither stack bars nor restart the slide-in
	 * animation.
	 */
	public void setMode(boolean routeAndPoiEditingMode) {
		_RouteOrPoiEditing = routeAndPoiEditingMode;
        if (! _RouteOrPoiEditing) {
            if (mCreateModeBtns != null) {
                mCreateModeBtnsPlaceholder.removeAllViews();
                mCreateModeBtns = null;
            }
        } else {
            if (mCreateModeBtns == null) {
                VRButtonBarCreateMode buttons = new VRButtonBarCreateMode(getContext());
                // The animation starts before the bar is added, so it plays once the bar is laid
                // out in the placeholder.
                buttons.startAnimation(Animations.inFromBottom());
                if (mListener != null) {
                    buttons.setListener(mListener);
                }
                mCreateModeBtnsPlaceholder.addView(buttons, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                mCreateModeBtns = buttons;
            }
        }
	}

	public VRMapUIActionsListener getActionsListener() {
		return mListener;
	}

	@Override
	public void settingsChanged() {
		boolean bigSize = VRMapDocument.getDocument().getDrawBigText();
		if (mSelectionText != null) {
			mSelectionText.setTextSizeBig(bigSize);
		}
		if (mStatusText != null) {
			mStatusText.setTextSizeBig(bigSize);
		}
	}

	public void setShortcuts(List<VRGestureShortcutProfile> vrMapShortcuts,
			VRGestureShortcutProfile configureItem) {
		// Assumes the bottom buttons and their GPS button exist; a null from getGpsButton would
		// throw here.
		mDefaultBtmButtons.getGpsButton().setShortcuts(vrMapShortcuts, configureItem);
	}

	public VRMapNaviArrow getNaviArrow() {
		return mNaviArrow;
	}

	public void recalculateScaleBarLength(double scaleFactor, double dpi_at_center) {
		mScalebar.recalculateBarLength(scaleFactor, dpi_at_center);
	}

	/**
	 * For null or empty text the label fades out first and then takes the text. Otherwise the text
	 * is set before fading in, so the label never appears with stale content. For example,
	 * setStatusText("") on a visible label hides it, and a later setStatusText("x") shows it again
	 * with "x".
	 */
	public void setStatusText(String string) {
		if (string == null || string.length() == 0) {
			fadeViewOut(mStatusText);
			mStatusText.setText(string);
		} else {
			mStatusText.setText(string);
			fadeViewIn(mStatusText);
		}
	}

	public void setSelectionText(String string) {
		if (string == null || string.length() == 0) {
			fadeViewOut(mSelectionText);
			mSelectionText.setText(string);
		} else {
			mSelectionText.setText(string);
			fadeViewIn(mSelectionText);
		}
	}

	/**
	 * Returns false while the title bar is touched, or while the bottom buttons are visible and
	 * their GPS button is touched; otherwise it returns true.
	 */
	public boolean canHideButtons() {
		// if user just touched button, don't hide buttons
		return mTitleBar.isTouched()
				|| (mDefaultBtmButtons.getVisibility() == VISIBLE
						&& mDefaultBtmButtons.getGpsButton().isTouched())?
				false : true;
	}

	public VRButtonBarCreateMode getCreateModeButtonBar() {
		return mCreateModeBtns;
	}

	/** Shows specified view, if it is not shown already. */
	private void fadeViewIn(final View view) {
		// Already visible views return early, so repeated calls do not restart the fade.
		if (view == null || view.getVisibility() == View.VISIBLE) {
			return;
		}

		AnimationSet set = new AnimationSet(true);
		Animation anim = AnimationUtils.loadAnimation(VRApplication.getAppContext(),
				android.R.anim.fade_in);
		set.addAnimation(anim);
		view.startAnimation(set);
		// runOnUiThread runs the block at once when called on the UI thread and posts it
		// otherwise, so the visibility change always happens on the UI thread when the context is
		// an Activity.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.VISIBLE);
					requestLayout();
				}
			});
		} else {
			view.setVisibility(View.VISIBLE);
			requestLayout();
		}
	}

	/** Hides specified view, if it is shown. */
	private void fadeViewOut(View view) {
		// Views that are not VISIBLE return early. The fade-out is started and the view is set to
		// GONE straight away, and requestLayout lets the column close the gap.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}

		AnimationSet set = new AnimationSet(true);
		Animation anim = AnimationUtils.loadAnimation(VRApplication.getAppContext(),
				android.R.anim.fade_out);
		set.addAnimation(anim);
		view.startAnimation(set);
		view.setVisibility(View.GONE);
		requestLayout();
	}

	// If the navigation view is open then close it (navigation view is the floating bar that opens up to a list view)
	// Return value: true if the navigation view was open and has now been closed, false if it was already closed
	public boolean closeNavigationIfOpened() {
		boolean bNavigationViewClosed = false;
		// A hidden navigation view reports false whatever its bar state is.
		if ((navigationView != null) && (navigationView.getVisibility() == VISIBLE)) {
			if (!navigationView.isBarClosed()) {
				// It's not closed... close it
				navigationView.getDragTouchHandler().animateTo(VRPullUpListener.STATE_SMALL);
				bNavigationViewClosed = true;
			}
		}
		return bNavigationViewClosed;
	}

	/**
	 * A label with a rounded outer frame and a rounded inner background. Its text colour is chosen
	 * once, in the constructor, from the night-mode flag, so a later change of night mode needs a
	 * new instance.
	 */
	private class StatusTextView extends FrameLayout {

		private TextView mLbl;

		public StatusTextView(Context context) {
			super(context);
			boolean bNightVision = VRMapDocument.getDocument().isNightMode();
			int blueTint = bNightVision ? 0xffcc0000 : 0xffe9e3de;
			setPadding(Draw.dp(1), Draw.dp(2), Draw.dp(1), Draw.dp(1));

			mLbl = new TextView(context);
			mLbl.setPadding(Draw.dp(9), Draw.dp(2), Draw.dp(9), Draw.dp(5));
			mLbl.setTextColor(blueTint);
			addView(mLbl, FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);

			// The outer corner radius is half the text size plus the label's top padding plus this
			// frame's top padding. For example, a 26 px text size with 4 px for each padding gives
			// 13 + 4 + 4 = 21 px.
			int r = (int) ((mLbl.getTextSize() / 2) + mLbl.getPaddingTop() + getPaddingTop());
			VROneStateDrawable dr = new VROneStateDrawable();
			dr.setView(this);
			dr.getCorners().setL(r);
			dr.getColors().set(0x88222222); // semi-transparent bg
			dr.setBorderWidth(Draw.dp(1));
			setBackgroundDrawable(dr);

			// The inner radius leaves out the outer frame's padding, so the label's corners nest
			// inside the frame's corners.
			r = (int) ((mLbl.getTextSize() / 2) + mLbl.getPaddingTop());
			dr = new VROneStateDrawable();
			dr.setView(mLbl);
			dr.getCorners().setL(r);
			dr.setBorderWidth(Draw.dp(1));
			dr.getColors().set(0xdd222222, 0xdd222222, 0xff111111);
			dr.setGradientBorder(new int[] { 0x00f7f7f7, 0xb0000000 }, new float[] { 0, 1 });
			mLbl.setBackgroundDrawable(dr);
			// Starts at the small size; settingsChanged raises it to the big size on attach if the
			// big-text flag is set.
			setTextSizeBig(false);
		}

		public void setTextSizeBig(boolean bigSize) {
			// TextView.setTextSize(float) takes scaled-pixel units, so 15 and 13 are sp values.
			mLbl.setTextSize(bigSize ? 15 : 13);
		}

		public void setText(String text) {
			mLbl.setText(text);
		}
	}
}
