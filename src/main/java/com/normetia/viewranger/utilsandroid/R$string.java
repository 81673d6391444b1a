/*
 * Holds int identifiers for string resources, named after the keys that the formatter and
 * notification helpers look up through Context.getString. The class only stores these values and
 * has no behaviour.
 */
package com.normetia.viewranger.utilsandroid;

/**
 * Every field is a static final int with a constant initializer, so classes that use them get the
 * value copied in when compiled and must be rebuilt if it changes.
 */
public final class R$string {
    /**
     * Compass-direction labels and an error-message key, kept apart from the notification and unit
     * keys.
     */
    public final static int coordinates_east = 2131887192;
    public final static int coordinates_north = 2131887209;
    public final static int coordinates_south = 2131887213;
    public final static int coordinates_west = 2131887216;
    public final static int errorcontent_unknownError = 2131887410;

    /**
     * Name and description keys for each channel built in NotificationChannelUtils, plus the three
     * group labels: background, general and navigation.
     */
    public final static int notification_channel_background_work_description = 2131888033;
    public final static int notification_channel_background_work_name = 2131888034;
    public final static int notification_channel_buddy_beacon_description = 2131888035;
    public final static int notification_channel_buddy_beacon_name = 2131888036;
    public final static int notification_channel_group_background = 2131888037;
    public final static int notification_channel_group_general = 2131888038;
    public final static int notification_channel_group_navigation = 2131888039;
    public final static int notification_channel_navigation_off_route_description = 2131888040;
    public final static int notification_channel_navigation_off_route_name = 2131888041;
    public final static int notification_channel_navigation_waypoint_description = 2131888042;
    public final static int notification_channel_navigation_waypoint_name = 2131888043;
    public final static int notification_channel_push_description = 2131888044;
    public final static int notification_channel_push_name = 2131888045;
    public final static int notification_channel_track_recorder_description = 2131888046;
    public final static int notification_channel_track_recorder_name = 2131888047;


    /**
     * Unit labels, with singular and plural forms such as hour, hours and hrs, or min and mins, as
     * separate keys; writeTimeFromMillis picks between them by count.
     */
    public final static int units_days = 2131888991;
    public final static int units_feet = 2131888993;
    public final static int units_hour = 2131888994;
    public final static int units_hours = 2131888995;
    public final static int units_hrs = 2131888996;
    public final static int units_km = 2131888999;
    public final static int units_kmph = 2131889000;
    public final static int units_knots = 2131889001;
    public final static int units_metre = 2131889003;
    public final static int units_mile = 2131889005;
    public final static int units_min = 2131889006;
    public final static int units_mins = 2131889007;
    public final static int units_mph = 2131889008;
    public final static int units_nauticalMile = 2131889010;
    public final static int units_secs = 2131889012;
    public final static int units_yds = 2131889016;
}
