/*
 * Manages a tiled online map layer. It turns a view rectangle and a scale into a zoom layer and a
 * grid of tile indices, keeps one list of tile objects per layer, and feeds a loader that
 * downloads, moves, decodes and draws those tiles one at a time. loadPartsForRect marks the tiles
 * a view needs and asks the controller for a load pass. Each startNextLoadRequest call then starts
 * at most one HTTP download, one move out of an alternative cache and one decode; download results
 * come back on a separate thread through imageDownloaded or imageDownloadFailed. changeSource
 * swaps the map source and resets zoom range, bounds and tile lists from cached online map info,
 * while the static downloadMapSelection fills the tile cache for a saved selection and blocks on
 * each download.
 */
package com.normetia.viewranger.map;

import android.os.AsyncTask;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map_new.data.CacheDetailsModel;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rx.Subscriber;

/**
 * Scale and tile size both follow from the zoom layer: scale is 450 * 2^(18 - layer) and a tile is
 * 2^(18 - layer) * pixels * 45 map units wide. Layer 18 with 256-pixel tiles gives scale 450 and
 * 11520-unit tiles, and each layer down doubles both. loadPartsForRect and drawParts lock this
 * object, while the tile list locks itself.
 */
public class VROnlineMapLayer {

    /**
     * Holds the per-layer tile lists plus the single downloading slot and the single decoding
     * slot. It is an inner class, so it reads this layer's zoom range and display layer directly.
     */
    private VROnlineMapTileList mTileList;
    /**
     * Set when a view update or a finished download leaves work for the loader;
     * startNextLoadRequest clears it once a pass finds nothing to decode or move.
     */
    private boolean mWorkToDo;
    /**
     * Taken from the source's canSaveRegion; it starts false and setDefaultValues does not reset
     * it.
     */
    private boolean mCanPreCacheTiles;
    /**
     * Receives load requests, draw requests and cache-size updates; it must be non-null before
     * loadPartsForRect or a download callback runs.
     */
    private VRMapController my_controller = null;
    /**
     * Map-unit extent of the source. Tile i, j spans from left + i * size to the right, and from
     * bottom - (j + 1) * size to bottom - j * size.
     */
    private VRRectangle my_bounds = new VRRectangle();
    private VRRectangle my_geographic_bounds = new VRRectangle();
    /**
     * Pixel width of one tile image. It is 256 unless the source gives another value, and it is
     * also the size handed to the image decoder.
     */
    private int my_tile_size_pixels;
    /**
     * For example, layer 11 with 256 pixels gives 2^7 * 256 * 45 = 1,474,560.
     */
    private int my_tile_size_map_units; // Calculated from the tile size in pixels and the current zoom layer

    private int my_minimum_zoom_layer;
    private int my_maximum_zoom_layer;
    /**
     * Clamped into the source's zoom range by loadPartsForRect and when a new source is applied;
     * it is 0 until one of them runs.
     */
    private int my_display_layer; // The current displayed zoom layer

    /**
     * Layer 3 gives 2^15 * 450 = 14,745,600.
     */
    private int my_maximum_scale; // Calculated from my_minimum_zoom_layer
    /**
     * Layer 18 gives 450.
     */
    private int my_minimum_scale; // Calculated from my_maximum_zoom_layer


    private String my_url_base;
    private String my_copyright;
    private String my_name;
    private String my_extension; // File extension of the tile images, eg "png"
    /**
     * Starts at 0, so the constructor's changeSource takes the new-source branch unless the
     * default id is also 0.
     */
    private int my_display_source; // Current selected online map source
    /**
     * Shared by all instances and filled by getCacheDir on the first lookup that finds a folder
     * path.
     */
    private static File sMyCacheDir = null;

    /**
     * Zoom range, bounds and tile lists come from changeSource, which applies them from its
     * subscriber callback rather than directly.
     */
    public VROnlineMapLayer(VRMapController controller) {
        mTileList = new VROnlineMapTileList();
        mWorkToDo = false;
        mCanPreCacheTiles = false;
        my_controller = controller;
        changeSource(VRConfigure.getOnlineMapDefaultSourceId());
    }

    public int getMinimumScale() {
        return my_minimum_scale;
    }

    public int getMaximumScale() {
        return my_maximum_scale;
    }

    public int getDisplaySource() {
        return my_display_source;
    }

    public String getCopyright() {
        return my_copyright;
    }

    public String getName() {
        return my_name;
    }

    public String getBaseUrl() {
        return my_url_base;
    }

    /**
     * A null folder path returns null without storing anything, so a later call looks the path up
     * again. Once the folder is set, later calls return it without checking the disk; mkdir
     * creates only the last folder level.
     */
    public static File getCacheDir() {
        if (sMyCacheDir == null) {
            // Create the cache folder if it doesnt already exist.

            String cachefolder_path = VRAppFolderManager.getOnlineMapCacheFolder();
            if (cachefolder_path == null) {
                return null;
            }

            // Create the folder if necessary
            sMyCacheDir = new File(cachefolder_path);
            if (!sMyCacheDir.exists()) {
                sMyCacheDir.mkdir();
            }
        }
        return sMyCacheDir;
    }

    /**
     * Downloads the tiles of an old online map selection into the tile cache, one after the other,
     * counting i from the map's left edge and j down from its north edge as loadPartsForRect does.
     * Tiles already on disk are skipped, unless forceRefresh is set on a first pass (previousErrors
     * -1); a retry pass (previousErrors 0 or more) fetches only the tiles still missing. Returns the
     * number of tiles not downloaded (those left by a cancel included), or -1 when the selection's
     * online map is unknown, so that no retry follows.
     */
    public static int downloadMapSelection(VROnlineMapSelection selection, VRProgressHandler progressHandler, boolean forceRefresh, int previousErrors) {
        // Blocks on the online map lookup; an empty result gives null and the early -1 return.
        OnlineMapInfo map = OnlineMaps.getOnlineMap(selection.getOnlineMapLayerId()).toBlocking().firstOrDefault(null);
        if (map == null || map.getURL() == null || map.getBoundsRect() == null || map.getTileSize() == null
                || map.getMinLayer() == null || map.getMaxLayer() == null) {
            return -1;
        }
        VRRectangle bounds = map.getBoundsRect();
        // Keyed by cache file name, so tiles covered by more than one grid rectangle are fetched
        // only once. Entries keep insertion order, least detailed zoom first.
        LinkedHashMap<String, int[]> tiles = new LinkedHashMap<>();
        for (int zoom = Math.max(selection.getMinZoom(), map.getMinLayer()); zoom <= Math.min(selection.getMaxZoom(), map.getMaxLayer()); zoom++) {
            // Tile width in map units for this zoom, the same formula as getTileSizeForLayer but
            // with the selection map's own tile size. 256 pixels at zoom 15 gives 8 * 256 * 45 =
            // 92,160.
            int size = VRMath.pow2(18 - zoom) * map.getTileSize() * 45;
            for (com.normetia.util.VRRectangle r : selection.getSelectionGridRectangles()) {
                // Ceil minus one stops an edge that lies exactly on a tile boundary from adding
                // the next tile. With size 92,160 and r.right at 184,320 units right of
                // bounds.left, ceil(2) - 1 gives imax 1. Taking the min and max of top and bottom
                // makes either rectangle orientation work.
                int imax = (int) Math.ceil(((double) r.right - bounds.left) / size) - 1;
                int jmax = (int) Math.ceil(((double) bounds.bottom - Math.min(r.top, r.bottom)) / size) - 1;
                // Start indices are floored and clamped to 0, so each tile the rectangle's
                // interior touches is included.
                for (int i = Math.max(0, (int) Math.floor(((double) r.left - bounds.left) / size)); i <= imax; i++) {
                    for (int j = Math.max(0, (int) Math.floor(((double) bounds.bottom - Math.max(r.top, r.bottom)) / size)); j <= jmax; j++) {
                        tiles.put(VROnlineMapTile.createFileName(selection.getOnlineMapLayerId(), zoom, i, j), new int[]{zoom, i, j, size});
                    }
                }
            }
        }
        // forceRefresh applies only on the first pass, so a retry does not fetch again the tiles
        // that the first pass already refreshed.
        boolean reload = forceRefresh && previousErrors == -1;
        int done = 0;
        int errors = 0;
        for (Map.Entry<String, int[]> tile : tiles.entrySet()) {
            // Cancellation is seen only when the progress handler is an AsyncTask. The count
            // returned then is the tiles not yet reached plus those that failed: 100 tiles with 40
            // done and 3 errors gives 63.
            if (progressHandler instanceof AsyncTask && ((AsyncTask<?, ?, ?>) progressHandler).isCancelled()) {
                return tiles.size() - done + errors;
            }
            File file = new File(tile.getKey());
            // Without reload, a file already on disk counts as done and no network request is
            // made.
            if (reload || !file.exists()) {
                int[] t = tile.getValue();
                // Rebuilds the tile's map-unit square from zoom, i, j and size (t[0] to t[3]) the
                // same way loadPartsForRect does, and passes it to getDownloadURL with the
                // indices.
                int tileX = (int) Math.round(bounds.left + (double) t[1] * t[3]);
                int tileY = (int) Math.round(bounds.bottom - (double) (t[2] + 1) * t[3]);
                String url = VROnlineMapTile.getDownloadURL(map.getURL(), t[1], t[2], t[0], new VRRectangle(tileX, tileY, tileX + t[3], tileY + t[3]));
                // Parent folders are created first so the download has a place to write the file.
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try {
                    // get() blocks until this tile's download ends, so tiles are fetched strictly
                    // one at a time on the calling thread. A null or error response counts as one
                    // error.
                    VRWebServiceResponse response = HttpDownloadService.getInstance().makeDownloadGetRequest(url, file.getAbsolutePath(), 0, false, null, null).get();
                    if (response == null || response.isError()) {
                        errors++;
                    }
                } catch (InterruptedException | ExecutionException | CancellationException e) {
                    errors++;
                }
            }
            // Progress also advances for skipped tiles, so without a cancel it ends at
            // tiles.size().
            done++;
            progressHandler.reportProgress(done, tiles.size());
        }
        // Zero means no download in this pass failed.
        return errors;
    }

    public boolean isWorkToDo() {
        return mWorkToDo;
    }

    /**
     * Must run after my_display_layer or my_tile_size_pixels changes; loadPartsForRect and the
     * new-source path both call it. Layer 17 with 256 pixels gives 2 * 11520 = 23,040 units.
     */
    public void recalculateTileSizeValues() {
        my_tile_size_map_units = VRMath.pow2(18 - my_display_layer) * my_tile_size_pixels * 45;
    }

    /**
     * Uses the same formula for any layer, with the current source's pixel size.
     */
    public int getTileSizeForLayer(int layer) {
        return VRMath.pow2(18 - layer) * my_tile_size_pixels * 45;
    }

    /**
     * Layer 11 gives 2^7 * 450 = 57,600; calculateDisplayLayerForScale maps such a scale back to a
     * layer.
     */
    public int getCurrentScale() {
        return VRMath.pow2(18 - my_display_layer) * 450;
    }

    /**
     * Passing false keeps the per-layer array, so loading can resume without a source change.
     */
    public void clearAllLoadedTiles() {
        mTileList.deleteAllTileLists(false);
    }

    // ---------------------------  Layer + scale calculation  ------------------------------------

    private int calculateDisplayLayerForScale(int scale) {
        // Inverse of getCurrentScale: scale 57,600 gives 57,600 / 450 = 128, whose base-2 log of 7
        // gives layer 18 - 7 = 11. The result is not clamped here; loadPartsForRect clamps it to
        // the zoom range.
        return 18 - VRMath.intLogBase2(scale / 450);
    }

    public int getNextScale(int currentScale, boolean increase) {
        // Any scale below 450 jumps straight to the scale of the most detailed layer.
        if (currentScale < 450) {
            return VRMath.pow2(18 - my_maximum_zoom_layer) * 450;
        }
        // we need to get map layer for scale from the scale like this:
        // currentScale == 450 * 2^(18 - my_display_layer )
        // so
        // (currentScale / 450) == 2^(18 - my_display_layer )
        // log base 2
        // 18 - my_display_layer == log2( currentScale / 450 )
        // my_display_layer == 18 -  log2( currentScale / 450 )


        double log = Math.log(currentScale / 450);
        // currentScale / 450 is integer division, done before the log is taken. The added 0.1
        // keeps a log that comes out a hair above an exact integer from flooring one layer too
        // low. For 40,000, 40,000 / 450 = 88, log2 is about 6.46 and newLayer about 11.64, so
        // increase gives layer 12 (28,800) and otherwise layer 11 (57,600). An exact 57,600 gives
        // 11.1, so increase gives 12 and otherwise 11, the same scale.
        double newLayer = 18 - (log / Math.log(2)) + 0.1;
        int newDesiredLayer = (int) (increase ? Math.ceil(newLayer) : Math.floor(newLayer));

        // Clamps into the source's zoom range, so stepping past either end returns that end's
        // scale.
        if (newDesiredLayer >= my_minimum_zoom_layer) {
            if (newDesiredLayer > my_maximum_zoom_layer) {
                newDesiredLayer = my_maximum_zoom_layer;
            }
        } else {
            newDesiredLayer = my_minimum_zoom_layer;
        }

        return VRMath.pow2(18 - newDesiredLayer) * 450;
    }


    // -----------------------------  Layer Change ------------------------------------------------

    public VRRectangle getBounds() {
        return my_bounds;
    }

    private void setDefaultValues() {
        my_bounds.setRect(
                -1509949440,
                1509949440,
                1509949440,
                -1509949440);
        my_geographic_bounds.setRect(
                -1509949440,
                1509949440,
                1509949440,
                -1509949440);
        my_tile_size_pixels = 256;
        my_minimum_zoom_layer = 3;
        my_maximum_zoom_layer = 18;
        my_display_source = VRConfigure.getOnlineMapDefaultSourceId();
        my_url_base = null;
        my_copyright = null;
        my_extension = null;
    }

    private void checkLayoutAndSetDefaultIfCase() {
        // Any one missing value resets the whole layout, bounds and zoom range included, not just
        // that value. my_display_source also goes back to the default source id through
        // setDefaultValues.
        if (my_name == null || my_url_base == null || my_url_base.length() == 0 || my_copyright == null || my_extension == null || my_tile_size_pixels == 0) {
            setDefaultValues();
            my_name = VRStringTable.loadResourceString(R.string.my_maps_online_maps_section_heading);
            my_url_base = VRConfigure.getOnlineMapDefaultBaseUrl();
            my_copyright = VRConfigure.getOnlineMapDefaultCopyright();
            my_extension = "png";
        }
    }

    /**
     * The fetched map list is never read; the subscriber only triggers doChangeSource. It does so
     * once per emitted list and also on error, so the source still changes when the list cannot be
     * fetched. Completion on its own does nothing.
     */
    public void changeSource(int newSource) {
        VRMapSearchController.getAvailableMapList().subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                doChangeSource(newSource);
                e.printStackTrace();
            }

            @Override
            public void onNext(HashMap<Short, Vector<VRMapSearchItem>> map) {
                doChangeSource(newSource);
            }
        });
    }

    /**
     * Sees only what OnlineMaps.getCached() already holds. With a null cache, the new-source
     * branch keeps the defaults and the same-source branch keeps the current values.
     */
    private void doChangeSource(int newSource) {
        ArrayList<OnlineMapInfo> onlineMapInfos = OnlineMaps.getCached();
            // A new source drops every tile and the list array before the zoom range changes,
            // because lists are indexed by layer minus the old minimum layer.
            if (newSource != my_display_source) { // If new map source is selected
                mTileList.deleteAllTileLists(true); // Delete any existing map tiles
                setDefaultValues();
                my_display_source = newSource;

                // The first info with a matching id and a URL is applied; a matching info without
                // a URL is passed over.
                if (onlineMapInfos != null) {
                    for (OnlineMapInfo onlineMapInfo : onlineMapInfos) {
                        if (onlineMapInfo.getIdAsInt() == newSource) {
                            // Found this online map
                            String url = onlineMapInfo.getURL();
                            if (url != null) {
                                setOnlineLayer(onlineMapInfo);
                                break;
                            }
                        }
                    }
                }

                // Runs after setOnlineLayer so that an incomplete info falls back to the defaults
                // as a whole.
                checkLayoutAndSetDefaultIfCase();

                // Calculate scales
                my_maximum_scale = VRMath.pow2(18 - my_minimum_zoom_layer) * 450;
                my_minimum_scale = VRMath.pow2(18 - my_maximum_zoom_layer) * 450;

                // One list slot per layer: layers 3 to 18 give 16 slots, all null until tiles are
                // added.
                mTileList.reinitialiseTileLists(my_maximum_zoom_layer - my_minimum_zoom_layer + 1);

                // Keeps the previous display layer when it still lies inside the new range; the
                // first source starts at 0 and is raised to the minimum.
                if (my_display_layer < my_minimum_zoom_layer) {
                    my_display_layer = my_minimum_zoom_layer;
                } else if (my_display_layer > my_maximum_zoom_layer) {
                    my_display_layer = my_maximum_zoom_layer;
                }

                // Needs the final pixel size and display layer, so it runs last.
                recalculateTileSizeValues();
            } else {  // Check in case some values have changed
                // Same source: fields are refreshed from the info, but tile lists, scales and the
                // display layer are left as they are.
                if (onlineMapInfos != null) {
                    for (OnlineMapInfo onlineMapInfo : onlineMapInfos) {
                        if (onlineMapInfo.getIdAsInt() == newSource) {
                            // Found this online map
                            String url = onlineMapInfo.getURL();
                            if (url != null) {
                                setOnlineLayer(onlineMapInfo);
                                break;
                            }
                        }
                    }
                }

                checkLayoutAndSetDefaultIfCase();
            }
    }

    /**
     * Copies an online map info's layout into the layer's fields; the caller then runs
     * checkLayoutAndSetDefaultIfCase on the result.
     */
    private void setOnlineLayer(OnlineMapInfo onlineMapInfo) {
        ArrayList<VRMapSearchItem.OnlineLayerPreCacheSetting> presetsList = new ArrayList<>();
        if (onlineMapInfo.getPresetPreCacheList() != null) {
            for (CacheDetailsModel cacheDetailsModel : onlineMapInfo.getPresetPreCacheList()) {
                VRMapSearchItem.OnlineLayerPreCacheSetting newItem = new VRMapSearchItem.OnlineLayerPreCacheSetting();
                cacheDetailsModel.getZoomMax().intValue();
                cacheDetailsModel.getZoomMin().intValue();
                cacheDetailsModel.getMaxTilesAtMin().intValue();
                cacheDetailsModel.getName();
                presetsList.add(newItem);
            }
            VRMapSearchItem.OnlineLayerPreCacheSetting[] m_precache_presets = presetsList.toArray(new VRMapSearchItem.OnlineLayerPreCacheSetting[presetsList.size()]);
        }
        my_bounds = onlineMapInfo.getBoundsRect();
        my_tile_size_pixels = onlineMapInfo.getTileSize();
        my_minimum_zoom_layer = onlineMapInfo.getMinLayer();
        my_maximum_zoom_layer = onlineMapInfo.getMaxLayer();
        my_url_base = onlineMapInfo.getURL();
        my_extension = onlineMapInfo.getType();
        my_copyright = onlineMapInfo.getCopyright();
        my_name = onlineMapInfo.getName();
        mCanPreCacheTiles = onlineMapInfo.canSaveRegion();

        VRRectangle geographicBoundsRect = onlineMapInfo.getGeographicBoundsRect();
        // Without a geographic rectangle in the info, the geographic bounds already set are kept.
        if (geographicBoundsRect != null) {
            my_geographic_bounds.setRect(
                    geographicBoundsRect);
        }
    }
    // ------------------ Callbacks when an image has finished loading --------

    private void imageLoaded(int i, int j, int layer, int load_factor) {
        // Frees the decode slot so the next pass can pick another tile, then asks for a redraw so
        // the decoded tile appears.
        mTileList.setBitmapLoadingTile(null);

        if (my_controller != null && my_controller.getDrawRequestHandler() != null) {
            my_controller.getDrawRequestHandler().requestDraw();
        }
    }

    // ---------------- Determination of when / what to load ------------------------------------

    public void loadPartsForRect(VRRectangle rect, int scale) {
        // Locks the layer for the whole update, as drawParts does, so a draw waits until the
        // update ends.
        synchronized (this) {
            // Check a URL has been set
            if (my_url_base == null) {
                // Without a source URL there is nothing to load.
                return;
            }

            // Calculate layer
            mTileList.getDownloadTask();
            // Scale 57,600 gives layer 11; values outside the zoom range are clamped just below.
            int new_layer = calculateDisplayLayerForScale(scale);

            my_display_layer = new_layer;
            if (new_layer < my_minimum_zoom_layer) {
                my_display_layer = my_minimum_zoom_layer;
            } else if (new_layer > my_maximum_zoom_layer) {
                my_display_layer = my_maximum_zoom_layer;
            }
            recalculateTileSizeValues();

            // A view wholly outside the source's bounds drops all loaded tiles but keeps the
            // per-layer array. Otherwise every tile is first marked not needed, so only tiles that
            // this pass marks again survive the clean-up in startNextLoadRequest.
            if (rect.intersects(my_bounds) == false || my_display_layer < my_minimum_zoom_layer || my_display_layer > my_maximum_zoom_layer) {
                mTileList.deleteAllTileLists(false);
                return;
            }

            // Mark all files in the tile list as not needed
            mTileList.markAllTilesNotNeeded();

            // Tile index ranges covered by the view rectangle
            double map_left_edge = (double) rect.left - my_bounds.left;
            // Indices count tiles from bounds.left to the right and from bounds.bottom away from
            // it, flooring each edge. With 1,474,560-unit tiles at layer 11, a view edge 3,000,000
            // units right of bounds.left gives 2.03 and so imin 2.
            double min_i = (map_left_edge / my_tile_size_map_units);
            double max_i = ((double) rect.right - (double) my_bounds.left) / my_tile_size_map_units;
            double min_j = ((double) my_bounds.bottom - rect.bottom) / my_tile_size_map_units;
            double max_j = ((double) my_bounds.bottom - rect.top) / my_tile_size_map_units;
            int imin = (int) Math.floor(min_i);
            int imax = (int) Math.floor(max_i);
            int jmin = (int) Math.floor(min_j);
            int jmax = (int) Math.floor(max_j);
            // Highest tile index at this layer: 2^layer for 256-pixel tiles and fewer for larger
            // ones, so layer 11 gives 2048, or 1024 with 512-pixel tiles. Math.max keeps the
            // divisor nonzero when the pixel size is 0.
            double max_tile_coord = Math.pow(2, my_display_layer);
            double layer_scaling_factor = Math.max(1.0, my_tile_size_pixels) / 256.0;
            max_tile_coord = (int) (max_tile_coord / layer_scaling_factor);

            // If no coverage, delete all tiles
            if (
                    (imin < 0 && imax < 0) ||
                            (jmin < 0 && jmax < 0) ||
                            (imin > max_tile_coord && imax > max_tile_coord) ||
                            (jmin > max_tile_coord && jmax > max_tile_coord) ||
                            (imin > imax) || (jmin > jmax)
                    ) {
                // There is nothing to show when both ends of a range fall outside the grid on the
                // same side, or when a range is empty.
                mTileList.deleteAllTileLists(false);
                return;
            }

            // Adjust min max values for offscreen tiles to lie between 0 and max_tile_coord
            if (imin < 0) {
                imin = 0;
            } else if (imin > max_tile_coord) {
                imin = (int) max_tile_coord;
            }
            if (imax < 0) {
                imax = 0;
            } else if (imax > max_tile_coord) {
                imax = (int) max_tile_coord;
            }
            if (jmin < 0) {
                jmin = 0;
            } else if (jmin > max_tile_coord) {
                jmin = (int) max_tile_coord;
            }
            if (jmax < 0) {
                jmax = 0;
            } else if (jmax > max_tile_coord) {
                jmax = (int) max_tile_coord;
            }

            // Check what tiles exist in cache, and add to list for loading
            Vector<VROnlineMapTile> new_tiles_at_cur_zoom = new Vector<>();
            // Scratch objects reused for every tile's priority sums.
            VRRectangle temp_rect = new VRRectangle();
            VRIntegerPoint temp_point = new VRIntegerPoint();

            for (int i = imin; i <= imax; i++) {
                for (int j = jmin; j <= jmax; j++) {
                    // See if we already have this image in our list
                    VROnlineMapTile tile_ptr = mTileList.findTile(i, j, my_display_layer, 1, false, true);
                    if (tile_ptr == null) { // Image isnt already in our list
                        // A missing tile gets the map-unit square running from bounds.left + i *
                        // size across, and from bounds.bottom - (j + 1) * size to bounds.bottom -
                        // j * size, with load factor 1.
                        int tile_x = (int) Math.round(my_bounds.left + (double) i * my_tile_size_map_units);
                        int tile_y = (int) Math.round(my_bounds.bottom - (double) (j + 1) * my_tile_size_map_units);
                        VRRectangle location = new VRRectangle(tile_x, tile_y, tile_x + my_tile_size_map_units, my_tile_size_map_units + tile_y);
                        tile_ptr = new VROnlineMapTile();
                        tile_ptr.init(i, j, my_display_layer, 1, location, this);
                    }

                    // Add into list of new tiles for this zoom layer
                    new_tiles_at_cur_zoom.add(tile_ptr);
                    // replaceListForLayer releases the images of every tile still in the old list,
                    // so a tile that is carried over must not remain there.
                    mTileList.removeTile(tile_ptr);

                    // ----- Calculate priority -----
                    // Number of squares of the tile that are visible, less the distance (in squares)
                    // between the visible part of the tile and the centre of the view

                    // Calculate intersection between visible window and cur tile
                    temp_rect.setToIntersectRect(rect, tile_ptr.getBounds());

                    // Calculate number of rows and cols of squares for the sub-tile
                    int square_size = my_tile_size_map_units / 256;
                    // A square is 1/256 of a tile side, 5,760 units for 1,474,560-unit tiles, so a
                    // fully visible tile counts 256 * 256 = 65,536 squares. Centre distance in
                    // squares is then subtracted: a fully visible tile two tiles right of centre
                    // scores 65,536 - 512 = 65,024, and partly visible tiles score lower.
                    int square_count = (temp_rect.height() / square_size) * (temp_rect.width() / square_size);

                    // Calculate distance between sub-tile and centre of view
                    temp_point.set(temp_rect.getCenterPoint());
                    temp_point.subtract(rect.getCenterPoint());
                    // Absolute values
                    if (temp_point.x < 0) {
                        temp_point.x = -temp_point.x;
                    }
                    if (temp_point.y < 0) {
                        temp_point.y = -temp_point.y;
                    }

                    // The larger of the two offsets serves as the distance.
                    tile_ptr.setPriority(square_count - (Math.max(temp_point.x, temp_point.y) / square_size));


                    // --- Mark tile as needed ---

                    tile_ptr.setNeeded(true);

                    // Check if tile failed to load earlier
                    if (tile_ptr.isOnRetry()) {  // Tile was set to retry later
                        // A tile that failed to decode earlier gets another chance each time the
                        // view updates: its retry mark is cleared and its status set to 3, the
                        // same value a retryable download failure leaves.
                        tile_ptr.setOnRetry(false);
                        tile_ptr.setStatusFlags(3);
                    }

                    // When the file is present, no placeholder is searched for.
                    if (tile_ptr.checkFileExists(my_display_source, my_extension)) {
                        continue;
                    }

                    // ---- Image not found --- (search for image backup at higher / lower zoom layer)

                    // Is there a high res image (scaled down) that can be used as a placeholder ?
                    if (loadTilesWithFiles(i * 2, (i * 2) + 1, j * 2, (j * 2) + 1, my_display_layer + 1, my_tile_size_map_units / 2, 2, rect, 1, true) == false) {
                        // If not, is there a low res image (scaled up) that can be used as a placeholder?
                        loadTilesWithFiles(i / 2, i / 2, j / 2, j / 2, my_display_layer - 1, my_tile_size_map_units * 2, 1, rect, 1, false);
                    }

                }

            } // for( int i=imin; i<=imax; i++ )


            // Replace the tiles in the bitmap list with the new list
            mTileList.replaceListForLayer(my_display_layer, new_tiles_at_cur_zoom);

            // Flags work for the loader and asks the controller to start loading.
            mWorkToDo = true;
            my_controller.startLoadRequest();
        }
    }

    /**
     * Checks the tiles in imin..imax by jmin..jmax at one layer that overlap the view, creates
     * missing ones in that layer's list, and marks each needed with a priority. It returns true
     * only if every overlapping tile has a file, and also when none overlap. Downward, a missing
     * file is replaced by its four children, at most two layers below the display layer, with load
     * factor 2 then 4. Upward, the whole range gives way to its parents, up to four layers above,
     * with load factor 1. A layer outside the zoom range gives false.
     */
    private boolean loadTilesWithFiles(int imin, int imax, int jmin, int jmax, int layer, int tile_size_map_units, int load_factor, VRRectangle view_rect, int level, boolean recurse_down) {
        if (layer < my_minimum_zoom_layer || layer > my_maximum_zoom_layer) {
            return false;
        }

        // Check if tile is cached at this layer
        VRRectangle temp_rect = new VRRectangle();
        VRIntegerPoint temp_point = new VRIntegerPoint();

        // Assume all files exist, unless proved otherwise
        boolean files_draw_all = true;

        // Check if the tile file exists
        for (int i = imin; i <= imax; i++) {
            for (int j = jmin; j <= jmax; j++) {
                int tile_x = (int) Math.round(my_bounds.left + (double) i * tile_size_map_units);
                int tile_y = (int) Math.round(my_bounds.bottom - (double) (j + 1) * tile_size_map_units);
                VRRectangle location = new VRRectangle(
                        tile_x,
                        tile_y,
                        tile_x + tile_size_map_units,
                        tile_y + tile_size_map_units);

                // Tiles that miss the view are skipped entirely and do not count against
                // files_draw_all.
                if (temp_rect.setToIntersectRect(view_rect, location)) {
                    // See if we already have this image in our list
                    VROnlineMapTile tile_ptr = mTileList.findTile(i, j, layer, load_factor, false, false);

                    // A tile already in the list whose file was not found is not checked on disk
                    // again here.
                    if (tile_ptr == null || tile_ptr.getFileExists() == false) { // Tile not already in our list or not checked for files
                        if (tile_ptr == null) {
                            tile_ptr = new VROnlineMapTile();
                            tile_ptr.init(i, j, layer, load_factor, location, this);
                            // Added to its layer's list so the decode and cache-move searches can
                            // find it. findNextLoadRequest searches layers other than the display
                            // layer only for those, never for downloads.
                            mTileList.addTileForLayer(layer, tile_ptr);
                            tile_ptr.checkFileExists(my_display_source, my_extension);
                        }

                        if (tile_ptr.getFileExists() == false) {
                            // Children of a missing tile stand in for it; if any of them is
                            // missing too, the whole range fails.
                            if (recurse_down == true && (level < 2)) {
                                boolean files_passed_down = loadTilesWithFiles(i * 2, (i * 2) + 1, j * 2, (j * 2) + 1, layer + 1, tile_size_map_units / 2, load_factor * 2, view_rect, level + 1, true);
                                if (files_passed_down == false) {
                                    files_draw_all = false;
                                }
                            } else {
                                files_draw_all = false;
                            }
                        }
                    }

                    // Set priority for this tile in case we need to download it

                    // Calculate number of rows and cols of squares for the sub-tile
                    int square_size = my_tile_size_map_units / 256;
                    // Upward, squares grow by 2^level, so a parent's area counts a quarter as much
                    // per level and its distance half as much.
                    if (!recurse_down) {
                        square_size = square_size * VRMath.pow2(level);
                    }
                    int square_count = (temp_rect.height() / square_size) * (temp_rect.width() / square_size);


                    // Calculate distance between sub-tile and centre of view
                    temp_point.set(temp_rect.getCenterPoint());
                    temp_point.subtract(view_rect.getCenterPoint());
                    // Absolute values
                    if (temp_point.x < 0) {
                        temp_point.x = -temp_point.x;
                    }
                    if (temp_point.y < 0) {
                        temp_point.y = -temp_point.y;
                    }

                    tile_ptr.setPriority(square_count - (Math.max(temp_point.x, temp_point.y) / square_size));
                    tile_ptr.setNeeded(true);
                }
            }
        }


        // Upward only: if any tile in the range has no file, the range is handed to the parent
        // layer and that result is returned.
        if (files_draw_all == false) {
            // When searching upwards, try the parent layer
            if (recurse_down == false && level < 4) {
                // Halving maps children to their parents, so 4..5 becomes 2..2.
                int new_imin = imin / 2;
                int new_imax = imax / 2;
                int new_jmin = jmin / 2;
                int new_jmax = jmax / 2;
                return loadTilesWithFiles(new_imin, new_imax, new_jmin, new_jmax, layer - 1, tile_size_map_units * 2, 1, view_rect, level + 1, false);
            }
        }

        return files_draw_all;
    }

    // ----- Image loading ------

    public boolean startNextLoadRequest(VRMapImageLoader image_loader) {
        // Runs one loader pass. It starts at most one download, one move from the alternative
        // cache and one decode, each taking the highest-priority tile that needs it.
        Thread thread = null;
        int filecopy_task_running = 0;

        boolean did_work = false;

        UserSettings.getInstance();

        // -- START DOWNLOAD --

        VROnlineMapTile tile_ptr = mTileList.getDownloadingTile();
        // A new download starts only when none is in flight, and only for a display-layer tile.
        if (tile_ptr == null) {
            tile_ptr = mTileList.findNextLoadRequest(true, false, false);
            if (tile_ptr != null) {
                final String url = tile_ptr.getDownloadURL();
                final VROnlineMapTile tile_ptr_temp = tile_ptr;
                // Claims the single download slot before the request is made.
                mTileList.setDownloadingTile(tile_ptr);
                tile_ptr.setStatusFlags(4);

                final String tile_filename = tile_ptr.getFileName();
                int last_slash = tile_filename.lastIndexOf("/");
                if (last_slash > 0) {
                    // Ensure all preceding folders exist (otherwise the fileio disk write fails)
                    File dir = new File(tile_filename.substring(0, last_slash + 1));
                    dir.mkdirs();
                }


                // The result is awaited on a separate thread below, not here.
                Future<VRWebServiceResponse> task = HttpDownloadService.getInstance()
                        .makeDownloadGetRequest(url, tile_filename, 0, false, null, null);

                mTileList.setDownloadTask(task);

                final Future<VRWebServiceResponse> task_temp = task;

                Runnable runnable = new Runnable()
                {
                    public void run() {
                        // Outcomes: success calls imageDownloaded; an error response passes its
                        // code with no retry; a null response or an execution failure gives code 0
                        // with no retry; interruption or cancellation gives code 0 with retry.
                        // imageDownloadFailed turns these into status 2 for a code above 0, 0 for
                        // no retry and 3 for retry.
                        long errorCode = 0;
                        boolean canRetry = true;
                        try {
                            VRWebServiceResponse response;
                            response = task_temp.get();
                            if (response != null) {
                                if (response.isError()) {
                                    VRDebug.logWarning("Error fetching online map tile: " + response.getErrorText());
                                    errorCode = response.getErrorCode();
                                    canRetry = false;
                                } else {
                                    // Returns early so that the failure call below runs only for
                                    // the other outcomes.
                                    imageDownloaded(tile_ptr_temp, response.getFileSize());
                                    return;
                                }
                            } else {
                                VRDebug.logWarning("Unknown Error fetching online map tile");
                                canRetry = false;
                            }
                        }
                        catch (InterruptedException except) {
                        }
                        catch (ExecutionException except) {
                            VRDebug.logWarning("Execution error fetching online map tile: " + except.toString());
                            canRetry = false;
                        }
                        catch (CancellationException except) {
                        }

                        imageDownloadFailed(tile_ptr_temp, errorCode, true, canRetry);
                    }
                };

                // Create thread in a try - catch block because it can throw an out of memory error
                try {
                    thread = new Thread(runnable);
                }
                catch (java.lang.OutOfMemoryError except) {
                }
                did_work = true;
            }
        }

        // -- Move from alternative cache --
        tile_ptr = mTileList.findNextLoadRequest(false, false, true);
        if (tile_ptr != null) {
            // With no file in the alternative cache, the tile goes back to status 3. Otherwise the
            // file is copied to the tile's cache path and the source is deleted whether or not the
            // copy worked; a failed copy also sets status 3.
            String path = tile_ptr.checkFileExistsInAlternativeCache();
            if (path == null) {
                tile_ptr.setStatusFlags(3);
            } else {
                File to = new File(tile_ptr.getFileName());
                File from = new File(path);

                if (FileUtils.copyFile(from, to, null)) {
                    // imageDownloaded checks the copied file again, records it in the cache size
                    // and asks for another load pass.
                    imageDownloaded(tile_ptr, (int) to.length());
                    from.delete();
                } else {
                    from.delete();
                    tile_ptr.setStatusFlags(3);
                }
            }
            // Marks this pass busy whenever a move was handled, so unused tiles are not deleted
            // and mWorkToDo stays set.
            filecopy_task_running = 1;
            did_work = true;
        }

        // -- Bitmap load  --
        tile_ptr = mTileList.findNextLoadRequest(false, true, false);
        int bitmap_task_running = 0;
        if (tile_ptr != null) {
            // Decoding runs synchronously on this thread; the slot and status 6 mark the tile as
            // being decoded meanwhile.
            mTileList.setBitmapLoadingTile(tile_ptr);
            tile_ptr.setStatusFlags(6);

            boolean load_result = image_loader.decodeImage(tile_ptr, tile_ptr.getI(), tile_ptr.getJ(), tile_ptr.getZoomLayer(), tile_ptr.getLoadFactor(), tile_ptr.getFileName(), my_tile_size_pixels);
            if (load_result) { // Load succeeded
                // -- Success --
                bitmap_task_running = 1;  // So when all other load tasks are finished, loading of unused tiles doesnt start
                // A successful decode clears any retry mark.
                tile_ptr.setOnRetry(false);
                imageLoaded(tile_ptr.getI(), tile_ptr.getJ(), tile_ptr.getZoomLayer(), tile_ptr.getLoadFactor());
                did_work = true;
            } else {

                // -- Load failed --
                bitmap_task_running = 1;
                if (tile_ptr.getNeedsBitmapLoad()) {
                    tile_ptr.setStatusFlags(3);
                }
                // First failure: the file is deleted and the tile gets status 3 and a retry mark.
                // A tile already on retry that fails again gets status 2 instead; loadPartsForRect
                // clears the mark when the tile is back in view.
                imageLoadFailed(tile_ptr.getI(), tile_ptr.getJ(), tile_ptr.getZoomLayer(), tile_ptr.getLoadFactor(), !tile_ptr.isOnRetry());
            }
        } else {
            // With nothing to decode, the decode slot is cleared.
            mTileList.setBitmapLoadingTile(null);
        }

        // -- Deleting unused tiles --

        if (bitmap_task_running == 0 && filecopy_task_running == 0 && mTileList.getDownloadingTile() == null) {
            // All map loading tasks completed (no Download, no BM decoding task running) so delete tiles not part of view.
            mTileList.deleteAllNotNeededTiles();
        }

        // Unneeded tiles were dropped just above only in a pass with no decode, no move and no
        // download in flight. A pending download does not keep mWorkToDo set; its callback sets it
        // again and restarts loading when the download ends.
        if (bitmap_task_running == 0 && filecopy_task_running == 0) {
            mWorkToDo = false;
        } else {
            mWorkToDo = true;
        }

        // The waiter starts only after this pass has updated mWorkToDo, so a fast callback setting
        // it to true is not overwritten by this pass.
        if (thread != null) {
            thread.start();
        }

        return did_work;
    }

    // -----------------------------------------  Draw  ------------------------------------------

    public synchronized int drawParts(VRMapViewState view_frame, VRMapDrawer map_drawer) {
        // Locks the layer so a draw waits for any loadPartsForRect in progress; it returns the
        // number of tiles the drawer reports as drawn.
        return mTileList.drawParts(view_frame, map_drawer);
    }

    // -------------- Download thread callbacks ----------------

    private void imageDownloaded(VROnlineMapTile tile_ptr, int file_size) {
        // Runs on the waiter thread after a download, and on the loader's thread after a cache
        // move.
        if (tile_ptr != null) {
            tile_ptr.setStatusFlags(5);
            // The file is checked again after the download; if none is found, the tile ends at
            // status 2 instead of 5.
            if (!tile_ptr.checkFileExists(my_display_source, my_extension)) {
                // Didnt find a tile file for this tile
                tile_ptr.setStatusFlags(2);
            }
            // Frees the download slot so the next pass can start another download.
            mTileList.setDownloadingTile(null);

            // Reports the new file's size for this source and zoom layer.
            my_controller.addedFileToCache(my_display_source, tile_ptr.getZoomLayer(), file_size);
        }

        // Restarts loading even when tile_ptr is null.
        mWorkToDo = true;
        my_controller.startLoadRequest();
    }

    /**
     * Status follows from the outcome: a server error code above 0 gives 2; otherwise a retryable
     * failure gives 3 and any other failure 0. So code 1 gives 2 even with retry_later set, and
     * code 0 with retry_later gives 3.
     */
    private void imageDownloadFailed(VROnlineMapTile tile_ptr, long error_code, boolean restart_loading, boolean retry_later) {


        if (tile_ptr != null) {
            int new_status = 0;
            if (error_code > 0)    // Error code reported by the server
            {
                new_status = 2;
            } else {
                if (retry_later) {
                    // Possibly a temporary error,
                    new_status = 3;
                }
            }
            tile_ptr.setStatusFlags(new_status);
            mTileList.setDownloadingTile(null);
        }

        // The download waiter always passes true, so loading resumes after each failure.
        if (restart_loading) {
            mWorkToDo = true;
            my_controller.startLoadRequest();
        }
    }

    // -------------- Bitmap loading callbacks ----------------

    private void imageLoadFailed(int i, int j, int layer, int load_factor, boolean delete_file_if_found) {
        // The tile is taken from the decode slot, or looked up by its coordinates when the slot is
        // empty.
        VROnlineMapTile tile_ptr = mTileList.getBitmapLoadingTile();
        if (tile_ptr == null) {
            tile_ptr = mTileList.findTile(i, j, layer, load_factor, false, false);
        } else if (tile_ptr != null) {
            if (tile_ptr.matches(i, j, layer, load_factor, false) == false) {
                mTileList.setBitmapLoadingTile(null);
            }
        }

        if (tile_ptr != null) {
            File f = new File(tile_ptr.getFileName());
            // The cached file is deleted in every case; delete_file_if_found only picks the
            // status, either 3 with a retry mark or 2.
            f.delete();
            if (delete_file_if_found) {
                tile_ptr.setStatusFlags(3);
                tile_ptr.setOnRetry(true);
            } else {
                tile_ptr.setStatusFlags(2);
            }
            mTileList.setBitmapLoadingTile(null);
        }
    }

    public boolean canPreCacheTiles() {
        return mCanPreCacheTiles;
    }

    // Only one tile is downloaded at once, and only one is decoded at once.



    // --------------------------------------------------------------------------------------

    private class VROnlineMapTileList {
        /**
         * Tile being decoded; set by startNextLoadRequest and cleared when the decode ends or the
         * tile is released.
         */
        private VROnlineMapTile my_bitmap_loading_tile;
        /**
         * Tile whose download is in flight; while it is set, no new download starts.
         */
        private VROnlineMapTile my_downloading_tile;
        private Future<VRWebServiceResponse> mDownloadTask;

        /**
         * One vector per zoom layer, indexed by layer minus my_minimum_zoom_layer. Entries stay
         * null until a layer gets tiles, and the array is null between a source switch and
         * reinitialiseTileLists.
         */
        private Vector<VROnlineMapTile>[] my_tile_lists = null;
        private int my_number_layers = 0;


        // ------- Getting and setting locked items -------

        public synchronized VROnlineMapTile getBitmapLoadingTile() {
            return my_bitmap_loading_tile;
        }

        public synchronized void setBitmapLoadingTile(VROnlineMapTile tile_ptr) {
            my_bitmap_loading_tile = tile_ptr;
        }

        public synchronized VROnlineMapTile getDownloadingTile() {
            return my_downloading_tile;
        }

        public synchronized void setDownloadingTile(VROnlineMapTile tile_ptr) {
            my_downloading_tile = tile_ptr;
        }


        // ------- Tile lists -------

        public synchronized void reinitialiseTileLists(int num_layers) {
            // Every slot starts null; addTileForLayer and replaceListForLayer fill them.
            my_number_layers = num_layers;
            my_tile_lists = new Vector[num_layers];
        }


        public synchronized Future<VRWebServiceResponse> getDownloadTask() {
            return mDownloadTask;
        }

        public synchronized void setDownloadTask(Future<VRWebServiceResponse> task) {
            mDownloadTask = task;
        }


        // ------- Deleting tiles -------

        public synchronized void deleteAllTileLists(boolean delete_list_vector) {
            // Releases every tile's images first, then nulls each slot. Passing true also drops
            // the array, so searches return nothing until reinitialiseTileLists runs.
            deleteAllTiles();
            if (my_tile_lists == null) {
                return;
            }
            // Now clear the vectors themselves
            for (int i = 0; i < my_number_layers; i++) {
                my_tile_lists[i] = null;
            }

            if (delete_list_vector) // used before switching map source
            {
                my_tile_lists = null;
            }
        }

        /**
         * Called only from deleteAllTileLists, which already holds the list lock.
         */
        private void deleteAllTiles() {
            if (my_tile_lists == null) {
                return;
            }
            // For each tile list (there is one per layer)
            for (int i = 0; i < my_number_layers; ++i) {
                // Clear each tile in the list
                if (my_tile_lists[i] == null) {
                    continue;
                }
                emptyTileList(my_tile_lists[i]);
            }
        }

        private void emptyTileList(Vector<VROnlineMapTile> list) {
            // Clear each tile in the list
            for (int j = 0; j < list.size(); ++j) {
                VROnlineMapTile currentTile = list.elementAt(j);
                // A released tile is also cleared from the download and decode slots, so neither
                // slot keeps pointing at a tile whose images were released.
                if (my_bitmap_loading_tile == currentTile) {
                    my_bitmap_loading_tile = null;
                }
                if (my_downloading_tile == currentTile) {
                    my_downloading_tile = null;
                }
                currentTile.releaseImageResources();
            }
            list.removeAllElements();
        }

        // ------- Searching -------

        public synchronized VROnlineMapTile findTile(int i, int j, int layer, int load_factor, boolean match_layer_and_load_factor, boolean remove) {
            // Searches only the given layer's list and returns the first tile that matches; remove
            // also takes it out of that list. A layer outside the zoom range, or one with no list,
            // gives null.
            if (my_tile_lists == null) {
                return null;
            }
            if (layer < my_minimum_zoom_layer || layer > my_maximum_zoom_layer) {
                return null;
            }
            int vector_number = layer - my_minimum_zoom_layer;
            if (my_tile_lists[vector_number] == null) {
                return null;
            }

            for (int k = 0; k < my_tile_lists[vector_number].size(); ++k) {
                VROnlineMapTile tile_ptr = my_tile_lists[vector_number].elementAt(k);
                if (tile_ptr.matches(i, j, layer, load_factor, match_layer_and_load_factor)) {
                    if (remove) {
                        my_tile_lists[vector_number].removeElementAt(k);
                    }
                    return tile_ptr;
                }
            }
            return null;
        }

        // ------- Deleting not needed tiles -------

        public synchronized void markAllTilesNotNeeded() {
            if (my_tile_lists == null) {
                return;
            }
            for (int i = 0; i < my_number_layers; ++i) {
                if (my_tile_lists[i] == null) {
                    continue;
                }
                for (int j = 0; j < my_tile_lists[i].size(); ++j) {
                    VROnlineMapTile tile_ptr = my_tile_lists[i].elementAt(j);
                    tile_ptr.setNeeded(false);
                }
            }
        }

        /**
         * Drops the tiles the last loadPartsForRect left not needed; their images are not released
         * here.
         */
        private synchronized void deleteAllNotNeededTiles() {
            if (my_tile_lists == null) {
                return;
            }
            for (int i = 0; i < my_number_layers; ++i) {
                if (my_tile_lists[i] == null) {
                    continue;
                }

                for (int j = 0; j < my_tile_lists[i].size(); ++j) {
                    VROnlineMapTile tile = my_tile_lists[i].elementAt(j);
                    if (!tile.isNeeded()) {
                        // The index steps back after each removal so the next tile is not skipped.
                        my_tile_lists[i].remove(j--);
                    }
                }
            }
        }


        // ------- Replacing list of visible tiles for layer -------

        public synchronized void replaceListForLayer(int layer, Vector<VROnlineMapTile> new_list) {

            if (my_tile_lists == null) {
                return;
            }
            // Tiles still in the old list have their images released before the new list takes its
            // place; tiles that loadPartsForRect carried over were already taken out.
            int vector_number = layer - my_minimum_zoom_layer;
            if (my_tile_lists[vector_number] != null) {
                emptyTileList(my_tile_lists[vector_number]);
            }
            my_tile_lists[vector_number] = new_list;
        }


        // ------- Adding tile to list -------

        public synchronized void addTileForLayer(int layer, VROnlineMapTile tile) {
            if (my_tile_lists == null) {
                return;
            }
            Vector<VROnlineMapTile> currentTileList = null;
            int vector_number = layer - my_minimum_zoom_layer;
            // A layer outside the array gets a fresh vector that is never stored, so the tile is
            // dropped.
            if ((vector_number >= 0) && (vector_number < my_tile_lists.length))
                currentTileList = my_tile_lists[vector_number];
            if (currentTileList == null) {
                currentTileList = new Vector<>();
                if ((vector_number >= 0) && (vector_number < my_tile_lists.length))
                    my_tile_lists[vector_number] = currentTileList;
            }
            currentTileList.add(tile);
        }

        // ------- Next job request -------

        // Finds next load request of the requested types
        // HTTP requests are only looked for in the current layer
        public synchronized VROnlineMapTile findNextLoadRequest(boolean http, boolean bm_decode, boolean fc_request) {
            if (my_tile_lists == null) {
                return null;
            }
            VROnlineMapTile result = null;
            Vector<VROnlineMapTile> cur_tile_list = null;

            // A display layer outside the array leaves cur_tile_list null, and the search moves on
            // to the other layers.
            try {
                cur_tile_list = my_tile_lists[my_display_layer - my_minimum_zoom_layer];
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            // First check the current layer list
            if (cur_tile_list != null) {
                result = findNextLoadRequest(cur_tile_list, http, bm_decode, fc_request);
            }

            if (result != null) {
                return result;
            }

            // Check lower layer tile lists
            if (http == false) {
                // Non-HTTP searches fall back to less detailed layers, nearest first, and then to
                // more detailed ones.
                for (int layer = my_display_layer - 1; layer >= my_minimum_zoom_layer; --layer) {
                    cur_tile_list = my_tile_lists[layer - my_minimum_zoom_layer];
                    if (cur_tile_list != null) {
                        result = findNextLoadRequest(cur_tile_list, http, bm_decode, fc_request);
                    }

                    if (result != null) {
                        return result;
                    }
                }

                // Then the higher layer tile lists
                for (int layer = my_display_layer + 1; layer <= my_maximum_zoom_layer; ++layer) {
                    cur_tile_list = my_tile_lists[layer - my_minimum_zoom_layer];
                    if (cur_tile_list != null) {
                        result = findNextLoadRequest(cur_tile_list, http, bm_decode, fc_request);
                    }

                    if (result != null) {
                        return result;
                    }
                }
            }

            return null;
        }

        public synchronized VROnlineMapTile findNextLoadRequest(Vector<VROnlineMapTile> cur_tile_list, boolean http, boolean bm_decode, boolean fc_request) {
            VROnlineMapTile result = null;
            // highest_priority starts at 0, but the result == null test lets the first match set
            // it, so negative priorities still compete: -5 then -2 picks -2. Equal priorities keep
            // the earlier tile.
            int highest_priority = 0;
            for (int i = 0; i < cur_tile_list.size(); ++i) {
                VROnlineMapTile tile = cur_tile_list.elementAt(i);
                if (tile != null &&
                        (
                                (http && tile.getNeedsHttpLoad()) ||
                                        (bm_decode && tile.getNeedsBitmapLoad()) ||
                                        (fc_request && tile.getNeedsMoveFromAlternativeCache())
                        )
                        ) {
                    // Pick the tile with the highest priority
                    if (result == null || tile.getPriority() > highest_priority) {
                        highest_priority = tile.getPriority();
                        result = tile;
                    }
                }
            }
            return result;
        }

        // ------- Drawing -------

        public synchronized int drawParts(VRMapViewState view_frame, VRMapDrawer map_drawer) {
            int parts_drawn = 0;
            // Drawing is started on the drawer even when there are no lists.
            map_drawer.startDrawingSubTiles();

            // If no tiles are found, doesnt need to draw anything
            if (my_tile_lists == null) {
                return 0;
            }

            // Draw from lowest to highest layer, with the display layer drawn last
            for (int list_number = 0; list_number <= my_number_layers; list_number++) {
                // The loop runs one pass past the last slot. The display layer's own slot is
                // skipped in order and drawn in that extra pass, so it lands on top: layers 3 to
                // 18 with display layer 11 skip slot 8 and draw it at pass 16.
                if ((my_minimum_zoom_layer + list_number) == my_display_layer) {
                    continue;
                }
                int resolved_list_number = (list_number == my_number_layers) ? my_display_layer - my_minimum_zoom_layer : list_number; // Last pass draws the display layer on top

                Vector<VROnlineMapTile> cur_tile_list = my_tile_lists[resolved_list_number];
                if (cur_tile_list != null) {
                    for (int j = 0; j < cur_tile_list.size(); ++j) {
                        // Each tile counts once if the drawer reports it drawn; the display layer
                        // is passed along with every tile.
                        if (map_drawer.drawOnlineMapTile(view_frame, my_display_layer, cur_tile_list.elementAt(j))) {
                            parts_drawn++;
                        }
                    }
                }
            }

            return parts_drawn;
        }

        /**
         * Not synchronized itself; it is called from loadPartsForRect, which holds the layer lock
         * rather than the list lock. The tile's own zoom layer picks the list, and a tile not in
         * that list leaves the list unchanged.
         */
        public void removeTile(VROnlineMapTile tile) {
            if (tile == null) {
                return;
            }
            if (my_tile_lists == null) {
                return;
            }
            int list_number = tile.getZoomLayer() - my_minimum_zoom_layer;
            Vector<VROnlineMapTile> currentList = my_tile_lists[list_number];
            if (currentList != null) {
                currentList.remove(tile);
            }
        }
    }
}
