/*
 * Date payload in the API's date, timezone and timezone_type shape, built from a preformatted
 * string or from epoch milliseconds.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateApiModel implements Serializable {
    public String date;
    public String timezone;
    public String timezone_type;

    /**
     * Leaves timezone and timezone_type null.
     */
    public DateApiModel(String date) {
        this.date = date;
    }

    /**
     * Formats the epoch value in GMT to whole seconds, dropping milliseconds, and labels it UTC
     * with type "3"; 0 gives "1970-01-01 00:00:00".
     */
    public DateApiModel(long date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date1 = new Date(date);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        this.date = simpleDateFormat.format(date1);
        timezone = "UTC";
        timezone_type = "3";
    }
}
