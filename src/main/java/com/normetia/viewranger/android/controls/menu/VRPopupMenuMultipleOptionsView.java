/*
 * Shows a row of options as equal-width text cells that act as a single choice. setOptions
 * rebuilds the row from a list of OneOption objects, and only the first and last cells get rounded
 * outer corners. A click on an unselected cell marks it selected, repaints it, tells the
 * OptionSelectedListener, then clears and repaints every other cell. A click on the cell that is
 * already selected does nothing.
 */
package com.normetia.viewranger.android.controls.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.utils.VRUtils;

import java.util.List;

public class VRPopupMenuMultipleOptionsView extends LinearLayout implements View.OnClickListener {

	OptionSelectedListener mListener = null;
	
	public VRPopupMenuMultipleOptionsView(Context _context, OptionSelectedListener listener) {
		super(_context);
		this.mListener = listener;
	}
	
	public void setOptions(List<OneOption> options) {
		// Existing cells are removed first, so repeated calls replace the row instead of appending
		// to it.
		this.removeAllViews();
		
		for (int i=0; i < options.size(); i++) {
			OneOption o = options.get(i);
			// With a single option both flags are true. setCornersForDrawable tests first before
			// last, so that lone cell gets LeftOnly corners.
			OptionView view = new OptionView(this.getContext(), o, i==0, i==(options.size()-1));
			// width is shared out by the weight
			this.addView(view, 1, LayoutParams.WRAP_CONTENT);
			((LayoutParams) view.getLayoutParams()).weight = 1;
			((LayoutParams) view.getLayoutParams()).rightMargin = dip(1);
			view.setOnClickListener(this);
			// Colours follow the option's current mIsSelected, so options passed in already
			// selected start out highlighted.
			view.refreshColors();
		}
	}
	
	int dip(float dipPixels) {
		return Draw.dpToPixel(this.getResources(), dipPixels);
	}
	
	public static interface OptionSelectedListener {
		public void optionWasSelected(OneOption option);
	}
	
	public static class OneOption {
		String mText = null;
		boolean mHighlightSelected = false;  
		/**
		 * Set through setSelected, including from onClick. refreshColors reads it to choose the
		 * drawables.
		 */
		boolean mIsSelected = false;
		
		public OneOption(String _text, boolean _highlightSelected) {
			mText = _text;
			mHighlightSelected = _highlightSelected;
		}
		
		public void setSelected(boolean isSelected) {
			this.mIsSelected = isSelected;
		}
		
	}
	
	private class OptionView extends TextView {

		private OneOption mOption = null;  			
		private boolean mIsFirst = false; 
		private boolean mIsLast = false;

		public OptionView(Context _context, OneOption option, boolean isFirst, boolean isLast) {
			super(_context);
			
			mIsFirst = isFirst;
			mIsLast = isLast;
			mOption = option;			
			
			this.setText(option.mText);
			this.setSingleLine();
			this.setTextSize(11);
			this.setGravity(Gravity.CENTER);
			this.setPadding(dip(5), dip(12), dip(5), dip(12));
			this.setEllipsize(TextUtils.TruncateAt.END);
		}

		void refreshColors() {
			if (mOption!=null) {
				int borderWidth = dip(1);
				
				// A selected cell gets one fixed drawable and one text colour, with no focused
				// state.
				if (mOption.mIsSelected) {
					VROneStateDrawable std = new VROneStateDrawable(); std.setView(this); std.setBorderWidth(borderWidth);
					this.setCornersForDrawable(std);
					std.getColors().set(VRStyle.multipleOptionsSelectedTop(), VRStyle.multipleOptionsSelectedBottom(), VRStyle.multipleOptionsSelectedBorer());														
					
					this.setTextColor(VRStyle.getMenuBtnTextFocused());
					this.setBackgroundDrawable(std);
				}
				else {
					// An unselected cell gets a state list built from a normal and a focused
					// drawable, plus state-list text colours, so it can show focus. Its normal
					// border reuses the gradient's bottom colour.
					VROneStateDrawable std = new VROneStateDrawable(); std.setView(this);
					this.setCornersForDrawable(std);
					std.setBorderWidth(borderWidth);
					std.getColors().set(VRStyle.multipleOptionsNotSelectedTop(), VRStyle.multipleOptionsNotSelectedBottom(), VRStyle.multipleOptionsNotSelectedBottom());
					
					VROneStateDrawable focused = new VROneStateDrawable(); focused.setView(this);
					this.setCornersForDrawable(focused);
					focused.setBorderWidth(borderWidth);
					focused.getColors().set(VRStyle.getMenuBtnBackFocusedTop(), VRStyle.getMenuBtnBackFocusedBtm(), VRStyle.getMenuBtnBackFocusedBorder());
										
					this.setBackgroundDrawable(VRUtils.getStateListDrawable(std, focused));
															
					this.setTextColor(VRUtils.getStateListColors(VRStyle.multipleOptionsNotSelectedText(), VRStyle.getMenuBtnTextFocused()));
				}
			}							
		}
		
		private void setCornersForDrawable(VROneStateDrawable d) {
			if (mIsFirst) 
            	d.setCornersAutoset(VROneStateDrawable.CornersAutoSet.LeftOnly);
            else if (mIsLast)
            	d.setCornersAutoset(VROneStateDrawable.CornersAutoSet.RightOnly);
            else {
            	// Middle cells turn off automatic corners and set every radius to 0, so only the
            	// row's outer ends are rounded.
            	d.setCornersAutoset(VROneStateDrawable.CornersAutoSet.Nope);
            	d.getCorners().setAll(0);
            }
		}
	}


	@Override
	public void onClick(View v) {
		if (v instanceof OptionView) {			
			OptionView view = (OptionView) v;
			// Ignoring clicks on the selected cell stops the listener from firing again for the
			// same choice.
			if (!view.mOption.mIsSelected) {
				view.mOption.setSelected(true);
				view.refreshColors();
				// The listener runs before the other cells are cleared, so during the call they
				// may still report mIsSelected as true.
				mListener.optionWasSelected(view.mOption);
				
				int count = this.getChildCount();
				for (int i=0;i<count;i++) {
					View child = this.getChildAt(i);
					// This skips only the clicked cell; every other option is cleared, whatever
					// its earlier state.
					if (child!=v && child instanceof OptionView) {
						OptionView oChild = (OptionView) child;
						oChild.mOption.setSelected(false);
						oChild.refreshColors();
					}
				}
			}
		}
		
	}
}
