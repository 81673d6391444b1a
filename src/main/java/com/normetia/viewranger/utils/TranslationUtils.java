/*
 * Maps a short coordinate-system code to a display label. Codes 101 to 160 become a UTM zone
 * string, listed codes become app strings or country names, -1 and 0 give an empty string, and any
 * other code gives "-".
 */
package com.normetia.viewranger.utils;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;

import java.util.Locale;

public class TranslationUtils {
    /**
     * Convert from 'short'-format of country name to the human-readable variant.
     */
    public static String getNameOfCountry(short shortCountryName)
    {
        // The lower bound is exclusive, so 100 falls through to "-". For 133, the "%d" in the
        // map_utmZone string is replaced with 33.
        if (shortCountryName > 100 && shortCountryName <= 160) {
            return VRApplication.getAppContext().getString(R.string.map_utmZone).replaceAll("%d", String.valueOf(shortCountryName - 100));
        }

        switch (shortCountryName) {
            case 17:
                return VRApplication.getAppContext().getString(R.string.coordinates_mercator_latLon);
            // getDisplayCountry() names the country in the device's default locale, not in
            // English; the "en" part only sets the Locale's language.
            case 1322: return new Locale("en", "at").getDisplayCountry();
            case 10: 
                return new Locale("en", "de").getDisplayCountry() + " (old)";
            case 8: return new Locale("en", "be").getDisplayCountry();
            case 1323: return new Locale("en", "dk").getDisplayCountry();
            case 5: return new Locale("en", "fi").getDisplayCountry();
            case 19: 
                // Code 11 below gives the same country name without a suffix, so only this suffix
                // tells code 19 apart from it.
                return new Locale("en", "fr").getDisplayCountry() + " (RGF93)";
            case 20: return new Locale("en", "gr").getDisplayCountry();
            case 4: return new Locale("en", "in").getDisplayCountry();
            case 2:
                return VRApplication.getAppContext().getString(R.string.nationalGrid_ireland);
            case 16:
                return new Locale("en", "it").getDisplayCountry();
            case 12: return new Locale("en", "nl").getDisplayCountry();
            case 18: return new Locale("en", "nz").getDisplayCountry();
            case 15: return new Locale("en", "no").getDisplayCountry();
            case 13: return new Locale("en", "si").getDisplayCountry();
            case 21: return new Locale("en", "es").getDisplayCountry();
            case 9: return new Locale("en", "ch").getDisplayCountry();
            case 14: return new Locale("en", "se").getDisplayCountry();
            case 11:
                return new Locale("en","fr").getDisplayCountry();
            case 1:
            // Codes 1, 3 and 6 share one label.
            case 3:
            case 6:
                return VRApplication.getAppContext().getString(R.string.nationalGrid_gb);
            case -1:
            case 0:
                return "";
        }
        return "-";
    }
}
