/*
 * A square FrameLayout that paints its own button face in code (a circle for styles 1 and 3, a
 * rounded square with a white 1dp border for style 2) and centres either a child view or a
 * drawable on it. Setters store state and call reset(), which clears the initialized flag and
 * invalidates. The next onDraw then calls init(), which rebuilds the paints, gives the view mSize
 * by mSize layout params, works out corner margins from mGravity and mPositionInGroup, adds the
 * view to mContainer if it has no parent, and lays out the custom view. A disabled button loses
 * its child views, draws nothing and takes no clicks.
 */
package com.normetia.viewranger.virtualEye.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * UI button drawn with code.
 */
public class VEUglySquareButton extends FrameLayout{

    Paint mButtonPaintBackground;
    Paint mButtonPaintStroke;
    public boolean enabled = true;
    boolean initialized = false;
    boolean mVisible = true;
    boolean mLandscape = false;
    int style = 2;

    ViewGroup mContainer = null;
    /**
     * Field initializers run after super(context), so getContext() already returns the
     * constructor's context here.
     */
    int mButtonColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryGreen);
    int mBorderColor = Color.WHITE;
    View mCustomView = null;

    Drawable mDrawable = null;
    int mGravity = -1;

    int mBottomMargin = 0;
    int mPadding = 0;
    /**
     * Side length in pixels, used for both width and height of the layout params and, through it,
     * the size of the painted face.
     */
    int mSize = ScreenUtils.dp(80);

    /**
     * Passing init as true sets up paints, layout and container attachment at once; otherwise the
     * caller runs init() later.
     */
    public VEUglySquareButton(Context context, boolean init){
        super(context);
        new OvershootInterpolator();
        new AccelerateInterpolator();
        if (init){
            init();
        }
    }

    /**
     * The container init() adds this view to when it has no parent yet, so set it before init
     * runs.
     */
    public void setContainer(ViewGroup vg){
        mContainer = vg;
    }

    /**
     * Only removes child views such as the custom view; the button itself stays in its container.
     */
    public void destroy() {
        removeAllViews();
    }

    public void setColor(int color){
        if ( mButtonColor != color){
            mButtonColor = color;
            reset();
        }
    }

    /**
     * The custom view takes the place of any drawable and is attached as a child on the next
     * init().
     */
    public void setCustomView(View view){
        mCustomView = view;
        mDrawable = null;
        reset();
    }

    /**
     * Unlike the other setters, this does not call reset(), so no re-layout or invalidate is
     * triggered here.
     */
    public void setDrawable(Drawable drawable){
        removeAllViews();
        mCustomView = null;
        mDrawable = drawable;
    }

    /**
     * Index of this button among buttons sharing a corner; each step moves it one group spacing
     * away from the corner.
     */
    int mPositionInGroup;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Below Jelly Bean, or while hidden, touches pass straight through with no press feedback.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN){
            return super.onTouchEvent(event);
        }
        if (!mVisible){
            return super.onTouchEvent(event);
        }
        // Dims to 70% on press and restores full opacity on release.
        if (event.getAction() == MotionEvent.ACTION_UP){
            setAlpha(1);
        }else
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            setAlpha(0.7f);
        }
        return super.onTouchEvent(event);
    }

    // mGravity: 1 = top left, 2 = top right, 3 = bottom left, 4 = bottom right, 5 = bottom centre
    private void updateMargins(){
        boolean landscape = MiscUtils.isInLandScape(getContext());
        // Spacing between grouped buttons in dp: 88 normally, 70 when the screen's largest side is
        // under 500 dip; tablets also get a 4 dp inset from the edge.
        int groupPadding = 88;
        if (ScreenUtils.getLargestSizeDip() < 500){
            groupPadding = 70;
        }
        int posPadding =  0;
        if (ScreenUtils.isTablet()){
            posPadding = 4;
        }
        // Needs existing FrameLayout params; init() sets them just before calling this, so the
        // cast holds on that path.
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams)getLayoutParams());
        int leftMargin = 0;
        int topMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;
        // Gravity values outside 1 to 5 leave params.gravity as it was and every margin at 0.
        if (mGravity == 1){
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }
        if (mGravity == 2){
            params.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        if (mGravity == 3){
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        if (mGravity == 4){
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }
        if (mGravity == 5){
            params.gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        }

        if (mGravity == 1 || mGravity == 2){
            if ( landscape){
                // In landscape, top buttons spread sideways: position 2 on a phone with spacing 88
                // sits dp(176) plus mPadding from its side edge, with a fixed top of dp(8).
                rightMargin = (mGravity == 2)?ScreenUtils.dp((mPositionInGroup*groupPadding)+posPadding)+mPadding:0;
                leftMargin = (mGravity == 1)?ScreenUtils.dp(mPositionInGroup*groupPadding+posPadding)+mPadding:0;
                topMargin = ScreenUtils.dp(8+posPadding) + 0 + mPadding;
            }else {
                // In portrait, buttons stack downward with a fixed 88 dp step: position 1 on a
                // phone gets a top margin of dp(96) plus mPadding.
                topMargin = ScreenUtils.dp(8+posPadding + (mPositionInGroup*88)) + 0 + mPadding;
                leftMargin = (mGravity == 1)?ScreenUtils.dp(posPadding)+mPadding:0;
                rightMargin = (mGravity == 2)?ScreenUtils.dp(posPadding)+mPadding:0;
            }
        }
        if (mGravity == 3 || mGravity == 4){
            if ( landscape){
                rightMargin = (mGravity == 4)?ScreenUtils.dp((mPositionInGroup*groupPadding)+posPadding+mPadding):0;
                leftMargin = (mGravity == 3)?ScreenUtils.dp((groupPadding*mPositionInGroup)+posPadding+mPadding):0;
                bottomMargin = mBottomMargin+mPadding+posPadding;
            }else {
                // Portrait bottom buttons stack upward: position 1 on a phone gets dp(88) plus
                // mBottomMargin plus mPadding.
                bottomMargin = ScreenUtils.dp((88*mPositionInGroup)+posPadding)+mBottomMargin+mPadding;
                leftMargin = (mGravity == 3)? ScreenUtils.dp(posPadding)+mPadding:0;
                rightMargin = (mGravity == 4)? ScreenUtils.dp(posPadding)+mPadding:0;
            }
        }
        if (mGravity == 5){
            bottomMargin = mBottomMargin+mPadding+posPadding;
        }
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(params);
        // Restores full opacity in case a press left the button dimmed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            setAlpha(1.0f);
        }
        invalidate();
    }

    public void setPosition(int pos){
        // Also re-lays out when orientation changed since the last reset, because the margins
        // depend on landscape even if the position is the same.
        if (pos!=mPositionInGroup || (mLandscape != MiscUtils.isInLandScape(getContext()))) {
            mPositionInGroup = pos;
            reset();
        }
    }

    public void setGravity(int gravity){
        if (mGravity != gravity){
            mGravity = gravity;
            reset();
        }
    }

    public void setBottomMargin(int margin){
        if (mBottomMargin != margin){
            mBottomMargin = margin;
            reset();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled!=this.enabled){
            this.enabled = enabled;
            reset();
        }
    }

    /**
     * When disabled, drops the child views; clearing initialized makes the next onDraw rerun init,
     * and the stored orientation is what setPosition compares against.
     */
    protected void reset() {
        if (!enabled){
            destroy();
        }
        initialized = false;
        mLandscape = MiscUtils.isInLandScape(getContext());
        invalidate();
    }

    public void init(){
        initialized = true;
        // FrameLayout skips onDraw by default; without this the face would never be painted.
        setWillNotDraw(false);

        if (Build.VERSION.SDK_INT >= 11){
            // Software rendering lets the style 1 shadow layer show on a shape, which hardware
            // acceleration would not draw.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mButtonPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        int style = this.style;
        mButtonPaintBackground.setColor(mButtonColor);
        mButtonPaintBackground.setStyle(Paint.Style.FILL);
        if (this.style==1){
            mButtonPaintBackground.setShadowLayer(ScreenUtils.dpF(4), 0, ScreenUtils.dpF(1.5f), Color.argb(80, 0, 0, 0));
        }

        mButtonPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mButtonPaintStroke.setColor(mBorderColor);
        mButtonPaintStroke.setStyle(Paint.Style.STROKE);
        mButtonPaintStroke.setStrokeWidth(ScreenUtils.dpF(1));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mSize,mSize);
        setLayoutParams(params);
        updateMargins();
        if ((getParent() ==null && mContainer !=null)) {
            mContainer.addView(this);
        }
        if (mCustomView!=null){
            removeAllViews();
            // A view can have only one parent, so it is detached first; addView would throw
            // otherwise.
            if (mCustomView.getParent()!=null){
                ((ViewGroup)mCustomView.getParent()).removeView(mCustomView);
            }
            // The child matches the painted face, width 2 × mSize/2.6, centred by equal margins:
            // with mSize 240 px, w is 184 and both margins are 28.
            int w = (int) ((mSize /2.6)*2);
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(w, w);
            lparams.gravity = Gravity.TOP;
            lparams.leftMargin = (mSize -lparams.width)/2;
            lparams.topMargin = (mSize -lparams.width)/2;
            mCustomView.setLayoutParams(lparams);
            addView(mCustomView);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clickability is refreshed on every draw from visibility and the enabled flag.
        setClickable(mVisible && enabled);
        setLongClickable(mVisible && enabled);
        if (!enabled){
            return;
        }
        if (!initialized){
            init();
        }
        // Centre is half the width, and h is the face's radius or half-side; width is used for
        // both axes because the view is square: width 240 gives centre 120 and h ≈ 92.3.
        float w = (float)getWidth()/2;
        float h = (float)getWidth()/2.6f;
        if (style==1 || style==3 ){
            canvas.drawCircle(w,w,h,mButtonPaintBackground);
        }

        if (style==2){
            float round = ScreenUtils.dpF(2);
            // The float-coordinate drawRoundRect needs Lollipop; older systems get sharp corners.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                canvas.drawRoundRect(w-h, w-h, w+h, w+h, round*1.5f,round*1.5f,mButtonPaintBackground);
            }else{
                canvas.drawRect(w-h, w-h, w+h, w+h,mButtonPaintBackground);
            }

            // A 1dp stroke is centred on its path, so pulling the path in by half its width keeps
            // the border's outer edge on the fill's edge.
            h-=ScreenUtils.dpF(0.5f);//padding of 0.5dp
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                canvas.drawRoundRect(w-h, w-h, w+h, w+h, round, round,mButtonPaintStroke);
            }else{
                canvas.drawRect(w-h, w-h, w+h, w+h,mButtonPaintStroke);
            }
        }
        if (mCustomView!=null){
            super.onDraw(canvas);
        }else if(mDrawable!=null){
            // Drawable is centred at its intrinsic size: width 240 and intrinsic width 72 give x =
            // 84.
            int x = (getWidth()-mDrawable.getIntrinsicWidth())/2;
            int y = (getHeight()-mDrawable.getIntrinsicHeight())/2;
            mDrawable.setBounds(x,y,x+mDrawable.getIntrinsicWidth(),y+mDrawable.getIntrinsicHeight());
            mDrawable.draw(canvas);
        }
    }

}
