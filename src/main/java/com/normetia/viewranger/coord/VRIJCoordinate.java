/*
 * Identifies one tile of an online map by column i, row j and zoom step. Columns are counted from
 * the west edge of the map bounds and rows from the south edge, with the tile's metre size per
 * step coming from getTileSizeForStep. Both constructors, convertToLatLon and getYTiles depend on
 * that size, and latitude/longitude are filled lazily from the tile's south-west corner through
 * the shared VRCoordConvertor. Helpers list child tiles at a finer step, test containment by i/j
 * or by flipped-row indices, and build bounds from this corner and the corner of the diagonal
 * neighbour.
 */
package com.normetia.viewranger.coord;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;

import java.util.ArrayList;
import java.util.Collection;

public class VRIJCoordinate extends VRCoordinate {
	private int i;
	private int j;
	private int step;
	/**
	 * This default is replaced by map.getTileSize() in both constructors before any size
	 * calculation.
	 */
	private int tileSizePx = 256;

	private OnlineMapInfo map;

	public VRIJCoordinate(int i, int j, int step, OnlineMapInfo map) {
		this.i = i;
		this.j = j;
		this.step = step;
		this.map = map;
		tileSizePx = map.getTileSize();
	}

    public int getI() {
        return i;
    }

    public int getJ() {
        return j;
    }

	public VRIJCoordinate(VRCoordinate coordinate, int step, OnlineMapInfo map) {
		tileSizePx = map.getTileSize();
		this.step = step;
		this.map = map;
		int tileSize = getTileSizeForStep(step, map);

		VRIntegerPoint mgp = coordinate.getEN(map.getCountry()).asIntegerPoint();
		VRIntegerPoint ref = new VRIntegerPoint(map.getBounds().getWest().intValue(), map.getBounds().getSouth().intValue());

		// The result is truncated toward zero after subtracting. For example, tile size 1000,
		// easting 12500 and west bound 2000 give 12.5 - 2 = 10.5, so i = 10.
		int x = (int) ((double) mgp.x / tileSize - (double) ref.x / tileSize);
		int y = (int) ((double) mgp.y / tileSize - (double) ref.y / tileSize);

		this.i = x;
		this.j = y;
	}

	public int getYforOpenStreetMap() {
		// Flips the row so that counting starts at the top; with 8 rows, j = 0 becomes 7.
		return (int) this.getYTiles(step) - j - 1;
	}

	public VRCoordinateRect getTileBounds() {
		// The diagonal neighbour's south-west corner is this tile's north-east corner.
		return VRCoordinateRect.fromCoordinates(this, new VRIJCoordinate(i + 1, j + 1, step, map));
	}

	@Override
    public VRDoublePoint getEN(short projection) {
		CoordConvertor conv = VRCoordConvertor.getConvertor();
		convertToLatLon();
		return conv.convertLatLongToEN(mLatitude, mLongitude, conv.getCoordSystem(projection));
	}

	public Collection<VRIJCoordinate> getSubIJTiles(int tmpStep) {
		if (tmpStep < this.step)
			return null;
		if (tmpStep == this.step) {
			Collection<VRIJCoordinate> items = new ArrayList<VRIJCoordinate>(1);
			items.add(this);
			return items;
		}
		// d is the number of child tiles per side; step 3 into step 5 gives d = 4, which yields 16
		// tiles starting at (4i, 4j).
		int d = (int) Math.pow(2, (tmpStep - this.step));
		int si = this.i * d;
		int sj = this.j * d;
		Collection<VRIJCoordinate> items = new ArrayList<VRIJCoordinate>(d * d);
		for (int x = si; x < si + d; x++) {
			for (int y = sj; y < sj + d; y++) {
				items.add(new VRIJCoordinate(x, y, tmpStep, map));
			}
		}
		return items;
	}

	public boolean containsIJ(int x, int y, int tmpStep) {
		if (tmpStep == step) {
			return (x == i && y == j);
		} else if (tmpStep < step) {
			return false;
		}

		int d = 1 << (tmpStep - step);
		// Integer division maps a finer index to its ancestor at this step; with d = 4, x = 9
		// gives 2.
		return (x / d == i) && (y / d == j);
	}

	public boolean containsXY(int x, int y, int tmpStep) {
		// Same test as containsIJ, but against the flipped row.
		int tmpJ = getYforOpenStreetMap();
		if (tmpStep == step) {
			return (x == i && y == tmpJ);
		} else if (tmpStep < step) {
			return false;
		}

		int d = 1 << (tmpStep - step);
		return (x / d == i) && (y / d == tmpJ);
	}

	@Override
	protected void convertToLatLon() {

		short country = map.getCountry();

        int mapTileSizeMeters = getTileSizeForStep(step, map);

		// The long multiply keeps j times the metre size from overflowing int before the bound is
		// added.
		long southDouble = map.getBounds().getSouth() + j * (long) mapTileSizeMeters;
		long westDouble = map.getBounds().getWest() + i * (long) mapTileSizeMeters;

		VRDoublePoint latLon = VRCoordConvertor.getConvertor().convertENtoLatLong(westDouble, southDouble, VRCoordConvertor.getConvertor().getCoordSystem(country));

		mLatitude = latLon.x;
		mLongitude = latLon.y;
		mHasLatLon = true;
	}

	private float getYTiles(int tmpStep) {
		if (map.getCountry() == 0) {
			// Computes 256 * 2^step divided by the pixel tile size; 512 px tiles at step 3 give 4
			// rows.
			return (float) (256.0 * Math.pow(2, tmpStep) / tileSizePx);
		} else {
			int maxStepTileSize = getTileSizeForStep(tmpStep, map);
			// Computes the bounds height divided by the tile size at that step, truncated to whole
			// tiles.
			int y = (Math.abs(map.getBounds().getNorth() - map.getBounds().getSouth()) / maxStepTileSize);
			return y;
		}
	}

	public int getTileSizeForStep(int tmpStep, OnlineMapInfo _map) {
		if (_map.getCountry() == 17) {
			// it's inversed
			int s = 18 - tmpStep;
			// The size doubles for each step below 18; step 18 gives tileSizePx * 45 and step 17
			// gives twice that.
			int tileSizeMetric = VRMath.pow2(s) * tileSizePx * 45;
			return tileSizeMetric;
		}

		int maxStepTileSize = _map.getTileSizeMetersAtMaxStep();

		// The size doubles for each step below the map's max layer, so at maxLayer - 2 it is four
		// times the max-step size.
		int tileSizeMeters = maxStepTileSize * VRMath.pow2((int) _map.getMaxLayer() - tmpStep);
		return tileSizeMeters;
	}

	@Override
	public String toString() {
		return "ixj: " + i + " x " + j + "; step: " + step + "; lat: " + this.getLatitude() + "; lon: " + this.getLongitude();
	}

}
