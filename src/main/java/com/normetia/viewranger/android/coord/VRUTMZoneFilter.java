/*
 * Accepts an edit to a UTM zone field only if the resulting text is at most two characters and
 * parses as an integer from 1 to 60; an edit that empties the field is allowed. A rejected edit
 * returns the span it would have replaced, so the text stays unchanged; an accepted insertion is
 * upper-cased.
 */
package com.normetia.viewranger.android.coord;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.NumberFormat;
import java.text.ParseException;

public class VRUTMZoneFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
    {
    	// The text as it would read after the edit. For example, dest "6" with "1" typed at the
    	// end gives "61", which is above 60, so it returns the empty span and the "1" is dropped.
    	String resultingTxt = dest.subSequence(0, dstart).toString() 
    	                    + source.subSequence(start, end).toString()
    	                    + dest.subSequence(dend, dest.length()).toString();
    	
    	if (resultingTxt.length() > 2) {
    		return dest.subSequence(dstart, dend);
    	}
    	
    	String trimmedTxt = resultingTxt.substring(0, Math.min(2, resultingTxt.length()));
    	
    	try {
			int trimmedValue = NumberFormat.getIntegerInstance().parse(trimmedTxt).intValue();
			if (trimmedValue > 60 || trimmedValue < 1) {
				return dest.subSequence(dstart, dend);
			}
		}
		catch (ParseException e) {
			if (trimmedTxt.length() == 0) {
				//DELETE
				return null;
			}
			//Unparseable ?
			return dest.subSequence(dstart, dend);
		}

    	return source.subSequence(start, end).toString().toUpperCase();
    }
    
}
