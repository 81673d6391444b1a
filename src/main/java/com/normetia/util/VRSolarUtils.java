/*
 * Works out today's sunrise, sunset and solar noon for a latitude and longitude, and returns each
 * as a short local-time string. Each public getter takes the Julian day of the current date and
 * finds solar noon in minutes after 0h UTC. Sunrise and sunset also need an hour angle. The
 * private helpers turn a Julian day into centuries and from that derive the sun's mean longitude,
 * anomaly, orbital eccentricity, obliquity, apparent longitude, declination and equation of time.
 * Every getter writes its result through one shared static UTC calendar.
 */
package com.normetia.util;

import com.normetia.viewranger.VRMath;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VRSolarUtils {


  /**
   * Gives the Julian centuries from day 2451545.0. For example, 2451545.0 gives 0 and 2488070.0
   * (36525 days later) gives 1.0. The other astronomical helpers take this t as input.
   */
  private static double calcTimeJulianCent(double jd) {

      double T = (jd - 2451545.0)/36525.0;
      return T;

  }

  /**
   * Returns the Julian day at 0h of a Gregorian date, with month counted 1..12. For 2000-01-01 the
   * date becomes month 13 of 1999, so A=19 and B=-13. Then floor(365.25*6715)=2452653 and
   * floor(30.6001*14)=428, so JD = 2452653+428+1-13-1524.5 = 2451544.5.
   */
  private static double calcJD(int year, int month, int day) {
      // January and February count as months 13 and 14 of the year before, so any leap day falls
      // at the end of the counted year.
      if (month <= 2) {
          year -= 1;
          month += 12;
      }
      double A = (int) Math.floor(year/100.0);
      double B = 2 - A + (int) Math.floor(A/4.0);

      double JD = (int) Math.floor(365.25*(year + 4716)) + (int) Math.floor(30.6001*(month+1)) + day + B - 1524.5;
      return JD;
  }

  private static double calcGeomMeanLongSun(double t) {
      // Only the mean longitude is wrapped into 0..360. The other angles stay unbounded, which
      // matters nowhere, because they only feed sin, cos and tan.
      double L0 = VRMath.cap_to_0_to_360(280.46646 + t * (36000.76983 + 0.0003032 * t));
      return L0;		// in degrees
  }

  private static double calcGeomMeanAnomalySun(double t) {
      double M = 357.52911 + t * (35999.05029 - 0.0001537 * t);
      return M;		// in degrees
  }

  private static double calcEccentricityEarthOrbit(double t) {
      double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
      return e;		// unitless
  }

  private static double calcSunEqOfCenter(double t) {
      double m = calcGeomMeanAnomalySun(t);

      double mrad = VRMath.degreesToRadians(m);
      double sinm = Math.sin(mrad);
      double sin2m = Math.sin(mrad+mrad);
      double sin3m = Math.sin(mrad+mrad+mrad);

      // This equation of centre is a three-term sine series of the anomaly, in degrees.
      // calcSunTrueLong adds it to the mean longitude.
      double C = sinm * (1.914602 - t * (0.004817 + 0.000014 * t)) + sin2m * (0.019993 - 0.000101 * t) + sin3m * 0.000289;
      return C;		// in degrees

  }

  private static double calcSunTrueLong(double t) {
      double l0 = calcGeomMeanLongSun(t);
      double c = calcSunEqOfCenter(t);

      return l0 + c;		// in degrees
  }

  private static double calcSunApparentLong(double t) {

      // o is the sun's true longitude
      double o = calcSunTrueLong(t);

      double omega = 125.04 - 1934.136 * t;
      // Moves the true longitude to the apparent longitude that calcSunDeclination uses.
      double lambda = o - 0.00569 - 0.00478 * Math.sin(VRMath.degreesToRadians(omega));
      return lambda;

  }

  private static double calcMeanObliquityOfEcliptic(double t) {

      double seconds = 21.448 - t*(46.8150 + t*(0.00059 - t*(0.001813)));
      // Adds arc seconds to 23°26'. At t=0 the seconds are 21.448, so the result is 23 +
      // 26.35747/60 ≈ 23.4393 degrees.
      double e0 = 23.0 + (26.0 + (seconds/60.0))/60.0;
      // e0 = mean obliquity in degrees

      return e0;		// in degrees
  }
  private static double calcObliquityCorrection(double t) {

      double e0 = calcMeanObliquityOfEcliptic(t);

      double omega = 125.04 - 1934.136 * t;
      double e = e0 + 0.00256 * Math.cos(VRMath.degreesToRadians(omega));
      return e;		// in degrees
  }

  private static double calcSunDeclination(double t) {

      double e = calcObliquityCorrection(t);
      double lambda = calcSunApparentLong(t);

      // Uses sin(declination) = sin(obliquity)·sin(apparent longitude). For example, longitude 90
      // with obliquity 23.44 gives a declination of 23.44 degrees, and longitude 0 or 180 gives 0.
      double sint = Math.sin(VRMath.degreesToRadians(e)) * Math.sin(VRMath.degreesToRadians(lambda));
      double theta = VRMath.radiansToDegrees(Math.asin(sint));
      return theta;		// in degrees

  }

  private static double calcEquationOfTime(double t) {

      double epsilon = calcObliquityCorrection(t);
      double l0 = calcGeomMeanLongSun(t);
      double e = calcEccentricityEarthOrbit(t);
      double m = calcGeomMeanAnomalySun(t);
      //Input: t = number of Julian centuries since J2000.0
      //Output: calculated value in minutes
      double y = Math.tan(VRMath.degreesToRadians(epsilon)/2.0);
      // y becomes tan² of half the obliquity; it is squared in place.
      y *= y;

      double sin2l0 = Math.sin(2.0 * VRMath.degreesToRadians(l0));
      double sinm   = Math.sin(VRMath.degreesToRadians(m));
      double cos2l0 = Math.cos(2.0 * VRMath.degreesToRadians(l0));
      double sin4l0 = Math.sin(4.0 * VRMath.degreesToRadians(l0));
      double sin2m  = Math.sin(2.0 * VRMath.degreesToRadians(m));

      double Etime = y * sin2l0 - 2.0 * e * sinm + 4.0 * e * y * sinm * cos2l0 - 0.5 * y * y * sin4l0 - 1.25 * e * e * sin2m;

      // Etime is in radians. It is turned into degrees and multiplied by 4, four minutes of time
      // per degree of rotation, so 0.01 rad ≈ 0.573 degrees ≈ 2.29 minutes.
      return VRMath.radiansToDegrees(Etime)*4.0;	// in minutes of time
  }

  /**
   * Returns the positive hour angle in radians. For example, at lat 0 and dec 0, HAarg =
   * cos(90.833°) ≈ -0.01454, and acos gives about 90.833 degrees, which puts sunrise about 3.3
   * minutes before a 90 degree hour angle would.
   */
  private static double calcHourAngleSunrise(double lat, double solarDec) {

      double latRad = VRMath.degreesToRadians(lat);
      double sdRad  = VRMath.degreesToRadians(solarDec);
       double angle = 90.833;
      //Inputs:
      //lat : latitude of observer in degrees
      //solarDec : declination angle of sun in degrees
      //angle : (-)90.833
      //Output: hour angle of sunrise in radians
      //Values outside -1..1 mean there is no sunrise, 0 is returned then

      double HAarg = (Math.cos(VRMath.degreesToRadians(angle))/(Math.cos(latRad)*Math.cos(sdRad))-Math.tan(latRad) * Math.tan(sdRad));

      if ((HAarg >= -1) && (HAarg <= 1)) {
      double ha = Math.acos(HAarg);
      return ha;		// in radians (for sunset, use -HA)
}
      // At high latitudes the argument leaves -1..1 (lat 80, dec 23 gives about -2.5). Then 0 is
      // returned, and sunrise and sunset both come out at the solar noon time.
      return 0;
  }
  private static double calcHourAngleSunset(double lat, double solarDec) {

      double latRad = VRMath.degreesToRadians(lat);
      double sdRad  = VRMath.degreesToRadians(solarDec);
       double angle = 90.833;
      //Inputs:
      //lat : latitude of observer in degrees
      //solarDec : declination angle of sun in degrees
      //angle : (-)90.833
      //Output: hour angle of sunset in radians
      //Values outside -1..1 mean there is no sunset, 0 is returned then

      double HAarg = (Math.cos(VRMath.degreesToRadians(angle))/(Math.cos(latRad)*Math.cos(sdRad))-Math.tan(latRad) * Math.tan(sdRad));

      if ((HAarg >= -1) && (HAarg <= 1)) {
      double ha = Math.acos(HAarg);
      // The negated angle makes 4*(longitude - hourAngle) in calcSunsetUTC move the time later
      // instead of earlier.
      return -ha;		// in radians (for sunset, use -HA)
}
      return 0;
  }

  /**
   * Here t is a Julian day, not centuries, and longitude is in west-positive degrees. The result
   * is minutes after 0h UTC: 720, plus 4 per degree of longitude, minus the equation of time. For
   * example, 15 degrees west gives 780 - eqTime, about 13:00 UTC.
   */
  private static double calcSolNoonUTC(double t, double longitude) {

      double tnoon = calcTimeJulianCent (t + longitude/360.0);
      double eqTime = calcEquationOfTime(tnoon);
      double solNoonOffset = 720.0 + (longitude * 4.0) - eqTime; // in minutes
      // The second pass samples the equation of time again at a time moved by the first estimate.
      // Only this second value goes into the result.
      double newt = calcTimeJulianCent(t - 0.5 + solNoonOffset/1440.0);

      eqTime = calcEquationOfTime(newt);

      double solNoonLocal = 720.0 + (longitude * 4.0) - eqTime; // in minutes

      return solNoonLocal;		// in minutes

  }

  /**
   * JD is the 0h Julian day. The minutes argument, solar noon from calcSolNoonUTC, picks the first
   * instant at which declination and the equation of time are sampled. The result, in minutes
   * after 0h UTC, can be negative or above 1440 for large longitudes.
   */
  private static double calcSunriseUTC(double JD, double tArbitraryMinutesAfterMidnight, double latitude, double longitude) {

      double t = calcTimeJulianCent(JD + tArbitraryMinutesAfterMidnight/1440);

      double eqTime = calcEquationOfTime(t);
      double solarDec = calcSunDeclination(t);
      double hourAngle = calcHourAngleSunrise(latitude, solarDec);
      hourAngle = VRMath.radiansToDegrees(hourAngle);

      // With longitude 0 and an hour angle of 90 degrees this gives 720 - 360 = 360, which is
      // 06:00 UTC before the equation-of-time correction. For sunset, -90 gives 1080.
      double timeDiff = 4 * (longitude - hourAngle);
       timeDiff = 720 + timeDiff;
      double timeUTC = timeDiff-eqTime;

      // The second pass repeats the sum at the first estimate of sunrise, so declination and the
      // equation of time are sampled nearer the event.
      double tAfterSun = calcTimeJulianCent(JD + timeUTC/1440);
      eqTime = calcEquationOfTime(tAfterSun);
      solarDec = calcSunDeclination(tAfterSun);
      hourAngle = calcHourAngleSunrise(latitude, solarDec);
      hourAngle = VRMath.radiansToDegrees(hourAngle);
      timeDiff = 4 * (longitude - hourAngle);
      timeDiff = 720 + timeDiff;
      timeUTC = timeDiff-eqTime;

      return timeUTC;

  }

  /**
   * Does the same as calcSunriseUTC in two passes, but uses the negated hour angle from
   * calcHourAngleSunset.
   */
  private static double calcSunsetUTC(double JD, double tArbitraryMinutesAfterMidnight, double latitude, double longitude) {

      double t = calcTimeJulianCent(JD + tArbitraryMinutesAfterMidnight/1440);

      double eqTime = calcEquationOfTime(t);
      double solarDec = calcSunDeclination(t);
      double hourAngle = calcHourAngleSunset(latitude, solarDec);
      hourAngle = VRMath.radiansToDegrees(hourAngle);

      double timeDiff = 4 * (longitude - hourAngle);
       timeDiff = 720 + timeDiff;
      double timeUTC = timeDiff-eqTime;

      double tAfterSun = calcTimeJulianCent(JD + timeUTC/1440);
      eqTime = calcEquationOfTime(tAfterSun);
      solarDec = calcSunDeclination(tAfterSun);
      hourAngle = calcHourAngleSunset(latitude, solarDec);
      hourAngle = VRMath.radiansToDegrees(hourAngle);
      timeDiff = 4 * (longitude - hourAngle);
      timeDiff = 720 + timeDiff;
      timeUTC = timeDiff-eqTime;

      return timeUTC;

  }

  /**
   * All three public getters share this one calendar. Each call resets its date from the current
   * time and then overwrites hour, minute and second.
   */
  private static GregorianCalendar sGregorCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

  /** Pass latitude in decimal format. Long in decimal format, with east longitude positive */
  public static String getSunriseString(double latitude, double longitude) {
      // The UTC calendar reads year, month and day from the result of convertLocalTimestamp. That
      // result is the current instant shifted back by the default zone's offset.
      sGregorCal.setTime(convertLocalTimestamp(System.currentTimeMillis()));
      // Calendar.MONTH counts from 0, so subtracting JANUARY and adding 1 gives the 1..12 that
      // calcJD expects.
      double date = calcJD(sGregorCal.get(Calendar.YEAR), sGregorCal.get(Calendar.MONTH)-Calendar.JANUARY+1, sGregorCal.get(Calendar.DAY_OF_MONTH));
      // The formulas use west-positive longitude, so east-positive input is negated. For example,
      // 10 east becomes -10 and moves noon 40 minutes before 12:00 UTC.
      longitude = -longitude;
      double noonMinutes = calcSolNoonUTC(date, longitude);
      double sunriseTime = calcSunriseUTC(date, noonMinutes, latitude, longitude);
      // The minutes are rounded and split: 367.6 becomes 368, which is hour 6 and minute 8. A
      // value like -30 gives hour 0 and minute -30, which the lenient calendar rolls back to 23:30
      // of the day before.
      int sunriseTimeInts = (int) Math.round(sunriseTime);
      int hour = sunriseTimeInts / 60;
      int mins = sunriseTimeInts % 60;
      sGregorCal.set(Calendar.HOUR_OF_DAY, hour);
      sGregorCal.set(Calendar.MINUTE, mins);
      sGregorCal.set(Calendar.SECOND, 0);
      // The calendar holds a UTC instant. DateFormat.getTimeInstance formats in the default time
      // zone, so the string shows local clock time.
      String fmted = DateFormat.getTimeInstance(DateFormat.SHORT).format(sGregorCal.getTime());
      return fmted;
  }

  /** Pass latitude in decimal format. Long in decimal format, with east longitude positive */
  public static String getSunsetString(double latitude, double longitude) {
      sGregorCal.setTime(convertLocalTimestamp(System.currentTimeMillis()));
      double date = calcJD(sGregorCal.get(Calendar.YEAR), sGregorCal.get(Calendar.MONTH)-Calendar.JANUARY+1, sGregorCal.get(Calendar.DAY_OF_MONTH));
      longitude = -longitude;
      double noonMinutes = calcSolNoonUTC(date, longitude);
      double sunsetTime = calcSunsetUTC(date, noonMinutes, latitude, longitude);
      int sunsetTimeInt = (int) Math.round(sunsetTime);
      int hour = sunsetTimeInt / 60;
      int mins = sunsetTimeInt % 60;
      sGregorCal.set(Calendar.HOUR_OF_DAY, hour);
      sGregorCal.set(Calendar.MINUTE, mins);
      sGregorCal.set(Calendar.SECOND, 0);
      String fmted = DateFormat.getTimeInstance(DateFormat.SHORT).format(sGregorCal.getTime());
      return fmted;
  }
/** Pass latitude in decimal format. Long in decimal format, with east longitude positive */
  public static String getSolarNoonString(double latitude, double longitude) {
      sGregorCal.setTime(convertLocalTimestamp(System.currentTimeMillis()));
      double date = calcJD(sGregorCal.get(Calendar.YEAR), sGregorCal.get(Calendar.MONTH)-Calendar.JANUARY+1, sGregorCal.get(Calendar.DAY_OF_MONTH));
      longitude = -longitude;
      double noonMinuesInts = calcSolNoonUTC(date, longitude);
      int time = (int) (0 + Math.round(noonMinuesInts));
      int hour = time / 60;
      int mins = time % 60;
      sGregorCal.set(Calendar.HOUR_OF_DAY, hour);
      sGregorCal.set(Calendar.MINUTE, mins);
      sGregorCal.set(Calendar.SECOND, 0);
      String fmted = DateFormat.getTimeInstance(DateFormat.SHORT).format(sGregorCal.getTime());
      return fmted;
  }

  /**
   * Treats the argument as milliseconds of wall-clock time in the default zone, counted from local
   * midnight on 1970-01-01. It finds that zone's offset at that wall time and subtracts it. In a
   * UTC+1 zone without DST, 3,600,000 reads as local 01:00 with an offset of 3,600,000, giving
   * Date(0).
   */
  public static Date convertLocalTimestamp(long epochLocalTimeMS)
  {
      TimeZone tz = TimeZone.getDefault();
      Calendar calendar = Calendar.getInstance(tz);

      // Break current local time into components
      calendar.set(1970, 0, 1, 0, 0, 0);      // nb: months 0 based not 1 based
      // Shift time value to be added by up to MAX_INT value to avoid overflow with Calendar.add()
      long remainingMS = epochLocalTimeMS;
      // Calendar.add takes an int, so large values go in as chunks of Integer.MAX_VALUE; a
      // present-day epoch needs several chunks.
      while(remainingMS > Integer.MAX_VALUE) {
          calendar.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
          remainingMS -= Integer.MAX_VALUE;
      }
      calendar.add(Calendar.MILLISECOND, (int) remainingMS);
      int local_ms = calendar.get(Calendar.MILLISECOND);
      int local_s = calendar.get(Calendar.SECOND);
      int local_m = calendar.get(Calendar.MINUTE);
      int local_h = calendar.get(Calendar.HOUR_OF_DAY);
      int local_dom = calendar.get(Calendar.DAY_OF_MONTH);
      int local_m0 = calendar.get(Calendar.MONTH);
      int local_y = calendar.get(Calendar.YEAR);

      // This is milliseconds into the local day, at most 86,399,999, so it fits in an int as
      // TimeZone.getOffset requires.
      int millisecondsOfDay = (
          local_h * 60 * 60 * 1000 +  // calculate hour of day
          local_m * 60 * 1000 +            // calculate minute
          local_s * 1000 +                 // calculate second
          local_ms );                     // calculate millisecond

      int timeZoneOffset = tz.getOffset(
          calendar.get(Calendar.ERA),
          local_y,
          local_m0,                            // month is 0 based not 1 based
          local_dom,
          calendar.get(Calendar.DAY_OF_WEEK),
          millisecondsOfDay);

      return new Date(epochLocalTimeMS - timeZoneOffset);
  }
}
