/*
 * Stacks one horizontal row per IconAndTexts entry, each with an icon on the left and a title over
 * a subtitle on the right. The constructor walks the list in order and calls addOne with a
 * first-row flag. addOne caches the smaller screen side in mMinScreenWidth on its first call and
 * reuses it for later rows. An empty list produces an empty vertical layout. Icons arrive later
 * through the bitmap cache callback.
 */
package com.normetia.viewranger.android.controls.tip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;

import java.util.List;

/**
 * Tip Layout: two lines of texts including image
 */
public class VRTipsIconsAndTexts extends LinearLayout {
	// ////////////////////////////////////////////////////////////
	// / Construction ///
	// ////////////////////////////////////////////////////////////
	
	public VRTipsIconsAndTexts(Context context, List<IconAndTexts> icons, VRBitmapCache bitmapCache) {
		super(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Only the first row skips the top margin, so rows are separated without leading space
		// above the list.
		boolean first = true;
		for (IconAndTexts it : icons) {
			addOne(it, first, bitmapCache);
			first = false;
		}
	}
	
	/**
	 * -1 marks the value as not yet computed; later rows reuse the cached width.
	 */
	private int mMinScreenWidth = -1;
	private void addOne(IconAndTexts it, boolean isFirst, VRBitmapCache bitmapCache) {
		int color1 = VRTip.getHighLightColor(getContext());
		int color2 = VRTip.getSecondHighLightColor();
		
		// /calculate size /////////////////////////////////////////////////
		
		if (mMinScreenWidth == -1) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			mMinScreenWidth = Math.min(dm.heightPixels, dm.widthPixels);
		}
		
		// /setup ///////////////////////////////////////////////////////////
		Context context = getContext();
		int txtDefault = Draw.getDefaultTextSize(context);
		
		LinearLayout pnlH = new LinearLayout(context);
		pnlH.setOrientation(LinearLayout.HORIZONTAL);
		// Each row is 80% of the smaller screen side, centred by the gravity set below.
		int lblsWidth = (int)(mMinScreenWidth*0.8);
		this.addView(pnlH, lblsWidth, LayoutParams.WRAP_CONTENT);
		
		LayoutParams lp = (LayoutParams)pnlH.getLayoutParams();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		if (!isFirst)
			lp.topMargin = (int)(txtDefault*1.5);
		
		// With a text size of 20 the icon is 70 square.
		int imgWH = (int)(txtDefault*3.5f);

		final VRImageView im = new VRImageView(context);
		im.setOverlayColorStandard(color1);
		// The view is added at a fixed size before its bitmap arrives, so setting the image later
		// does not change the row layout.
		bitmapCache.getBitmap(context,
					it.iconResource,
					new VRBitmapCache.BitmapPromise() {

				@Override
				public void gotBitmapInBackground(Bitmap bitmap) {
					im.setImage(bitmap);
				}
			});
		pnlH.addView(im, imgWH, imgWH);
		
		LayoutParams lp1 = (LayoutParams)im.getLayoutParams();
		lp1.gravity = Gravity.TOP;
		// Keeps a gap of one default text size between the icon and the label column.
		lp1.rightMargin= +1*txtDefault;
		
		
		LinearLayout pnlLbls = new LinearLayout(context);
		pnlLbls.setOrientation(LinearLayout.VERTICAL);
		pnlH.addView(pnlLbls, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		LayoutParams lp2 = (LayoutParams)pnlLbls.getLayoutParams();
		lp2.gravity = Gravity.CENTER_HORIZONTAL;
		// Zero width with weight 1 gives the label column all row width left after the icon and
		// its margin, so long texts wrap instead of overflowing.
		lp2.width=0;
		lp2.weight= 1f;
		
		TextView lbl = new TextView(context);
		lbl.setTextSize(18);
		lbl.setTextColor(color1);
		lbl.setText(it.title);
		pnlLbls.addView(lbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		TextView lbl1 = new TextView(context);
		lbl1.setTextSize(16);
		lbl1.setTextColor(color2);
		lbl1.setText(it.subtitle);
		pnlLbls.addView(lbl1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Struct describing texts and icon
	 */
	public static class IconAndTexts {
		/**
		 * The public fields are set by the constructor and read directly by addOne.
		 */
		public int iconResource = 0;
		public String title = null;
		public String subtitle = null;
		
		public IconAndTexts(int iconResource, String title, String subtitle) {
			super();
			this.iconResource = iconResource;
			this.title = title;
			this.subtitle = subtitle;
		}
	}
}
