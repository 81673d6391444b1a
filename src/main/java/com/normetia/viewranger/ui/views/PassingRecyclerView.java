/*
 * Makes a vertical list act as a sliding panel whose state is measured by how far a leading spacer
 * view has scrolled away. The spacer is created on the first layout and resized on every layout;
 * getExpansion maps its position to 0 (collapsed) through 1 (expanded). When scrolling settles
 * between states, the RecyclerView scroll listener snaps to expanded, anchored or collapsed, using
 * touch and fling flags set in onTouchEvent and the gesture detector. setOnScrollListener must be
 * called before any scrolling, since both scroll callbacks call the listener without a null check.
 */
package com.normetia.viewranger.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class PassingRecyclerView extends RecyclerView {

    /**
     * The percent expansion anchor point. For example, if the pass view is
     * 800 pixels high and the anchor point is set to 0.75(75%), you will be
     * able to scroll to observe 600 pixels at the top in anchored state.
     */
    private float mAnchorPoint = 0.6f;
    /**
     * When false, an expansion between the two snap thresholds leaves the list where it stopped.
     */
    private boolean mCanAnchor = true;
    private View mPassView;
    private int mPassViewHeight;
    /**
     * Pixels the pass view grew during the last resize while it was on screen; the global layout
     * listener scrolls by this amount.
     */
    private int mViewDifference = 0;
    /**
     * Idle events counted since the last onScrolled; more than five stops snapping until a real
     * scroll resets it.
     */
    private int scrollLockCount = 0;
    /**
     * Height of collapsed bar.
     */
    private int mPanelHeight = ScreenUtils.dp(45);
    /**
     * Expansion read just before a resize, restored once the resized pass view has been laid out.
     */
    private float mSaveExp;
    private boolean mFlinged;
    private boolean mTouchDown;
    /**
     * Whether the pass view was off screen at the last onScrolled; used to detect the moment it
     * leaves or re-enters.
     */
    private boolean mIsExpanded;
    private GestureDetectorCompat mDetector;
    private OnScrollListener mOnScrollListener;
    public interface OnScrollListener {
        void onScrollChanged();
    }

    private boolean needsUpdate;
    private boolean scrolledLocked;

    public PassingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onFling returns false so the detector only records the fling and consumes nothing.
        mDetector = new GestureDetectorCompat(context, new FlingListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mFlinged = true;
                return false;
            }
        });
        // Called through super so RecyclerView's listener is set, not this class's overload of the
        // same name.
        super.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolledLocked = false;
                scrollLockCount = 0;
                // While the finger is down, a single step of more than 80 px is undone; for dy =
                // 120 this scrolls by -120, and the resulting onScrolled with -120 does not
                // trigger it again.
                if (mTouchDown && dy > 80) {
                    scrollBy(0,-dy);
                }
                // Pass view has just left the screen; a fling that caused this is stopped and the
                // list is brought to item 1.
                if (!isPassViewVisible() && !mIsExpanded) {
                    mIsExpanded = true;
                    if (mFlinged) {
                        mFlinged = false;
                        stopScroll();
                        smoothScrollToPosition(1);
                    }
                }
                if (isPassViewVisible() && mIsExpanded) {
                    mIsExpanded = false;
                    if (mFlinged) {
                        mFlinged = false;
                        stopScroll();
                        smoothScrollToPosition(1);
                    }
                }
                mOnScrollListener.onScrollChanged();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Skipped while a finger is down or while dragging; only IDLE and SETTLING without
                // touch reach the snap logic.
                if (mTouchDown || newState != SCROLL_STATE_IDLE && newState != SCROLL_STATE_SETTLING) {
                } else {
                    if (mFlinged && newState == SCROLL_STATE_IDLE) {
                        mFlinged = false;
                    }
                    // Checked before the increment, so after six idle events with no onScrolled in
                    // between, the next event sets the lock.
                    if (scrollLockCount > 5) {
                        scrolledLocked = true;
                    }
                    if (scrolledLocked) {
                        return;
                    }
                    if (newState == SCROLL_STATE_IDLE) {
                        scrollLockCount++;
                    }
                    if (!isAnchored() && !isCollapsed() && !isIsExpanded()) {
                        // With mAnchorPoint 0.6 the thresholds are 0.3 and 0.8: an expansion of
                        // 0.85 expands, 0.5 anchors and 0.2 collapses. Exactly 0.3 or 0.8 matches
                        // no branch and nothing moves.
                        float anchorThreshhold = mAnchorPoint / 2f;
                        float expandThreshhold = mAnchorPoint + ((1 - mAnchorPoint) / 2f);
                        float expansion = getExpansion();
                        if (expansion > expandThreshhold) {
                            expand();
                        } else if (expansion > anchorThreshhold && expansion < expandThreshhold && mCanAnchor) {
                            anchor();
                        } else if (expansion < anchorThreshhold) {
                            collapse();
                        }
                    }
                }
                mOnScrollListener.onScrollChanged();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees every event, including DOWN, before the flags below change, so a fling
        // ending in UP sets mFlinged first.
        mDetector.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mFlinged = false;
            mTouchDown = true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            mTouchDown = false;
        }
        return super.onTouchEvent(e);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pass view height is the bottom edge minus the panel bar and 40dp; with b = 1000 px at
        // density 2, that is 1000 - 90 - 80 = 830 px.
        int passViewHeight = b - mPanelHeight - ScreenUtils.dp(40);
        int h = mPassViewHeight;
        boolean wasVisible = isPassViewVisible();
        if (h != passViewHeight) {
            mPassViewHeight = passViewHeight;
        }
        if (mPassView == null) {
            // Created once, with a 3dp bottom shadow that is always shown; later layouts only
            // resize it.
            mPassView = new ShadowView(getContext(), mPassViewHeight, ShadowView.BOTTOM, ScreenUtils.dp(3), true);
            mPassView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Applied after the resized pass view is laid out: first scroll by the growth,
                    // then return to the saved expansion, at least 0.01.
                    if (needsUpdate) {
                        needsUpdate = false;
                        scrollBy(0,mViewDifference);
                        smoothScrollToExp(Math.max(mSaveExp, 0.01f));
                    }
                }
            });
        } else {
            // Growth is compensated only when the pass view was on screen before the resize.
            if (wasVisible) {
                mViewDifference = passViewHeight - h;
            } else {
                mViewDifference = 0;
            }
            mSaveExp = getExpansion();
            // A correction is queued only when the panel was not fully expanded and the height
            // actually changed.
            needsUpdate = mSaveExp < 1 && mViewDifference != 0;


            ViewGroup.LayoutParams layoutParams = mPassView.getLayoutParams();
            layoutParams.height = mPassViewHeight;
            mPassView.setLayoutParams(layoutParams);
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new gesture re-enables the view; if it is disabled during dispatch, false is
            // returned so the gesture counts as unhandled.
            setEnabled(true);
        }
        final boolean handled = super.dispatchTouchEvent(ev);
        if (isEnabled()) {
            return handled;
        } else {
            return false;
        }

    }

    public boolean isPassViewVisible() {
        // Assumes a LinearLayoutManager; any other layout manager fails this cast.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        return linearLayoutManager.findFirstVisibleItemPosition() == 0;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    public int getPassViewHeight() {
        return mPassViewHeight;
    }

    public int getAnchorViewHeight() {
        // Height of the view scaled by the anchor point; 1000 px at 0.6 gives 600.
        return (int) ((float)getHeight() * mAnchorPoint);
    }

    public View getPassView() {
        return mPassView;
    }

    public int getPassViewOffset() {
        if (mPassView == null) {
            return 0;
        }
        // Positive as the pass view scrolls above the list's top; 0 before it exists.
        return -mPassView.getTop();
    }

    public int getPanelHeight() {
        return mPanelHeight;
    }

    public float getAnchorPoint() {
        return mAnchorPoint;
    }

    public float getExpansion() {
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        // Any first visible item past position 0 means the pass view is fully scrolled away.
        if (manager.findFirstVisibleItemPosition() > 0) {
            return 1;
        } else if (mPassView == null) {
            return 1;
        } else {
            // Visible fraction of the pass view, rounded to hundredths and clamped; height 800
            // with bottom 200 gives 0.25, so expansion is 0.75.
            float scroll = (float) mPassView.getBottom() / (float) mPassView.getHeight();
            int scrollPercentInt = Math.round(Math.abs(scroll) * 100);
            float scrollPercent = scrollPercentInt / 100f;
            scrollPercent = Math.max(0, scrollPercent);
            scrollPercent = Math.min(scrollPercent, 1f);
            return 1 - scrollPercent;
        }
    }

    /**
     * Abstract base so the constructor's anonymous listener needs to override only onFling.
     */
    abstract class FlingListener extends GestureDetector.SimpleOnGestureListener {
    };

    public boolean isIsExpanded() {
        return getExpansion() == 1;
    }

    public boolean isCollapsed() {
        return getExpansion() == 0;
    }

    public boolean isAnchored() {
        // Exact float comparison with mAnchorPoint, so only an expansion equal to it counts as
        // anchored.
        return getExpansion() == mAnchorPoint;
    }

    public void expand() {
        smoothScrollToExp(1);
    }

    public void anchor() {
        smoothScrollToExp(mAnchorPoint);
    }

    public void collapse() {
        smoothScrollToExp(0);
    }

    public void expandImmediate() {
        scrollToExp(1);
    }

    public void anchorImmediate() {
        scrollToExp(mAnchorPoint);
    }

    public void smoothScrollToExp(float point) {
        if(mPassView == null) {
            return;
        }
        // Distance is height × point plus the current top: height 800, top 0 and point 0.6 scroll
        // 480 px, leaving bottom at 320 and expansion 1 - 320/800 = 0.6.
        smoothScrollBy(0,(int) ((float) mPassView.getHeight() * point) + mPassView.getTop());
    }

    public void scrollToExp(float point) {
        if(mPassView == null) {
            return;
        }
        // Same distance as smoothScrollToExp, applied in one jump.
        scrollBy(0,(int) ((float) mPassView.getHeight() * point) + mPassView.getTop());
    }

}
