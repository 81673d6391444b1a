package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Input filter capping a typed number. In double mode, mMaxDigits limits the digits after the
 * decimal separator; in int mode it limits the total length. A negative maximum value means no
 * cap.
 */
public class VRMaxValueFilter implements InputFilter {

    private double mMaxDoubleValue = -1;
    private int mMaxIntValue = -1;
    private boolean mUseDouble = false;
    /**
     * Default locale separator, read once when the class loads.
     */
    private static final char DECIMAL_CHAR = new DecimalFormatSymbols().getDecimalSeparator();
    private int mMaxDigits = -1;
    
    /**
     * Use double
     * @param maxVal maximum value
     * @param maxDigits maximum digits after the decimal separator
     */
    public VRMaxValueFilter(double maxVal, int maxDigits) {
        mMaxDoubleValue = maxVal;
        mUseDouble = true;
        mMaxDigits = maxDigits;
    }

    /**
     * Use int
     * @param maxVal maximum value
     * @param maxDigits maximum number of digits
     */
    public VRMaxValueFilter(int maxVal, int maxDigits) {
        mMaxIntValue = maxVal;
        mUseDouble = false;
        mMaxDigits = maxDigits;
    }
    
    /**
     * Use double or int
     * @param useDouble false to use int
     */
    public void setUseDoublePrecision(boolean useDouble) {
        mUseDouble = useDouble;
    }
    
    public void setMaxDoubleValue(double maxVal) {
        mMaxDoubleValue = maxVal;
    }
    
    public void setMaxDigits(int maxDigits) {
        mMaxDigits = maxDigits;
    }
    
    
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean valid = true;
        String str = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
        try {
            if (mUseDouble) {
                int posDec = str.indexOf(DECIMAL_CHAR);
                // Digits are counted only when the separator is not the first character and
                // something follows it. A negative mMaxDigits here rejects any digit after the
                // separator.
                if (posDec>0 && posDec+1<str.length()) {
                    if (mMaxDigits<0 || str.substring(posDec+1).length()>mMaxDigits)
                        return dest.subSequence(dstart, dend);
                }
                NumberFormat nf = DecimalFormat.getInstance();
                // Parses the leading number only; any text after it is ignored.
                double number = nf.parse(str).doubleValue();
                if (mMaxDoubleValue>=0 && number>mMaxDoubleValue) {
                    valid=false;
                    // A rescue is tried only when the typed text covers the separator position, or
                    // when there is no separator and the edit is at the end. The typed text,
                    // stripped of separators, gets a separator at each position from the right
                    // until the value fits. Example with max 60: old "6", typing "5" tries "65."
                    // then "6.5", and returns ".5".
                    if ((posDec>=dstart && posDec<dstart+end-start) || 
                            (posDec==-1 && dest.length()-dend==0)) {
                        // try and insert decimal point at max position of rhs
                        // if pos is before a decimal
                        String strToCopy = source.subSequence(start, end).toString().replace(Character.toString(DECIMAL_CHAR), "");
                        for (int pos2=strToCopy.length(); pos2>=0; pos2--) {
                            String strRhs = strToCopy.substring(0, pos2) + Character.toString(DECIMAL_CHAR) + (pos2<strToCopy.length() ? strToCopy.substring(pos2, strToCopy.length()) : "");
                            str =  dest.toString().substring(0, dstart) + strRhs + dest.toString().substring(dend);
                            number = nf.parse(str).doubleValue();
                            if (number<=mMaxDoubleValue) {
                                return strRhs;
                            }
                        }
                    }
                } else if (str.startsWith(Character.toString(DECIMAL_CHAR)) && dstart<=0) {
                    // allow a leading decimal to be entered, by adding a zero before
                    str = "0"+source.subSequence(start, end);
                    // A leading separator gets a zero in front, so ".5" typed at the start becomes
                    // "0.5".
                    return str;
                }
            } else {
                // allow as many digits as stated
                if (mMaxDigits>=0 && str.length()>mMaxDigits)
                    return dest.subSequence(dstart, dend);

                // Empty text throws here and still counts as valid, so the field can be cleared.
                int number = Integer.parseInt(str);
                if (mMaxIntValue>=0 && number>mMaxIntValue) {
                    valid = false;
                    // try and find one below the max
                    // if user typed in a lot, then don't alter what they typed, just cut down the length
                    for (int pos2=end; pos2>=start; pos2--) {
                        // Shortens the typed text from its end until the value fits. With max 59,
                        // pasting "75" into an empty field keeps "7".
                        String substr = source.subSequence(start, pos2).toString();
                        str =  dest.toString().substring(0, dstart) + substr + dest.toString().substring(dend);
                        number = Integer.parseInt(str);
                        if (number<=mMaxIntValue) {
                            return substr;
                        }
                            
                    }
                }
            }
        } catch (NumberFormatException en) {
            // Unparseable text that is not empty is rejected.
            if (str.length()>0) {
                valid = false;
            }
        } catch (ParseException ex) {
            if (str.length()>0) {
                valid = false;
            }
        }
        if (!valid)
            return dest.subSequence(dstart, dend);
        else
            return null;
    }
    
}
