/*
 * Data holder for a challenge and the current user's progress in it. Each progress record has
 * nested date objects that can reformat their source timestamp into the device's locale and
 * current time zone for display.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChallengesModel implements Serializable{
    public int id;
    public String analyticsCode;
    public String name;
    public String hastag;
    public String badge;
    public String icon;
    public String image;
    public String url;
    public String terms;
    public int totalParticipants;
    public UserProgressModel userProgress;


    /**
     * Inner classes, so each progress object is tied to an enclosing ChallengesModel instance.
     */
    public class UserProgressModel implements Serializable{

        public int id;
        public DateTimeModel completedDate;
        public DateTimeModel lastUpdated;
        public String name;
        public String distanceToNextRank;
        public String distanceToGo;
        public String distanceToIncrease5Places;
        public String distanceComplete;
        public String userPic;
        public int position;
        public int positionChange;
        public int processingNewSignup;
        public int percentageComplete;

        public class DateTimeModel implements Serializable{

            public String date;
            public String timezone;
            public int timezone_type;

            public String getDateForDisplay(){
                // Expects input in the form yyyy-MM-dd HH:mm:ss with six fraction digits, read in
                // the zone named by timezone.
                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US);
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezone));

                Date parsedDate = null;
                try {
                    parsedDate = simpleDateFormat.parse(date);
                    // Output uses the device default locale and the zone currently set on the
                    // device.
                    DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm a", Locale.getDefault());
                    outputFormat.setTimeZone(Calendar.getInstance().getTimeZone());
                    return outputFormat.format(parsedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

    }
}
