/*
 * Draws a map marker for one coordinate: a white-ringed accent-blue dot, plus a rounded callout
 * box and a small arrow pointing at it, optionally holding one line of text. drawTo converts the
 * coordinate to tile coordinates once per zoom level and caches them. It centres the box on the
 * marker, clamps it inside the visible canvas with a margin, and moves it below the marker when
 * there is no room above. The text setters measure the string into textBounds, and resize derives
 * the box size from those bounds plus padding.
 */
package com.normetia.viewranger.ui.track_details.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.overlays.MarkerOverlay;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.Observable;

public class TrackCursorOverlay extends MarkerOverlay {
    private int bgColor;
    private int borderColor;
    private int height;
    private String text;
    private int textPadding;
    /**
     * Measured bounds of the current text; empty until a non-null string is measured, and left
     * unchanged when the text is set to null.
     */
    private Rect textBounds = new Rect();
    private int width = ScreenUtils.dp(100.0f);

    public TrackCursorOverlay(VRLatLonCoordinate coordinate) {
        super(coordinate);
        this.height = ScreenUtils.dp(50.0f);
        this.bgColor = -1436129690;
        this.borderColor = -1442840576;
        // setTextPadding runs resize, which overwrites the 100dp width and the 50dp height: with
        // still-empty text bounds the box becomes twice the 5dp padding, 10dp square.
        setTextPadding(ScreenUtils.dp(5.0f));
        // Only remeasures existing text (there is none yet), so the box size stays as resize left
        // it.
        setTextSize(ScreenUtils.dp(10.0f));
    }

    /**
     * Builds a closed rounded rectangle with quadratic corners; the radii are clamped to at least
     * zero and at most half the width or height. For a 40 by 20 box with radii 8, ry stays 8,
     * leaving straight edges of 24 across and 4 down.
     */
    private Path roundedRect(float left, float top, float right, float bottom, float rx, float ry) {
        Path path = new Path();
        if (rx < 0.0f) {
            rx = 0.0f;
        }
        if (ry < 0.0f) {
            ry = 0.0f;
        }
        float rectWidth = right - left;
        float rectHeight = bottom - top;
        if (rx > rectWidth / 2.0f) {
            rx = rectWidth / 2.0f;
        }
        if (ry > rectHeight / 2.0f) {
            ry = rectHeight / 2.0f;
        }
        float innerWidth = rectWidth - (rx * 2.0f);
        float innerHeight = rectHeight - (2.0f * ry);
        // Starts on the right edge just below the top-right corner and walks counter-clockwise
        // with relative moves, so each corner curve ends where the next straight edge begins.
        path.moveTo(right, top + ry);
        float negativeRy = -ry;
        path.rQuadTo(0.0f, negativeRy, -rx, negativeRy);
        path.rLineTo(-innerWidth, 0.0f);
        path.rQuadTo(-rx, 0.0f, -rx, ry);
        path.rLineTo(0.0f, innerHeight);
        path.rQuadTo(0.0f, ry, rx, ry);
        path.rLineTo(innerWidth, 0.0f);
        float cornerX = rx;
        path.rQuadTo(cornerX, 0.0f, cornerX, negativeRy);
        path.rLineTo(0.0f, -innerHeight);
        path.close();
        return path;
    }

    /**
     * Always returns null; when the overlay has no position nothing is drawn, though the paint
     * colour and style have already been changed.
     */
    @Override
    public Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int originX, int originY, int zoom, float scale, @Deprecated float legacyScale, float offsetX, float offsetY, MapDrawInfo info) {
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
        // Tile coordinates are cached per zoom in the inherited cache, so the provider conversion
        // runs only on a cache miss.
        VRDoublePoint point = this.cache.get(zoom);
        VRCoordinate position = getPosition();
        if (position == null) {
            return null;
        }
        if (point == null) {
            point = provider.toTileCoordinates(position, zoom);
            this.cache.put(zoom, point);
        }
        float markerX = (float) (point.x * scale - (double) originX * scale);
        float markerRadius = ScreenUtils.dp(6.0f);
        float markerY = -(float) (point.y * scale - (double) originY * scale);
        canvas.drawCircle(markerX, markerY, markerRadius, this.paint);
        this.paint.setColor(VRApplication.getAppContext().getResources().getColor(R.color.accentBlue));
        canvas.drawCircle(markerX, markerY, ScreenUtils.dp(5.0f), this.paint);
        this.paint.setColor(this.bgColor);
        this.paint.setStyle(Paint.Style.FILL);
        float boxWidth = this.width;
        float boxHeight = this.height;
        float margin = ScreenUtils.dp(10.0f);
        float arrowHeight = ScreenUtils.dp(7.0f);
        float gap = ScreenUtils.dp(2.0f);
        // The visible region starts at the negated offsets; the box is first centred horizontally
        // on the marker and kept a margin away from both visible edges.
        float visibleLeft = -offsetX;
        float minLeft = visibleLeft + margin;
        float boxLeft = limit(minLeft, markerX - boxWidth / 2.0f, canvas.getWidth() + visibleLeft - margin - boxWidth);
        float visibleTop = -offsetY;
        float minTop = visibleTop + margin;
        // Candidate top for a box above the marker, leaving room for the arrow, the gap and the
        // marker radius.
        float boxTopAbove = limit(minTop, markerY - boxHeight - arrowHeight - gap - markerRadius, canvas.getHeight() + visibleTop - margin - boxHeight);
        // Show the box below the marker when there is not enough room above it
        float boxTop = markerY < visibleTop + boxHeight + margin + arrowHeight + markerRadius + gap ? markerY + markerRadius + arrowHeight + gap : boxTopAbove;
        // With margin 10, arrow 7, gap 2 and radius 6 (dp), a 30dp box and a visible top of 0, a
        // marker above y 55 puts the box at markerY + 15. Both positions are clamped again, so a
        // box that cannot fit still keeps its margins.
        float left = limit(minLeft, boxLeft, canvas.getWidth() + visibleLeft - margin - boxWidth);
        float top = limit(minTop, boxTop, canvas.getHeight() + visibleTop - margin - boxHeight);
        int direction;
        // Direction 1 means the box sits below the marker, so the arrow points up from the box; -1
        // means the box sits above it.
        if (top > markerY) {
            direction = 1;
        } else {
            direction = -1;
        }
        float arrowHalfWidth = ScreenUtils.dp(6.0f);
        float directionSign = direction;
        float edgeMargin = margin * 3.0f;
        // The arrow tip follows the marker horizontally but stays at least three margins from each
        // visible edge.
        float arrowX = limit(visibleLeft + edgeMargin, markerX, visibleLeft + canvas.getWidth() - edgeMargin - arrowHalfWidth);
        // The tip sits just outside the marker ring on the box side, clamped between the box edge
        // and a lower limit chosen by direction.
        float arrowY = limit(visibleTop + top - arrowHeight, markerY + (markerRadius + gap) * directionSign,
                direction == 1 ? visibleTop + canvas.getHeight() - arrowHeight - boxHeight - gap - markerRadius : visibleTop + canvas.getHeight() - arrowHeight);
        // Triangle pointing from the box to the marker
        Path path = new Path();
        path.moveTo(arrowX, arrowY);
        // The base lies arrowHeight further toward the box, and spreads half-width to each side
        // for a 12dp-wide triangle.
        float arrowBaseY = arrowY + arrowHeight * directionSign;
        path.lineTo(arrowX + arrowHalfWidth, arrowBaseY);
        path.lineTo(arrowX - arrowHalfWidth, arrowBaseY);
        path.close();
        canvas.drawPath(path, this.paint);
        float cornerX = ScreenUtils.dp(8.0f);
        float cornerY = ScreenUtils.dp(8.0f);
        float right = left + boxWidth;
        float bottom = top + boxHeight;
        // Both shapes are filled with the background colour first and then stroked with the border
        // colour, so the outline lies over the fill.
        canvas.drawPath(roundedRect(left, top, right, bottom, cornerX, cornerY), this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(this.borderColor);
        canvas.drawPath(path, this.paint);
        canvas.drawPath(roundedRect(left, top, right, bottom, ScreenUtils.dp(8.0f), ScreenUtils.dp(8.0f)), this.paint);
        if (this.text != null) {
            this.paint.setColor(Color.WHITE);
            canvas.drawText(this.text, left + ScreenUtils.dp(5.0f), top + this.textBounds.height() + ScreenUtils.dp(5.0f), this.paint);
        }
        return null;
    }

    /**
     * Clamps value into [min, max]. min is applied last, so when max is below min, as on a canvas
     * narrower than the box plus margins, min wins: limit(10, 5, 3) gives 10.
     */
    private float limit(float min, float value, float max) {
        return Math.max(Math.min(value, max), min);
    }

    private void resize() {
        // The box wraps the measured text plus padding on each side: 60 by 12 pixels of text with
        // 10 pixels of padding gives an 80 by 32 box.
        this.width = this.textBounds.width() + (this.textPadding * 2);
        this.height = this.textBounds.height() + (this.textPadding * 2);
    }

    public void setText(String str) {
        setText(str, true);
    }

    /**
     * A null string keeps the previous bounds, so resize keeps the old text's size; passing false
     * leaves the box size as it is.
     */
    public void setText(String str, boolean resize) {
        this.text = str;
        if (str != null) {
            this.paint.getTextBounds(str, 0, str.length(), this.textBounds);
        }
        if (resize) {
            resize();
        }
    }

    public void setTextPadding(int padding) {
        this.textPadding = padding;
        resize();
    }

    /**
     * Remeasures the existing text at the new size but leaves the box size unchanged until resize
     * runs through setText or setTextPadding.
     */
    public void setTextSize(int size) {
        this.paint.setTextSize(size);
        String str = this.text;
        if (str != null) {
            this.paint.getTextBounds(str, 0, str.length(), this.textBounds);
        }
    }
}
