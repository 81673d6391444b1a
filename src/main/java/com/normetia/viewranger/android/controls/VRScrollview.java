/*
 * Wraps a vertical ScrollView in a frame and overlays a shadow strip at its top and bottom edges,
 * each shown only when content lies beyond that edge. Three events feed the same visibility check:
 * a scroll offset change noticed when the inner scroll view draws, a size change of the content
 * container, and a size change of this frame. Content goes into the container through
 * setScrolledContainer. scrollViewToTop moves a nested view's top to the top of the visible area.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class VRScrollview extends FrameLayout {
    private MyScrollView mScroll;
    private View mShadowTop;
    private View mShadowBtm;
    private Container mContainer;

    public VRScrollview(Context context) {
        super(context);

        mScroll = new MyScrollView(context);
        mScroll.setHorizontalScrollBarEnabled(false);
        // Added before the shadows; a FrameLayout draws children in order, so the shadows are
        // painted over the scrolled content.
        super.addView(mScroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mScroll.mOnScrollChanged = new Runnable() {
            @Override
            public void run() {
                showHideControls();
            }
        };

        mContainer = new Container(context);
        mScroll.addView(mContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mContainer.mOnSizeChanged = new Runnable() {
            @Override
            public void run() {
                showHideControls();
            }
        };

        mShadowTop = Shadows.getShadowView(200, context);
        mShadowTop.setVisibility(View.GONE);
        mShadowBtm = Shadows.getShadowView(200, context, true);
        mShadowBtm.setVisibility(View.GONE);
        // Both strips get the height returned by Draw.dp(6) and are pinned to the top and bottom
        // by gravity.
        int shadowHeight = Draw.dp(6);
        super.addView(mShadowTop, LayoutParams.MATCH_PARENT, shadowHeight);
        ((LayoutParams)mShadowTop.getLayoutParams()).gravity = Gravity.TOP;
        super.addView(mShadowBtm, LayoutParams.MATCH_PARENT, shadowHeight);
        ((LayoutParams)mShadowBtm.getLayoutParams()).gravity = Gravity.BOTTOM;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        showHideControls();
    }

    private void showHideControls() {
        boolean show;
        // The top shadow shows once the view is scrolled down by at least one pixel.
        show = mScroll.getScrollY()>0;
        mShadowTop.setVisibility(show ? View.VISIBLE : View.GONE);
        // The bottom shadow shows while content extends more than 2 px below the visible area.
        // Content 1000 high, viewport 400 and scrollY 500 give 1000 > 902, so it is shown; scrollY
        // 598 gives 1000 > 1000, so it is hidden.
        show = mContainer.getHeight() > mScroll.getScrollY() + mScroll.getHeight() + 2;
        mShadowBtm.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public ScrollView getScrollview() {
        return mScroll;
    }

    public void setScrolledContainer(View view) {
        // Earlier content is removed, so the container holds one child at a time.
        mContainer.removeAllViews();
        mContainer.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void scrollViewToTop(final View view) {
        final ScrollView scroll = mScroll;
        Runnable job = new Runnable() {
            @Override
            public void run() {
                // getTop is relative to the direct parent, so the loop adds each ancestor's top
                // until it reaches the scroll view, giving the offset within the scrolled content.
                // If the view is not inside the scroll view, the walk ends at null with every
                // ancestor's top added.
                int top = view.getTop();
                ViewParent parent = view.getParent();
                while(parent!=scroll && parent!=null) {
                    if (parent instanceof View) {
                        top += ((View) parent).getTop();
                    }
                    parent = parent.getParent();
                }
                scroll.scrollTo(0, top);
            }
        };
        // The same job runs on a later message-loop turn and again 100 ms later, each time reading
        // the layout as it is at that moment.
        view.post(job);
        view.postDelayed(job, 100);
    }

    private class Container extends FrameLayout {
        Runnable mOnSizeChanged = null;

        public Container(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (mOnSizeChanged != null) {
                mOnSizeChanged.run();
            }
        }
    }

    private class MyScrollView extends ScrollView {
        private Runnable mOnScrollChanged = null;
        /**
         * Starts at -1 so that the first draw at offset 0 counts as a change and runs the
         * callback.
         */
        private int mLastScrollY = -1;

        public MyScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scroll changes are found by comparing the offset on each draw, not through a scroll
            // listener.
            checkForScrollChange();
        }

        private void checkForScrollChange() {
            int currentScrollY = getScrollY();
            if (currentScrollY != mLastScrollY) {
                mLastScrollY = currentScrollY;
                if (mOnScrollChanged != null) {
                    mOnScrollChanged.run();
                }
            }
        }


    }
}
