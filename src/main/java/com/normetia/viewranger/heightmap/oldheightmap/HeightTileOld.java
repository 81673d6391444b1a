/*
 * Height tile over a flat array of short samples from an old height map, turning each sample into
 * a height.
 */
package com.normetia.viewranger.heightmap.oldheightmap;

import com.normetia.viewranger.heightmap.HeightTile;

import org.json.JSONObject;

public class HeightTileOld extends HeightTile {
    private short mHeightData[] = null;
    private int mNativeHeight = 0;
    private int mNativeWidth = 0;

    public HeightTileOld(String tileName, double minLatitude, double minLongitude, short[] heightData, int nativeWidth, int nativeHeight, JSONObject metadata) {
        super(tileName, minLatitude, minLongitude);
        mHeightData = heightData;
        mNativeHeight = nativeHeight;
        mNativeWidth = nativeWidth;
        setMetadataFromJson(metadata);
    }

    @Override
    protected int getNativeHeight() {
        return mNativeHeight;
    }
    @Override
    protected int getNativeWidth() {
        return mNativeWidth;
    }

    @Override
    protected double getHeightFromInternalGrid(int x, int y) {
        // Samples are stored column by column: with mNativeHeight 10, x=2 and y=3 read index 23.
        short vShort = mHeightData[x * mNativeHeight + y];
        // -32000 marks a sample with no height, which is returned as NaN.
        if (vShort == -32000) {
            return Double.NaN;
        }
        // Samples hold thirds of a unit, so a stored 300 gives 100.0.
        double hgt = ((double)vShort)/3.0;
        return hgt;
    }
}
