package com.normetia.viewranger.android.coord;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter implementation that allows entry of only a single OS tile letter.
 */
public class VROSITileFilter implements InputFilter {
    /*
     * (non-Javadoc)
     * 
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence source = charSequence;
        String resultingTxt = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length()).toString();
        boolean valid = true;

        // Only 1 upper case letter is allowed
        if (resultingTxt.length() > 1) {
            valid = false;
        } else if (resultingTxt.length() > 0) {
            // Case is ignored, and only the listed letters pass. Empty text is accepted, so the
            // field can be cleared.
            String firstChar = resultingTxt.substring(0, 1).toUpperCase();

            // Put some checking limitation as to what the first char may be
            valid = firstChar.matches("[BCDFGHJLMNOQRSTVWX]");
        }

        // Accepted input is uppercased; a rejection returns the replaced text and leaves the field
        // unchanged.
        return (valid ? source.subSequence(start, end).toString().toUpperCase() : dest.subSequence(dstart, dend));
    }
}
