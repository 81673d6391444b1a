/*
 * Renders a map region into a caller's Canvas as a one-off image. draw picks a zoom for the
 * requested bounds, moves the canvas so the tile grid lines up, and asks the base drawer to load
 * that tile rect, while addTile paints each arriving tile into the canvas stored in mCanvas. Once
 * the tiles are done, drawOverlay paints overlays with the same translation and scale. The
 * returned Observable emits the tile result after stop has been called.
 */
package com.normetia.viewranger.map;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRRectangle;

import rx.Observable;
import rx.functions.Func1;

public class StaticImageMapDrawer
  extends MapDrawer
{
  /**
   * Set by draw and read by addTile; while it is null, arriving tiles are dropped.
   */
  Canvas mCanvas = null;

  public StaticImageMapDrawer(ITileProvider tileProvider, IOverlayProvider overlayProvider)
  {
    super(tileProvider, overlayProvider);
  }

  private Observable<Object> drawOverlay(final Canvas canvas, final float drawScale, final float translX, final float translY, final Matrix matrix, final VRCoordinateRect bounds)
  {
    // This save is undone by the restore after renderOverlay, so the matrix applies only to the
    // overlay pass.
    canvas.save();
    canvas.concat(matrix);
    MapDrawInfo info = getInfo();
    info.visibleBounds = bounds;
    info.center = bounds.center();
    info.tileSizeMeters = getTileProvider().getTileSizeMeters(info.center.getLatitude(), info.step);
    float tileSize = getTileSize();
    info.metersPerPixel = (info.tileSizeMeters / tileSize);
    ITileProvider tileProvider = getTileProvider();
    VRDoublePoint tileCenter = tileProvider.getTileBounds(info.step).center();
    VRDoublePoint mapCenter = tileProvider.mapCoordinateFromTileCoordinate(tileCenter.x, tileCenter.y, info.step);
    // map units covered by one tile, measured one tile to the right of the center
    double mapUnitsPerTile = Math.abs(tileProvider.mapCoordinateFromTileCoordinate(tileCenter.x += 1.0D, tileCenter.y, info.step).x - mapCenter.x) / 1.0D;
    // Example: 1000 map units per tile, tile size 256 and drawScale 2 give 1000 / 512, about 1.95
    // map units per pixel.
    info.mapUnitsPerPixel = (mapUnitsPerTile / (tileSize * drawScale));
    info.ongoingInteraction = false;
    Observable<Object> overlayObservable = renderOverlay(canvas, drawScale, translX, translY, info);
    canvas.restore();
    // A missing overlay result becomes a single null item, so callers always get an Observable.
    if (overlayObservable == null)
      return Observable.just(null);
    // Each item the overlay emits runs drawOverlay again with the same arguments, redrawing the
    // overlays onto the canvas.
    return overlayObservable.map(new Func1<Object, Object>()
    {
      @Override
      public Object call(Object o)
      {
        StaticImageMapDrawer.this.drawOverlay(canvas, drawScale, translX, translY, matrix, bounds);
        return null;
      }
    });
  }

  @Override
  public void addTile(MapTile tile)
  {
    Canvas canvas = this.mCanvas;
    if (canvas == null)
      return;
    renderSingleTileTo(canvas, tile);
  }

  public Observable<Boolean> draw(final Canvas canvas, int width, int height, final VRCoordinateRect bounds, int minZoom, final float magnify, final CancelIndicator cancel)
  {
    if ((cancel != null) && (cancel.isCancelled()))
    {
      stop();
      return Observable.just(Boolean.valueOf(false));
    }
    // Stored before tiles are requested, so tiles delivered through addTile during setMapRect land
    // on this canvas.
    this.mCanvas = canvas;
    int zoom = InternalMapUtils.getZoomForBounds(this, bounds, width, height, magnify);
    // A minZoom of zero or less leaves the computed zoom unchanged.
    if (minZoom > 0)
      zoom = Math.max(zoom, minZoom);
    float zoomLevel = zoom;
    adjustZoom(zoomLevel);
    final float drawScale = getDrawScaleForZoom(zoomLevel);
    VRRectangle tilesRect = InternalMapUtils.getTilesRectForBounds(bounds, this, zoom, width, height, magnify);
    VRDoublePoint offset = InternalMapUtils.getOffsetForPosition(bounds.center(), this, zoom, width, height, magnify);
    float tileSize = InternalMapUtils.getTileSizeForZoom(this, zoomLevel, magnify);
    final Matrix matrix = new Matrix();
    final float translX = (float)(offset.x + tilesRect.left * (double)tileSize);
    // The y term subtracts the rect bottom in pixels and adds the height; offset (10, 20), left 3,
    // bottom 5, tile size 256 and height 600 give translX 778 and translY -660.
    final float translY = (float)(offset.y - tilesRect.bottom * (double)tileSize + height);
    matrix.setTranslate(translX, translY);
    // Every path after this save reaches a canvas.restore, either on cancel or once setMapRect
    // emits.
    canvas.save();
    canvas.concat(matrix);
    float scale = drawScale * magnify;
    canvas.scale(scale, scale);
    if ((cancel != null) && (cancel.isCancelled()))
    {
      canvas.restore();
      stop();
      return Observable.just(Boolean.valueOf(false));
    }
    return setMapRect(tilesRect.left, tilesRect.bottom, 1 + tilesRect.width(), 1 + tilesRect.height()).flatMap(new Func1<Boolean, Observable<Boolean>>()
    {
      @Override
      public Observable<Boolean> call(final Boolean success)
      {
        if ((cancel != null) && (cancel.isCancelled()))
        {
          canvas.restore();
          StaticImageMapDrawer.this.stop();
          return Observable.just(Boolean.valueOf(false));
        }
        canvas.restore();
        if ((cancel != null) && (cancel.isCancelled()))
          return Observable.just(Boolean.valueOf(false));
        // The overlay is drawn after the restore, under its own matrix, using the combined
        // drawScale times magnify.
        Observable<Object> overlayObservable = StaticImageMapDrawer.this.drawOverlay(canvas, drawScale * magnify, translX, translY, matrix, bounds);
        if (overlayObservable == null)
          return Observable.just(success);
        // Overlay items are replaced by the tile-load result.
        return overlayObservable.map(new Func1<Object, Boolean>()
        {
          @Override
          public Boolean call(Object o)
          {
            return success;
          }
        });
      }
    }).map(new Func1<Boolean, Boolean>()
     {
       @Override
       public Boolean call(Boolean success)
       {
         // Runs for every emission, including the false results from the cancel checks inside
         // flatMap.
         StaticImageMapDrawer.this.stop();
         return success;
       }
     });
  }
}
