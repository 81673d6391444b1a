/*
 * A text preference that also shows its current value in the pref_title_text view of the
 * pref_title layout. onBindView fills that view and keeps a reference to it, and setText refreshes
 * it. Before the first bind the reference is null, so only the stored text changes.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;

public class VREditTextPreferenceWithValue extends EditTextPreference
{
    private TextView mValueText;

    public VREditTextPreferenceWithValue(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.pref_title);
    }

    public VREditTextPreferenceWithValue(Context context)
    {
        super(context);
        setLayoutResource(R.layout.pref_title);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        mValueText = (TextView)view.findViewById(R.id.pref_title_text);
        if (mValueText != null)
        {
            if (getEditText() != null)
            {
                // Copies the edit field's transformation, so a password field, for example, shows
                // its value masked here too.
                mValueText.setTransformationMethod(getEditText().getTransformationMethod());
            }
            mValueText.setText(getText());
        }
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        if (mValueText != null)
        {
            mValueText.setText(getText());
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Restores the persisted string, falling back to defaultValue when none is stored.
        setText(restoreValue ? getPersistedString((String)defaultValue) : (String)defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // A null TypedArray yields an empty default.
        return a != null ? a.getString(index) : "";
    }

}
