package com.normetia.viewranger.map;

import com.normetia.viewranger.VRRectangle;

public abstract class IMapFile {

    public abstract byte[] startLoadMapPart(int step, int x, int y);

    public abstract int getBaseZoom();

    public abstract VRRectangle getBounds();

    public abstract String getCopyright();

    public abstract short getCountry();

    public abstract VRRectangle getCropBounds();

    public abstract boolean[] getSteps();

    public abstract int getTileSize();

    public abstract int getSectionSize();

    public abstract int getXTiles(int step);

    public abstract int getYTiles(int step);

}
