/*
 * Puts one filter on an EditText and appends the keys one at a time, so each keystroke meets the
 * filter against the text typed so far. Each test then compares what is left with the expected
 * string. Covers decimal degrees, degree/minute/second and degree/decimal-minute entry, British
 * and Irish grid-square letters, and UTM zones.
 */
package com.normetia.viewranger.ui.main.tabs.search.coordinates;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Coordinate entry: the input filters CoordinateEntryFragment puts on its fields, fed key by key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoordinateInputFiltersTest {

    /**
     * Each append is its own edit, so a refused key leaves the text as it was and the next key is
     * checked against that.
     */
    private static String type(InputFilter filter, String... keys) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{filter});
        for (String key : keys) {
            field.getText().append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void latitudeIsTypedInDecimalDegrees() {
        assertEquals("51.50073", type(new VRLatLonFilter(90.0), "5", "1", ".", "5", "0", "0", "7", "3"));
    }

    @Test
    public void latitudeOverTheMaximumGetsADecimalPointInserted() {
        // "515" would exceed the limit of 90, so the third digit is kept behind an inserted point:
        // "51.5".
        assertEquals("51.5", type(new VRLatLonFilter(90.0), "5", "1", "5"));
    }

    @Test
    public void secondSeparatorAndSixthDecimalAreRefused() {
        // The second "." is refused, and so is the sixth decimal "6", leaving five decimals.
        assertEquals("1.12345", type(new VRLatLonFilter(90.0), "1", ".", "1", ".", "2", "3", "4", "5", "6"));
    }

    @Test
    public void gridSquareLettersAreCheckedAndUpperCased() {
        // Lower-case letters come out upper-cased, and letters the filter does not accept, such as
        // "q" and "x" after "N", are dropped. A lone "a" is refused, so the field stays empty.
        assertEquals("NT", type(new VROSTileFilter(), "n", "q", "t", "x"));
        assertEquals("", type(new VROSTileFilter(), "a"));
        assertEquals("O", type(new VROSITileFilter(), "i", "o", "b"));
    }

    @Test
    public void degreeMinuteAndSecondMarksAreInsertedWhileTyping() {
        // Two degree digits make the next digit start the minutes behind "°". Typed points are
        // taken as the degree and minute marks, so both key sequences give the same text.
        assertEquals("51°30'15", type(new VRLatLonFilter.DegreesMinutesSecondsFilter(90), "5", "1", "3", "0", "1", "5"));
        assertEquals("51°30'15", type(new VRLatLonFilter.DegreesMinutesSecondsFilter(90), "5", "1", ".", "3", "0", ".", "1", "5"));
        // Decimal minutes stop at three places, so the final "7" is dropped.
        assertEquals("51°30.125", type(new VRLatLonFilter.DegreesDecimalMinutesFilter(90), "5", "1", "3", "0", ".", "1", "2", "5", "7"));
    }

    @Test
    public void degreesEditedIntoADecimalTakeNoMinutes() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new VRLatLonFilter.DegreesDecimalMinutesFilter(90)});
        for (String key : new String[]{"5", "4", "."}) {
            field.getText().append(key);
        }
        // Inserting "." at index 1 turns "54°" into "5.4°". After that, the appended "3" is
        // refused, as the test expects.
        field.getText().insert(1, ".");
        field.getText().append("3");
        assertEquals("5.4°", field.getText().toString());
    }

    @Test
    public void eachFieldKeepsItsOwnLimit() {
        // A limit of 180 lets "179" through. The seconds keep two decimals and the third "9" is
        // refused.
        assertEquals("179°59'59.99", type(new VRLatLonFilter.DegreesMinutesSecondsFilter(180), "1", "7", "9", "5", "9", "5", "9", ".", "9", "9", "9"));
        // At exactly 90°, the typed "1" ends as "0'", so no minute can carry the value past the
        // limit.
        assertEquals("90°0'", type(new VRLatLonFilter.DegreesMinutesSecondsFilter(90), "9", "0", "1"));
        // "517" is over 90, so the "7" becomes minutes. "75" minutes would be too many, so a point
        // is inserted: "7.5".
        assertEquals("51°7.5", type(new VRLatLonFilter.DegreesDecimalMinutesFilter(90), "5", "1", "7", "5"));
    }

    @Test
    public void utmZoneStaysBetweenOneAndSixty() {
        // "61" is out of range, so the "1" is dropped. A leading "0" is refused, leaving "30".
        assertEquals("6", type(new VRUTMZoneFilter(), "6", "1"));
        assertEquals("30", type(new VRUTMZoneFilter(), "0", "3", "0"));
    }
}
