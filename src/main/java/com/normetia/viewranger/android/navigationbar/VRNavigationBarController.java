/*
 * Builds a pull-up bar: the root RelativeLayout holds a vertical wrapper (mBack), which holds the
 * waypoint page view and, in night mode, a tint layer over that page. Drags on the page's header
 * go to a VRPullUpListener. Its DragAdapter reads and moves the bar through getCurrentPosition and
 * setTopMarginPosition, which use the wrapper's vertical offset. The closed offset is the bar's
 * height minus the header's height. When the measured height changes, onMeasure re-runs the
 * listener's animation toward its current show state. The header's right-hand button is forwarded
 * to the VRNavigationUIController passed in.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRPullUpListener;
import com.normetia.viewranger.ui.main.tabs.map.navigationbar.VRNavWPController;

@Deprecated
public class VRNavigationBarController extends RelativeLayout {
    private Context mContext;
    private VRNavContentBaseView mPageView;
    private LinearLayout mBack;
    private VRPullUpListener mDragTouchHandler;
    private VRPullUpListener.DragAdapter touchAdapt;

    /**
     * Last measured height of this view. It starts at -1, so the first onMeasure always counts as
     * a change and positions the bar.
     */
    public int rotationDetectionHack = -1;
    private VRBitmapCache mBitmapCache;
    private VRNavigationUIController mListener;

    private boolean mIsAttachedToWindow;

    public VRNavigationBarController(final Context context, VRNavigationUIController listener) {
        super(context);
        mContext = context;
        mListener = listener;
        setDrawingCacheEnabled(false);
        // The page view is created first because the drag handler and the full-height calculation
        // below both use its header.
        mPageView = new VRNavWPController(mContext, null);

        // container so that we have a wrapper we can slide on and off
        mBack = new LinearLayout(getContext());
        mBack.setOrientation(LinearLayout.VERTICAL);
        mBack.setClipChildren(false);
        // mBack is the view that is moved up and down, so its offset is the bar's position.
        addView(mBack, RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        // page wrapper so we can put the night colours filter over the page
        FrameLayout pageNightModeWrapper = new FrameLayout(getContext());
        mBack.addView(pageNightModeWrapper, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout background = new LinearLayout(context);
        background.setOrientation(LinearLayout.VERTICAL);
        background.setClipChildren(false);
        background.addView(mPageView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        pageNightModeWrapper.addView(background);


        if (VRMapDocument.getDocument().isNightMode()) {
            View nightModeFilter = new View(context);
            // An alpha of 136 out of 255 makes this a roughly 53% opaque red layer. It is added
            // after the page, so the FrameLayout draws it on top.
            nightModeFilter.setBackgroundColor(Color.argb(136, 136, 0, 0));
            pageNightModeWrapper.addView(nightModeFilter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        pageNightModeWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing, this is to stop screen behind getting clicked
            }
        });

        // The header is the handle the bar is pulled up and down by; pulled down, only the header
        // shows.
        touchAdapt = new VRPullUpListener.DragAdapter() {
            @Override
            public Context getContext() {
                return mContext;
            }

            @Override
            public int getControlsFullHeight() {
                // The offset at which only the header stays visible. For example, a height of 600
                // and a header of 80 give 520. It is clamped to 0 when the header is taller than
                // the view.
                return Math.max(0, getHeight() - mPageView.getHeaderView().getHeight());
            }

            @Override
            public int getCurrentPosition() {
                return VRNavigationBarController.this.getCurrentPosition();
            }

            @Override
            public void setTopMarginPosition(int position) {
                VRNavigationBarController.this.setTopMarginPosition(position);
            }
        };
        mDragTouchHandler = new VRPullUpListener(touchAdapt);
        mPageView.getHeaderView().setOnTouchListener(mDragTouchHandler);

        mPageView.getHeaderView().setOnclickListenerRight(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.actionsButtonClicked();
                }
            }
        });
    }

    /**
     * On SDK 14 and above the position is mBack's Y. Below that it is the absolute top margin.
     * This mirrors the two branches of setTopMarginPosition.
     */
    public int getCurrentPosition() {
        if (Build.VERSION.SDK_INT >= 14) {
            return (int)mBack.getY();
        }
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mBack.getLayoutParams();
        return Math.abs(p.topMargin);
    }

    public boolean isBarClosed() {
        // The bar counts as closed only when the offset exactly equals the full height from the
        // adapter, e.g. 520 in the example above.
        return touchAdapt == null || getCurrentPosition() == touchAdapt.getControlsFullHeight();
    }

    public void setTopMarginPosition(int marginTop) {
        if (Build.VERSION.SDK_INT >= 14) {
            mBack.setY(marginTop);
        }
        else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mBack.getLayoutParams();
            lp.topMargin = marginTop;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        mIsAttachedToWindow = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the cached bitmaps when the view leaves the window.
        if (mBitmapCache != null) {
            mBitmapCache.clearAndRecycle();
        }
        mIsAttachedToWindow = false;
    }

    public interface VRNavigationUIController {
        void actionsButtonClicked();
    }

    public void openLink(final int targetPOID, final String link) {
        if (mPageView instanceof VRNavWPController) {
            // A no-argument Handler posts to the looper of the calling thread, so openLink must be
            // called from a thread that has one. The page type is checked again after the 5-second
            // delay.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPageView instanceof VRNavWPController) {
                        // show link
                        ((VRNavWPController) mPageView).showUrlForWP(targetPOID, link, false);
                    }
                }
            }, 5 * 1000);

        }
    }


    public View getBarView() {
        return mPageView;
    }

    public VRPullUpListener getDragTouchHandler() {
        return mDragTouchHandler;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // Any height change, such as a rotation, re-animates to the listener's current show state
        // so the offset is recomputed against the new height.
        if (height != rotationDetectionHack) {
            rotationDetectionHack = height;

            // we have just been rotated or something, update animation position!
            VRPullUpListener listener = getDragTouchHandler();
            if (listener != null) {
                listener.animateTo(10, listener.getShowState());
            }
        }
    }
}
