/*
 * Draws one schedule row: an 85dp left column (PointsView) with a vertical track and an optional
 * 30dp icon, next to a text column of one or two lines. setPassed chooses a solid track or a
 * dashed one; it only stores the flag, which takes effect at the next redraw. setImage stores a
 * bitmap and requests a redraw on the UI thread. The resource-id variant loads through the bitmap
 * cache in the background and tags each request with a timestamp, so a callback from an older
 * request is ignored once a newer one has started.
 */
package com.normetia.viewranger.android.overlay.schedule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.utils.MiscUtils;

public class ExpectedView extends LinearLayout {

	TextView firstLine;
	TextView secondLine;

	private boolean passed = false;

	/**
	 * Written by setImage, possibly from a cache background callback, and read by
	 * PointsView.onDraw.
	 */
	private Bitmap mImage = null;
	private final Object mImageLock = new Object();
	/**
	 * Holds the id of the most recent load started by setImage(int, VRBitmapCache). It is volatile
	 * because the background callback compares against it.
	 */
	private volatile long mImageLoadRequestId = 0;
	/**
	 * Created on the thread that constructs the view, and used to post invalidate calls.
	 */
	private Handler mHandler = new Handler();

	public ExpectedView(Context context) {
		super(context);

		VROneStateDrawable mBgNormal = new VROneStateDrawable();
		mBgNormal.getColors().set(Color.WHITE);
		mBgNormal.setBorderWidth(Draw.dp(1));
		mBgNormal.setView(this);
		mBgNormal.setBottomLinePaddingLR(Draw.dp(12));
		mBgNormal.setBottomLineColor(com.normetia.viewranger.android.settings.Style.itemSplitterColor());
		setBackgroundDrawable(mBgNormal);

		setGravity(Gravity.CENTER_VERTICAL);

		PointsView pointsView = new PointsView(context);

		addView(pointsView, Draw.dp(85), LayoutParams.MATCH_PARENT);

		LinearLayout info = new LinearLayout(context);
		info.setOrientation(LinearLayout.VERTICAL);

		addView(info, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams params = (LayoutParams) info.getLayoutParams();
		params.setMargins(Draw.dp(5), 0, Draw.dp(5), 0);

		firstLine = new TextView(getContext());
		firstLine.setTextSize(13);
		firstLine.setTextColor((Style.TextColorWaypoints()));
		info.addView(firstLine, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		secondLine = new TextView(getContext());
		secondLine.setTextSize(13);
		secondLine.setTextColor((Style.TextColorWaypoints()));
		// The second line stays hidden until setSecondLine is given non-empty text.
		secondLine.setVisibility(View.GONE);

		info.addView(secondLine, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setSecondLine(String text) {
		// Null or empty text hides the line but leaves its old text in place.
		if (text == null || text.length() == 0) {
			secondLine.setVisibility(View.GONE);
		}
		else {
			secondLine.setText(text);
			secondLine.setVisibility(View.VISIBLE);
		}
	}

	public void setPassed(boolean passed) {
		this.passed = passed;
	}

	public class PointsView extends LinearLayout {
		Paint paint = new Paint();

		public PointsView(Context context) {
			super(context);
			// A LinearLayout normally skips onDraw, and clearing this flag makes it run.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			int width = Draw.dp(3);
			// The track is width pixels wide and sits 15dp in from the right edge. For example,
			// with dp(3)=6 and dp(15)=30, left is getRight() minus 33.
			int left = getRight() - width / 2 - Draw.dp(15);

			paint.setColor(Style.pointsExpectedViewNoPassed());

			if (passed) {
				canvas.drawRect(left, width / 2, left + width, getHeight() - width / 2, paint);
			}
			else {
				// Dashes are width tall with equal gaps. With width 6 they cover y 3 to 9, then 15
				// to 21, and so on until the height is reached.
				int y = width / 2;

				while (y < getHeight()) {
					canvas.drawRect(left, y, left + width, y + width, paint);
					y += width * 2;
				}
			}

			paint.setColor(Color.BLACK);
			paint.setTextSize(15);
			
			// Taking a local copy means a concurrent setImage cannot swap the bitmap mid-draw. A
			// recycled bitmap is dropped instead of being drawn.
			Bitmap image = mImage;
			if (image != null) {
				if (image.isRecycled()) {
					mImage = null;
				} else {
					if (mRectDest == null)
						mRectDest = new Rect();
					if (mRectSource == null)
						mRectSource = new Rect();

					// The destination is a 30dp square centred in the column. The source is the
					// whole bitmap, so the image is scaled to fit.
					mRectDest.left = getWidth() / 2 - Draw.dp(15);
					mRectDest.top = getHeight() / 2 - Draw.dp(15);
					mRectDest.right = mRectDest.left + Draw.dp(30);
					mRectDest.bottom = getHeight() / 2 + Draw.dp(15);

					mRectSource.top = mRectSource.left = 0;
					mRectSource.right = image.getWidth();
					mRectSource.bottom = image.getHeight();

					canvas.drawBitmap(image, mRectSource, mRectDest, paint);
				}
			}
		}

		private Rect mRectDest = null;
		private Rect mRectSource = null;
	}

	public void setImage(Bitmap image) {
		synchronized (mImageLock) {
			mImage = image;
		}
		// Invalidation goes through the UI-thread helper because this method is also called from
		// the cache's background callback.
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void setImage(final int id, VRBitmapCache cache) {
		// Without a cache the image is cleared.
		if (cache == null) {
			setImage(null);
		} else {
			// A later call overwrites mImageLoadRequestId, so the callback of an earlier request
			// sees a mismatch and drops its bitmap.
			final long requestId = System.currentTimeMillis();
			mImageLoadRequestId = requestId;
			cache.getBitmap(getContext(), id, new VRBitmapCache.BitmapPromise() {
				@Override
				public void gotBitmapInBackground(Bitmap bitmap) {
					if (mImageLoadRequestId == requestId)	// Did anyone cancel this and then start again?
						setImage(bitmap);
				}
			});
		}
	}
}
