package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts up to two letters, in either case, returned upper-cased. The first letter must be N, S,
 * H, O or T, and the second must come from a set that depends on the first. Empty text is
 * accepted; more than two characters are rejected.
 */
public class VROSTileFilter implements InputFilter {
	
	// valid first letters: N S H O T
	// each first letter only allows certain second letters
    
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        
        String str = dest.subSequence(0, dstart).toString();
        str += source.subSequence(start, end).toString();
        str += dest.subSequence(dend, dest.length()).toString();

        boolean valid = false;
        if (str.length()<=2) {
	        if (str.length()>0) {
	            String first = str.substring(0, 1);
	            first = first.toUpperCase();
	            if (first.matches("[NSHOT]")) {
	            	valid = true;
			        if (valid && str.length()>1) {
			        	// check the second letter against those allowed for the first
			        	String second = str.substring(1).toUpperCase();
			        	// second is a single character here, since the text is at most two long.
			        	if (first.equals("N")) {
			        		if (!second.matches("[ABCDFGHJKLMNORSTUWXYZ]"))
			        			valid = false;
			        	} else if (first.equals("S")) {
				        	if (!second.matches("[CDEHJKMNOPRSTUVWXYZ]"))
				        		valid = false;
				        } else if (first.equals("H")) {
				        	if (!second.matches("[PTUWXYZ]"))
				        		valid = false;
				        } else if (first.equals("O")) {
				        	if (!second.matches("[V]"))
				        		valid = false;
				        } else if (first.equals("T")) {
				        	if (!second.matches("[AFGLMQRV]"))
				        		valid = false;
				        }
			        } 
	            }
	        } else
	        	valid = true;
        }

        if (valid)
            return source.subSequence(start, end).toString().toUpperCase();
        else
            return dest.subSequence(dstart, dend);
    }
    
}
