/*
 * Builds a data-entry form at run time from the launching intent's extras and returns what the
 * user typed. Each index i pairs a label string resource ID, an input type, an optional initial
 * value and an optional required flag. The OK button stays disabled until every required field
 * holds text. On OK, the result intent carries the field strings in their original order. On
 * Cancel, or when labels or types are missing, the activity finishes with RESULT_CANCELED. Resume
 * and pause are reported to VRApplication.
 */
package com.normetia.viewranger.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VRFormActivity extends Activity {
	
	/**
	 * Keys for the request extras; FIELD_VALUES is also the key for the returned string array.
	 */
	public static final String FORM_TITLE = "com.normetia.viewranger.android.FormTitle";
	/**
	 * Int array of string resource IDs, not literal text, since each is passed to setText(int).
	 */
	public static final String FIELD_TITLES = "com.normetia.viewranger.android.FieldTitles";
	public static final String FIELD_TYPES = "com.normetia.viewranger.android.FieldTypes";
	public static final String FIELD_VALUES = "com.normetia.viewranger.android.FieldValues";
	public static final String FIELD_REQUIRED = "com.normetia.viewranger.android.FieldRequired";
	private int mFieldCount = 0;
	private EditText[] mFields = null;
	private boolean[] mFieldRequired = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent requestIntent = getIntent();
		String title = requestIntent.getStringExtra(FORM_TITLE);
		if (title!=null) setTitle(title);
		setContentView(R.layout.activity_form);
		int[] fieldNameIDs = requestIntent.getIntArrayExtra(FIELD_TITLES);
		int[] fieldTypes = requestIntent.getIntArrayExtra(FIELD_TYPES);
		String[] fieldValues = requestIntent.getStringArrayExtra(FIELD_VALUES);
		mFieldRequired = requestIntent.getBooleanArrayExtra(FIELD_REQUIRED);
		// The label array sets the field count, so the types, values and required arrays must be
		// at least this long.
		mFieldCount = (fieldNameIDs!=null?fieldNameIDs.length:0);
		
		//Add fields 
		LinearLayout myFieldLayout = (LinearLayout) findViewById(R.id.fields);
		// Allocated before the null check, so a missing label array leaves an empty array rather
		// than null.
		mFields = new EditText[mFieldCount];
		if (fieldNameIDs!=null && fieldTypes!=null) {
			for (int i=0; i<mFieldCount; i++) {
				LinearLayout fieldLayout = new LinearLayout(this);
				fieldLayout.setOrientation(LinearLayout.VERTICAL);
				final TextView label = new TextView(this);
				label.setText(fieldNameIDs[i]);
				myFieldLayout.addView(label);
				mFields[i] = new EditText(this);
				final EditText field = mFields[i];
				field.setInputType(fieldTypes[i]);
				// The view ID is the field's index; the OK handler uses it to place each value, so
				// the field with ID 2 fills result slot 2.
				field.setId(i);
				// Keeps typed text when the activity is recreated, for example on rotation.
				field.setFreezesText(true);
				if ((fieldValues!=null) && (fieldValues[i]!=null)) field.setText(fieldValues[i]);
				// Only required fields get a watcher, because optional fields cannot change
				// whether the form is complete.
				if (mFieldRequired!=null && mFieldRequired[i]) {
					//Monitor this field
					field.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							// Enable the OK button once the required fields are completed
							Button okButton = (Button) findViewById(R.id.okButton);
							okButton.setEnabled(requiredFieldsCompleted());
						}
					});
				}
				myFieldLayout.addView(field);
				myFieldLayout.addView(fieldLayout);
			}
		} else {
			//No fields specified
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		//Button listeners
		Button okButton = (Button) findViewById(R.id.okButton);
		// Sets the button's starting state from the prefilled values, before any edits.
		okButton.setEnabled(requiredFieldsCompleted());
		okButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				LinearLayout myFieldLayout = (LinearLayout) findViewById(R.id.fields);
				String[] myFields = new String[mFieldCount];
				// Labels share this layout with the fields, so only EditText children are
				// collected.
				for(int i=0; i<myFieldLayout.getChildCount(); i++) {
					View currentChild = myFieldLayout.getChildAt(i);
					if (currentChild instanceof EditText) {
						EditText currentText = (EditText) currentChild;
						myFields[currentText.getId()] = currentText.getText().toString();
					}
				}
				//Set the filled fields as the intent result
				Intent data = new Intent();				
				data.putExtra(FIELD_VALUES, myFields);
				setResult(RESULT_OK, data);
				finish();			
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();				
			}
		});

	}
	
	private boolean requiredFieldsCompleted() {
		boolean fieldsCompleted = true;
		// The scan stops at the first empty required field; with required [true, false] and texts
		// ["", "x"] it returns false after index 0.
		for (int i=0; fieldsCompleted && (i<mFieldCount); i++) {
			String field = mFields[i].getText().toString();
			if (mFieldRequired!=null && mFieldRequired[i] && (field==null || field.length()<=0)) fieldsCompleted = false;
		}
		return fieldsCompleted;
	}
	
    @Override
    protected void onResume(){
        super.onResume();
        VRApplication.activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        VRApplication.activityPaused();
    }
}
