/*
 * Sizes the prompt header for the screen's orientation and builds a center-cropped country image
 * URL. In landscape (height less than width), a 200 px dimension gives a 150 px header; in
 * portrait the header uses the full dimension. The icon gets 50 or 60 dp on phones and 80 or 96 dp
 * on tablets.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.squareup.pollexor.ThumborUrlBuilder;

public class SubscriptionUiUtils {

	public static void tweakHeaderLayout(Context context, int heightResourceId, View header, View icon, @Nullable View secondaryHeader) {

		boolean isTablet = ScreenUtils.isTablet();

		// Nothing is resized when header is null, even if icon or secondaryHeader is given.
		if (header != null) {
			ViewGroup.LayoutParams headerLayoutParams;

			headerLayoutParams = header.getLayoutParams();
			if (ScreenUtils.getScreenHeightInPx(context) < ScreenUtils.getScreenWidthInPx(context)) {
				headerLayoutParams.height = (context.getResources().getDimensionPixelSize(heightResourceId)*3)/4;

				if (secondaryHeader != null) {
					ViewGroup.LayoutParams headerTwo = secondaryHeader.getLayoutParams();
					headerTwo.height = (context.getResources().getDimensionPixelSize(heightResourceId)*3)/4;
					secondaryHeader.setLayoutParams(headerTwo);
				}

				if (icon != null) {
					icon.getLayoutParams().height = ScreenUtils.dp(isTablet ? 80 : 50);
				}
			} else {

				headerLayoutParams.height = context.getResources().getDimensionPixelSize(heightResourceId);
				if (secondaryHeader != null) {
					ViewGroup.LayoutParams headerTwo = secondaryHeader.getLayoutParams();
					headerTwo.height = context.getResources().getDimensionPixelSize(heightResourceId);
					secondaryHeader.setLayoutParams(headerTwo);
				}
				if (icon != null) {
					icon.getLayoutParams().height = ScreenUtils.dp(isTablet ? 96 : 60);
				}
			}

			header.setLayoutParams(headerLayoutParams);
		}
	}


	/**
	 * Uses the largest screen size as the width, and the dimension resource as the height.
	 */
	public static String getLargeCountryImageUrlScaled(Context context, String url, int heightResourceId) {
		int heightPixels = context.getResources().getDimensionPixelSize(heightResourceId);
		int screenWidth = ScreenUtils.getLargestSize();
		return getLargeCountryImageUrlScaled(context, url, heightPixels, screenWidth);
	}

	public static String getLargeCountryImageUrlScaled(Context context, String url, int heightPixels, int screenWidth) {

		ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(url);

		// crop around the center point (1280, 1280), clamped to 0..2560
		int midWidth = 1280;
		int midHeight = 1280;

		// With heightPixels 600 and screenWidth 1920: top 320, bottom 2240, left 1580, right 980.
		// These go to crop in the order (right, top, left, bottom).
		int top = Math.max(0, midHeight - screenWidth/2);
		int bottom = Math.min(2560, midHeight + screenWidth/2);
		int left = Math.min(2560, midWidth + heightPixels/2);
		int right = Math.max(0, midWidth - heightPixels/2);

		builder.crop(right, top, left, bottom);
		return builder.toString();
	}

}
