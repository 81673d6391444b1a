/*
 * Checks the age text TimeStampUtils builds by comparing a Date with the current clock. Under a
 * day it gives hours and minutes, a few seconds give "Just now", older dates get a formatted date,
 * and null gives null.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The age line on profile-feed cards ("2 hours 5 minutes ago"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeStampUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String ago(long millis) {
        // The age is measured from the moment the helper runs, so callers add 10 s to stay clear
        // of a minute boundary. For example, (2·60+5)·60 000 + 10 000 = 7 510 000 ms is 2 h 5 min
        // 10 s.
        return TimeStampUtils.getFormattedTimeStamp(ctx, new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void feedCardShowsHoursAndMinutesAgo() {
        assertEquals("2 hours 5 minutes ago", ago((2 * 60 + 5) * 60_000L + 10_000));
    }

    @Test
    public void singularAndPluralFormsFollowTheNumbers() {
        assertEquals("Just now", ago(5_000));
        // 90 s gives "1 minute", so a part minute is dropped rather than rounded up.
        assertEquals("1 minute ago", ago(90_000));
        assertEquals("1 hour 1 minute ago", ago(61 * 60_000L + 10_000));
        // With zero minutes left over, the minutes part is left out altogether.
        assertEquals("3 hours ago", ago(3 * 3_600_000L + 10_000));
    }

    @Test
    public void olderThanADayShowsTheDate() {
        String s = ago(3 * 86_400_000L);
        // The expected date is a day of one or two digits, a three-letter month, a four-digit
        // year, a comma, then hours and minutes with a trailing space.
        assertTrue(s, s.matches("\\d{1,2} [A-Z][a-z]{2} \\d{4}, \\d{2}:\\d{2} "));
        assertNull(TimeStampUtils.getFormattedTimeStamp(ctx, null));
    }
}
