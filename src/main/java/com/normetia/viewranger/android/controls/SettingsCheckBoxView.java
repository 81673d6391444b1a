/*
 * A settings row where tapping anywhere on the row toggles its checkbox, and that toggle fires
 * whatever checked-change listener the caller has set.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import com.normetia.viewranger.android.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingsCheckBoxView extends SettingsView {
	protected CheckBox mCheckBox;

	/**
	 * The base constructor calls the overridden init, so mCheckBox is assigned during super(); it
	 * has no field initializer, so that value is kept afterwards.
	 */
	public SettingsCheckBoxView(Context context){
		super(context);
	}
	
	@Override
	protected void init() {
		// checkbox settings row layout
		init(R.layout.settings_checkbox_view);
		mCheckBox = (CheckBox)mView.findViewById(R.id.checkbox);
		// With the checkbox not clickable, taps reach the row's click listener instead, so every
		// toggle goes through one path.
		mCheckBox.setClickable(false);
		
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckBox.toggle();
			}
		};
		setOnClickListener(onClickListener);
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
		mCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	public void setChecked(boolean checked){
		mCheckBox.setChecked(checked);
	}
	
}
