/*
 * Serves map tiles for a map whose geometry is given per step: each StepInfo supplies the bounds,
 * tile size in meters and pixels, and zoom for one step, and the geometry methods read it from the
 * steps table. Loading runs in stages. The grid form takes tiles mMapDrawer already holds. The
 * list form then, on getScheduler(), takes tiles found in the disk cache or as untethered files.
 * Each tile still missing goes to the phone as a TileRequest, whose reply fills the tile, caches
 * it and hands it to the drawer.
 */
package com.normetia.viewranger.android.fragments.map;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.TilesDiskLruCache;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.payloads.BitmapPayload;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.StepInfo;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AsyncHybridTileProvider extends AsyncTileProvider {

	private final MapDetails mapDetails;
	protected int mInnerStep;
	protected int mOuterStep;
	/**
	 * Step number to its StepInfo, filled once in the constructor; a later entry with the same
	 * step replaces an earlier one.
	 */
	private SparseArray<StepInfo> steps = new SparseArray<>();

	public AsyncHybridTileProvider(MapDetails aMapDetails) {
		super(aMapDetails.id, aMapDetails.version, new TilesDiskLruCache("map-tiles-vrc-sub", 20), aMapDetails.innerStep, aMapDetails.outerStep);

		mapDetails = aMapDetails;
		mInnerStep = aMapDetails.innerStep;
		mOuterStep = aMapDetails.outerStep;
		mBaseZoom = aMapDetails.baseZoom;

		setCountry(aMapDetails.country);

		for (StepInfo step : aMapDetails.stepInfos) {
			steps.put(step.getStep(), step);
		}
	}

	public void loadTile(MapTile tile) {

		// With a route id but no route version, no request is sent and the tile is left untouched.
		if (routeId != null && routeVersion == null)
			return;

		int x = tile.getX();
		int y = tile.getY();
		int step = tile.getStep();

		VRLogger.logw("ALP","loadTile: "+x+"   "+y+"   "+step);
		TileRequest tileRequest = new TileRequest(new TileDetails(mapDetails, x, y, step, 1));
		tileRequest.setTimeout(20);
		VRApplication.getApp().getRequestHandler().sendRequest(tileRequest);
		// The drawer gets the tile, flagged true, before any bitmap exists; the reply or error
		// handler below settles it later.
		mMapDrawer.addTile(tile, true);

		tileRequest.getObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<BitmapPayload>() {
					@Override
					public void call(BitmapPayload bitmapPayload) {
						// This runs on the main thread because of observeOn above; a null bitmap
						// ends here, with nothing cached or added.
						Bitmap bitmap = bitmapPayload.getImageBlocking();
						if (bitmap == null) {
							VRLogger.logw("ALP", "got not bitmap for tile " + tile);
							return;
						}

						tile.setBitmap(bitmap);
						VRLogger.logw("ALP", "gotTile: " + tile);
						// Storing the raw image data lets loadFromCache serve this tile on a later
						// pass without a request.
						saveToCache(tile, bitmapPayload.getImageData());
						addTile(tile);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// Every error ends here, not only a timeout. The tile keeps no bitmap and is
						// dropped, so the next load asks for it again.
						VRLogger.logw("ALP", "timeout for tile " + tile);
						mMapDrawer.tileError(tile);
					}
				});
	}

	@Override
	public Observable<Boolean> loadTiles(int startX, int startY, int tileCountX, int tileCountY, int step, CancelIndicator cancelIndicator) {
		// An empty or negative grid touches nothing and reports success at once.
		if (tileCountX <= 0 || tileCountY <= 0) {
			return Observable.just(true);
		}

		VRLogger.logw("ALP", "loadTiles " + startX + " " + startY + " " + tileCountX + " " + tileCountY + " " + step);
		List<MapTile> tilesToLoad = new LinkedList<>();

		// Both loops include their end, so counts of 2 and 3 visit 3 by 4 = 12 tiles. Tiles the
		// drawer already holds are re-added at once; the rest become bitmap-less tiles for the
		// list form.
		for (int y = startY; y <= startY + tileCountY; y++) {
			for (int x = startX; x <= startX + tileCountX; x++) {
				MapTile cachedTile = mMapDrawer.getCachedTile(x, y, step);
				if (cachedTile != null) {
					mMapDrawer.addTile(cachedTile);
				} else {
					MapTile tile = new MapTile(null, x, y, step, 1);
					VRLogger.logw("ALP","tile to load "+tile);
					tilesToLoad.add(tile);
				}
			}
		}
		return loadTiles(tilesToLoad, cancelIndicator);
	}

	/**
	 * The map engine's form: the tiles are loaded as the list form does (the step is already
	 * applied in the list).
	 */
	@Override
	public Observable<Boolean> loadTiles(java.util.ArrayList<MapTile> tiles, int step, CancelIndicator cancelIndicator) {
		return loadTiles((List<MapTile>) tiles, cancelIndicator);
	}

	protected Observable<Boolean> loadTiles(List<MapTile> tilesToLoad, CancelIndicator cancelIndicator) {

		// A cancel before the work starts yields a single false.
		if (cancelIndicator.isCancelled()) {
			return Observable.just(false);
		}

		return Observable.just(tilesToLoad)
				.flatMap(new Func1<List<MapTile>, Observable<MapTile>>() {

					@Override
					public Observable<MapTile> call(List<MapTile> tiles) {
						// Each tile found in the disk cache or as an untethered file is added and
						// removed from the caller's list, so only tiles still missing reach
						// loadTile. A cancel part way through ends the stream with no items.
						Iterator<MapTile> iterator = tiles.iterator();
						while (iterator.hasNext()) {
							if (cancelIndicator.isCancelled()) {
								return Observable.empty();
							}
							MapTile tile = iterator.next();
							if (loadFromCache(tile) || loadUntethered(tile)) {
								VRLogger.logw("ALP","tile loaded from cache or untether "+tile);
								addTile(tile);
								iterator.remove();
							}
						}

						return Observable.from(tiles);
					}
				})
				.subscribeOn(getScheduler())
				.flatMap(new Func1<MapTile, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(MapTile mapTile) {
						// One true is emitted per tile sent to the phone, so a list served
						// entirely locally completes without items.
						loadTile(mapTile);

						return Observable.just(true);
					}
				});
	}

	protected void addTile(MapTile tile) {
		mMapDrawer.addTile(tile);
	}

	@Override
	public double getTileSizeMeters(double lat, int step) {
		// The step must be one listed in the map details, or steps.get returns null and this
		// throws. lat is not used.
		return steps.get(step).getTileSizeMeters();
	}

	@Override
	public VRDoubleRectangle getTileBounds(int step) {
		// The grid starts at tile 0,0 and the counts are cut to whole tiles, so 25.6 tiles across
		// gives a width of 25.
		return new VRDoubleRectangle(0, 0, (int) getXTiles(step), (int) getYTiles(step));
	}

	@Override
	public float getYTiles(int step) {
		MapDetails.Bounds bounds = steps.get(step).getBounds();
		int tileSize = (int) getTileSizeMeters(0d, step);
		// The count is measured from the bottom edge. A height of 50000 with 2000 m tiles gives 25.
		return (bounds.top - bounds.bottom) / tileSize;
	}

	@Override
	public float getXTiles(int step) {
		MapDetails.Bounds bounds = steps.get(step).getBounds();
		// The cast cuts the tile size to whole meters, so 2000.7 is used as 2000.
		int tileSize = (int) getTileSizeMeters(0d, step);
		return (bounds.right - bounds.left) / tileSize;
	}

	@Override
	public int getTileSizePx(int step) {
		return steps.get(step).getTileSizePx();
	}

	@Override
	public VRCoordinate coordinateFromTileCoordinate(double TX, double TY, int step) {
		double tileSize = getTileSizeMeters(0d, step);
		VRRectangle boundsRect = steps.get(step).getBoundsRect();
		// Tile units count from the left and bottom edges of the step's bounds: TX 2.5 with 2000 m
		// tiles and left 100000 gives easting 105000.
		double EN_x = TX * tileSize + boundsRect.left;
		double EN_y = TY * tileSize + boundsRect.bottom;
		return new VRENCoordinate(EN_x, EN_y, coordConvertor.getCountry());
	}

	@Override
	public VRDoublePoint mapCoordinateFromTileCoordinate(double TX, double TY, int step) {
		double tileSize = getTileSizeMeters(0d, step);
		VRRectangle boundsRect = steps.get(step).getBoundsRect();
		// Same arithmetic as coordinateFromTileCoordinate, but the result stays a plain point with
		// no country attached.
		double EN_x = TX * tileSize + boundsRect.left;
		double EN_y = TY * tileSize + boundsRect.bottom;

		return new VRDoublePoint(EN_x, EN_y);
	}

	@Override
	public VRDoublePoint toTileCoordinates(VRCoordinate coordinate, int step) {

		VRDoublePoint convertLatLongToEN = coordConvertor.convertLatLongToEN(coordinate.getLatitude(),
				coordinate.getLongitude(), coordSystem);

		MapDetails.Bounds bounds = steps.get(step).getBounds();
		int tileSize = (int) getTileSizeMeters(0d, step);

		Log.w("Harlan" ,"toTileCoordinates "+coordinate+"EN("+convertLatLongToEN+") size:"+tileSize+" bounds: "+bounds);

		// Inverse of the two methods above, with the tile size cut to an int: easting 105000, left
		// 100000 and 2000 m tiles give 2.5.
		double offset_x = (convertLatLongToEN.x - bounds.left) / tileSize;
		double offset_y = (convertLatLongToEN.y - bounds.bottom) / tileSize;
		return new VRDoublePoint(offset_x, offset_y);
	}

	@Override
	public int getStepForZoom(int zoomLevel) {

		// The computed step is capped at mInnerStep first and then raised to at least mOuterStep,
		// so mOuterStep wins when it exceeds mInnerStep.
		int max = Math.max(Math.min(20 - VRMath.intLogBase2(zoomLevel / 1000), mInnerStep), mOuterStep);
		StepInfo stepInfo = steps.get(max);
		if (stepInfo != null) {
			return max;
		}

		// fall back to the available step whose zoom is closest to the requested one
		int stepToUse = -1;
		int minDiff = Integer.MAX_VALUE;
		for (int i = 0; i < steps.size(); i++) {
			int key = steps.keyAt(i);
			StepInfo stepI = steps.get(key);
			int diff = Math.abs(stepI.getZoom() - zoomLevel);
			// Strict less-than keeps the first of equal distances, and SparseArray walks keys in
			// ascending order, so ties go to the lower step.
			if (diff < minDiff) {
				minDiff = diff;
				stepToUse = key;
			}
		}

		if (stepToUse >= 0) {
			return steps.get(stepToUse).getStep();
		}

		// Reached when the table is empty or when the closest key is negative.
		return -1;
	}

	@Override
	public int getZoomForStep(int step) {
		// Each step below mInnerStep doubles the zoom: base 1000, inner step 5 and step 3 give
		// 4000, cut to an int.
		double zoom = mBaseZoom * Math.pow(2, mInnerStep - step);
		return (int) zoom;
	}

	@Override
	public int getUpperStep(int z) {
		// One step down, never below mOuterStep; z is kept when that step has no StepInfo.
		int upper = Math.max(mOuterStep, z - 1);
		if (steps.get(upper) != null)
			return upper;

		return z;
	}

	@Override
	public int getLowerStep(int z) {
		// One step up; z is kept when that step has no StepInfo.
		int lower = Math.max(mOuterStep, z + 1);
		if (steps.get(lower) != null)
			return lower;

		return z;
	}

	@Override
	public boolean isReady() {
		// steps is set at construction, so this is false only when the map details listed no
		// steps.
		return steps != null && steps.size() > 0;
	}
}
