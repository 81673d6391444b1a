/*
 * Renders one settings row from a VRSettingsField, with a left icon, a column holding the name,
 * captions and an optional custom view, and on the right a check image or a color swatch. The
 * constructor builds the view tree once, and loadInfo then fills it from a field and shows or
 * hides each part, so one instance can be rebound to different fields. Every part that depends on
 * the field type is reset on each load, so nothing carries over from the field shown before.
 * setPosition adjusts corners, padding and the bottom divider to the row's place in a group, and
 * reloadLast rebinds the current field after its value changes.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRFrameLayout;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.settings.VRSettingsFields.ActionField;
import com.normetia.viewranger.android.settings.VRSettingsFields.BooleanField;
import com.normetia.viewranger.android.settings.VRSettingsFields.ColorField;
import com.normetia.viewranger.android.settings.VRSettingsFields.CustomBooleanField;
import com.normetia.viewranger.android.settings.VRSettingsFields.SublistField;
import com.normetia.viewranger.android.settings.VRSettingsFields.TitleField;
import com.normetia.viewranger.android.settings.VRSettingsFields.VRSettingsField;
import com.normetia.viewranger.utils.MiscUtils;

public class VRSettingsListItemView extends FrameLayout {

    /**
     * Null until the first loadInfo call; reloadLast rebinds this field.
     */
    private VRSettingsFields.VRSettingsField mLoadedField = null;
    
    public VRSettingsField getLoadedField() {
    	return mLoadedField;
    }
    
    private LinearLayout back;
    private TextView mName;
    /**
     * Small icon to the left of mCaption, shown only when the field's getCaptionImage is non-zero.
     */
    VRImageView imageCaption;
    private TextView mCaption;
    private TextView mCaptionGreen;
    private TextView mCaption2;
    private VRImageView mImgLeft;
    private VRImageView mImgRight;
    private VRFrameLayout mColorLbl;
    /**
     * Combined into a single state-based background on back; only mBgNormal draws the bottom
     * divider.
     */
    private VROneStateDrawable mBgNormal, mBgFocused;
    
	/**
	 * Holds the field's custom view; it is emptied on every loadInfo.
	 */
	private LinearLayout customViewParent;
	private VRBitmapCache mBitmapCache;
    
    public VRSettingsListItemView(Context context, VRBitmapCache imageCache, Handler uiHandler) {
        super(context);
        
        mBitmapCache = imageCache;
        // The visible row background is drawn on back, not on this frame.
        setBackgroundColor(Color.TRANSPARENT);
        
        back = new LinearLayout(context);
        back.setPadding(Draw.dp(10), 0, Draw.dp(10), 0);
        back.setMinimumHeight(Draw.dp(60));
        addView(back, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        ((FrameLayout.LayoutParams)back.getLayoutParams()).gravity = Gravity.CENTER;
        View view = back;
        
        mBgNormal = new VROneStateDrawable();
        mBgNormal.getColors().set(Style.itemBackColor());
        mBgNormal.setBorderWidth(Draw.dp(1));
        mBgNormal.setView(view);
        mBgNormal.setBottomLinePaddingLR(Draw.dp(0));
        // loadInfo swaps this color for TitleField rows and restores it for every other field.
        mBgNormal.setBottomLineColor(Style.itemSplitterColor());
        
        mBgFocused = new VROneStateDrawable();
        mBgFocused.getColors().set(Style.itemFocusColor());
        mBgFocused.setBorderWidth(Draw.dp(1));
        mBgFocused.setView(view);
        
        // MiscUtils combines the normal and focused drawables into one state-based background.
        view.setBackgroundDrawable(MiscUtils.getStateListDrawable(mBgNormal, mBgFocused));
                
        mImgLeft = new VRImageView(context);
        int wh = Draw.dp(32);
        back.addView(mImgLeft, wh, wh);
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)mImgLeft.getLayoutParams());
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.rightMargin = Draw.dp(10);
        
        LinearLayout leftV = new LinearLayout(context);
        leftV.setOrientation(LinearLayout.VERTICAL);
        back.addView(leftV, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp = ((LinearLayout.LayoutParams)leftV.getLayoutParams());
        lp.gravity = Gravity.CENTER_VERTICAL;
        // A weight of 1 lets the text column take the remaining width, which pushes the right
        // image and the color swatch to the far edge.
        lp.weight = 1.0f;
        lp.leftMargin = Draw.dp(5);
        lp.topMargin = lp.bottomMargin = Draw.dp(10);
        
        mImgRight = new VRImageView(context);
        wh = Draw.dp(25);
        back.addView(mImgRight, wh, wh);
        lp = ((LinearLayout.LayoutParams)mImgRight.getLayoutParams());
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = lp.rightMargin = Draw.dp(10);
        
        mColorLbl = new VRFrameLayout(context);
        mColorLbl.bg().colorsNormal().set(Color.TRANSPARENT);
        mColorLbl.bg().borderWidth = Draw.dp(1);
        mColorLbl.bg().getCorners().setAll(Draw.dp(2));
        // Stays hidden until a ColorField is loaded.
        mColorLbl.setVisibility(View.GONE);
        back.addView(mColorLbl, Draw.dp(15), Draw.dp(15));
        lp = ((LinearLayout.LayoutParams)mColorLbl.getLayoutParams());
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = lp.rightMargin = Draw.dp(10);
        
        mName = new TextView(context);
        mName.setTextSize(18);
        mName.setGravity(Gravity.LEFT);
        leftV.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout captionLayout = new LinearLayout(context);
        captionLayout.setGravity(Gravity.CENTER_VERTICAL);
        captionLayout.setOrientation(LinearLayout.HORIZONTAL);

		imageCaption = new VRImageView(context);
		imageCaption.setOverlayColorStandard(Style.itemCaptionGreenColor());
		imageCaption.setOverlayColorFocused(Style.itemCaptionFocusColor());
		imageCaption.setVisibility(View.GONE);
		
        mCaptionGreen = new TextView(context);
        mCaptionGreen.setTextSize(13);
        mCaptionGreen.setGravity(Gravity.LEFT);
        mCaptionGreen.setMinLines(1);
        // Copies the parent's pressed and focused state so the state-based text color switches
        // together with the row background.
        mCaptionGreen.setDuplicateParentStateEnabled(true);
        mCaptionGreen.setTextColor(MiscUtils.getStateListColors(Style.itemDarkGreenColor(), Style.itemCaptionFocusColor()));
        leftV.addView(mCaptionGreen, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        mCaption = new TextView(context);
        mCaption.setTextSize(13);
        mCaption.setGravity(Gravity.LEFT);
        mCaption.setMinLines(1);
        mCaption.setDuplicateParentStateEnabled(true);
        mCaption.setTextColor(MiscUtils.getStateListColors(Style.itemCaptionGreenColor(), Style.itemCaptionFocusColor()));

		// The icon is added before mCaption, so it sits to the left of the caption text.
		captionLayout.addView(imageCaption, Draw.dp(12), Draw.dp(12));
		lp = ((LinearLayout.LayoutParams) imageCaption.getLayoutParams());
		lp.rightMargin = Draw.dp(5);

        // The order of these addView calls sets the vertical order: name, green caption, the
        // icon-and-caption row, second caption, then the custom view.
        leftV.addView(captionLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        captionLayout.addView(mCaption, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        mCaption2 = new TextView(context);
        mCaption2.setTextSize(13);
        mCaption2.setGravity(Gravity.LEFT);
        mCaption2.setMinLines(1);
        mCaption2.setDuplicateParentStateEnabled(true);
        mCaption2.setTextColor(MiscUtils.getStateListColors(Style.itemCaptionColor(), Style.itemCaptionFocusColor()));
        leftV.addView(mCaption2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp = ((LinearLayout.LayoutParams)mCaption2.getLayoutParams());
        lp.topMargin = Draw.dp(5);
    
		customViewParent = new LinearLayout(context);
		customViewParent.setOrientation(LinearLayout.VERTICAL);

		leftV.addView(customViewParent, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
    }
    
    public void loadInfo(VRSettingsField field) {
    	// A null field is ignored and the previous content stays, so calling reloadLast before any
    	// load does nothing.
    	if (field == null) {
    		return;
    	}
    	
    	mLoadedField = field;
    	
        mName.setText(field.getName(getContext()));
        mCaption.setText(field.getCaption(getContext()));
        mCaption2.setText(field.getCaption2(getContext()));
        
        // Visibility is decided from the TextView's text rather than the returned string; a null
        // caption, such as from an IntOptionsField without a provider, becomes empty text and
        // hides the line.
        String cap = mCaption.getText().toString();
        if (cap != null && cap.length() != 0) {
            mCaption.setVisibility(View.VISIBLE);
        } else {
            mCaption.setVisibility(View.GONE);
        }
        
        cap = mCaptionGreen.getText().toString();
        if (cap != null && cap.length() != 0) {
        	mCaptionGreen.setVisibility(View.VISIBLE);
        } else {
        	mCaptionGreen.setVisibility(View.GONE);
        }
        
        cap = mCaption2.getText().toString();
        if (cap != null && cap.length() != 0) {
            mCaption2.setVisibility(View.VISIBLE);
        } else {
            mCaption2.setVisibility(View.GONE);
        }

    	// Cleared first so an icon from a previously bound field never remains on screen.
    	mImgLeft.setImage(null);
    	int imageRes = field.getImageResource();
		if (imageRes != 0) {
			mImgLeft.setVisibility(View.VISIBLE);
			mImgLeft.setOverlayColorStandard(Style.itemNameColor());
			mImgLeft.setImage(imageRes, mBitmapCache);
		} else {
			mImgLeft.setVisibility(View.GONE);
		}
    	
		imageRes = field.getCaptionImage();
		if (imageRes != 0) {
			imageCaption.setVisibility(View.VISIBLE);
			imageCaption.setImage(imageRes, mBitmapCache);
		} else {
			imageCaption.setVisibility(View.GONE);
		}
		
		// Cleared for the same reason, before the type-specific checks below set it again.
		mImgRight.setImage(null);
    	if (field instanceof BooleanField) {
            BooleanField b = (BooleanField) field;
            imageRes = b.getValue() ? Style.checkedYesImage() : Style.checkedNoImage();
            // Clears the color filter so the yes/no image draws in its own colors.
            mImgRight.clearColorFilter();
            mImgRight.setVisibility(View.VISIBLE);
            mImgRight.setImage(imageRes, mBitmapCache);
            
        } else if (field instanceof SublistField) {
            
        } else if (field instanceof ActionField && ((ActionField)field).getPresentAsSublist()) {
            
        } 
    	
        if (field instanceof CustomBooleanField) {
	        CustomBooleanField b = (CustomBooleanField) field;
	        imageRes = Style.checkedSelectedImage();
	        // INVISIBLE rather than GONE keeps the image's space, so the row does not shift when
	        // the selection changes.
	        mImgRight.setVisibility(b.getValue() ? View.VISIBLE : View.INVISIBLE);
	        mImgRight.setOverlayColorStandard(Style.itemCaptionGreenColor());
	        mImgRight.setOverlayColorFocused(Style.itemCaptionFocusColor());
	        mImgRight.setImage(imageRes, mBitmapCache);
        }
        
    	if (field instanceof ColorField) {
    		int color = ((ColorField)field).getColor();
    		mColorLbl.bg().colorsNormal().set(color, color, 0xAA000000);
    		// Forces a redraw so the newly set swatch colors appear.
    		mColorLbl.invalidate();
    		mColorLbl.setVisibility(View.VISIBLE);
    	} else {
    		mColorLbl.setVisibility(View.GONE);
    	}
    	
    	// Both branches set the font, color and divider, because the same view may earlier have
    	// shown a different kind of field.
    	if (field instanceof TitleField) {
    		mName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
    		mName.setTextColor(Style.titleNameColor());
    		mBgNormal.setBottomLineColor(Style.titleSeparatorColor());
    	} else {
    		mName.setTypeface(Typeface.DEFAULT);
    		mName.setTextColor(Style.itemNameColor());
    		mBgNormal.setBottomLineColor(Style.itemSplitterColor());
    	}
		
    	// Removes the previous field's custom view before adding the new one.
    	customViewParent.removeAllViews();
    	View customView = field.getCustomView();
    	if (customView != null) {
    		customViewParent.addView(customView);
    	}
    	
    }
    
    /**
     * For example, with topRounded true and bottomRounded false, the top corners get Draw.dp(10)
     * and the bottom corners 0, the padding is Draw.dp(30) on top, none below and half of
     * Draw.dp(30) on each side, and the divider stays on.
     */
    public void setPosition(boolean topRounded, boolean bottomRounded) {
    	int corners = Draw.dp(10);
    	int padding = Draw.dp(30);
    	mBgNormal.getCorners().setTopBtm(topRounded?corners:0, bottomRounded?corners:0);
    	mBgFocused.getCorners().setTopBtm(topRounded?corners:0, bottomRounded?corners:0);
    	setPadding(padding/2, topRounded?padding:0, padding/2, bottomRounded?padding:0);
    	// The divider is dropped only on a row with a rounded bottom, which closes its group.
    	boolean dividerEnabled = bottomRounded?false:true;
    	int splitterSize = Draw.dp(1);
		// Only mBgNormal gets a divider width; the focused background has none.
		mBgNormal.setBottomLineWidth(dividerEnabled?splitterSize:0);
    }

    public void reloadLast() {
		// Re-reads every value from the last bound field, for example after a click has changed
		// it.
		loadInfo(mLoadedField);
    }
	
	public void setPadding(int size) {
		FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams)back.getLayoutParams());
		// Despite the name, this sets left and right margins on back, using the size passed
		// through Draw.dp.
		lp.setMargins(Draw.dp(size), 0, Draw.dp(size), 0);
		
	}
}
