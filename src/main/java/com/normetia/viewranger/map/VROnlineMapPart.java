/*
 * Serves one online map layer as a grid of remote tiles over a fixed bounds rectangle. initFrom
 * fills in the scale, the bounds, the zoom layer range, the tile URL template and a per-map
 * network thread pool, and it must run before the other methods. loadPartsForRect maps a view
 * rectangle onto tile columns and rows for a chosen layer, keeps reusable sub-tiles from the
 * previous grid, and queues the rest on the load stack. loadSubTile fills the URL template,
 * fetches from the cache or the network, shrinks the bitmap if needed, and passes it to
 * imageLoaded. Each fetch gets a cancel indicator so that clearLoadRequests can stop it.
 */
package com.normetia.viewranger.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.util.Pair;

import com.normetia.util.V;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.utils.OnlineMapTileLoader;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.TranslationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VROnlineMapPart extends VRMapPart {

    public VROnlineMapPart(VRMapLoadStack map_load_stack, VRMapDrawRequestHandler map_draw_request_handler) {
        super(map_load_stack, map_draw_request_handler);
    }


    private OnlineMapInfo mMapInfo = null;
    private String mTileUrl = null;


    @Override
    public boolean initFromFile(String map_filename) {
	return true;
    }

    /**
     * Returns false when the map has no scale or a zero scale. In that case the country and map
     * info are already set, but the bounds, URL and executor are left unset.
     */
    public boolean initFrom(OnlineMapInfo map) {
        mMapInfo = map;
        my_country = mMapInfo.getCountry();

        if (mMapInfo.getNumScale() == null || mMapInfo.getNumScale().intValue() == 0) {
            return false;
        }
        // Integer division, so 25000 becomes 25 and any value under 1000 becomes 0.
        my_scale = mMapInfo.getNumScale().intValue() / 1000;

        // Built from the west, south, east and north edges, each truncated to an int.
        final VRRectangle rect = new VRRectangle(mMapInfo.getBounds().getWest().intValue(), mMapInfo.getBounds().getSouth().intValue(), mMapInfo.getBounds().getEast().intValue(), mMapInfo.getBounds().getNorth().intValue());

        my_bounds = rect;
        mVisibleMapBounds = new VRRectangle(rect);
        mDrawSaveBounds = mMapInfo.getDrawSaveBounds();

        my_licensed = true;

        my_copyright = mMapInfo.getCopyright();
        previewUrl = mMapInfo.getPreview();

        supplierLogo = mMapInfo.getIconURL();
        mTileUrl = mMapInfo.getURL();
        mMaxLayer = mMapInfo.getMaxLayer();
        mMinLayer = mMapInfo.getMinLayer();
        int maximumThreads = mMapInfo.getMaximumThreads();

        // The pool size comes from the map's thread limit, with a 10 second keep-alive. Its name
        // includes the country and scale.
        mNetworkLoadExecutor = new VRSchedulers.NamedThreadPoolExecutor(maximumThreads, 10L, TimeUnit.SECONDS, "hybridtile_" + (int) my_country + "_" + my_scale);
        mNetworkLoadScheduler = Schedulers.from(mNetworkLoadExecutor);
        return true;
    }

    public OnlineMapInfo getMapInfo() {
	return mMapInfo;
    }

    @Override
    public boolean isHybridOnlineMap()
    {
	return true;
    }

    private VRRectangle mVisibleMapBounds = null;
    private VRCoordinateRect mDrawSaveBounds = null;
    private int mMinLayer = -1;
    private int mMaxLayer = -1;

    /**
     * Answers from the whole visible bounds, not from which sub-tiles are loaded.
     */
    @Override
    public boolean anySubTilesInsideRect(VRRectangle other_rect) {
        if (!mVisibleMapBounds.intersects(other_rect))
            return false;
        else
            return true;
    }

    @Override
    public boolean isPointCovered(VRIntegerPoint point) {
        if (mVisibleMapBounds.containsPoint(point))
            return true;
        return false;
    }

    /**
     * A synthetic name, since no file backs this map. Country 44 at scale 25 gives "online-44-25".
     */
    @Override
    public String getFilename() {
        return "online-" + (int) getCountry() + "-" + getScale();
    }

    @Override
    public VRCoordinateRect getZoomBounds() {

        // Passing my_scale twice makes the delta 0, so the zoom is mMaxLayer, raised to mMinLayer
        // if that is higher.
        Pair<Integer, Integer> zoomAndLoadScale = getZoomAndLoadScale(my_scale, my_scale);
        VRCoordinateRect upperBound = mDrawSaveBounds;

        if (upperBound == null) {
            upperBound = getCoordinateBounds();
        }

        // Centred on the draw-save bounds when present, otherwise on the whole coordinate bounds.
        return VRCoordinateRect.fromCenterAndZoom(upperBound.center(), zoomAndLoadScale.first);
    }


    @Override
    public String getTitle() {
        return "Online " + TranslationUtils.getNameOfCountry(getCountry()) + " " + getScale();
    }

    /**
     * Drops one layer below the maximum for each doubling of needed over target scale, using
     * integer division before the log. Below the minimum layer it clamps and returns a multiplier
     * of 2 to the shortfall. Example with max 17, min 12, target 25, needed 1600: 1600/25 is 64,
     * log2 is 6, zoom 11 clamps to 12 with multiplier 2.
     */
    private Pair<Integer, Integer> getZoomAndLoadScale(int target_scale, int really_needed_scale) {

        final int deltaScale = (int) VRMath.logBase2(Math.max(really_needed_scale, target_scale) / target_scale);
        int zoom = mMaxLayer - deltaScale;
        int multiplier = 1;

        if (zoom < mMinLayer) {
            final int i = VRMath.pow2(mMinLayer - zoom);
            multiplier = i;
            zoom = mMinLayer;
        }

        return new Pair<>(zoom, multiplier);

    }

    /**
     * Guarded by locking on the list itself. Entries are removed only in clearLoadRequests, so the
     * list grows with each loadSubTile until the next clear.
     */
    ArrayList<CancelIndicator> mOngoingRequests = new ArrayList<CancelIndicator>();

    @Override
    public void clearLoadRequests() {
        super.clearLoadRequests();
        synchronized (mOngoingRequests) {
            final Iterator<CancelIndicator> iterator = mOngoingRequests.iterator();
            while (iterator.hasNext()) {
                CancelIndicator next = iterator.next();
                if (next != null) {
                    next.cancel();
                }
                iterator.remove();
            }
        }
    }

    private VRSchedulers.NamedThreadPoolExecutor mNetworkLoadExecutor = null;
    private Scheduler mNetworkLoadScheduler = null;

    @Override
    public void loadPartsForRect(VRRectangle in, int really_needed_scale, int target_scale) {
        // Outside the visible bounds, or at a target scale other than this map's (0 means any),
        // everything held is dropped.
        if (!in.intersects(mVisibleMapBounds) || (target_scale != 0 && target_scale != my_scale)) {
            clearBitmapArray();
            clearLoadRequests();
            return;
        }
        // Pending fetches are always cancelled before new ones are queued, so only the current
        // rectangle's tiles stay requested.
        clearLoadRequests();

	Pair<Integer, Integer> zoomAndLoadScale = getZoomAndLoadScale(target_scale != 0 ? target_scale : my_scale, really_needed_scale);
	if (zoomAndLoadScale == null) {
	    return;
	}

	int z_depth = zoomAndLoadScale.first;
	int loadScale = zoomAndLoadScale.second;

	final int tileSizeForZoomMap = getTileSizeForZoomMap(z_depth);

        final VRRectangle bounds = my_bounds;
        // Rows are counted from bounds.bottom in tile-size steps, growing as y falls, and columns
        // from bounds.left, growing with x. With a tile size of 1000, left 0, in.left 2500 and
        // in.right 4100, columns run from 2 to 4.
        final int i_start = (bounds.bottom - in.bottom) / tileSizeForZoomMap;
        final int i_end = (bounds.bottom - in.top) / tileSizeForZoomMap;
        final int j_start = (in.left - bounds.left) / tileSizeForZoomMap;
        final int j_end = (in.right - bounds.left) / tileSizeForZoomMap;

        // The grid is column-major: index = column * b2 + row.
        int b2 = i_end - i_start + 1; // Height of new my_map_tile_array
        int w = j_end - j_start + 1; // Width of new my_map_tile_array
        int array_size = b2 * w;

        // Above 1700 tiles nothing is loaded; the grid is emptied and a redraw is requested so the
        // old sub-tiles disappear.
        if (array_size > 1700)
        {
            clearBitmapArray();
            clearLoadRequests();
            if (my_map_draw_request_handler != null)
	            my_map_draw_request_handler.requestDraw();

            return;
        }

        // Copy across any sub-tile bitmap references that
        // can still be used from the current array.
        VRMapSubTileArray new_my_map_tile_array = new VRMapSubTileArray(array_size);

        // Reuse is valid only if the old grid had the same zoom and load scale, since otherwise
        // the same indices name different tiles.
        if (my_map_tile_array != null && z_depth == my_array_zoom && loadScale == my_array_load_scale)
        {
            for (int x = my_x_start_col; x <= my_x_end_col; x++)
            {
                if (x < j_start || x > j_end)
                    continue; // out of range

                for (int y = my_y_start_col; y <= my_y_end_col; y++)
                {
                    if (y < i_start || y > i_end)
                        continue; // out of range

                    // Copy across the overlapping part
                    int old_index = ((x - my_x_start_col) * my_array_y_height) + (y - my_y_start_col);
                    // The old index uses the old grid's origin and height; the new index uses the
                    // new grid's origin and height.
                    int new_index = ((x - j_start) * b2) + (y - i_start);
                    new_my_map_tile_array.transposeSubTile(new_index, my_map_tile_array, old_index);
                    // Clearing the old slot after the copy keeps clearBitmapArray below from
                    // reaching a sub-tile that the new grid now holds.
                    my_map_tile_array.removeSubTile(old_index); // so not destroyed

                }
            }
        }

        // Destroy any bitmaps in old array that we aren't using
        clearBitmapArray();

	// Records the grid geometry so that the next call can map old indices onto new ones.
	my_map_tile_array = new_my_map_tile_array;
	my_array_y_height = b2;
	my_x_start_col = j_start;
	my_x_end_col = j_end;
	my_y_start_col = i_start;
	my_y_end_col = i_end;
	my_array_load_scale = loadScale;
	my_array_zoom = z_depth;

	for (int j = j_start; j <= j_end; j++)
	{
            for (int i = i_start; i <= i_end; i++)
            {
                int array_index = ((j - j_start) * b2) + (i - i_start);
                if (my_map_tile_array.isSubTileLoaded(array_index) || my_map_tile_array.isSubTileNonExistent(array_index))
                    continue; // already loaded/failed to load

                // The tile rectangle is clipped to the view; its centre drives both the coverage
                // test and the request.
                VRRectangle intersected_rect = ijToRect(j, i, tileSizeForZoomMap);
                intersected_rect.setToIntersectRect(intersected_rect, in);

                // Skips tiles whose centre another map already covers. The scale is multiplied by
                // 1000 to undo the division in initFrom.
                if (VRApplication.getApp().getMapController().isPointCovered(intersected_rect.getCenterPoint(), target_scale * 1000, false)) {
                    continue;
                }
                // The request carries the column j, the row i, the zoom and the load scale;
                // loadSubTile later reads them back from the stack item.
                my_map_load_stack.addLoadRequest(this, j, i, z_depth, loadScale, my_scale, in.getCenterPoint(), intersected_rect);
            }
	}

	if (V.logging())
		VRDebug.logDebug(7, "VROnlineMapPart: calling getCacheManager()");

    // Reached only when the early returns above were not taken.
    VRApplication.getApp().getMapController().getCacheManager().layerChanged(mMapInfo);
    }

    @Override
    protected int getTileSizeForZoomMap(int zoomMap) {
        final int sizeMetersAtMaxStep = mMapInfo.getTileSizeMetersAtMaxStep();
        return sizeMetersAtMaxStep * VRMath.pow2(mMapInfo.getMaxLayer().intValue() - zoomMap);
    }

    @Override
    public String getCompatibilityKey() {
        // Built once and cached, with two fixed zero fields.
        if (mCompatibilityKey == null) {
            mCompatibilityKey = String.format("%s-%s-%s-%s-%s-%s", getCountry(), getScale(), getSectionSizeMetres(), 0, 0, getTileSize());
        }
        return mCompatibilityKey;
    }

    @Override
    public LoadRequired isLoadRequired(int min_x, int min_y, int max_x, int max_y) {
        return super.isLoadRequired(min_x, min_y, max_x, max_y);
    }

    // Loads a single sub-tile from the cache or the network
    @Override
    public void loadSubTile(final VRMapLoadStack.VRMapStackItem stackItem, VRMapImageLoader map_image_loader, final LoadPartFailedHandler load_part_failed_handler)
    {

        // %VRI receives stackItem.i and %VRJ receives stackItem.j. The cache-only call takes (x,
        // y, z) while the network call takes (z, x, y).
        final int x = stackItem.i;
        final int y = stackItem.j;
        final int z = stackItem.zoom;
        String downloadURL = mTileUrl.replace("%VRZ", "" + z).replace("%VRI", "" + x).replace("%VRJ", "" + y);

        // Registered before the fetch starts, so that clearLoadRequests can cancel it while it
        // runs.
        final CancelIndicator ci = new CancelIndicator();

        synchronized (mOngoingRequests) {
            mOngoingRequests.add(ci);
        }

        // skip network load if the queue is too big
        (mNetworkLoadExecutor != null && mNetworkLoadExecutor.getQueue().size() > 20000
                ? OnlineMapTileLoader.loadFromCache(mMapInfo.getIdAsInt(), x, y, z, ci)
                : OnlineMapTileLoader.loadFromCacheOrNetwork(downloadURL, mMapInfo.getIdAsInt(), z, x, y, mNetworkLoadScheduler, ci))
        .subscribe(new Action1<Bitmap>() {
	    @Override
	    public void call(Bitmap bitmap) {
		    // A null bitmap is dropped silently; it is not reported as a failure.
		    if (bitmap == null)
			return;


		    // Shrinks the tile by the load multiplier so that a clamped layer's tile fits the
		    // finer grid it stands in for.
		    bitmap = resizeBitmap(bitmap, stackItem.loadScale);
                    VRMapSubTile subTile = new VRMapSubTile(bitmap, stackItem.zoom, (byte) 0);
                    imageLoaded(subTile, stackItem.i, stackItem.j, stackItem.loadScale);

                    if (my_map_draw_request_handler != null)
		    my_map_draw_request_handler.requestDraw();
	    }
		},
        new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				// Only errors from the fetch reach the failure handler, together with the stack
				// item.
				load_part_failed_handler.loadingMapPartFailed(stackItem);
			}
        });

    }
    /**
     * The output is square, with each side equal to the source width divided by loadScale; a
     * 256-pixel tile at 2 becomes 128 by 128. Scaling uses filtering, and the source bitmap is not
     * recycled here.
     */
    private Bitmap resizeBitmap(Bitmap src, int loadScale) {
	if (loadScale == 1)
	{
	    return src;
	}
	else
	{
	    Paint paint = new Paint();
	    paint.setColor(Color.BLACK);
	    paint.setStyle(Paint.Style.FILL);
	    Bitmap src_resized = Bitmap.createBitmap(src.getWidth() / loadScale, src.getWidth() / loadScale, Bitmap.Config.ARGB_8888);
	    Canvas temp_canvas = new Canvas(src_resized);
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	    paint.setFilterBitmap(true);
	    temp_canvas.drawBitmap(src, null, new RectF(0, 0, src_resized.getWidth(), src_resized.getHeight()), paint);
	    paint.setColor(Color.argb(0, 0, 0, 0));
	    temp_canvas.drawRect(0, 0, src_resized.getWidth(), src_resized.getHeight(), paint);
	    return src_resized;
	}

    }


    @Override
    protected VRRectangle ijToRect(int i, int j, int tileSizeForZoomMap) {
        int j1 = -j;
        // Column i spans from left + i * size to left + (i + 1) * size. Row j runs downward from
        // bounds.bottom; with a size of 1000, a bottom of 0 and j of 2, its second y is -3000 and
        // its first y is -2000.
        return new VRRectangle(tileSizeForZoomMap * i + my_bounds.left, tileSizeForZoomMap * (j1 + 0) + my_bounds.bottom, (i + 1) * tileSizeForZoomMap + my_bounds.left, tileSizeForZoomMap * (j1 - 1) + my_bounds.bottom);
    }

}
