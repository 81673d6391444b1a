/*
 * Serves map tiles for a map whose geometry follows one rule for all steps. A tile's size in
 * meters and pixels comes from the section size, tile size and base zoom. Tile coordinates are
 * eastings and northings divided by that size, with the grid shifted to line up with the map's
 * left and top bounds. Loading follows the same stages as the hybrid provider: drawer, then disk
 * cache or untethered file, then a TileRequest to the phone. Untethered tiles are read from the
 * route folder by map id, step and indices, and tiles passed through addTile also request a
 * redraw.
 */
package com.normetia.viewranger.android.fragments.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.TilesDiskLruCache;
import com.normetia.viewranger.android.utils.UntetherUtils;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.payloads.BitmapPayload;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileRequest;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AsyncLocalTileProvider extends AsyncTileProvider {

	private MapDetails mapDetails;
	/**
	 * Only left and top are read: they line the tile grid up in the coordinate methods and rebase
	 * indices in loadUntethered.
	 */
	private VRRectangle bounds;
	private VRRectangle my_crop_rect;
	/**
	 * Only the length is read: it caps the doublings in getZoomForStep, and its being set makes
	 * isReady true.
	 */
	private boolean[] steps;
	/**
	 * Overwritten by the constructor; it caps both the pixel and the meter size of a tile.
	 */
	private int my_section_size = 2048;

	public AsyncLocalTileProvider(MapDetails aMapDetails) {
		super(aMapDetails.id, aMapDetails.version, new TilesDiskLruCache("map-tiles", 20), aMapDetails.innerStep, aMapDetails.outerStep);

		mTileSize = aMapDetails.tileSize;
		bounds = new VRRectangle(aMapDetails.bounds.left, aMapDetails.bounds.top, aMapDetails.bounds.right,
				aMapDetails.bounds.bottom);
		my_crop_rect = new VRRectangle(aMapDetails.crop_rect.left, aMapDetails.crop_rect.top, aMapDetails.crop_rect.right,
				aMapDetails.crop_rect.bottom);
		steps = new boolean[aMapDetails.steps.size()];
		for (int i = 0; i < aMapDetails.steps.size(); i++) {
			steps[i] = aMapDetails.steps.get(i);
		}
		my_section_size = aMapDetails.section_size;

		mBaseZoom = aMapDetails.baseZoom;

		setCountry(aMapDetails.country);

		this.mapDetails = aMapDetails;
	}

	public void loadTile(MapTile tile) {

		// With a route id but no route version no phone request is sent; loadUntethered rebases
		// indices for that case instead.
		if (routeId != null && routeVersion == null)
			return;

		int x = tile.getX();
		int y = tile.getY();
		int step = tile.getStep();

		VRLogger.logw("ALP","loadTile: "+x+"   "+y+"   "+step);
		TileRequest tileRequest = new TileRequest(new TileDetails(mapDetails, x, y, step, 1));
		tileRequest.setTimeout(20);
		VRApplication.getApp().getRequestHandler().sendRequest(tileRequest);
		// The drawer gets the tile, flagged true, before a reply; success fills and re-adds it, an
		// error passes it to tileError.
		mMapDrawer.addTile(tile, true);

		tileRequest.getObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<BitmapPayload>() {
					@Override
					public void call(BitmapPayload bitmapPayload) {
						// Runs on the main thread because of observeOn; a null bitmap ends here
						// without caching or adding.
						Bitmap bitmap = bitmapPayload.getImageBlocking();
						if (bitmap == null) {
							VRLogger.logw("ALP", "got not bitmap for tile " + tile);
							return;
						}

						tile.setBitmap(bitmap);
						VRLogger.logw("ALP", "gotTile: " + tile);
						saveToCache(tile, bitmapPayload.getImageData());
						addTile(tile);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						VRLogger.logw("ALP", "timeout for tile " + tile);
						mMapDrawer.tileError(tile);
					}
				});
	}

	@Override
	public Observable<Boolean> loadTiles(int startX, int startY, int tileCountX, int tileCountY, int step, CancelIndicator cancelIndicator) {
		if (tileCountX <= 0 || tileCountY <= 0) {
			return Observable.just(true);
		}

		VRLogger.logw("ALP", "loadTiles " + startX + " " + startY + " " + tileCountX + " " + tileCountY + " " + step);
		List<MapTile> tilesToLoad = new LinkedList<>();

		// Both loops include their end, so the grid is tileCountX + 1 by tileCountY + 1 tiles;
		// drawer hits are re-added at once and the rest go to the list form.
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

		if (cancelIndicator.isCancelled()) {
			return Observable.just(false);
		}

		return Observable.just(tilesToLoad)
				.flatMap(new Func1<List<MapTile>, Observable<MapTile>>() {

					@Override
					public Observable<MapTile> call(List<MapTile> tiles) {
						// Tiles found in the disk cache or by loadUntethered are added and removed
						// from the caller's list; only the rest reach loadTile, one true each. A
						// cancel part way ends the stream empty.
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
						loadTile(mapTile);

						return Observable.just(true);
					}
				});
	}

	public void addTile(MapTile tile) {
		mMapDrawer.addTile(tile);
		// The redraw lets a tile that arrives after a draw appear.
		mMapDrawer.requestRedraw();
	}

	@Override
	public VRDoubleRectangle getTileBounds(int step) {
		final int tileSizeMeters = (int) getTileSizeMeters(0, step);
		// Each side of the crop rectangle is divided by the tile size cut to whole meters.
		return new VRDoubleRectangle(my_crop_rect.left / tileSizeMeters, my_crop_rect.top / tileSizeMeters, my_crop_rect.right
				/ tileSizeMeters, my_crop_rect.bottom / tileSizeMeters);
	}

	@Override
	public VRLatLonCoordinate coordinateFromTileCoordinate(double TX, double TY, int step) {
		if (coordConvertor == null)
			return null;
		final int tileSizeMeters = (int) getTileSizeMeters(0, step);
		int bx = 0;
		int by = 0;
		// Shifts the grid so its lines fall on bounds.left modulo the tile size, with an offset in
		// (-size, 0]. Left 250300 with 1000 m tiles gives -700, and left -250300 gives -300. by
		// does the same for bounds.top.
		if (bounds != null && bounds.left % tileSizeMeters != 0) {
			bx = ((bounds.left < 0) ? (bounds.left % tileSizeMeters) : (bounds.left % tileSizeMeters - tileSizeMeters));
		}
		if (bounds != null && bounds.top % tileSizeMeters != 0) {
			by = ((bounds.top < 0) ? (bounds.top % tileSizeMeters) : (bounds.top % tileSizeMeters - tileSizeMeters));
		}
		// With left 250300 and 1000 m tiles, bx is -700, so TX 251 gives easting 251000 - 700 =
		// 250300, the left edge itself.
		VRENCoordinate coordEN = new VRENCoordinate(TX * tileSizeMeters + bx, TY * tileSizeMeters + by, coordConvertor.getCountry());
		VRDoublePoint latLon = coordEN.getLatLon();
		return new VRLatLonCoordinate(latLon.x, latLon.y);
	}

	@Override
	public VRDoublePoint toTileCoordinates(VRCoordinate coordinate, int step) {
		if (coordConvertor == null)
			return null;
		final VRDoublePoint pointEN = coordConvertor.convertLatLongToEN(coordinate.getLatitude(), coordinate.getLongitude(),
				coordSystem);
		final int tileSizeMeters = (int) getTileSizeMeters(0, step);
		int bx = 0;
		int by = 0;
		if (bounds != null && bounds.left % tileSizeMeters != 0) {
			bx = ((bounds.left < 0) ? (bounds.left % tileSizeMeters) : (bounds.left % tileSizeMeters - tileSizeMeters));
		}
		if (bounds != null && bounds.top % tileSizeMeters != 0) {
			by = ((bounds.top < 0) ? (bounds.top % tileSizeMeters) : (bounds.top % tileSizeMeters - tileSizeMeters));
		}
		// Inverse of coordinateFromTileCoordinate: easting 250300 with bx -700 gives (250300 +
		// 700) / 1000 = 251.
		double relativeTX = (pointEN.x - bx) / tileSizeMeters;
		double relativeTY = (pointEN.y - by) / tileSizeMeters;
		return new VRDoublePoint(relativeTX, relativeTY);
	}

	@Override
	public int getStepForZoom(int zoom) {
		int step = 0;
		// A zero base zoom returns step 0 instead of dividing by zero.
		if (mBaseZoom == 0)
			return step;
		// Counts halvings of the integer ratio: base 1000 and zoom 8000 give 8, 4, 2, 1, so step
		// 3; a zoom below the base gives 0. The result is then held between the inner step, as
		// lower limit, and the outer step.
		int mult = zoom / mBaseZoom;
		while (mult > 1) {
			mult /= 2;
			step++;
		}
		step = Math.max(step, getInnerStep());
		step = Math.min(step, getOuterStep());
		return step;
	}

	@Override
	public int getZoomForStep(int s) {
		int zoom = mBaseZoom;
		int i = 0;
		// Doubles the base zoom once per step, at most steps.length times: base 1000 and step 3
		// give 8000 when the array holds three or more entries.
		while (i < s && i < steps.length) {
			zoom = zoom * 2;
			i++;
		}
		return zoom;
	}

	@Override
	public double getTileSizeMeters(double lat, int step) {
		int step_res = VRMath.pow2(step);
		int virt_tile_size = getTileSizePx(step) * step_res;
		// The smaller of the section size and the pixel size times step_res is scaled by mBaseZoom
		// and divided by 10 with VRMath.divideRoundUp; lat is not used.
		return VRMath.divideRoundUp(Math.min(my_section_size, virt_tile_size) * mBaseZoom, 10);
	}

	@Override
	public int getTileSizePx(int step) {
		int step_res = VRMath.pow2(step);
		// Section size divided by step_res with VRMath.divideRoundUp, never more than mTileSize.
		return Math.min(VRMath.divideRoundUp(my_section_size, step_res), mTileSize);
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public boolean isReady() {
		// The constructor always sets steps, so this is true once the provider exists.
		return steps != null;
	}

	@Override
	public int getUpperStep(int z) {
		// Steps here rise toward the outer step, unlike the hybrid provider: one up, capped at
		// getOuterStep().
		z = Math.min(z + 1, getOuterStep());
		return z;
	}

	@Override
	public int getLowerStep(int z) {
		z = Math.max(z - 1, getInnerStep());
		return z;
	}

	public int getOuterStep() {
		return mOuterStep;
	}

	public int getInnerStep() {
		return mInnerStep;
	}

	@Override
	public boolean loadUntethered(MapTile tile) {
		// Untethered files are looked up only under a route folder, so without a route id this
		// returns false.
		if (routeId == null)
			return false;
		// This holds the tile size in meters at this step, so metersX and metersY are the tile
		// indices scaled to meters.
		float metersPerPx = (float) getTileSizeMeters(0, tile.getStep());
		float metersX = tile.getX() * metersPerPx;
		float metersY = tile.getY() * metersPerPx;

		int xTile = tile.getX();
		int yTile = tile.getY();

		// With no route version, or version 0, indices are rebased to bounds.left and bounds.top
		// and cut toward zero: x 260 with 1000 m tiles and left 250300 gives (260000 - 250300) /
		// 1000 = 9.7, so 9.
		if (routeVersion == null || routeVersion == 0) {
			xTile = (int) ((metersX - bounds.left) / metersPerPx);
			yTile = (int) ((metersY - bounds.top) / metersPerPx);
		}

		String utnetherFile = getUntetherFilename(tile.getStep(), xTile, yTile);
		File routeFolder = UntetherUtils.getRouteFolder(routeId);
		File mapFolder = new File(routeFolder, "map");
		File file = new File(mapFolder, utnetherFile);
		File legacy = new File(mapFolder, getLegacyCacheFilename(tile.getStep(), tile.getX(), tile.getY()));
		// The new path wins over the legacy one, which uses the tile's own unrebased indices; with
		// neither present the tile is not touched.
		File tileFile = null;
		if (file.exists())
			tileFile = file;
		else if (legacy.exists())
			tileFile = legacy;
		else
			return false;
		try {
			// A file that fails to decode leaves a null bitmap and so returns false; an exception
			// is printed and also returns false.
			Bitmap decodeFile = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
			tile.setBitmap(decodeFile);
			return tile.getBitmap() != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getUntetherFilename(int z, int x, int y) {
		// A relative path of nested folders, map id then step then x then y, resolved under the
		// route's map folder.
		return mapId + "/" + z + "/" + x + "/" + y;
	}

	@Override
	public float getXTiles(int step) {
		// No finite tile count is reported in either direction.
		return Float.MAX_VALUE;
	}

	@Override
	public float getYTiles(int step) {
		return Float.MAX_VALUE;
	}
}
