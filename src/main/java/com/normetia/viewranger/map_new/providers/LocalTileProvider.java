/*
 * Serves map tiles for a map built from one or more locally stored map parts that share a base
 * zoom. Parts come in through addMapPart, addAllSimilarMapParts or addCountry, which wrap each in
 * a MapPartFile and pass it to addedMapFile. That method merges the bounds and crop areas of the
 * parts, and takes the step table, sizes, license and country from the most recently accepted
 * file. loadTiles runs on the provider's scheduler, reuses tiles cached by mMapDrawer and
 * otherwise calls loadBitmap, which maps a grid tile into each file's local indices and reads,
 * composites or rescales part images. The remaining methods convert between zoom, step, tile
 * indices, metres and lat/long, using the merged bounds.
 */
package com.normetia.viewranger.map_new.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.IMapFile;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.MapPartFile;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;

import java.util.ArrayList;
import java.util.Collection;

import rx.Observable;

public class LocalTileProvider extends ITileProvider
{
    /**
     * Accepted files in the order they were added; loadBitmap tries them in this order and returns
     * the first non-null bitmap, so earlier files win where parts overlap.
     */
    private ArrayList<IMapFile> mapFiles = new ArrayList<>();
    /**
     * Indexed by step, and its last index is the outer step; each accepted file replaces it, so
     * every file is read with the step table of the last one added.
     */
    private boolean steps[];			// true where the map has an image (a tile at that zoom level)
    /**
     * Union of the crop bounds of all accepted files, in metres; getTileBounds divides it into
     * tile units.
     */
    private VRRectangle my_crop_rect;
    /**
     * Union of the bounds of all accepted files; its left and top are the origin from which
     * loadBitmap numbers tiles and from which the coordinate methods derive their grid offset.
     */
    private VRRectangle bounds;
    /**
     * Section size in pixels of the last accepted file; 2048 applies only until a file is
     * accepted.
     */
    private int my_section_size = 2048;
    /**
     * Filename of the first map part handed to this provider, even if addedMapFile later rejects
     * it; getMapDetails reports it.
     */
    private String mainMapFile;

    public void addMapPart(VRMapPart mapPart)
    {
        if (mainMapFile == null)
            mainMapFile = mapPart.getFilename();
        addedMapFile(new MapPartFile(mapPart));
    }

    /**
     * Adds every map part in the controller's premium list that isCompatible with mainMapPart;
     * mainMapPart itself is added only if it is in that list, where it matches itself. The
     * returned count includes parts that addedMapFile drops for a different base zoom or missing
     * steps.
     */
    public int addAllSimilarMapParts(VRMapPart mainMapPart)
    {
        if (mainMapFile == null)
            mainMapFile = mainMapPart.getFilename();
        int addedCount = 0;
        Collection<VRMapPart> premiumMapList = VRApplication.getApp().getMapController().getPremiumMapList();
        if (premiumMapList != null)
        {
            // Holds the list's monitor while iterating, so code that changes the list under the
            // same lock cannot do so mid-loop.
            synchronized (premiumMapList)
            {
                for (VRMapPart mapPart : premiumMapList)
                {
                    if (isCompatible(mainMapPart, mapPart))
                    {
                        addMapPart(mapPart);
                        addedCount++;
                    }
                }
            }
        }
        return addedCount;
    }

    /**
     * Adds the premium parts of one country at one scale: the first match becomes the reference
     * part and is added without checks, and each later match is added only if isCompatible with
     * it. Returns the number of parts handed to addMapPart, or 0 when the controller has no list.
     */
    public int addCountry(short countryIndex, int scale)
    {
        VRMapController mapController = VRApplication.getApp().getMapController();
        // Loads the map list synchronously on the calling thread when it has not been loaded yet,
        // so this call can block.
        if (!mapController.hasLoadedMaps())
            mapController.reloadMapsBlocking();
        Collection<VRMapPart> premiumMapList = mapController.getPremiumMapList();
        if (premiumMapList == null)
            return 0;
        int addedCount = 0;
        VRMapPart mainMapPart = null;
        synchronized (premiumMapList)
        {
            for (VRMapPart mapPart : premiumMapList)
            {
                if (mapPart.getCountry() == countryIndex && mapPart.getScale() == scale)
                {
                    if (mainMapPart == null)
                    {
                        mainMapPart = mapPart;
                        addMapPart(mapPart);
                        addedCount++;
                    }
                    else if (isCompatible(mainMapPart, mapPart))
                    {
                        addMapPart(mapPart);
                        addedCount++;
                    }
                }
            }
        }
        return addedCount;
    }

    /**
     * Check if two map parts are compatible for inclusion in the same TileProvider
     */
    private boolean isCompatible(VRMapPart mapPart1, VRMapPart mapPart2)
    {
        if (mapPart1.getCountry() != mapPart2.getCountry())
            return false;
        if (mapPart1.getScale() != mapPart2.getScale())
            return false;
        if (mapPart1.getSectionSize() != mapPart2.getSectionSize())
            return false;
        if (mapPart1.getSectionSizeMetres() != mapPart2.getSectionSizeMetres())
            return false;
        // Origins must differ by a whole number of sections so the grids of the parts line up:
        // with 10000-metre sections, lefts 250000 and 230000 (difference 20000) pass, while 235000
        // (remainder 5000) fails.
        int xDiff = mapPart1.getBounds().left - mapPart2.getBounds().left;
        if (xDiff != 0)
        {
            if (xDiff % mapPart2.getSectionSizeMetres() != 0)
                return false;
        }
        int yDiff = mapPart1.getBounds().top - mapPart2.getBounds().top;
        if (yDiff != 0)
        {
            if (yDiff % mapPart2.getSectionSizeMetres() != 0)
                return false;
        }
        if (mapPart1.getTileSize() != mapPart2.getTileSize())
            return false;
        // Layers must be both absent, or both present with the same length, and then each pair of
        // entries is compared with !=.
        if (mapPart1.getLayers() == null && mapPart2.getLayers() != null)
            return false;
        if (mapPart1.getLayers() != null && mapPart2.getLayers() == null)
            return false;
        if (mapPart1.getLayers() != null && mapPart2.getLayers() != null)
        {
            if (mapPart1.getLayers().length != mapPart2.getLayers().length)
                return false;
            for (int i = 0; i < mapPart1.getLayers().length; i++)
            {
                if (mapPart1.getLayers()[i] != mapPart2.getLayers()[i])
                    return false;
            }
        }
        return true;
    }

    private void addedMapFile(IMapFile mapFile)
    {
        // Once a file is accepted, later files must share its base zoom or they are silently
        // dropped.
        if (mapFiles.size() != 0)
        {
            if (mBaseZoom != mapFile.getBaseZoom())
                return;
        }
        // Set before the steps check below, so a first file with no steps still fixes the base
        // zoom that later files are compared against.
        mBaseZoom = mapFile.getBaseZoom();
        boolean[] fileSteps = mapFile.getSteps();
        // A file without a step table is not added and changes nothing further.
        if (fileSteps == null)
            return;
        // Steps, section size, tile size, license and country are overwritten by each accepted
        // file, so the last one added decides them for the whole provider.
        steps = fileSteps;
        my_section_size = mapFile.getSectionSize();
        mTileSize = mapFile.getTileSize();
        if (mapFile.getCopyright() == null)
            mLicense = null;
        else
            mLicense = Html.fromHtml(mapFile.getCopyright()).toString();
        // The first file seeds the crop and bounds rectangles; later files grow them by union, so
        // they span all parts, including any gaps between them.
        if (my_crop_rect == null)
            my_crop_rect = new VRRectangle(mapFile.getCropBounds());
        else
            my_crop_rect.setToUnionRect(mapFile.getCropBounds());
        if (bounds == null)
            bounds = new VRRectangle(mapFile.getBounds());
        else
            bounds.setToUnionRect(mapFile.getBounds());
        setCountry(mapFile.getCountry());
        mapFiles.add(mapFile);
    }

    /**
     * Wraps the bitmap for one grid tile in a MapTile for the drawer; the bitmap is null when no
     * file covers the tile.
     */
    protected MapTile loadTile(int x, int y, int step)
    {
        Bitmap bitmap = loadBitmap(x, y, step);
        return new MapTile(bitmap, x, y, step, 1);
    }

    /**
     * Loads a block of tiles on the provider's scheduler and emits a single Boolean: true when the
     * block finished, false when cancelIndicator stopped it. Both bounds are inclusive, so a start
     * of 10,20 with cols 2 and rows 1 visits x 10 to 12 and y 20 to 21, six tiles.
     */
    @Override
    public Observable<Boolean> loadTiles(final int start_x, final int start_y, final int cols, final int rows, final int step, final CancelIndicator cancelIndicator)
    {
        return Observable.create((Observable.OnSubscribe<Boolean>) subscriber -> {
            for (int y = start_y; y <= (start_y + rows); y++)
            {
                for (int x = start_x; x <= (start_x + cols); x++)
                {
                    // Cached tiles are checked before cancellation, so after a cancel they are
                    // still handed to the drawer until the next tile that needs loading.
                    MapTile cachedTile = mMapDrawer.getCachedTile(x, y, step);
                    if (cachedTile != null)
                    {
                        //Found from cache
                        mMapDrawer.addTile(cachedTile);
                        continue;
                    }

                    if (cancelIndicator.isCancelled())
                    {
                        // Cancelled: report that loading did not finish
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                        return;
                    }
                    MapTile mapTile = loadTile(x, y, step);
                    // A tile whose load finished after cancellation is dropped instead of drawn;
                    // the loop then stops at the next uncached tile.
                    if (!cancelIndicator.isCancelled())
                    {
                        mMapDrawer.addTile(mapTile);
                    }
                }
            }

            // Reached only when every tile was visited without a cancel.
            subscriber.onNext(true);
            subscriber.onCompleted();
        }).subscribeOn(getScheduler());
    }

    /**
     * Same as the grid version, but over a given list; each tile is looked up and loaded at the
     * step argument, not at the tile's own step.
     */
    @Override
    public Observable<Boolean> loadTiles(final ArrayList<MapTile> tiles, final int step, final CancelIndicator cancelIndicator)
    {
        return Observable.create((Observable.OnSubscribe<Boolean>) subscriber -> {
            for (MapTile tile : tiles)
            {
                MapTile cachedTile = mMapDrawer.getCachedTile(tile.getX(), tile.getY(), step);
                if (cachedTile != null)
                {
                    //Found from cache
                    mMapDrawer.addTile(cachedTile);
                    continue;
                }

                if (cancelIndicator.isCancelled())
                {
                    // Cancelled: report that loading did not finish
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }
                MapTile mapTile = loadTile(tile.getX(), tile.getY(), step);
                if (!cancelIndicator.isCancelled())
                {
                    mMapDrawer.addTile(mapTile);
                }
            }

            subscriber.onNext(true);
            subscriber.onCompleted();
        }).subscribeOn(getScheduler());
    }

    /**
     * Returns the image for grid tile x,y at step, or null when no step table exists, no file
     * covers the tile, every covering file gives null, or an exception occurs.
     */
    public Bitmap loadBitmap(int x, int y, int step)
    {
        if (steps == null)
            return null;

        float mapXTiles = (float) getTileSizeMeters(0, step);
        float mapYTiles = (float) getTileSizeMeters(0, step);
        // Tile index counted from the left and top edges of the merged bounds; floor keeps tiles
        // before the origin negative.
        int tileXOffset = (int) Math.floor((x * mapXTiles - bounds.left) / mapXTiles);
        int tileYOffset = (int) Math.floor((y * mapYTiles - bounds.top) / mapYTiles);
        try
        {
            for (IMapFile mapFile : mapFiles)
            {
                VRRectangle mapBounds = mapFile.getBounds();
                // Shifts the merged index into this file's own grid: with 1000-metre tiles, merged
                // left 200000, file left 203000 and x 205, tileXOffset is 5 and offsetLeft is -3,
                // so the file's column is 2.
                int offsetLeft = (int) ((bounds.left - mapBounds.left) / mapXTiles);
                int offsetTop = (int) ((bounds.top - mapBounds.top) / mapYTiles);
                int mapPartX = offsetLeft + tileXOffset;
                int mapPartY = offsetTop + tileYOffset;
                // Column and row are checked against the file's own tile counts at this step
                // before any read.
                if (mapPartX < 0 || mapPartY < 0 || mapPartX >= mapFile.getXTiles(step) || mapPartY >= mapFile.getYTiles(step))
                {
                    // Off the edge of this map
                    continue;
                }
                Bitmap bitmap = getTileBitmap(mapFile, mapPartX, mapPartY, step);
                if (bitmap != null)
                    return bitmap;
            }
        }
        catch (Exception e)
        {
            // Any failure while reading a file ends the search and yields null; later files are
            // not tried.
            e.printStackTrace();
        }
        return null;
    }

    private Bitmap getTileBitmap(IMapFile mapFile, int x, int y, int step)
    {
        // The shared step table says whether part images exist at this step; if not, the tile is
        // built from the next lower step, and at the inner step there is nothing lower to use.
        if (steps[step])
        {
            return loadMapPart(mapFile, x, y, step);
        }
        else if (step != getInnerStep())
        {
            // With 2048-pixel sections and 256-pixel tiles, steps up to 3 have 256-pixel tiles, so
            // four lower tiles are composited into one; at step 4 tiles shrink to 128 pixels but
            // cover the same metres as at step 3, so the single step-3 tile at the same indices is
            // scaled down.
            if (getTileSizePx(step) == mTileSize)
                return getLowerCompositeTileBitmap(mapFile, x, y, step);
            else
                return getLowerTileBitmap(mapFile, x, y, step);
        }
        else
        {
            // Miniature not present
            return null;
        }
    }

    /**
     * Draws the tile at the same x and y from the lower step, taken from the drawer's cache or
     * loaded from the file, and scales it from its full size into this step's tile size.
     */
    private Bitmap getLowerTileBitmap(IMapFile mapFile, int x, int y, int step)
    {
        int lowerStep = getLowerStep(step);
        double scale = Math.pow(2, Math.min(step, lowerStep) - Math.max(step, lowerStep));
        MapTile lowerTile = null;
        if (mMapDrawer != null)
            lowerTile = mMapDrawer.getCachedTile(x, y, lowerStep);
        Bitmap lowerTileBitmap = null;
        if (lowerTile != null)
            lowerTileBitmap = lowerTile.getBitmap();
        if (lowerTileBitmap == null)
            lowerTileBitmap = loadMapPart(mapFile, x, y, lowerStep);
        int lowerTileSize = getTileSizePx(lowerStep);
        int tileSize = getTileSizePx(step);
        Rect sourceRect = new Rect(0, 0, lowerTileSize, lowerTileSize);
        // The result is an ARGB bitmap even when no lower image is found, so it comes back blank,
        // not null, and loadBitmap takes it as this file's tile.
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Recycled bitmaps from the cache are skipped, since drawing a recycled bitmap throws.
        if (lowerTileBitmap != null && !lowerTileBitmap.isRecycled())
            canvas.drawBitmap(lowerTileBitmap, sourceRect, new Rect(0, 0, tileSize, tileSize), null);
        return bitmap;
    }

    /**
     * Builds a tile from the four lower-step tiles it covers, each taken from the drawer's cache
     * or loaded from the file, and returns null only if all four are missing.
     */
    private Bitmap getLowerCompositeTileBitmap(IMapFile mapFile, int x, int y, int step)
    {
        int lowerStep = getLowerStep(step);
        double scale = Math.pow(2, Math.min(step, lowerStep) - Math.max(step, lowerStep));
        // scale is 2 to the power of -1, that is 0.5, so dividing by it doubles the indices: tile
        // 3,5 is made from lower columns 6 and 7 and rows 10 and 11.
        VRIntegerPoint lowerTileLeftTop = new VRIntegerPoint((int) (x / scale), (int) (y / scale));
        MapTile lowerTopRightTileInfo = null;
        MapTile lowerBottomRightTileInfo = null;
        MapTile lowerTopLeftTileInfo = null;
        MapTile lowerBottomLeftTileInfo = null;
        if (mMapDrawer != null)
        {
            // Whatever the variable names say, row y+1 is drawn in the upper half and row y in the
            // lower half, with column x on the left and x+1 on the right, so tile rows count
            // upward in the bitmap.
            lowerTopRightTileInfo = mMapDrawer.getCachedTile(lowerTileLeftTop.x + 1, lowerTileLeftTop.y + 1, lowerStep);
            lowerBottomRightTileInfo = mMapDrawer.getCachedTile(lowerTileLeftTop.x, lowerTileLeftTop.y + 1, lowerStep);
            lowerTopLeftTileInfo = mMapDrawer.getCachedTile(lowerTileLeftTop.x + 1, lowerTileLeftTop.y, lowerStep);
            lowerBottomLeftTileInfo = mMapDrawer.getCachedTile(lowerTileLeftTop.x, lowerTileLeftTop.y, lowerStep);
        }

        Bitmap lowerTopRightTile = null;
        Bitmap lowerBottomRightTile = null;
        Bitmap lowerTopLeftTile = null;
        Bitmap lowerBottomLeftTile = null;
        if (lowerTopRightTileInfo != null)
            lowerTopRightTile = lowerTopRightTileInfo.getBitmap();
        if (lowerBottomRightTileInfo != null)
            lowerBottomRightTile = lowerBottomRightTileInfo.getBitmap();
        if (lowerTopLeftTileInfo != null)
            lowerTopLeftTile = lowerTopLeftTileInfo.getBitmap();
        if (lowerBottomLeftTileInfo != null)
            lowerBottomLeftTile = lowerBottomLeftTileInfo.getBitmap();
        if (lowerTopRightTile == null)
            lowerTopRightTile = loadMapPart(mapFile, lowerTileLeftTop.x + 1, lowerTileLeftTop.y + 1, lowerStep);
        if (lowerBottomRightTile == null)
            lowerBottomRightTile = loadMapPart(mapFile, lowerTileLeftTop.x, lowerTileLeftTop.y + 1, lowerStep);
        if (lowerTopLeftTile == null)
            lowerTopLeftTile = loadMapPart(mapFile, lowerTileLeftTop.x + 1, lowerTileLeftTop.y, lowerStep);
        if (lowerBottomLeftTile == null)
            lowerBottomLeftTile = loadMapPart(mapFile, lowerTileLeftTop.x, lowerTileLeftTop.y, lowerStep);
        if (lowerTopRightTile == null && lowerBottomRightTile == null && lowerTopLeftTile == null && lowerBottomLeftTile == null)
            return null;
        int lowerTileSize = getTileSizePx(lowerStep);
        int tileSize = getTileSizePx(step);
        Rect sourceRect = new Rect(0, 0, lowerTileSize, lowerTileSize);
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // quarterTileSize is half the tile width and halfTileSize the full width: for a 256-pixel
        // tile these are 128 and 256, giving four 128-pixel quadrants.
        int quarterTileSize = (int) ((tileSize) * scale);
        int halfTileSize = quarterTileSize * 2;
        // Each lower tile is scaled from its full size into its quadrant; a missing or recycled
        // one leaves that quadrant transparent.
        if (lowerTopRightTile != null && !lowerTopRightTile.isRecycled())
            canvas.drawBitmap(lowerTopRightTile, sourceRect, new Rect(quarterTileSize, 0, halfTileSize, quarterTileSize), null);
        if (lowerBottomRightTile != null && !lowerBottomRightTile.isRecycled())
            canvas.drawBitmap(lowerBottomRightTile, sourceRect, new Rect(0, 0, quarterTileSize, quarterTileSize), null);
        if (lowerTopLeftTile != null && !lowerTopLeftTile.isRecycled())
            canvas.drawBitmap(lowerTopLeftTile, sourceRect, new Rect(quarterTileSize, quarterTileSize, halfTileSize, halfTileSize), null);
        if (lowerBottomLeftTile != null && !lowerBottomLeftTile.isRecycled())
            canvas.drawBitmap(lowerBottomLeftTile, sourceRect, new Rect(0, quarterTileSize, quarterTileSize, halfTileSize), null);
        return bitmap;
    }

    private Bitmap loadMapPart(IMapFile mapFile, int x, int y, int step)
    {
        // Reads the compressed bytes of one part image and decodes them at full size.
        byte[] imageData = mapFile.startLoadMapPart(x, y, step);
        return decodeImage(imageData, 1);
    }

    /**
     * Decodes image bytes, downsampling by parts in each dimension when both width and height
     * divide by it; returns null for null data or when decoding runs out of memory.
     */
    protected Bitmap decodeImage(byte[] imageData, int parts)
    {
        if (imageData == null)
            return null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass only reads width and height into opts; it allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
        boolean divisible = opts.outHeight % parts == 0 && opts.outWidth % parts == 0;
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        if (divisible)
            options2.inSampleSize = parts;
        // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared with
        // ARGB_8888.
        options2.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
        }
        catch (OutOfMemoryError e)
        {
        }// out of memory, leave bitmap as null
        return bitmap;
    }

    @Override
    public VRDoubleRectangle getTileBounds(int step)
    {
        // Crop edges are divided by the tile size in whole metres with integer division, so they
        // are truncated toward zero: with 2048-metre tiles, a left edge of 205500 gives 100.
        int tileSize = (int) getTileSizeMeters(0, step);
        return new VRDoubleRectangle(my_crop_rect.left / tileSize,
                my_crop_rect.top / tileSize,
                my_crop_rect.right / tileSize,
                my_crop_rect.bottom / tileSize);
    }

    @Override
    public VRCoordinate coordinateFromTileCoordinate(double x, double y, int step)
    {
        // Converts fractional tile indices back to easting and northing in the provider's country.
        // The offset is left modulo tileSize minus tileSize, so tile edges fall on the merged
        // bounds: with 1000-metre tiles and left 203500 the offset is -500, and tile 204 starts at
        // 203500, the column that loadBitmap reads as index 0.
        int tileSize = (int) getTileSizeMeters(0, step);
        int offsetx = 0;
        int offsety = 0;

        if (bounds != null)
        {
            if (bounds.left % tileSize != 0)
            {
                // Java's remainder of a negative edge is already negative: left -2500 gives -500,
                // the same offset as 203500, so both branches keep the offset between -tileSize
                // and 0.
                if (bounds.left < 0)
                    offsetx = bounds.left % tileSize;
                else
                    offsetx = bounds.left % tileSize - tileSize;
            }
            if (bounds.top % tileSize != 0)
            {
                if (bounds.top < 0)
                    offsety = bounds.top % tileSize;
                else
                    offsety = bounds.top % tileSize - tileSize;
            }
        }
        // With no bounds the offset stays 0 and the grid starts at easting 0.
        return new VRENCoordinate(x * tileSize + offsetx, y * tileSize + offsety, mCountry);
    }

    @Override
    public VRDoublePoint mapCoordinateFromTileCoordinate(double tileX, double tileY, int step)
    {
        // Uses the same grid and offsets as coordinateFromTileCoordinate, but returns the raw
        // metre point without a country.
        int tileSize = (int) getTileSizeMeters(0, step);
        int offsetX = 0;
        int offsetY = 0;

        if (bounds != null)
        {
            if (bounds.left % tileSize != 0)
            {
                if (bounds.left < 0)
                    offsetX = bounds.left % tileSize;
                else
                    offsetX = bounds.left % tileSize - tileSize;
            }
            if (bounds.top % tileSize != 0)
            {
                if (bounds.top < 0)
                    offsetY = bounds.top % tileSize;
                else
                    offsetY = bounds.top % tileSize - tileSize;
            }
        }
        return new VRDoublePoint(tileX * tileSize + offsetX, tileY * tileSize + offsetY);
    }

    @Override
    public VRDoublePoint toTileCoordinates(VRCoordinate coord, int step)
    {
        // Without a coordinate converter no projection is known, so null is returned.
        if (coordConvertor == null)
            return null;

        VRDoublePoint myPoint = coordConvertor.convertLatLongToEN(coord.getLatitude(), coord.getLongitude(), coordSystem);

        int tileSize = (int) getTileSizeMeters(0, step);
        int offsetX = 0;
        int offsetY = 0;
        if (bounds != null)
        {
            if (bounds.left % tileSize != 0)
            {
                if (bounds.left < 0)
                    offsetX = bounds.left % tileSize;
                else
                    offsetX = bounds.left % tileSize - tileSize;
            }
            if (bounds.top % tileSize != 0)
            {
                if (bounds.top < 0)
                    offsetY = bounds.top % tileSize;
                else
                    offsetY = bounds.top % tileSize - tileSize;
            }
        }
        // Inverse of mapCoordinateFromTileCoordinate: with 1000-metre tiles and an offset of -500,
        // easting 203750 gives tile x 204.25.
        return new VRDoublePoint((myPoint.x - offsetX) / tileSize, (myPoint.y - offsetY) / tileSize);
    }

    @Override
    public int getStepForZoom(int zoom)
    {
        // Returning early here avoids dividing by a zero base zoom below.
        if (mBaseZoom == 0)
            return 0;
        int step = 0;
        // The step is the whole-number log2 of zoom over base zoom: base 10 and zoom 80 give 8,
        // which halves three times to 1, so step 3; zooms below the base give step 0 before
        // clamping.
        int lastZoom = zoom / mBaseZoom;
        while (lastZoom > 1)
        {
            step++;
            lastZoom /= 2;
        }
        return Math.min(Math.max(step, getInnerStep()), getOuterStep());
    }

    @Override
    public int getZoomForStep(int step)
    {
        // Inverse of getStepForZoom, with the base zoom doubled once per step and at most
        // steps.length doublings: base 10 and step 3 give 80. steps is read without a null check,
        // so a step table must exist.
        int zoom = mBaseZoom;

        for (int i = 0; i < step; i++)
        {
            if ((i >= steps.length))
                break;
            zoom *= 2;
        }
        return zoom;
    }

    @Override
    public double getTileSizeMeters(double latitude, int step)
    {
        // Tile width in metres, ignoring latitude: pixels per tile times tiles per section, capped
        // at the section size, times base zoom over 10. With 2048-pixel sections, 256-pixel tiles
        // and base zoom 10, step 0 gives 256, step 2 gives 1024, and steps 3 and above give 2048.
        int numTiles = VRMath.pow2(step);
        int mapPartSize = getTileSizePx(step) * numTiles;
        int partSize = Math.min(my_section_size, mapPartSize);
        return VRMath.divideRoundUp(partSize * mBaseZoom, 10);
    }

    @Override
    public int getTileSizePx(int step)
    {
        // The section width split into 2 to the step tiles, capped at the file's tile size: 2048
        // and 256 give 256 up to step 3, then 128 at step 4.
        int numTiles = VRMath.pow2(step);
        return Math.min(VRMath.divideRoundUp(my_section_size, numTiles), mTileSize);
    }

    @Override
    public float getXTiles(int step)
    {
        // No overall tile limit; coverage is checked per file in loadBitmap.
        return Float.MAX_VALUE;
    }

    @Override
    public float getYTiles(int step)
    {
        return Float.MAX_VALUE;
    }

    @Override
    public void stop()
    {
        // Drops all files, so later loadBitmap calls return null, while steps and bounds stay set
        // and isReady keeps returning true.
        super.stop();
        mapFiles.clear();
    }

    @Override
    public boolean isReady()
    {
        // True once a file with a step table has been accepted.
        return steps != null;
    }

    @Override
    public int getUpperStep(int step)
    {
        // Steps are clamped to the range from getInnerStep to getOuterStep.
        return Math.min(step + 1, getOuterStep());
    }

    @Override
    public int getLowerStep(int step)
    {
        return Math.max(step - 1, getInnerStep());
    }

    public boolean[] getSteps()
    {
        return steps;
    }

    public int getSectionSize()
    {
        return my_section_size;
    }

    public VRRectangle getBoundsRect()
    {
        return bounds;
    }

    public VRRectangle getCropRect()
    {
        return my_crop_rect;
    }

    public int getPartTileSize()
    {
        return mTileSize;
    }

    @Override
    public short getCountry()
    {
        return mCountry;
    }

    public int getBaseZoom()
    {
        return mBaseZoom;
    }

    @Override
    public int getOuterStep()
    {
        // The outer step is the last index of the step table, or 0 before any file is accepted.
        if (steps != null)
            return steps.length - 1;
        else
            return 0;
    }

    public MapDetails getMapDetails()
    {
        // Gathers the first part's filename and the merged sizes, steps and rectangles into a
        // MapDetails.
        return new MapDetails(mainMapFile, getPartTileSize(), getBaseZoom(), getCountry(), getInnerStep(), getOuterStep(), getSectionSize(), getBoundsRect(), getCropRect(), getSteps());
    }

    public int getInnerStep()
    {
        // The innermost step is fixed at 0, the most detailed level, where getTileBitmap has
        // nothing lower to fall back on.
        return 0;
    }
}
