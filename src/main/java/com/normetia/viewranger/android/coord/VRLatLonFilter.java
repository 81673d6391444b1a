package com.normetia.viewranger.android.coord;

import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * InputFilter for a latitude or longitude typed as a plain decimal number; the nested filters
 * handle degree, minute and second forms. An edit is rejected by returning the replaced text,
 * which leaves the field as it was.
 */
public class VRLatLonFilter extends VRMaxValueFilter {
    public static final char DEGREE_SYMBOL_CHAR = '°';

    public static final int MAX_LATITUDE_DEGREES = 90;
    public static final int MAX_LONGITUDE_DEGREES = 180;

    char mDecimalChar = 0;
    String mDecimalString = null;

    /**
     * The double max selects the base filter's decimal mode, with at most 5 digits after the
     * separator.
     */
    public VRLatLonFilter(double max) {
        super(max, 5);

        // The separator comes from the default locale, the same one DecimalFormat.getInstance()
        // parses with, so the separator put into the text and the parsing agree.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        mDecimalChar = symbols.getDecimalSeparator();
        mDecimalString = Character.toString(mDecimalChar);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence toReturn = null;
        // A lone '.' or ',' is swapped for the locale separator so either key works; longer input
        // keeps its own characters.
        if (source.equals(".") || source.equals(",")) {
            source = mDecimalString;
        }
        // Text as it would read after the edit: dest before dstart, the inserted range, then dest
        // from dend on.
        StringBuffer resultingTxt = new StringBuffer();
        resultingTxt.append(dest.subSequence(0, dstart));
        resultingTxt.append(source.subSequence(start, end));
        resultingTxt.append(dest.subSequence(dend, dest.length()));

        // Past position 0, any degree, minute or second symbol, a second separator, or the other
        // separator character rejects the edit.
        if (resultingTxt.indexOf(String.valueOf(DEGREE_SYMBOL_CHAR)) > 0 || resultingTxt.indexOf("'") > 0
                || resultingTxt.indexOf("\"") > 0
                || resultingTxt.indexOf(mDecimalString) != resultingTxt.lastIndexOf(mDecimalString)
                || (mDecimalChar != ',' && resultingTxt.indexOf(",") > 0)
                || (mDecimalChar != '.' && resultingTxt.indexOf(".") > 0)) {
            // Return nothing to prevent the digit from insertion
            toReturn = dest.subSequence(dstart, dend);
        } else {
            // The base filter checks the max value and decimal count; null from it accepts the
            // edit as typed.
            toReturn = super.filter(source, start, end, dest, dstart, dend);
            // The separator is returned explicitly because null would keep the key actually
            // pressed rather than the locale separator.
            if (toReturn == null && source.equals(mDecimalString)) {
                toReturn = mDecimalString;
            }
        }

        return toReturn;
    }

    /**
     * Finds the given symbol after previousSymbolIndex and adjusts resultingTxt so that the value preceding the symbol
     * does not exceed the max value.
     * 
     * @param maxValue the maximum allowed value
     * @param previousSymbolIndex index of the preceding symbol, or -1
     * @param resultingTxt The input string, edited in place
     * @param lenDStart
     * @param lenDEnd
     * @param symbol Degree or minute symbol
     * @param removeFromEnd If true then we remove the last digit rather than substitute chars
     * @param allowDecimal If false, the decimal separator is taken as the symbol when the symbol is missing
     * @return -1 if failing the check, else the index of the symbol in resultingTxt
     */
    protected int findValidValue(int maxValue, int previousSymbolIndex, StringBuffer resultingTxt, int lenDStart,
            int lenDEnd, char symbol, boolean removeFromEnd, boolean allowDecimal) {

        boolean result = false;
        // Searching after the previous symbol locates each field in turn; -1 searches from the
        // start.
        int symbolIndex = resultingTxt.indexOf(Character.toString(symbol), previousSymbolIndex + 1);
        // With the symbol absent, a separator inside this field stands in for it and is
        // overwritten just below, so "51." in the degree field becomes "51°".
        if (!allowDecimal && symbolIndex < 0) {
            symbolIndex = resultingTxt.indexOf(Character.toString(mDecimalChar), previousSymbolIndex + 1);
        }

        if (symbolIndex >= 0) { // Symbol got entered
            resultingTxt.setCharAt(symbolIndex, symbol);
        } else {
            // With no symbol, the field runs to the end of the text.
            symbolIndex = resultingTxt.length();
        }

        // As we need to edit the string and then leave the filter to deal with setting the buffer,
        // we need to handle cases such as no digits, where a 0 is inserted first.
        try {
            // Parse to see if its a valid double now
            String valueString = resultingTxt.substring(previousSymbolIndex + 1, symbolIndex);
            // An empty field gets a '0' before its symbol, so "°" becomes "0°". On empty text
            // nothing is inserted and 0 is returned.
            if (valueString.length() == 0) {
                if (resultingTxt.length() > 0) {
                    resultingTxt.insert(symbolIndex, '0');
                    symbolIndex++;
                }

                return symbolIndex;
            }

            NumberFormat decimalFormat = DecimalFormat.getInstance();
            double value = decimalFormat.parse(valueString).doubleValue();
            if (value > maxValue) {
                // A zero maximum means the previous field is at its own maximum. A single digit
                // that comes from the edit, not from the untouched tail, becomes '0', and the
                // symbol is appended if missing.
                if (maxValue == 0) {
                    // Maximum reached. Can only accept 0.
                    if ((symbolIndex - (previousSymbolIndex + 1) == 1)
                            && symbolIndex - 1 < (resultingTxt.length() - lenDEnd)) {
                        resultingTxt.setCharAt(symbolIndex - 1, '0');
                        if (symbolIndex == resultingTxt.length()) {
                            resultingTxt.append(symbol);
                        }

                        return symbolIndex;
                    }

                    // Longer fields, or a digit in the untouched tail, cannot be forced to zero.
                    return -1;
                }

                // Trimming only runs when the symbol lies past the edit start and either before
                // the untouched tail or at the very end.
                if (symbolIndex > lenDStart
                        && (symbolIndex < resultingTxt.length() - lenDEnd || symbolIndex == resultingTxt
                                .length())) {
                    // The new value exceeds maximum. Need to remove one number,
                    // by sliding the degree/minute symbol 1 character left (shuffle all leftwards)
                    while (!result && symbolIndex > lenDStart) {
                        // Each pass moves the symbol one place left until the value fits. With max
                        // 90, "95" becomes "9°5", the digit shuffled past the symbol, or "9°" with
                        // removeFromEnd. If the symbol reaches lenDStart first, -1 is returned.
                        char temp = resultingTxt.charAt(symbolIndex - 1);
                        if (symbolIndex >= resultingTxt.length()) {
                            // Append the symbol so the index below stays in range
                            resultingTxt.append(symbol);
                        }
                        if (removeFromEnd) {
                            // Just remove last digit
                            resultingTxt.deleteCharAt(symbolIndex);
                        } else {
                            // Shuffle back
                            resultingTxt.setCharAt(symbolIndex, temp);
                        }
                        resultingTxt.setCharAt(symbolIndex - 1, symbol);
                        symbolIndex--;
                        valueString = resultingTxt.substring(previousSymbolIndex + 1, symbolIndex);
                        double value1 = decimalFormat.parse(valueString).doubleValue();
                        if (value1 <= maxValue) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } else {
                // A zero field that runs to the end gets its symbol at once, so the next field can
                // start.
                if (maxValue == 0 && symbolIndex == resultingTxt.length() && lenDStart < symbolIndex) {
                    // Maximum reached. Can only accept 0. Append the symbol.
                    resultingTxt.append(symbol);
                }
                result = true; // This value is fine
            }
        } catch (NumberFormatException nfe) {
            result = false;
        } catch (ParseException nfe) {
            result = false;
        }

        return (result ? symbolIndex : -1);
    }

    /**
     * Filter for degrees, minutes and seconds written as D°M'S". Degrees are capped by maxDegrees,
     * minutes by 59, and seconds by 60 with at most 2 decimals.
     */
    public static class DegreesMinutesSecondsFilter extends VRLatLonFilter {
        private int maxDegrees = MAX_LATITUDE_DEGREES;
        private int maxMinutes = 59; // Eg 59 minutes
        private double maxSeconds = 60;

        public DegreesMinutesSecondsFilter(int maxDegrees) {
            // The base filter starts in decimal mode with maxDegrees and 5 decimals. The seconds
            // check changes these settings, and they stay changed for later calls on this
            // instance.
            super(maxDegrees);
            this.maxDegrees = maxDegrees;
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest,
                int dstart, int dend) {
            CharSequence source = charSequence;
            if (charSequence.equals(".") || charSequence.equals(",")) {
                source = mDecimalString;
            }

            CharSequence result = null;
            String destTxt = dest.toString();
            // Only text between the untouched prefix, of length lenDStart, and the untouched tail,
            // of length lenDEnd, may be rewritten.
            int lenDStart = dstart;

            StringBuffer resultingTxt = new StringBuffer();
            resultingTxt.append(destTxt.substring(0, dstart));
            resultingTxt.append(source.subSequence(start, end));
            resultingTxt.append(destTxt.substring(dend));

            boolean valid = true;
            int lenDEnd = destTxt.length() - dend;

            // Each symbol and the separator may appear at most once; the other separator character
            // past position 0 rejects.
            if (resultingTxt.indexOf(String.valueOf(DEGREE_SYMBOL_CHAR)) != resultingTxt
                    .lastIndexOf(String.valueOf(DEGREE_SYMBOL_CHAR))
                    || resultingTxt.indexOf("'") != resultingTxt.lastIndexOf("'")
                    || resultingTxt.indexOf("\"") != resultingTxt.lastIndexOf("\"")
                    || resultingTxt.indexOf(mDecimalString) != resultingTxt.lastIndexOf(mDecimalString)
                    || (mDecimalChar != ',' && resultingTxt.indexOf(",") > 0)
                    || (mDecimalChar != '.' && resultingTxt.indexOf(".") > 0)) {
                valid = false;
            }

            boolean degreesValid = true;
            boolean minutesValid = true;
            boolean secondsValid = true;
            int degreeTokenIndex = -1;
            if (valid) {
                // First check to see if the degrees symbol must be appended or deleted
                degreeTokenIndex = findValidValue(maxDegrees, -1, resultingTxt, lenDStart, lenDEnd,
                        DEGREE_SYMBOL_CHAR, false, false);
                if (degreeTokenIndex > -1) {
                    degreesValid = true;
                } else {
                    degreesValid = false;
                }
                // Minutes are only checked when something follows the degree sign.
                if (degreesValid
                        && (degreeTokenIndex < resultingTxt.length() - 1)) {
                    // A valid degree token was found and there were no error,
                    // enforce valid minute range
                    int degrees = 0;
                    try {
                        // Degrees must parse as an integer.
                        degrees = Integer.parseInt(resultingTxt.subSequence(0, degreeTokenIndex)
                                .toString());
                    } catch (NumberFormatException e) {
                        degreesValid = false;
                    }

                    int maxMinutesSeconds;
                    // At exactly maxDegrees only zero minutes are allowed, as in 90°0' for a
                    // latitude.
                    if (degrees < maxDegrees) {
                        maxMinutesSeconds = maxMinutes;
                    } else {
                        maxMinutesSeconds = 0;
                    }

                    // The search starts after the degree sign; a separator in the minute field
                    // becomes the minute sign.
                    int minuteTokenIndex = findValidValue(maxMinutesSeconds, degreeTokenIndex, resultingTxt,
                            lenDStart, lenDEnd, '\'', false, false);
                    if (minuteTokenIndex > -1) {
                        minutesValid = true;
                    } else {
                        minutesValid = false;
                    }
                    if (minutesValid
                            && (minuteTokenIndex < resultingTxt.length() - 1)) {
                        // A valid minute token was inserted and there were no error,
                        // enforce valid decimal seconds range
                        super.setUseDoublePrecision(true);
                        // Seconds put the base filter into decimal mode, with max 60 and at most 2
                        // decimal digits.
                        super.setMaxDoubleValue(maxSeconds);
                        super.setMaxDigits(2);
                        int secondTokenIndex = resultingTxt.indexOf("\"");
                        if (secondTokenIndex < 0) {
                            secondTokenIndex = resultingTxt.length();
                        }

                        // Anything after the seconds sign rejects the edit.
                        if ((secondTokenIndex < resultingTxt.length() - 1)) {
                            secondsValid = false;
                        } else {
                            // A valid second token was inserted and there were no error,
                            // enforce valid seconds
                            // First snip the degrees and minutes part off to leave seconds leaf
                            int resultSecondsEnd = Math.min(
                                    secondTokenIndex,
                                    dstart + end - start);
                            // The inserted range is clipped to the seconds field. It ends no later
                            // than the seconds sign and starts no earlier than just after the
                            // minute sign.
                            int resultSecondsStart = Math.min(Math.max(minuteTokenIndex + 1, dstart),
                                    resultSecondsEnd);

                            // Where the seconds field starts in the old dest text depends on
                            // whether the minute sign lies before, inside or after the replaced
                            // range.
                            int startOfSecondDest;
                            if (minuteTokenIndex < dstart) {
                                // We have the cursor BEFORE the minute symbol
                                startOfSecondDest = minuteTokenIndex + 1;
                            } else if (minuteTokenIndex >= dstart
                                    && minuteTokenIndex < (end - start) + dstart) {
                                // We have the cursor in place of the minute symbol
                                startOfSecondDest = dstart;
                            } else {
                                // We have the cursor WAY after the minute symbol
                                startOfSecondDest = (minuteTokenIndex - (end - start))
                                        + (dend - dstart) + 1;
                            }

                            // We now have the valid start for seconds part.
                            Spanned secondsDest;
                            if (startOfSecondDest < dest.length()) {
                                secondsDest = (Spanned) dest
                                        .subSequence(startOfSecondDest, dest.length());
                            } else {
                                secondsDest = (Spanned) dest.subSequence(0, 0);
                            }

                            // The replaced range relative to the start of secondsDest, clamped at
                            // 0.
                            int destSecondsStart = Math.max(0, dstart - (minuteTokenIndex + 1));
                            int destSecondsEnd = dend - Math.min(dstart, minuteTokenIndex + 1);

                            // The base filter sees only the seconds part, so its max and decimal
                            // rules apply to that field alone.
                            CharSequence secondsResult = super.filter(resultingTxt,
                                    resultSecondsStart, resultSecondsEnd,
                                    secondsDest, destSecondsStart, destSecondsEnd);

                            // A non-null base result, either a rejection or a re-placed separator,
                            // replaces the inserted seconds characters.
                            if (secondsResult != null && minuteTokenIndex < ((end - start) + dstart)) {
                                // Valid seconds part, we must recompute the tokenIndex to comply
                                resultingTxt.replace(resultSecondsStart, resultSecondsEnd, secondsResult.toString());
                                secondTokenIndex = resultingTxt.indexOf("\"");
                                if (secondTokenIndex < 0) {
                                    secondTokenIndex = resultingTxt.length();
                                }
                            }
                            // Final range check over the whole seconds field after any
                            // substitution.
                            if (minuteTokenIndex + 1 < resultingTxt.length()) {
                                // check prevent seconds to exceed max
                                try {
                                    double seconds = DecimalFormat.getInstance()
                                            .parse(resultingTxt
                                                    .subSequence(minuteTokenIndex + 1, secondTokenIndex)
                                                    .toString()).doubleValue();
                                    if (seconds > maxSeconds) {
                                        secondsValid = false;

                                    }
                                } catch (ParseException e) {
                                    secondsValid = false;
                                }
                            }
                        }
                    }
                }
            }

            // Only the span between the untouched prefix and tail is returned, which carries
            // inserted zeros, symbols and shuffles into the field. With dest "9" and "5" typed,
            // the degree max 90 yields "9°5", so "°5" is returned. Any failure returns the
            // replaced text and the field stays unchanged.
            result = (valid && degreesValid && minutesValid && secondsValid
                    && (dstart <= (resultingTxt.length() - lenDEnd)) ? resultingTxt.subSequence(
                    dstart, resultingTxt.length() - lenDEnd)
                    : dest.subSequence(dstart, dend));

            return result;
        }
    }

    /**
     * Filter for degrees and decimal minutes written as D°M.mmm'. Degrees are capped by
     * maxDegrees, and minutes by 60 with at most 3 decimals. A seconds sign past position 0
     * rejects.
     */
    public static class DegreesDecimalMinutesFilter extends VRLatLonFilter {
        private int maxDegrees = MAX_LATITUDE_DEGREES;
        /**
         * Static, so one value is shared by every instance.
         */
        private static double maxMinutes = 60.0;

        public DegreesDecimalMinutesFilter(int maxDegrees) {
            // As in the seconds filter, the minute check changes the base settings, and they stay
            // changed for later calls.
            super(maxDegrees);
            this.maxDegrees = maxDegrees;
        }

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest,
                int dstart, int dend) {
            CharSequence source = charSequence;
            if (charSequence.equals(".") || charSequence.equals(",")) {
                source = mDecimalString;
            }

            CharSequence result = null;
            String destTxt = dest.toString();

            StringBuffer resultingTxt = new StringBuffer();
            resultingTxt.append(destTxt.substring(0, dstart));
            resultingTxt.append(source.subSequence(start, end));
            resultingTxt.append(destTxt.substring(dend));

            boolean valid = true;
            int lenDEnd = destTxt.length() - dend;

            // Each symbol and the separator may appear at most once; a seconds sign or the other
            // separator past position 0 rejects.
            if (resultingTxt.indexOf(String.valueOf(DEGREE_SYMBOL_CHAR)) != resultingTxt
                    .lastIndexOf(String.valueOf(DEGREE_SYMBOL_CHAR))
                    || resultingTxt.indexOf("'") != resultingTxt.lastIndexOf("'")
                    || resultingTxt.indexOf(mDecimalString) != resultingTxt.lastIndexOf(mDecimalString)
                    || (resultingTxt.indexOf("\"") > 0)
                    || (mDecimalChar != ',' && resultingTxt.indexOf(",") > 0)
                    || (mDecimalChar != '.' && resultingTxt.indexOf(".") > 0)) {
                valid = false;
            }

            boolean degreesValid = true;
            boolean minutesValid = true;

            if (valid) {
                // First check to see if the degrees symbol must be appended or deleted
                int degreeTokenIndex = findValidValue(maxDegrees, -1, resultingTxt, dstart, lenDEnd,
                        DEGREE_SYMBOL_CHAR, false, false);
                if (degreeTokenIndex > -1) {
                    degreesValid = true;
                } else {
                    degreesValid = false;
                }
                if (degreesValid
                        && (degreeTokenIndex < resultingTxt.length() - 1)) {
                    // A valid degree token was found and there were no error,
                    // enforce valid decimal minute range
                    super.setUseDoublePrecision(true);
                    int degrees = 0;
                    try {
                        degrees = Integer.parseInt(resultingTxt.subSequence(0, degreeTokenIndex)
                                .toString());
                    } catch (NumberFormatException e) {
                        degreesValid = false;
                    }
                    double maxMinutesSeconds;
                    // At exactly maxDegrees minutes may only be 0.
                    if (degrees < maxDegrees) {
                        maxMinutesSeconds = maxMinutes;
                    } else {
                        maxMinutesSeconds = 0;
                    }

                    // Decimal mode for the minute field, with at most 3 decimal digits.
                    super.setMaxDoubleValue(maxMinutesSeconds);
                    super.setMaxDigits(3);
                    // The minute sign is never inserted here; without one, the minutes run to the
                    // end of the text.
                    int minuteTokenIndex = resultingTxt.indexOf("'");
                    if (minuteTokenIndex < 0) {
                        minuteTokenIndex = resultingTxt.length();
                    }
                    // Anything after the minute sign rejects the edit.
                    if ((minuteTokenIndex < resultingTxt.length() - 1)) {
                        minutesValid = false;
                    } else {
                        // First snip the degrees part off to leave minutes leaf
                        int resultMinutesEnd = Math.min(
                                minuteTokenIndex,
                                dstart + end - start);
                        // The inserted range is clipped to the minute field, between the degree
                        // sign and the minute sign.
                        int resultMinutesStart = Math.min(Math.max(dstart, degreeTokenIndex + 1),
                                resultMinutesEnd);

                        // Where the minute field starts in the old dest text depends on whether
                        // the degree sign lies before, inside or after the replaced range.
                        int startOfMinuteDest;
                        if (degreeTokenIndex < dstart) {
                            // We have the cursor BEFORE the degree symbol
                            startOfMinuteDest = degreeTokenIndex + 1;
                        } else if (degreeTokenIndex >= dstart
                                && degreeTokenIndex < (end - start) + dstart) {
                            // We have the cursor in place of the degree symbol
                            startOfMinuteDest = dstart;
                        } else {
                            // We have the cursor WAY after the degree symbol
                            startOfMinuteDest = (degreeTokenIndex - (end - start))
                                    + (dend - dstart) + 1;
                        }

                        Spanned minuteDest;
                        if (startOfMinuteDest < dest.length()) {
                            minuteDest = (Spanned) dest.subSequence(startOfMinuteDest, dest.length());
                        } else {
                            minuteDest = (Spanned) dest.subSequence(0, 0);
                        }

                        // The replaced range relative to the start of minuteDest, clamped at 0.
                        int destMinutesStart = Math.max(0, dstart - (degreeTokenIndex + 1));
                        int destMinutesEnd = dend - Math.min(dstart, degreeTokenIndex + 1);

                        // The base filter sees only the minute part and applies its max and
                        // decimal rules to it.
                        CharSequence minutesResult = super.filter(resultingTxt,
                                resultMinutesStart, resultMinutesEnd,
                                minuteDest, destMinutesStart, destMinutesEnd);

                        // A non-null base result replaces the inserted minute characters.
                        if (minutesResult != null && degreeTokenIndex < ((end - start) + dstart)) {
                            // Valid minute part, we must recompute the tokenIndex to comply
                            resultingTxt.replace(resultMinutesStart, resultMinutesEnd, minutesResult.toString());
                            minuteTokenIndex = resultingTxt.indexOf("'");
                            if (minuteTokenIndex < 0) {
                                minuteTokenIndex = resultingTxt.length();
                            }
                        }
                        // Final range check over the whole minute field.
                        if (degreeTokenIndex + 1 < resultingTxt.length()) {
                            // check prevent minutes to exceed max
                            try {
                                double minute = DecimalFormat.getInstance()
                                        .parse(resultingTxt
                                                .subSequence(degreeTokenIndex + 1, minuteTokenIndex)
                                                .toString()).doubleValue();
                                if (minute > maxMinutesSeconds) {
                                    minutesValid = false;

                                }
                            } catch (ParseException e) {
                                minutesValid = false;
                            }

                        }
                    }
                }
            }

            // Returns the rewritten middle span, or the replaced text on any failure.
            result = (valid && degreesValid && minutesValid
                    && (dstart <= (resultingTxt.length() - lenDEnd)) ? resultingTxt.subSequence(
                    dstart, resultingTxt.length() - lenDEnd)
                    : dest.subSequence(dstart, dend));

            return result;
        }
    }
}
