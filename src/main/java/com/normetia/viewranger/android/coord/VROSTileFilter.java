package com.normetia.viewranger.android.coord;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter implementation that allows entry of only OS Tile name values.
 */
public class VROSTileFilter implements InputFilter {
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
		// Empty text stays valid so the field can be cleared.
		boolean valid = true;

		// First char can be 1 upper case letter
		// Second char can be 1 upper case letter
		if (resultingTxt.length() > 2) {
			valid = false;
		}
		else if (resultingTxt.length() > 0) {
			// Letters are checked without regard to case. The first must be N, S, H, O or T, and
			// the set of allowed second letters depends on the first.
			String firstChar = resultingTxt.substring(0, 1).toUpperCase();

			// Put some checking limitation as to what the first char may be
			if (firstChar.matches("[NSHOT]")) {
				if (resultingTxt.length() > 1) {
					// The second letter is accepted only if it is in the set listed for the first
					// letter.
					String secondChar = resultingTxt.substring(1).toUpperCase();
					if (firstChar.equals("N")) {
						valid = secondChar.matches("[ABCDFGHJKLMNORSTUWXYZ]");
					}
					else if (firstChar.equals("S")) {
						valid = secondChar.matches("[CDEHJKMNOPRSTUVWXYZ]");
					}
					else if (firstChar.equals("H")) {
						valid = secondChar.matches("[PTUWXYZ]");
					}
					else if (firstChar.equals("O")) {
						valid = secondChar.matches("[V]");
					}
					else if (firstChar.equals("T")) {
						valid = secondChar.matches("[AFGLMQRV]");
					}
				}
				else {
					valid = true;
				}
			}
			else {
				valid = false;
			}
		}

		// Accepted input is uppercased; a rejection returns the replaced text and leaves the field
		// unchanged.
		return (valid ? source.subSequence(start, end).toString().toUpperCase() : dest.subSequence(dstart, dend));
	}
}
