/*
 * A padded row holding one checkbox with a caption and a starting state, for use inside a dialog;
 * callers learn of changes only through the listener they pass to setOnCheckedListener.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class DialogCheckboxView extends LinearLayout{
    
    private CheckBox mCheckbox;

    public DialogCheckboxView(Context context, String message, boolean checked) {
        super(context);
		// Ten dp on left, right and bottom, with no top padding.
		int p = Draw.dp(10);
        setPadding(p, 0, p, p);
		mCheckbox = new CheckBox(context);
		// The leading space keeps the caption text off the box.
		mCheckbox.setText(" "+message);
		mCheckbox.setChecked(checked);
		addView(mCheckbox, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
	
    public void setOnCheckedListener(CompoundButton.OnCheckedChangeListener onCheckedListener) {
    	mCheckbox.setOnCheckedChangeListener(onCheckedListener);
	}
}
