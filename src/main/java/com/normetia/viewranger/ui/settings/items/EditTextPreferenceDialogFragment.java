package com.normetia.viewranger.ui.settings.items;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * The text dialog of a UserSettingsEditTextPreference, with the keyboard set to the preference's
 * input type (for example numbers only for a distance).
 */
public class EditTextPreferenceDialogFragment extends androidx.preference.EditTextPreferenceDialogFragment {

    private static final String ARG_INPUT_TYPES = "inputTypes";

    /**
     * @param inputTypes an InputType value; 0 keeps plain text.
     */
    public static EditTextPreferenceDialogFragment newInstance(String key, int inputTypes) {
        final EditTextPreferenceDialogFragment fragment = new EditTextPreferenceDialogFragment();
        final Bundle b = new Bundle(2);
        // The base dialog fragment reads the "key" argument to look up its preference.
        b.putString(ARG_KEY, key);
        b.putInt(ARG_INPUT_TYPES, inputTypes);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        EditText editText = (EditText) view.findViewById(android.R.id.edit);
        int inputTypes = getArguments().getInt(ARG_INPUT_TYPES, 0);
        if (editText != null) {
            editText.setInputType(inputTypes != 0 ? inputTypes : InputType.TYPE_CLASS_TEXT);
            editText.setSelection(editText.getText().length());
        }
    }
}
