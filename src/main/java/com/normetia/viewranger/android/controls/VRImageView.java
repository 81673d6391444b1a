/*
 * View that draws one bitmap inside its padding, either stretched or cut to the frame's aspect
 * ratio, with optional tinting paints for the normal state and the pressed or focused state.
 * Images come directly through setImage, or from a VRBitmapCache by resource id or URL. Each cache
 * request stamps mImageLoadRequestId, so a callback from an older request is ignored.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.utils.MiscUtils;

@Deprecated
public class VRImageView extends View {
	private VRBackground mBackground = null;
	private Bitmap mImage = null;
	/**
	 * Guards the write in setImage and the read in getImage; draw reads the field without it and
	 * works on a local copy.
	 */
	private final Object mImageLock = new Object();
	private Paint mImagePaintStandard = null;
	private Paint mImagePaintFocused = null;
	private Handler mHandler;
	/**
	 * Time of the latest cache request, volatile because background callbacks compare it. For
	 * example, with requests at 1000 and 1005 ms, the first callback sees 1005 and drops its
	 * bitmap. A direct setImage(Bitmap) leaves the id unchanged, so a pending request can still
	 * replace that bitmap.
	 */
	private volatile long mImageLoadRequestId = 0;

	private Rect mRectDest = null;
	private Rect mRectSource = null;

	private boolean mKeepAspectRatio = false;
	private boolean mCropIfImgLarger = false;

	public VRImageView(Context context) {
		super(context, null);
		init();
	}

	public VRImageView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		init();
	}

	/**
	 * Runs from both constructors, so the handler binds to the thread that constructs the view.
	 */
	private void init() {
		mHandler = new Handler();

		ColorDrawable transparentColor = new ColorDrawable(0x00000000);
		Drawable stateListFocusable = MiscUtils.getStateListDrawable(transparentColor, transparentColor);
		//noinspection deprecation
		setBackgroundDrawable(stateListFocusable);
	}

	/**
	 * The redraw goes through runOnUIThreadOrPost because cache callbacks call this from
	 * background threads.
	 */
	public void setImage(Bitmap bitmap) {
		synchronized (mImageLock) {
			mImage = bitmap;
		}

		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void setImage(int imageId, VRBitmapCache cache) {
		if (cache == null) {
			setImage(null);
			return;
		}

		final long requestId = mImageLoadRequestId = System.currentTimeMillis();
		cache.getBitmap(getContext(), imageId, new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(Bitmap bitmap) {
				if (mImageLoadRequestId != requestId)
					return;
				setImage(bitmap);
			}
		});
	}

	public void setImageWithUrl(String url, VRBitmapCache cache) {
	    setImageWithUrl(url,cache,false,null);
    }

	/**
	 * A null url clears the image, and onlyIfNotNull keeps the current image when the load yields
	 * null. afterwards runs only after a bitmap was set, on the callback's thread.
	 */
	public void setImageWithUrl(String url, VRBitmapCache cache,
								final boolean onlyIfNotNull, final Runnable afterwards) {
		if (url == null) {
			setImage(null);
			return;
		}

		final long requestId = mImageLoadRequestId = System.currentTimeMillis();
		cache.getBitmapWithUrl(getContext(), url, new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(Bitmap bitmap) {
				if (mImageLoadRequestId != requestId)
					return;
				if (onlyIfNotNull && bitmap == null) {
					return;
				}
				setImage(bitmap);
				if(afterwards != null){
				    afterwards.run();
                }
			}
		});
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		mKeepAspectRatio = keepAspectRatio;
		postInvalidate();
	}

	/**
	 * Redraws; can be called from any thread.
	 */
	public void doInvalidate() {
		postInvalidate();
	}

	public Bitmap getImage() {
		synchronized(mImageLock) {
			return mImage;
		}
	}

	/**
	 * On first call, replaces the transparent background from init with a VRBackground, which draw
	 * also paints itself.
	 */
	public VRBackground bg() {
		if (mBackground == null) {
			mBackground = new VRBackground(this);
			//noinspection deprecation
			setBackgroundDrawable(mBackground);
		}
		return mBackground;
	}

	public Paint getImagePaintStandard() {
		if (mImagePaintStandard == null) {
			mImagePaintStandard = new Paint();
			try {
				mImagePaintStandard.setFilterBitmap(true);
				mImagePaintStandard.setAntiAlias(true);
			} catch(Exception e) {
			}
		}
		return mImagePaintStandard;
	}

	public Paint getImageFocused() {
		if (mImagePaintFocused == null) {
			mImagePaintFocused = new Paint();
			try {
				mImagePaintFocused.setFilterBitmap(true);
				mImagePaintFocused.setAntiAlias(true);
			} catch(Exception e) {
			}
		}
		return mImagePaintFocused;
	}

	/**
	 * SRC_ATOP paints the colour over the image's opaque pixels and keeps their alpha, turning the
	 * icon into one colour.
	 */
	public void  setOverlayColorStandard(int color) {
		getImagePaintStandard().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		this.postInvalidate();
	}

	public void  setOverlayColorFocused(int color) {
		getImageFocused().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		this.postInvalidate();
	}

	/**
	 * Paints not yet created are left alone, and no redraw is requested.
	 */
	public void clearColorFilter() {
		if(mImagePaintStandard != null){
			getImagePaintStandard().setColorFilter(null);
		}
		if (mImagePaintFocused != null) {
			getImageFocused().setColorFilter(null);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (mBackground != null)
			mBackground.draw(canvas);

		// local copy, the image may be replaced from another thread
		Bitmap image = mImage;

		if (image == null)
			return;

		// A recycled bitmap is dropped because drawing it would throw.
		if (image.isRecycled()) {
			mImage = null;
			return;
		}

		// Pressed or focused selects the focused paint if one was created; otherwise the standard
		// paint is used, which may be null.
		boolean focusedTouched = false;

		final int[] states = getDrawableState();

		for (int i = 0; i < states.length; i++) {
			if (states[i] == android.R.attr.state_pressed || states[i] == android.R.attr.state_focused) {
				focusedTouched = true;
				break;
			}
		}

		if (mRectDest == null)
			mRectDest = new Rect();
		if (mRectSource == null)
			mRectSource = new Rect();

		mRectDest.left = getPaddingLeft();
		mRectDest.top = getPaddingTop();

		mRectDest.right = getWidth() - getPaddingRight();
		mRectDest.bottom = getHeight() - getPaddingBottom();

		if (mKeepAspectRatio) {
			sourceRectKeepingAspectRatio(mRectSource, image.getWidth(), image.getHeight(), mRectDest.width(), mRectDest.height(), mCropIfImgLarger);
		} else {
			mRectSource.top = 0; mRectSource.left = 0; mRectSource.right = image.getWidth();
			mRectSource.bottom = image.getHeight();
		}

		Paint p = mImagePaintStandard; //null means use the default
		if (focusedTouched && mImagePaintFocused != null)
			p = mImagePaintFocused;

		canvas.drawBitmap(image, mRectSource, mRectDest, p);
	}
	
	/**
	 * Picks the centred part of the image that has the frame's aspect ratio. For a 200x100 image
	 * and a 50x50 frame, the ratio is 1, destH = min(200, 100) = 100 and destW = 100, giving 50 to
	 * 150 across and 0 to 100 down. With cropIfImgLarger, the size is capped at 50x50, giving 75
	 * to 125 across and 25 to 75 down.
	 */
	private static void sourceRectKeepingAspectRatio(Rect rc, int imgWidth, int imgHeight, float frameWidth, float frameHeight, boolean cropIfImgLarger) {
		
		float frameAspectRatio = frameWidth / frameHeight;
		
		float destW = 0;
		float destH = 0;
		
		if (frameAspectRatio >= 1.0f) { 
			destH = Math.min(imgWidth / frameAspectRatio, imgHeight);
			destW = destH * frameAspectRatio;
		} else { 
			destW = Math.min(imgHeight * frameAspectRatio, imgWidth);
			destH = destW / frameAspectRatio;
		}
		
		if (cropIfImgLarger) {
			destW = Math.min(frameWidth, destW);
			destH = Math.min(frameHeight, destH);
		}
		
		int left = (int) (imgWidth / 2 - destW / 2.0f);
		
		rc.left = left;
		rc.right = (int) (left + destW);
		
		rc.top = (int) (imgHeight / 2 - destH / 2.0f);
		rc.bottom = (int) (rc.top + destH);
	}
	

}
