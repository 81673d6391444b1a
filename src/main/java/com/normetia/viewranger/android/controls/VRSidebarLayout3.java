/*
 * Slides a main content view horizontally to reveal up to two side bars: the left bar when the
 * content moves right, the right bar when it moves left. One signed offset, mOffsetX, drives
 * everything. Positive shows the left bar, negative the right, and zero shows neither. setOffset
 * clamps it to the bar widths, sets bar visibility and dimming, and requests a layout that places
 * every child from it. Narrow TouchHandler strips on both content edges turn drags into offset
 * changes. On release, touchEnded picks expand or collapse, and startAnimation reposts a Runnable
 * on the UI Handler until the offset reaches 0 or a bar's full width. Nothing is shown or handled
 * until setViews supplies the main view and at least one bar.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.Timer;

//custom layout. has main content and up to 2 side bars. has touch handlers on the
//sides, a bar is pulled out when user drags from the edge of main.
//the bar being pulled out is dimmed until it is fully shown. left bar doesn't have to be same width as right
//
//tapping main content while a bar is shown hides it

public class VRSidebarLayout3 extends ViewGroup implements View.OnClickListener
{
    private static final long TRIGGER_DURATION = 1;

    @SuppressWarnings("unused")
    private static final int TRIGGER_TOLLERANCE_RADIUS = 20;

    // main content
    private View mMain = null;
    /**
     * Bar revealed when mOffsetX is positive, or null; its measured width is the largest offset
     * setOffset allows.
     */
    private View mBarLeft = null;
    /**
     * Bar revealed when mOffsetX is negative, or null; the negative of its measured width is the
     * smallest offset allowed.
     */
    private View mBarRight = null;
    /**
     * Edge strips laid out along main's left and right edges; they sit on top of every other child
     * so they get edge touches first.
     */
    private TouchHandler mTouchLeft = null;
    private TouchHandler mTouchRight = null;
    // covers main content, draws the touch hint and catches taps to hide the bar
    private AboveMain mAboveMain = null;
    private View mAboveBar = null; // dims the bar while it is being pulled out
    
    /**
     * Laid out 7 dp wide just outside main's left and right edges, so they move with the content.
     */
    private View mShadowLeft;
    private View mShadowRight;

    //state of current operation
    private enum State {
    	/**
    	 * Moving the offset toward the touched side's bar fully open.
    	 */
    	AnimatingExpand,
        /**
         * Moving the offset toward 0.
         */
        AnimatingCollapse,
        /**
         * No animation is running; only in this state do the touch strips react to events.
         */
        WaitingForTouch,
    }
    
    /**
     * Chooses the bar, the dimming target and the sign of the offset for a touch or an animation.
     */
    private enum Side{
    	Left,
    	Right
    }

    
    private State mState = State.WaitingForTouch;
    /**
     * Set by the last touch or show call; decides where mAboveBar is laid out, which bar width
     * touchEnded and startAnimation use, and where the touch hint is drawn.
     */
    private Side mTouchedSide = Side.Right;
    
    //the position of the content
    private int mOffsetX = 0;
    //these are just to inhibit left or rignt gesture to be active. they don't have an effect on one thats already shown
    private boolean mGestureEnabledForLeft = true;
    private boolean mGestureEnabledForRight = true;

    //these areas will not be included in touch gesture
    private int mTopSpace = 0;
    /**
     * Both are set in dp in the constructor and shorten the touch strips vertically in onLayout.
     */
    private int mBottomSpace = 0;
    private int mTriggerToleranceRadius = 0;
    /**
     * Created on the constructing thread; each animation step is posted to it, so steps run on
     * that thread's looper.
     */
    private Handler mHandler = null;

    /**
     * Builds all helper views up front but adds none of them as children; setViews does that. The
     * strips exclude 50 dp at the top and 90 dp at the bottom.
     */
    public VRSidebarLayout3(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchLeft = new TouchHandler(context, Side.Left);
        mTouchRight = new TouchHandler(context, Side.Right); 
        mAboveMain = new AboveMain(context);
        mAboveBar = new View(context);
        
        int shadowAlpha = 190;
        
        mShadowLeft = Shadows.getShadowViewLR(shadowAlpha, context, true);
        mShadowRight = Shadows.getShadowViewLR(shadowAlpha, context, false);

        mHandler = new Handler();
        
        mTopSpace = dp(50);
        mBottomSpace = dp(90);
        mTriggerToleranceRadius = 1; 
    }
    
    public VRSidebarLayout3(Context context){
    	this(context, null);
    }
    
    public boolean isGestureEnabledForLeft() {
        return mGestureEnabledForLeft;
    }

    /**
     * Read only on ACTION_DOWN while the offset is 0, so disabling it neither closes an open left
     * bar nor stops a drag of one that is already open.
     */
    public void setGestureEnabledForLeft(boolean gestureEnabledForLeft) {
        mGestureEnabledForLeft = gestureEnabledForLeft;
    }

    public boolean isGestureEnabledForRight() {
        return mGestureEnabledForRight;
    }

    public void setGestureEnabledForRight(boolean gestureEnabledForRight) {
        mGestureEnabledForRight = gestureEnabledForRight;
    }
    
    /**
     * Width of each edge strip: the platform edge slop times 2.6 in landscape or 1.6 otherwise,
     * taken as dp and converted to pixels. For example, an edge slop of 10 gives 26 or 16 dp. It
     * is static, so it uses the application context rather than this view's.
     */
    public static int getTouchHandlerWidth(){
    	Context c = VRApplication.getAppContext();
    	float edgeSlop = ViewConfiguration.getEdgeSlop();
    	return VRUtils.isInLandScape(c) ? Draw.dpToPixel(c.getResources(), 2.6f * edgeSlop) : Draw.dpToPixel(c.getResources(), 1.6f * edgeSlop);
    }

    /**
     * Replaces the main view and bars, then rebuilds the child list; it does nothing when main is
     * null or both bars are null. The add order sets z-order from bottom to top: bars, bar dimmer,
     * shadows, main, main overlay, touch strips. Bars therefore stay hidden under main until it
     * slides, and the strips see touches before the content does.
     */
    public void setViews(View main, VRSideBarView barLeft, VRSideBarView barRight)
    {
        if (main == null || ( barLeft == null && barRight == null )){
        	return;
        }
        
        //remove previously added main and bars before replacing them
        if (mMain != null && mMain.getParent() == this) removeView(mMain);
        if (mBarLeft != null && mBarLeft.getParent() == this) removeView(mBarLeft);
        if (mBarRight != null && mBarRight.getParent() == this) removeView(mBarRight);
        mMain = main; 
        mBarLeft = barLeft == null ? null : barLeft.asView();
        mBarRight = barRight == null ? null : barRight.asView();
        
        //remove previously added helper views before adding them again
        if (mShadowLeft.getParent() == this) 	removeView(mShadowLeft);
        if (mShadowRight.getParent() == this) removeView(mShadowRight);
        if (mTouchLeft.getParent() == this) removeView(mTouchLeft);
        if (mTouchRight.getParent() == this) removeView(mTouchRight);
        if (mAboveMain.getParent() == this) removeView(mAboveMain);
        if (mAboveBar.getParent() == this) removeView(mAboveBar);
        //bars shoundn't have parents
        if (mBarLeft != null) { addView(mBarLeft, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); }
        // A view passed as both bars is added only once, because a view can have only one parent.
        if (mBarRight != null && mBarRight != mBarLeft) { addView(mBarRight, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT); }
        addView(mAboveBar, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        int shadowWidth = dp(7);
        addView(mShadowLeft, shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mShadowRight, shadowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mMain, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mAboveMain, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The width of 1 does not limit the strips, because onLayout sizes them with
        // getTouchHandlerWidth.
        addView(mTouchLeft, 1, LayoutParams.MATCH_PARENT);
        addView(mTouchRight, 1, LayoutParams.MATCH_PARENT);
        
        //update pane status
        setOffset(mOffsetX); 
    }

    /**
     * Animates the right bar open from the current offset, replacing any running animation;
     * returns at once if there is no right bar.
     */
    public void sideBarShowRight(){
    	if (mBarRight == null) return;
    	
    	mTouchedSide = Side.Right;
    	mState = State.AnimatingExpand;
    	startAnimation();
    }
    
    public void sideBarShowLeft(){
    	if (mBarLeft == null) return;
    	
    	mTouchedSide = Side.Left;
    	mState = State.AnimatingExpand;
    	startAnimation();
    }
    /**
     * Fired by mAboveMain, which has this as its click listener only while the offset is non-zero.
     */
    @Override
    public void onClick(View v) {
        sideBarHide();
    }

    /**
     * Animates the offset back to 0. When it is already 0, startAnimation finds zero distance and
     * simply returns the state to WaitingForTouch.
     */
    public void sideBarHide(){
    	mState = State.AnimatingCollapse;
    	startAnimation();
    }
    
    
    
    /**
     * Every child is measured against this view's own specs. The result is always the spec sizes,
     * because resolveSize is given those same sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();

        for (int index = 0; index < childCount; index++)
        {
            final View child = getChildAt(index);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        
        setMeasuredDimension(resolveSize(  w, widthMeasureSpec), 
                             resolveSize(  h, heightMeasureSpec));
    }
    
    /**
     * A second finger during an edge drag cancels the drag. cancelAll runs touchEnded, which snaps
     * to whichever end the offset is nearer, and the event is intercepted so children do not get
     * it. Otherwise the default decision applies.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean result=true;
    	
    	//a second finger cancels the side bar drag
    	if (ev.getPointerCount() > 1 && (mTouchLeft.isTouched || mTouchRight.isTouched)){
    		if (mTouchLeft.isTouched){
    			mTouchLeft.cancelAll();
    		}
    		if (mTouchRight.isTouched){
    			mTouchRight.cancelAll();
    		}
    	}else{
        	result = super.onInterceptTouchEvent(ev);
    	}
    	
        return result;
    }
    
    /**
     * Places every child from mOffsetX alone. Main and its overlay start at the offset, and the
     * shadows hug main's outer edges. The strips ride main's edges, inset vertically by mTopSpace
     * and mBottomSpace.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (mMain != null){
        	int left = 0 + mOffsetX;
        	mMain.layout(left, 
        			     0,
        			     left + mMain.getMeasuredWidth(),
        			     0 + this.getMeasuredHeight());
        	mAboveMain.layout(left, 
    			     0,
    			     left + mAboveMain.getMeasuredWidth(),
    			     0 + this.getMeasuredHeight());
        	
            {
            	int shadowsleft = mOffsetX - mShadowLeft.getMeasuredWidth();
            	mShadowLeft.layout(shadowsleft, 
      			     0,
      			     shadowsleft + mShadowLeft.getMeasuredWidth(),
      			     0 + this.getMeasuredHeight());	
            }
            {
            	int shadowsleft = mOffsetX + mMain.getMeasuredWidth();
            	mShadowRight.layout(shadowsleft, 
      			     0,
      			     shadowsleft + mShadowRight.getMeasuredWidth(),
      			     0 + this.getMeasuredHeight());
            }

            
        }
        if (mBarLeft != null){
        	View v = mBarLeft;
        	
        	// Parallax: while the offset is under half the bar width, the bar is shifted outward
        	// and drifts into place as the offset grows. For a 300 px bar, movementMax is 150, so
        	// the shift is 75 px at offset 0, 25 px at offset 100, and 0 from 150 on.
        	int movementMax = v.getMeasuredWidth() / 2;
        	//how much to move to create sticky effect
        	int movementX = 0;
        	if (Math.abs(mOffsetX) < movementMax){
        		movementX = ( movementMax - Math.abs(mOffsetX)  ) / 2;
        	}
        	
        	int left = 0 - movementX;
        	
        	v.layout(left, 
			     0,
			     left + v.getMeasuredWidth(),
			     0 + v.getMeasuredHeight());
        	
        	// The dimmer is placed only over the bar being pulled.
        	if (mTouchedSide == Side.Left){
            	mAboveBar.layout(left, 
     			     0,
     			     left + v.getMeasuredWidth(),
     			     0 + v.getMeasuredHeight());
            }
        }
        if (mBarRight != null){
        	View v = mBarRight;
        	
        	int movementMax = v.getMeasuredWidth() / 2;
        	//how much to move to create sticky effect
        	int movementX = 0;
        	if (Math.abs(mOffsetX) < movementMax){
        		movementX = ( movementMax - Math.abs(mOffsetX) ) / 2;
        	}
        	
        	// Right-aligned to this view's width, then pushed further right by the same parallax
        	// amount.
        	int left = getMeasuredWidth() - v.getMeasuredWidth() + movementX;
        	
        	v.layout(left, 
			     0,
			     left + v.getMeasuredWidth(),
			     0 + v.getMeasuredHeight());
        	
        	if (mTouchedSide == Side.Right){
	       	mAboveBar.layout(left, 
    			     0,
    			     left + v.getMeasuredWidth(),
    			     0 + v.getMeasuredHeight());
        	}
        	
        }
        {
            int width = getTouchHandlerWidth();
            
        	int left = 0 + mOffsetX;
        	mTouchLeft.layout(left, 
        			          0 + mTopSpace,
        			          left + width,
        			          0 + mTouchLeft.getMeasuredHeight() - mBottomSpace);	
        }
        
        {
            int width = getTouchHandlerWidth();
        	// Keeps the strip's right edge at this view's measured width shifted by the offset,
        	// which matches main's right edge when main fills the width.
        	int left = mOffsetX + getMeasuredWidth() - width;
        	mTouchRight.layout(left, 
        			           0 + mTopSpace,
        			           left + width,
        			           0 + mTouchRight.getMeasuredHeight() - mBottomSpace);
        }
        
    }

    /**
     * Single entry point for moving the content: clamps, requests layout, then updates click
     * handling, bar callbacks, visibility and dimming. With a 250 px left bar and a 300 px right
     * bar the range is -300 to 250, so a request of 400 becomes 250.
     */
    private void setOffset(int offset)
    {
    	if (mBarLeft == null && (mBarRight == null)) return;
    	
    	float minOffset = mBarRight == null ? 0 : -mBarRight.getMeasuredWidth();
    	float maxOffset = mBarLeft == null ? 0 : mBarLeft.getMeasuredWidth();
    	
    	if (offset > maxOffset){ offset = (int) maxOffset;}
    	if (offset < minOffset){ offset = (int) minOffset;}

    	mOffsetX = offset;
    	requestLayout();
    	
    	
    	if (offset == 0){
    		//it should not be clickable as onClick will start a animation even when already closed
    		mAboveMain.setOnClickListener(null);
    		mAboveMain.setFocusable(false);
    		mAboveMain.setClickable(false);
    		
    		// This runs every time the offset is set to 0, including from setViews and at the end
    		// of each collapse. Bars whose view also implements VRSideBarView get destroy.
    		if (mBarLeft != null && mBarLeft instanceof VRSideBarView){ ((VRSideBarView)mBarLeft).destroy(); }
    		if (mBarRight  != null && mBarRight instanceof VRSideBarView){ ((VRSideBarView)mBarRight).destroy(); }
    	}else{
    		mAboveMain.setOnClickListener(this);
    		//notify sidebar so it can prepare its content for showing
    		if (mBarLeft != null && offset > 0 && mBarLeft instanceof VRSideBarView){ ((VRSideBarView)mBarLeft).prepareForShowing(); }
    		if (mBarRight  != null && offset < 0 && mBarRight instanceof VRSideBarView){ ((VRSideBarView)mBarRight).prepareForShowing(); }
    	}
    	
    	//if offset is moved to right (left bar showing) we don't want to see right bar.
    	//if offset is moved to left (right bar showing) we don't want to see left bar
    	if (mBarRight != null){
    		int i = offset < 0 ? View.VISIBLE : View.INVISIBLE;
    		mBarRight.setVisibility(i);
    	}
    	if (mBarLeft != null){
    		int i = offset > 0 ? View.VISIBLE : View.INVISIBLE;
    		mBarLeft.setVisibility(i);
    	}
    	
    	
    	//bar is darkest when closed and not dimmed at all when fully open
    	
    	double _max = 0;
    	// _max is the full width of the touched side's bar.
    	if (mTouchedSide == Side.Left) _max = Math.abs(maxOffset);
    	if (mTouchedSide == Side.Right) _max = Math.abs(minOffset);
    	
    	// Alpha falls linearly from 110 at offset 0 to 0 when fully open. For a 300 px right bar
    	// at offset -150: 110 * (1 - 150/300) = 55.
    	int alpha = (int) (dimmedMaxAlpha * (1 - Math.abs(offset) / _max));
    	mAboveBar.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    	
    	this.invalidate();
    	// Redrawing the overlay adds or removes the touch hint.
    	mAboveMain.invalidate();
    }

    /**
     * True whenever any part of a bar shows, including mid-drag and mid-animation.
     */
    public boolean isSidebarVisible(){
 	   return mOffsetX != 0;
    }
    
     /**
      * Same test as isSidebarVisible.
      */
     public boolean isWorking(){ return this.mOffsetX != 0; }
     


    /**
     * Picks the end a released drag snaps to, then starts the animation. A left bar opens if the
     * offset is at least half its width: for 300 px, 150 expands and 149 collapses. The right side
     * mirrors this with offset <= -150.
     */
    private void touchEnded()
    {
    	if (mTouchedSide == Side.Left){
    		int middle = 0;
    		if (mBarLeft != null){
    			//half of left width
    			middle = mBarLeft.getMeasuredWidth() / 2;
    		}
    		if (mOffsetX >= middle){
    			mState = State.AnimatingExpand;
    		} else {
    			mState = State.AnimatingCollapse;    			   
    		}
    	}else{
    		int middle = 0;
    		if (mBarRight != null){
    			//half of right width
    			middle = mBarRight.getMeasuredWidth() / 2;
    		}
    		if (mOffsetX <= -(middle)){
    			mState = State.AnimatingExpand;
    		} else {
    			mState = State.AnimatingCollapse;    			   
    		}
    	}
    	
    	startAnimation();
    	
    	//repaint to remove the arc
    	this.invalidate();
    	mAboveMain.invalidate();
    	mAboveBar.invalidate();
    }

    /**
     * Invisible edge strip that turns drags into offset changes. It reacts only when no animation
     * is running and its side has a bar. The offset follows the finger's raw horizontal travel
     * since touch-down, added to mDownOffset.
     */
    private class TouchHandler extends View implements OnTouchListener 
    {
    	//set when user touches and touch handler until user finished tocuhing
    	private boolean isTouched = false;
    	// last touch point
    	private int mLastTouchScreenY = 0;
    	/**
    	 * Raw screen X at ACTION_DOWN.
    	 */
    	private int mDownX = 0;
    	/**
    	 * Offset the drag is measured from, set on ACTION_DOWN.
    	 */
    	private int mDownOffset = 0;
    	private Side mHandlingSide; 
    	
        public TouchHandler(Context context, Side side)
        {
            super(context);
            mHandlingSide = side;
            setOnTouchListener(this);
        }
        
        @Override
        public boolean onTouch( View v, MotionEvent event ) 
        {
        	boolean consumeTouchEvent = false;
        	
        	if ((mBarLeft != null || mBarRight != null) && 
        		!(mHandlingSide == Side.Left && mBarLeft == null) && 
        		!(mHandlingSide == Side.Right && mBarRight == null) &&
        		 mState == State.WaitingForTouch){
        		// getAction keeps pointer-index bits, so secondary-pointer down and up events
        		// match none of the branches below, yet they are still consumed.
        		int action = event.getAction();
        		
        		// Raw screen coordinates keep the drag steady even though this strip itself moves
        		// with the offset.
        		int eX = (int) event.getRawX();
        	    
        		//track that for drawing the circular hit indicator
        		mLastTouchScreenY = (int) event.getRawY();
        		
        		if(action == MotionEvent.ACTION_DOWN) {
        				mTouchedSide = mHandlingSide;
        				//if handler is disabled and the bar is hidden, cancel the touch so the side bar
        				//won't be shown.
        				if (mOffsetX == 0 && ( 
        					(mHandlingSide == Side.Left && !mGestureEnabledForLeft) ||
                            (mHandlingSide == Side.Right && !mGestureEnabledForRight)  ) )
        				{
        					// Returning false on the down event leaves the rest of this gesture to
        					// other views.
        					return false;
        				}
        				
        				mDownOffset = mOffsetX;
        				
        				// Starting 17 dp out makes the bar jump partly into view on touch-down. A
        				// right-side touch at offset 0 starts at -17 dp, and a touch on an already
        				// open bar starts from its current offset.
        				int initialDx = dp(17);
        				if (mTouchedSide == Side.Left 
        					&& mOffsetX == 0){
        					//instead of having to make the physial drop point then draw again bu moving it, we fake the down point to be some where in the middle
        					mDownOffset = initialDx; 
        				}else if (mTouchedSide == Side.Right 
        					&& mOffsetX == 0){
        					//instead of having to make the physial drop point then draw again bu moving it, we fake the down point to be some where in the middle
        					mDownOffset = -initialDx;
        				}
        				
        				mDownX = eX;
            			isTouched = true;
            			VRSidebarLayout3.this.invalidate();
            			VRUtils.hapticFeedback(this);
            			// isTouched is set first, so the overlay invalidated here draws the touch
            			// hint for the new non-zero offset.
            			setOffset(mDownOffset);
            	} 
				else if(action == MotionEvent.ACTION_MOVE)
                {
                	if(isTouched)
                	{
                		// A finger moving right makes dx negative and the offset larger. Down at x
                		// 100 with a start offset of 34 px, then a move to x 160, gives dx = -60
                		// and a requested offset of 94 before clamping.
                		int dx = mDownX - eX;
                		setOffset(mDownOffset - dx);
                    }
                }else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
                	if(isTouched){
                		// UP and CANCEL both snap through touchEnded; the flag keeps it from
                		// running twice for one drag.
                		touchEnded();
                		
                		isTouched = false;
                	}
                }
        		// Consumed for any action while the strip is active, handled or not.
        		consumeTouchEvent = true;
        	}
            return consumeTouchEvent;
        }
        
        /**
         * Ends a drag from outside, as when a second finger lands, and snaps as a release would.
         * isTouched is cleared so a later UP does not run touchEnded again.
         */
        void cancelAll() 
        {
        	isTouched = false;
        	touchEnded();
        }
    };


    /**
     * The hint shows only while a finger is on a strip, the offset is non-zero and no animation is
     * running.
     */
    private boolean drawTouchHint (){
    	return mOffsetX != 0 && mState == State.WaitingForTouch && (mTouchLeft.isTouched || mTouchRight.isTouched); 
    }
    
    /**
     * Overlay laid out over main. During a drag it draws a radial glow at the touched edge, at the
     * finger's height. While a bar is open, any touch on it starts hiding the bar.
     */
    private class AboveMain extends View implements OnTouchListener 
    {
        /**
         * Reused buffer for getLocationOnScreen.
         */
        private int[] drawScreenLoc = new int[2];
        private int mTouchHintRadius = 0;
        private Paint mTouchHintPaintWithShader = null;
        private RectF mTouchHintRect = new RectF();
        private int mTouchHintColor = 0xb5018413;
        public AboveMain(Context context)
        {
            super(context);
            setBackgroundDrawable(new ColorDrawable(0x60ff0000));
            this.setOnTouchListener(this);
        }

        @Override
        public void draw(Canvas canvas)
        {
            if (drawTouchHint()){
                // The paint and shader are built once, on first use. The gradient sits in a square
                // at the origin twice the radius wide, and the canvas is translated to place it.
                if(mTouchHintPaintWithShader == null){
                	mTouchHintPaintWithShader = new Paint();
                	mTouchHintPaintWithShader.setAntiAlias(true);
                	mTouchHintPaintWithShader.setDither(true);
                	mTouchHintPaintWithShader.setStyle(Paint.Style.FILL_AND_STROKE);
                	
                	mTouchHintRadius = dp(100);
                         
                    RadialGradient shader;
                    shader = new RadialGradient(mTouchHintRadius, mTouchHintRadius, mTouchHintRadius,  mTouchHintColor, Draw.colorChageAlpha(mTouchHintColor, 0), Shader.TileMode.CLAMP);
                    mTouchHintPaintWithShader.setShader(shader);
                	
                	mTouchHintRect.set(0, 0, mTouchHintRadius * 2, mTouchHintRadius * 2);

                }
                
                //we need to get location of this view
                getLocationOnScreen(drawScreenLoc);

                
                
                int lastY = mTouchedSide == Side.Left ? mTouchLeft.mLastTouchScreenY : mTouchRight.mLastTouchScreenY;

                // lastY is a raw screen Y, so this view's screen top is subtracted to reach canvas
                // coordinates. Subtracting the radius centres the disc on the finger. Its centre
                // lies on this view's left or right edge, so about half of it is clipped.
                int top = lastY - drawScreenLoc[1] - mTouchHintRadius;
                int left = (mTouchedSide == Side.Left ? 0 - mTouchHintRadius : this.getWidth() - mTouchHintRadius);
                
                canvas.save();
                
                canvas.translate(left, top);
                // A sweep of 360 with useCenter draws a full filled disc.
                canvas.drawArc(mTouchHintRect, 0, 360, true, mTouchHintPaintWithShader);
                canvas.restore();
            }
        }

        /**
         * Returns false while no bar is open, so touches fall through to main. While one is open,
         * every event of the touch calls sideBarHide, which restarts the collapse from the current
         * offset.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
        	boolean r = false;
        	
            if (mOffsetX != 0){            	
            	invalidate();
            	//hide pane
            	VRSidebarLayout3.this.sideBarHide();
            	r = true;
            }
        	
            return r;
        }

     }
    
    /**
     * asView supplies the view that is added as a child. setOffset calls prepareForShowing and
     * destroy only when that view is itself a VRSideBarView.
     */
    public interface VRSideBarView {
        View asView();
        void prepareForShowing();
        void destroy();
    }

    // posted to the handler while animation for collapsing or expnading needs to continue until reaches collapsed or expanded state
   private Runnable mAnimationTimerFired = null;
   /**
    * Duration in ms of a full-width move; shorter moves take proportionally less.
    */
   private final long FULL_ANIMATION_DURATION = 300;
   //the animation timer

   private Timer mAnimationTimer = null; 
   /**
    * Snapshot taken at animation start. Each step interpolates linearly from mAnimStartOffset over
    * mAnimDistance within mAnimDuration ms.
    */
   private long mAnimStartDate = 0;
   private float mAnimDuration = 0;
   private float mAnimDistance = 0;
   private int mAnimStartOffset = 0;
   private Side mAnimSide = Side.Left;

   /**
    * Cancels and clears mAnimationTimer if one is set. The posted Runnable stops by itself once
    * mState is WaitingForTouch.
    */
   private synchronized void stopAnimation(){
       Timer t = mAnimationTimer;
       mAnimationTimer = null;
       if (t != null){
           t.cancel();  
       }
   }
   
   /**
    * Starts a move from the current offset toward the target set by mState. Collapse distance is
    * |offset|, and expand distance is bar width minus |offset|. For a 300 px bar at 120 px,
    * expanding covers 180 px in 180/300 * 300 = 180 ms.
    */
   private synchronized void startAnimation(){
       stopAnimation();
       if (mState == State.WaitingForTouch){
    	   //nothing to animate
       }else{
    	   float distance = 0;
    	   float maxOffset = 0;
    	   
    	   if (mTouchedSide == Side.Left){
    		   maxOffset = mBarLeft == null ? 0 : mBarLeft.getMeasuredWidth();
    	   }else{
    		   maxOffset = mBarRight == null ? 0 : mBarRight.getMeasuredWidth();
    	   }
    	   
           if(mState == State.AnimatingCollapse){
               //reached fully collapsed state ?
               distance = Math.abs(mOffsetX - 0);
           } else if (mState == State.AnimatingExpand){
               //expanded to fully open state
               distance = maxOffset - Math.abs(mOffsetX);
           }

           // A distance of zero or less means the offset is already at the target, so the state
           // resets and nothing is posted.
           if (distance <= 0){
               //no animation is needed
               mState = State.WaitingForTouch;
           }else{
               // full animation takes duration of FULL_ANIMATION_DURATION
        	   
        	   float shouldTakeTime = (distance / maxOffset) * FULL_ANIMATION_DURATION;
               
               mAnimDistance = distance;
               mAnimStartDate = System.currentTimeMillis(); 
               mAnimDuration = shouldTakeTime;
               mAnimStartOffset = mOffsetX;
               mAnimSide = mTouchedSide;
               
               // Created once and reused; it reads the snapshot fields on every run, so a restart
               // takes effect on its next step.
               if (mAnimationTimerFired == null){
                   mAnimationTimerFired = new Runnable()
                   {
                       public void run()
                       {
                           // Ends the step chain once the state has been reset.
                           if(mState == State.WaitingForTouch)
                           {
                               stopAnimation();
                           }
                           else
                           {
                               long dateNow = System.currentTimeMillis();
                               long timePassed = dateNow - mAnimStartDate;
                               
                               boolean endAnimation = false;
                               int newOffset = 0;
                               
                               // After the duration it lands exactly on the target, so rounding in
                               // the interpolation cannot leave the offset short.
                               if (timePassed >= mAnimDuration)
                               {
                                   if (mState == State.AnimatingCollapse){
                                       newOffset = 0;
                                   }else{
                                	   if (mTouchedSide == Side.Left){
                                		   newOffset = mBarLeft == null ? 0 : mBarLeft.getMeasuredWidth();
                                	   }else{
                                		   // The right bar fully open is the negative of its
                                		   // width.
                                		   newOffset = mBarRight == null ? 0 : -mBarRight.getMeasuredWidth();
                                	   }
                                   }
                                   //we are at target destination(collapsed or opened state
                                   endAnimation = true;
                               }
                               else
                               {
                                   // Linear progress: 90 ms into a 180 ms, 180 px move has covered
                                   // 90 px.
                                   float distanceCovered = (mAnimDistance * (float)timePassed) / mAnimDuration;
                                   if (mState == State.AnimatingCollapse){
                                       // Left-side offsets are positive, so collapsing subtracts
                                       // and expanding adds; the right side is the mirror image.
                                       if (mAnimSide == Side.Left){
                                           newOffset = (int) ( mAnimStartOffset - distanceCovered );
                                       }else{
                                           newOffset = (int) ( mAnimStartOffset + distanceCovered );
                                       }
                                   }else{
                                	   if (mAnimSide == Side.Left){
                                           newOffset = (int) ( mAnimStartOffset + distanceCovered );
                                       }else{
                                           newOffset = (int) ( mAnimStartOffset - distanceCovered );
                                       }
                                   }
                               }
                               

                               setOffset(newOffset);
                               
                               if (endAnimation){
                                   mState = State.WaitingForTouch;
                                   stopAnimation();
                               }else{
                                   // Each step posts the next at once, so steps run as often as
                                   // the looper allows; using elapsed time keeps the speed steady.
                                   mHandler.post(mAnimationTimerFired);   
                               }
                           }
                       }
                   };
               }

               //start the animation of showing or hiding
               mHandler.post(mAnimationTimerFired);   
           }
       }
       
       
   }
   /**
    * Alpha, out of 255, of the black dimmer over a bar at offset 0.
    */
   private final float dimmedMaxAlpha = 110;
   
    /**
     * Converts density-independent pixels to pixels with this view's resources.
     */
    int dp(float dpPixels){ 
           return Draw.dpToPixel(getResources(), dpPixels); 
    }

}
