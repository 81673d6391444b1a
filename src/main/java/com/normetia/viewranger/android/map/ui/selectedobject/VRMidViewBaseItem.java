/*
 * Builds the shared layout for a selected-object item: a horizontal line with a single-line title
 * that fills the spare width and a second label aligned to its bottom, then a line holding a
 * button panel that subclasses fill. Text colours follow night mode as read from UserSettings at
 * construction, so a mode change needs a newly built view. loadInfo does nothing here; subclasses
 * override it to fill the title and second label.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRMidViewBaseItem extends LinearLayout {

	private TextView mTitle;
	private DescripAndText mSecondLabel;
	
	protected LinearLayout mBtnsPnl;
	
	public VRMidViewBaseItem(Context context) {
		super(context);
		int textColor=getResources().getColor(R.color.vr_selected_obj_text_color);
		if (UserSettings.getInstance().isNightMode()){
			textColor=getResources().getColor(R.color.vr_night_mode_text);
		}
		int defTextSize=Draw.getDefaultTextSize(context);
		int selObjTextSize=getResources().getInteger(R.integer.vr_selected_obj_text_size);
		mTitle=new TextView(getContext());
		mTitle.setTextColor(textColor);
		// The title is 1.25 times the configured size, e.g. 16 gives 20.
		mTitle.setTextSize(selObjTextSize*1.25f);
		mTitle.setTypeface(Typeface.DEFAULT);
		mTitle.setGravity(Gravity.LEFT);
		mTitle.setSingleLine();
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		
		mSecondLabel=new DescripAndText(getContext());
		
		mBtnsPnl=new LinearLayout(getContext());
		
		setOrientation(VERTICAL);
		setPadding(defTextSize/2, 0, defTextSize/2, 0);
		
		LinearLayout titlesLine=new LinearLayout(context);
		titlesLine.setOrientation(HORIZONTAL);
		addView(titlesLine,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Right padding of twice the default text size keeps the title text apart from the second
		// label.
		mTitle.setPadding(0, 0, defTextSize*2, 0);
		titlesLine.addView(mTitle,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The cast works because a LinearLayout parent creates LinearLayout.LayoutParams; width 0
		// with weight 1 gives the title only the space the second label leaves, so a long name is
		// ellipsized instead of pushing the label out.
		LayoutParams titleLP=(LayoutParams)mTitle.getLayoutParams();
		titleLP.width=0;
		titleLP.weight=1;
		titlesLine.addView(mSecondLabel,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams distanceLP=(LayoutParams)mSecondLabel.getLayoutParams();
		// Bottom gravity lines the second label up with the base of the larger title text.
		distanceLP.gravity=Gravity.BOTTOM;
		distanceLP.rightMargin=defTextSize;
		
		LinearLayout btnsLine=new LinearLayout(context);
		btnsLine.setOrientation(VERTICAL);
		addView(btnsLine,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		btnsLine.addView(mBtnsPnl,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		LayoutParams btnsLP=(LayoutParams)mBtnsPnl.getLayoutParams();
		// An 8 dp gap separates the buttons from the title line, and the panel is centred across
		// the full width.
		btnsLP.topMargin=ScreenUtils.dp(8);
		btnsLP.gravity=Gravity.CENTER_HORIZONTAL;
		
	}

	protected TextView getTitle() {
		return mTitle;
	}

	protected DescripAndText getSecondLabel() {
		return mSecondLabel;
	}

	/**
	 * Subclasses override this; the base item shows nothing until they do.
	 */
	public void loadInfo(VRBaseObject item, int pointNumber) {
		
	}
	
	/**
	 * A description and a value side by side, both scaled by the same multiplier of the configured
	 * text size; only the value follows night mode.
	 */
	public static class DescripAndText extends LinearLayout{
		TextView mDescription;
		TextView mValue;
		
		public DescripAndText(Context context,float descriptionSizeMultiplier) {
			super(context);
			int selObjTextSize=getResources().getInteger(R.integer.vr_selected_obj_text_size);
			mDescription=new TextView(getContext());
			mDescription.setTypeface(Typeface.DEFAULT);
			mDescription.setTextSize(selObjTextSize*descriptionSizeMultiplier);
			mDescription.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
			addView(mDescription,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			LayoutParams descripLP=(LayoutParams)mDescription.getLayoutParams();
			descripLP.gravity=Gravity.CENTER_VERTICAL;
			// The gap after the description is a quarter of the configured size, using integer
			// division, e.g. 16 gives 4.
			descripLP.rightMargin=selObjTextSize/4;
			int valueColor=getResources().getColor(R.color.vr_selected_obj_text_color);
			if (UserSettings.getInstance().isNightMode()){
				valueColor=getResources().getColor(R.color.vr_night_mode_text);
			}
			mValue=new TextView(getContext());
			mValue.setTypeface(Typeface.DEFAULT);
			mValue.setTextSize(selObjTextSize*descriptionSizeMultiplier);
			mValue.setTextColor(valueColor);
			addView(mValue,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			LayoutParams valueLP=(LayoutParams)mValue.getLayoutParams();
			valueLP.gravity=Gravity.CENTER_VERTICAL;
		}
		
		public DescripAndText(Context context) {
			// A multiplier of 1 keeps both texts at the configured size.
			this(context,1);
		}

		public void setDescription(String description){
			mDescription.setText(description);
			// The views wrap their content, so a new text needs a fresh layout pass to resize the
			// row.
			requestLayout();
		}
		
		public void setValue(String value){
			mValue.setText(value);
			requestLayout();
			mValue.invalidate();
		}
	}

}
