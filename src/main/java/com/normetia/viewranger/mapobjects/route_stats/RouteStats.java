/*
 * Works out statistics for the waypoint list of a RouteWaypoints: the running length to each
 * point, ascent, descent and height range from heights sampled along every segment, and evenly
 * spaced height samples with per-point distances for graphs. The list is reached through a weak
 * reference that getPoints refills when cleared, and results are cached only if arePointsValid
 * still finds that same list afterwards. resetCachedStats drops the reference and every cache. The
 * Observable methods run their blocking counterparts on the computation scheduler and emit one
 * result.
 */
package com.normetia.viewranger.mapobjects.route_stats;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RouteStats {

	/**
	 * Held weakly so the list can be collected; getPoints fetches it again from mWaypoints when
	 * the reference is null or cleared, and arePointsValid compares against it by identity.
	 */
	private WeakReference<ArrayList<RouteWaypoint>> mRoutePoints = null;
	private RouteWaypoints mWaypoints;
	
	/**
	 * Wherever both length locks are taken, mSyncLength comes before mSyncLengthArray; keep that
	 * order so the two paths can't deadlock.
	 */
	private Object mSyncLength = new Object();
	private Object mSyncLengthArray = new Object();
	private Object mSyncSampledHeightAndDistance = new Object();
	/**
	 * Held for the whole of generateSampledDistancesAndHeights so callers run one at a time, while
	 * mSyncSampledHeightAndDistance only guards the two cached arrays.
	 */
	private Object mSyncGenerateSampledHeightAndDistance = new Object();
	
	/**
	 * Running length from the first point to each point, one entry per route point; null until
	 * calculateLengths stores it or after a reset.
	 */
	private double[] mLengthArray = null;
	
	/**
	 * Heights have one entry per requested sample but distances one per route point, and the cache
	 * check compares each against its own count.
	 */
	private double[] mCachedSampledHeights = null;
	private double[] mCachedSampledDistances = null;
	
	public RouteStats(RouteWaypoints waypoints){
		mWaypoints = waypoints;
	}
	
	public void resetCachedStats(){
		// Clearing the reference first makes arePointsValid fail for calculations already under
		// way, until getPoints caches a list again, so they don't store results for a reset route.
		mRoutePoints = null;
		synchronized (mSyncLength){
			synchronized (mSyncLengthArray){
				mLengthArray = null;
			}
		}
		synchronized (mSyncSampledHeightAndDistance){
			mCachedSampledHeights = null;
			mCachedSampledDistances = null;
		}
	}
	
	private ArrayList<RouteWaypoint> getPoints(){
		ArrayList<RouteWaypoint> points = mRoutePoints != null ? mRoutePoints.get() : null;
		if ( points == null ){
			if ( mWaypoints == null ){
				return null;
			}else{
				points = mWaypoints.getWaypoints();
				if ( points == null ){
					return null;
				}else{
					// Only a non-null list is cached; a null from mWaypoints leaves the reference
					// alone and returns null.
					mRoutePoints = new WeakReference<ArrayList<RouteWaypoint>>(points);
				}
			}
		}
		return points;
	}
	
	private boolean arePointsValid(ArrayList<RouteWaypoint> points){
		if ( mRoutePoints != null ){
			ArrayList<RouteWaypoint> cachedPoints = mRoutePoints.get();
			// Identity, not equality: a new list from mWaypoints, even with equal contents, makes
			// results computed from the old one unfit to cache.
			if ( cachedPoints != null && cachedPoints == points ){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public double getLengthFromStartBlocking(int pointIndex){
		// The null check is outside the lock, so two threads may both compute; each builds its own
		// array and the last to store wins.
		if ( mLengthArray == null ){
			calculateLengths();
		}
		synchronized(mSyncLengthArray){
			// Gives 0 for an index out of range or when nothing could be cached, such as when the
			// list changed mid-calculation. Segments of 100 m and 50 m give [0, 100, 150], so
			// index 2 returns 150.
			if ( mLengthArray == null || pointIndex >= mLengthArray.length || pointIndex < 0 ){
				return 0;
			}else{
				return mLengthArray[pointIndex];
			}
		}
	}

	//Will return the route length.
	//Also will store an array containing the length from the start to every point along
	//the route in mLengthArray.
	private double calculateLengths(){
		final ArrayList<RouteWaypoint> routePoints = getPoints();
		if ( routePoints == null ){
			return 0.0;
		}
		
		// Index 0 stays 0; an empty list gives an empty array and a single point gives [0].
		double[] lengthArray = new double[routePoints.size()];
		Arrays.fill(lengthArray, 0);
		
		double len = 0.0;
		if ( routePoints.size() > 1 ){
			RouteWaypoint lastWaypoint = routePoints.get(0);
			VRCoordinate lastPoint = lastWaypoint.getCoordinate();
			for (int i = 1; i < routePoints.size(); i++) {
				RouteWaypoint waypoint = routePoints.get(i);
				VRCoordinate point = waypoint.getCoordinate();
				len += lastPoint.distanceTo(point);
				lengthArray[i] = len;
				lastPoint = point;
			}
		}
		// Stored only if the list is still the cached one, so a reset during the loop discards
		// this array; the length is returned either way.
		if ( arePointsValid(routePoints) ){
			synchronized (mSyncLength) {
				synchronized (mSyncLengthArray) {
					mLengthArray = lengthArray;
				}
			}
		}
		return len;
	}
	
	/**
	 * Completes with no item if already cancelled; otherwise emits one result, which is null when
	 * the blocking call gives up.
	 */
	public Observable<HeightStatistics> getHeightStatistics(final IHeightProvider heightProvider, final CancelIndicator cancelIndicator){
		return Observable.create(new Observable.OnSubscribe<HeightStatistics>() {
			@Override
			public void call(Subscriber<? super HeightStatistics> sub) {
				if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
					sub.onCompleted();
					return;
				}
				HeightStatistics result = getHeightStatisticsBlocking(heightProvider, cancelIndicator);
				sub.onNext(result);
				sub.onCompleted();
			}
		}).subscribeOn(Schedulers.computation());
	}
	
	//If this cannot calculate a value for any reason (i.e. no route data),
	//it will return null
	public HeightStatistics getHeightStatisticsBlocking(IHeightProvider terrainQuery, CancelIndicator cancelIndicator) {
		ArrayList<RouteWaypoint> routePoints = getPoints();
		// At least two points are needed for a segment to sample.
		if ( terrainQuery == null || routePoints == null || routePoints.size() <= 1 ){
			return null;
		}
		if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
			return null;
		}
		
		//The distance between points to take height along route will be
		//determined by this value:
		final double DISTANCE_BETWEEN_SAMPLES_SECONDARY_MAPS = 20.0f;
		final double MAX_DIVISIONS = 10000.0f;
		boolean shouldUseQualityCheck = true;

		double totalAscent = 0;
		double totalDescent = 0;
		double maxAltitude = Double.NaN;
		double minAltitude = Double.NaN;
		{
			RouteWaypoint lastWaypoint = routePoints.get(0);
			VRCoordinate lastPoint = lastWaypoint.getCoordinate();
			// If this height is NaN, max and min start as NaN and the isNaN checks below let the
			// first valid pair replace them.
			double previousAlt = terrainQuery.getHeightBlocking(lastPoint, true, shouldUseQualityCheck);
			// The first point's height counts towards max and min like every sample after it.
			maxAltitude = minAltitude = previousAlt;

			for (int i = 1; i < routePoints.size(); i++) {
				if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
					return null;
				}
				RouteWaypoint waypoint = routePoints.get(i);
				VRCoordinate point = waypoint.getCoordinate();
				VRCoordinate nextPoint = point;
				double distBetweenPoints = lastPoint.distanceTo(nextPoint);
				// Each segment is cut into pieces of about 20 m and the end of each piece is
				// sampled. A 50 m segment gives floor(2.5) = 2 pieces of 25 m, sampled at
				// fractions 0.5 and 1.0; a 15 m segment gives one piece sampled at its end; a
				// zero-length segment gives none; 300 km would give 15000 pieces, capped to 10000
				// of 30 m.
				int segmentDivisions = (int)Math.floor(distBetweenPoints / DISTANCE_BETWEEN_SAMPLES_SECONDARY_MAPS);
				if ( segmentDivisions == 0 && distBetweenPoints != 0 ){
					//The points are closer than the distance between samples,
					//so sample the end point
					segmentDivisions = 1;
				}
				segmentDivisions = Math.min(segmentDivisions, (int)MAX_DIVISIONS);
				double sampleDist = 0;
				if ( segmentDivisions != 0 ){
					sampleDist = distBetweenPoints / segmentDivisions;
				}
				double sampleDistSq = sampleDist * sampleDist;
				for(int t = 1; t <= segmentDivisions; t++){
					if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
						return null;
					}
					double fract = (double)t / segmentDivisions;
					// With one piece the end point is used directly, skipping interpolation.
					VRCoordinate sample = segmentDivisions > 1 ? VRCoordinate.getPointBetween(lastPoint, nextPoint, fract) : nextPoint;
					
					double altitude = terrainQuery.getHeightBlocking(sample, true, shouldUseQualityCheck);
					//If getHeightBlocking doesn't give an accurate result for any reason, ignore this point
					//and try to minimise the error.
					if ( !Double.isNaN(altitude) && !Double.isNaN(previousAlt) ){
						double deltaAlt = altitude - previousAlt;
						double distBetweenSubPoints = Math.sqrt(sampleDistSq + deltaAlt * deltaAlt);
						if ( Double.isNaN(maxAltitude) || altitude > maxAltitude ){
							maxAltitude = altitude;
						}
						if ( Double.isNaN(minAltitude) || altitude < minAltitude ){
							minAltitude = altitude;
						}
						// A delta of zero takes the descent branch and adds nothing. Heights of
						// 100, 110, 105 add 10 to ascent and 5 to descent.
						if ( deltaAlt > 0 ){
							totalAscent += deltaAlt;
						}else{
							totalDescent -= deltaAlt;
						}
					}
					// previousAlt takes the new height even when NaN, so the first valid height
					// after a NaN is compared with nothing, counts toward neither max nor min, and
					// only serves as the base for the next delta.
					previousAlt = altitude;
				}
				lastPoint = nextPoint;
			}
		}
		// Ascent and descent are always set, to 0 when no valid pair of heights was found.
		HeightStatistics results = new HeightStatistics();
		results.totalAscent = totalAscent;
		results.totalDescent = totalDescent;
		results.maxHeight = maxAltitude;
		results.minHeight = minAltitude;
		return results;
	}
	
	/**
	 * Fields stay NaN unless filled in. Min and max also stay NaN when neither the first point's
	 * height nor two consecutive heights were valid.
	 */
	public static class HeightStatistics{
		public double totalAscent = Double.NaN;
		public double totalDescent = Double.NaN;
		public double maxHeight = Double.NaN;
		public double minHeight = Double.NaN;
	}

	/**
	 * The pair holds distances first and heights second. Each of these two getters runs the
	 * generation, and a repeat with the same numSamples on an unchanged list is answered from the
	 * cache.
	 */
	public double[] getSampledHeightsBlocking(int numSamples, IHeightProvider heightQuery, CancelIndicator cancelIndicator){
		Pair<double[], double[]> heightsAndDistances = generateSampledDistancesAndHeights(numSamples, heightQuery, cancelIndicator);
		return heightsAndDistances != null ? heightsAndDistances.second : null;
	}

	public double[] getSampledDistancesBlocking(int numSamples, IHeightProvider heightQuery, CancelIndicator cancelIndicator){
		Pair<double[], double[]> heightsAndDistances = generateSampledDistancesAndHeights(numSamples, heightQuery, cancelIndicator);
		return heightsAndDistances != null ? heightsAndDistances.first : null;
	}

	//Generates both distances and heights together at the same time.
	private Pair<double[], double[]> generateSampledDistancesAndHeights(int numSamples, IHeightProvider heightQuery, CancelIndicator cancelIndicator){
		ArrayList<RouteWaypoint> routePoints = getPoints();
		if ( routePoints == null ){
			return null;
		}
		int numPoints = routePoints.size();
		if ( numPoints < 2 ){
			return null;
		}
		
		synchronized (mSyncGenerateSampledHeightAndDistance) {
			//Synchronise on the whole method, to prevent the query being
			//made twice at the same time.

			//First see if we've already got values for this:
			synchronized (mSyncSampledHeightAndDistance) {
				if ( mCachedSampledHeights != null && numSamples == mCachedSampledHeights.length &&
						mCachedSampledDistances != null && numPoints == mCachedSampledDistances.length){
					// Returns the cached arrays themselves, so a caller that changes them changes
					// the cache.
					return new Pair<double[], double[]>(mCachedSampledDistances, mCachedSampledHeights);
				}
			}
			// Checked after the cache lookup; the spacing is totalDist / (numSamples - 1), which
			// needs at least two samples.
			if ( numSamples < 2 ){
				return null;
			}
			
			double[] distances = new double[numPoints];
			// If all points coincide, totalDist is 0, sampling is skipped and every height stays
			// 0.0 rather than NaN.
			double[] heights = new double[numSamples];
			RouteWaypoint lastWaypoint = routePoints.get(0);
			VRCoordinate lastPoint = lastWaypoint.getCoordinate();
			double totalDist = 0;
			distances[0] = 0;
			for (int i = 1; i < numPoints; i++) {
				if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
					return null;
				}
				RouteWaypoint waypoint = routePoints.get(i);
				VRCoordinate point = waypoint.getCoordinate();
				VRCoordinate nextPoint = point;
				double distance = lastPoint.distanceTo(nextPoint);
				totalDist += distance;
				distances[i] = distances[i - 1] + distance;
				lastPoint = nextPoint;
			}
			
			if ( totalDist > 0.0 ){
				// Samples are spaced evenly from start to end: 1000 m with 5 samples gives
				// positions 0, 250, 500, 750 and 1000.
				double heightSampleSize = totalDist / (numSamples - 1);
				int startIndex = 0;
				for(int i = 0; i < numSamples; i++){
					if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
						return null;
					}
					//Find the position between points of the next height:
					double distAlongRoutePoly = i * heightSampleSize;
					int j = startIndex;
					// Finds the first point at or beyond the position, starting from the last
					// segment used since positions only increase. With distances [0, 400, 1000]
					// and position 500, j is 2 and the fraction below is (500 - 400) / 600 = 1/6
					// of the way from point 1 to point 2.
					while (j < numPoints && !(distances[j] >= distAlongRoutePoly) ) {
						j++;
					}
					VRCoordinate samplePoint = null;
					// j runs past the end when rounding puts the last position just over the final
					// distance, so the last point is used; j is 0 only for position 0.
					if ( j >= numPoints ){
						samplePoint = routePoints.get(numPoints - 1).getCoordinate();
					}else if ( j == 0 ){
						samplePoint = routePoints.get(0).getCoordinate();
					}else{
						int index1 = j - 1;
						int index2 = j;
						startIndex = index1;
						double fract = (distAlongRoutePoly - distances[index1]) / (distances[index2] - distances[index1]);
						RouteWaypoint waypoint1 = routePoints.get(index1);
						RouteWaypoint waypoint2 = routePoints.get(index2);
						VRCoordinate point1 = waypoint1.getCoordinate();
						VRCoordinate point2 = waypoint2.getCoordinate();
						if ( point1 != null && point2 != null ){
							samplePoint = VRCoordinate.getPointBetween(point1, point2,
									fract);
						}
					}
					// Uses the two-argument lookup, without the quality-check flag the height
					// statistics pass; a missing coordinate gives NaN.
					heights[i] = samplePoint == null ? Double.NaN : heightQuery.getHeightBlocking(samplePoint, true);
				}
			}
			
			synchronized (mSyncSampledHeightAndDistance) {
				// Cached only if the list is unchanged; the arrays are returned either way.
				if ( arePointsValid(routePoints) ){
					mCachedSampledDistances = distances;
					mCachedSampledHeights = heights;
				}
			}
			return new Pair<double[], double[]>(distances, heights);
		}
	}
	
	public double getLengthBetweenBlocking(int startPoint, int endPoint){
		if ( startPoint > endPoint ){
			return 0;
		}
		// A reversed pair gives 0. With running lengths [0, 100, 150], points 1 and 2 give 50; an
		// out-of-range index reads as 0, so points 1 and 5 give 100.
		return Math.abs(getLengthFromStartBlocking(startPoint) - getLengthFromStartBlocking(endPoint));
	}
	
	/**
	 * Same single-emission pattern as getHeightStatistics; the array emitted is null when sampling
	 * fails or is cancelled.
	 */
	public Observable<double[]> getMapHeightGraphData(final int maxPoints, final IHeightProvider heightProvider, final CancelIndicator cancelIndicator){
		return Observable.create(new Observable.OnSubscribe<double[]>() {
			@Override
			public void call(Subscriber<? super double[]> sub) {
				if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
					sub.onCompleted();
					return;
				}
				double[] result = getMapHeightGraphDataBlocking(maxPoints, heightProvider, cancelIndicator);
				sub.onNext(result);
				sub.onCompleted();
			}
		}).subscribeOn(Schedulers.computation());
	}

	public double[] getMapHeightGraphDataBlocking(int maxPoints, IHeightProvider heightProvider, CancelIndicator cancelIndicator){
		// maxPoints is the number of heights, evenly spaced by distance along the route.
		return getSampledHeightsBlocking(maxPoints, heightProvider, cancelIndicator);
	}

	public Observable<double[]> getDistanceGraphData(final int maxPoints, final IHeightProvider heightProvider, final CancelIndicator cancelIndicator){
		return Observable.create(new Observable.OnSubscribe<double[]>() {
			@Override
			public void call(Subscriber<? super double[]> sub) {
				if ( cancelIndicator != null && cancelIndicator.isCancelled() ){
					sub.onCompleted();
					return;
				}
				double[] result = getDistanceGraphDataBlocking(maxPoints, heightProvider, cancelIndicator);
				sub.onNext(result);
				sub.onCompleted();
			}
		}).subscribeOn(Schedulers.computation());
	}
	
	public double[] getDistanceGraphDataBlocking(int maxPoints, IHeightProvider heightProvider, CancelIndicator cancelIndicator){
		// These distances have one entry per route point, not per sample, so only the first and
		// last are used, passed with maxPoints to VRMath.calculateScaledXDataPoints.
		double[] distanceAlongRouteData = getSampledDistancesBlocking(maxPoints, heightProvider, cancelIndicator);
		//We need to generate the distance data to match the map height data,
		//so make sure the first value is 0, and the last value is the total distance:
		if ( distanceAlongRouteData != null && distanceAlongRouteData.length > 0 ){
			distanceAlongRouteData = VRMath.calculateScaledXDataPoints(distanceAlongRouteData[0], distanceAlongRouteData[distanceAlongRouteData.length - 1], maxPoints);
		}
		return distanceAlongRouteData;
	}
}
