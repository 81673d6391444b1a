/*
 * A list preference that shows the label of the selected entry, taken from getEntry, in the
 * pref_title_text view of the pref_title layout. onBindView keeps a reference to that view, and
 * both value setters refresh it. Before the first bind the reference is null, so only the value
 * changes.
 */
package com.normetia.viewranger.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;

public class VRListPreferenceWithValue extends ListPreference
{
    private TextView mValueText;

    public VRListPreferenceWithValue(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setLayoutResource(R.layout.pref_title);
    }

    public VRListPreferenceWithValue(Context context)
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
            // getEntry gives the entry label matching the current value, or null when the value is
            // not one of the entry values.
            mValueText.setText(getEntry());
        }
    }

    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        if (mValueText != null)
        {
        mValueText.setText(getEntry());
        }
    }

    @Override
    public void setValueIndex(int index)
    {
        super.setValueIndex(index);
        if (mValueText != null)
        {
            mValueText.setText(getEntry());
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        String value = null;
        if (restoreValue)
        {
        	try{
                // getPersistedString returns the default when nothing is persisted; the null check
                // also covers a null default.
                value = getPersistedString((String)defaultValue);
                if  (value == null)
                	value = (String)defaultValue;
        	}catch (ClassCastException  e){
        		// the value may have been persisted as an int
        		if (defaultValue != null) {
        			// The stored int is written out in base 2, so 5 becomes "101", and that string
        			// becomes the value. If defaultValue is null, value stays null.
        			int intValue = getPersistedInt((Integer)defaultValue);
                    value = Integer.toBinaryString(intValue);
        		}
        	}
        }
        else
        {
            value = (String)defaultValue;
        }
        
        // Goes through the overridden setValue, so the shown label updates too.
        setValue(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default is passed on as a String, or null.
        return a.getString(index);
    }

}
