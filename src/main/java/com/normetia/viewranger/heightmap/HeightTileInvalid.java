package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.utils.MiscUtils;

/**
 * Class used as a plug for non-existing tiles.
 * Tile becomes invalid after 5 seconds, or sooner if the network has come back
 */
public class HeightTileInvalid extends HeightTile {
    private long mCreateTime;
    private boolean mOffline;

    public HeightTileInvalid(String name, double minLat, double minLon) {
        super(name, minLat, minLon);
        mCreateTime = System.currentTimeMillis();
        mOffline = !MiscUtils.isNetworkConnected();
    }

    /**
     * Valid for the first 500 ms and never after 5000 ms. In between, a placeholder created
     * offline stops being valid once the network is up.
     */
    public boolean isValid() {
        if (System.currentTimeMillis() - mCreateTime < 500) {
            return true;
        }
        if (System.currentTimeMillis() - mCreateTime > 5000) {
            return false;
        }
        return !mOffline || !MiscUtils.isNetworkConnected();//invalid once a tile created offline is online again
    }

    /**
     * No metadata is ever set, so every lookup returns NaN before this 1x1 grid is read.
     */
    @Override
    protected int getNativeHeight() {
        return 1;
    }

    @Override
    protected int getNativeWidth() {
        return 1;
    }

    @Override
    protected double getHeightFromInternalGrid(int x, int y) {
        return Double.NaN;
    }
}
