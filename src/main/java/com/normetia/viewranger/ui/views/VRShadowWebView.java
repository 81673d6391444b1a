/*
 * A WebView that draws a gradient shadow strip at the top of the view while scrolled, and can hand
 * downward drags that start at the top to a VRPullUpListener. onScrollChanged sets isAtTop, which
 * draw() reads, and forwards positions to an optional callback. onTouchEvent tracks each gesture
 * from DOWN. The first downward MOVE locks the gesture, and when the page was at scroll offset 0,
 * later MOVE and UP events go to the listener instead of the WebView.
 */
package com.normetia.viewranger.ui.views;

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
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRShadowWebView extends WebView {
    /**
     * Cleared once the scroll offset passes the view's top position in its parent; while true no
     * shadow is drawn.
     */
    private boolean isAtTop = true;
    private OnScrollChangedCallback mOnScrollChangedCallback;

    private Rect mRect = new Rect();
    public int topColor;
    public int bottomColor;

    private PointF touchPosition;
    public boolean touchLocked;
    public boolean lockedToNav;
    public VRPullUpListener mPullListener;
    public Draw.GradientDirection gradDirection = Draw.GradientDirection.FromTop;

    public VRShadowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.topColor = 0;
        this.bottomColor = 0;
        this.touchPosition=new PointF();

        // Defaults to a gradient from black at alpha 140 to fully transparent.
        this.topColor = Color.argb(140,0,0,0);
        this.bottomColor = Color.argb(0,0,0,0);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(t<=getTop()){
            isAtTop=true;
        }
        else{
            isAtTop=false;
        }
        if(mOnScrollChangedCallback!=null)mOnScrollChangedCallback.onScroll(l,t);
        // The parent is asked not to intercept touches after every scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.mOnScrollChangedCallback = onScrollChangedCallback;
    }

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mPullListener==null){
            return super.onTouchEvent(event);
        }

        // getAction() includes pointer-index bits, so multi-touch events don't match the constants
        // below.
        final int action = event.getAction();
        if(action==MotionEvent.ACTION_DOWN){
            lockedToNav=false;
            touchLocked=false;
            touchPosition.x=event.getX();
            touchPosition.y=event.getY();
            if (mPullListener != null) {
                // When a listener is set, the DOWN event goes to the listener and then to the
                // WebView.
                boolean handled = mPullListener.onTouch(this, event);
                return super.onTouchEvent(event) || handled;
            }
        }

        boolean atTopPage=(computeVerticalScrollOffset()==0);

        if(action==MotionEvent.ACTION_MOVE){
            if(touchLocked && lockedToNav){
                if (mPullListener != null) {
                    return mPullListener.onTouch(this, event);
                }else {
                    return false;
                }
            }
            final float y = event.getY();

            // The finger moved down. The lock is decided once per gesture, and lockedToNav is true
            // only if the page is at the top at that moment.
            if(touchPosition.y<y){
                if(!touchLocked){
                    touchLocked=true;
                    if(atTopPage){
                        lockedToNav=true;
                    }
                    else{
                        lockedToNav=false;
                    }
                }
            }
        }

        if(action==MotionEvent.ACTION_UP){
            if(lockedToNav){
                if (mPullListener != null) {
                    return mPullListener.onTouch(this, event);
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(this.isAtTop)return;
        int shadowHeight=ScreenUtils.dp(3);

        // The rect ends at scrollY plus 3dp because the canvas is in scrolled content coordinates,
        // so the strip sits at the visible top edge.
        mRect.set(0, 0, getWidth(), getScrollY() + shadowHeight);
        // Setting both colours to 0 turns the shadow off.
        if (this.topColor == 0 && this.bottomColor == 0) {
            return;
        }
        Draw.fillRectWith(canvas, mRect, VRCorners.allZero(), this.topColor, this.bottomColor, this.gradDirection, 0, 0, false, false, null, null);
    }


}
