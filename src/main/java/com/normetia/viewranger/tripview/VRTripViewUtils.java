/*
 * Static rules and constants for trip view data fields, keyed by integer field type codes. The
 * predicates test type codes mostly against contiguous numeric ranges, so the order of the TYPE_
 * constants decides which fields need GPS, navigation or track recording.
 * getInvalidValueStringForType picks the placeholder text shown when a field has no valid value,
 * which depends on the container the field sits in. There is no state, and every method depends
 * only on its arguments.
 */
package com.normetia.viewranger.tripview;

import com.normetia.viewranger.android.tripview.fields.VRTripFieldView;

public class VRTripViewUtils
   {
   public static final double MINIMUM_SUNSET_RECALCULATION_DISTANCE = 1000.0;
   
   /**
    * Bounds on how many profiles may exist and how many data fields a view may hold.
    */
   public static final int MIN_PROFILE_COUNT = 2;
   public static final int MAX_PROFILE_COUNT = 10;
   public static final int MAXIMUM_DATA_FIELD_COUNT = 8;
   // VRTripFieldType
   public static final int TYPE_BLANK              = -1;
   
   public static final int TYPE_COMPASS            = 2;
   public static final int TYPE_TIME_OF_DAY_CLOCK  = 3;
   public static final int TYPE_SUNSET_NOON_SUNRISE= 4;
   
   public static final int TYPE_GPS_POSITION    = 7;
   public static final int TYPE_GPS_SPEED       = 8;
   public static final int TYPE_GPS_HEADING     = 9;
   public static final int TYPE_GPS_ALTITUDE    = 10;
   
   public static final int TYPE_TRACK_AVG_SPEED       = 11;
   public static final int TYPE_TRACK_AVG_MOVING_SPEED= 12;
   public static final int TYPE_TRACK_MAX_SPEED       = 13;
   public static final int TYPE_TRACK_DISTANCE        = 14;
   public static final int TYPE_TRACK_TIME            = 15;
   public static final int TYPE_TRACK_MOVING_TIME     = 16;
   public static final int TYPE_TRACK_STATIONARY_TIME = 17;
   public static final int TYPE_TRACK_HEIGHT_GAIN     = 18;
   public static final int TYPE_TRACK_HEIGHT_LOSS     = 19;
   public static final int TYPE_TRACK_MAX_HEIGHT      = 20;
   public static final int TYPE_TRACK_MIN_HEIGHT      = 21;
   
   public static final int TYPE_NAVI_ARROW            = 22;
   public static final int TYPE_NAVI_BEARING          = 23;
   public static final int TYPE_NAVI_DESTINATION_NAME = 24;
   public static final int TYPE_NAVI_DISTANCE_TO_END  = 25;
   public static final int TYPE_NAVI_FINAL_ETA        = 26;
   public static final int TYPE_NAVI_FINAL_ETE        = 27;
   public static final int TYPE_NAVI_NEXT_NAME        = 28;
   public static final int TYPE_NAVI_NEXT_DISTANCE    = 29;
   public static final int TYPE_NAVI_NEXT_WAYPOINT_ETA= 30;
   public static final int TYPE_NAVI_NEXT_WAYPOINT_ETE= 31;
   public static final int TYPE_NAVI_XTE              = 32;
   public static final int TYPE_NAVI_VMG              = 33;
   
   public static final int TYPE_HEIGHT_GRAPH          = 34;
   public static final int TYPE_GPS_HEIGHT_GRAPH      = 35;
   public static final int TYPE_SPEED_GRAPH           = 36;
   public static final int TYPE_DISTANCE_GRAPH        = 37;
   public static final int TYPE_SPECIAL_TRACK_CONTROLLER  = 38;
   public static final int TYPE_GPS_ACCURACY              = 39;
   
   public static final int TYPE_TIME_OF_DAY_TEXT          = 40;
   
   public static final int TYPE_DURATION_DIAL    = 41;
   public static final int TYPE_SPEED_DIAL       = 42;
   public static final int TYPE_SPEED_PACE_DIAL  = 43;
   public static final int TYPE_SPEED_AVERAGE_DIAL = 44;
   public static final int TYPE_SPEED_MOVING_AVERAGE_DIAL = 45;
   public static final int TYPE_ALTITUDE_DIAL    = 46;
   public static final int TYPE_GPS_ALTITUDE_DIAL = 47;
   public static final int TYPE_MAP_ALTITUDE      = 48;

   public static final int TYPE_SHORTCUT_BUTTON = 49;

   /**
    * Code that loops over or validates field types can use this as the upper bound. It must equal
    * the highest TYPE_ code above.
    */
   public static final int TYPE_MAX_AVAILABLE = 49; // MUST be highest value above, if adding more update this too
   
   /**
    * Allowed range for the target speed used by the speed dials.
    */
   public static final float TARGET_SPEED_SETTING_MIN = 1.5f;
   public static final float TARGET_SPEED_SETTING_MAX = 150;
   
   /**
    * Placeholders for fields shown outside the map containers. Length reuses the generic dashes,
    * while speed shows "0.0" rather than dashes.
    */
   public static final String INVALID_VALUE_STRING_GENERIC = "--";
   public static final String INVALID_VALUE_STRING_LENGTH  = INVALID_VALUE_STRING_GENERIC;
   public static final String INVALID_VALUE_STRING_TIME    = "--:--:--";
   public static final String INVALID_VALUE_STRING_SPEED   = "0.0";
   public static final String INVALID_VALUE_STRING_FOR_LABEL = "";

   /**
    * Zero-filled placeholders used when the field sits in the map title bar or map display.
    */
   public static final String ZEROS_LENGTH = "00";
   public static final String ZEROS_TIME   = "00:00:00";
   public static final String ZEROS_SPEED  = "0.0";
   public static final String EMPTY_STRING = "";

   //Track Controller toolbar option is enabled
   public static final boolean ADD_TRACK_CONTROLLER_IN_TRIPVIEW    = true;

   /**
    * Only the track controller field is fixed in place.
    */
   public static boolean fieldTypeCannotBeChanged(int fieldType)
      {
      return (fieldType == TYPE_SPECIAL_TRACK_CONTROLLER);
      }
   
   public static boolean requiresGPS(int fieldType)
      {
      // The range 4 to 10 covers the sunset/noon/sunrise field as well as the GPS fields 7 to 10,
      // and every navigation field also counts as needing GPS.
      return (fieldType >= TYPE_SUNSET_NOON_SUNRISE && fieldType <= TYPE_GPS_ALTITUDE) ||
             requiresNavigation(fieldType);
      }
   public static boolean requiresNavigation(int fieldType)
      {
      return (fieldType >= TYPE_NAVI_ARROW && fieldType <= TYPE_NAVI_VMG);
      }
   
   public static boolean requiresRecordTrack(int fieldType)
      {
      // Track statistics 11 to 21 and all four graphs 34 to 37 need a recorded track. This
      // includes the GPS height graph, 35.
      return 
         (fieldType >= TYPE_TRACK_AVG_SPEED && fieldType <= TYPE_TRACK_MIN_HEIGHT) ||
         (fieldType >= TYPE_HEIGHT_GRAPH && fieldType <= TYPE_DISTANCE_GRAPH);
      }
   
   public static boolean isGraph(int fieldType)
      {
      return (fieldType == TYPE_DISTANCE_GRAPH ||
              fieldType == TYPE_GPS_HEIGHT_GRAPH ||
              fieldType == TYPE_HEIGHT_GRAPH ||
              fieldType == TYPE_SPEED_GRAPH);
      }
   
   public static boolean requiresTargetSpeedAdjustment(int fieldType)
      {
      // The two ranges together cover codes 42 to 45, meaning the speed, pace, average and
      // moving-average dials. The duration dial and the altitude dials are left out.
      return (fieldType >= TYPE_SPEED_DIAL && fieldType <= TYPE_SPEED_PACE_DIAL) || (fieldType >= TYPE_SPEED_AVERAGE_DIAL && fieldType <= TYPE_SPEED_MOVING_AVERAGE_DIAL);
      }

   public static boolean requiresRefreshOnInterval(int fieldType)
      {
      // These fields change with elapsed time even when no new position arrives, so they are
      // redrawn on a timer.
      return fieldType == TYPE_TRACK_TIME ||
             fieldType == TYPE_TRACK_STATIONARY_TIME ||
             fieldType == TYPE_TRACK_MOVING_TIME ||
             fieldType == TYPE_TIME_OF_DAY_TEXT;
      }
   
   public static String getInvalidValueStringForType(int fieldType, VRTripFieldView.ContainerType containerType)
      {
      final String zeros;
      final String zerosSpeed;
      final String zerosTime;
      // Map containers show zeros such as "00" and "00:00:00" instead of dashes. Speed reads "0.0"
      // in both cases.
      if (   containerType == VRTripFieldView.ContainerType.MapTitleBar
          || containerType == VRTripFieldView.ContainerType.MapDisplay)
         {
         zeros      = ZEROS_LENGTH;
         zerosSpeed = ZEROS_SPEED;
         zerosTime  = ZEROS_TIME;
         }
      else
         {
         zeros      = INVALID_VALUE_STRING_LENGTH;
         zerosSpeed = INVALID_VALUE_STRING_SPEED;
         zerosTime  = INVALID_VALUE_STRING_TIME;
         }
      // Any type not listed below falls back to the length placeholder. For example,
      // TYPE_NAVI_BEARING outside a map gives "--", and TYPE_TRACK_MOVING_TIME in MapDisplay gives
      // "00:00:00".
      String ret = zeros;
      // This branch gives the same value as the default and only spells out which types use the
      // length placeholder.
      if (fieldType == TYPE_TRACK_DISTANCE ||
          fieldType == TYPE_TRACK_HEIGHT_GAIN ||
          fieldType == TYPE_TRACK_HEIGHT_LOSS ||
          fieldType == TYPE_TRACK_MAX_HEIGHT ||
          fieldType == TYPE_TRACK_MIN_HEIGHT ||
          fieldType == TYPE_NAVI_DISTANCE_TO_END ||
					fieldType == TYPE_NAVI_NEXT_DISTANCE)
         {
         ret = zeros;
         }
      else if (fieldType == TYPE_GPS_SPEED ||
            fieldType == TYPE_TRACK_AVG_SPEED ||
            fieldType == TYPE_TRACK_MAX_SPEED)
         {
         ret = zerosSpeed;
         }
      else if (fieldType == TYPE_TRACK_TIME ||
            fieldType == TYPE_TRACK_MOVING_TIME ||
            fieldType == TYPE_TRACK_STATIONARY_TIME ||
            fieldType == TYPE_NAVI_FINAL_ETA ||
            fieldType == TYPE_NAVI_FINAL_ETE ||
            fieldType == TYPE_NAVI_NEXT_WAYPOINT_ETA ||
            fieldType == TYPE_NAVI_NEXT_WAYPOINT_ETE)
         {
         ret = zerosTime;
         }
      return ret;
      }
   
   public static boolean showDecimalForDistance(double metres)
   	{
   	// The test is strict, so exactly 1000 shows no decimal while 1000.5 does.
   	return metres > 1000;
   	}
   
   public static boolean showDecimalForSpeed(double mpers)
   	{
   	// Values below 2.3 show a decimal. For example, 2.2 gives true and 2.3 gives false.
   	return (mpers < 2.3);
   	}
   
   }
