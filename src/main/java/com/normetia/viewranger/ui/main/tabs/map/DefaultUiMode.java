/*
 * Builds and runs the floating controls drawn over the main map tab: round and square action
 * buttons grouped in six screen corners or edges, the zoom buttons, the legal and attribution
 * views, the coordinate view and the activity bottom sheet. The constructor finds the host views,
 * creates every button, and then subscribes to navigator, settings, recording, selection,
 * fullscreen, route, cursor-mode, top-bar, login, map-change and size events. Each of these feeds
 * back into a few shared routines: updateVisibility decides what is shown, updateActionButtons
 * assigns slots inside a group, and ActionButton.reset marks a button for re-layout on its next
 * draw. Margins from the top bar and the bottom sheet are held here and read by every button when
 * it lays itself out.
 */
package com.normetia.viewranger.ui.main.tabs.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.navigation.NavigationBar;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.bullitt.BullittUtils;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.mapoptions.MapOptionsActivity;
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.ActivityBottomSheetController;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.LegalBottomSheetDialogFragment;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.NavigatorDialog;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.StartActivityDialog;
import com.normetia.viewranger.ui.main.tabs.map.views.CoordinateInfoView;
import com.normetia.viewranger.ui.promo_panel.PromoLozengeUtils;
import com.normetia.viewranger.ui.promo_panel.PromoLozengeView;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.normetia.viewranger.ui.tips.onboarding.skyline_onboarding.OnBoarding_SkylineDialog;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldCompassView;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VirtualEyeStartIntent;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;
import com.normetia.viewranger.virtualEye.testValuesDialog.VEDebugValuesDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DefaultUiMode {
    // Button group positions, used as the gravity of an ActionButton
    private static final int POSITION_TOP_LEFT = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_BOTTOM_LEFT = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;
    private static final int POSITION_BOTTOM_CENTER = 5;
    private static final int POSITION_TOP_CENTER = 6;

    /**
     * Host activity; buttons use it for resources, orientation checks, dialogs and fragment
     * managers, and it is cast to MainActivity for top-bar queries.
     */
    private BaseActivity mActivity;
    private ActivityBottomSheetController mBottomSheetController;
    private MapFragmentInterface mMapFragmentInterface;
    /**
     * Parent that every ActionButton adds itself to in init() when it has no parent yet.
     */
    private ViewGroup mMapOverlayView;
    /**
     * Container for the zoom buttons; updateVisibility toggles it only when the
     * ignoring-fullscreen visibility flips.
     */
    private ViewGroup mDefaultUiContainer;
    /**
     * True when the map mode is active and the tab is selected, whatever the fullscreen state;
     * used to detect changes to the container's visibility.
     */
    private boolean mVisibleIgnoringFullscreen = false;
    /**
     * True only when the flag above holds and the map is not fullscreen; a false-to-true change
     * triggers the tips in updateVisibility.
     */
    private boolean mVisible = false;
    private boolean mModeIsActive = true;
    private boolean mTabIsSelected = false;

    /**
     * Height of the activity bottom sheet while it is visible, else 0; pushed into every button
     * and the legal views by onBottomSheetPositionChanged.
     */
    private int mBottomMargin = 0;
    /**
     * Offset below the top bar (tab bar height plus 16dp, or just 16dp), read directly by each
     * button's updateMargins for the top groups.
     */
    private int mTopMargin = 0;

    private NavigationBar mNavigationBar;
    private HtmlTextView mLegalText;
    private ImageView mMapAttribution;

    private StartActionButton mStartButton;
    private ActionButton mPromoButton;
    private ActionButton mOptionsButton;
    private ActionButton mExtraTripViewButton;
    private CoordinateInfoView coordinateInfoView;

    private LocateMeButton mLocateMeButton;
    private CompassActionButton mCompassButton;
    private NaviArrowActionButton mNaviArrowForFullscreen;


    /**
     * Self-drawing floating button: it paints a circle or rounded square with shadow and border,
     * then either a child view or a centered drawable, plus an optional corner indicator. Layout
     * happens lazily: setters call reset(), which clears initialized, and the next onDraw runs
     * init() to rebuild paints, size, margins and child view. Subclasses pass actuallyAdd=false so
     * they can set style, size and padding before calling init() themselves.
     */
    private class ActionButton extends FrameLayout {
        /**
         * Disabled buttons are destroyed by updateActionButtons and skip drawing; this field is
         * also written directly by the outer class, which skips the reset that setEnabled
         * performs.
         */
        public boolean enabled = true;
        boolean initialized = false;
        boolean mVisible = true;
        /**
         * Set while a delayed show is pending, so layout keeps a slot for the button and a later
         * hide can cancel the show.
         */
        boolean mWillBeVisible = false;
        /**
         * Orientation recorded at the last reset; setPosition compares against it so rotation
         * forces a re-layout even when the slot index is unchanged.
         */
        boolean mLandscape = false;
        /**
         * Drawing style: 1 is a shadowed circle, 2 a bordered rounded square, 3 a circle without
         * shadow, and 4 a non-square panel of width mSize and height mHeight.
         */
        int style = 1;
        Paint mButtonPaintBackground;
        Paint mButtonPaintStroke;
        int mButtonColor = ContextCompat.getColor(mActivity, R.color.colorPrimaryGreen);
        int mBorderColor = Color.WHITE;
        View mCustomView = null;
        Drawable mDrawable = null;
        /**
         * Zero-based slot within the button's group, assigned by updateActionButtons; it
         * multiplies the spacing in updateMargins.
         */
        int mPositionInGroup;
        int mGravity = -1;
        /**
         * Shadows the outer mBottomMargin; onBottomSheetPositionChanged copies the outer value in
         * through setBottomMargin.
         */
        int mBottomMargin = 0;
        /**
         * Used only by style 4; when zero or less, the height falls back to mSize.
         */
        int mHeight;
        int mPadding = 0;
        Drawable mIndicatorDrawable = null;

        /**
         * Side length of the whole view including the shadow halo; the painted shape uses a radius
         * of width/2.6, leaving room for the shadow.
         */
        int mSize = ScreenUtils.dp(80);


        /**
         * With actuallyAdd false, nothing is laid out or attached until the subclass calls init()
         * after setting its own style and sizes.
         */
        public ActionButton(Context context, boolean actuallyAdd) {
            super(context);
            Interpolator decelerator = new OvershootInterpolator();
            Interpolator accelerator = new AccelerateInterpolator();
            if (actuallyAdd) {
                init();
            }
        }

        /**
         * Lays out immediately with the default style 1 and 80dp size; TripViewActionButton relies
         * on this, so later changes to its fields take effect only after a reset.
         */
        public ActionButton(Context context) {
            this(context, true);
        }

        /**
         * Removes only the child views (such as a custom view); the button stays in the overlay
         * and, because onDraw returns early while disabled, it paints nothing.
         */
        public void destroy() {
            removeAllViews();
        }

        /**
         * Resets only on an actual change, because reset schedules a full init() including new
         * layout params on the next draw.
         */
        public void setColor(int color) {
            if (mButtonColor != color) {
                mButtonColor = color;
                reset();
            }
        }

        /**
         * Clears any drawable, because onDraw prefers the custom view and init() reattaches it,
         * detaching it from an older parent first.
         */
        public void setCustomView(View view) {
            mCustomView = view;
            mDrawable = null;
            reset();
        }

        /**
         * No reset here, so callers that need a redraw, such as LocateMeButton.update, call
         * reset() themselves afterwards.
         */
        public void setDrawable(Drawable drawable) {
            mCustomView = null;
            mDrawable = drawable;
        }

        public void setIndicator(Drawable drawable) {
            mIndicatorDrawable = drawable;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public boolean isVisibleOrWillBe() {
            return mVisible || mWillBeVisible;
        }


        /**
         * Gives press feedback by dimming to 70% alpha on down and restoring it on up; on API
         * below 16, or while hidden, the event passes through unchanged.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (Build.VERSION.SDK_INT < 16)
                return super.onTouchEvent(event);
            if (!mVisible)
                return super.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_UP)
                setAlpha(1.0f);
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
                setAlpha(0.7f);

            return super.onTouchEvent(event);
        }

        /**
         * Clears any pending delayed show first, so a 300 ms show queued by showActionButtons is
         * cancelled even when the button is not visible yet.
         */
        public void hideFloatingActionButton() {

            mWillBeVisible = false;

            if (!mVisible)
                return;
            // Clicks stop at once, while the view fades out over 200 ms and is set to GONE when
            // the animation ends; mVisible turns false immediately, so layout and touch logic
            // treat it as hidden during the fade.
            setClickable(false);
            setLongClickable(false);
            if (Build.VERSION.SDK_INT >= 16) {
                ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
                AnimatorSet setAnimationHide = new AnimatorSet();
                objectAnimatorAlpha.setDuration(200);
                objectAnimatorAlpha.start();
                objectAnimatorAlpha.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                setVisibility(GONE);
            }
            mVisible = false;
            invalidate();
        }

        /**
         * Mirror of the hide path: clicks are enabled and mVisible is set at once, and VISIBLE is
         * applied when the 200 ms alpha animation ends.
         */
        public void showFloatingActionButton() {
            mWillBeVisible = false;
            if (mVisible)
                return;
            setClickable(true);
            setLongClickable(true);
            if (Build.VERSION.SDK_INT >= 16) {
                ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
                objectAnimatorAlpha.setDuration(200);
                objectAnimatorAlpha.start();
                objectAnimatorAlpha.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                setVisibility(VISIBLE);
            }
            mVisible = true;
            invalidate();
        }

        /**
         * Marks the show as pending, then runs it after the delay on a Handler; the pending flag
         * makes the button count as visible for slot assignment during the wait.
         */
        public void showFloatingActionButton(long delay) {
            if (mVisible)
                return;
            mWillBeVisible = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Showing was cancelled in the meantime?
                    if (!mWillBeVisible) {
                        return;
                    }
                    mWillBeVisible = false;
                    showFloatingActionButton();
                }
            }, delay);
        }

        /**
         * Converts the gravity code and slot into FrameLayout gravity and margins. Phones step
         * 88dp per slot, or 70dp in landscape when the largest screen side is under 500dp, and
         * tablets add a 4dp halo. Example: a portrait phone with outerHalo 0, bottom-right slot 1,
         * padding 6dp and a 300px bottom sheet gets b = dp(88) + dp(6) + 300 and r = dp(6).
         */
        private void updateMargins() {
            boolean isLandscape = MiscUtils.isInLandScape(mActivity);
            // Space between centers
            int ubounds = 88;
            if (ScreenUtils.getLargestSizeDip() < 500) ubounds = 70;
            int outerHalo = 0;
            if (ScreenUtils.isTablet())
                outerHalo = 4;
            // Margins - origin is at left/top of the container
            int l = 0, t = 0, r = 0, b = 0;
            // Assumes the layout params are already FrameLayout params, which init() sets just
            // before calling this.
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            if (mGravity == POSITION_TOP_LEFT) {
                lp.gravity = Gravity.LEFT | Gravity.TOP;
            }
            if (mGravity == POSITION_TOP_RIGHT) {
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
            }
            if (mGravity == POSITION_BOTTOM_LEFT) {
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            }
            if (mGravity == POSITION_BOTTOM_RIGHT) {
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            }
            if (mGravity == POSITION_BOTTOM_CENTER) {
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
            if (mGravity == POSITION_TOP_CENTER) {
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            }
            // Top-left stacks horizontally in landscape and vertically in portrait, always at a
            // fixed 88dp pitch in portrait.
            if (mGravity == POSITION_TOP_LEFT) {
                if (isLandscape) {
                    l = ScreenUtils.dp(outerHalo + mPositionInGroup * ubounds) + mPadding;
                    t = mTopMargin + ScreenUtils.dp(8 + outerHalo) + mPadding;
                } else {
                    l = ScreenUtils.dp(outerHalo) + mPadding;
                    t = mTopMargin + ScreenUtils.dp(8 + outerHalo + mPositionInGroup * 88) + mPadding;
                }
                // if navi is active, need to shift down the panel
                t += (NavigatorController.getInstance().isNavigating()) ? mNavigationBar.getMeasuredHeight() : 0;
            }

            // Top-right slots step down by 52dp from slot 1 onwards, while slot 0 sits 4dp below
            // the halo. Example on a tablet (halo 4): slot 0 gives t = mTopMargin + dp(8) +
            // padding, and slot 2 gives t = mTopMargin + dp(108) + padding.
            if (mGravity == POSITION_TOP_RIGHT) {
                if (isLandscape) {
                    r = ScreenUtils.dp(mPositionInGroup > 0 ? outerHalo : outerHalo + mPositionInGroup * ubounds) + mPadding;
                    t = mTopMargin + ScreenUtils.dp(mPositionInGroup > 0 ? mPositionInGroup * 52 + outerHalo : outerHalo + 4) + mPadding;
                } else {
                    t = mTopMargin + ScreenUtils.dp(mPositionInGroup > 0 ? mPositionInGroup * 52 + outerHalo : outerHalo + 4) + mPadding;
                    r = ScreenUtils.dp(mPositionInGroup > 0 ? outerHalo : outerHalo + 4) + mPadding;
                }
                // if navi is active, need to shift down the panel
                t += (NavigatorController.getInstance().isNavigating()) ? mNavigationBar.getMeasuredHeight() : 0;
                System.out.println("flotest: sizetest: height of navi bar: " + mNavigationBar.getMeasuredHeight() + " " + mNavigationBar.getHeight());
            }

            // In landscape the bottom groups run sideways, using ubounds spacing, with a fixed
            // bottom offset; in portrait they stack upwards at 88dp per slot.
            if (mGravity == POSITION_BOTTOM_LEFT || mGravity == POSITION_BOTTOM_RIGHT) {
                if (isLandscape) {
                    if (mGravity == POSITION_BOTTOM_RIGHT) {
                        r = ScreenUtils.dp(outerHalo + mPositionInGroup * ubounds) + mPadding;
                    }
                    if (mGravity == POSITION_BOTTOM_LEFT) {
                        l = ScreenUtils.dp(outerHalo + mPositionInGroup * ubounds) + mPadding;
                    }
                    b = outerHalo + mPadding + mBottomMargin;
                } else {
                    b = ScreenUtils.dp(outerHalo + mPositionInGroup * 88) + mPadding + mBottomMargin;
                    if (mGravity == POSITION_BOTTOM_LEFT) {
                        l = ScreenUtils.dp(outerHalo) + mPadding;
                    }
                    if (mGravity == POSITION_BOTTOM_RIGHT) {
                        r = ScreenUtils.dp(outerHalo) + mPadding;
                    }
                }
            }
            // Center groups take no slot offset, so several enabled buttons in one center group
            // share the same spot; the compass and locate-me buttons are kept mutually exclusive
            // by the settings handling.
            if (mGravity == POSITION_BOTTOM_CENTER) {
                b = outerHalo + mPadding + mBottomMargin;
            }
            if (mGravity == POSITION_TOP_CENTER) {
                t = mTopMargin + outerHalo;
            }

            lp.setMargins(l, t, r, b);
            setLayoutParams(lp);
            // Restores full alpha in case a previous fade or touch left the view dimmed.
            if (Build.VERSION.SDK_INT >= 16) setAlpha(1.0f);
            invalidate();
        }

        /**
         * Skips the reset only when both the slot and the orientation are unchanged since the last
         * reset; otherwise the next draw re-lays the button out.
         */
        private void setPosition(int nr) {
            if (nr == mPositionInGroup && mLandscape == MiscUtils.isInLandScape(mActivity))
                return;
            mPositionInGroup = nr;
            reset();
        }

        public void setGravity(int gravity) {
            if (mGravity == gravity)
                return;
            mGravity = gravity;
            reset();
        }

        public void setBottomMargin(int margin) {
            if (mBottomMargin == margin)
                return;
            mBottomMargin = margin;
            reset();
        }

        /**
         * Overrides View.setEnabled so that toggling also re-runs updateActionButtons, which
         * destroys disabled buttons and shifts the others into free slots.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (enabled == this.enabled)
                return;

            this.enabled = enabled;
            reset();

            // Causes layout
            updateActionButtons();
        }

        /**
         * A disabled button loses its children here; enabling it again leaves initialized false,
         * so the next onDraw rebuilds it and reattaches the custom view.
         */
        protected void reset() {
            if (!enabled) {
                destroy();
            }
            initialized = false;
            mLandscape = MiscUtils.isInLandScape(mActivity);
            invalidate();
        }

        /**
         * Rebuilds the paints, fixes the view size, recomputes margins, attaches to the overlay if
         * needed and attaches the custom view. The order matters: layout params must exist before
         * updateMargins casts and edits them.
         */
        public void init() {
            initialized = true;
            setWillNotDraw(false); // we are drawing!
            // Software layers are needed because shadow layers on Paint are not rendered under
            // hardware acceleration.
            if (Build.VERSION.SDK_INT >= 11)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null); // We use blur and border - can't do this under HW acceleration;

            mButtonPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
            mButtonPaintBackground.setColor(mButtonColor);
            mButtonPaintBackground.setStyle(Paint.Style.FILL);
            if (style == 1)
                mButtonPaintBackground.setShadowLayer(ScreenUtils.dpF(4), 0, ScreenUtils.dpF(1.5f), Color.argb(80, 0, 0, 0));

            mButtonPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            mButtonPaintStroke.setColor(mBorderColor);
            mButtonPaintStroke.setStyle(Paint.Style.STROKE);
            mButtonPaintStroke.setStrokeWidth(ScreenUtils.dpF(1));

            Paint mButtonPaintHalo = new Paint(Paint.ANTI_ALIAS_FLAG);

            final int fs;

            if (style != 4) {
                fs = mSize;
                setLayoutParams(new FrameLayout.LayoutParams(fs, fs));
            } else {
                fs = mSize;
                setLayoutParams(new FrameLayout.LayoutParams(fs, mHeight > 0 ? mHeight : fs));
            }
            updateMargins();

            if (getParent() == null) {
                mMapOverlayView.addView(this);
            }

            // have any contents?
            if (mCustomView != null) {
                removeAllViews();
                if (mCustomView.getParent() != null) {
                    ((ViewGroup)mCustomView.getParent()).removeView(mCustomView);
                }
                int cl = (int)(fs/2.6*2.0);
                int s2 = cl;
                int recalculatedWidth = this.style == 4? fs : s2;
                int recalculatedHeight = this.style == 4 && mHeight > 0? mHeight : s2;
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(recalculatedWidth,recalculatedHeight);
                p.gravity = Gravity.TOP;
                if (this.style != 4) {
                    p.leftMargin = (fs - s2) / 2;
                    p.topMargin = (fs - s2) / 2;
                } else {
                    p.rightMargin = ScreenUtils.dp(8);
                    p.topMargin = ScreenUtils.dp(8);
                }
                mCustomView.setLayoutParams(p);
                addView(mCustomView);
            }
            invalidate();
        }


        /**
         * Clickability is refreshed on every draw so that hidden or disabled buttons never take
         * taps, and a button reset since its last draw is lazily re-initialised here.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            setClickable(mVisible && enabled);
            setLongClickable(mVisible && enabled);

            if (!enabled) {
                return;
            }

            if (!initialized) {
                init();
            }

            // Both measures are derived from the width alone, so the circle and square are
            // centered on the view's width in both axes.
            float halfWidth = getWidth() / 2f;
            float halfButtonWidth = getWidth() / 2.6f;

            if (style == 1 || style == 3)
                canvas.drawCircle(halfWidth, halfWidth, halfButtonWidth, mButtonPaintBackground);
            if (style == 2) {
                // The border is drawn 0.5dp inside the fill with a smaller corner radius, so the
                // stroke sits within the filled shape.
                final float roundcornerinset = ScreenUtils.dpF(2);
                if (Build.VERSION.SDK_INT >= 21)
                    canvas.drawRoundRect(halfWidth - halfButtonWidth, halfWidth - halfButtonWidth, halfWidth + halfButtonWidth, halfWidth + halfButtonWidth, roundcornerinset * 1.5f, roundcornerinset * 1.5f, mButtonPaintBackground);
                else
                    canvas.drawRect(halfWidth - halfButtonWidth, halfWidth - halfButtonWidth, halfWidth + halfButtonWidth, halfWidth + halfButtonWidth, mButtonPaintBackground);
                halfButtonWidth = halfButtonWidth - ScreenUtils.dpF(0.5f);
                if (Build.VERSION.SDK_INT >= 21)
                    canvas.drawRoundRect(halfWidth - halfButtonWidth, halfWidth - halfButtonWidth, halfWidth + halfButtonWidth, halfWidth + halfButtonWidth, roundcornerinset, roundcornerinset, mButtonPaintStroke);
                else
                    canvas.drawRect(halfWidth - halfButtonWidth, halfWidth - halfButtonWidth, halfWidth + halfButtonWidth, halfWidth + halfButtonWidth, mButtonPaintStroke);
            }

            // A custom view is drawn by the normal child drawing; otherwise the drawable is
            // centered at its intrinsic size. Example: 60px icon in a 200px view gives bounds 70
            // to 130.
            if (mCustomView != null) {
                super.onDraw(canvas);
            } else if (mDrawable != null) {
                int drawableShiftRight = (getWidth() - mDrawable.getIntrinsicWidth() ) / 2;
                int drawableShiftRightBottom = (getHeight() - mDrawable.getIntrinsicHeight() ) / 2;
                mDrawable.setBounds(drawableShiftRight, drawableShiftRightBottom, drawableShiftRight + mDrawable.getIntrinsicWidth(), drawableShiftRightBottom + mDrawable.getIntrinsicHeight());
                mDrawable.draw(canvas);
            }

            // The indicator is drawn at a third of its intrinsic size in the top-right corner,
            // inset by the padding. Example: width 200, padding 20 and intrinsic 60x60 give bounds
            // 170,0 to 190,20.
            if (mIndicatorDrawable != null) {
                int drawableShiftRight = getWidth() - mPadding - mIndicatorDrawable.getIntrinsicWidth()/6;
                mIndicatorDrawable.setBounds(drawableShiftRight, 0, drawableShiftRight + mIndicatorDrawable.getIntrinsicWidth() / 3, mIndicatorDrawable.getIntrinsicHeight() / 3);
                mIndicatorDrawable.draw(canvas);
            }
        }

    }

    /**
     * Compass button, shown in the bottom-center group when the compass setting is on, in place of
     * the locate-me button.
     */
    private class CompassActionButton extends ActionButton {

        public CompassActionButton(Context context){
            super(context, false);
            // Set before init() so that the first layout already attaches the compass view.
            mCustomView = new VRTripFieldCompassView(mActivity, VRTripFieldView.ContainerType.Map);

            style = 1;

            mSize = ScreenUtils.dp(68);
            mPadding = ScreenUtils.dp(6);
            init();
            // A tap switches the map to GPS tracking if needed, asks the GPS holder to connect,
            // and recenters; the work runs through FeatureNeedsGPSDialog, which gets to intervene
            // when location accuracy is low.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    final VRMapView mapView = VRMapView.getVRMapView();

                    if (mapView == null)
                        return;

                    FeatureNeedsGPSDialog.showDialogForLowAccuracyLocations(mActivity, new Runnable() {
                        @Override
                        public void run() {
                            if (mapView.getMapCursorMode() != VRMapCursorMode.TRACK_GPS) {
                                mapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
                            }
                            VRApplication.getApp().getGPSHolder().requestConnect(true);
                            mapView.centerOnLastGps();
                        }
                    });
                }
            });
            update();
        }

        /**
         * Reapplies the fixed color and forces a re-layout on the next draw; it is used after the
         * compass is re-enabled and on cursor-mode changes.
         */
        public void update(){
            setColor(0x88ffffff);
            reset();
        }
    }

    /**
     * Locate-me button, used when the compass setting is off; it does the same as a compass tap
     * and also triggers the GPS provider's doAutoStart.
     */
    private class LocateMeButton  extends ActionButton {

        public LocateMeButton(Context context){
            super(context, false);
            style = 1;

            mSize = ScreenUtils.dp(68);
            mPadding = ScreenUtils.dp(6);
            setColor(Color.WHITE);
            init();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    final VRMapView mapView = VRMapView.getVRMapView();

                    if (mapView == null)
                        return;

                    FeatureNeedsGPSDialog.showDialogForLowAccuracyLocations(mActivity, new Runnable() {
                        @Override
                        public void run() {
                            if (mapView.getMapCursorMode() != VRMapCursorMode.TRACK_GPS) {
                                mapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
                            }
                            VRApplication.getApp().getGPSHolder().requestConnect(true);
                            mapView.centerOnLastGps();

                            VRLocationProvider.getGpsInstance().doAutoStart();
                        }
                    });

                }
            });
            update();
        }

        /**
         * Tints the icon green while the cursor follows GPS and grey otherwise; it does nothing
         * until a map view exists, so the first tint may come from the cursor-mode subscription.
         */
        public void update(){
            final VRMapView view = VRMapView.getVRMapView();
            if (view == null)
                return;

            @ColorInt final int colorActive = view.getMapCursorMode() == VRMapCursorMode.TRACK_GPS ? getResources().getColor(R.color.colorPrimaryGreen) : Color.argb(255,127,127,127);

            final VectorDrawableCompat locate_me = VectorDrawableCompat.create(getResources(), R.drawable.ic_locate_me, null);
            if (locate_me != null) locate_me.setTint(colorActive);
            setDrawable(locate_me);
            reset();
        }
    }

    /**
     * Trip-field button with no settings key and field type 22, so long-press has no picker; it is
     * enabled only while navigating and still marked visible.
     */
    private class NaviArrowActionButton extends DefaultUiMode.TripViewActionButton {
        public NaviArrowActionButton(Context context) {
            super(context, null, 22);
            update();
        }

        public void update() {
            if (NavigatorController.getInstance().isNavigating() && isVisible())
                setEnabled(true);
            else
                setEnabled(false);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }
    }

    /**
     * Trip-field button whose field type is read from general preferences under mConfigKey,
     * falling back to the given default. A tap opens the navigator dialog for type 22 and the trip
     * view otherwise; a long-press, when a key exists, opens the picker and stores the chosen
     * type.
     */
    private class TripViewActionButton extends ActionButton {
        static final String PREFS_KEY1 = "map_tripfield_extra1";

        private String mConfigKey;

        public TripViewActionButton(Context context, String configKey, int defaultFieldType) {
            super(context);

            mConfigKey = configKey;
            // The view already ran init() in the super constructor; any reset caused here leaves
            // initialized false, so the custom view assigned below is attached by the init that
            // onDraw runs.
            setColor(getResources().getColor(R.color.accentBlue));

            int currentType = defaultFieldType;
            if (mConfigKey != null) {
                String s = AppSettings.getInstance().getGeneralPref(mConfigKey);
                // The stored value must be a decimal integer string, since parseInt throws on
                // anything else.
                if (s != null) currentType = Integer.parseInt(s);
            }
            mCustomView = VRTripFieldView.getViewForType(mActivity, currentType, VRTripFieldView.ContainerType.Map);

            // Open the navigator for the navigation arrow field, else the trip view.
            final int currentTypetemp = currentType;
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentTypetemp == 22)
                        new NavigatorDialog(mActivity).show();
                    else
                        VRIntentBuilder.showTripView(mActivity);

                }
            });

            if (mConfigKey != null) {
                setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        VRTripViewPicker.show(mActivity, VRTripFieldView.ContainerType.Map,
                                new VRTripViewPickerListener() {
                                    @Override
                                    public void itemSelected(final int typeId) {
                                        // Types 57 and 58 are stored only once fine location
                                        // permission is granted, through
                                        // FeatureNeedsPermissionDialog.showOrRun; every other type
                                        // is stored and shown at once.
                                        if (typeId == 57 || typeId == 58) {
                                            FeatureNeedsPermissionDialog.showOrRun(mActivity, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppSettings.getInstance().persistGeneralPref(mConfigKey, "" + typeId);
                                                    setCustomView(VRTripFieldView.getViewForType(mActivity, typeId, VRTripFieldView.ContainerType.Map));

                                                }
                                            }, null);
                                        } else {
                                            AppSettings.getInstance().persistGeneralPref(mConfigKey, "" + typeId);
                                            setCustomView(VRTripFieldView.getViewForType(mActivity, typeId, VRTripFieldView.ContainerType.Map));
                                        }
                                    }

                                    // Gives the picker the current choice, with -1 when nothing is
                                    // stored for this key.
                                    @Override
                                    public int getSelectedTypeId() {
                                        String s = AppSettings.getInstance().getGeneralPref(mConfigKey);
                                        return s == null ? -1 : Integer.parseInt(s);
                                    }
                                });
                        return true;
                    }
                });
            } else {
                setOnLongClickListener(null);
            }
        }
    }

    /**
     * Button that opens the start-activity dialog; it tracks the recording state so a change
     * forces a redraw.
     */
    private class StartActionButton extends ActionButton {
        boolean recording = false;

        public StartActionButton(Context context) {
            super(context, false);

            init();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStartActivityDialog();
                }
            });
            final VectorDrawableCompat plus = VectorDrawableCompat.create(getResources(), R.drawable.ic_map_actions_plus, null);
            // The tint applies only for style 2; this class keeps the default style 1, so the plus
            // icon keeps its own color.
            if (plus != null && style == 2) plus.setTint(0xff696d67);
            setDrawable(plus);
            update();
        }

        /**
         * Resets only when the recording-or-paused state flips, which is fired by the track events
         * in the outer constructor.
         */
        public void update() {
            final boolean active = VRRecordTrackControllerKeeper.isRecordingOrPaused();
            if (active != recording) {
                recording = active;
                reset();
            }
        }
    }

    /**
     * Rounded-square button that opens map options and counts its taps in settings;
     * updateVisibility reads that count.
     */
    private class OptionsActionButton extends ActionButton {

        public OptionsActionButton(Context context) {
            super(context, false);
            style = 2;
            mButtonColor = 0xe0ffffff;
            mBorderColor = 0xffc0c0c0;
            mSize = ScreenUtils.dp(60);
            mPadding = ScreenUtils.dp(10);
            init();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int clickCount = AppSettings.getInstance().getInt("MapOptionsClicked", 0);
                    AppSettings.getInstance().putInt("MapOptionsClicked", clickCount + 1);
                    showMapOptionsDialog();
                }
            });
            final VectorDrawableCompat optionsIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_map_options3, null);
            if (optionsIcon != null) optionsIcon.setTint(0xff696d67);
            setDrawable(optionsIcon);
        }
    }


    /**
     * Style-4 panel hosting a promo lozenge view, sized to a third of the smallest screen side (a
     * quarter on large tablets) minus 16dp, and 52dp high.
     */
    public class PromoActionButton extends ActionButton {

        public PromoActionButton(Context context) {
            super(context, false);
            style = 4;
            mButtonColor = 0xe0ffffff;
            mBorderColor = Color.WHITE;
            mSize = ScreenUtils.isLargeTablet() ? ScreenUtils.getSmallestSize() / 4 : ScreenUtils.getSmallestSize() / 3;
            mSize -= ScreenUtils.dp(16);
            mHeight = ScreenUtils.dp(52);
            mCustomView = new PromoLozengeView(context, mSize, mHeight - ScreenUtils.dp(8));
            init();
        }

        /**
         * Time of the last fade-in; since it starts at 0, the first update always animates.
         */
        private long animatedTime;

        /**
         * Pushes new promo data into the lozenge and fades it in at most once every 5 seconds. The
         * click listener is replaced on each call so that it acts on the latest data, and a true
         * result from the action disables the button, which removes its content.
         */
        public void updateData(final PromoPanelApiModel data) {
            if(mCustomView!=null) {
                ((PromoLozengeView) mCustomView).updateViewWithData(data, "mainMap");
                long difference = System.currentTimeMillis() - animatedTime;
                boolean startAnimation = difference > 5000;
                if(startAnimation){
                    animatedTime = System.currentTimeMillis();
                    ObjectAnimator alphaAnimationShow = ObjectAnimator.ofFloat(mCustomView, "alpha", 0.0f, 1.0f);
                    alphaAnimationShow.setDuration(500);
                    alphaAnimationShow.start();
                }
            }
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoLozengeUtils.doButtonAction(getContext(), data, "mainMap")
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            PromoActionButton.this.setEnabled(!aBoolean);
                        }
                    });
                }
            });
        }
    }

    /**
     * Square button for the skyline view. A tap checks device support and either explains the
     * missing sensors or starts the feature; in dev builds, a long-press opens a debug values
     * dialog.
     */
    private class VirtualEyeActionButton extends ActionButton {

        public VirtualEyeActionButton(final Context context) {
            super(context, false);
            style = 2;
            mButtonColor = 0xe0ffffff;
            mBorderColor = Color.parseColor("#c0c0c0");
            mSize = ScreenUtils.dp(60);
            mPadding = ScreenUtils.dp(10);
            init();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dismissOnBoardingDialog();
                    if (!VECompatibilityCheck.isVirtualEyeSupported(mActivity)) {
                        Analytics.logEvent(Analytics.Category.Skyline, Analytics.Action.Press, "Skyline - NotSupported");
                        // Rotation is locked while the not-supported dialog shows; its hide button
                        // unlocks it again.
                        MiscUtils.disableRotation(mActivity);
                        showNoSkylineDialog(context, view);
                    } else {
                        showSkyline();
                    }
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (DebugSettings.getInstance().isDevBuild()) {
                        FragmentManager fm = mActivity.getSupportFragmentManager();
                        String TAG = "VE_DebugValuesDialog";
                        String tag = "VE_DebugValuesDialog";
                        VEDebugValuesDialog.newInstance(tag).show(fm, TAG);
                        return true;
                    }
                    return false;
                }
            });
            final VectorDrawableCompat skyline_icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_skyline, null);
            setDrawable(skyline_icon);
            update();
        }

        /**
         * Clears the premium indicator, then sets it again asynchronously if the subscription
         * check reports the feature as not yet available; the reset redraws at once, and the
         * indicator appears on a later draw.
         */
        public void update() {
            // shows the premium indicator when the feature is not available to the user
            setIndicator(null);
            FeatureNeedsSubscriptionDialog.showPremiumIcon(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean isPremium) {
                    if (!isPremium) {
                        Drawable gold = ContextCompat.getDrawable(getContext(), R.drawable.ic_premium_feature_icon);
                        setIndicator(gold);
                    }
                }

            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });

            reset();
        }


    }

    /**
     * Requires the map fragment's main view to already contain the default UI container,
     * navigation bar, bottom sheet and coordinate container, and the activity to hold the overlay
     * and legal views. updateVisibility runs first, while the button lists are still empty, so at
     * that point only the container and zoom buttons are affected.
     */
    public DefaultUiMode(BaseActivity activity, MapFragmentInterface mapFragmentInterface, boolean selected) {
        this.mActivity = activity;
        this.mTabIsSelected = selected;
        this.mMapFragmentInterface = mapFragmentInterface;

        mMapOverlayView = (ViewGroup) activity.findViewById(R.id.overlay_container_behind);

        mDefaultUiContainer = (ViewGroup)mMapFragmentInterface.getMainView().findViewById(R.id.maptab_default_ui_container);

        mNavigationBar = (NavigationBar)mMapFragmentInterface.getMainView().findViewById(R.id.maptab_navibar_container);

        updateVisibility(); // set default visibility
        initZoomButtons(); // init buttons
        initActionButtons(); // associate all action buttons with the navigation view
        initLegalButton();
        createCoordinateInfoView();

        showHideActivityBottomSheet();

        // Navigator status changes are debounced by 500 ms. They close or refresh the map object
        // popup when navigation ends, update the fullscreen navigation arrow and re-check the
        // promo button.
        Observable<Void> boomObservable = NavigatorController.getInstance().getStatusChangedObservable();
        activity.registerSubscription(boomObservable.debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (!NavigatorController.getInstance().isNavigating() && mMapFragmentInterface.isFragmentSelected())
                            updateVisibilityOfTopMenu(null);

                        if (mNaviArrowForFullscreen != null) mNaviArrowForFullscreen.update();

                        updatePromoBtnVisibility(false);
                    }
                }));

        // Any user-setting change re-applies setting-driven buttons. The extra trip field is
        // toggled only on LR devices. The compass flag is copied straight into the compass button,
        // and locate-me gets its inverse, so exactly one of the two stays enabled;
        // updateActionButtons then destroys the disabled one.
        activity.registerSubscription(UserSettings.getInstance().getSettingsObservable().
                subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                boolean extended = UserSettings.getInstance().getHasExtraTripField();
                if (mExtraTripViewButton != null && mExtraTripViewButton.enabled != extended && BullittUtils.isItLRDevice()) {
                    mExtraTripViewButton.setEnabled(extended);
                    initZoomButtons();
                }
                boolean compass = UserSettings.getInstance().getShowCompass();
                // Written directly rather than through setEnabled, to skip its immediate
                // re-layout; update() resets the re-enabled compass so its view is reattached on
                // the next draw.
                if (mCompassButton.enabled != compass) {
                    mCompassButton.enabled = compass;
                    if (compass) mCompassButton.update();
                }
                if (mLocateMeButton.enabled == compass) {
                    mLocateMeButton.enabled = !compass;
                }
                updateActionButtons();

                updatePromoBtnVisibility(true);

                // update the activity bottom sheet if showing
                updateActivitySheet();
            }
        }));

        // Only start, stop, reset and init events matter here: they refresh the start button and
        // the promo button, show or drop the bottom sheet, and re-apply fullscreen hiding to the
        // sheet.
        activity.registerSubscription(RecordTrackObservable.getObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RecordTrackObservable.TrackEvent>() {
                    @Override
                    public void call(RecordTrackObservable.TrackEvent event) {
                        if (event.type == RecordTrackObservable.TrackEvent.EventType.Start || event.type == RecordTrackObservable.TrackEvent.EventType.Stop || event.type == RecordTrackObservable.TrackEvent.EventType.Reset || event.type == RecordTrackObservable.TrackEvent.EventType.Init) {
                            boolean isRecording = VRRecordTrackControllerKeeper.isRecordingOrPaused();
                            mStartButton.update();
                            updatePromoBtnVisibility(false);
                            showHideActivityBottomSheet();
                            bottomSheetInFullScreenMode(MapLockState.getInstance().isFullScreen());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                }));

        // Selecting or deselecting a map object updates the popup when this tab is selected, and
        // re-checks the promo button, which stays hidden while an object is selected.
        Subscription objectSelectedSubscription =
                mMapFragmentInterface.getMainMap().getMapView().getObjectSelectedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRBaseObject>() {
                    @Override
                    public void call(VRBaseObject vrBaseObject) {
                        if (mMapFragmentInterface.isFragmentSelected()) updateVisibilityOfTopMenu(null);
                        updatePromoBtnVisibility(false);
                    }
                });

        activity.registerSubscription(objectSelectedSubscription);
        activity.registerSubscription(objectSelectedSubscription);

        //Fullscreen mode
        activity.registerSubscription(MapLockState.getInstance().getFullScreenObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean fullScreen) {
                        if (mMapFragmentInterface.isFragmentSelected()) {
                            bottomSheetInFullScreenMode(MapLockState.getInstance().isFullScreen());
                            if (mNaviArrowForFullscreen != null)
                                mNaviArrowForFullscreen.setEnabled(NavigatorController.getInstance().isNavigating());
                            updateVisibility();
                            if (NavigatorController.getInstance().isNavigating()) {
                                NavigationBar view = (NavigationBar)mMapFragmentInterface.getMainView().findViewById(R.id.maptab_navibar_container);
                                view.update();
                            }
                        }
                    }
                })
        );

        // Route edits may change the selected waypoint; onBackpressureDrop discards events if the
        // main thread falls behind, and the route is passed on so that updateVisibilityOfTopMenu
        // can follow the selection into it.
        activity.registerSubscription(VRObjectPersistenceController.getObjectPersistenceController().getRouteChangedObservable()
                .onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute vrRoute) {
                        if (mMapFragmentInterface.isFragmentSelected()) updateVisibilityOfTopMenu(vrRoute);
                    }
                }));

        // Cursor-mode changes are debounced by 200 ms, then retint the locate-me icon, refresh the
        // compass, and re-lay out the buttons.
        activity.registerSubscription(mMapFragmentInterface.getMainMap().getMapView().getCursorModeObservable()
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        if (mCompassButton != null) mCompassButton.update();
                        if (mLocateMeButton != null) mLocateMeButton.update();
                        updateActionButtons();

                        if (mMapFragmentInterface.isFragmentSelected()) updateVisibilityOfTopMenu(null);
                    }
                }));

        activity.registerSubscription(((MainActivity)mActivity).getTopbarObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MainActivity.TopBar>() {
                    @Override
                    public void call(MainActivity.TopBar topBar) {
                        onTopBarChanged(topBar != MainActivity.TopBar.None);
                    }
                }));

        // Login changes can alter subscription status, so every skyline button in the bottom-left
        // group re-checks its premium indicator.
        activity.registerSubscription(UserIdentity.getInstance().getLoginObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void ignore) {
                        if (mBottomLeftActionButtons != null && mBottomLeftActionButtons.size() > 0) {
                            Iterator<ActionButton> listIter = mBottomLeftActionButtons.iterator();
                            while (listIter.hasNext()) {
                                ActionButton button = listIter.next();
                                if (button instanceof VirtualEyeActionButton) {
                                    ((VirtualEyeActionButton) button).update();
                                }
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));

        // Subscribes only when the map view and controller already exist; legal text and
        // attribution are refreshed whenever the main map changes, and even when that stream
        // errors.
        if (mMapFragmentInterface.getMainMap().getMapView() != null &&
                mMapFragmentInterface.getMainMap().getMapView().getMapController() != null) {

            activity.registerSubscription(mMapFragmentInterface.getMainMap().getMapView().getMapController()
                    .getMainMapChangedObservable().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void ignore) {
                            updateLegalButton();
                            updateMapAttribution();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            updateLegalButton();
                            updateMapAttribution();
                        }
                    })
            );
        }

        // Navigation-bar size changes and navigator status changes are merged and debounced by 500
        // ms, then every button is reset, so that updateMargins re-applies the navigation bar
        // height to the top groups.
        activity.registerSubscription(
                mNavigationBar.getSizeChangedObservable().mergeWith(
                        NavigatorController.getInstance().getStatusChangedObservable())
                        .debounce(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void ignore) {
                                System.out.println("flotest: sizetest: DefaultUiMode: got event about size change (or navi state change)");
                                for (ArrayList<ActionButton> list: mActionButtonLists) {
                                    for (ActionButton button : list) {
                                        button.reset();
                                    }
                                }
                            }
                        })
        );//size has changed or navi status

        // Sets the initial top margin from the current top bar, because the top-bar subscription
        // only reports later changes.
        onTopBarChanged(((MainActivity)mActivity).getTopBar() != MainActivity.TopBar.None);
    }

    /**
     * Hides any bottom-sheet tooltip when the tab changes, besides re-running visibility.
     */
    public void setTabIsSelected(boolean tabSelected) {
        mTabIsSelected = tabSelected;
        updateVisibility();
        if (mBottomSheetController != null) mBottomSheetController.hideTooltip();
    }

    /**
     * When the mode becomes active, the map is asked to redraw, and the coordinate view and
     * navigation bar are allowed to show only while active.
     */
    public void setModeIsActive(boolean mapIsActive) {
        mModeIsActive = mapIsActive;
        updateVisibility();
        if (mapIsActive && mMapFragmentInterface != null) mMapFragmentInterface.getMainMap().getMapView().requestDraw();
        coordinateInfoView.setAllowedToShow(mapIsActive);
        mNavigationBar.setAllowedToShow(mapIsActive);
    }

    /**
     * Called by the bottom sheet controller with the sheet height. Each button resets only if its
     * margin actually changes, the legal views get the height plus 2dp of bottom padding, and
     * updateVisibility then moves the zoom panel through initZoomButtons.
     */
    public void onBottomSheetPositionChanged(boolean bottomSheetVisible, int height) {
        mBottomMargin =  bottomSheetVisible ? height : 0;

        //change margin of own
        Iterator<ArrayList<ActionButton>> baseList = mActionButtonLists.iterator();
        while (baseList.hasNext()) {
            ArrayList<ActionButton> list =  baseList.next();
            Iterator<ActionButton> listIter = list.iterator();
            while (listIter.hasNext()) {
                ActionButton button = listIter.next();
                button.setBottomMargin(mBottomMargin);
            }
        }

        //change margin of legal
        mLegalText.setPadding(0,0,0, bottomSheetVisible ? mBottomMargin + ScreenUtils.dp(2): 0);

        if(mMapAttribution != null)
            mMapAttribution.setPadding(0,0,0, bottomSheetVisible ? mBottomMargin + ScreenUtils.dp(2): 0);
        updateVisibility();
    }

    /**
     * Resets every button, even the bottom groups, because top margins feed updateMargins and each
     * reset just defers re-layout to the next draw.
     */
    private void onTopBarChanged(boolean topBarVisible) {
        // Update top margin based on the top bar.
        if(topBarVisible){
            mTopMargin = ((MainActivity)mActivity).getTabBarHeight() + ScreenUtils.dp(16);
        } else {
            mTopMargin = ScreenUtils.dp(16);
        }

        // re-layout all buttons
        Iterator<ArrayList<ActionButton>> baseList = mActionButtonLists.iterator();
        while (baseList.hasNext()) {
            ArrayList<ActionButton> list =  baseList.next();
            Iterator<ActionButton> listIter = list.iterator();
            while (listIter.hasNext()) {
                ActionButton button = listIter.next();
                button.reset();
            }
        }
    }

    /**
     * Decides which object the map popup shows. A passed object replaces the selection only when
     * it is the same object, or when it is the route that contains the selected waypoint. Example:
     * waypoint 3 of route R is selected and R changes, so the popup moves to R.getWaypoint(3) and
     * is forced to refresh. With no object passed, the current selection is used; with none, the
     * popup is hidden.
     */
    private void updateVisibilityOfTopMenu(VRBaseObject object) {
        MainMap mainMap = mMapFragmentInterface.getMainMap();

        if (mainMap == null)
            return;


        VRMapView m = mainMap.getMapView();
        boolean waypoint=false;
        VRBaseObject selectedObject = m.getSelectedObject();

        // IS there a selected point?
        if (selectedObject != null && object != null) {
            // Objects are considered the same when both their type value and POI id match; a match
            // sets waypoint, which forces the popup to refresh even if it already shows this
            // object.
            if (selectedObject.getTypeValue() != object.getTypeValue() || selectedObject.getPOIID() != object.getPOIID()) {
                // Might be updating a waypoint
                if (object instanceof VRRoute && selectedObject.getRoute() != null && object.getPOIID() == selectedObject.getRoute().getPOIID()) {
                    // An object in the selected route has been updated - we want to keep updating the current selection
                    int idx = selectedObject.getRoute().getIndex((VRUserMarkerPoint)selectedObject);
                    if (idx > -1) {
                        object = ((VRRoute)object).getWaypoint(idx);
                        waypoint = true;
                    }
                    else {
                        object = selectedObject;
                    }
                } else {
                    // Not the same - keep the current selection
                    object = selectedObject;
                }
            }
            else
                waypoint = true;
        }
        else
            object = selectedObject;

        // Ignore buy me button object.
        if (object instanceof VRBuyMapTileButton)
            object = null;

        // The popup is shown only in cursor modes 0 and 1, and never for deleted objects; every
        // other case hides it.
        int cursorMode = m.getMapCursorMode();

        if (object != null && !object.isDeleted() && (cursorMode == 0 || cursorMode == 1)
                ) {
            if (!mMapFragmentInterface.getOldMapUi().getOldUiMainMenu().isCurrentlyShownInPopup(object) || waypoint)
                mMapFragmentInterface.getOldMapUi().getOldUiMainMenu().showPopupForMapObject(object, waypoint);
        }
        else {
            // Nothing selected (or else VRNull type object)
            mMapFragmentInterface.getOldMapUi().getOldUiMainMenu().hidePopupForMapObject();
        }
     }

    private void updateActivitySheet(){
        // if activity sheet is showing, need to update it
        if(mBottomSheetController != null) mBottomSheetController.refreshUI();
    }

    /**
     * Shows, updates or removes the activity bottom sheet depending on the track recording state.
     */
    public void showHideActivityBottomSheet() {
        // Flag 1 means recording, 2 means paused (recording-or-paused but not recording), and 3
        // means idle; the controller takes the same codes.
        int flag = 3;
        if (VRRecordTrackControllerKeeper.isRecording()) {
            flag = 1;
        } else if (VRRecordTrackControllerKeeper.isRecordingOrPaused() && !VRRecordTrackControllerKeeper.isRecording()) {
            flag = 2;
        }

        if (flag == 1 || flag == 2) {
            // Created lazily on the first recording or pause and reused for later updates.
            if (mBottomSheetController == null) {
                mBottomSheetController =
                        new ActivityBottomSheetController(mActivity,
                                (CoordinatorLayout)mMapFragmentInterface.getMainView().findViewById(R.id.bottomsheet_parent),
                                (ViewGroup)mMapFragmentInterface.getMainView().findViewById(R.id.bottom_sheet),
                                mMapFragmentInterface, this);
            }

            mBottomSheetController.update(flag);

        } else if (flag == 3){
            // The idle update goes to the existing controller before the reference is dropped, so
            // the next recording builds a fresh controller.
            if (mBottomSheetController != null) mBottomSheetController.update(flag);
            mBottomSheetController = null;
        }
    }

    /**
     * Does nothing without a controller. Entering fullscreen hides the sheet and zeroes every
     * bottom margin; leaving it unhides the sheet and re-runs the recording check, which may
     * recreate or update it.
     */
    private void bottomSheetInFullScreenMode(boolean isFullScreen) {
        if(mBottomSheetController == null) return;

        if(isFullScreen){
            mBottomSheetController.hideBottomSheet(isFullScreen);
            onBottomSheetPositionChanged(false, 0);
        } else {
            // when fullscreen mode is deactivated, restore the bottom sheet
            mBottomSheetController.hideBottomSheet(isFullScreen);
            showHideActivityBottomSheet();
        }
    }


    /**
     * Filter and handle configuration changed events.
     */
    public void onConfigurationChanged(int screenOrienation) {
        // Tablets keep the current fullscreen state and only re-lay out the buttons. Phones force
        // fullscreen in landscape and, in portrait, return to the user's stored fullscreen
        // preference.
        if (ScreenUtils.isTablet()) {
            onTopBarChanged(((MainActivity)mActivity).getTopBar() != MainActivity.TopBar.None);
            updateActionButtons();
        }else{
            if (!MapLockState.getInstance().isFullScreen() && screenOrienation == Configuration.ORIENTATION_LANDSCAPE) {
                MapLockState.getInstance().setFullScreen(true);
            }
            else if(screenOrienation == Configuration.ORIENTATION_PORTRAIT) {
                MapLockState.getInstance().setFullScreen(UserSettings.getInstance().getMapFullScreenMode());
            }
        }
        if(mBottomSheetController != null) mBottomSheetController.onConfigurationChanged();
    }

    /**
     * Visibility needs the mode active and the tab selected, and the container follows that alone;
     * fullscreen hides only the buttons. Example: turning fullscreen on leaves the container
     * shown, hides the ordinary buttons, and shows the navigation arrow if enabled.
     */
    private void updateVisibility() {
        boolean wasVisibleIgnoringFullscreen = mVisibleIgnoringFullscreen;

        mVisibleIgnoringFullscreen = mModeIsActive && mTabIsSelected;
        boolean fullScreen = MapLockState.getInstance().isFullScreen();
        boolean visibleNow = mVisibleIgnoringFullscreen && !fullScreen;
        boolean hasChanged = visibleNow != mVisible;
        mVisible = visibleNow;

        if (mVisibleIgnoringFullscreen != wasVisibleIgnoringFullscreen) {
            mDefaultUiContainer.setVisibility(mVisibleIgnoringFullscreen ? View.VISIBLE : View.GONE);
        }

        // Zoom and slot layout are recomputed on every call, since both depend on the bottom
        // margin and on which buttons are visible or pending.
        showAllActionButtons(mVisibleIgnoringFullscreen, fullScreen);
        initZoomButtons(); // Makes sure zoom locations are up to date
        updateActionButtons();


        // The tips are requested only on a change to visible, not on every call.
        if (mVisible && hasChanged) {
            long appRun = AppSettings.getInstance().getTimesAppRun();

            TipsManager.getInstance().showTip(mActivity, 7,
                    null, null, 0, 0, null);

            TipsManager.getInstance().showTip(mActivity, 4,
                    null, null, 0, 0, null);

            // The options button's window position is recorded on the first run, or when the app
            // has run more than 10 times and options were tapped fewer than twice.
            if (mOptionsButton != null && ((appRun > 10 && AppSettings.getInstance().getInt("MapOptionsClicked", 0) < 2) || appRun == 1)) {
                mOptionsButton.getLocationInWindow(mapOptionButtonPosition);
                int bWidth = mOptionsButton.getWidth();
                int bheight = mOptionsButton.getHeight();
            }
        }

    }

    /**
     * Button groups by screen position; list order gives slot order within a group, and disabled
     * buttons take no slot.
     */
    private ArrayList<ActionButton> mBottomRightActionButtons = new ArrayList<ActionButton>();
    private ArrayList<ActionButton> mTopLeftActionButtons = new ArrayList<ActionButton>();
    private ArrayList<ActionButton> mBottomCenterActionButtons = new ArrayList<ActionButton>();
    private ArrayList<ActionButton> mTopCenterActionButtons = new ArrayList<ActionButton>();
    private ArrayList<ActionButton> mTopRightActionButtons = new ArrayList<ActionButton>();
    private ArrayList<ActionButton> mBottomLeftActionButtons = new ArrayList<ActionButton>();

    /**
     * All six groups, filled in initActionButtons, so that bulk operations such as reset, margins
     * and show/hide reach every button.
     */
    private ArrayList<ArrayList<ActionButton>> mActionButtonLists = new ArrayList<ArrayList<ActionButton>>();

    private int[] mapOptionButtonPosition = new int[2];

    /**
     * When hidden, every button is hidden. When visible, the compass and locate-me buttons always
     * show, the navigation arrow shows only in fullscreen, and all others only outside it. Showing
     * is delayed by 300 ms, and nothing happens when the visible-or-pending state already matches,
     * so a pending show is not queued twice.
     */
    private void showActionButtons(boolean visible, boolean mapInFullscreen, ArrayList<ActionButton> actionButtons) {
        Iterator<ActionButton> listIter = actionButtons.iterator();
        while (listIter.hasNext()) {
            ActionButton button = listIter.next();
            boolean showButton;

            if (!visible) {
                showButton = false;
            } else if(button == mCompassButton || button == mLocateMeButton){
                showButton = true;
            } else if(button == mNaviArrowForFullscreen){
                showButton = mapInFullscreen;
            } else {
                showButton = !mapInFullscreen;
            }

            if (button.isVisibleOrWillBe() != showButton) {
                if (showButton)
                    button.showFloatingActionButton(300);
                else
                    button.hideFloatingActionButton();
            }
        }
    }

    private void showAllActionButtons(boolean visible, boolean mapInFullScreen) {
        Iterator<ArrayList<ActionButton>> listIter = mActionButtonLists.iterator();
        while (listIter.hasNext()) {
            ArrayList<ActionButton> button = listIter.next();
            showActionButtons(visible, mapInFullScreen, button);
        }
    }

    /**
     * Groups must be registered before any button is created, because NaviArrowActionButton and
     * the promo check call setEnabled, which lays out all groups.
     */
    private void initActionButtons() {
        mActionButtonLists.add(mBottomRightActionButtons);
        mActionButtonLists.add(mTopLeftActionButtons);
        mActionButtonLists.add(mBottomCenterActionButtons);
        mActionButtonLists.add(mTopCenterActionButtons);
        mActionButtonLists.add(mTopRightActionButtons);
        mActionButtonLists.add(mBottomLeftActionButtons);

        mPromoButton = new PromoActionButton(mActivity);
        mPromoButton.setId(R.id.defaultUIMode_promo);
        mTopRightActionButtons.add(mPromoButton);
        updatePromoBtnVisibility(false);

        mOptionsButton = new OptionsActionButton(mActivity);
        mTopRightActionButtons.add(mOptionsButton);
        mOptionsButton.setId(R.id.defaultUIMode_options);

        mCompassButton = new CompassActionButton(mActivity);
        mCompassButton.setId(R.id.map_fab_compass);
        mBottomCenterActionButtons.add(mCompassButton);
        // The compass and locate-me buttons start mutually exclusive from the compass setting; the
        // settings subscription keeps them that way.
        if (!UserSettings.getInstance().getShowCompass()) mCompassButton.enabled = false;

        mLocateMeButton = new LocateMeButton(mActivity);
        mLocateMeButton.setId(R.id.map_fab_locate_me);
        mBottomCenterActionButtons.add(mLocateMeButton);
        if(UserSettings.getInstance().getShowCompass()) mLocateMeButton.enabled = false;

        // we only have the active nav arrow button when in fullscreen mode
        mNaviArrowForFullscreen = new NaviArrowActionButton(mActivity);
        // Enabled at creation only when navigating in fullscreen; after that, its update and the
        // fullscreen handler keep it current.
        mNaviArrowForFullscreen.setEnabled(NavigatorController.getInstance().isNavigating() && MapLockState.getInstance().isFullScreen());
        mBottomRightActionButtons.add(mNaviArrowForFullscreen);

        mStartButton = new StartActionButton(mActivity);
        mBottomRightActionButtons.add(mStartButton);
        mStartButton.setId(R.id.defaultUIMode_new);

        // The skyline button is omitted for the whole session once the user has chosen to hide it;
        // the hide action in showNoSkylineDialog sets that choice.
        if (!AppSettings.getInstance().getHideSkylineButton()) {
            VirtualEyeActionButton virtualEyeActionButton = new VirtualEyeActionButton(mActivity);
            virtualEyeActionButton.setId(R.id.map_fab_virtual_eye);
            mBottomLeftActionButtons.add(virtualEyeActionButton);
        }

        // The extra trip-field button exists only on LR devices. On first use with location
        // permission already granted and no field stored yet, it defaults to type 58, turns the
        // setting on and stores 58.
        if(BullittUtils.isItLRDevice()) {
            final int LOGGER_TRIPVIEW_OPTIONS = 58;

            // first usage with location permission: default to the logger field
            if(GPSCheckHelper.checkLocationPermissionStatus(mActivity, true) &&
                    !PreferenceManager.getDefaultSharedPreferences(mActivity).contains("mapTripViewFields") &&
                    AppSettings.getInstance().getGeneralPref(TripViewActionButton.PREFS_KEY1) == null){

                // override existing choice
                UserSettings.getInstance().setHasExtraTripField(true);

                mExtraTripViewButton = new TripViewActionButton(mActivity, TripViewActionButton.PREFS_KEY1, LOGGER_TRIPVIEW_OPTIONS);

                //persist new choice
                AppSettings.getInstance().persistGeneralPref(TripViewActionButton.PREFS_KEY1, String.valueOf(LOGGER_TRIPVIEW_OPTIONS));
                mExtraTripViewButton.enabled = UserSettings.getInstance().getHasExtraTripField();

                mBottomLeftActionButtons.add(mExtraTripViewButton);
            } else {
                mExtraTripViewButton = new TripViewActionButton(mActivity , TripViewActionButton.PREFS_KEY1, -1);

                mExtraTripViewButton.enabled = UserSettings.getInstance().getHasExtraTripField();
                mBottomLeftActionButtons.add(mExtraTripViewButton);
            }
        }

        updateActionButtons(); // lay out the buttons
    }

    /**
     * Re-binds the zoom listeners on each call and moves the zoom panel above the bottom sheet by
     * adjusting its existing RelativeLayout params. Example: a tablet with a 300px sheet gets a
     * bottom margin of 300 + dp(4).
     */
    private void initZoomButtons() {
        int outerHalo = 0;
        if (ScreenUtils.isTablet())
            outerHalo = 4;
        View mPanel;
        mPanel = mDefaultUiContainer.findViewById(R.id.relative_to_fabs_wrapper);

        mDefaultUiContainer.findViewById(R.id.button_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VRMapView.getVRMapView() != null)
                    VRMapView.getVRMapView().zoom(true);
            }
        });
        mDefaultUiContainer.findViewById(R.id.button_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VRMapView.getVRMapView() != null)
                    VRMapView.getVRMapView().zoom(false);
            }
        });


        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPanel.getLayoutParams();
        lp.bottomMargin = mBottomMargin + ScreenUtils.dp(outerHalo);


        boolean showZoomButtons = UserSettings.getInstance().getMapShowZoomButtons();
        mDefaultUiContainer.findViewById(R.id.button_zoom_in).setVisibility(showZoomButtons ? View.VISIBLE : View.GONE);
        mDefaultUiContainer.findViewById(R.id.button_zoom_out).setVisibility(showZoomButtons ? View.VISIBLE : View.GONE);
    }

    /**
     * Both views come from the activity layout; the legal text opens a legal bottom sheet and the
     * attribution image opens an external web page, each only while a map view exists.
     */
    private void initLegalButton() {
        mLegalText = (HtmlTextView)mActivity.findViewById(R.id.map_legal);
        updateLegalButton();

        mLegalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VRMapView.getVRMapView() != null){
                    LegalBottomSheetDialogFragment m = new LegalBottomSheetDialogFragment();
                    m.show(mActivity.getSupportFragmentManager(), m.getTag());
                }
            }
        });

        // Map attribution
        mMapAttribution = (ImageView)mActivity.findViewById(R.id.map_attribution);
        updateMapAttribution();

        mMapAttribution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VRMapView.getVRMapView() != null) {
                    Intent undelayIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mapbox.com/about/maps/"));
                    mActivity.startActivity(undelayIntent);
                }
            }
        });
    }

    private void updateMapAttribution() {
        if(mMapAttribution == null) return;

        VRMapView map = VRMapView.getVRMapView();

        // clear
        if (map == null || map.getMapCopyright() == null) {
            mMapAttribution.setVisibility(View.GONE);
            return;
        }
        if(StringUtils.containsIgnoreCase(map.getMapCopyright().toString(),"mapbox"))
            mMapAttribution.setVisibility(View.VISIBLE);
        else
            mMapAttribution.setVisibility(View.GONE);
    }

    /**
     * Uses the map's getOpenStreetCopyright text, aligned bottom-right, when present; otherwise it
     * falls back to the underlined legal title, aligned bottom-left. Links inside the HTML are
     * neither handled nor underlined.
     */
    private void updateLegalButton() {
        RelativeLayout.LayoutParams lp;

        // Legal Button
        String legal = "<u>" + mActivity.getString(R.string.Map_LegalButton_Title) + "</u>";
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        VRMapView map = VRMapView.getVRMapView();
        if (map != null && map.getOpenStreetCopyright() != null) {

            legal = map.getOpenStreetCopyright();

            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }

        if(mLegalText != null) {
            mLegalText.setLayoutParams(lp);
            mLegalText.setHtmlFromString(legal, false);
            mLegalText.dontHandleLinks();
            mLegalText.removeUnderlineForLinks();
        }
    }

    /**
     * Gives each enabled button in a group its gravity and the next free slot; only visible or
     * pending buttons advance the counter. Example: bottom-left holds a visible skyline button and
     * an enabled trip field, giving slots 0 and 1; if the skyline button were hidden, the trip
     * field would also get slot 0.
     */
    private void updateActionButtons() {
        int index;
        index = 0;
        for (ActionButton button : mBottomRightActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_BOTTOM_RIGHT);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }

        index = 0;
        for (ActionButton button : mBottomLeftActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_BOTTOM_LEFT);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }

        index = 0;
        for (ActionButton button : mTopLeftActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_TOP_LEFT);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }

        index = 0;
        for (ActionButton button : mBottomCenterActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_BOTTOM_CENTER);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }

        index = 0;
        for (ActionButton button : mTopCenterActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_TOP_CENTER);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }

        index = 0;
        for (ActionButton button : mTopRightActionButtons) {
            if (!button.enabled) {
                button.destroy();
                continue;
            }
            button.setGravity(POSITION_TOP_RIGHT);
            button.setPosition(index);
            if (button.isVisibleOrWillBe())
                ++index;
        }
    }

    /**
     * Update the promo button's visibility.
     * This should be called every time something that might change the visibility of the button happens.
     */
    private void updatePromoBtnVisibility(boolean forceUpdateLozenge){
        if(mPromoButton == null) return;

        // hide if any of below conditions are true
        if(NavigatorController.getInstance().isNavigating()
                || UserSettings.getInstance().getRecordingTrack()
                || mMapFragmentInterface == null
                || mMapFragmentInterface.getMainMap() == null
                || mMapFragmentInterface.getMainMap().getMapView() == null
                || mMapFragmentInterface.getMainMap().getMapView().getSelectedObject() != null
                || mMapFragmentInterface.getMainMap().getMapView().isDownloadGridShowing()
                || !UserSettings.getInstance().getDisplayPromoButton()
                ||!(mMapFragmentInterface.getMainMap().showPromoBtn())){
            mPromoButton.setEnabled(false);
            return;
        }

        if(forceUpdateLozenge){
            refreshPromoButton();
        } else {
            mPromoButton.setEnabled(true);
        }
    }

    /**
     * Requests promo data, filtered to run only while the app is visible. A non-null model sets
     * the map's show flag, re-checks the rules and fills the button; null or an error clears the
     * flag and re-checks, which hides it.
     */
    private void refreshPromoButton(){
        PromoLozengeUtils.shouldShowPromoLozenge(mActivity, "mainMap")
                .compose(new AppVisibleFilter<PromoPanelApiModel>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PromoPanelApiModel>() {
                    @Override
                    public void call(PromoPanelApiModel promoPanelApiModel) {
                        MainMap mainMap = mMapFragmentInterface.getMainMap();
                        if(promoPanelApiModel != null) {
                            if(mainMap!= null) mainMap.setShowPromoBtn(true);
                            if(mPromoButton != null) {

                                updatePromoBtnVisibility(false);
                                ((PromoActionButton)mActivity.findViewById(R.id.defaultUIMode_promo)).updateData(promoPanelApiModel);
                            }
                        }else {
                            if(mainMap!= null) mainMap.setShowPromoBtn(false);
                            updatePromoBtnVisibility(false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if(mMapFragmentInterface.getMainMap() != null) mMapFragmentInterface.getMainMap().setShowPromoBtn(false);
                        updatePromoBtnVisibility(false);
                    }
                });
    }

    /**
     * The coordinate view is created once and attached to the fragment's coordinate container;
     * pause and resume start and stop its updates.
     */
    private void createCoordinateInfoView(){
        coordinateInfoView = new CoordinateInfoView(mActivity);

        ViewGroup coordinateContainer = (ViewGroup)mMapFragmentInterface.getMainView().findViewById(R.id.maptab_coordinate_container);
        coordinateContainer.addView(coordinateInfoView);
    }

    /**
     * Assumes the compass button's custom view is still the compass trip-field view set in its
     * constructor; it stops that view and the coordinate view's subscription.
     */
    public void pause() {
        if (mCompassButton != null){
            VRTripFieldCompassView c = (VRTripFieldCompassView) mCompassButton.mCustomView;
            c.pause();
        }
        coordinateInfoView.unsubscribe();
    }

    public void resume() {
        if (mCompassButton != null) {
            VRTripFieldCompassView c = (VRTripFieldCompassView) mCompassButton.mCustomView;
            c.resume();
        }
        coordinateInfoView.subscribe();
    }

    /**
     * Builds a non-cancelable dialog describing the missing sensors, one per line, each starting
     * with "- " after the standard description. Its hide button stores the preference, hides the
     * pressed view, closes the dialog, and restores the rotation that the click handler locked.
     */
    private void showNoSkylineDialog(final Context context, final View skylineButtonView){

        int orientation = context.getResources().getConfiguration().orientation;

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View layoutView = inflater.inflate(R.layout.welcome_slide_notcompatibleskyline,null);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.customView(layoutView, false);
        builder.cancelable(false);
        final Dialog dialog = builder.build();

        // The illustration is dropped in landscape, where the dialog has less height.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutView.findViewById(R.id.welcome_skyline_image).setVisibility(View.GONE);
        } else {
            layoutView.findViewById(R.id.welcome_skyline_image).setVisibility(View.VISIBLE);
        }

        List<String> missingSensors = VECompatibilityCheck.getListOfMissingSensors(context);

        StringBuilder description = new StringBuilder();

        description.append(context.getResources().getString(R.string.virtualeye_onboarding_notcompatible_description));
        description.append(System.getProperty("line.separator"));
        for(String missingTechnologyName : missingSensors){
            description.append("- ");
            description.append(missingTechnologyName);
            description.append(System.getProperty("line.separator"));
        }
        ((TextView)layoutView.findViewById(R.id.desc_onboarding)).setText(description);

        layoutView.findViewById(R.id.hideSkylineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().setHideSkylineButton(true);
                skylineButtonView.setVisibility(View.GONE);
                dialog.dismiss();
                MiscUtils.enableRotation((Activity) context);
            }
        });
        dialog.show();
    }

    /**
     * First-time users get the onboarding dialog after a 200 ms timer, skipped if the activity is
     * finishing by then; returning users go straight to the skyline screen.
     */
    private void showSkyline() {
        if (AppSettings.getInstance().shouldShowSkylineOnboard()) {
            Observable.timer(200, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            if(mActivity == null || mActivity.isFinishing()) return;
                            Analytics.logEvent(Analytics.Category.Skyline, Analytics.Action.Press, "Skyline - FirstTime");
                            showOnBoardingSkylineDialog();
                        }
                    });

        } else {
            Analytics.logEvent(Analytics.Category.Skyline, Analytics.Action.Press, "Skyline - ReturningUser");
            VirtualEyeStartIntent.startVirtualEye(mActivity);
        }
    }

    /**
     * Dismisses any onboarding dialog found under these three tags before showing a new dialog, so
     * the two do not stack.
     */
    private void dismissOnBoardingDialog(){
        DialogFragment existingFragment = (DialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("New_Onboarding");
        DialogFragment existingSkylineOnboardingFragment = (DialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("Existing_Onboarding");
        DialogFragment existingSkylineOnboardingFragment2 = (DialogFragment)mActivity.getSupportFragmentManager().findFragmentByTag("New_Onboarding_No_Skyline");
        if(existingFragment != null)existingFragment.dismiss();
        if(existingSkylineOnboardingFragment != null)existingSkylineOnboardingFragment.dismiss();
        if(existingSkylineOnboardingFragment2 != null)existingSkylineOnboardingFragment2.dismiss();
    }

    /**
     * Any exception from showing the dialog, for example after state loss, is swallowed, so the
     * dialog simply does not appear.
     */
    private void showOnBoardingSkylineDialog(){

        try{
            FragmentManager fm = mActivity.getSupportFragmentManager();

            OnBoarding_SkylineDialog onboardingDialog = OnBoarding_SkylineDialog.newInstance();
            onboardingDialog.show(fm, "New_onboarding_Skyline");
        }catch(Exception e){}
    }

    private void showMapOptionsDialog() {
        Intent popUp = MapOptionsActivity.createIntent(mActivity);
        mActivity.startActivity(popUp);
    }

    /**
     * Closes open onboarding dialogs first, then opens the start-activity dialog with the map
     * fragment interface.
     */
    private void showStartActivityDialog() {
        dismissOnBoardingDialog();
        new StartActivityDialog(mActivity, mMapFragmentInterface).show();
    }
}
