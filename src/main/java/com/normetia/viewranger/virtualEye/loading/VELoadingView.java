/*
 * Shows a loading indicator in which a small view circles around a central image. The view
 * inflates its layout into itself and keeps the spinning view hidden until its animation starts.
 * Every size change records the image's width and restarts an endless three-second orbit whose
 * radius is half that width less 4 dp. Detaching from the window stops the orbit, hides the
 * indicator and removes its children.
 */
package com.normetia.viewranger.virtualEye.loading;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VELoadingView extends FrameLayout{

    Animation anim;
    View spinView;
    ImageView centerView;
    ViewGroup parentView;
    /**
     * Measured width of the center image, which sets the orbit radius.
     */
    int width;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animation is cleared and the parent hidden before the children are removed.
        stopAnimation();
        removeAllViews();
    }
    public VELoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }
    private void init(Context context){
        LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflate != null) {
            inflate.inflate(R.layout.ve_loadingview, this);
        }
        parentView = (ViewGroup)findViewById(R.id.parentView);
        centerView = (ImageView)findViewById(R.id.centerView);
        spinView = findViewById(R.id.spinView);
        if(!isInEditMode()) {
            // Skipped in the layout editor. At construction nothing has been measured yet, so the
            // measured height read here is 0 and the top padding comes out as 4 px.
            spinView.setPadding(4, centerView.getMeasuredHeight() / 2 + 4, 4, 4);
        }
        // onAnimationStart makes it visible, so it never shows at its resting place before the
        // orbit begins.
        spinView.setVisibility(INVISIBLE);
        }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = centerView.getMeasuredWidth();


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();



    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after measuring, so width reflects the current image, and a new MyAnimation
        // replaces any running one. Example: a 120 px image at density 2 gives a radius of 60 - 8
        // = 52 px.
        width = centerView.getMeasuredWidth();
        animateView();
    }

    private void animateView(){
        if(!isInEditMode()) {

            parentView.setVisibility(View.VISIBLE);
            spinView.clearAnimation();
            anim = new MyAnimation(spinView, (width / 2 - ScreenUtils.dp(4)));
            anim.setInterpolator(new LinearInterpolator());
            anim.setFillBefore(false);
            anim.setFillAfter(true);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.INFINITE);
            // One full circle every 3000 ms, repeated endlessly at constant speed because of the
            // linear interpolator.
            anim.setDuration(3000);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    spinView.setVisibility(VISIBLE);

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            spinView.startAnimation(anim);


        }
    }
    public void stopAnimation(){
        spinView.clearAnimation();
        // Hides the whole indicator, not just the spinner.
        parentView.setVisibility(View.GONE);
    }

    public class MyAnimation extends Animation{
        private float cx;
        private float cy;
        private float radius;
        private View view;
        private float prevX, prevY;
        public MyAnimation(View view, float radius){
            this.view = view;
            this.radius = radius;
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling the animation also hides the indicator.
            stopAnimation();
            Log.i("MyAnimation", "cancel ");
        }

        @Override
        public void reset() {
            super.reset();
            // Animation has no invalidate, so this calls the enclosing view's, and a reset redraws
            // the loading view.
            invalidate();
        }

        /**
         * Computes the animated view's center in parent coordinates; applyTransformation subtracts
         * it again, so only offsets from the view's own place remain.
         */
        @Override
        public void initialize(int w, int h, int parentW, int parentH) {

            //find center point of the animated view
            cx = view.getLeft()+w/2;
            cy = view.getTop()+h/2;

            prevX = cx;
            prevY = cy;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // The angle runs from 90° to 450° over one cycle. Screen y grows downward, so t = 0
            // gives offset (0, radius), straight below; t = 0.25 gives 180°, or (-radius, 0), to
            // the left; the view therefore circles clockwise.
            float angleDeg = (360*interpolatedTime+90)%360; //using 90 degrees as start offset
            float angleRad = (float) Math.toRadians(angleDeg);

            //calculate particular point of the circle
            float x = (float) (cx + radius * Math.cos(angleRad));
            float y = (float) (cy + radius * Math.sin(angleRad));

            // now figure out how to get from the centre of the view to this point
            //x,y is the new traslated position, prevX, prevY is previous position
            float transX = x - cx;
            float transY = y - cy;

            prevX = x;
            prevY = y;

            // setTranslate replaces the matrix instead of adding to it, so each frame places the
            // view at radius·(cos, sin) from its layout position.
            Matrix mt = t.getMatrix();
            mt.setTranslate(transX, transY);

        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
