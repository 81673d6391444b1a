/*
 * Draws a tiled map onto an Android Canvas from tiles that an ITileProvider supplies, along with
 * overlays from an IOverlayProvider. setMapRect records the visible tile window and asks the
 * provider to load it, clipped to the provider's extent at the current step. The provider hands
 * tiles back through addTile, which stores them in a primary cache (current step only) and an
 * optional secondary cache and announces them on an update stream. renderTo then paints each
 * window cell from the caches and falls back to scaled tiles of a neighbouring step when one is
 * missing. The step and zoom set by adjustZoom are read by the drawing and coordinate methods.
 */
package com.normetia.viewranger.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.overlays.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class MapDrawer 
{
	/**
	 * Registers with the tile provider first, so that tiles the provider delivers reach addTile.
	 * adjustZoom then sets the initial step from the provider's base zoom, and because zoom is
	 * still 0 it always assigns both zoom and step. cacheSize counts tiles, not bytes. The grid
	 * stroke uses dip at its initial value of 1.
	 */
	public MapDrawer(ITileProvider tp, IOverlayProvider op, int cacheSize, TilesCache secondaryCache)
	{
		mTileProvider = tp;
		mTileProvider.setMapDrawer(this);
		mOverlayProvider = op;
			
		adjustZoom(tp.mBaseZoom);
		
		// Four bytes per pixel times a 256 by 256 tile is 262,144 bytes per tile, so the default
		// of 100 tiles gives 26,214,400 bytes. Counts of 8192 or more exceed the int range.
		int bytesCacheSize = cacheSize * 4 * 256 * 256;

		primaryCache = new TilesCache(bytesCacheSize, 0);
		
		this.secondaryCache = secondaryCache;
		gridPaint = new Paint();
		gridPaint.setColor(0x44888888);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1.0f * dip);
	}
	
	public MapDrawer(ITileProvider tp, IOverlayProvider op)
	{
		this(tp, op, 100, null);
	}
	
	/**
	 * The argument is scaled as a tile count, the same way as in the constructor. A product that
	 * is zero or negative, including one that wrapped past the int range, leaves the current cache
	 * untouched. Otherwise the old cache is cleared and replaced, so every primary tile must be
	 * loaded again.
	 */
	public void recreateCache(int bytesCacheSize)
	{
		int realCacheSize = bytesCacheSize * 4 * 256 * 256; 
		if (realCacheSize <= 0)
			return;
		if (primaryCache != null)
		{
			primaryCache.clear();
			primaryCache = null;
		}
		primaryCache = new TilesCache(realCacheSize, 0);
	}
	
	
	/**
	 * The window fields are stored before notifying overlays and reloading, because reloadAsync
	 * reads them. Overlays receive the step set by the last adjustZoom.
	 */
	public Observable<Boolean> setMapRect(int x, int y, int cols, int rows)
	{
		start_x = x;
		start_y = y;
		this.cols = cols;
		this.rows = rows;
		if (mOverlayProvider != null)
			mOverlayProvider.onMapRectChanged(x, y, cols, rows, step);
		return reloadAsync();
	}
	
	/**
	 * Cancels the previous reload before starting the next one. Only the newest window can then
	 * reach the refreshed-map stream, and rapid successive calls do not report stale rectangles.
	 */
	public Observable<Boolean> reloadAsync()
	{
        if (mReloadProvidersCancelIndicator != null) {
            mReloadProvidersCancelIndicator.cancel();
            mReloadProvidersCancelIndicator = null;
        }
        mReloadProvidersCancelIndicator = new CancelIndicator();
		return reloadAsync(mReloadProvidersCancelIndicator);
	}

	public Observable<Boolean> reloadAsync(final CancelIndicator cancelIndicator)
	{
		// make sure that reloaded tiles are within allowed area
    	int max_cols = (int)Math.ceil(mTileProvider.getXTiles(step));
    	// The extent at this step can be fractional, so it is rounded up to whole tiles. The width
    	// and height passed are cut so the window ends at the extent. Example: start_x 8, cols 5
    	// and an extent of 10.3 give max_cols 11 and a width of min(13, 11) - 8 = 3.
    	int max_rows = (int)Math.ceil(mTileProvider.getYTiles(step));			

        // cache() runs the load once and replays its result or error to every later subscriber.
        Observable<Boolean> o = mTileProvider.loadTiles(start_x, start_y,
                Math.min(cols + start_x, max_cols) - start_x,
                Math.min(rows + start_y, max_rows) - start_y, step, cancelIndicator).map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        // Skips the emission when this load was cancelled. The rectangle is built
                        // from the fields at emission time, so it describes the window current
                        // then.
                        if (cancelIndicator == null || !cancelIndicator.isCancelled())
                            refreshedMapObservable.onNext(new VRRectangle(start_x, start_y, cols, rows));
                        return result;
                    }
                }).cache();
        // This internal subscription starts the load immediately, even if the caller never
        // subscribes. Errors become false only here, so subscribing without an error handler
        // raises no OnErrorNotImplementedException. The returned observable still carries the
        // original error.
        o.onErrorResumeNext(new Func1<Throwable, Observable<? extends Boolean>>() {
            @Override
            public Observable<? extends Boolean> call(Throwable throwable) {
                return Observable.just(false);
            }
        }).subscribe();
        return o;
    }

	/**
	 * Loads an arbitrary window at any step without touching the stored window, the refreshed-map
	 * stream or the reload cancel indicator. A new preload cancels only the previous preload, and
	 * stopPreload cancels it as well. Clipping, caching and the eager error-swallowing
	 * subscription work as in reloadAsync.
	 */
	public Observable<Boolean> preload(int start_x, int start_y, int cols, int rows, int step)
	{
    	// make sure that reloaded tiles are within allowed area
		int max_cols = (int)Math.ceil(mTileProvider.getXTiles(step));
    	int max_rows = (int)Math.ceil(mTileProvider.getYTiles(step));	
    	
        if (mPreloadCancelIndicator != null)
        {
        	mPreloadCancelIndicator.cancel();
        	mPreloadCancelIndicator = null;
        }
        mPreloadCancelIndicator = new CancelIndicator();
        Observable<Boolean> o = mTileProvider.loadTiles(start_x, start_y, 
        		Math.min(cols + start_x, max_cols) - start_x, 
        		Math.min(rows + start_y, max_rows) - start_y, step, mPreloadCancelIndicator).map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                    	return result;
                    }
                }).cache();
        o.onErrorResumeNext(new Func1<Throwable, Observable<? extends Boolean>>() {
            @Override
            public Observable<? extends Boolean> call(Throwable throwable) {
                return Observable.just(false);
            }
        }).subscribe();
        return o;		
	}
	
	public void addTile(MapTile tile)
	{
		addTile(tile, false);
	}
	
	/**
	 * A tile without a bitmap is dropped unless immediate is set, in which case it is still cached
	 * and announced. Only tiles of the current step enter the primary cache, so tiles that arrive
	 * after a step change go to the secondary cache alone. Every accepted tile is emitted on the
	 * update stream.
	 */
	public void addTile(MapTile tile, boolean immediate)
	{
		if (tile.getBitmap() == null && !immediate)
			return;
		if (primaryCache != null)
		{
			if (tile.getStep() == this.step)
				primaryCache.put(tile);
		}
		
		if (secondaryCache != null)
			secondaryCache.put(tile);
		
		updatedMapObservable.onNext(tile);		
	}
	
	/**
	 * Checks the primary cache first, then the secondary. Returns null when neither holds the tile
	 * or both caches are absent.
	 */
	public MapTile getCachedTile(int x, int y, int step)
	{
		MapTile result = null;
		
		if (primaryCache != null)
			result = primaryCache.get(step, x, y);
		
		if (result == null && secondaryCache != null)
			result = secondaryCache.get(step, x, y);
		
		return result;
	}
	
    /**
     * Paints only from the caches and never starts a load. The window is copied into locals so the
     * whole pass uses one window even if setMapRect runs meanwhile; step is still read from the
     * field. Cells outside the provider's tile bounds are left unpainted.
     */
    public void renderTo(Canvas canvas, float dip) 
    {
    	if (mTileProvider == null)
    		return;
    	
		int start_x = this.start_x;
		int start_y = this.start_y;
		int cols = this.cols, rows = this.rows;

		// cut off the tiles that are outside the allowed map area
    	VRDoubleRectangle allowedBounds = mTileProvider.getTileBounds(step);

    	for (int y = 0; y < rows; ++y) 
        {
    		for (int x = 0; x < cols; ++x)
    		{
    			if (allowedBounds.containsPoint(new VRDoublePoint(start_x + x, start_y + y)))
    				renderTile(canvas, x, y, start_x + x, start_y + y, step);
    		}
        }
    }
    
    /**
     * Lines are drawn upward as negative canvas y, matching the cell layout of renderTile.
     * Dividing the stroke width by scale keeps lines one dip wide after the canvas is scaled.
     */
    public void drawGrid(Canvas canvas, float scale)
    {
    	gridPaint.setStrokeWidth(1.0f * dip / scale);
    	int rows = this.rows;
    	int cols = this.cols;
    	int gridStep = getTileSize() / 4;
    	int divider = 4;
    	// Widens the spacing until a cell spans at least 64 screen pixels, doubling rows and cols
    	// on each pass. At scale 1 or more with 256-pixel tiles the loop does not run: spacing
    	// stays 64 with divider 4. At scale 0.5 the spacing goes 64, 64, 128 while divider goes 4,
    	// 2, 1, stopping because 128 × 0.5 reaches 64.
    	while (gridStep * scale < 64 && divider > 0)
    	{
    		gridStep = getTileSize() / divider;
        	divider /= 2;
        	rows *= 2;
        	cols *= 2;
    	}
		float tileWidth = getTileSize() * cols;
    	float tileHeight = getTileSize() * rows;
    	for (int x = 0; x < cols * divider; ++x)
    	{
    		canvas.drawLine(x * gridStep, 0, x * gridStep, -tileHeight, gridPaint);
    	}
    	for (int y = 0; y < rows * divider; ++y)
    	{
    		canvas.drawLine(0, -y * gridStep, tileWidth, -y * gridStep, gridPaint);
    	}
    }
    
    /**
     * col and row place the cell in the window, while x and y select the tile. Rows grow upward:
     * row 0 covers canvas y from -tileSize to 0 and row 1 from -2·tileSize to -tileSize, so canvas
     * origin is the window's bottom-left corner.
     */
    private void renderTile(Canvas canvas, int col, int row, int x, int y, int step)
    {
    	MapTile tile = getCachedTile(x, y, step);
    	int tileSize = getTileSize();
		int renderX = col * tileSize;
		int renderY = (-row - 1) * tileSize;
    	if (tile == null || tile.getBitmap() == null)
    	{
    		// fall back to a scaled tile of a neighbouring step
    		VRDoublePoint p = new VRDoublePoint(x, y);
    		int tryCount = 0;
    		boolean ok = false;
    		
    		int prevStep = -1;
    		int currentStep = step;
    		// tryCount < 1 allows a single upper-step attempt. The prevStep check ends the loop
    		// when getUpperStep returns its own argument. If that attempt fails, the four
    		// lower-step tiles are tried, and a failure there leaves the cell blank.
    		while (tryCount < 1 && prevStep != currentStep)
    		{
    			ok = renderUpperTile(canvas, p, step, currentStep, renderX, renderY, tileSize);
    			if (ok)
    				break;
    			
    			prevStep = currentStep;
    			currentStep = mTileProvider.getUpperStep(currentStep);
    			
    			++tryCount;
    		}
    		if (!ok)
    			renderLowerTile(canvas, p, step, renderX, renderY, tileSize);
    	}
    	else 
    		drawTileBitmap(canvas, tile.getBitmap(), renderX, renderY, tileSize);
    }
    
    private void drawTileBitmap(Canvas canvas, Bitmap b, int left, int top, int tileSize)
    {
    	if (b != null && !b.isRecycled())
		{
			Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
			Rect dest = new Rect(left, top, left + tileSize, top + tileSize);
			canvas.drawBitmap(b, src, dest, paint);						
		}    	
    }
    
    /**
     * startStep is the step being drawn, and step is the one to go up from. factor is 2 raised to
     * the step difference, treating each step as a doubling of tiles per axis. Example: drawing
     * tile (5, 3) with an upper step two away gives factor 4 and point (1.25, 0.75), which
     * truncates to tile (1, 0). Returns false when there is no upper step, the point is out of
     * bounds, or no usable bitmap is cached.
     */
    private boolean renderUpperTile(Canvas canvas, VRDoublePoint p, int startStep, int step, int left, int top, int tileSize)
    {
    	int upperStep = mTileProvider.getUpperStep(step);
		if (upperStep == step)
			return false;
		int ns = Math.min(startStep, upperStep);
		int ls = Math.max(startStep, upperStep);
	    double factor = Math.pow(2, ls - ns);
		double x1 = p.x / factor;
		double y1 = p.y / factor;
		
		if (!mTileProvider.getTileBounds(upperStep).containsPoint(new VRDoublePoint(x1, y1)))
			return false;
		
		MapTile tile = getCachedTile((int)x1, (int)y1, upperStep);
    	if (tile != null && tile.getBitmap() != null && ! tile.getBitmap().isRecycled())
		{
			// draw the matching part of the upper tile scaled up to the full tile size
			int src_tileSize = (int)(tileSize / factor);
			int srcLeft = (int)(tileSize * (Math.abs((float)x1) % 1));
			int srcTop = (int)(tileSize * (1 - ((float)y1 % 1) - 1f / ((float)tileSize / (float)src_tileSize)));
			Rect src = new Rect(
			        srcLeft, 
			        srcTop, 
			        srcLeft + src_tileSize, 
			        srcTop + src_tileSize);
			Rect dest = new Rect(left, top, left + tileSize, top + tileSize);
			canvas.drawBitmap(tile.getBitmap(), src, dest, paint);
			return true;
		}
		return false;
    }
    
    
    // composes the tile from the four cached tiles of the lower step
    private boolean renderLowerTile(Canvas canvas, VRDoublePoint p, int step, int left, int top, int tileSize)
    {
		int halfTileSize = tileSize / 2;
    	// Rounds down to an even size so the four quadrants meet exactly: a tileSize of 255 gives
    	// quadrants of 127 within 254 pixels.
    	int fullSize = halfTileSize * 2;
    			
    	int lowerStep = mTileProvider.getLowerStep(step);
    	if (lowerStep == step)
    		return false;
    	    			
	    int ls = Math.max(step, lowerStep);
		int ns = Math.min(step, lowerStep);
    	double factor = Math.pow(2, ns - ls);
		double x = p.x / factor;
		double y = p.y / factor;
		
		VRDoubleRectangle bounds = mTileProvider.getTileBounds(lowerStep);
		MapTile ttile = (bounds.containsPoint(new VRDoublePoint(x + 1, y + 1)) ? getCachedTile((int)x + 1, (int)y + 1, lowerStep) : null);
		MapTile btile = (bounds.containsPoint(new VRDoublePoint(x, y + 1)) ? getCachedTile((int)x, (int)y + 1, lowerStep) : null);
		MapTile rtile = (bounds.containsPoint(new VRDoublePoint(x + 1, y)) ? getCachedTile((int)x + 1, (int)y, lowerStep) : null);
		MapTile ltile = (bounds.containsPoint(new VRDoublePoint(x, y)) ? getCachedTile((int)x, (int)y, lowerStep) : null);
		
		if (ttile == null && btile == null && rtile == null && ltile == null)
			return false;

		Bitmap t = (ttile != null ? ttile.getBitmap() : null);
		Bitmap b = (btile != null ? btile.getBitmap() : null);
		Bitmap r = (rtile != null ? rtile.getBitmap() : null);
		Bitmap l = (ltile != null ? ltile.getBitmap() : null);
			
		if (t == null && b == null && r == null && l == null)
			return false;
			
		// The source is a fixed 256-pixel square rather than each bitmap's own size.
		Rect src = new Rect(0, 0, 256, 256);
		if (b != null && !b.isRecycled())
			canvas.drawBitmap(b, src, new Rect(left, top, left + halfTileSize, top + halfTileSize), paint); 
		if (t != null && !t.isRecycled())
			canvas.drawBitmap(t, src, new Rect(left + halfTileSize, top, left + fullSize, top + halfTileSize), paint);
		if (l != null && !l.isRecycled())
			canvas.drawBitmap(l, src, new Rect(left, top + halfTileSize, left + halfTileSize, top + fullSize), paint); 
		if (r != null && !r.isRecycled())
			canvas.drawBitmap(r, src, new Rect(left + halfTileSize, top + halfTileSize, left + fullSize, top + fullSize), paint);
		return true;
    }
    
    /**
     * Places the tile relative to the stored window using the same upward-row layout as
     * renderTile. A tile outside the window is still drawn, just outside the window's area.
     * Example: with start (10, 20) and 256-pixel tiles, tile (12, 21) goes to left 512, top -512.
     */
    protected void renderSingleTileTo(Canvas canvas, MapTile tile) {
        if (tile == null)
            return;

        Bitmap b = tile.getBitmap();
        if (b == null || b.isRecycled())
            return;

        int tileSize = getTileSize();

        int left = (tile.getX() - start_x) * tileSize;
        int top = (-(tile.getY() - start_y) - 1) * tileSize;

        Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        Rect dest = new Rect(left, top, left + tileSize, top + tileSize);
        canvas.drawBitmap(tile.getBitmap(), src, dest, paint);
    }

    /**
     * Each overlay draws into the canvas and may return an observable for ongoing work. These are
     * merged, and last() delivers the final item once all complete; it signals
     * NoSuchElementException if none emit. Returns null when there is no overlay provider or no
     * overlay returned an observable.
     */
    public Observable<Object> renderOverlay(Canvas canvas, float scale, float offsetX, float offsetY, MapDrawInfo drawInfo)
    {
    	if (mOverlayProvider == null)
    		return null;

        // Overlays receive the on-screen tile size, with scale already applied.
        float tileSize = (float) getTileSize() * scale;
        ArrayList<Observable<Object>> observables = null;
        Iterator<Overlay> iterator = mOverlayProvider.iterator();
        while (iterator.hasNext()) {
            Overlay ov = iterator.next();
            Observable<Object> observable = ov.drawTo(this, mTileProvider, canvas, start_x, start_y, step, tileSize, scale, offsetX, offsetY, drawInfo);
            if (observable != null) {
                if (observables == null) {
                    observables = new ArrayList<>();
                }
                observables.add(observable);
            }
        }
        if (observables != null) {
            Observable<Object> observable = Observable.merge(observables).last();
            return observable;
        }
        return null;
    }
    
    public IOverlayProvider getOverlayProvider()
    {
    	return mOverlayProvider;
    }
    
    public void setOverlayProvider(IOverlayProvider op)
    {
    	mOverlayProvider = op;
    }
    
    public ITileProvider getTileProvider()
    {
    	return mTileProvider;
    }
    
    public Observable<MapTile> getMapUpdatesObservable()
    {
		return updatedMapObservable;
    }
    
	public int getTileSize()
	{
		if (mTileProvider != null)
			return mTileProvider.getTileSizePx(step);
		return 0;
	}
    
	public float getZoom()
	{
		return zoom;
	}
	
	/**
	 * Algebraically this equals the current step's zoom divided by the requested zoom, since the
	 * upper step's zoom cancels out. Example: a current step at zoom 16 and a requested zoom of 8
	 * give a drawing scale of 2.
	 */
	public float getDrawScaleForZoom(float zoom)
	{
		// drawing scale for the determined zoom level
        int level = mTileProvider.getStepForZoom((int)zoom);
		float oz = mTileProvider.getZoomForStep(step);
		float nz = mTileProvider.getZoomForStep(mTileProvider.getUpperStep(level));
		return 1.0f / ((zoom * (nz / oz)) / nz);
	}

	/**
	 * Truncates zoom to an int, maps it to a step, and stores that step's own zoom, so the stored
	 * zoom is always one the provider has a step for. Example: if 12.7 maps to a step whose zoom
	 * is 12, zoom becomes 12. Nothing changes when the step is the same and zoom is already set.
	 * Changing the step does not reload or clear caches; renderTo then looks up tiles at the new
	 * step.
	 */
	public float adjustZoom(float zoom)
	{
		// snap to tiles for given zoom level
        int ns = mTileProvider.getStepForZoom((int)zoom);
        int nz = mTileProvider.getZoomForStep(ns);
		if (ns != step || this.zoom == 0)
		{
			this.zoom = nz;
			this.step = ns;
		}
		return this.zoom;
	}

	public VRDoublePoint toTileCoordinates(VRCoordinate p)	{
		return mTileProvider.toTileCoordinates(p, step);
	}

	public VRCoordinate toLatLong(VRDoublePoint p) {
		return mTileProvider.coordinateFromTileCoordinate(p.x, p.y, step);
	}

    /**
     * Cancels the current reload, stops the provider and empties only the primary cache. The
     * secondary cache and any running preload are left alone.
     */
    public void stop()
    {
        if (mReloadProvidersCancelIndicator != null)
            mReloadProvidersCancelIndicator.cancel();
        mTileProvider.stop();
        clearCache();
    }

    public void stopPreload()
    {
        if (mPreloadCancelIndicator != null)
            mPreloadCancelIndicator.cancel();
    }
    
	public void clearCache()
	{
		if (primaryCache != null)
			primaryCache.clear();
	}

	/**
	 * Emits null on the tile update stream as a bare redraw signal, so subscribers must accept
	 * null items.
	 */
	public void requestRedraw() {
		updatedMapObservable.onNext(null);
	}
	
	public float getDipScale()
	{
		return mTileProvider.getDipScale();
	}
	
	public String getCopyright()
	{
		return mTileProvider.getLicense();
	}
	
	public boolean isReady()
	{
		return (mTileProvider != null && mTileProvider.isReady());
	}
	
	public float getDip()
	{
		return dip;
	}
	
	public void setDip(float dip)
	{
		this.dip = dip;
		// drawGrid replaces this width on every call with one divided by its scale.
		gridPaint.setStrokeWidth(1.0f * dip);
	}
	
	/**
	 * Reports the map coordinates of the window's start tile, which is the bottom-left cell, at
	 * the current step.
	 */
	public MapDrawInfo getInfo()
	{
		MapDrawInfo info = new MapDrawInfo();
		info.step = step;
		VRDoublePoint mapPoint = this.getTileProvider().mapCoordinateFromTileCoordinate(start_x, start_y, step);
		info.leftEasting = mapPoint.x;
		info.bottomNorthing = mapPoint.y;
		return info;
	}

	private ITileProvider mTileProvider;
	private IOverlayProvider mOverlayProvider;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * start_x and start_y are the tile indices of the window's bottom-left cell; cols and rows
	 * give its size.
	 */
	private int start_x, start_y, cols, rows, step = 0;
	private float zoom = 0;
	
	/**
	 * updatedMapObservable emits each added tile, or null from requestRedraw.
	 * refreshedMapObservable emits the window after each reload that finishes without being
	 * cancelled.
	 */
	private PublishSubject<MapTile> updatedMapObservable = PublishSubject.create();
	private PublishSubject<VRRectangle> refreshedMapObservable = PublishSubject.create();
	private CancelIndicator mReloadProvidersCancelIndicator = null;
	private CancelIndicator mPreloadCancelIndicator = null;
	/**
	 * Holds only tiles of the step that was current when they were added. recreateCache replaces
	 * it.
	 */
	private TilesCache primaryCache;
	private final TilesCache secondaryCache;
	private Paint gridPaint;
	private float dip = 1.0f;

	public void tileError(MapTile t)
	{
		// A tile whose load failed leaves both caches, so the next load of its area asks for it
		// again. Some providers report a failure without a tile.
		if (t == null)
			return;
		if (primaryCache != null)
			primaryCache.remove(t);
		if (secondaryCache != null)
			secondaryCache.remove(t);
	}
}
