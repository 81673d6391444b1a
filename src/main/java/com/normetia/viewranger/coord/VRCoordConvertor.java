/*
 * Lazily creates one shared convertor whose country is read from the map settings on every query.
 * It adds a country-name lookup, a gradient helper and the coordinate system for the country
 * currently set.
 */
package com.normetia.viewranger.coord;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.utils.TranslationUtils;

public class VRCoordConvertor extends CoordConvertor {
    private static VRCoordConvertor sInstance;

    public VRCoordConvertor(){
        super((short) 0);
    }

    public static VRCoordConvertor getConvertor() {
        if (sInstance == null) {
            sInstance = new VRCoordConvertor();
        }
        return sInstance;
    }

    @Override
    public short getCountry() {
        return MapSettings.getInstance().getCountry();
    }

    public String getNameOfCountry(short country) {
        return TranslationUtils.getNameOfCountry(country);
    }

    /**
     * Gradient in m/m (0.04 for a 4% climb) of a step of the given horizontal length; 0 for no length.
     */
    public double slopeBetweenPoints(double distanceMetres, double deltaHeight) {
        // Guards against division by zero; for example, a 50 m step that rises 2 m gives 0.04.
        return distanceMetres > 0 ? deltaHeight / distanceMetres : 0;
    }

    public static CoordSystem getCurrentBaseCoordSystem(){
        VRCoordConvertor convertor = getConvertor();
        // Reads the settings country on each call, so the result follows later changes to
        // MapSettings.
        return convertor.getCoordSystem(convertor.getCountry());
    }
}
