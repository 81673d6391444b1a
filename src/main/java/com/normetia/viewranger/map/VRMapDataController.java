/*
 * Holds one shared instance, created on first use; looking up a point-of-interest set by id
 * returns null for every id.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.overlay.VRPOISet;

public class VRMapDataController
{
    private static VRMapDataController sInstance = null;

    public static VRMapDataController getMapDataController()
    {
        if (sInstance == null)
        {
            sInstance = new VRMapDataController();
        }
        return sInstance;
    }

    public VRPOISet getSetWithId(int setId)
    {
        return null;
    }
}
