/*
 * Stacks a bold white single-line caption above a 40dp single-line text field with a rounded,
 * bordered background whose border color follows focus. The caption is hidden when its text is
 * empty, and setText maps null to an empty string.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.utils.MiscUtils;

public class VRLabelAndText extends LinearLayout {
	
	TextView label;
	TextView txt;
	public String getText() {
		return txt.getText().toString();
	}
	
	public void setText(String txtVal) {
		if(txtVal==null)
			txt.setText("");
		else
			txt.setText(txtVal);
	}
	
	public TextView getLabel() {
		return label;
	}
	
	public VRLabelAndText(Context c,String lbl)
	{
		super(c);
		setOrientation(VERTICAL);
		
		label=VRLabelAndText.getNewTitleLabel(c, lbl); 
		this.addView(label);
		
        ((LinearLayout.LayoutParams) label.getLayoutParams()).gravity=Gravity.LEFT;
        LinearLayout.LayoutParams p3=(LinearLayout.LayoutParams)label.getLayoutParams();
        p3.bottomMargin=Draw.dp(1);
        p3.leftMargin=Draw.dp(4);
        
        // lbl must be non-null here. An empty caption takes the label out of layout entirely, so
        // the field moves up.
        if(lbl.length()==0)
        	label.setVisibility(GONE);
        
        txt=new TextView(getContext());
	        txt.setTextSize(getResources().getInteger(R.integer.VRLabelTextsize));
	        formatEditText(txt);
	        
	        txt.setSingleLine(true);
	        txt.setGravity(Gravity.CENTER_VERTICAL);

	        txt.setPadding(Draw.dp(10), 0, Draw.dp(10), 0);
	        
	        // Full width at a fixed 40dp height, so the single line of text never grows the field.
	        this.addView(txt,LayoutParams.MATCH_PARENT,Draw.dp(40));
		
	}
	
	private static void formatEditText(TextView et) {
		int roundPx=Draw.dp(5);
		int borderW=Draw.dp(2);
		int backCl=0xFFF6F6F6;
		
		//not pressed and not focused
		VROneStateDrawable dw=new VROneStateDrawable(et);
			dw.getCorners().setAll(roundPx);
			dw.setBorderWidth(borderW);
			dw.getColors().set(backCl);
			dw.getColors().borderColor=0xFF565656;
		
		//focused
		VROneStateDrawable dw2=new VROneStateDrawable(et);
			dw2.getCorners().setAll(roundPx);
			dw2.setBorderWidth(borderW);
			dw2.getColors().set(backCl);
			dw2.getColors().borderColor=0xFF009900;
			
		et.setBackgroundDrawable(MiscUtils.getStateListDrawable(dw,dw2));
		et.setTextColor(0xFF202020);
	}

	public static TextView getNewTitleLabel(Context c,String txt)
	{
		TextView res=new TextView(c);
		res.setText(txt);
		res.setTypeface(Typeface.DEFAULT_BOLD);
		res.setTextColor(0xFFFFFFFF);
		res.setTextSize(14);
		res.setGravity(Gravity.LEFT);
		res.setSingleLine();
		return res;
	}
}
