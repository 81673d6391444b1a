/*
 * One popup menu button, built as a vertical stack. It holds an icon with an optional small
 * overlay at its bottom right, a separator line and a label with a fixed number of lines.
 * MapBtnType decides all sizes in the constructor and the colour scheme in setColors. The
 * constructor sets no colours, so they come from setColors, which reads VRStyle each time it is
 * called. The background is a state list of two drawables, standard and focused. setRadius keeps
 * both on the same corner radii, and child views copy the parent's state so text and icon tint
 * follow presses.
 */
package com.normetia.viewranger.android.controls.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRCorners;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * One button inside popup menu window.
 *
 */
public class VRPopupMenuButton extends FrameLayout implements VRCorners.HasVRCorners {

	public enum MapBtnType {
		Main,
		MainMedium,
		Secondary,
	}
	
	private VROneStateDrawable mBgStandard;
	private VROneStateDrawable mBgFocused;
	private TextView mTextView;	
	private VRImageView mImgMain;
	private VRImageView mImgOverlay;
	private VRSeparatorView mSeparator;
	private FrameLayout mMainImgPnl;
	private MapBtnType mType = MapBtnType.Main;

	public VRPopupMenuButton(Context context, MapBtnType type) {
		super(context);	
		this.mType = type;

		int padH;
		int padV;
		int iconSize;
		int textTopPadding;
		int textBottomPadding;
		int separatorPaddingH;
		int fontSize;
		int borderDip;

		// Holds the corner radius in pixels. It sets the label's side padding (half the radius)
		// and all four corners in setRadius.
		int flags = 0;

		if (type == MapBtnType.Main || type == MapBtnType.MainMedium) {
			borderDip = ScreenUtils.dp(1.5f);
			// Main buttons are sized so three fit in 85% of the narrow screen side, capped at
			// dp(115). Example: with 1080 from getScreenMinWidth and dp(115) = 345, buttonWidth =
			// min(345, 306) = 306, padH = 102, padV = 51 and iconSize = (int)88.74 = 88.
			int buttonWidth0 = (int)((MiscUtils.getScreenMinWidth(context) * 0.85f)/3f);
			int buttonWidth = Math.min(ScreenUtils.dp(115), buttonWidth0);

			fontSize = 12;
			int radiusDip = VRStyle.getMenuBtnRadiusDip();
			radiusDip = ScreenUtils.dp(radiusDip);
			flags = radiusDip;
			padH = buttonWidth / 3;
			padV = padH / 2;
			iconSize = (int)(buttonWidth*0.29);
			separatorPaddingH = ScreenUtils.dp(8);
			textTopPadding = ScreenUtils.dp(2);
			textBottomPadding = ScreenUtils.dp(4);


			// MainMedium keeps the Main radius, font and separator inset but uses fixed, smaller
			// padding and icon size.
			if (type == MapBtnType.MainMedium) {
				padH = ScreenUtils.dp(20);
				padV = ScreenUtils.dp(10);
				iconSize = ScreenUtils.dp(25);					
				textBottomPadding = ScreenUtils.dp(2);

			}


		} else {
			// Secondary buttons use half the menu radius in dip, with integer division: 5 / 2 = 2
			// before converting to pixels.
			int radiusDip = VRStyle.getMenuBtnRadiusDip()/2;
			radiusDip = ScreenUtils.dp(radiusDip);
			flags = radiusDip;
			padH = ScreenUtils.dp(16);
			padV = ScreenUtils.dp(7);
			iconSize = ScreenUtils.dp(22);
			separatorPaddingH = ScreenUtils.dp(8);
			textTopPadding = ScreenUtils.dp(1);
			textBottomPadding = ScreenUtils.dp(2);
			fontSize = 11;
			borderDip = ScreenUtils.dp(1);
		}

		LinearLayout lin = new LinearLayout(getContext());

		// Copying the parent's pressed and focused state lets the state-based text colour and icon
		// overlay change with the button.
		lin.setDuplicateParentStateEnabled(true);
		lin.setOrientation(LinearLayout.VERTICAL);
		addView(lin, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// ===== Image ======
		FrameLayout imgFrame = new FrameLayout(context);
		lin.addView(imgFrame, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mMainImgPnl = new FrameLayout(getContext());
		mMainImgPnl.setDuplicateParentStateEnabled(true);
		imgFrame.addView(mMainImgPnl, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mImgMain = new VRImageView(getContext());
		mImgMain.setDuplicateParentStateEnabled(true);
		mMainImgPnl.addView(mImgMain, iconSize, iconSize);


		// The overlay is 60% of the icon. Example: an 88 px icon gives (int)52.8 = 52 px, placed
		// at the bottom right and inset by separatorPaddingH and padV / 2.
		int smallImageSize = ((int)(iconSize*0.6f));
		mImgOverlay = new VRImageView(getContext());
		imgFrame.addView(mImgOverlay, smallImageSize, smallImageSize);
		FrameLayout.LayoutParams par = (FrameLayout.LayoutParams)mImgOverlay.getLayoutParams();
		par.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		par.rightMargin = separatorPaddingH;
		par.bottomMargin  =padV/2;

		// ==== Separator ======
		mSeparator = new VRSeparatorView(getContext());
		mSeparator.drawSpace = separatorPaddingH;

		// The separator is 2 px high and spans the full width.
		lin.addView(mSeparator, LayoutParams.MATCH_PARENT, 2);			
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)mSeparator.getLayoutParams();
		layout.gravity = Gravity.CENTER_HORIZONTAL;

		mTextView = new TextView(getContext());
		mTextView.setDuplicateParentStateEnabled(true);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setEllipsize(TextUtils.TruncateAt.END);		
		// Side padding is half the corner radius on each side.
		mTextView.setPadding((flags/2), textTopPadding, (flags/2), textBottomPadding);
		mTextView.setTextSize(fontSize);		
		mTextView.setGravity(Gravity.CENTER);

		// Must run after mTextView exists, since it sets the TextView's line counts.
		setNoOfLines(2);
		lin.addView(mTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// The padding goes around the icon panel, not the whole button, so it sets the space
		// around the icon.
		setImagePadding(padH, padV, padH, padV);

		mBgStandard = new VROneStateDrawable();
		mBgStandard.setView(this);
		mBgStandard.setBorderWidth(borderDip);

		mBgFocused = new VROneStateDrawable();
		mBgFocused.useCornersInstanceOf(mBgStandard);
		mBgFocused.setView(this);
		mBgFocused.setBorderWidth(borderDip);

		// The state list switches between the standard and focused drawables as the button's state
		// changes.
		StateListDrawable listDrawable = (StateListDrawable) MiscUtils.getStateListDrawable(mBgStandard, mBgFocused);				
		setBackgroundDrawable(listDrawable);	
		// Every corner gets the same radius, and setRadius copies it to the focused background.
		setRadius(flags,flags,flags,flags);
	}

	/**
	 * Setting both min and max to the same value fixes the label height. Longer text is ellipsized
	 * at the end.
	 */
	public void setNoOfLines(int inLines) {		
		mTextView.setMaxLines(inLines);
		mTextView.setMinLines(inLines);
	}

	public void setText(String inLabel) {
		mTextView.setText(inLabel);
	}

	public String getText() {
		return mTextView.getText().toString();
	}

	/**
	 * A rounded button in the colours of the menu's main buttons.
	 */
	public static VRRoundedButton getButtonStyledAsMain(Context context) {
		VRRoundedButton res = new VRRoundedButton(context);
		res.bg().getCorners().setAll(ScreenUtils.dp(VRStyle.getMenuBtnRadiusDip()));
		res.bg().colorsNormal().set(VRStyle.getMenuBtnBackTop(), VRStyle.getMenuBtnBackBtm(), VRStyle.getMenuBtnBackBorder());
		VRBackground.Colors focused = new VRBackground.Colors();
		focused.set(VRStyle.getMenuBtnBackFocusedTop(), VRStyle.getMenuBtnBackFocusedBtm(), VRStyle.getMenuBtnBackFocusedBorder());
		res.bg().setColorsForTouchFocus(focused);
		res.setTextColor(VRStyle.getMenuBtnText());
		res.setFocusAndPressedTextColor(VRStyle.getMenuBtnTextFocused());
		return res;
	}

	public VRImageView getImageView() {
		return mImgMain;
	}

	public void setImageViewSecondSmall(int inId, VRBitmapCache inCache) {
		mImgOverlay.setImage(inId, inCache);
	}

	public VRSeparatorView getSeparator() {
		return mSeparator;
	}

	/**
	 * Edits the standard background's corners and copies them to the focused one, so both states
	 * keep the same shape.
	 */
	public void setRadius(int inTopLeft, int inTopRight,
			int inBtmRight, int inBtmLeft) {
		VRCorners corners = mBgStandard.getCorners();
		corners.setL(inTopLeft);
		corners.setR(inBtmRight);

		corners.setTopBtm(inTopRight, inBtmLeft);

		mBgFocused.getCorners().copy(corners);
		invalidate();		 
	}

	/**
	 * Only Main and MainMedium use inEnabled, to choose between normal and inactive text.
	 * Secondary ignores it and uses a transparent standard background. Because VRStyle is read at
	 * call time, another call is needed after night mode changes.
	 */
	public void setColors(boolean inEnabled) {		
		if (mType == MapBtnType.Main || mType == MapBtnType.MainMedium) {

			int text = inEnabled ? VRStyle.getMenuBtnText() : VRStyle.getMenuBtnTextInactive() ;
			setTextAndImageColor(text, VRStyle.getMenuBtnTextFocused());
			mBgStandard.getColors().set(VRStyle.getMenuBtnBackTop(), VRStyle.getMenuBtnBackBtm(), VRStyle.getMenuBtnBackBorder());
			mBgFocused.getColors().set(VRStyle.getMenuBtnBackFocusedTop(), VRStyle.getMenuBtnBackFocusedBtm(), VRStyle.getMenuBtnBackFocusedBorder());

			mSeparator.firstClr = VRStyle.getMenuBtnSeparatorFirst();
			mSeparator.secondClr = VRStyle.getMenuBtnSeparatorSecond();

		} else if (mType == MapBtnType.Secondary) {

			setTextAndImageColor(VRStyle.getMenuBtnSmallText(), VRStyle.getMenuBtnSmallTextFocused());

			mBgStandard.getColors().set(Color.TRANSPARENT);
			mBgFocused.getColors().set(VRStyle.getMenuBtnSmallBackFocused());

			mSeparator.firstClr = VRStyle.getMenuBtnSmallSeparatorFirst();
			mSeparator.secondClr = VRStyle.getMenuBtnSmallSeparatorSecond();

		}
		invalidate();
	}	

	/**
	 * The label colour and the icon overlay share the same pair, so both change together when
	 * focused.
	 */
	public void setTextAndImageColor(int inTextStandard, int inTextFocused) {
		mTextView.setTextColor(MiscUtils.getStateListColors(inTextStandard, inTextFocused));
		mImgMain.setOverlayColorStandard(inTextStandard);
		mImgMain.setOverlayColorFocused(inTextFocused);
	}

	public void setImagePadding(int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom) {
		mMainImgPnl.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	@Override
	public VRCorners getCorners() {
		return mBgStandard.getCorners();
	}
	
}
