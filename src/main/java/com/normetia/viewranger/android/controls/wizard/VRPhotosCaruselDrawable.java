package com.normetia.viewranger.android.controls.wizard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.VRBitmapDecoder;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRCorners;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cycles resource images with a cross-fade, draws colour fades above and below them and an
 * optional watermark. Bitmaps are decoded and recycled here.
 */
public class VRPhotosCaruselDrawable extends Drawable {

	private View mParentView = null;
	private List<Integer> mImages = new ArrayList<Integer>();
	private int mImagesCurrentIndex = -1; // points to resource Id in mImages
	private int mImagesPrevIndex = -1; // points to resource Id in mImages
	private int mTopImageAlpha = 0; // alpha on top of the bottom image 0 means transperent fade visible while top 255 means top opaque fade not visible 
	private int mBackColor = 0xff000000; // color of top and bottom fade
	private int mBottomFadeHeight = 8;
	private int mTopFadeHeight = 5;
	private int mWatermarkAlpha = 75;
	private final Object imagesLock = new Object(); // synchronizes nextImage and draw
	
	private Paint pForAlpha = null;
	private Paint pForBackColor = null;
	
	private Bitmap bottomImg = null; // top image is the one drawn in alpha on top of the bottom one 
	private Bitmap topImg = null; 
	private Bitmap mTransparentImg = null; // shared cached fallback, never recycled here
	private Rect topImgRect = new Rect();
	private Bitmap mWatermark = null; // image drawn at the bottom of the view
	private Rect watermarkRect = new Rect();
	private Timer mTimerImageSwitch = null;
	
	// -------------------------------------------------------------------------------
	
	public VRPhotosCaruselDrawable(View parentView) {
		this.mParentView = parentView;
	}
	
	
	public void setBottomFadeEffectHeight(int effectWidth) {
		this.mBottomFadeHeight = effectWidth;
		// postInvalidate lets this setter run off the UI thread, unlike setBackColor, which calls
		// invalidate.
		mParentView.postInvalidate();
	}
	
	
	public void setTopFadeEffectHeight(int effectWidth) {
		this.mTopFadeHeight = effectWidth;
		mParentView.postInvalidate();
	}
	
	
	public void setWatermark(Context context, int resourceId) {
		Bitmap watermark = VRBitmapDecoder.decode(context, resourceId, null);
		// Takes effect on the next draw. No redraw is requested here.
		mWatermark = watermark;
	}
	
	
	public void setWatermarkAlpha(int alpha) {
		this.mWatermarkAlpha = alpha;
	}
	
	
	public void addImage(int imageResource) {
		// Images cycle in the order they were added.
		mImages.add(imageResource);
	}
	
	
	public void setBackColor(int color) {
		mBackColor = color;
		mParentView.invalidate();
	}

	
	/**
	 * Posts the switch to the parent's UI thread. It does nothing when the parent view is null or
	 * no images were added.
	 */
	public void nextImage() {
		if (mParentView != null) {
			mParentView.post(new Runnable() {
	
				@Override
				public void run() {
					
					if (mImages.isEmpty())
						return;
					
					synchronized (imagesLock) {
						
						mImagesPrevIndex = mImagesCurrentIndex; // so that on beginning and first image will not fade in but just be immediately visible
						
						mImagesCurrentIndex++;
						if (mImagesCurrentIndex >= mImages.size()) {
							mImagesCurrentIndex = 0;
						}
						
						// The new top image starts fully transparent, and draw fades it in.
						mTopImageAlpha = 0;
						Bitmap notNeededImage = bottomImg;
						// The old top becomes the bottom. The previous bottom leaves the cycle and
						// is recycled.
						bottomImg = topImg;
						
						// recycle bottom image removed from cycle
						if (notNeededImage != null && notNeededImage != mTransparentImg) {
							notNeededImage.recycle();
						}
						
						int resourceId = mImages.get(mImagesCurrentIndex);
						
						// calculate needed pixel size
						final BitmapFactory.Options options = new BitmapFactory.Options();
					    // This first pass reads only the dimensions, without allocating pixels.
					    options.inJustDecodeBounds = true;
					    BitmapFactory.decodeResource(mParentView.getResources(), resourceId, options);
					    
					    int originalWidth = options.outWidth;
					    int originalHeight = options.outHeight;
					    
					    Rect topImageRect = new Rect();
					    getTopImageRect(topImageRect, originalWidth, originalHeight);
					    
					    options.inSampleSize = calculateInSampleSize(originalWidth, originalHeight, topImageRect.width(), topImageRect.height());
					    
					    options.inJustDecodeBounds = false;
					    
					    // e.g. 2000x1500 with sample size 2 gives 1000x750.
					    int img_new_width = (int)(1.f*originalWidth/options.inSampleSize);
					    int img_new_height = (int)(1.f*originalHeight/options.inSampleSize);

					    // decode the image downscaled by inSampleSize, i.e. to the size above
						topImg = VRBitmapDecoder.decode(mParentView.getContext(), resourceId, options);
						if (topImg == null) { 
							// create transperent image if decoding fails
							topImg = mTransparentImg = VRBitmapGlobalCache.getTransparent(mParentView.getContext());
						}
						mParentView.postInvalidate();
					}
				}
			});
		}
	}
	
	/**
	 * Calculates the sample size for decoding an image of the given size
	 * close to the requested size
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
	    // original height and width
	    final int originalHeight = height;
	    final int originalWidth = width;
	    int inSampleSize = 1;

	    // The ratio uses the shorter original side. Landscape 2000x1000 to 1000x400 gives
	    // round(2.5) = 3, and portrait 800x1200 to 400x600 gives 2. An image no larger than the
	    // request returns 1.
	    if (originalHeight > reqHeight || originalWidth > reqWidth) {
	        if (originalWidth > originalHeight) { // landscape
	            inSampleSize = Math.round((float)originalHeight/ (float)reqHeight);
	        } else {            // portrait
	            inSampleSize = Math.round((float)originalWidth/ (float)reqWidth);
	        }
	    }

	    // older API levels get one more step of downsampling
	    if (Build.VERSION.SDK_INT <= 11) {
	    	inSampleSize += 1;
	    }
	    
	    return inSampleSize;
	}

	
	/**
	 * After this, draw paints nothing until nextImage decodes a new top image. The watermark must
	 * be set again.
	 */
	public void recycleImages() {
		if (topImg != null) {
			if (topImg != mTransparentImg) topImg.recycle();
			topImg = null;
		}
		if (bottomImg != null) {
			if (bottomImg != mTransparentImg) bottomImg.recycle();
			bottomImg = null;
		}
		if (mWatermark != null) {
			mWatermark.recycle();
			mWatermark = null;
		}
	}
	
	/**
	 * Expects out.left to be 0 so out.right is the width, e.g. view 1000 and rect 600 give left
	 * 200 and right 800.
	 */
	private void centerInScreen(Rect out) {
		// center horizontaly in screen
	    float w = mParentView.getWidth(); 
	    float rect_w = out.right;
	    float diff = (w-rect_w); 
	    out.left = (int)(diff/2.f); 
	    out.right += (int)(diff/2.f);
	}
	
	// return rectangle to fit image, but in landscape this is wider than mParentview wants to usually fit image
	// Note that whole drawable does not have to be visible.
	private void getTopImageRect(Rect out, float img_w, float img_h) {
		// A null parent leaves out unchanged.
		if (mParentView == null) {
			return;
		}
		
		if (mParentView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { 
			
			// Portrait fits the image to the view width while keeping its aspect, e.g. 1000x750 in
			// a 1080 wide view gives 1080x810.
			float w = mParentView.getWidth();

			int rect_w = (int)(w);
			int rect_h = (int)((img_h/img_w) * w);
			out.left = 0;
			out.top = 0;
			out.right = rect_w;
			out.bottom = rect_h;
			
		} else { // landscape
			
			// Landscape uses the view height as the image width, then centres it horizontally.
			float w = mParentView.getHeight();
			
			int rect_w = (int)(w);
			int rect_h = (int)((img_h/img_w) * w);
			out.left = 0;
			out.top = 0;
			out.right = rect_w;
			out.bottom = rect_h;
			centerInScreen(out);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		// Holding the lock keeps draw from seeing the bitmaps half swapped by nextImage.
		synchronized (imagesLock) {
				
			try {
				if (topImg != null) {
					
					if (mImagesPrevIndex == -1) { // first image in loop use just top
						this.mTopImageAlpha = 255;
					}

					if (pForAlpha == null)
						pForAlpha = new Paint();
					
					pForAlpha.setAlpha(mTopImageAlpha);

					float w = mParentView.getWidth();
					getTopImageRect(topImgRect, topImg.getWidth(), topImg.getHeight());

					// black background behind the image area
					Rect bgTopImageRect = new Rect();
					bgTopImageRect.left = 0;
					bgTopImageRect.top = 0;
					bgTopImageRect.right = mParentView.getWidth();
					bgTopImageRect.bottom = topImgRect.bottom;

					Draw.fillRectWith(canvas,			 
							bgTopImageRect,
							VRCorners.allZero(),
							Color.BLACK, Color.BLACK);

					// draw bottom underlying image as background
					if (bottomImg != null && !bottomImg.isRecycled()) {
						canvas.drawBitmap(bottomImg, null, topImgRect, null);
					}

					if (topImg != null && !topImg.isRecycled()) {
						canvas.drawBitmap(topImg, null, topImgRect, pForAlpha);
					}

					// draw top and bottom transit colors
					int fadeHeight = Draw.dp(mBottomFadeHeight);
					int fadeTopHeight = Draw.dp(mTopFadeHeight);

					Rect r = new Rect();
					
					// top rect fade
					r.top = 0;
					r.left = 0;
					r.right = (int)w;
					r.bottom = fadeTopHeight;
					Draw.fillRectWith(canvas, 
							r,			 
							VRCorners.allZero(),
							Draw.colorChageAlpha(mBackColor, 110),Draw.colorChageAlpha(mBackColor, 0));
					
					//bottom rect fade
					 // painting in draw to catch the changing mBackColor
					r.top = topImgRect.bottom - fadeHeight; 
					// The gradient ends one pixel below the image bottom. The solid back colour
					// then fills from there to one pixel past the view height.
					r.bottom = r.top + fadeHeight + 1;
					Draw.fillRectWith(canvas, 
							r,      
							VRCorners.allZero(),
							Draw.colorChageAlpha(mBackColor, 0), mBackColor);

					r.top = r.bottom;
					r.bottom = mParentView.getHeight()+1;

					if (pForBackColor == null)
						pForBackColor = new Paint(); 
					pForBackColor.setColor(mBackColor);
					pForBackColor.setStyle(Paint.Style.FILL);
					canvas.drawRect(r, pForBackColor);
					
					// This check must come before the watermark reuses pForAlpha with its own
					// alpha. Each frame adds 20 after 45 ms, so the fade goes from 0 to 255 in 13
					// steps, about 0.6 s, and stops at 255.
					if (pForAlpha.getAlpha() < 255) {
						mParentView.postDelayed(new Runnable() {

							@Override
							public void run() {
								mTopImageAlpha = Math.min(mTopImageAlpha+20, 255);
								mParentView.postInvalidate();	
							}
						}, 45); // about 22 fps
					}
					
					if (mWatermark != null && !mWatermark.isRecycled()) {
						int viewWidth = mParentView.getWidth();
						int viewHeight = mParentView.getHeight();
						
						// The watermark is scaled to the view width and keeps its aspect, e.g.
						// 500x100 in a 1000 wide view gives a 200 px strip at the bottom.
						float factor = viewWidth  / (1.f*mWatermark.getWidth());
						watermarkRect.left = 0;
						watermarkRect.top = (int)(viewHeight-(mWatermark.getHeight()*factor));
						watermarkRect.right = viewWidth;
						watermarkRect.bottom = viewHeight;
						
						// draw the watermark only if it leaves enough space below the top image
						int neededSpaceBetween = (int)((watermarkRect.bottom-watermarkRect.top)*0.2f);
						if (watermarkRect.top > topImgRect.bottom+neededSpaceBetween) {
							pForAlpha.setAlpha(mWatermarkAlpha);
							canvas.drawBitmap(mWatermark, null, watermarkRect, pForAlpha);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public int getOpacity() {
		// Fades and alpha blending leave parts of the drawable see-through.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {

	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}
	
	/**
	 * Returns the height of the first image scaled to the shorter screen side, e.g. 2000x1500 at
	 * 1080 gives 810. Returns 0 when there are no images or on error.
	 */
	public int getExpectedHeightOfDrawnImages() {
		try {
			// bounds of the first image are decoded on every call
			if (!mImages.isEmpty()) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeResource(mParentView.getResources(), mImages.get(0), options);
			    
				DisplayMetrics dm = mParentView.getContext().getResources().getDisplayMetrics();
		        float w = Math.min(dm.heightPixels, dm.widthPixels);
				int rect_h = (int)(((float)options.outHeight/(float)options.outWidth) * w);
				return rect_h;
			}
		} catch (Exception e) {
			VRDebug.logException(e);
		}
		return 0;
	}
	// -------------------------------------------------------------------------------
	
	// automatic timer with interval switch images
	public void startImageSwitchTimer(long intervalMillis) {
		// The Timer thread only calls nextImage, which posts the actual switch to the UI thread.
		// The first switch comes after one interval.
		mTimerImageSwitch = new Timer();
		mTimerImageSwitch.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				try {
				nextImage();
				} catch (Exception e) {
					
				}
			}
		}, intervalMillis, intervalMillis); // delay, period
	}
	
	
	public void stopImageSwitchTimer() {
		// Repeat calls do nothing once the timer has been cleared.
		try {
			if (mTimerImageSwitch != null) {
				mTimerImageSwitch.cancel();
				mTimerImageSwitch = null;
			}
		} catch (Exception e) {
			
		}
	}
}
