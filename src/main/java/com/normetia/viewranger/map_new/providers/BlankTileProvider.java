/*
 * Supplies a map grid with no imagery, mapping coordinates straight onto a 360 by 288 plane: x is
 * longitude plus 180 and y is latitude plus 90, scaled by yScale. coordinateFromTileCoordinate
 * undoes toTileCoordinates, so latitude 0 and longitude 0 become (180, 144) and 144 / 1.6 - 90
 * gives 0 back. Loading a tile range completes at once with true, and the size, step and zoom
 * methods return fixed values whatever scale is passed.
 */
package com.normetia.viewranger.map_new.providers;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;

import java.util.ArrayList;

import rx.Observable;

public class BlankTileProvider extends ITileProvider {

    /**
     * Stretches latitude so 180 degrees span 288 tile units, against 360 for longitude.
     */
    private double yScale = 1.6;

    public BlankTileProvider() {
        super();
        mCountry = 17;
    }

    @Override
    public Observable<Boolean> loadTiles(int minX, int minY, int maxX, int maxY, int zoom, CancelIndicator cancelIndicator) {
        // There is nothing to fetch, so it reports success straight away.
        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> loadTiles(ArrayList<MapTile> mapTiles, int zoom, CancelIndicator cancelIndicator) {
        return null;
    }

    @Override
    public float getYTiles(int scale) {
        return (float) ((180) * yScale);
    }

    @Override
    public float getXTiles(int scale) {
        return 360;
    }

    @Override
    public VRDoublePoint toTileCoordinates(VRCoordinate coordinate, int gridSize) {
        return new VRDoublePoint(
                coordinate.getLongitude() + 180,
                (coordinate.getLatitude() + 90) * yScale);
    }

    @Override
    public VRDoubleRectangle getTileBounds(int scale) {
        // The casts give integer extents of 360 by 288.
        return new VRDoubleRectangle(0.0, 0.0, (int) getXTiles(scale), (int) getYTiles(scale));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getTileSizePx(int scale) {
        return 256;
    }

    @Override
    public double getTileSizeMeters(double latitude, int gridSize) {
        return 10;
    }

    @Override
    public int getOuterStep() {
        return 10;
    }

    @Override
    public VRLatLonCoordinate coordinateFromTileCoordinate(double tileX, double tileY, int gridSize) {
        // Divides by yScale before removing the 90 offset, the reverse of the order
        // toTileCoordinates uses.
        return new VRLatLonCoordinate(((tileY / yScale) - 90), (tileX - 180));
    }

    @Override
    public int getStepForZoom(int zoom) {
        // Every zoom maps to step 100, matching the upper and lower steps below.
        return 100;
    }

    @Override
    public int getZoomForStep(int i) {
        // Passes the step through unchanged, so step 100 reads back as zoom 100.
        return i;
    }

    @Override
    public int getUpperStep(int scale) {
        return 100;
    }

    @Override
    public int getLowerStep(int scale) {
        return 100;
    }
}
