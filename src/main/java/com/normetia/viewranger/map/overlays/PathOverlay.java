/*
 * Draws a polyline through a growing list of coordinates and tests taps against its segments.
 * addPoint appends a coordinate, recomputes the bounds and invalidates the cached render points.
 * drawTo then converts the coordinates to tile coordinates for the current step, thins out points
 * that are too close, and draws the line twice: a wider fixed-colour halo first, then the coloured
 * line. hit uses the full coordinate list, not the thinned one.
 */
package com.normetia.viewranger.map.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;

public class PathOverlay extends Overlay {
    protected Paint mLinePaint = new Paint();
    private ArrayList<VRCoordinate> points = new ArrayList<VRCoordinate>();
    /**
     * Tile coordinates of points for cachedStep, after thinning; reused until the step changes or
     * a point is added.
     */
    private ArrayList<VRDoublePoint> renderPoints = new ArrayList<VRDoublePoint>();
    /**
     * −1 forces a rebuild on the next draw; addPoint resets it to this value.
     */
    private int cachedStep = -1;
    private float mStrokeWidth = 4;
    private int mColor = 0xffff0000;

    public PathOverlay() {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public Observable<Object> drawTo(MapDrawer drawer, ITileProvider provider, Canvas canvas, int xFullmap, int yFullmap, int step, float scale, @Deprecated float mapScale, float mapCentreX, float mapCentreY, MapDrawInfo mapDrawInfo) {
        int color = mColor;
        if (isSelected()) {
            // Selected paths use a fixed colour in place of mColor.
            color = 0xff00ff00;
        }

        float[] linePoints = getLineForPoints(getPointsToRender(provider, scale, step), scale, xFullmap, yFullmap);
        if (linePoints == null) {
            return null;
        }

        // The halo is 1.7 times the stroke width, e.g. 6.8 for the default 4, and is drawn first
        // so the coloured line sits on top.
        float width = mStrokeWidth;
        mLinePaint.setStrokeWidth(1.7F * width);
        mLinePaint.setColor(0xbbffffff);
        canvas.drawLines(linePoints, mLinePaint);

        mLinePaint.setStrokeWidth(width);
        mLinePaint.setColor(color);
        canvas.drawLines(linePoints, mLinePaint);

        return null;
    }

    /**
     * Same layout as Canvas.drawLines reads: 4 floats per segment, so 4n−4 for n points. Pixel x
     * is scale × (tile x − xFullmap); y is negated.
     */
    protected float[] getLineForPoints(ArrayList<VRDoublePoint> points, float scale, int xFullmap, int yFullmap) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        float[] lines = new float[(points.size() * 4) - 4];
        float lastX = Float.NaN, lastY = Float.NaN;
        int kk = 0;
        for (VRDoublePoint location : points) {
            float nextX = (float) (location.x * scale - (double) scale * xFullmap);
            float nextY = -(float) (location.y * scale - (double) scale * yFullmap);

            if (!Float.isNaN(lastX)) {
                lines[kk] = lastX;
                lines[kk + 1] = lastY;
                lines[kk + 2] = nextX;
                lines[kk + 3] = nextY;
                kk += 4;
            }

            lastX = nextX;
            lastY = nextY;
        }
        return lines;

    }

    /**
     * Rebuilds only when the step differs from cachedStep, so scale changes within one step reuse
     * the old list, thinned at the scale it was built with.
     */
    protected ArrayList<VRDoublePoint> getPointsToRender(ITileProvider provider, float scale, int step) {
        if (cachedStep != step) {
            renderPoints.clear();
            VRDoublePoint previousRenderPoint = null;

            // Half the stroke width in pixels, e.g. 2 for width 4.
            double requiredPixelDistance = (double) mStrokeWidth / 2.0;
            int filteredPointCount = 0;
            for (VRCoordinate location : points) {
                VRDoublePoint renderPoint = provider.toTileCoordinates(location, step);
                if (previousRenderPoint != null) {
                    // filteredPointCount grows by 2 per kept point, so the first two points are
                    // always kept. Later points closer than requiredPixelDistance on both axes are
                    // skipped, and here that includes the last point. Example: at scale 0.5,
                    // differences of 3 and 2 tile units give 1.5 and 1 pixels, both under 2, so
                    // the point is skipped.
                    if (filteredPointCount >= 4)
                    {
                        double tx = Math.abs(previousRenderPoint.x - renderPoint.x) * scale;
                        double ty = Math.abs(previousRenderPoint.y - renderPoint.y) * scale;
                        if (tx < requiredPixelDistance && ty < requiredPixelDistance) {
                            continue;
                        }
                    }
                }

                renderPoints.add(renderPoint);
                filteredPointCount += 2;
                previousRenderPoint = renderPoint;
            }
            cachedStep = step;
        }

        return renderPoints;
    }

    @Override
    protected void recalculateBounds() {
        // Covers every added point, not only the thinned render points.
        bounds = VRCoordinateRect.fromCoordinates(points);
    }

    @Override
    public boolean hit(MapView mapView, VRDoublePoint screenPt, int hitTolerance) {
        // Each pair of consecutive coordinates becomes a segment in screen pixels. A hit needs a
        // point where the circle of radius hitTolerance around screenPt crosses the segment's
        // line, and that point must lie inside the segment's box.
        boolean isHit = false;
        for (int ii = 1; ii < points.size(); ++ii) {
            VRDoublePoint from = mapView.getScreenCoordinates(points.get(ii - 1));
            VRDoublePoint to = mapView.getScreenCoordinates(points.get(ii));
            // This local list shadows the points field for the rest of the loop body.
            List<VRDoublePoint> points = getCircleLineIntersectionPoint(from, to, screenPt, hitTolerance);
            boolean ok = (points.size() > 0);
            if (ok) {
                for (VRDoublePoint point : points) {
                    isHit = is_between(from, to, point);
                    if (isHit) {
                        break;
                    }
                }
            }
            if (isHit) {
                break;
            }
        }
        return isHit;
    }

    /**
     * Bounding-box test on both axes; for a point on the line through from and to, this means
     * lying on the segment. For example, from (0,0) to (10,0), (7,0) passes and (12,0) fails.
     */
    private boolean is_between(VRDoublePoint from, VRDoublePoint to, VRDoublePoint point) {
        return point.x >= Math.min(from.x, to.x) && point.x <= Math.max(from.x, to.x)
                && point.y >= Math.min(from.y, to.y) && point.y <= Math.max(from.y, to.y);
    }

    /**
     * Same quadratic as in AbstractPathOverlay: the circle meets the infinite line through A and B
     * in 0, 1 or 2 points. Example: A (0,0), B (0,10), center (0,4), radius 3 gives a=100,
     * bBy2=40, c=7, disc=0.16−0.07=0.09, factors −0.1 and −0.7, so the points are at y=1 and y=7.
     */
    private static List<VRDoublePoint> getCircleLineIntersectionPoint(VRDoublePoint pointA,
                                                                      VRDoublePoint pointB,
                                                                      VRDoublePoint center,
                                                                      double radius) {
        double baX = pointB.x - pointA.x;
        double baY = pointB.y - pointA.y;
        double caX = center.x - pointA.x;
        double caY = center.y - pointA.y;

        double a = baX * baX + baY * baY;
        double bBy2 = baX * caX + baY * caY;
        double c = caX * caX + caY * caY - radius * radius;

        double pBy2 = bBy2 / a;
        double q = c / a;

        double disc = pBy2 * pBy2 - q;
        if (disc < 0) {
            return Collections.emptyList();
        }

        double tmpSqrt = Math.sqrt(disc);
        double abScalingFactor1 = -pBy2 + tmpSqrt;
        double abScalingFactor2 = -pBy2 - tmpSqrt;

        VRDoublePoint p1 = new VRDoublePoint(pointA.x - baX * abScalingFactor1,
                pointA.y - baY * abScalingFactor1);
        if (disc == 0) { // abScalingFactor1 == abScalingFactor2
            return Collections.singletonList(p1);
        }
        VRDoublePoint p2 = new VRDoublePoint(pointA.x - baX * abScalingFactor2,
                pointA.y - baY * abScalingFactor2);
        return Arrays.asList(p1, p2);
    }

    public void addPoint(VRCoordinate point) {
        // Resetting cachedStep makes the next draw rebuild the render points, and the bounds are
        // recomputed over every point.
        cachedStep = -1;
        points.add(point);
        recalculateBounds();
    }

    public List<VRCoordinate> getPoints() {
        // Returns the live list; changing it directly bypasses the cache reset and the bounds
        // update that addPoint performs.
        return points;
    }

    public void setStrokeWidth(float width) {
        // Also changes thinning, but only after the next rebuild, since the cached render points
        // were thinned at the old width.
        mStrokeWidth = width;
    }
}
