/*
 * The activity takes its photo from the static bitmapToCropOrResult field, reads the aspect extras
 * and builds a vertical layout: a CropView that fills the space above a right-aligned Cancel/OK
 * row. CropView fits the bitmap into its own bounds in onSizeChanged, and that image rectangle is
 * where the frame starts and what bounds it as touch moves drag it. The frame can only move, never
 * resize. On OK, crop() maps the frame from view pixels back to bitmap pixels, and the result
 * replaces the static field before the activity finishes.
 */
package com.normetia.viewranger.android.controls.cropimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;

/**
 * Lets the user crop a photo before it is used: the photo comes in bitmapToCropOrResult, a frame
 * with the aspect ratio of the aspectX and aspectY extras (square by default) is dragged over it,
 * and OK puts the cropped bitmap back in bitmapToCropOrResult with RESULT_OK.
 */
public class CropImage extends Activity
{
	/** The photo to crop, and after RESULT_OK the cropped photo. */
	public static Bitmap bitmapToCropOrResult = null;

	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The result starts as cancelled, so every way out except OK (Back, Cancel, or no photo)
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		if (bitmapToCropOrResult == null)
		{
			finish();
			return;
		}
		// Math.max(1, ...) turns zero or negative extras into 1, so the ratio below never divides
		// by zero or goes negative; for example, aspectX 4 and aspectY 3 give 1.333.
		int aspectX = Math.max(1, getIntent().getIntExtra("aspectX", 1));
		int aspectY = Math.max(1, getIntent().getIntExtra("aspectY", 1));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		mCropView = new CropView(this, bitmapToCropOrResult, (float) aspectX / aspectY);
		// A height of 0 with weight 1 gives the crop view all the height the button row leaves.
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.END);
		Button cancel = new Button(this);
		cancel.setText(R.string.dialog_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		Button ok = new Button(this);
		ok.setText(R.string.dialog_button_ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cropped bitmap takes the place of the input in the shared field, which is
				// how the caller receives it.
				bitmapToCropOrResult = mCropView.crop();
				setResult(RESULT_OK);
				finish();
			}
		});
		buttons.addView(cancel);
		buttons.addView(ok);
		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * Shows the photo fitted in the view and a movable crop frame over it.
	 */
	private static class CropView extends View
	{
		private final Bitmap mBitmap;
		private final float mAspect;
		private final Paint mShade = new Paint();
		private final Paint mFrame = new Paint();
		private final RectF mImageRect = new RectF();
		private final RectF mCrop = new RectF();
		private float mLastX;
		private float mLastY;

		CropView(Context context, Bitmap bitmap, float aspect)
		{
			super(context);
			mBitmap = bitmap;
			mAspect = aspect;
			mShade.setColor(0x99000000);
			mFrame.setColor(Color.WHITE);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(3f);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// The fit scale is the smaller of the two ratios; for example, a 1000x500 view and a
			// 2000x2000 bitmap give min(0.5, 0.25) = 0.25, so the image is drawn 500x500.
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale;
			float ih = mBitmap.getHeight() * scale;
			// The image is centred; in that example it spans left 250 to right 750, and top 0 to
			// bottom 500.
			mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// The largest frame of the aspect ratio that fits, at 90%.
			float cw = Math.min(iw, ih * mAspect) * 0.9f;
			// With aspect 1.333 on that 500x500 image, cw = min(500, 666.7) * 0.9 = 450 and ch =
			// 337.5.
			float ch = cw / mAspect;
			mCrop.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2,
					mImageRect.centerX() + cw / 2, mImageRect.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawBitmap(mBitmap, null, mImageRect, null);
			// The four bands shade everything outside the frame without overlapping: the top and
			// bottom bands span the full width, and the side bands lie only between the frame's
			// top and bottom.
			canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCrop.top, mShade);
			canvas.drawRect(mImageRect.left, mCrop.bottom, mImageRect.right, mImageRect.bottom, mShade);
			canvas.drawRect(mImageRect.left, mCrop.top, mCrop.left, mCrop.bottom, mShade);
			canvas.drawRect(mCrop.right, mCrop.top, mImageRect.right, mCrop.bottom, mShade);
			canvas.drawRect(mCrop, mFrame);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Other actions, including the down event, only record the position below, so a new
			// touch does not make the frame jump.
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;
				// The step is clamped so the frame stays inside the image; for example, if the
				// frame is 10 px from the image's left edge, dx -30 becomes -10.
				dx = Math.max(mImageRect.left - mCrop.left, Math.min(mImageRect.right - mCrop.right, dx));
				dy = Math.max(mImageRect.top - mCrop.top, Math.min(mImageRect.bottom - mCrop.bottom, dy));
				mCrop.offset(dx, dy);
				invalidate();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}

		/**
		 * The part of the photo under the frame, at the photo's own resolution.
		 */
		Bitmap crop()
		{
			// One scale serves both axes because the fit keeps the bitmap's proportions; a 2000 px
			// wide bitmap shown 500 px wide gives 4.
			float scale = mBitmap.getWidth() / mImageRect.width();
			// Rounding can land a pixel past the bitmap's edges, so each side is clamped into the
			// bitmap.
			Rect src = new Rect(
					Math.max(0, Math.round((mCrop.left - mImageRect.left) * scale)),
					Math.max(0, Math.round((mCrop.top - mImageRect.top) * scale)),
					Math.min(mBitmap.getWidth(), Math.round((mCrop.right - mImageRect.left) * scale)),
					Math.min(mBitmap.getHeight(), Math.round((mCrop.bottom - mImageRect.top) * scale)));
			// createBitmap rejects a zero width or height, so each is at least 1.
			return Bitmap.createBitmap(mBitmap, src.left, src.top, Math.max(1, src.width()), Math.max(1, src.height()));
		}
	}
}
