package com.normetia.viewranger.coord;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.settings.MapSettings;

public class VRCoordConvertor extends CoordConvertor {
    private static VRCoordConvertor sInstance;

    public VRCoordConvertor(){
        super((short) 0);
    }

    /**
     * Created lazily on first use; every later call returns the same instance.
     */
    public static VRCoordConvertor getConvertor() {
        if (sInstance == null) {
            sInstance = new VRCoordConvertor();
        }
        return sInstance;
    }

    /**
     * Reads the country from the map settings on each call, so the base coordinate system follows
     * the current setting.
     */
    @Override
    public short getCountry() {
        return MapSettings.getInstance().getCountry();
    }

    public static CoordSystem getCurrentBaseCoordSystem(){
        VRCoordConvertor convertor = getConvertor();
        return convertor.getCoordSystem(convertor.getCountry());
    }
}
