/*
 * Wraps an EditText in a LinearLayout that paints its own VRBackground behind its children and
 * derives its padding from the text size. Static helpers show and hide the soft keyboard for any
 * view. Text, color and size calls forward to the inner EditText, with exceptions swallowed.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class VREditText extends LinearLayout {
	private VRBackground background;
	private EditText txt;
	
	public EditText getTxt() {
		return txt;
	}
	
	public void setCorners(VRCorners cor) {
		background.setCorners(cor);
	}
	
	/**
	 * For a size of 40 this gives 2 pixels top and bottom, or 5 with bigger padding (40 * 0.13 =
	 * 5.2, truncated).
	 */
	public static int getPaddingTB_ForTextSize(int txtSize,boolean biggerPadd) {
		if(biggerPadd)
			return (int)(txtSize*0.13);
		else
			return (int)(txtSize*0.05);
	}
	public static int getPaddingLRForTextSize(int txtSize) {
		return (int)(txtSize*0.65);
	}
	public void setTextSize(int dp) {
		setTextSize(dp, false);
	}
	
	/**
	 * The value named dp is applied as a raw pixel size to both text and padding; for 40 the left
	 * and right padding is 26.
	 */
	public void setTextSize(int dp,boolean changedPadding) {
		try {
			int paddTB=getPaddingTB_ForTextSize(dp, changedPadding);
			int paddLR=getPaddingLRForTextSize(dp);
			setPadding(paddLR,paddTB,paddLR,paddTB);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp);
		} catch(Exception e) {}
	}
	
	public String getText() {
		return txt.getText().toString();
	}
	
	public void setText(String txt) {
		this.txt.setText(txt);
	}

	/**
	 * The background is painted first, so the children render over it.
	 */
	protected void onDraw (Canvas canvas) {
		background.draw(canvas);
		super.onDraw(canvas);
	}
	public void setTextColor(int cl) {
		try {
			txt.setTextColor(cl);
		} catch(Exception e) {}
	}
	
	public void setHintTextColor(int cl) {
		try {
			txt.setHintTextColor(cl);
		} catch(Exception e) {}
	}
	
	public static void hideKeyboard(View v) {
		try {
			InputMethodManager mgr=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
		} catch(Exception e) {}
	}
	
	public static void showKeyboard(View v) {
		try {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, 0);
		} catch(Exception e) {}
	}
	
	protected VREditText() {
		super(null);
	}
}
