/*
 * Chooses a default starting coordinate from a locale's country code, lowercased and compared
 * against a fixed list of codes. Any other code, including the empty country of a locale that has
 * none, falls back to the final coordinate. Each call builds a new VRLatLonCoordinate, so callers
 * never share an instance.
 */
package com.normetia.viewranger.map_new;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;

import java.util.Locale;

public class NiceLocations {
    /**
     * Uses the locale of the app's current resource configuration, which follows the device's
     * language and region settings.
     */
    public static VRCoordinate getNiceLocationForCurrentLocale(){
        return getNiceLocation(VRApplication.getAppContext().getResources().getConfiguration().locale);
    }

    public static VRCoordinate getNiceLocation(Locale locale) {
        // Despite the variable name, the code comes from the Locale argument. The lowercasing
        // means "NO" and "no" are treated alike.
        String simCountryId = locale.getCountry().toLowerCase();

        // The null is always overwritten, since every path through the chain below assigns a
        // coordinate.
        VRCoordinate ret = null;
        // Comparisons are exact string matches, so a country not listed here needs its own branch
        // before the final else.
        if (simCountryId.equals("no")) {
            ret = new VRLatLonCoordinate(62.19342, 9.79039);
        } else if (simCountryId.equals("si")) {
            ret = new VRLatLonCoordinate(46.38918, 14.07353);
        } else if (simCountryId.equals("ie")) {
            ret = new VRLatLonCoordinate(53.04757, -7.65600);
        } else if (simCountryId.equals("de")) {
            ret = new VRLatLonCoordinate(50.15931, 7.14176);
        } else if (simCountryId.equals("us")) {
            ret = new VRLatLonCoordinate(37.73500, -119.5669);
        } else if (simCountryId.equals("it")) {
            ret = new VRLatLonCoordinate(45.68373, 10.65158);
        } else if (simCountryId.equals("se")) {
            ret = new VRLatLonCoordinate(68.35772, 18.78166);
        } else if (simCountryId.equals("fi")) {
            ret = new VRLatLonCoordinate(61.02945, 24.46218);
        } else if (simCountryId.equals("ca")) {
            ret = new VRLatLonCoordinate(50.87186, -115.35267);
        } else if (simCountryId.equals("be")) {
            ret = new VRLatLonCoordinate(50.626, 5.609);
        } else if (simCountryId.equals("sk")) {
            ret = new VRLatLonCoordinate(49.11894, 20.06408);
        } else if (simCountryId.equals("fr")) {
            ret = new VRLatLonCoordinate(45.92363, 6.86491);
        } else if (simCountryId.equals("at")) {
            ret = new VRLatLonCoordinate(46.88979, 11.85965);
        } else if (simCountryId.equals("dk")) {
            ret = new VRLatLonCoordinate(55.78290, 8.18139);
        } else if (simCountryId.equals("gr")) {
            ret = new VRLatLonCoordinate(39.75481, 22.44177);
        } else if (simCountryId.equals("nl")) {
            ret = new VRLatLonCoordinate(52.01584, 6.02518);
        } else if (simCountryId.equals("es")) {
            ret = new VRLatLonCoordinate(43.01029, -4.05938);
        } else if (simCountryId.equals("pt")) {
            ret = new VRLatLonCoordinate(32.67908, -16.91830);
        } else if (simCountryId.equals("ch")) {
            ret = new VRLatLonCoordinate(46.01523, 7.74261);
        } else if (simCountryId.equals("ru")) {
            ret = new VRLatLonCoordinate(43.72035, 40.19578);
        } else if (simCountryId.equals("br")) {
            ret = new VRLatLonCoordinate(-22.96206, -43.21561);
        } else if (simCountryId.equals("tr")) {
            ret = new VRLatLonCoordinate(36.56750, 39.13780);
        } else if (simCountryId.equals("au")) {
            ret = new VRLatLonCoordinate(-27.82843, 153.17147);
        } else if (simCountryId.equals("ae")) {
            ret = new VRLatLonCoordinate(25.00056, 55.66465);
        } else if (simCountryId.equals("cz")) {
            ret = new VRLatLonCoordinate(50.77714, 15.72193);
        } else {
            // Fallback for any code not listed above, for example an empty string from a locale
            // without a country.
            ret = new VRLatLonCoordinate(54.59688, -3.14031);
        }

        return ret;
    }
}
