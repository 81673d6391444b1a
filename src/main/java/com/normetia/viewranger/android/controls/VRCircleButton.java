/*
 * Draws a round button whose face is a gradient circle with outer and inner borders, painted by
 * the inner BackgroundMy drawable behind a centred image and a centred auto-resizing caption. The
 * view listens to its own touches to keep a pressed flag. On each draw, the drawable takes the
 * focused colour set while pressed or focused and the normal set otherwise. The colorsSet methods
 * only rewrite the two shared colour sets and the caption colour in place, so the circle shows
 * their effect at the next draw. Touch handling never consumes events, leaving click handling to
 * the standard view path.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
public class VRCircleButton extends FrameLayout implements View.OnTouchListener {
    private ImageView mImageView;
    private VRAutoresizeTextView mTextView;
    
    private boolean mHapticFeedbackOnTouchDown = false;
    private boolean mAquaEffect=true;
    /**
     * BackgroundMy reads both colour sets on every draw. getNormalColors hands out this same
     * object, so edits made through it show at the next redraw.
     */
    private VRBackground.Colors mNormalColors=new VRBackground.Colors();
    private VRBackground.Colors mFocusedColors=new VRBackground.Colors();

    private int mBorderWidthOuter = 0;
    private int mBorderWidthInner= 0;
    /**
     * Written only through setIsPressed from onTouch, and read by BackgroundMy.draw.
     */
    private boolean mPressed=false;
    
    /**
     * The drawable sizes itself from the outer view's width and height rather than its own bounds.
     * It also reads the outer view's colour sets, border widths and pressed flag.
     */
    private class BackgroundMy extends Drawable {
        private VRBackground.Colors mDrawColors=new VRBackground.Colors();
        
        private Point mDrawCenter=new Point();
        /**
         * -1 marks the gap as not yet computed; the first draw replaces it with 1dp, the space
         * kept between the circle and the view edge.
         */
        private int mSpaceAround = -1;

        @Override
        public void setAlpha(int alpha) {
            // ignore
        }
    
        @Override
        public void setColorFilter(ColorFilter cf) {
            // ignore
        }
    
        @Override
        public int getOpacity() {
            return 0;
        }
    
        @Override
        public void draw(Canvas canvas) {
            if (mSpaceAround == -1) {
                mSpaceAround = ScreenUtils.dp(1);
            }
            
            // The centre is recomputed on every draw, so the circle follows any change of view
            // size.
            mDrawCenter.set(getWidth()/2,getHeight()/2);
            
            boolean aqua=mAquaEffect;
            if (mPressed || isFocused()) {
                // Copying into mDrawColors gives one working set to draw from without changing
                // either stored set.
                mDrawColors.copyAll(mFocusedColors);
            } else {
                mDrawColors.copyAll(mNormalColors);
            }

            // The radius is half the width minus the gap, so the height plays no part. For
            // example, a 100-pixel-wide view where dp(1) is 2 gets a radius of 48.
            Draw.fillCircleWith(canvas,mDrawCenter,getWidth()/2-mSpaceAround,
                    mDrawColors.topColor,mDrawColors.btmColor,
                    Draw.GradientDirection.FromTop,
                    mDrawColors.borderColor,
                    mBorderWidthOuter,
                    255,
                    mBorderWidthInner,
                    mDrawColors.borderColorInner,
                    false);
            
        }
        
    }
    
    /**
     * Each call installs a new drawable, so the gap is computed again on that drawable's first
     * draw.
     */
    public void refreshBackground() {
        setBackgroundDrawable(new BackgroundMy());
    }
    public VRBackground.Colors getNormalColors() {
        return mNormalColors;
    }
    
    public VRCircleButton(Context ctx_) {
        super(ctx_);
        
        MiscUtils.prepareViewForDrawing(this);
        // The view is its own touch listener, so it can track the pressed state that drives the
        // background colours.
        setOnTouchListener(this);
        refreshBackground();
        // This calls the one-argument overload below and insets the image and caption by 5dp on
        // every side.
        setPadding(ScreenUtils.dp(5));
        
        mImageView = new ImageView(ctx_);
        addView(mImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)mImageView.getLayoutParams();
        // The cast holds because addView on a FrameLayout has just created FrameLayout params.
        // Centring shows once setImageSize makes the image smaller than the view.
        params.gravity=Gravity.CENTER;
        
        mTextView = new VRAutoresizeTextView(ctx_);
        // The caption size is bounded between 9 and 29, starting at 14; VRAutoresizeTextView does
        // the fitting within that range.
        mTextView.setMinTextSize(9);
        mTextView.setMaxTextSize(29);
        mTextView.setTextSize(14);
        mTextView.setGravity(Gravity.CENTER);
        addView(mTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params=(FrameLayout.LayoutParams)mTextView.getLayoutParams();
        params.gravity=Gravity.CENTER;
        
        // The border widths start at 1dp outer and 4dp inner; setBordersWidth replaces them.
        mBorderWidthOuter=ScreenUtils.dp(1);
        mBorderWidthInner=ScreenUtils.dp(4);
        
        // This must come after mTextView is created, because every colour preset sets the caption
        // colour.
        colorsSetGrey();
    }
    
    private void setIsPressed(boolean is) {
        // Returning early when nothing changes avoids a redraw for a repeated up or cancel.
        if (mPressed == is) {
            return;
        }
        mPressed = is;
        invalidate();
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            // getAction is compared whole, so only single-pointer actions match. ACTION_MOVE is
            // not handled, so a drag off the button keeps it drawn pressed until up or cancel.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mHapticFeedbackOnTouchDown) {
                    MiscUtils.hapticFeedback(view);
                }
                setIsPressed(true);
                
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setIsPressed(false);
                
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                setIsPressed(false);
                
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                setIsPressed(false);
                
            }
        } catch (Exception e) {
            // Ignore
        }
        // Returning false leaves the event unconsumed, so the view's normal touch and click
        // handling still runs after the pressed flag is updated.
        return false;

    }
    
    public void setBordersWidth(int outer, int inner) {
        mBorderWidthOuter = outer;
        mBorderWidthInner = inner;
        // This redraws with the new widths at once; the colour presets instead wait for the next
        // redraw.
        invalidate();
    }

    public VRAutoresizeTextView getTextView() {
        return mTextView;
    }

    public void colorsSetGrey() {
        colorsSetGrey(false);
    }

    public void colorsSetLightGrey() {
        colorsSetLightGrey(false);
    }

    /**
     * Only the caption colour depends on disabled; the circle colours are the same either way. The
     * focused inner border is the normal inner colour darkened by 0.85, and the focused outer
     * border is white darkened by 0.85.
     */
    public void colorsSetGrey(boolean disabled) {
        mNormalColors.topColor=0xff404040;
        mNormalColors.btmColor=0xff404040;
        mNormalColors.borderColor=0xffffffff;
        mNormalColors.borderColorInner=0xff404040;
        
        mFocusedColors.topColor=0xff02aec2;
        mFocusedColors.btmColor=0xff02aec2;
        mFocusedColors.borderColor=Draw.getDarkerColor(0xffffffff,0.85f);
        mFocusedColors.borderColorInner=Draw.getDarkerColor(mNormalColors.borderColorInner,0.85f);
        
        int textColor = disabled ? 0xff197300 : 0xff232222;
        mTextView.setTextColor(textColor);
    }

    public void colorsSetLightGrey(boolean disabled) {
        mNormalColors.topColor=0xff8c8c8c;
        mNormalColors.btmColor=0xff8c8c8c;
        mNormalColors.borderColor=0xffffffff;
        mNormalColors.borderColorInner=0xff8c8c8c;
        
        mFocusedColors.topColor=0xff02aec2;
        mFocusedColors.btmColor=0xff02aec2;
        mFocusedColors.borderColor=Draw.getDarkerColor(0xffffffff,0.85f);
        mFocusedColors.borderColorInner=Draw.getDarkerColor(mNormalColors.borderColorInner,0.85f);
        
        int textColor = disabled ? 0xffffffff : 0xff232222;
        mTextView.setTextColor(textColor);
        // Only this preset tints the image. The other presets leave any existing tint in place, so
        // switching away from light grey keeps the tinted image.
        mImageView.setColorFilter(textColor);
    }
    

    public void colorsSetGreen() {
        mNormalColors.topColor=0xff27aa6c;
        mNormalColors.btmColor=0xff27aa6c;
        mNormalColors.borderColor=0xffffffff;
        mNormalColors.borderColorInner=0xff27aa6c;
        
        mFocusedColors.topColor=0xff02aec2;
        mFocusedColors.btmColor=0xff02aec2;
        mFocusedColors.borderColor=Draw.getDarkerColor(0xffffffff,0.85f);
        mFocusedColors.borderColorInner=Draw.getDarkerColor(mNormalColors.borderColorInner,0.85f);
        
        // The green preset has no disabled variant and always uses the dark caption colour.
        mTextView.setTextColor(0xff232222);
    }

    public void colorsSetNightMode() {
        colorsSetNightMode(false);
    }
    
    public void colorsSetNightMode(boolean disabled) {
        mNormalColors.topColor=0xff888888;
        mNormalColors.btmColor=0xff656565;
        mNormalColors.borderColor=0xff787878;
        mNormalColors.borderColorInner=0xff555555;
        
        // Focused top and bottom swap the normal ones, so pressing reverses the gradient instead
        // of switching to the accent colour the other presets use.
        mFocusedColors.topColor=mNormalColors.btmColor;
        mFocusedColors.btmColor=mNormalColors.topColor;
        mFocusedColors.borderColor=Draw.getDarkerColor(mNormalColors.borderColor,0.85f);
        mFocusedColors.borderColorInner=Draw.getDarkerColor(mNormalColors.borderColorInner,0.85f);
        
        int textColor = disabled ? 0xffaa0000 : 0xff232222;
        mTextView.setTextColor(textColor);
    }
    
    public void setText(String txt) {
        mTextView.setText(txt);
    }
    
    public void setImage(Bitmap bm) {
        mImageView.setImageBitmap(bm);
    }
    
    public void setImage(int resid, VRBitmapCache cache) {
        mImageView.setImageResource(resid);
    }

    // sets image width and height; a non-positive value makes it fill the parent
    public void setImageSize(int height) {
        try {
            ViewGroup.LayoutParams params=mImageView.getLayoutParams();
            if (height <= 0) {
                params.height = params.width = ViewGroup.LayoutParams.FILL_PARENT;
            } else {
                params.height = height;
                params.width = height;                
            }
            // Setting the params back is what applies the new size, since setLayoutParams requests
            // a new layout.
            mImageView.setLayoutParams(params);
        } catch (Exception e) {
        }
    }
    
    public void setPadding(int padding) {
        // The standard four-argument setPadding gets the same value on all four sides.
        setPadding(padding,padding,padding,padding);
    }
    
    public ImageView getImageView() {
        return mImageView;
    }

}
