/*
 * Restricts what can be typed into latitude and longitude text fields, as Android input filters: a
 * decimal-degrees filter plus nested filters for degrees with decimal minutes and for degrees,
 * minutes and seconds. Each call builds the text the edit would produce, then cancels the edit by
 * returning the replaced span, accepts it by returning null, or returns rewritten insertion text.
 * The nested filters split the text with findValidValue, which edits the buffer in place (turning
 * a decimal separator into a field mark, padding empty fields with '0', carrying excess digits
 * into the next field) and returns the mark's position. The last fractional field is checked by
 * the inherited filter after its maximum, precision and digit count are set on the same instance.
 */
package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class VRLatLonFilter extends VRMaxValueFilter {
    /**
     * Locale decimal separator, used to spot a second separator and to decide which of '.' and ','
     * counts as foreign.
     */
    char mDecimalChar = 0;
    String mDecimalString = null;
    
    public VRLatLonFilter(double maxLatOrLon) {
        // A double maximum selects the base class's double mode, so whole values above maxLatOrLon
        // or more than 5 fractional digits are refused.
        super(maxLatOrLon, 5);   // up to 5 digits after the decimal separator
        mDecimalChar = new DecimalFormatSymbols().getDecimalSeparator();
        mDecimalString = Character.toString(mDecimalChar);
    }

    
    /**
     * Returning dest.subSequence(dstart, dend) leaves the field unchanged; a bare separator that
     * the base accepts is returned as mDecimalString rather than null, so a typed ',' under a '.'
     * locale is inserted as '.'.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // if , or . text typed in, replace with decimal separator
        if (source.equals(".") || source.equals(",")) {
            // start and end are reused unchanged, which for a one-character source still cover the
            // whole replacement.
            source = mDecimalString;
        }
        // Proposed text is dest with [dstart, dend) replaced by the inserted slice, e.g. dest
        // "45.1", dstart = dend = 4, source "2" gives "45.12".
        StringBuffer proposedStringBuffer = new StringBuffer();
        proposedStringBuffer.append(dest.subSequence(0, dstart));
        proposedStringBuffer.append(source.subSequence(start, end));
        proposedStringBuffer.append(dest.subSequence(dend, dest.length()));
        
        // don't allow degrees, minutes or seconds characters
        // and only one decimal separator
        if (proposedStringBuffer.indexOf(String.valueOf((char)(0x00B0)))>0 ||
            proposedStringBuffer.indexOf("'")>0 ||
            proposedStringBuffer.indexOf("\"")>0 ||
            proposedStringBuffer.indexOf(mDecimalString) != proposedStringBuffer.lastIndexOf(mDecimalString) ||
            (mDecimalChar!=',' && proposedStringBuffer.indexOf(",")>0) ||
            (mDecimalChar!='.' && proposedStringBuffer.indexOf(".")>0)) {
            // indexOf differs from lastIndexOf only when the separator occurs at least twice,
            // since both are -1 when it is absent.
            return dest.subSequence(dstart, dend);
        }
        
        // check against the maximum value
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        
        // Allow .1
        if (result == null && source.equals(mDecimalString))
            return mDecimalString;
        
        // A non-null result is the base filter's rejection or its rewritten insertion, such as a
        // separator moved so the value stays under the maximum.
        return result;
    }


    /**
     * Checks one field of newMessage, the text after lastDelimiter (-1 for the first field) up to
     * nextDelimiter, against maxVal. It returns the delimiter's index, or the text length when
     * there is none, and -1 if the field cannot be brought within range. newMessageStart is the
     * edit's start and origMessageStringBuffer the count of original characters after the edit;
     * these keep rewrites inside the typed text.
     */
    protected int findValidValue(int maxVal, int lastDelimiter, StringBuffer newMessage, int newMessageStart, int origMessageStringBuffer, char nextDelimiter, boolean mustFindDelimiter, boolean decimalDelim) {
        boolean valid = false;
        String nextDelimiterString = Character.toString(nextDelimiter);
        // Searching from lastDelimiter+1 skips the previous field's mark.
        int nextDelimiterPos = newMessage.indexOf(nextDelimiterString, lastDelimiter+1);
        // With decimalDelim false the first decimal separator can stand in for the mark, e.g.
        // "45.3" becomes "45°3" for degrees.
        if (!decimalDelim && nextDelimiterPos<0) {
            // fall back to the decimal separator as the delimiter
            nextDelimiterPos = newMessage.indexOf(Character.toString(mDecimalChar), lastDelimiter+1);
        }
        if (nextDelimiterPos>=0)
            newMessage.setCharAt(nextDelimiterPos, nextDelimiter);
        else {
            // No delimiter: the field runs to the end and the returned position is one past the
            // last character.
            nextDelimiterPos = newMessage.length();
        }
        
        // make sure not too big - e.g. 95 degrees, 62 minutes, 67 seconds
        // need valid Lat/Long parameters passed in to make sure deg doesn't go bigger than 90 or 180
        
        try {
            String field = newMessage.substring(lastDelimiter+1, nextDelimiterPos);
            // An empty field before a mark gets a '0', e.g. "°3" becomes "0°3" and 1 is returned;
            // an empty buffer returns 0 unchanged.
            if (field.length()==0) {
                if (newMessage.length()>0) {
                    newMessage.insert(nextDelimiterPos, ('0'));
                    nextDelimiterPos++;
                }
                return nextDelimiterPos;
            }
            NumberFormat nf = DecimalFormat.getInstance();
            double number = nf.parse(field).doubleValue();
            if (number>maxVal) {
                // maxVal 0 is what callers pass once the previous field has reached its maximum.
                if (maxVal==0) {
                    // special case for trying to enter blank space
                    // if user types in a char in blank space, then move on
                    if (nextDelimiterPos-(lastDelimiter+1)==1 && 
                            nextDelimiterPos-1<newMessage.length()-origMessageStringBuffer) {
                        // A single over-limit character that lies in the typed part becomes '0'
                        // and the mark follows, e.g. for degrees at 90 typing "5" in "90°" yields
                        // "90°0'".
                        newMessage.setCharAt(nextDelimiterPos-1, '0');
                        if (nextDelimiterPos==newMessage.length()) {
                            // always add next delim if at last position
                            newMessage.append(nextDelimiter);
                        }
                        valid = true;
                    }
                } else {
                    // might just need to shift value to next part, if space and/or delimiter available
                    // after this point delimiter is always set
                    if (nextDelimiterPos>newMessageStart && (nextDelimiterPos<newMessage.length()-origMessageStringBuffer || nextDelimiterPos==newMessage.length())) {
                        // Each pass moves the mark one place left, e.g. "95" with maximum 90: '5'
                        // is moved past a new '°', giving "9°5", and 1 is returned.
                        while (!valid && nextDelimiterPos>newMessageStart) {
                            // shift digits right
                            char rightmostChar = newMessage.charAt(nextDelimiterPos-1);
                            if (nextDelimiterPos>=newMessage.length()) {
                                // add next delim if at last position else delim always exists here
                                newMessage.append(nextDelimiter);
                            }
                            // With mustFindDelimiter the rightmost digit is dropped instead of
                            // carried into the next field.
                            if (mustFindDelimiter) {
                                // field sort of has maximum digits, so just delete char
                                newMessage.deleteCharAt(nextDelimiterPos);
                            } else {
                                // set char after to that char
                                newMessage.setCharAt(nextDelimiterPos, rightmostChar);
                            }
                            // set this position to delim
                            newMessage.setCharAt(nextDelimiterPos-1, nextDelimiter);
                            nextDelimiterPos--;
                            // Re-parse the shortened field to test it against maxVal again.
                            field = newMessage.substring(lastDelimiter+1, nextDelimiterPos);
                            number = nf.parse(field).doubleValue();
                            if (number<=maxVal)
                                valid = true;
                        }
                    }
                }
                
            } else {
                valid=true;
                // A zero-limit field that fits gets its closing mark appended when the edit
                // started before it, so typing moves on to the next field.
                if (maxVal==0 && nextDelimiterPos==newMessage.length()) {
                    if (newMessageStart<nextDelimiterPos)
                        newMessage.append(nextDelimiter);
                }
                    
            }
        } catch (NumberFormatException ex) {}
        catch (ParseException ex) {}
        
        if (valid) {
            return nextDelimiterPos;
        } else {
            // Parse failures reach here with valid still false.
            return -1;
        }
    }
    
    
    /**
     * Filters input of the form degrees, '°', decimal minutes, with an optional trailing minutes
     * mark.
     */
    public static class DegreesDecimalMinutesFilter extends VRLatLonFilter {
        
        private int maxDegrees = 90;
        /**
         * Used as 60 while degrees are below the maximum, otherwise replaced by 0.
         */
        private static double maxMinutes = 60;
        
        /**
         * @param degrees maximum degrees, e.g. 180 or 90
         */
        public DegreesDecimalMinutesFilter(int degrees) {
            // The int is widened to call the double constructor; the base limits it sets are
            // overwritten before each minutes check.
            super(degrees);
            maxDegrees = degrees;
        }
        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals(".") || source.equals(",")) {
                source = mDecimalString;
            }
            String origStr = dest.toString();
            StringBuffer newStrBuf = new StringBuffer();
            newStrBuf.append(origStr.substring(0, dstart));
            newStrBuf.append(source.subSequence(start, end));
            newStrBuf.append(origStr.substring(dend));
            // Count of original characters after the edit, used to find where the returned
            // replacement ends.
            int origRightStringBuf = origStr.length()-dend;
            
            // don't allow anything beyond just one instance of degrees and minutes characters,
            // no seconds character and only one decimal separator
            boolean valid = true;
            // One '°', one minutes mark and one separator at most; a seconds mark or foreign
            // separator after the first character is refused.
            if (newStrBuf.indexOf(String.valueOf((char)(0x00B0))) != newStrBuf.lastIndexOf(String.valueOf((char)(0x00B0))) ||
                newStrBuf.indexOf("'") != newStrBuf.lastIndexOf("'") ||
                newStrBuf.indexOf(mDecimalString) != newStrBuf.lastIndexOf(mDecimalString) ||
                newStrBuf.indexOf("\"")>0 ||
                (mDecimalChar!=',' && newStrBuf.indexOf(",")>0) ||
                (mDecimalChar!='.' && newStrBuf.indexOf(".")>0)
                        ) {
                valid = false;
            }
            

            // Starting at 0 makes the first findValidValue call search from index 0.
            int posPrevField = 0;
            
            if (valid) {
                // filter between zero and 90 (lat) or 180 (lon) inclusive of integer part of number
                
                // first find degrees
                
                posPrevField = super.findValidValue(maxDegrees, posPrevField-1, newStrBuf, dstart, origRightStringBuf, '\u00b0', false, false);
                // posPrevField below length-1 means text follows the degree mark; otherwise only
                // degrees are checked.
                valid = posPrevField>-1;
                if (valid && posPrevField < newStrBuf.length()-1) {
                    
                    // now decimal minutes, which must be zero once the maximum degrees is reached
                    super.setUseDoublePrecision(true);
                    double maxMinutesValue;
                    try {
                        // With maximum 90, typing "5" after "90°" sets the limit to 0; the base
                        // filter then returns an empty insertion, so the text stays "90°".
                        maxMinutesValue = Integer.parseInt(newStrBuf.subSequence(0, posPrevField).toString().trim()) < maxDegrees ? maxMinutes : 0;
                    } catch (NumberFormatException nfe) {
                        // Degrees that are not a whole number, as in "5.1°3", reject the edit.
                        return dest.subSequence(dstart, dend);
                    }
                    super.setMaxDoubleValue(maxMinutesValue);
                    // Three fractional digits for minutes.
                    super.setMaxDigits(3);
                    int nextFieldPos = newStrBuf.indexOf("'");
                    if (nextFieldPos<0)
                        nextFieldPos = newStrBuf.length();
                    
                    // A minutes mark must be the last character; anything typed after it is
                    // refused.
                    if (nextFieldPos>=newStrBuf.length()-1) {
                        // filter the part of the inserted text that falls into the minutes field
                        int tempEnd = Math.min(nextFieldPos, dstart+end-start);
                        // tempStart..tempEnd is the part of the insertion lying inside the minutes
                        // field, empty when the insertion ends at or before it.
                        int stringBufStart = posPrevField+1;
                        int tempStart = Math.min(Math.max(dstart, stringBufStart), tempEnd);
                        int destStart;
                        // destStart maps the minutes start back into dest: unchanged when the mark
                        // precedes the edit, dstart when the mark is inside the insertion, else
                        // shifted by the difference between inserted and replaced lengths.
                        if (posPrevField<dstart) {
                            destStart = stringBufStart;
                        } else if (posPrevField>=dstart && posPrevField<end-start+dstart) {
                            destStart = dstart;
                        } else {
                            destStart = posPrevField-(end-start)+(dend-dstart)+1;
                        }
                        Spanned destRest;
                        if (destStart<dest.length()) {
                            destRest = (Spanned)dest.subSequence(destStart, dest.length());
                        } else {
                            destRest = (Spanned)dest.subSequence(0, 0);
                        }
                        // This goes through VRLatLonFilter.filter, which sees only the minutes
                        // text as dest, then the base range and digit checks.
                        CharSequence minutes = super.filter(newStrBuf, tempStart, tempEnd, destRest,
                                Math.max(0, dstart-stringBufStart), dend-Math.min(dstart, stringBufStart));
                        // The base result replaces the typed minutes only when the insertion
                        // reaches past the degree mark; an empty result removes them.
                        if (minutes != null && posPrevField<end-start+dstart) {
                            newStrBuf.replace(tempStart, tempEnd, minutes.toString());
                            nextFieldPos = newStrBuf.indexOf("'");
                            if (nextFieldPos<0)
                                nextFieldPos = newStrBuf.length();
                        }
                        // An empty minutes field is accepted; otherwise the final minutes value
                        // must not exceed the limit.
                        if (stringBufStart>=newStrBuf.length()) {
                            valid = true;
                        } else {
                            try {
                                String field = newStrBuf.subSequence(stringBufStart, nextFieldPos).toString();
                                NumberFormat nf = DecimalFormat.getInstance();
                                double num = nf.parse(field).doubleValue();
                                valid = !(num>maxMinutesValue);
                            } catch (ParseException ex) {valid=false;}
                        }
                        
                    } else {
                        valid = false;
                    }
                }
            }

            // Returns the buffer from dstart up to the original trailing text, so added marks and
            // zeros are inserted too, e.g. "9" plus typed "5" returns "°5", giving "9°5".
            if (valid && (dstart<=newStrBuf.length()-origRightStringBuf))
                return newStrBuf.subSequence(dstart, newStrBuf.length()-origRightStringBuf);
            else
                return dest.subSequence(dstart, dend);
        }
        
    }
    
    
    /**
     * Filters input of the form degrees '°', whole minutes ''', then decimal seconds with an
     * optional seconds mark.
     */
    public static class DegreesMinutesSecondsFilter extends VRLatLonFilter {
        
        private int maxDegrees = 90;
        /**
         * Used while degrees are below the maximum; at the maximum minutes are limited to 0.
         */
        private int maxMinutes = 59;                // minutes show 0-59
        private double maxSeconds = 60;
        
        /**
         * @param degrees maximum degrees, e.g. 180 or 90
         */
        public DegreesMinutesSecondsFilter(int degrees) {
            // As in the decimal-minutes filter, the base limits are replaced before seconds are
            // checked.
            super(degrees);
            maxDegrees = degrees;
        }
        
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals(".") || source.equals(",")) {
                source = mDecimalString;
            }
            String origStr = dest.toString();
            StringBuffer newStrBuf = new StringBuffer();
            newStrBuf.append(origStr.substring(0, dstart));
            newStrBuf.append(source.subSequence(start, end));
            newStrBuf.append(origStr.substring(dend));
            // Original characters after the edit, used to bound the returned slice.
            int origRightStringBuf = origStr.length()-dend;
            
            // don't allow anything beyond just one instance of degrees, minutes and seconds characters
            // and only one decimal separator
            boolean valid = true;
            // Each of '°', ''' and '"' and the separator may appear at most once.
            if (newStrBuf.indexOf(String.valueOf((char)(0x00B0))) != newStrBuf.lastIndexOf(String.valueOf((char)(0x00B0))) ||
                newStrBuf.indexOf("'") != newStrBuf.lastIndexOf("'") ||
                newStrBuf.indexOf("\"") != newStrBuf.lastIndexOf("\"") ||
                newStrBuf.indexOf(mDecimalString) != newStrBuf.lastIndexOf(mDecimalString) ||
                (mDecimalChar!=',' && newStrBuf.indexOf(",")>0) ||
                (mDecimalChar!='.' && newStrBuf.indexOf(".")>0)
                        ) {
                valid = false;
            }
            

            int posPrevField = 0;
            // Degrees that are not a whole number cancel the edit at the end, even when later
            // fields pass.
            boolean degreesValid = true;
            
            if (valid) {
                // filter between zero and 90 (lat) or 180 (lon) inclusive of integer part of number
                
                // first find degrees
                
                posPrevField = super.findValidValue(maxDegrees, posPrevField-1, newStrBuf, dstart, origRightStringBuf, (char)(0x00B0), false, false);
                valid = posPrevField>-1;
                if (valid && posPrevField < newStrBuf.length()-1) {
                    // minutes must be zero once the maximum degrees is reached
                    int degrees=0;
                    try {
                        // Unlike the decimal-minutes filter, the degrees text is not trimmed
                        // before parsing.
                        degrees = Integer.parseInt(newStrBuf.subSequence(0, posPrevField).toString());
                    } catch (NumberFormatException nfe) {
                        degreesValid = false;
                    }

                    // Minutes are checked as whole numbers through findValidValue, with the degree
                    // mark as the previous delimiter.
                    posPrevField = super.findValidValue(degrees<maxDegrees ? maxMinutes : 0, posPrevField, newStrBuf, dstart, origRightStringBuf, '\'', false, false);
                    valid = posPrevField>-1;
                    // Seconds are checked only when text follows the minutes mark.
                    if (valid && posPrevField < newStrBuf.length()-1) {
                        
                        // now seconds
                        super.setUseDoublePrecision(true);
                        super.setMaxDoubleValue(maxSeconds);
                        // Two fractional digits for seconds.
                        super.setMaxDigits(2);
                        int nextFieldPos = newStrBuf.indexOf("\"");
                        if (nextFieldPos<0)
                            nextFieldPos = newStrBuf.length();
                        
                        // A seconds mark must be the last character.
                        if (nextFieldPos>=newStrBuf.length()-1) {
                            // filter the part of the inserted text that falls into the seconds field
                            int tempEnd = Math.min(nextFieldPos, dstart+end-start);
                            int stringBufStart = posPrevField+1;
                            int tempStart = Math.min(Math.max(stringBufStart, dstart), tempEnd);
                            int destStart;
                            // Same mapping of the field start back into dest as for minutes.
                            if (posPrevField<dstart) {
                                destStart = stringBufStart;
                            } else if (posPrevField>=dstart && posPrevField<end-start+dstart) {
                                destStart = dstart;
                            } else {
                                destStart = posPrevField-(end-start)+(dend-dstart)+1;
                            }
                            Spanned destRest;
                            if (destStart<dest.length()) {
                                destRest = (Spanned)dest.subSequence(destStart, dest.length());
                            } else {
                                destRest = (Spanned)dest.subSequence(0, 0);
                            }
                            // Passes only the seconds text as dest to VRLatLonFilter.filter and
                            // the base range check.
                            CharSequence seconds = super.filter(newStrBuf, tempStart, tempEnd, destRest,
                                    Math.max(0, dstart-stringBufStart), dend-Math.min(dstart, stringBufStart));
                            // The base result is applied only when the insertion extends past the
                            // minutes mark.
                            if (seconds != null && posPrevField<end-start+dstart) {
                                newStrBuf.replace(tempStart, tempEnd, seconds.toString());
                                nextFieldPos = newStrBuf.indexOf("\"");
                                if (nextFieldPos<0)
                                    nextFieldPos = newStrBuf.length();
                            }
                            // An empty seconds field is accepted; otherwise seconds may not exceed
                            // 60.
                            if (stringBufStart>=newStrBuf.length()) {
                                valid = true;
                            } else {
                                try {
                                    String field = newStrBuf.subSequence(stringBufStart, nextFieldPos).toString();
                                    NumberFormat nf = DecimalFormat.getInstance();
                                    double num = nf.parse(field).doubleValue();
                                    valid = !(num>maxSeconds);
                                } catch (ParseException ex) {valid=false;}
                            }
                            
                        } else {
                            valid = false;
                        }
                    }
                }
            }

            // Accepted edits return the slice from dstart to the original trailing text, including
            // marks and zeros added by findValidValue.
            if (valid && degreesValid && (dstart<=newStrBuf.length()-origRightStringBuf))
                return newStrBuf.subSequence(dstart, newStrBuf.length()-origRightStringBuf);
            else
                return dest.subSequence(dstart, dend);
        }
        
        
    }
    
}
