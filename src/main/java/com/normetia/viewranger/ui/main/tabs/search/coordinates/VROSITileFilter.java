/*
 * Limits a field to at most one letter from a fixed set, case-insensitively: the edit is applied
 * to a copy, then the inserted text is returned upper-cased or the edit is cancelled.
 */
package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.text.InputFilter;
import android.text.Spanned;

public class VROSITileFilter implements InputFilter {

	// a single letter, one of BCDFGHJLMNOQRSTVWX
	
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean valid = true;
        
        String str = dest.subSequence(0, dstart).toString();
        str += source.subSequence(start, end).toString();
        str += dest.subSequence(dend, dest.length()).toString();

        // An empty result, as after a deletion, is allowed; two or more characters are refused.
        if (str.length()<=1) {
        	if (str.length()>0) {
        		str = str.substring(0, 1);
        		str = str.toUpperCase();
        		if (!str.matches("[BCDFGHJLMNOQRSTVWX]")) {
        			valid = false;
        		}
        	}
        } else {
        	valid = false;
        }

        if (valid)
            return source.subSequence(start, end).toString().toUpperCase();
        else
            return dest.subSequence(dstart, dend);
    }
    
}
