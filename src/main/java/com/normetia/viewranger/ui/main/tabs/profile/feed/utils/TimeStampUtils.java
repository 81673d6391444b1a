/*
 * Turns a past Date into a relative label built from string resources, such as "just now",
 * minutes, or hours plus minutes, when it is under a day old. Anything a day old or more is shown
 * as an absolute date and time instead.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.utils;

import android.content.Context;

import com.normetia.viewranger.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to convert a timestamp to a user friendly format
 */
public class TimeStampUtils
{
    /**
     * Unit lengths in milliseconds, looked up by key for every range check below; the
     * LinkedHashMap keeps the units in insertion order, largest first.
     */
    public static final Map<String, Long> times = new LinkedHashMap<>();

    static
    {
        times.put("day", TimeUnit.DAYS.toMillis(1));
        times.put("hour", TimeUnit.HOURS.toMillis(1));
        times.put("minute", TimeUnit.MINUTES.toMillis(1));
        times.put("second", TimeUnit.SECONDS.toMillis(1));
    }

    public static String getFormattedTimeStamp(Context context, Date oldTime)
    {
        if (oldTime == null)
        {
            return null;
        }

        long oldTimeLong = oldTime.getTime();
        long curTimeLong = System.currentTimeMillis();
        // A date in the future gives a negative difference, which falls into the under-a-minute
        // branch and reads as just now.
        long timeDiffLong = curTimeLong - oldTimeLong;
        String timeStamp = null;

        if (timeDiffLong < times.get("minute"))
        {
            timeStamp = context.getString(R.string.time_just_now_ago);
        }
        else if (timeDiffLong >= times.get("minute") && timeDiffLong < times.get("hour"))
        {
            // Integer division floors the value, so 150000 ms (2.5 minutes) gives 2 and picks the
            // plural minutes string.
            long minutes = timeDiffLong / times.get("minute");
            timeStamp = minutes > 1 ? context.getString(R.string.time_minutes_ago).replace("%d" , String.valueOf(minutes)) : context.getString(R.string.time_minute_ago).replace("%d" , String.valueOf(minutes));
        }
        else if (timeDiffLong >= times.get("hour") && timeDiffLong < times.get("day"))
        {
            // The whole hours are split off and the remainder converted to whole minutes, so
            // 5460000 ms becomes 1 hour and a leftover of 1860000 ms, which is 31 minutes.
            long hours = timeDiffLong / times.get("hour");
            long leftOverTimeDiff = timeDiffLong - (times.get("hour") * hours);
            long minutes = leftOverTimeDiff / times.get("minute");

            // Since hours is at least 1 and minutes lies from 0 to 59, these six singular and
            // plural pairings cover every case; replaceFirst fills the hours slot and then the
            // minutes slot in order.
            if (hours > 1 && minutes > 1)
            {
                timeStamp = context.getString(R.string.time_hours_minutes_ago).replaceFirst("%d" , String.valueOf(hours)).replaceFirst("%d" , String.valueOf(minutes));
            }
            else if (hours == 1 && minutes > 1)
            {
                timeStamp = context.getString(R.string.time_hour_minutes_ago).replaceFirst("%d" , String.valueOf(hours)).replaceFirst("%d" , String.valueOf(minutes));
            }
            else if (hours == 1 && minutes == 1)
            {
                timeStamp = context.getString(R.string.time_hour_minute_ago).replaceFirst("%d" , String.valueOf(hours)).replaceFirst("%d" , String.valueOf(minutes));
            }
            else if (hours > 1 && minutes == 1)
            {
                timeStamp = context.getString(R.string.time_hours_minute_ago).replaceFirst("%d" , String.valueOf(hours)).replaceFirst("%d" , String.valueOf(minutes));
            }
            else if (hours == 1 && minutes == 0)
            {
                timeStamp = context.getString(R.string.time_hour_ago).replace("%d" , String.valueOf(hours));
            }
            else if (hours > 1 && minutes == 0)
            {
                timeStamp = context.getString(R.string.time_hours_ago).replace("%d" , String.valueOf(hours));
            }
        }
        else if (timeDiffLong >= times.get("day"))
        {
            // Month names are always in English because of Locale.US, while the time is shown in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy, HH:mm " , Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            timeStamp = sdf.format(oldTimeLong);
        }

        return timeStamp;
    }


}
