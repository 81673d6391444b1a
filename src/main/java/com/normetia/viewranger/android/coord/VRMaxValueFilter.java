/*
 * Checks an edit to a numeric field by building the text as it would read after the edit. It then
 * accepts the edit by returning null, returns a shortened or rewritten insertion, or blocks it by
 * returning the span being replaced. The constructor picks integer or decimal mode, and the
 * setters can change the mode, maximum and digit limit between calls, since every call reads these
 * fields.
 */
package com.normetia.viewranger.android.coord;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * InputFilter implementation for numeric values. The input is filtered if the entered value exceeds a specified maximum,
 * or if it has more than maxDigits digits (after the decimal point when using double precision).
 */
public class VRMaxValueFilter implements InputFilter {
    /**
     * Default-locale decimal separator, read once; the decimal branch finds the decimal point only
     * by this character.
     */
    private static final char DECIMAL_CHAR = new DecimalFormatSymbols().getDecimalSeparator();
    private double mMaxDoubleValue = -1;
    private int mMaxIntValue = -1;
    private boolean mUseDouble = false;
    /**
     * A value of -1 turns a check off: a negative maximum skips the value test, and a negative
     * digit limit in integer mode skips the length test. In decimal mode a negative limit blocks
     * any digit after the decimal point.
     */
    private int mMaxDigits = -1;

    /**
     * maxDecimals limits only the digits after the decimal point, not the whole length.
     */
    public VRMaxValueFilter(double max, int maxDecimals) {
        mMaxDoubleValue = max;
        mUseDouble = true;
        mMaxDigits = maxDecimals;
    }

    public VRMaxValueFilter(int max, int maxDigits) {
        mMaxIntValue = max;
        mUseDouble = false;
        mMaxDigits = maxDigits;
    }

    public boolean isDoublePrecision() {
        return mUseDouble;
    }

    public void setUseDoublePrecision(boolean useDouble) {
        mUseDouble = useDouble;
    }

    public int getMaxIntValue() {
        return mMaxIntValue;
    }

    public void setMaxIntValue(int value) {
        mMaxIntValue = value;
    }

    public double getMaxDoubleValue() {
        return mMaxDoubleValue;
    }

    public void setMaxDoubleValue(double value) {
        mMaxDoubleValue = value;
    }

    public int getMaxDigits() {
        return mMaxDigits;
    }

    public void setMaxDigits(int maxDigits) {
        mMaxDigits = maxDigits;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = null;
        String destTxt = dest.toString();
        // Full text after the edit, e.g. dest "12" with dstart=dend=2 and source "3" gives "123".
        String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end)
                + destTxt.substring(dend);
        boolean valid = false;

        try {
            if (mUseDouble) {
                // An edit is blocked when a decimal point after position 0 is followed by more
                // than mMaxDigits characters, e.g. limit 2 and "1.234".
                int decimalIndex = resultingTxt.indexOf(DECIMAL_CHAR);

                // Prevent more than maxDigits digits to be entered after the decimal point
                if (!(decimalIndex > 0 && decimalIndex + 1 < resultingTxt.length() && (mMaxDigits < 0 || resultingTxt
                        .substring(decimalIndex + 1).length() > mMaxDigits))) {
                    NumberFormat decimalFormat = DecimalFormat.getInstance();
                    double value = decimalFormat.parse(resultingTxt).doubleValue();
                    if ((mMaxDoubleValue < 0) || value <= mMaxDoubleValue) {
                        // A leading separator typed at the start comes back as "0" plus the typed
                        // text, so "." shows as "0.".
                        if (resultingTxt.startsWith(Character.toString(DECIMAL_CHAR)) && dstart <= 0) {
                            return "0" + source.subSequence(start, end);
                        } else {
                            valid = true;
                        }
                    } else {
                        // Try to place the decimal point so that the value fits
                        if ((decimalIndex >= dstart && decimalIndex < dstart + end - start)
                                || (decimalIndex == -1 && dest.length() - dend == 0)) {
                            // This path runs only when the insertion covers the decimal point's
                            // position, or when there is no decimal point and text is added at the
                            // end. Separators are stripped from the insertion, and one separator
                            // is tried from the rightmost slot leftward. Example: max 90, dest
                            // "9", typed "5": "95." fails and ".5" gives 9.5, so ".5" is returned.
                            // If no slot fits, the edit is blocked.
                            String copyOfSource = source.subSequence(start, end).toString();
                            copyOfSource = copyOfSource.replace(Character.toString(DECIMAL_CHAR), "");
                            for (int i = copyOfSource.length(); i >= 0; i--) {
                                String s = copyOfSource.substring(0, i) + Character.toString(DECIMAL_CHAR) +
                                        (i < copyOfSource.length() ? copyOfSource.substring(i, copyOfSource.length()) : "");
                                result = s;
                                resultingTxt = destTxt.substring(0, dstart) + s + destTxt.substring(dend);
                                double value2 = decimalFormat.parse(resultingTxt).doubleValue();
                                if (value2 <= mMaxDoubleValue) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            } else {
                // Prevent more digits to be entered than maxDigits
                if (!(mMaxDigits >= 0 && resultingTxt.length() > mMaxDigits)) {
                    // Throws on empty or non-digit text; the catch below then accepts only empty
                    // text.
                    int value = Integer.parseInt(resultingTxt);

                    // Prevent digits to be entered when max value is reached
                    if (mMaxIntValue < 0 || value <= mMaxIntValue) {
                        valid = true;
                    } else {
                        // Trims the insertion from the right and returns the longest prefix that
                        // fits. Example: max 59, dest "5", typed "67": "567" fails, so "6" is
                        // returned, giving "56".
                        for (int i = end; i >= start; i--) {
                            String s = source.subSequence(start, i).toString();
                            result = s;
                            resultingTxt = destTxt.substring(0, dstart) + s + destTxt.substring(dend);
                            value = Integer.parseInt(resultingTxt);
                            if (value <= mMaxIntValue) {
                                return result;
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // Block unless the text is empty
            valid = resultingTxt.length() <= 0;
        } catch (ParseException nfe) {
            // Block unless the text is empty
            valid = resultingTxt.length() <= 0;
        }

        // For Android input filters, null keeps the insertion as typed, and returning the replaced
        // span undoes the edit.
        result = valid ? null : dest.subSequence(dstart, dend);

        return result;
    }
}
