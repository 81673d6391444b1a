/*
 * Converts an EXIF GPS coordinate, written as three comma-separated rationals for degrees, minutes
 * and seconds, into decimal degrees rounded to three places.
 */
package com.normetia.viewranger.virtualEye.testValuesDialog;

public class ReadGPS {

    /**
     * Each part is split on "/" and divided; for example "51/1,30/1,36/1" gives 51 + 30/60 +
     * 36/3600 = 51.51. Null input returns null, fewer than three parts throw
     * ArrayIndexOutOfBoundsException, and the hemisphere reference is not applied.
     */
    public static Double convertToDegree(String stringDMS) {

        if (stringDMS != null) {
            Double result = null;
            String[] DMS = stringDMS.split(",", 3);

            String[] stringD = DMS[0].split("/", 2);
            Double d0 = new Double(stringD[0]);
            Double d1 = new Double(stringD[1]);
            Double degrees = d0 / d1;

            String[] stringM = DMS[1].split("/", 2);
            Double m0 = new Double(stringM[0]);
            Double m1 = new Double(stringM[1]);
            Double minutes = m0 / m1;

            String[] stringS = DMS[2].split("/", 2);
            Double s0 = new Double(stringS[0]);
            Double s1 = new Double(stringS[1]);
            Double seconds = s0 / s1 ;

            result = degrees + (minutes / 60) + (seconds / 3600);
            result = round(result, 3);

            return result;
        }
        else {
            return null;
        }

    }

    /**
     * Scales by 10^places, rounds with Math.round and scales back; for example 51.5123 with 3
     * places gives 51512 / 1000 = 51.512. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

}
