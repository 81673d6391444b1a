/*
 * Holds a date string with its timezone name and an integer timezone type, each exposed through a
 * plain getter.
 */
package com.normetia.viewranger.network.api.models.route;

public class RatedDate {
    private String date;
    private String timezone;
    private int timezone_type;

    public RatedDate() {
    }

    public String getDate(){
        return date;
    }

    public String getTimezone(){
        return timezone;
    }

    public int getTimezoneType(){
        return timezone_type;
    }
}
