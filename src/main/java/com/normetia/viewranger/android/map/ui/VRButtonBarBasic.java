/*
 * Builds a bottom bar of equal-width icon-and-label buttons on a dark background, with a thin
 * shadow strip above it. Subclasses call addButton once per button, left to right, then set each
 * button's image and text. The bar's bitmap cache loads those images and is cleared and recycled
 * when the bar is detached from the window.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Shadows;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRButtonBarBasic extends LinearLayout {
	private LinearLayout mBack;
	/**
	 * Shared by every button of this bar through setImage; its bitmaps are recycled in
	 * onDetachedFromWindow.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();

	public VRButtonBarBasic(Context c) {
		super(c);
		setOrientation(LinearLayout.VERTICAL);

		// The shadow is added first so it sits above the buttons in this vertical layout, 3dp
		// tall.
		View shadow = Shadows.getShadowView(170, c,  true);
		addView(shadow, LayoutParams.MATCH_PARENT, ScreenUtils.dp(3));

		// Holds the buttons side by side, using LinearLayout's default horizontal orientation.
		mBack = new LinearLayout(c);
		addView(mBack, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		VROneStateDrawable d = new VROneStateDrawable();
		d.setView(mBack);
		d.getColors().set(0xDD222222, 0xDD000000);
		mBack.setBackgroundDrawable(d);
	}

	@Override
	protected void onDetachedFromWindow() {
		mBitmapCache.clearAndRecycle();
		super.onDetachedFromWindow();
	}

	public Button addButton(OnClickListener listner) {
		// Only the first button added hides its left separator, so separators appear only between
		// neighbouring buttons.
		boolean isFirstButton = (mBack.getChildCount() == 0);
		Button b = new Button(getContext(), isFirstButton);
		// The int arguments are width and height, not an index; width 0 with weight 1 splits the
		// bar's width equally, e.g. six buttons on a 360px bar get 60px each.
		mBack.addView(b, 0, LayoutParams.WRAP_CONTENT);
		b.setOnClickListener(listner);
		LayoutParams l = (LayoutParams) b.getLayoutParams();
		l.weight = 1f;
		return b;
	}

	/**
	 * One bar entry: a left separator followed by a vertical stack of a 26dp image over a
	 * single-line label that is ellipsized at the end.
	 */
	protected class Button extends LinearLayout {
		private LinearLayout mBack;
		private VRImageView mImg;
		private TextView mLabel;
		private VRSeparatorView mSeparator;

		private int mLoadedText = 0;
		private int mImageColor = Color.BLACK;

		public Button(Context c, boolean removeLeftSeparator) {
			super(c);

			boolean landscape = MiscUtils.isInLandScape(c);

			setOrientation(LinearLayout.HORIZONTAL);

			mSeparator = new VRSeparatorView(c);
			mSeparator.setVisibility(removeLeftSeparator ? View.GONE
					: View.VISIBLE);
			addView(mSeparator, ScreenUtils.dp(2), LayoutParams.MATCH_PARENT);

			mBack = new LinearLayout(c);
			mBack.setOrientation(LinearLayout.VERTICAL);
			// Bottom padding is 4dp in landscape and 10dp otherwise, so the bar is shorter in
			// landscape.
			mBack.setPadding(ScreenUtils.dp(2), ScreenUtils.dp(2),
					ScreenUtils.dp(2), ScreenUtils.dp(landscape ? 4 : 10));
			mBack.setGravity(Gravity.CENTER_HORIZONTAL);
			// Lets the inner stack take the Button's pressed state, so the
			// selectableItemBackground set below shows feedback when the Button is tapped.
			mBack.setDuplicateParentStateEnabled(true);
			addView(mBack, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			int imgSize = ScreenUtils.dp(26);
			mImg = new VRImageView(c);
			mBack.addView(mImg, imgSize, imgSize);

			mLabel = new TextView(c);
			mLabel.setTextSize(landscape ? 11 : 11);
			mLabel.setGravity(Gravity.CENTER);
			mLabel.setMinLines(1);
			mLabel.setMaxLines(1);
			mLabel.setEllipsize(TextUtils.TruncateAt.END);
			mLabel.setPadding(ScreenUtils.dp(2), 0, ScreenUtils.dp(2), 0);
			mBack.addView(mLabel, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);

			int fillColor;
	        
			if(UserSettings.getInstance().isNightMode()){
				fillColor = getResources().getColor(R.color.vr_night_mode_text);
			}else{
				fillColor = Color.WHITE;
			}
			
			mLabel.setTextColor(fillColor);
			// Kept so setImage can tint images to the same colour as the label.
			mImageColor = fillColor;

			mSeparator.firstClr = 0xFF383838;
			mSeparator.secondClr = 0xFF000000;
			mSeparator.drawSpace = ScreenUtils.dp(7);

			ColorDrawable selectedColor = new ColorDrawable(0);
			
			TypedValue value = new TypedValue();
	        
			getContext().getTheme().resolveAttribute(
					android.R.attr.selectableItemBackground, value, true);
			
			mBack.setBackgroundResource(value.resourceId);
		}

		public void setText(String pText) {
			mLabel.setText(pText);
		}

		public void setText(int pRes) {
			// Repeated calls with the same resource id return early. Because mLoadedText starts at
			// 0, a resource id of 0 is never loaded.
			if (mLoadedText == pRes) {
				return;
			}

			mLoadedText = pRes;
			mLabel.setText(getContext().getString(pRes));
		}

		public void setImage(int drawable, boolean tintedImg) {
			// The tint is set before the bitmap is requested, and the image is filled in when the
			// cache delivers it.
			if (tintedImg) {
				mImg.setOverlayColorStandard(mImageColor);
			} else {
				mImg.clearColorFilter();
			}
			mBitmapCache.getBitmap(getContext(), drawable,
					new VRBitmapCache.BitmapPromise() {
						@Override
						public void gotBitmapInBackground(Bitmap b) {
							mImg.setImage(b);
						}
					});
		}
	}
}
