/*
 * Draws a recorded track on the map as a two-tone line: a wide pale outline with a narrower line
 * in the track's colour, or green while the overlay is selected, laid on top. drawTo first looks
 * for segments already converted for the current step; if there are none, it draws nothing and
 * returns an Observable that builds them on the computation scheduler, storing them in
 * renderSegments and cachedStep, so a later drawTo at the same step finds them and paints. Points
 * are split into segments wherever a track point starts a new segment. Points closer to the last
 * kept one than the stroke width are dropped. A track must be set with setTrack before a
 * calculation gets past the bounds check.
 */
package com.normetia.viewranger.map_new.overlays;

import android.graphics.Canvas;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawInfo;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.overlays.AbstractPathOverlay;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class TrackOverlay extends AbstractPathOverlay {

    /**
     * Stays null until setTrack is called; the calculation and recalculateBounds read it.
     */
    private VRTrack track = null;

    /**
     * Segments of tile coordinates for the step in cachedStep, replaced whole by each calculation;
     * an empty list means nothing is drawn.
     */
    private ArrayList<ArrayList<VRDoublePoint>> renderSegments = new ArrayList<>();
    /**
     * Step the cached segments belong to; -1 matches no step, so the first drawTo always starts a
     * calculation. The cache is keyed on step alone, so a new tileSize at the same step reuses the
     * old thinning.
     */
    private int cachedStep = -1;

    public TrackOverlay() {
        // With a screen density of 2 this gives a base width of 5 px, from which both drawing
        // passes scale their widths.
        setStrokeWidth(2.5f * ScreenUtils.getDensity());
    }

    @Override
    public Observable<Object> drawTo(MapDrawer drawer, ITileProvider it, Canvas canvas, int minTileX, int minTileY, int iStep, float tilesAtGridSize, @Deprecated float minXScreen, float minYScreen, float maxYScreen, MapDrawInfo mapDrawInfo) {
        boolean highlight = isSelected();
        int lineColorOuter = -1140850689; // bbffffff
        int lineColorInner = getColor();
        if (highlight) {
            lineColorInner = -16711936; // ff00ff00
        }
        // A non-null result means segments for this step exist, even if the list is empty.
        ArrayList<ArrayList<VRDoublePoint>> points = getCachedPointsToRender(it, tilesAtGridSize, iStep);
        if (points == null) {
            Observable<ArrayList<ArrayList<VRDoublePoint>>> pointsToRenderObservable = calculatePointsToRender(it, tilesAtGridSize, iStep, mapDrawInfo);
            // Returned in place of null so the caller can subscribe; drawing waits for a later
            // call once the cache is filled.
            return pointsToRenderObservable.cast(Object.class);
        }
        if (points != null && !points.isEmpty()) {
            float width = mStrokeWidth;
            // Outer pass: with a 5 px stroke, segment lines are 8.5 px and the connectors between
            // segments 4.5 px.
            float outsideLineWidth = width * 1.7f;
            float insideLineWidth = width * 0.9f;
            drawSegments(canvas, minTileX, minTileY, mapDrawInfo, points, tilesAtGridSize, lineColorOuter, outsideLineWidth, insideLineWidth);

            // Draw the narrower inner line on top of the outer one.
            float width2 = mStrokeWidth;
            outsideLineWidth = width2;
            // Inner pass: with a 5 px stroke, segment lines are 5 px and connectors 2 px, so the
            // outer colour shows as a border on both sides.
            insideLineWidth = width2 * 0.4f;
            drawSegments(canvas, minTileX, minTileY, mapDrawInfo, points, tilesAtGridSize, lineColorInner, outsideLineWidth, insideLineWidth);

        }
        // Null tells the caller the drawing finished synchronously and there is nothing to wait
        // for.
        return null;
    }

    /**
     * Draws the gaps between segments first, using the thinner width, and then each segment with
     * the wider one. Both use the same screen transform as getLineForTrackPoints.
     */
    private void drawSegments(Canvas canvas, int minTileX, int minTileY, MapDrawInfo mapDrawInfo, ArrayList<ArrayList<VRDoublePoint>> segments, float tilesAtGridSize, int color, float segmentsLineWidth, float connectingLinesWidth) {
        // connecting line between segments of outside lines
        for (int i = 1; i < segments.size(); i++) {
            // Joins the last point of the previous segment to the first point of this one. Each
            // stored segment holds at least one point, because one is added when it is created.
            VRDoublePoint segmentEnd = segments.get(i - 1).get(segments.get(i - 1).size() - 1);
            VRDoublePoint segmentStart = segments.get(i).get(0);

            float startX = (float) ((double) tilesAtGridSize * segmentEnd.x - ((double) minTileX * tilesAtGridSize));
            // Screen y grows downwards while tile y is negated here, so the sign flips after
            // subtracting the tile origin.
            float startY = -(float) ((double) tilesAtGridSize * segmentEnd.y - ((double) minTileY * tilesAtGridSize));

            float endX = (float) ((double) tilesAtGridSize * segmentStart.x - ((double) minTileX * tilesAtGridSize));
            float endY = -(float) ((double) tilesAtGridSize * segmentStart.y - ((double) minTileY * tilesAtGridSize));
            mLinePaint.setStrokeWidth(connectingLinesWidth);
            mLinePaint.setColor(color);
            canvas.drawLine(startX, startY, endX, endY, mLinePaint);
        }

        for (ArrayList<VRDoublePoint> segment : segments) {
            float[] linePoints = getLineForTrackPoints(segment, tilesAtGridSize, minTileX, minTileY, mapDrawInfo);
            if (linePoints == null) {
                // Ends the whole pass, not just this segment, so segments after an empty one are
                // not drawn.
                return;
            }
            mLinePaint.setStrokeWidth(segmentsLineWidth);
            mLinePaint.setColor(color);
            canvas.drawLines(linePoints, mLinePaint);
        }
    }

    /**
     * Turns consecutive points into the flat x0,y0,x1,y1 pairs that Canvas.drawLines expects,
     * relative to the top-left tile.
     */
    protected float[] getLineForTrackPoints(ArrayList<VRDoublePoint> trackPoints, float tileSize, int minTileX, int minTileY, MapDrawInfo mapDrawInfo) {
        float startX, startY;
        if ((trackPoints == null) || (trackPoints.isEmpty())) {
            return null;
        }
        // Each pair of neighbouring points needs four floats: 3 points give 8 floats for 2 lines,
        // and a single point gives an empty array, so nothing is drawn.
        int lineSize = (trackPoints.size() * 4) - 4;
        float[] linePoints = new float[lineSize];
        int i = 0;
        double tileSizeDouble = tileSize;
        int tileX = minTileX;
        double minTileXDouble = tileX;
        Double.isNaN(minTileXDouble);
        Double.isNaN(tileSizeDouble);
        double offsetX = minTileXDouble * tileSizeDouble;
        int tileY = minTileY;
        double minTileYDouble = tileY;
        Double.isNaN(minTileYDouble);
        Double.isNaN(tileSizeDouble);
        double offsetY = minTileYDouble * tileSizeDouble;
        float prevX = Float.NaN;
        float prevY = Float.NaN;
        Iterator<VRDoublePoint> it = trackPoints.iterator();
        while (it.hasNext()) {
            VRDoublePoint mapPoint = it.next();
            double pointX = mapPoint.x;
            Double.isNaN(tileSizeDouble);
            // Example: tileSize 256, point x 10.5 and minTileX 10 give 10.5*256 - 10*256 = 128 px.
            startX = (float) ((pointX * tileSizeDouble) - offsetX);
            double pointY = mapPoint.y;
            Double.isNaN(tileSizeDouble);
            double yValue = pointY;
            startY = -(float) ((yValue * tileSizeDouble) - offsetY);
            // The NaN start values skip the first point, which only becomes the start of the next
            // line.
            if (!Float.isNaN(prevX)) {
                linePoints[i] = prevX;
                linePoints[i + 1] = prevY;
                linePoints[i + 2] = startX;
                linePoints[i + 3] = startY;
                i += 4;
            }
            prevX = startX;
            prevY = startY;
        }
        return linePoints;
    }


    protected ArrayList<ArrayList<VRDoublePoint>> getCachedPointsToRender(ITileProvider it, float tileSize, int step) {
        // Only the step is compared; the provider and tile size arguments are not used.
        if (cachedStep == step) {
            return renderSegments;
        }
        return null;
    }

    protected Observable<ArrayList<ArrayList<VRDoublePoint>>> calculatePointsToRender(ITileProvider it, float tileSize, int step, MapDrawInfo mapDrawInfo) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<ArrayList<VRDoublePoint>>>() {
            @Override
            public void call(Subscriber<? super ArrayList<ArrayList<VRDoublePoint>>> subscriber) {
                ArrayList<ArrayList<VRDoublePoint>> pathsSet = new ArrayList<>();
                // get the points for the track.
                ArrayList<VRDoublePoint> pathForTrack = null;
                pathsSet.clear();

                VRCoordinateRect boundingRect = getBounds();

                // Compares the larger side of the track bounds with one pixel's ground size; a
                // track that fits inside one pixel is cached as empty, so the point data is not
                // loaded.
                if (boundingRect != null && Math.max(boundingRect.width(), boundingRect.height()) < mapDrawInfo.metersPerPixel) {
                    // the track is smaller than a pixel; render nothing
                    renderSegments = pathsSet;
                    cachedStep = step;
                    subscriber.onNext(pathsSet);
                    subscriber.onCompleted();
                    return;
                }

                track.loadPointDataIfNecessary();
                // Locked while iterating so the loop reads a stable list of points.
                Vector<VRTrackPoint> trackPoints = track.getPoints();

                // Points closer together than the line width would look the same, so they are skipped
                double sameDistance = (mStrokeWidth * 2.0f / 2.0);

                if (trackPoints != null) {
                    synchronized (trackPoints) {
                        VRDoublePoint lastWantedPoint = null;

                        for (VRTrackPoint point : trackPoints) {

                            if (point.isSegmentStart()) {
                                if (pathForTrack != null) {
                                    pathsSet.add(pathForTrack);
                                }
                                // A new segment restarts thinning, so its first positioned point
                                // is always kept.
                                lastWantedPoint = null;
                                pathForTrack = null;
                            }

                            if (!point.hasPosition()) {
                                continue;
                            }

                            VRLatLonCoordinate latLng = point.getCoordinate();
                            if (latLng == null) {
                                continue;
                            }

                            VRDoublePoint mapPoint = it.toTileCoordinates(latLng, step);
                            if (pathForTrack == null) {
                                pathForTrack = new ArrayList<>();
                            }

                            if (lastWantedPoint != null) {
                                // Last point added. Check for imediately adjacant pixels
                                double xMovePixels = Math.abs(lastWantedPoint.x - mapPoint.x) * tileSize;
                                double yMovePixels = Math.abs(lastWantedPoint.y - mapPoint.y) * tileSize;
                                // The point is dropped only when both axis distances are under the
                                // threshold: with a 5 px threshold, a move of 3 px in x and 4 px
                                // in y is skipped, but 6 px in x is kept.
                                if (xMovePixels < sameDistance && yMovePixels < sameDistance) {
                                    continue;
                                }
                            }
                            pathForTrack.add(mapPoint);
                            lastWantedPoint = mapPoint;
                        }
                    }
                }
                // Adds the final segment, which no later segment-start point closed.
                if (pathForTrack != null) {
                    pathsSet.add(pathForTrack);
                }
                // Written from the computation thread; drawTo reads these two fields on its next
                // call.
                renderSegments = pathsSet;
                cachedStep = step;
                subscriber.onNext(pathsSet);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation());
    }


    @Override
    public boolean hit(MapView mapView, VRDoublePoint point, int radius) {
        // Never reports a hit, so taps pass through this overlay.
        return false;
    }

    @Override
    protected void recalculateBounds() {
        if (track != null) {
            // Without a track the previous bounds stay as they are.
            bounds = track.getCoordinateBounds();
        }
    }

    public void setFirstPoint(int position) {
    }

    public void setLastPoint(int position) {
    }

    public void setTrack(VRTrack track) {
        this.track = track;
    }

}
