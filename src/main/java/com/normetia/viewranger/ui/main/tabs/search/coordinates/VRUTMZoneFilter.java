/*
 * Limits a field to a whole number from 1 to 60 of at most two characters, judging the text that
 * would result from the edit and either accepting the inserted text or cancelling the edit.
 */
package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.NumberFormat;
import java.text.ParseException;

public class VRUTMZoneFilter implements InputFilter {

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        
        boolean valid = false;
        
        String str = dest.subSequence(0, dstart).toString();
        str += source.subSequence(start, end).toString();
        str += dest.subSequence(dend, dest.length()).toString();

        if (str.length()<=2) {
        	// filter between 1 and 60 inclusive
			int numfigs = Math.min(2, str.length());
			str = str.substring(0, numfigs);
			try {
				int number = NumberFormat.getIntegerInstance().parse(str).intValue();
                // E.g. "6" followed by typing "1" gives 61 and is refused; "0" is refused too.
                if (number<=60 && number>0) {
                	valid = true;
                }
			} catch (ParseException ex) {
				// An empty result, as after deleting the only digit, fails to parse and is
				// accepted by returning null.
				if (str.length()==0)
					return null;
			}
        }
        
        if (valid)
            return source.subSequence(start, end).toString().toUpperCase();
        else
            return dest.subSequence(dstart, dend);
    }
    
}
