/*
 * Offers one static method that always returns the constant short 17.
 */
package com.normetia.viewranger.coord;

public class VRCountry
{
    public static short countryForRouteDownloads()
    {
        return(17);
    }
}
