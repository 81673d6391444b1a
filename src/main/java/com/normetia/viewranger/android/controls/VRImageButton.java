/*
 * Button frame with a 1dp-border VRBackground using default focus colours, 5dp padding and a
 * centred square VRImageView. Callers style it through bg() and set the picture through setImage
 * or getImageView.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.normetia.viewranger.ui.utils.ScreenUtils;

@Deprecated
public class VRImageButton extends FrameLayout {

	private VRBackground background = null;
	private VRImageView imgView = null;

	public VRImageButton(Context context, int bestImageSize) {
		super(context);

		
		background = new VRBackground(this);
		background.borderWidth = ScreenUtils.dp(1);
		
		setBackgroundDrawable(background);
		background.setDefaultFocusColors();

		
		int pad = ScreenUtils.dp(5);
		setPadding(pad, pad, pad, pad);

		imgView = new VRImageView(context);
		// bestImageSize is used as both the width and the height of the image view, in pixels as
		// given.
		addView(imgView, bestImageSize, bestImageSize);
		LayoutParams params = (FrameLayout.LayoutParams) imgView.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		
	}

	public void setImage(Bitmap bitmap) {
		imgView.setImage(bitmap);
		this.invalidate();
	}

	public VRImageView getImageView() {
		return imgView;
	}

	public VRBackground bg() {
		return background;
	}
}
