/*
 * Converts between geographic bounds, tile coordinates and view pixels for map drawing, and paints
 * a text legend. Two parallel families of methods exist: one sizes tiles through a MapDrawer and a
 * zoom, the other through an ITileProvider and a step. In each family, a position is first turned
 * into the pixel offset of the tile grid relative to the view. That offset is then turned into the
 * range of tile indices that covers the view.
 */
package com.normetia.viewranger.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRRectangle;

public class InternalMapUtils {
    /**
     * Scales the current integer zoom by how much larger the bounds' pixel extent is than the view
     * on the tighter axis, rounding up; returns 0 if either corner has no tile coordinate.
     * Example: at zoom 10 with 256 px tiles, bounds 2 tiles wide are 512 px; a 1024 px view gives
     * a scale of 2, so 10 / 2 = 5.
     */
    public static int getZoomForBounds(MapDrawer mapDrawer, VRCoordinateRect bounds, int viewWidthPx, int viewHeightPx, float viewScaleFactor) {
        VRDoublePoint southWestTile = mapDrawer.toTileCoordinates(bounds.getSouthWest());
        VRDoublePoint northEastTile = mapDrawer.toTileCoordinates(bounds.getNorthEast());

        if (southWestTile == null || northEastTile == null) {
            return 0;
        }

        int zoom = (int) mapDrawer.getZoom();
        float tileSize = getTileSizeForZoom(mapDrawer, zoom, viewScaleFactor);
        double widthTilesCount = (northEastTile.x - southWestTile.x) * (double) tileSize;
        double heightTilesCount = (northEastTile.y - southWestTile.y) * (double) tileSize;
        double dZoom = zoom;
        double zoomWidthScale = viewWidthPx / widthTilesCount;
        double zoomHeightScale = viewHeightPx / heightTilesCount;

        return (int) Math.ceil(Math.max(dZoom / zoomWidthScale, dZoom / zoomHeightScale));
    }

    public static VRRectangle getTilesRectForBounds(VRCoordinateRect bounds, MapDrawer mapDrawer, int zoom, int widthPx, int heightPx, float viewScaleFactor) {
        VRDoublePoint offset = getOffsetForPosition(bounds.center(), mapDrawer, zoom, widthPx, heightPx, viewScaleFactor);
        return getTilesRectForOffset(offset, mapDrawer, zoom, widthPx, heightPx, viewScaleFactor);
    }

    /**
     * Takes the first tile index from the offset and spans enough tiles to fill the view plus one,
     * since the grid may start partway through a tile. Example: a width of 1000 with 256 px tiles
     * gives ceil(3.9) + 1 = 5 columns.
     */
    public static VRRectangle getTilesRectForOffset(VRDoublePoint offset, MapDrawer mapDrawer, float zoom, int width, int height, float viewScaleFactor) {
        float tileSize = getTileSizeForZoom(mapDrawer, zoom, viewScaleFactor);
        int left = (int) (-Math.ceil(offset.x / (double) tileSize));
        int top = (int) Math.floor(offset.y / (double) tileSize);
        int tilesHorz = (int) Math.ceil(width / tileSize) + 1;
        int tilesVert = (int) Math.ceil(height / tileSize) + 1;

        return new VRRectangle(left, top + tilesVert, left + tilesHorz, top);
    }

    /**
     * Puts the coordinate's tile position at the view centre. The x offset is half the width minus
     * the coordinate's pixel position, and the y offset is its pixel position minus half the
     * height, so the two axes have opposite signs.
     */
    public static VRDoublePoint getOffsetForPosition(VRCoordinate coordinate, MapDrawer mapDrawer, int zoom, int width, int height, float viewScaleFactor) {
        float tilePixelSize = getTileSizeForZoom(mapDrawer, zoom, viewScaleFactor);
        VRDoublePoint centerTileCoordinate = mapDrawer.toTileCoordinates(coordinate);
        return new VRDoublePoint(((double) width / (double) 2) - centerTileCoordinate.x * (double) tilePixelSize, centerTileCoordinate.y * (double) tilePixelSize - ((double) height / 2));
    }

    public static float getTileSizeForZoom(MapDrawer mapDrawer, float zoom, float viewScaleFactor) {
        return mapDrawer.getTileSize() * mapDrawer.getDrawScaleForZoom(zoom) * viewScaleFactor;
    }

    public static VRRectangle getTilesRectForPositionAtStep(VRCoordinate coordinate, ITileProvider tileProvider, int step, int widthPx, int heightPx, float viewScaleFactor) {
        VRDoublePoint offset = getOffsetForPositionAtStep(coordinate, tileProvider, step, widthPx, heightPx, viewScaleFactor);
        return getTilesRectForOffsetAtStep(offset, tileProvider, step, widthPx, heightPx, viewScaleFactor);
    }

    /**
     * Works like the zoom version, but the tile size comes from the provider for the given step
     * instead of from the drawer's draw scale.
     */
    public static VRRectangle getTilesRectForOffsetAtStep(VRDoublePoint offset, ITileProvider tileProvider, int step, int widthPx, int heightPx, float viewScaleFactor) {
        float tileSize = tileProvider.getTileSizePx(step) * viewScaleFactor;
        int left = (int) (-Math.ceil(offset.x / (double) tileSize));
        int top = (int) Math.floor(offset.y / (double) tileSize);
        int tilesHorz = (int) Math.ceil(widthPx / tileSize) + 1;
        int tilesVert = (int) Math.ceil(heightPx / tileSize) + 1;

        return new VRRectangle(left, top + tilesVert, left + tilesHorz, top);
    }

    public static VRDoublePoint getOffsetForPositionAtStep(VRCoordinate coordinate, ITileProvider tileProvider, int step, int widthPx, int heightPx, float viewScaleFactor) {
        float tileSize = tileProvider.getTileSizePx(step) * viewScaleFactor;
        VRDoublePoint centerTileCoordinate = tileProvider.toTileCoordinates(coordinate.asLatLon(), step);
        return new VRDoublePoint(((double) widthPx / (double) 2) - centerTileCoordinate.x * (double) tileSize, centerTileCoordinate.y * (double) tileSize - ((double) heightPx / 2));
    }

	/**
	 * Draws a filled box that extends bgPadding beyond the text, then draws the text. The y value
	 * is the text baseline, so the box spans from y - h to y. The shared paint keeps the last
	 * colour, style and any shadow after the call returns.
	 */
	public static void drawLegend(Canvas canvas, int width, int height, String legendText, Rect padding, Rect textSize, int bgColour, int textColour, int shadowColour, int bgPadding, Paint paint) {
		if (legendText == null) {
			return;
		}
        int h = textSize.height();
        int w = textSize.width();
        float defaultX = padding.left;
        float defaultY = h + padding.top;

        // -9980 marks an unset right/bottom padding, meaning the legend is anchored to the left/top
        float x = (padding.right != -9980) ? (float) width - w - padding.right : defaultX;
        float y = (padding.bottom != -9980) ? (float) height - padding.bottom : defaultY;

        paint.setColor(bgColour);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x - bgPadding, y - h - bgPadding, x + w + bgPadding, y + bgPadding, paint);

        paint.setColor(textColour);
        paint.setStyle(Paint.Style.FILL);
		if (shadowColour!=0)
			paint.setShadowLayer(0, 1, 1, shadowColour);
        canvas.drawText(legendText, x, y, paint);
    }
}
