/*
 * Makes a frame layout whose background is a solid back colour under a fade colour, whose alpha
 * eases up while the overlay is "visible" and back down once it is hidden. Touches seen by
 * onInterceptTouchEvent and dispatchTouchEvent feed setIsTouched. A press shows the overlay at
 * once and cancels any pending hide. A release posts a delayed MSG_HIDE to MyHandler, which hides
 * only if no new press has arrived. Background reads mVisible and mTimeVisibleChanged on every
 * draw and keeps invalidating the view until the fade in progress finishes.
 */
package com.normetia.viewranger.android.tripview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class VRBackgroundFadeView extends FrameLayout
{
    /**
     * What-code of the delayed hide message; removeMessages with this code cancels a hide that has
     * not run yet.
     */
    private static final int MSG_HIDE                           = 1;
    
    private int                 mColorBack				    = (0);
    private int                 mColorFade   				= (0xFF999999);
    private int                 mFadeAlphaMax				= (255);
    private int                 mFadeAlphaMin				= (42);
    private boolean             mVisible					= (true);
    /**
     * With mVisible, this moment fixes where the fade stands; starting as visible at construction
     * time makes the first draws fade in from mFadeAlphaMin.
     */
    private long                mTimeVisibleChanged			= (System.currentTimeMillis());
    private long                mFadeInDuration				= (500);
    private long                mFadeOutDuration			= (3500);
    /**
     * Milliseconds between a release (or triggerShow) and the posted hide.
     */
    private long                mNoTouchTimeout				= (5 * 1000);
    private boolean             mIsTouched                  = (false);
    
    private MyHandler           mHandler;
    
    public VRBackgroundFadeView( Context context )
    {
        super( context );
        init();
    }
    
    public VRBackgroundFadeView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }
    
    public VRBackgroundFadeView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        init();
    }
    
    private void init()
    {
        mHandler = new MyHandler();
        
        setBackgroundDrawable( new Background() );
    }
    
    public void setColors( int colorBack, int colorFade )
    {
        mColorBack = colorBack;
        mColorFade = colorFade;
    }
    
    /**
     * Each bound is clamped to 0..255, then min is pulled down so it never exceeds max; for
     * example (300, 100) gives min 100 and max 100. Nothing is invalidated, so the change shows on
     * the next draw.
     */
    public void setColorFadeAlphas( int fadeAlphaMin, int fadeAlphaMax )
    {
        int alphaMin = fadeAlphaMin;
        int alphaMax = fadeAlphaMax;
        
        alphaMin = Math.max( alphaMin, 0 );
        alphaMin = Math.min( alphaMin, 255 );
        alphaMax = Math.max( alphaMax, 0 );
        alphaMax = Math.min( alphaMax, 255 );
        
        mFadeAlphaMin = Math.min( alphaMin, alphaMax );
        mFadeAlphaMax = alphaMax;
    }
    
    public void setTimes( long msFadeInDuration, long msFadeOutDuration, long msNoTouchTimeout )
    {
        mFadeInDuration     = msFadeInDuration;
        mFadeOutDuration    = msFadeOutDuration;
        mNoTouchTimeout     = msNoTouchTimeout;
    }
    
    /**
     * The clock restarts only on a real change, so repeated calls with the same value do not
     * restart a fade. A switch in the middle of a fade restarts from the far end of the range, not
     * from the alpha on screen.
     */
    public void visibilityChanged( boolean visibleNow )
    {
        if( mVisible != visibleNow )
        {
            mTimeVisibleChanged = System.currentTimeMillis();
            mVisible = visibleNow;
            invalidate();
        }
    }

    public boolean getIsTouched()
    {
        return mIsTouched;
    }

    public void setNoTouchTimeout(long timeout)
    {
    	mNoTouchTimeout = timeout;
    }
    
    /**
     * Acts only when the state flips, so repeated downs or ups do not post extra hide messages.
     */
    private void setIsTouched( boolean touched )
    {
        if( mIsTouched != touched )
        {
            mIsTouched = touched;
            if( touched )
            {
                mHandler.removeMessages( MSG_HIDE );
                visibilityChanged( true );
            }
            else
            {
            	// A press before this message runs removes it, and handleMessage also rechecks
            	// mIsTouched, so a hide never lands while a finger is down.
            	mHandler.sendEmptyMessageDelayed( MSG_HIDE, mNoTouchTimeout );
            }
            
        }
    }

    /**
     * Shows the overlay now and schedules a hide after mNoTouchTimeout, replacing any hide already
     * queued.
     */
    public void triggerShow()
    {
    	mHandler.removeMessages( MSG_HIDE );
    	visibilityChanged( true );
        mHandler.sendEmptyMessageDelayed( MSG_HIDE, mNoTouchTimeout );
    }
    
    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev )
    {
        // Always false, so children still receive every event; this method only watches DOWN, UP
        // and CANCEL.
        boolean interceptEvent = false;

        if( ev.getAction() == MotionEvent.ACTION_DOWN )
        {
            setIsTouched( true );
        }
        else if( ev.getAction() == MotionEvent.ACTION_UP )
        {
            setIsTouched( false );
        }
        else if( ev.getAction() == MotionEvent.ACTION_CANCEL )
        {
            setIsTouched( false );
        }

        return interceptEvent;
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        boolean handled = super.dispatchTouchEvent( ev );
        int action = ev.getAction();

        // A down that nothing consumes gets no later events, so it counts as released at once.
        if( ( action == MotionEvent.ACTION_DOWN && !handled )
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL )
        {
            setIsTouched( false );
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Drops a pending hide so it cannot run after the view has left the window.
        mHandler.removeMessages( MSG_HIDE );
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Each attach shows the overlay and then lets it fade after the no-touch timeout.
        triggerShow();
    }

    /**
     * Background drawable that repaints the whole view from the outer view's fields each time it
     * is drawn.
     */
    private class Background extends Drawable
    {
        private Paint  mPaint   = (null);
        private Rect   mRect    = (new Rect());
        
        @Override
        public void draw( Canvas canvas )
        {
            if( null == mPaint )
            {
                mPaint = new Paint();
                mPaint.setAntiAlias( true );
                mPaint.setStyle( Paint.Style.FILL );
            }
            // Rebuilt on every draw, so the fill follows the view's current size.
            mRect.set( 0, 0, getWidth(), getHeight() );
            
            canvas.drawColor( mColorBack );
            
            // Example: fading in over 500 ms with min 42 and max 255, at 250 ms progress is 0.5,
            // so alpha is 42 + (int)(213 * 0.5) = 148; fading out over 3500 ms, at 1750 ms alpha
            // is 255 - 106 = 149.
            long timeSpan       = System.currentTimeMillis() - mTimeVisibleChanged;
            long periodTarget   = (mVisible ? mFadeInDuration : mFadeOutDuration);
            float progress      = timeSpan / ( (float)periodTarget );

            boolean isAnimating = true;
            int alpha           = 0;
            
            // Once the period has passed, alpha settles on the end value and invalidation stops.
            if( progress >= 1f )
            {
                isAnimating = false;
                if( mVisible )
                {
                    alpha = mFadeAlphaMax;
                }
                else
                {
                    alpha = mFadeAlphaMin;
                }
            }
            else
            {
                int alphaInterval = mFadeAlphaMax - mFadeAlphaMin;
                
                if( mVisible )
                {
                    alpha = mFadeAlphaMin + (int)(alphaInterval * progress);
                }
                else
                {
                    alpha = mFadeAlphaMax - (int)(alphaInterval * progress);
                }
            }
            
            mPaint.setColor( mColorFade );
            mPaint.setAlpha( alpha );
            
            canvas.drawRect( mRect, mPaint );
            
            if( isAnimating )
            {
                // Calls the outer view's invalidate, which schedules another draw, so the fade
                // advances frame by frame until progress reaches 1.
                invalidate();
            }
        }

        /**
         * Outside alpha and colour filters are ignored; the alpha comes only from the fade
         * computed in draw.
         */
        @Override
        public void setAlpha( int alpha ){}

        @Override
        public void setColorFilter( ColorFilter cf ){}

        @Override
        public int getOpacity()
        {
            return PixelFormat.UNKNOWN;
        }
        
    }
    
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
                case MSG_HIDE:
                {
                    // A press after the message was posted keeps the overlay shown.
                    if( !mIsTouched )
                    {
                        visibilityChanged( false );
                    }
                }
                break;
            }
        }
    }
}
