/*
 * The middle section of a popup. A top bar holds a title, an "n / total" counter and a play/pause
 * button, and it sits over a pager whose pages come from a content adapter. initContent builds
 * everything once. Most other methods use the views it creates without null checks, so it must run
 * first. While playing, a Timer advances the pager every 4 seconds and wraps from the last page to
 * the first. Every page selection, whether by a swipe, the timer or setCurrentPageExternally,
 * refreshes the counter. Detaching or an external page change stops playback.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRAutoResizedViewPager;
import com.normetia.viewranger.android.controls.VRImageButton;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VRPopupMidViewControl extends LinearLayout {

        
    protected TextView mTitleLabel;
    protected VRAutoResizedViewPager.ContentAdapter mContentAdapter;
    protected VRAutoResizedViewPager mViewPager;
    
    /**
     * Makes initContent run once; later calls keep the first adapter and cache.
     */
    private boolean mInitialized = false;
    private TextView mPlayerCurrentText;
    private PlayerBtn mPlayerPlayBtn;
    private FrameLayout mPlayBtnExtension;
    private VRBitmapCache mBitmapCache;
    /**
     * Optional; receives each page selection before the counter is refreshed.
     */
    private VRAutoResizedViewPager.VRPageChangeListener mPageChangeForwardListener;
    private LinearLayout mTopBarPnl;

    public VRPopupMidViewControl(Context context) {
        super(context);
    }
    
    /**
     * The parameter named context is the content adapter. mBitmapCache is assigned before
     * PlayerBtn is built, because its constructor already loads the play icon through it.
     */
    public void initContent(int textSize, int grayColor, VRAutoResizedViewPager.ContentAdapter context, VRBitmapCache cache) {
 
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        
        mContentAdapter = context;
        mBitmapCache = cache;
        
        VRPopupMidViewControl mid = this;
        mid.setOrientation(LinearLayout.VERTICAL);
        // p is the default text size in pixels and serves as the unit for sizes here. For example,
        // p=20 gives the title 10px left and 80px right padding, and a 220x44px tap area.
        int p = Draw.getDefaultTextSize(getContext());
            
            mTopBarPnl = new LinearLayout(getContext());
            mid.addView(mTopBarPnl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mTopBarPnl.setOrientation(LinearLayout.HORIZONTAL);
            
            mTitleLabel = new TextView(getContext());
            mTitleLabel.setTextSize(textSize);
            mTitleLabel.setSingleLine();
            mTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
            mTitleLabel.setPadding(p/2,0,p*4,0);
            mTopBarPnl.addView(mTitleLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)(mTitleLabel.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
            ((LinearLayout.LayoutParams)(mTitleLabel.getLayoutParams())).width = 0;
            ((LinearLayout.LayoutParams)(mTitleLabel.getLayoutParams())).weight = 1f;
            
            LinearLayout pnlPlayer = new LinearLayout(getContext());
            mTopBarPnl.addView(pnlPlayer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)(pnlPlayer.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
            
            mPlayerCurrentText = new TextView(getContext());
            mPlayerCurrentText.setTextSize(textSize * 0.9f);
            mPlayerCurrentText.setTypeface(Typeface.DEFAULT_BOLD);
            mPlayerCurrentText.setTextColor(grayColor);
            pnlPlayer.addView(mPlayerCurrentText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)(mPlayerCurrentText.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
            
            mPlayerPlayBtn = new PlayerBtn(getContext(), p);
            pnlPlayer.addView(mPlayerPlayBtn, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)(mPlayerPlayBtn.getLayoutParams())).gravity = Gravity.CENTER_VERTICAL;
            
        FrameLayout pnl = new FrameLayout(getContext());
        // The frame starts 80px tall and is handed to the pager along with its adapter.
        mid.addView(pnl, LayoutParams.MATCH_PARENT, 80);
        
        mViewPager = new VRAutoResizedViewPager(getContext(), mContentAdapter, pnl);
        mViewPager.setBackgroundColor(Color.argb(0, 0, 0, 0));
        pnl.addView(mViewPager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        mViewPager.setOnPageChangeListenerVR(new VRAutoResizedViewPager.VRPageChangeListener() {
            
            @Override
            public void onPageSelected(int closestControl, boolean isAboveWindow) {
                if (mPageChangeForwardListener != null) {
                    mPageChangeForwardListener.onPageSelected(closestControl, isAboveWindow);
                }
                refreshCurrentPageText();
            }
        });
        
        // A 11p by 2.2p click area in the top right corner of the pager frame. bringToFront puts
        // it above the pager, so taps there toggle playback instead of reaching the page.
        mPlayBtnExtension = new FrameLayout(getContext());
        pnl.addView(mPlayBtnExtension, 11* p, (int)(p*2.2));
        mPlayBtnExtension.bringToFront();
        ((FrameLayout.LayoutParams)mPlayBtnExtension.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;

        
        
            
        // The counter is filled only now, because refreshCurrentPageText returns early until the
        // pager and counter both exist.
        refreshCurrentPageText();
        
            // Taps on the counter or the tap area go through clicked(), which does nothing while
            // the play button is not VISIBLE. Hiding the button with setBtnPlayerVisibility
            // therefore turns these off too.
            View.OnClickListener playerSwitch = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlayerPlayBtn.clicked();
                }
            };
            mPlayerCurrentText.setOnClickListener(playerSwitch);
            mPlayBtnExtension.setOnClickListener(playerSwitch);

        // In landscape the extra tap area is removed, leaving the counter and the button as the
        // only toggles.
        if (MiscUtils.isInLandScape(getContext())) {
            mPlayBtnExtension.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer so it no longer posts page changes after the view is detached.
        mPlayerPlayBtn.setPlaying(false);
        super.onDetachedFromWindow();
    }
    
    /**
     * Playback stops first so the timer does not move away from the chosen page. Any exception
     * returns false, but playback stays stopped.
     */
    public boolean setCurrentPageExternally(int currentPage) {
        try {
            mPlayerPlayBtn.setPlaying(false);
            mViewPager.setCurrentItem(currentPage);
            refreshCurrentPageText();
            requestLayout();
        
            return true;
        } catch(Exception e) {
            return false;
        }
    }
    
    public int getCurrentPage() {
        return mViewPager.getCurrentItem();
    }

    /**
     * The content adapter's data changed: the pager and the "n / total" count follow it.
     */
    public void notifyDataSetChanged() {
        mViewPager.notifyDataSetChanged();
        refreshCurrentPageText();
    }

    /**
     * Hides the bar with the title and the player over the pages (no room for it in landscape).
     */
    public void hideTopBar() {
        if (mTopBarPnl != null) {
            mTopBarPnl.setVisibility(View.GONE);
        }
    }
    
    public void setPageChangeListener(VRAutoResizedViewPager.VRPageChangeListener listener) {
        mPageChangeForwardListener = listener;
    }

    /* package */ void refreshCurrentPageText() {

        // Makes the call harmless before initContent has created the views and the adapter.
        if (mPlayerCurrentText == null || mContentAdapter == null || mViewPager == null) {
            return;
        }

        int position = mViewPager.getCurrentItem();
        // hide if view pager isn't positioned
        if (position < 0) {
            mPlayerCurrentText.setText("");
        } else {
            // For example, position 2 with 5 pages in total shows "3 / 5".
            String s = String.format("%1$d / %2$d", position+1, mContentAdapter.getTotalCount());
            mPlayerCurrentText.setText(s);
        }
        // postInvalidate may be called from any thread.
        mPlayerCurrentText.postInvalidate();
    }

    public void setBtnPlayerVisibility(int visible) {
        mPlayerPlayBtn.setVisibility(visible);
    }

    public void setCountLabelVisibility(int visible) {
        mPlayerCurrentText.setVisibility(visible);
    }

    public TextView getTitleTextView() {
        return mTitleLabel;
    }

    public boolean isPlayerOn() {
        // Reads the button's flag directly, so this needs initContent to have run.
        return mPlayerPlayBtn.mPlaying;
    }

    private class PlayerBtn extends VRImageButton {
        
        private boolean mPlaying = false;
        
        /**
         * Null while stopped. startTimer and stopTimer are synchronized on the button, and a start
         * first cancels any running timer, so at most one Timer is kept here.
         */
        private Timer mTimer = null;

        public PlayerBtn(Context context, int p) {
            super(context, p);
            // Half of p is rounded down and then doubled, so the padding is always even; for
            // example, p=21 gives 20.
            int pp = (int)(0.5 * p) * 2;
            this.setPadding(pp, 0, pp, 0);
            this.getImageView().setOverlayColorStandard(0xffdddddd);
            bg().clearFocusColors();
            bg().autoAdjustCornersAsCircle = true;
            bg().colorsTouched().set(Color.argb(40, 255, 255, 255));
            bg().colorsFocused().copyAll(bg().colorsTouched());
            bg().borderWidth = 0;
            this.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    clicked();
                }
            });

            // mPlaying starts false, so this only cancels nothing and shows the play icon.
            setPlaying(getPlaying());
        }

        /**
         * Ignored while the button is INVISIBLE or GONE.
         */
        public void clicked() {
            if (getVisibility() == VISIBLE) {
                setPlaying(!getPlaying());
            }
        }

        boolean getPlaying() {
            return mPlaying;
        }
        
        /**
         * The icon shows pause while playing and play while stopped; it is reloaded through the
         * shared cache on every call.
         */
        public void setPlaying(boolean playing){
            mPlaying = playing;
            if(playing){
                startTimer();
            }else{
                stopTimer();
            }
            this.getImageView().setImage(mPlaying ? R.drawable.ic_pause : R.drawable.ic_play, mBitmapCache);
        }
        
        private synchronized void stopTimer() {
            try {
                if(mTimer != null){
                    mTimer.cancel();
                }
                // mTimer is cleared even if cancel throws.
                mTimer = null;
            } catch (Exception e) {}
        }
        
        private synchronized void startTimer() {
            stopTimer();
                mTimer = new Timer();
                // Runs on the Timer's own thread. The first tick comes after 100ms, so starting
                // playback moves on almost at once, and later ticks come every 4000ms.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    
                    @Override
                    public void run() {
                        
                        timerTicked();
                        
                    }
                }, 100, 4000);
            
        }
        
        /**
         * Posts the page change to the view's thread. It moves forward one page and wraps from the
         * last page (total - 1) to 0; for example, with 3 pages it goes 0→1→2→0. It stops playback
         * if the pager or the adapter is null.
         */
        void timerTicked() {
            this.post(new Runnable() {
                
                @Override
                public void run() {
                    if(mViewPager == null || mContentAdapter == null){
                        setPlaying(false);
                        return;
                    }
                    int cur = mViewPager.getCurrentItem();
                    if(cur == mContentAdapter.getTotalCount() - 1){
                        mViewPager.setCurrentItem(0);
                    }else{
                        mViewPager.setCurrentItem(cur + 1);
                    }
                }
            });
        }

        
    }
}
