package com.normetia.viewranger.android.mapprompt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.LinearLayout;

import com.normetia.viewranger.utils.MiscUtils;

/**
 * Displays an image, and performs the "zooming in and panning around" animation
 * on it.
 */

@Deprecated
class UIAnimatedImageView extends LinearLayout {
    
    /**
     * Deprecated view that draws a bitmap over its own children, either fitted and centred or as a
     * zooming and panning crop.
     */
    public UIAnimatedImageView(Context context) {
        super(context);
        // Colour 0 is fully transparent, so only the bitmap and children show.
        setBackgroundDrawable(new ColorDrawable(0));
        mHandler =  new Handler();
    }
            
    /**
     * Guards writes to mImage. draw() reads the field without the lock, into a local variable.
     */
    private final Object mImageLock = new Object();
    
    private Handler mHandler;
    private Bitmap mImage = null;
    private Paint mImagePaint = null;
    private Drawable mDrawOnTop = null;
    private Rect mRectDest = null;
    private Rect mRectSource = null;
    
    
    private boolean mZoomAnimationEnabled = false;
    private float mZoomFactor = 1.0f;
    private boolean mZoomAnimationNeedsReset = false;
    private UIPositionKeepersMgr mAnimationPositionMgr = null;
    

    
    /**
     * Get a source rect from the image, rect is suited to the aspect ratio
     * that we're showing it in, and is centered
     * 
     * @param outRect set to represent a rect from the image
     * @param imgWidth width of the image
     * @param imgHeight height of the image
     * @param outputWidth width that the rect will be shown with (on the screen)
     * @param outputHeight height that the rect will be shown with
     * @param clampToOutput limit the rect to the output size
     */
    private static void sourceRectKeepingAspectRatio(
            Rect outRect,
            int imgWidth,
            int imgHeight,
            float outputWidth,
            float outputHeight,
            boolean clampToOutput) {
        
        // Example: a 400x200 output (aspect 2) and a 1000x800 image give a 1000x500 rect. Clamping
        // brings it to 400x200 at left 300, top 300. The rect never exceeds the image, so it is
        // never off the image. It has the output's aspect, so clamping shrinks both sides
        // together.
        float aspect = outputWidth / outputHeight;
        float rectWidth;
        float rectHeight;
        
        if (aspect >= 1.0f) {
            // wide output
            rectHeight = Math.min((float)imgWidth / aspect, (float) imgHeight) ;
            rectWidth = aspect * rectHeight;
            
        } else {
            // tall output
            rectWidth = Math.min((float)imgHeight * aspect, (float)imgWidth);
            rectHeight = rectWidth / aspect;
        }
        
        //limit the crop rect
        //we don't want it any bigger than it needs to be, as we won't scale
        //it when showing it
        if (clampToOutput) {
            rectWidth = Math.min(outputWidth, rectWidth);
            rectHeight = Math.min(outputHeight, rectHeight);
        }
                
        // imgWidth / 2 is integer division before the float subtraction.
        int x = (int) (imgWidth / 2 - rectWidth / 2);
        outRect.left = x;
        outRect.right = (int) (x + rectWidth);
        
        int y = (int) (imgHeight / 2 - rectHeight / 2);
        outRect.top = y;
        outRect.bottom = (int) (y + rectHeight);
    }
    
    //
    // Image methods
    //
    
    /**
     * Sets image only if image is not set yet.
     */
    public void setImageOnlyIfEmpty(Bitmap image) {
        // The check and the set share one lock, so two concurrent callers cannot both set an
        // image. setImage takes the same lock again, which Java monitors allow.
        synchronized (mImageLock) {
            if(mImage == null) {
                setImage(image);
            }
        }
    }
    
    public Bitmap getImage() {
        synchronized (mImageLock) {
            return mImage;
        }
    }
    
    public void setImage(Bitmap image) {
        synchronized (mImageLock) {
            mImage = image;
        }
        
        // Layout and invalidate go through the handler created with the view. postInvalidate is
        // callable from any thread.
        MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
            
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
        postInvalidate();
    }

  
    
    //
    // Drawing methods
    //

    
 
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        // image draw
        Bitmap img = mImage;
        if(img == null) {
            return;
        }
        
        // A recycled bitmap cannot be drawn, so it is dropped. Only a later setImage will show an
        // image again.
        if(img.isRecycled()) {
            mImage = null;
            return;
        }
        
        // some objects that we can reuse
        if(mRectDest == null) {
            mRectDest = new Rect();
        }
        
        if(mRectSource == null) {
            mRectSource = new Rect();
        }
               
        //our drawing area
        mRectDest.left = getPaddingLeft();
        mRectDest.top = getPaddingTop();
        mRectDest.right = mRectDest.left + getWidth() - getPaddingRight();
        mRectDest.bottom = mRectDest.top + getHeight() - getPaddingBottom();
        
        // this rect will be filled with a portion of the image
        
        if(mZoomAnimationEnabled == true) {
            //make sure we've got a position keeper manager
            if(getAnimationPositionMgr() == null) {
                setAnimationPositionMgr(new UIPositionKeepersMgr());
            }
            
            // get a position keeper that simulate where the image is panned to
            UIPositionKeepersMgr.AnimationPositionKeeper keeper = getAnimationPositionMgr().getOne(
                    img.getWidth(), img.getHeight(),
                    getWidth(), getHeight(),
                    mZoomFactor);

            // The reset flag is consumed on the first draw after it is set.
            if(mZoomAnimationNeedsReset) {
                mZoomAnimationNeedsReset = false;
                keeper.reset();
            }
            
            // set our source rect to zoomed, relative to image size
            getZoomedRect(mRectSource, keeper.getZoomFactor(), img.getWidth(), img.getHeight());
            
            // crop the image vertically to fill aspect of screen
            int heightForScreen = (int)(1.0f * mRectSource.width() * mRectDest.height() / mRectDest.width());
            
            // center the image
            mRectSource.top += (mRectSource.height() / 2) - heightForScreen / 2;
            mRectSource.bottom = mRectSource.top + heightForScreen;
            
            // now move this centered crop around in the image area of picture
            
            //set distance that this rect should travel in the image
            keeper.advance(
                    Math.max(0, img.getWidth() - mRectSource.width()),
                    Math.max(0, img.getHeight() - mRectSource.height()));
            
            //update our source rect with the current position and zoom
            int widthRect = mRectSource.width();
            int heightRect = mRectSource.height();
            mRectSource.left = keeper.getX();
            mRectSource.right = mRectSource.left + widthRect;
            mRectSource.top = keeper.getY();
            mRectSource.bottom = mRectSource.top + heightRect;

            
        } else {
            //scaled down mode should show full image, so calculate a rect
            //which keeps the aspect ratio
            sourceRectKeepingAspectRatio(
                    mRectSource,
                    img.getWidth(),
                    img.getHeight(),
                    mRectDest.width(),
                    mRectDest.height(),
                    true);
        }
        
        canvas.drawBitmap(img, mRectSource, mRectDest, mImagePaint);  
        // Each frame schedules the next, so drawing continues for as long as the zoom animation is
        // enabled.
        if(mZoomAnimationEnabled) {
            // keep the animation running
            postInvalidate();
        }
        
        // any drawable slapped on top
        if(mDrawOnTop != null) {
            mDrawOnTop.draw(canvas);
        }
    }
    
    /**
     * Scale a rect centered on the image by the zoom factor
     * @param rectToUpdate
     * @param zoomFactor
     */
    private void getZoomedRect(Rect rectToUpdate, float zoomFactor, int inputWidth, int inputHeight) {
        // scale image width and height by the zoom factor
        int widthZoomed = (int)(inputWidth * zoomFactor);
        int heightZoomed = (int)(inputHeight * zoomFactor);
        
        // center on image
        rectToUpdate.left = (inputWidth / 2) - widthZoomed / 2;
        rectToUpdate.right = rectToUpdate.left + widthZoomed;
        rectToUpdate.top = (inputHeight / 2) - heightZoomed / 2;
        rectToUpdate.bottom = rectToUpdate.top + heightZoomed;
    }

    /**
     * The factor only takes effect through the position keeper, in zoom mode.
     */
    public void setZoomAnimation(boolean enable, float zoomFactor) {
        mZoomAnimationEnabled = enable;
        mZoomFactor = zoomFactor;
        
        postInvalidate();
    }

    public UIPositionKeepersMgr getAnimationPositionMgr() {
        return mAnimationPositionMgr;
    }

    public void setAnimationPositionMgr(UIPositionKeepersMgr animationPositionMgr) {
        this.mAnimationPositionMgr = animationPositionMgr;
    }  
}
