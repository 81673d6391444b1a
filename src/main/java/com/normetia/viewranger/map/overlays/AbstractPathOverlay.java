/*
 * Turns a loaded object holding a sequence of points into a thinned list of render points, tests
 * screen taps against the segments between them, and converts them into line segments for drawing.
 * OverlayPoints loads the path through an Observable, keeps the latest result together with the
 * MapDrawInfo it was built for, and asks the tile provider to redraw when new points are stored.
 * hit reads those cached points through getPoints, which returns null here, so taps only register
 * once a subclass overrides it.
 */
package com.normetia.viewranger.map.overlays;

import android.graphics.Paint;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.HasCoordinate;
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
import rx.functions.Func1;

public abstract class AbstractPathOverlay extends Overlay {
	protected Paint mLinePaint;

	private int mColor = 0xffd56060;
	protected float mStrokeWidth = 4;

	public AbstractPathOverlay() {
		mLinePaint = new Paint();
		// Replaces the field's initial width of 4, so a new overlay starts at 1 until
		// setStrokeWidth is called.
		this.mStrokeWidth = 1;
		mLinePaint.setStyle(Paint.Style.STROKE);
		// The paint takes the colour once, here; setColor later changes only mColor, not this
		// paint.
		mLinePaint.setColor(getColor());
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStrokeJoin(Paint.Join.ROUND);
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public boolean hit(MapView mapView, VRDoublePoint screenPt, int hitTolerance) {
		OverlayPoints points = getPoints();
		if (points == null) {
			return false;
		}
		// getRenderPoints ignores its argument and returns null until a load has stored points, so
		// taps before then miss.
		ArrayList renderPoints = points.getRenderPoints(null);
		if (renderPoints == null) {
			return false;
		}

		boolean isHit = false;
		// Each consecutive pair of render points becomes a segment in screen pixels. A tap hits
		// when the circle of radius hitTolerance around screenPt crosses that segment's line at a
		// point inside the segment.
		for (int ii = 1; ii < renderPoints.size(); ++ii) {
			VRDoublePoint from = mapView.getScreenCoordinates(((HasCoordinate) renderPoints.get(ii - 1)).getCoordinate());
			VRDoublePoint to = mapView.getScreenCoordinates(((HasCoordinate) renderPoints.get(ii)).getCoordinate());
			List<VRDoublePoint> points1 = getCircleLineIntersectionPoint(from, to, screenPt, hitTolerance);
			boolean ok = (points1.size() > 0);
			if (ok) {
				for (VRDoublePoint point : points1) {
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
	 * Projects point onto the direction from→to: a dot product between 0 and the squared length
	 * places it between the ends. Example: from (0,0), to (10,0), point (4,3) gives 40, which is
	 * within 0..100; (12,0) gives 120 and fails.
	 */
	private boolean is_between(VRDoublePoint from, VRDoublePoint to, VRDoublePoint point) {
		double dot = (point.x - from.x) * (to.x - from.x) + (point.y - from.y) * (to.y - from.y);
		double lengthSquared = (to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y);
		return dot >= 0 && dot <= lengthSquared;
	}

	/**
	 * Solves |A + t(B−A) − center|² = radius² using p/2 and q of the normalised quadratic, and
	 * returns 0, 1 or 2 points on the infinite line through A and B. Example: A (0,0), B (10,0),
	 * center (5,0), radius 2 gives a=100, bBy2=50, c=21, pBy2=0.5, q=0.21, disc=0.04, factors −0.3
	 * and −0.7, so the points are at x=3 and x=7.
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

		// A zero-length segment makes a zero, so these divisions give NaN, and the NaN points
		// returned later fail is_between.
		double pBy2 = bBy2 / a;
		double q = c / a;

		double disc = pBy2 * pBy2 - q;
		if (disc < 0) {
			return Collections.emptyList();
		}

		double tmpSqrt = Math.sqrt(disc);
		double abScalingFactor1 = -pBy2 + tmpSqrt;
		double abScalingFactor2 = -pBy2 - tmpSqrt;

		// The factors carry the opposite sign of t, hence A minus (B−A) times the factor.
		VRDoublePoint p1 = new VRDoublePoint(pointA.x - baX * abScalingFactor1,
				pointA.y - baY * abScalingFactor1);
		if (disc == 0) { // abScalingFactor1 == abScalingFactor2
			return Collections.singletonList(p1);
		}
		VRDoublePoint p2 = new VRDoublePoint(pointA.x - baX * abScalingFactor2,
				pointA.y - baY * abScalingFactor2);
		return Arrays.asList(p1, p2);
	}

	/**
	 * getLineForPoints treats getMapCoordinate as easting/northing in the units of
	 * MapDrawInfo.leftEasting and bottomNorthing, dividing by mapUnitsPerPixel.
	 */
	public static abstract class RenderPoint implements HasCoordinate {

		public abstract VRDoublePoint getMapCoordinate();
	}

	/**
	 * T is the loaded object holding the path, P one of its points and R the render point built
	 * from it. Results of updatePointsToRender land in the fields below and are read through
	 * getRenderPoints and getBounds.
	 */
	public static abstract class OverlayPoints<T, P extends HasCoordinate, R extends RenderPoint> {
		/**
		 * Null means nothing is stored yet.
		 */
		private MapDrawInfo cachedMapDrawInfo = null;
		private ArrayList<R> mRenderPoints = new ArrayList<>();
		/**
		 * metersPerPixel of the most recent request; a load that finishes under an older value is
		 * discarded.
		 */
		private double mCurrentPixelSize = Double.NaN;
		/**
		 * Built from the first successful load only and kept until reset.
		 */
		private VRCoordinateRect mBounds = null;

		/**
		 * Indicator for the load in flight; it is cancelled when a newer load starts or on reset.
		 */
		private CancelIndicator mLoadAndCalculateCancel = null;

		public VRCoordinateRect getBounds() {
			return mBounds;
		}

		/**
		 * Drops the computed points (and stops a computation in progress), so the next draw loads
		 * the path again, for example after the route changed.
		 */
		public void reset() {
			if (mLoadAndCalculateCancel != null) {
				mLoadAndCalculateCancel.cancel();
				mLoadAndCalculateCancel = null;
			}
			cachedMapDrawInfo = null;
			// A new list rather than clear(), so a list already handed out by getRenderPoints
			// keeps its contents.
			mRenderPoints = new ArrayList<>();
			mBounds = null;
		}

		/**
		 * Returns null before the first stored load and after reset, and also after a load whose
		 * object was null.
		 */
		public ArrayList<R> getRenderPoints(MapDrawInfo mapDrawInfo) {
			if (cachedMapDrawInfo == null) {
				return null;
			}
			return mRenderPoints;
		}

		/**
		 * Returns null, not an Observable, when the stored points still fit, and callers must
		 * check for that. Otherwise the mapped result is TRUE once new points are stored, and
		 * FALSE when the load was stale, cancelled or yielded no object.
		 */
		public Observable<Boolean> updatePointsToRender(
				final MapDrawer mapDrawer,
				final ITileProvider tileProvider,
				final MapDrawInfo mapDrawInfo
		) {
			double mapUnitSize = mapDrawInfo.metersPerPixel;
			mCurrentPixelSize = mapUnitSize;
			final MapDrawInfo cachedMapDrawInfo = this.cachedMapDrawInfo;
			if (cachedMapDrawInfo != null) {

				// Reuse applies when the truncated metersPerPixel/10 matches, or while an
				// interaction is ongoing, and only if the step is unchanged. For example, 12.0 and
				// 18.5 both give 1, while 9.9 and 10.1 give 0 and 1.
				if (((int) (cachedMapDrawInfo.metersPerPixel / 10) == (int) (mapUnitSize / 10)
						|| mapDrawInfo.ongoingInteraction) && cachedMapDrawInfo.step == mapDrawInfo.step) {
					return null;
				}
			}
			// Only the newest load may store results, so the older one is told to stop.
			if (mLoadAndCalculateCancel != null) {
				mLoadAndCalculateCancel.cancel();
			}
			final CancelIndicator cancelIndicator = new CancelIndicator();
			mLoadAndCalculateCancel = cancelIndicator;

			Observable<T> observable = getObjectWithPoints(mapDrawer, mapDrawInfo, cancelIndicator);
			return observable.map(new Func1<T, Boolean>() {

				@Override
				public Boolean call(T pathData) {
					// A later call has changed mCurrentPixelSize, or this load was cancelled, so
					// the result is dropped.
					if (mCurrentPixelSize != mapDrawInfo.metersPerPixel || cancelIndicator.isCancelled()) {
						return Boolean.FALSE;
					}
					// Stores the MapDrawInfo with null points, so the reuse check skips reloading
					// at this scale and getRenderPoints returns null.
					if (pathData == null) {
						OverlayPoints.this.cachedMapDrawInfo = mapDrawInfo;
						mRenderPoints = null;
						return Boolean.FALSE;
					}
					ArrayList<R> mapDrawItemList = new ArrayList<R>();
					double requiredPixelDistance = getMinRenderDistance();
					VRDoublePoint previousRenderPoint = null;

					int pointCount = getPointCount(pathData);
					int filteredPointCount = 0;

					List<VRCoordinate> coordinates = null;
					// Coordinates are gathered only while no bounds exist, and only for the points
					// that are kept.
					if (mBounds == null) {
						coordinates = new ArrayList<>(pointCount);
					}

					for (int ii = 0; ii < pointCount; ++ii) {
						P loc = getPointAtIndex(pathData, ii);
						if (loc == null) {
							continue;
						}

						VRDoublePoint renderPoint = loc.getCoordinate().getEN(tileProvider.getCountry());
						if (previousRenderPoint != null) {
							// filteredPointCount grows by 2 per kept point, so thinning starts
							// only after two points are kept; the last index is never thinned.
							if (filteredPointCount >= 4 && ii < pointCount - 1) { // always render last coordinate
								// Pixel offsets from the last kept point; a point is dropped only
								// if both are under getMinRenderDistance. Example: with
								// mapUnitsPerPixel 2, offsets of 3 and 5 units give 1.5 and 2.5
								// pixels, which are dropped for a minimum of 3.
								double tx = Math.abs(previousRenderPoint.x - renderPoint.x) / mapDrawInfo.mapUnitsPerPixel;
								double ty = Math.abs(previousRenderPoint.y - renderPoint.y) / mapDrawInfo.mapUnitsPerPixel;
								if (tx < requiredPixelDistance && ty < requiredPixelDistance) {
									continue;
								}
							}
						}
						mapDrawItemList.add(createRenderPoint(loc, renderPoint, ii, pointCount));
						filteredPointCount += 2;

						previousRenderPoint = renderPoint;

						if (coordinates != null) {
							coordinates.add(loc.getCoordinate());
						}
					}
					// Checked again after the loop, since a newer request may have arrived during
					// it.
					if (mCurrentPixelSize != mapDrawInfo.metersPerPixel) {
						return Boolean.FALSE;
					}
					OverlayPoints.this.cachedMapDrawInfo = mapDrawInfo;
					mRenderPoints = mapDrawItemList;
					if (coordinates != null) {
						mBounds = VRCoordinateRect.fromCoordinates(coordinates);
					}
					tileProvider.requestRedraw();
					return Boolean.TRUE;
				}
			});
		}

		protected abstract R createRenderPoint(P loc, VRDoublePoint renderPoint, int ii, int pointCount);

		protected abstract int getPointCount(T pathData);

		protected abstract P getPointAtIndex(T pathData, int ii);

		protected abstract Observable<T> getObjectWithPoints(MapDrawer mapDrawer, MapDrawInfo mapDrawInfo, CancelIndicator cancelIndicator);

		protected abstract double getMinRenderDistance();
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setStrokeWidth(float strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	/**
	 * Builds x0,y0,x1,y1 for each segment, the layout Canvas.drawLines reads: n points give n−1
	 * segments and 4n−4 floats, and a single point gives an empty array. x is (easting −
	 * leftEasting)/mapUnitsPerPixel, e.g. (1010 − 1000)/2 = 5. y is negated because northing grows
	 * upward while canvas y grows downward.
	 */
	protected float[] getLineForPoints(List<? extends RenderPoint> points, MapDrawInfo mapDrawInfo) {
		if (points == null || points.isEmpty()) {
			return null;
		}
		float[] lines = new float[(points.size() * 4) - 4];
		float lastX = Float.NaN, lastY = Float.NaN;
		int kk = 0;
		for (RenderPoint point : points) {
			VRDoublePoint location = point.getMapCoordinate();
			float nextX = (float) ((location.x - mapDrawInfo.leftEasting) / mapDrawInfo.mapUnitsPerPixel);
			float nextY = -(float) ((location.y - mapDrawInfo.bottomNorthing) / mapDrawInfo.mapUnitsPerPixel);

			// NaN in lastX marks that there is no previous point yet.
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
	 * Returns null here, so hit always reports a miss unless a subclass overrides this.
	 */
	public OverlayPoints getPoints() {
		return null;
	}
}
