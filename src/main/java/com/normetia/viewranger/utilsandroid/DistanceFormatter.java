/*
 * Turns metre-based lengths, heights and metre-per-second speeds into locale-formatted display
 * strings, and millisecond durations into clock or worded text. Callers pass either a unit system
 * code (0 metric, 1 miles, 2 nautical) or a concrete unit type (3 to 8). getTypeForLength,
 * getTypeForHeight and getTypeForSpeed map a system to a unit type, and convertMetersTo scales the
 * metre value into that unit. The write...Internal methods then choose decimal places and append
 * the abbreviation from getLengthUnitAbbreviation. Numbers go through the default-locale
 * NumberFormat, so separators follow the device locale, and no state is kept between calls.
 */
package com.normetia.viewranger.utilsandroid;

import android.content.Context;
import android.os.Build;

import androidx.core.util.Pair;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DistanceFormatter {
	
	/**
	 * Unit type codes 3 to 8 name concrete units. The values 0, 1 and 2 are system codes, and
	 * convertMetersTo, convertLengthToMeters and the getTypeFor methods accept both ranges, so
	 * these values must stay distinct from 0, 1 and 2.
	 */
	public final static int METRE = 6;
	public final static int FEET = 7;
	public final static int YARDS = 8;
	
	public final static int KILO = 3;
	public final static int MILE = 4;
	public final static int NAUTICAL = 5;
	
	/**
	 * System code for metric. The miles and nautical systems have no named constant and appear as
	 * the literals 1 and 2 throughout the class.
	 */
	public final static int DEFAULT = 0;
	
	/**
	 * Separator between number and unit: a narrow no-break space on SDK levels above 21, otherwise
	 * a plain no-break space. Either keeps the unit on the same line as its number.
	 */
	public static final char UNIT_SPACE = (Build.VERSION.SDK_INT > 21? '\u202F': '\u00A0');
	
	public static String writeLengthToString(Context context, double distanceMetres, int modeMetricSys, boolean includeUnit) {
		return writeLengthToString(context, distanceMetres, modeMetricSys, includeUnit, false);
	}

	/**
	 * The unit is chosen from the magnitude: 2500 m in system 0 becomes (2.5, KILO) and prints
	 * "2.50", plus the km abbreviation when includeUnit is set.
	 */
	public static String writeLengthToString(Context context, double distanceMetres, int modeMetricSys, boolean includeUnit, boolean wholes) {
		Pair<Double, Integer> valueAndType = convertMetersToValueAndTypeForLength(distanceMetres, modeMetricSys);
		return writeDistanceToStringInternal(context, valueAndType.first, valueAndType.second, includeUnit, wholes);
	}

	public static Pair<String, String> writeLengthToValueUnitPair(Context context, double distanceMetres, int modeMetricSys,
							boolean wholes) {
		// NaN gives the placeholder "--" with an empty unit, so a display can show a blank value
		// without formatting anything.
		if (Double.isNaN(distanceMetres)) {
			return new Pair("--","");
		}

		Pair<Double, Integer> valueAndType = convertMetersToValueAndTypeForLength(distanceMetres, modeMetricSys);
		// Formats without the unit so the number and abbreviation can be placed separately. Both
		// come from the same converted type.
		String dis = writeDistanceToStringInternal(context, valueAndType.first, valueAndType.second, false, wholes);
		String unit = getLengthUnitAbbreviation(context, valueAndType.second);
		return new Pair(dis, unit);
	}
	

	/**
	 * For kilometres, miles and nautical miles the decimal places shrink as the value grows: 3.456
	 * gives "3.46", 45.67 gives "45.7" and 123.4 gives "123". Metres, feet and yards are always
	 * whole. wholes forces zero decimals for any type, and a system code or other unknown type
	 * returns null.
	 */
	public static String writeDistanceToStringInternal(final Context context, final double valueToDisplay, final int dType, final boolean includeUnit, boolean wholes){
		
    	String unit = UNIT_SPACE + getLengthUnitAbbreviation(context,dType);
    	String valueString = null;

    	// A fresh formatter per call, so the fraction-digit settings below do not carry over
    	// between calls.
    	NumberFormat formatter = DecimalFormat.getInstance();

    	switch(dType){
			
			case KILO:
			case MILE:
			case NAUTICAL:
				///KM, miles and nautical miles
				if (valueToDisplay < 10) {
					//Range 0-10
					formatter.setMinimumFractionDigits(2);
					formatter.setMaximumFractionDigits(2);
				} else if (valueToDisplay < 100) {
					//Range 10-100
					formatter.setMinimumFractionDigits(1);
					formatter.setMaximumFractionDigits(1);
				} else {
					//Range 100+
					formatter.setMinimumFractionDigits(0);
					formatter.setMaximumFractionDigits(0);
				}
				break;
		
		case METRE:
		case FEET:
		case YARDS:
			///Metres, feet and yards
			
			//Display no fractions
			formatter.setMinimumFractionDigits(0);
			formatter.setMaximumFractionDigits(0);
			break;
		
		default:
			return null;

		}

    	// Applied after the switch so it overrides the range-based precision chosen above.
    	if (wholes) {
    		formatter.setMinimumFractionDigits(0);
    		formatter.setMaximumFractionDigits(0);
        }
		
		valueString = formatter.format(valueToDisplay);
		String distance = valueString + (includeUnit? unit: "");
		return distance;
	}
	/**
	 * Unlike the distance formatter, every supported type, metres and feet included, follows the
	 * same range rule. In an English locale 8.3 gives "8.30", 42.18 gives "42.2" and 1234.6 gives
	 * "1,235"; an unknown type returns null.
	 */
	public static String writeHeightToStringInternal(final Context context, final double valueToDisplay, final int dType, final boolean includeUnit, boolean wholes){
		
    	String unit = UNIT_SPACE + getLengthUnitAbbreviation(context,dType);;
    	String valueString = null;

		switch(dType){
			
			case METRE:
			case KILO:
			case MILE:
            case NAUTICAL:
			case FEET:
            case YARDS:
	    	
	    		NumberFormat formatter = DecimalFormat.getInstance();
				// Keeps a leading zero, so 0.5 prints as "0.50" rather than ".50".
				formatter.setMinimumIntegerDigits(1);
			
				if(valueToDisplay < 10){
					//Range 0-10
					formatter.setMaximumFractionDigits(2);
					formatter.setMinimumFractionDigits(2);
				}else if(valueToDisplay < 100){
					//Range 10-100
					formatter.setMaximumFractionDigits(1);
					formatter.setMinimumFractionDigits(1);
				}else{
					formatter.setMaximumFractionDigits(0);
					formatter.setMinimumFractionDigits(0);
				}
				if (wholes) {
					formatter.setMaximumFractionDigits(0);
					formatter.setMinimumFractionDigits(0);
				}
				valueString = formatter.format(valueToDisplay);
				String distance = valueString + (includeUnit? unit: "");
				return distance;
			
			default:
				
				return null;
			
			
		}
		
	}

	/**
	 * The value must be in metres. sys may be a system code, which picks a unit by magnitude, or a
	 * unit type, which getTypeForLength passes through unchanged.
	 */
	public static Pair<Double, Integer> convertMetersToValueAndTypeForLength(double valueToDisplay, int sys) {
		// get the type we should be displaying in
		int type = getTypeForLength(valueToDisplay, sys);

		return convertMetersTo(valueToDisplay, type);
	}

	/**
	 * System codes 0, 1 and 2 fall through into their large-unit cases after the type is
	 * rewritten, so (1500, 0) returns (1.5, KILO). Yards divide feet by 3: 914.4 m gives 3000 ft,
	 * which is 1000 yd. An unknown type yields 0.0 and keeps its type, which
	 * getLengthUnitAbbreviation then maps to null.
	 */
	public static Pair<Double, Integer> convertMetersTo(double metres, int type) {

		switch (type) {//Converts meters to the other unit

			case DEFAULT:type = KILO;
			case KILO:
				metres = metres / 1000.0;
				break;

			// Literal 1 is the miles system code; 1609.344 m is one statute mile.
			case 1:type = MILE;
			case MILE:
				metres = metres / 1609.3440000000003;
				break;

			// Literal 2 is the nautical system code; 1852 m is one nautical mile.
			case 2:type = NAUTICAL;
			case NAUTICAL:
				metres = metres / 1852.0;
				break;

			case METRE:
				break;

			case FEET:
				metres = metres * 3.280839895013123;//Metres to feet
				break;
			case YARDS://3Ft is one yard
				metres = (metres * 3.280839895013123) / 3;
				break;

			default:
				metres = 0.0;
				break;
		}

		return new Pair<>(metres, type);
	}

	/**
	 * Returns only the abbreviation the length formatter would choose for this value: 500 m in
	 * system 0 gives the metre unit, and 1500 m gives the kilometre unit.
	 */
	public static String writeLengthUnitToString(final Context context, final double valueToDisplay, final int mSys){

		Pair<Double,Integer> converted = convertMetersToValueAndTypeForLength(valueToDisplay, mSys);
		return getLengthUnitAbbreviation(context, converted.second);
	}

	/**
	 * Accepts only unit types 3 to 8. System codes 0, 1 and 2, and any other key, return null, so
	 * callers must convert a system to a type first.
	 */
	public static String getLengthUnitAbbreviation(final Context context, final int key ){
		switch(key){
			//Metric
			case METRE:
				return context.getString(R.string.units_metre);
			case KILO:
				return context.getString(R.string.units_km);

			//Imperial
			case MILE:
				return context.getString(R.string.units_mile);
			case FEET:
				return context.getString(R.string.units_feet);
			case YARDS:
				return context.getString(R.string.units_yds);
			case NAUTICAL:
				return context.getString(R.string.units_nauticalMile);
			default:
				return null;
		}
	}

	/**
	 * The unit comes from the system alone, through getTypeForHeight: feet for the miles and
	 * nautical systems and for imperial types, metres otherwise.
	 */
	public static String writeHeightUnitToString(final Context context, final double valueToDisplay, final int metricSys){

		int type = getTypeForHeight(metricSys);
		return getHeightUnitAbbreviation(context, type);
	}
	
	/**
	 * getTypeForHeight maps FEET to itself and KILO to METRE, so a unit type works here as well as
	 * a system code.
	 */
	public static String getHeightUnitAbbreviation(final Context context, final int metricSys){
		int type = getTypeForHeight(metricSys);
		return getLengthUnitAbbreviation(context, type);
	}

	/**
	 * Returns only the converted number: 100 m in system 1 gives about 328.08 feet.
	 */
	public static double convertHeightToType(double metres, int sys) {
		int type = getTypeForHeight(sys);

		return convertMetersTo(metres, type).first;
	}

	/**
	 * NaN returns "--" with no unit, even when includeUnit is set.
	 */
	public static String writeHeightToString(Context context, double value, int sys, boolean includeUnit, boolean wholes) {
		if (Double.isNaN(value))
			return "--";

		double convertedHeight = convertHeightToType(value, sys);
		int type = getTypeForHeight(sys);

		return writeHeightToStringInternal(context, convertedHeight, type, includeUnit, wholes);
	}

	public static Pair<String, String> writeHeightToValueUnitPair(Context context, double value, int sys,
														   boolean wholes) {
		if (Double.isNaN(value)) {
			return new Pair("--","");
		}

		double convertedHeight = convertHeightToType(value, sys);
		int type = getTypeForHeight(sys);
		String unit = getLengthUnitAbbreviation(context, type);
		String dis = writeHeightToStringInternal(context, convertedHeight, type, false, wholes);

		return new Pair(dis, unit);
	}

	public static String writeHeightToString(final Context context, final double value, final int metricSys, final boolean includeUnit) {
		return writeHeightToString(context, value, metricSys, includeUnit, false);
	}

	/**
	 * The absolute value decides the unit, so negative offsets pick the same unit as positive
	 * ones. In systems 1 and 2, anything below 30 m gives FEET, and up to 999 yards (about 913.5
	 * m) gives YARDS; 500 m is about 546.8 yd. Beyond that the result is MILE or NAUTICAL. System
	 * 0 switches from METRE to KILO at 1000 m, and any other sys, including a unit type, is
	 * returned unchanged.
	 */
	public static int getTypeForLength(double value, int sys) {
		value = Math.abs(value);

		int type = sys;

		switch (sys) {
			case 1://Miles system
			case 2://Nautical system
				// treat every less than 30 ft as feet
				if (value < 30.0) {
					type = FEET;
				} else {
					// treat up to 999 yards as yards
					double valueInFeet = value * 3.280839895013123;//Metres to feet
					if (valueInFeet / 3 <= 999) {
						type = YARDS;
					} else {
						if (sys == 1)
							type = MILE;
						else
							type = NAUTICAL;
					}
				}
				break;
			case DEFAULT:
				// switching from metres to KM is at 1000m
				if (value >= 1000) {
					type = KILO;
				} else {
					//Range 0-1000m
					type = METRE;
				}
				break;

			default:
				break;
		}
		return type;
	}

	/**
	 * Accepts system codes and unit types alike. Metric codes give the kmph string; miles, feet
	 * and yards give mph; nautical codes give knots; any other value returns null.
	 */
	public static String getSpeedUnitAbbreviation( final Context context, int speedType) {
		switch (speedType) {
			case DEFAULT:
			case KILO:
			case METRE:
				return context.getString(R.string.units_kmph);
			case 1:
			case MILE://Speed in mph
			case FEET:
			case YARDS:
				return context.getString(R.string.units_mph);
			case 2:
			case NAUTICAL://speed in knots
				return context.getString(R.string.units_knots);
			default:
				return null;
		}
	}

	/**
	 * Multiplies by 3600 to get metres per hour, then converts with the large unit from
	 * getTypeForSpeed, which getTypeForLength passes through. For example, 10 m/s in system 0
	 * becomes 36000 m and then 36 km/h.
	 */
	public static double convertMetresPerSecondToSpeed( int speedType, double metresPerSecond) {
		Pair<Double,Integer> convert = convertMetersToValueAndTypeForLength(metresPerSecond * 3600, getTypeForSpeed(speedType));
        return convert.first;
	}

	// use a default of 1 dp
	public static String writeSpeedMetresPerSecondToString(final Context context, final double speedMetresPS, final int unitsMode, final boolean includeUnit) {
		return writeSpeedMetresPerSecondToString(context, speedMetresPS, unitsMode, includeUnit, 1);
	}

	/**
	 * dp sets both the minimum and maximum fraction digits, so 36 with dp 1 prints "36.0".
	 */
	public static String writeSpeedMetresPerSecondToString(final Context context, final double speedMetresPS, final int unitsMode, final boolean includeUnit, int dp) {
		double speedInThatUnit = convertMetresPerSecondToSpeed(unitsMode, speedMetresPS);
		String unit = getSpeedUnitAbbreviation(context,unitsMode);
		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(dp);
		formatter.setMinimumFractionDigits(dp);
		String valueString = formatter.format(speedInThatUnit);

		String speed = valueString + (includeUnit?UNIT_SPACE + unit:"");

		return speed;
	}

	/**
	 * The input is converted as metres per second, and unitsMode may be a system code or a unit
	 * type. NaN gives "--" and an empty unit.
	 */
	public static Pair<String, String> writeSpeedToValueUnitPair(Context context, double speedInMph, int unitsMode, int precision) {
		if (Double.isNaN(speedInMph)) {
			return new Pair("--","");
		}

		double convertedAltitude = convertMetresPerSecondToSpeed(unitsMode, speedInMph);
		String uom = getSpeedUnitAbbreviation(context,unitsMode);

		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(precision);
		formatter.setMinimumFractionDigits(precision);
		String dis = formatter.format(convertedAltitude);

		String unit = getSpeedUnitAbbreviation(context, unitsMode);

		return new Pair(dis, unit);
	}

	public static String writeHoursMinutesSecondsFromMillis(final long millis) {
		
		// Formatting "%%0%dd" with 2 yields the pattern "%02d", a two-digit zero-padded integer.
		String formatSub = "%%0%dd";
		formatSub = String.format(Locale.UK,formatSub, 2);
		
		// Integer division drops leftover milliseconds, and hours are not wrapped at 24. So
		// 3,725,000 ms gives 3725 s and "01:02:05", and 100 hours gives "100:00:00".
		long dutaionSec = millis / 1000;
		// Unlike the pattern step, these calls use the default locale.
		String sec = String.format(formatSub, dutaionSec % 60);
		String min = String.format(formatSub, (dutaionSec % 3600) / 60);
		String hour = String.format(formatSub, dutaionSec / 3600);
		
		String time = "";
		time += hour + ":";
		time += min + ":";
		time += sec;
		
		
		return time;
		
	}
	
	/**
	 * Hours and minutes, "HH:MM"; hours are not wrapped at 24.
	 */
	public static String writeHoursMinutesFromMillis(final long millis) {
		long minutes = millis / 60000;
		return String.format(Locale.UK, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * Hours are dropped and minutes wrap at 60, so 3,725,000 ms gives "02:05", not "62:05".
	 */
	public static String writeMinutesSecondsFromMillis(final long millis) {
		
		String formatSub = "%%0%dd";
		formatSub = String.format(Locale.UK, formatSub, 2);
		
		long dutaionSec = millis / 1000;
		String sec = String.format(formatSub, dutaionSec % 60);
		String min = String.format(formatSub, (dutaionSec % 3600) / 60);
		String hour = String.format(formatSub, dutaionSec / 3600);
		
		String time = "";
		time += min + ":";
		time += sec;
		
		
		return time;
		
	}
	
	/**
	 * Writes hours, minutes and seconds with their units; parts that are 0 are left out.
	 */
	public static String writeTimeFromMillis(Context context, final long millis) {
		String formatSub = "%%0%dd";
		formatSub = String.format(Locale.UK, formatSub, 2);
	    
        long dutaionSec = millis / 1000;
        long sec = dutaionSec % 60;
        long min = (dutaionSec % 3600) / 60;
        long hour = (dutaionSec / 3600);

        // Under one second the builder stays empty. For 3,660,000 ms (1 hour, 1 minute, 0 seconds)
        // the result ends with a trailing UNIT_SPACE, because only the seconds part omits it.
        StringBuilder builder = new StringBuilder();
        if (hour > 0) {
			// The singular string is used only for exactly 1; seconds always take the plural
			// string.
			builder.append(hour).append(UNIT_SPACE).append(context.getResources().getString((hour == 1) ? R.string.units_hour : R.string.units_hrs)).append(UNIT_SPACE);

        }
        if (min > 0) {
			builder.append(min).append(UNIT_SPACE).append(context.getResources().getString((min == 1) ? R.string.units_min : R.string.units_mins)).append(UNIT_SPACE);

        }
        if (sec > 0) {
			builder.append(sec).append(UNIT_SPACE).append(context.getResources().getString(R.string.units_secs));

        }

		return builder.toString();
	    
	}
	
	/**
	 * Writes days, hours and minutes; seconds only if nothing else was written.
	 * 
	 * @param compact if true, only the largest non-zero unit is written
	 */
	public static String timeToText(Context context, final long millis, boolean compact) {
		// Zero or negative durations return an empty string before any resource lookup.
		if (millis < 1)
			return "";

		// calculate how many seconds/minutes...
		long seconds = (millis / 1000) % 60;
		// Hours wrap at 24 and carry into days, so 90,061,000 ms is 1 day, 1 hour, 1 minute and 1
		// second. The int products stay well below the int limit before widening.
		long minutes = (millis / (1000 * 60)) % 60;
		long hours = (millis / (1000 * 60 * 60)) % 24;
		long days = (millis / (1000 * 60 * 60 * 24));

		// generate text
		String text = "";
		if (days > 0) {
			text += "" + days + " " + context.getString(R.string.units_days) + " ";
		}
		// text.isEmpty() lets the compact form move on to the next unit only while nothing larger
		// has been written. For example, 5,400,000 ms in compact form gives "1" and the hours
		// string, dropping the 30 minutes.
		if (hours > 0 && (!compact || text.isEmpty())) {
			text += "" + hours + " " + context.getString(R.string.units_hours) + " ";
		}
		if (minutes > 0 && (!compact || text.isEmpty())) {
			text += "" + minutes + " " + context.getString(R.string.units_mins) + " ";
		}
		if (text.isEmpty()) { // never return an empty text, so if no minutes or hours or days, write out seconds anyway
			text += "" + seconds + " " + context.getString(R.string.units_secs) + " ";
		}

		// Removes the trailing space left after the last unit.
		return text.trim();
	}

	/**
	 * Inverse of convertMetersTo for system codes and unit types: 2 in system 1 gives 3218.688 m,
	 * and 3 yards gives about 2.743 m. METRE and unknown codes return the value unchanged.
	 */
	public static double convertLengthToMeters(double value, int metricSystem) {
		// Convert the value from the metric system
		switch (metricSystem) {
			case DEFAULT:
			case KILO:
				return value*1000.0;
			case 1:
			case MILE:
				return value*1609.3440000000003;
			case 2:
			case NAUTICAL:
				return value*1852.0;
			case FEET:
				return value / 3.280839895013123;
			case YARDS:
				return (value * 3) / 3.280839895013123;//Yard to meters
			default:
				// already metres
				return value;
		}
	}
	
	/**
	 * Heights use only feet or metres. Every imperial or nautical code, whether system or type,
	 * maps to FEET; everything else, including unknown codes, maps to METRE.
	 */
	public static int getTypeForHeight(int sys){
		switch (sys) {
			case 1:
			case 2:
			case FEET:
			case YARDS:
			case NAUTICAL:
			case MILE://If Miles is selected, assume that the user wants height in feet, not metres
				return FEET;
			case KILO:
			default:
				return METRE;
		}
	}
	
	/**
	 * Speeds use the large unit of the system, so FEET and YARDS map to MILE and any unknown code
	 * maps to KILO.
	 */
	public static int getTypeForSpeed(int sys){
		switch(sys){
			case 1:
			case FEET:
			case YARDS:
			case MILE://If Miles is selected, assume that the user wants speed in mph, not kmph
				return MILE;
			case 2:
			case NAUTICAL:
				return NAUTICAL;
			case METRE:
			case KILO:
			default:
				return KILO;
		}
	}

	/**
	 * Direct conversions that ignore unit codes: 3.6 is 3600/1000, 2.23693629 is 3600/1609.344 and
	 * 1.94384449 is 3600/1852.
	 */
	public static double getSpeedInKph(double speedMPS) {
		return speedMPS * 3.6;//mps to kph
	}
	public static double getSpeedInMilesPH(double speedMPS) {
		return speedMPS * 2.23693629;//mps to mph
	}
	public static double getSpeedInKnots(double speedMPS) {
		return speedMPS * 1.94384449;//mps to knots
	}
}
