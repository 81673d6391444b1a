/*
 * Builds a horizontal button from an optional left image, a weighted single-line label and an
 * optional right image. A VRBackground draws the bordered, rounded face behind them. The
 * constructor registers the button as its own platform click listener. setOnClickListener adds to
 * a list instead, so one click reaches each distinct registered listener. The colour helpers
 * rewrite the normal, touched and focused colours of the background together with the label's text
 * colours. Images can be set directly, or loaded through VRBitmapCache and applied from a Handler.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class VRRoundedButton extends LinearLayout implements View.OnClickListener, HasVRBackground {

	private VRBackground background;
	protected VRTextView lbl;
	private VRImageView imgLeft;
	private VRImageView imgRight;
	/**
	 * Distinct listeners in registration order; nothing here removes them.
	 */
	private List<OnClickListener> clickListeners;
	
	public VRRoundedButton(Context parContext) {
		super(parContext);
		clickListeners = new ArrayList<OnClickListener>();
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(false);
		// The call goes to super, because this class's override would only add the button to its
		// own list.
		super.setOnClickListener(this);
		setOrientation(HORIZONTAL);
		setMinimumHeight(ScreenUtils.dp(30));

		int imgMargin = ScreenUtils.dp(5);
		imgLeft = new VRImageView(parContext);
		imgLeft.setVisibility(View.GONE);
		addView(imgLeft);
		// addView gives each child LinearLayout.LayoutParams, which are then edited in place.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgLeft.getLayoutParams();
		lp.leftMargin = imgMargin;
		lp.topMargin = imgMargin;
		lp.bottomMargin = imgMargin;
		lp.gravity = android.view.Gravity.CENTER_VERTICAL;
		
		lbl = new VRTextView(parContext);
		// The padding is half the text size on each side; a 30 px text gets 15 px.
		int txtSize = (int) lbl.getTextSize();
		lbl.setTextColor(Color.BLACK);
		lbl.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		lbl.setTypeface(Typeface.DEFAULT);
		// The label copies the button's pressed and focused state, so its state text colours
		// follow the button.
		lbl.setDuplicateParentStateEnabled(true);
		lbl.setPadding(txtSize / 2, 0, txtSize / 2, 0);
		lbl.setSingleLine(true);
		lbl.setEllipsize(null);
		addView(lbl);
		lp = (LinearLayout.LayoutParams) lbl.getLayoutParams();
		// Zero width with weight 1 lets the label take all the space the images leave.
		lp.width = 0;
		lp.weight = 1;
		lp.gravity = android.view.Gravity.CENTER_VERTICAL;
		
		
		imgRight = new VRImageView(parContext);
		imgRight.setVisibility(View.GONE);
		addView(imgRight);
		lp = (LinearLayout.LayoutParams) imgRight.getLayoutParams();
		lp.rightMargin = imgMargin;
		lp.topMargin = imgMargin;
		lp.bottomMargin = imgMargin;
		lp.gravity = android.view.Gravity.CENTER_VERTICAL;

		background = new VRBackground(this);
		setBackgroundDrawable(background);
		background.borderDrawBefore = true;
		background.borderWidth = ScreenUtils.dp(1);
		background.setDefaultFocusColors();
		// The corner radius is a quarter of the default text size.
		int dof = (Draw.getDefaultTextSize(super.getContext()) / 4);
		getCorners().setAll(dof);
		bg().colorsNormal().set(Color.LTGRAY);
		bg().colorsNormal().borderColor = Color.GRAY;
	}

	public TextView getLbl() {
		return lbl;
	}
	
	public void setMaxLines(int parMaxLines) {
		lbl.setSingleLine(parMaxLines == 1 ? true : false);
		lbl.setMaxLines(parMaxLines);
	}

	public void setText(String parText) {
		if (parText == null)
			parText = "";
		lbl.setText(parText);
	}
	
	public void setText(SpannableString parSpan) {
		if (parSpan == null)
			lbl.setText("");
		lbl.setText(parSpan);
	}
	
	public String getText() {
		if (lbl.getText() == null)
			return "";
		return lbl.getText().toString();		
	}
	
	public void setTextColor(int parColor) {
		lbl.setTextColor(parColor);
	}

	public VRImageView getImgLeft() {
		return imgLeft;
	}
	
	public VRImageView getImgRight() {
		return imgRight;
	}
	
	public void setImgLeft(int res, VRBitmapCache parBmpCache,
			final Handler parHandler) {
		// Without a handler nothing is loaded. The bitmap comes back through the cache's callback
		// and is applied by posting to the handler.
		if (parHandler == null)
			return;
		parBmpCache.getBitmap(getContext(), res, new VRBitmapCache.BitmapPromise(){
			@Override
			public void gotBitmapInBackground(final Bitmap parImg) {
				parHandler.post(new Runnable(){
					@Override
					public void run() {							
						VRRoundedButton.this.setImgLeft(parImg);
					}
				});
			}
		});
	}
	
	public void setImgLeft(Bitmap parBmp) {
		setImgLeft(parBmp, ScreenUtils.dp(24));
	}

	public void setImgLeft(Bitmap parBmp, int parSize) {
		setImgLeft(parBmp, parSize, false);
	}
	
	public void setImgLeft(Bitmap parBmp, int parSize, boolean parUseOverlayBkgnd) {
		if (parBmp != null) {
			// Overlay mode puts the bitmap in the image view's background and clears its image.
			// Otherwise the reverse happens, so only one of the two holds the bitmap.
			if (parUseOverlayBkgnd) {
				imgLeft.bg().backgroundImage = new BitmapDrawable(getResources(), parBmp);
				imgLeft.setImage(null);
			}
			else {
				imgLeft.bg().backgroundImage = null;
				imgLeft.setImage(parBmp);
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgLeft.getLayoutParams();
			lp.height = parSize;
			lp.width = parSize;
			imgLeft.setVisibility(VISIBLE);
		} 
		else {
			imgLeft.setImage(null);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgLeft.getLayoutParams();
			// Margins cleared here stay at zero if an image is set again later.
			lp.setMargins(0,0,0,0);
			imgLeft.setVisibility(GONE);			
		}
		imgLeft.invalidate();
	}


	/**
	 * As setImgLeft(int, VRBitmapCache, Handler), for the right image (24dp).
	 */
	public void setImgRight(int res, VRBitmapCache parBmpCache,
			final Handler parHandler) {
		if (parHandler == null)
			return;
		parBmpCache.getBitmap(getContext(), res, new VRBitmapCache.BitmapPromise(){
			@Override
			public void gotBitmapInBackground(final Bitmap parImg) {
				parHandler.post(new Runnable(){
					@Override
					public void run() {
						VRRoundedButton.this.setImgRight(parImg, ScreenUtils.dp(24));
					}
				});
			}
		});
	}

	public void setImgRight(Bitmap parBmp, int parSize) {
		if (parBmp != null) {
			imgRight.setImage(parBmp);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgRight.getLayoutParams();
			lp.width = parSize;
			lp.height = parSize;
			imgRight.setVisibility(VISIBLE);
		} 
		else {
			imgRight.setImage(null);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgRight.getLayoutParams();
			lp.setMargins(0,0,0,0);
			imgRight.setVisibility(GONE);			
		}
		imgRight.invalidate();
	}
	
	public void setCorners(VRCorners parCorners) {
		if (background!= null) {
			background.setCorners(parCorners);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener parLis) {
		// A listener already in the list is not added twice.
		if (clickListeners.contains(parLis)) {
			return;
		}
		clickListeners.add(parLis);		
	}
	
	@Override
	public void onClick(View v) {
		for (OnClickListener lis : clickListeners) {			
			// Each listener receives the button itself, whatever view the platform passed.
			lis.onClick(this);
		}
	}
	
	public void colorsSetAsLinkButton(int parTextColor)
	{
		// Zero colours make the fills and border transparent, so only the label shows.
		bg().colorsNormal().topColor = 0;
		bg().colorsNormal().btmColor = 0;
		bg().colorsNormal().borderColor = 0;
		bg().aqua = false;
		lbl.setTextNormalColor(parTextColor);
		bg().colorsFocused().clearAll();
		bg().colorsTouched().clearAll();
		// The focused and pressed text share one fixed colour.
		setFocusAndPressedTextColor(-34483);
		setFocusableInTouchMode(false);
	}
	

	public VRBackground bg() {
		return background;
	}

	/**
	 * The app's green button: white label, the touched and focused states a shade darker.
	 */
	public void colorsAppGreen() {
		setAppColors(0xff2bc44b, 0xff259635, 0xff1e7a2b, 0xffffffff);
	}

	public void colorsAppGrey() {
		setAppColors(0xffe6e6e6, 0xffbfbfbf, 0xff999999, 0xff232222);
	}

	private void setAppColors(int top, int btm, int border, int text) {
		bg().colorsNormal().set(top, btm, border);
		VRBackground.Colors darker = new VRBackground.Colors();
		// Each of the three colours is darkened by the factor 0.85, and the result serves both
		// touch and focus.
		darker.set(Draw.getDarkerColor(top, 0.85f), Draw.getDarkerColor(btm, 0.85f), Draw.getDarkerColor(border, 0.85f));
		bg().setColorsForTouchFocus(darker);
		bg().aqua = true;
		lbl.setTextColor(text);
	}

	/**
	 * Padding of the label, which sets the space between the text and the button's left edge.
	 */
	public void setGeneralLeftPading(int padding) {
		// Only the left padding changes; the other three keep their current values.
		lbl.setPadding(padding, lbl.getPaddingTop(), lbl.getPaddingRight(), lbl.getPaddingBottom());
	}

	public void setGeneralRightPading(int padding) {
		lbl.setPadding(lbl.getPaddingLeft(), lbl.getPaddingTop(), padding, lbl.getPaddingBottom());
	}
	
	public void colorsSemiTransparent() {
		bg().colorsDimmedForButton(ScreenUtils.dp(4));
		getLbl().setTextColor(Color.WHITE);
		getLbl().setShadowLayer(1, 1, 1, Color.BLACK);
		// The images are tinted white to match the white label.
		getImgLeft().setOverlayColorStandard(Color.WHITE);
		getImgRight().setOverlayColorStandard(Color.WHITE);
	}

	public void setFocusAndPressedTextColor(int textFocused) {
		lbl.setFocusedTextColor(textFocused);
		lbl.setPressedTextColor(textFocused);
	}

	public VRCorners getCorners() {
		return bg().getCorners();
	}

}
