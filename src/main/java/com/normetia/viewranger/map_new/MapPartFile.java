/*
 * Adapts a VRMapPart to the IMapFile interface. Most methods forward straight to the part: steps
 * come from its layers and the base zoom from its base scale. Tile loading passes a fixed 1 and
 * new draw flags. Only the tile-count methods compute anything, dividing the part's bounds by a
 * per-step tile footprint.
 */
package com.normetia.viewranger.map_new;

import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.IMapFile;
import com.normetia.viewranger.map.VRJPGDrawFlags;
import com.normetia.viewranger.map.VRMapPart;

public class MapPartFile extends IMapFile{

    private VRMapPart mapPart;

    public MapPartFile(VRMapPart mapPart) {
        this.mapPart = mapPart;
    }

    @Override
    public byte[] startLoadMapPart(int x, int y, int step) {
        return mapPart.startLoadMapPart(x, y, step, 1, new VRJPGDrawFlags());
    }

    @Override
    public VRRectangle getBounds() {
        return mapPart.getBounds();
    }

    @Override
    public VRRectangle getCropBounds() {
        return mapPart.getCropBounds();
    }

    @Override
    public int getTileSize() {
        return mapPart.getTileSize();
    }

    @Override
    public short getCountry() {
        return mapPart.getCountry();
    }

    @Override
    public boolean[] getSteps() {
        return mapPart.getLayers();
    }

    @Override
    public int getBaseZoom() {
        return mapPart.getBaseScale();
    }

    @Override
    public int getSectionSize() {
        return mapPart.getSectionSize();
    }

    /**
     * Computes min(sectionSize, tileSize * pow2(step)) * baseZoom / 10, rounded up. If pow2(step)
     * is 4, then tileSize 256, section 2048 and base zoom 25 give min(2048, 1024) = 1024, times 25
     * = 25600, divided by 10 = 2560.
     */
    private int getTileSizeMeters(int step){
        int zoom = VRMath.pow2(step);
        int tileSize = getTileSize() * zoom;
        return VRMath.divideRoundUp(Math.min(getSectionSize(), tileSize) * getBaseZoom(), 10);
    }

    @Override
    public int getYTiles(int step) {
        int tileSizeMeters = getTileSizeMeters(step);
        // The float division is rounded up so a partial edge tile counts as a whole one; a height
        // of 6000 over 2560 gives 2.34, so 3 tiles.
        int ret = (int)Math.ceil((float)getBounds().height()/(float)tileSizeMeters);
        return ret;
    }

    @Override
    public int getXTiles(int step) {
        int tileSizeMeters = getTileSizeMeters(step);
        int ret = (int)Math.ceil((float)getBounds().width()/(float)tileSizeMeters);
        return ret;
    }

    @Override
    public String getCopyright() {
        return mapPart.getCopyright();
    }
}
