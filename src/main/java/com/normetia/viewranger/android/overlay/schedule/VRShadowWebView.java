/*
 * WebView that draws a dark gradient strip at its top edge once scrolled down and reports scroll
 * positions to an optional callback. When a pull listener is set, downward drags that start with
 * the content at offset zero go to that listener instead of scrolling. onScrollChanged updates
 * isAtTop, which draw reads. onTouchEvent keeps touchLocked and lockedToNav across one gesture
 * from ACTION_DOWN to ACTION_UP.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRPullUpListener;

public class VRShadowWebView extends WebView {
	
	public Draw.GradientDirection gradDirection = Draw.GradientDirection.FromTop;
	private boolean isAtTop = true;
	private Rect mRect = new Rect();
	
	public interface OnScrollChangedCallback {
        public void onScroll(int l, int t);
    }
	
	private OnScrollChangedCallback mOnScrollChangedCallback;
	public boolean touchLocked = false;
	public boolean lockedToNav = false;
	public VRPullUpListener mPullListener;
	
	public int topColor = 0, bottomColor = 0;
	public VRShadowWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 255 × 0.55 truncates to alpha 140, giving translucent black at the top that fades to
		// fully transparent black.
		topColor = Color.argb((int)(255.0f * 0.55f), 0, 0, 0);
		bottomColor = Color.argb((int)(255.0f * 0.0f), 0, 0, 0);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	    super.onScrollChanged(l, t, oldl, oldt);
	    if (t <= getTop())
	    	isAtTop = true;
	    else
	    	isAtTop = false;

	    if(mOnScrollChangedCallback != null)
	    	mOnScrollChangedCallback.onScroll(l, t);

	    // Called on every scroll, so parents do not take over a gesture this view is scrolling.
	    getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	public OnScrollChangedCallback getOnScrollChangedCallback() {
	    return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
	    mOnScrollChangedCallback = onScrollChangedCallback;
	}
	
	private PointF touchPosition = new PointF();
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a pull listener, touches are handled exactly as by WebView.
		if (mPullListener == null)
			return super.onTouchEvent(event);
		
	    int eventaction = event.getAction();
	    	    
	    // A new gesture clears both locks and records the start point; the listener always sees
	    // the down event.
	    if (eventaction == MotionEvent.ACTION_DOWN) {
			//reset the lock
			touchLocked = false;
	    	lockedToNav = false;
	    	touchPosition.x = event.getX();
	    	touchPosition.y = event.getY();
	    	if (mPullListener != null)
				mPullListener.onTouch(this, event);
	    }
	   
	    boolean isAtTheVeryTop = computeVerticalScrollOffset() == 0;
	    
	    if( eventaction == MotionEvent.ACTION_MOVE ){
	    	// Once a drag is locked to the listener, moves go only to it, and returning false
	    	// keeps the WebView from scrolling.
	    	if( touchLocked && lockedToNav ){
	    		if( mPullListener != null )
	    			mPullListener.onTouch(this, event);
	    		return false;
	    	}

				float eventY = event.getY();
				// The first downward move locks the gesture. It goes to the listener only if the
				// content was at scroll offset zero; otherwise the WebView keeps it. Upward moves
				// never lock.
				if( touchPosition.y < eventY && !touchLocked ){
					touchLocked = true;
					if( isAtTheVeryTop )
						lockedToNav = true;
					else
						lockedToNav = false;
				}
	    }
	    // Up is forwarded only for listener-locked drags, so the listener sees a whole
	    // down–move–up sequence.
	    if (eventaction == MotionEvent.ACTION_UP){
	    	if (lockedToNav && mPullListener != null)
				mPullListener.onTouch(this, event);
	    }
	    
	    return super.onTouchEvent(event);
	}
	
	@Override
	public void draw(Canvas canvasIn) {
		super.draw(canvasIn);
		// The canvas is in content coordinates, so the rectangle spans from offset 0 to scrollY
		// plus 3 dp, covering the visible top edge; nothing is drawn if both colours are zero.
		if (!isAtTop){
			int scrollY = getScrollY();
			
			final boolean transEdges = false;
			final int transitionSize = Draw.dp(3.0f);
			mRect.set(0, 0, getWidth(), scrollY+transitionSize);
			if (topColor != 0 || bottomColor != 0)
				Draw.fillRectWith(canvasIn, mRect, VRCorners.allZero(), topColor, bottomColor, gradDirection, 0, 0, false, transEdges, null, null);
		}
	}
}
