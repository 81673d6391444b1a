/*
 * Samples terrain heights at one-metre steps along a route, or toward a single point, to feed a
 * height graph around the GPS fix, and caches the results in static fields. getNavHeight sends
 * routes to the windowed route sampler and other objects to the point sampler, while
 * getFullNavHeight uses the whole-route sampler. The route samplers clone the route points, build
 * a table of cumulative metre distances, interpolate a position for each metre and ask
 * HeightProvider for its height. Alongside the heights, an "images" array maps route points to
 * height-array slots, with -1 where nothing was recorded. The samplers are synchronized on the
 * class and skip rebuilding while the cached inputs still match.
 */
package com.normetia.viewranger.android.navigationbar;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;

import java.util.Arrays;
import java.util.Vector;

public class HeightCalculator {
	/**
	 * Position of the height array in the pair returned by getNavHeight and getFullNavHeight.
	 */
	public static int INDEX_HEIGHT_VALUES = 0;
	/**
	 * Position of the images array in that same returned pair.
	 */
	public static int INDEX_IMAGES_VALUES = 1;
	/**
	 * Windowed heights with DISTANCE_TO_GENERATE_HEIGHT slots. Slot k below
	 * DISTANCE_BEFORE_GPS_HEIGHT lies DISTANCE_BEFORE_GPS_HEIGHT-1-k metres behind the fix, the
	 * slot equal to it is the fix, and higher slots lie k-DISTANCE_BEFORE_GPS_HEIGHT metres ahead;
	 * with 500, slot 10 is 489 m behind and slot 600 is 100 m ahead.
	 */
	private static double [] mHeightNavArray = null;
	/**
	 * Metre distances from the fix, with the fix inserted as an extra entry at the navigation
	 * index; entries before it count backwards along the route and entries after it count
	 * forwards.
	 */
	private static double [] mNavDistances = null;
	/**
	 * Per route point, the mHeightNavArray slot recorded for it, or -1.
	 */
	private static double [] mNavImages = null;
	/**
	 * Cumulative distance of each route point from the first point, in metres.
	 */
	private static double [] fullNavDistances = null;
	/**
	 * Per segment start index j, the last whole metre sampled between point j and point j+1; the
	 * final entry stays -1.
	 */
	private static double [] fullNavImages = null;
	/**
	 * Height at each whole metre from the route start, indexed by metre.
	 */
	private static double [] fullHeightNavArray = null;
	/**
	 * Number of one-metre slots before the fix in the windowed array.
	 */
	public static int DISTANCE_BEFORE_GPS_HEIGHT = 500;
	/**
	 * Total slot count of the windowed array, so with 500 behind the window reaches 1999 m ahead.
	 */
	public static int DISTANCE_TO_GENERATE_HEIGHT = 2500;
	/**
	 * Movement of the fix, in metres, from last_gpsPoint that forces a rebuild.
	 */
	public static int DISTANCE_TO_RECALCULATE = 50;
	/**
	 * POIID that the windowed arrays were built for.
	 */
	private static int POIID = -1;
	/**
	 * POIID that the full-route arrays were built for.
	 */
	private static int fullPOIID = -1;
	/**
	 * Navigation index that the windowed cache test compares against.
	 */
	private static int mNavGpsPosition = -1;
	/**
	 * Fix used at the last windowed rebuild; drift is measured from it, not from the previous
	 * call.
	 */
	private static VRIntegerPoint last_gpsPoint = null;

	/**
	 * Returns {heights, images} taken straight from the shared cached fields, or null when the
	 * sampler reports no fix, cancellation or, for routes, fewer than two points or a failed
	 * clone.
	 */
	public static double[][] getNavHeight(int navigationPosition, VRIntegerPoint gpsPosition, VRBaseObject mPOIObject, CancelIndicator cancelIndicator){
		if(mPOIObject instanceof VRRoute){
			final VRRoute mRouteObject=(VRRoute)mPOIObject;
            if (generateHeightsForRoute(navigationPosition,gpsPosition, mRouteObject, cancelIndicator)) {
                return new double[][]{mHeightNavArray, mNavImages};
            }
		}else{
			if(generateHeightsForPOI(gpsPosition, mPOIObject, cancelIndicator)){
				return new double[][]{mHeightNavArray,mNavImages};
			}
		}
        return null;
	}
	/**
	 * Only routes are handled; any other object yields null.
	 */
	public static double[][] getFullNavHeight(VRIntegerPoint gpsPosition, VRBaseObject mPOIObject, CancelIndicator cancelIndicator){
		if(mPOIObject instanceof VRRoute){
			final VRRoute mRouteObject=(VRRoute)mPOIObject;
			if(generateFullHeightsForRoute(gpsPosition, mRouteObject, cancelIndicator)){
				return new double[][]{fullHeightNavArray,fullNavImages};
			}
		}
		return null;

	}
		
    /**
     * gps_pos only serves as a null gate here, and sampling always starts at the first route
     * point. Results are reused while fullHeightNavArray and fullNavDistances exist and fullPOIID
     * matches.
     */
    public static synchronized boolean generateFullHeightsForRoute(VRIntegerPoint gps_pos, VRRoute mRouteObject,CancelIndicator cancelIndicator) {
    	
    	if (gps_pos == null) {        	
    		return false;
    	}
    	if (cancelIndicator != null && cancelIndicator.isCancelled()) {
    		return false;
    	}
    	Vector<VRUserMarkerPoint> pointsArrayCopy;
        try {
        	// The route is copied so the loops below work on a stable snapshot; any exception
        	// while taking it abandons the graph.
        	pointsArrayCopy = new Vector<VRUserMarkerPoint>((Vector<VRUserMarkerPoint>) mRouteObject.getRouteArrayBlocking().clone());
        }catch (Exception e) {// if concurrentaccess not worth showing height
        	return false;
        }
        mRouteObject.needPointData();
        int routeSize = pointsArrayCopy.size();
        if (routeSize < 2)
        	return false; // won't produce anything sensible
                
        CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
       		
        // A POIID change or a cleared array triggers a full rebuild; otherwise true is returned
        // with the old arrays.
        if (fullHeightNavArray == null || fullNavDistances == null || fullPOIID != mRouteObject.getPOIID()) {
	        fullPOIID = mRouteObject.getPOIID();
	    	HeightProvider instance = HeightProvider.getInstance();
	        double length = 0.0;
	        fullNavDistances = new double[routeSize];
	        initFullNavImages(routeSize);
	        fullNavDistances[0] = 0;
	        VRIntegerPoint lastPoint = pointsArrayCopy.firstElement().getCenterPoint();
	        // Builds cumulative distances, e.g. points spaced 3 m and 0.5 m apart give [0, 3,
	        // 3.5].
	        for (int i = 1; i < routeSize; i++) 
	        {
	        	if(cancelIndicator != null && cancelIndicator.isCancelled()){
	        		// Clearing the array makes the cache test fail, so the next call rebuilds from
	        		// scratch.
	        		fullHeightNavArray = null;
	        		return false;
	        	}
	            VRIntegerPoint thisPoint = pointsArrayCopy.elementAt(i).getCenterPoint();
	            double dist = coordConvertor.distanceBetweenPointsMetres(lastPoint, thisPoint);
	            length += dist;
	            fullNavDistances[i] = fullNavDistances[i-1] + dist;
	            lastPoint = thisPoint;
	        }
	        int pos = 0;
	        int pointIndex = 0;
	    	// Allocates floor(length)+1 slots. A length of 3.5 gives 4 slots filled for metres 0
	    	// to 3; a whole length such as 3.0 fills only metres 0 to 2, and slot 3 keeps what the
	    	// resize copied.
	    	int floor = (int)Math.floor(length);
	        createOrReSizeFullHeightNavArray(floor + 1);
	    	for (double dist = 0; dist < length; dist++) 
	        {
	    		//  we are back-calculating position from requested distance
				//		Getting location based on distance. So finding two closest points and interpolation between them.
	    		if(cancelIndicator != null && cancelIndicator.isCancelled()){
	        		fullHeightNavArray = null;
	        		return false;
	        	}
	    		// pos never moves back, because dist only grows, so the scan is linear overall; it
	    		// stops at the first point whose cumulative distance is at least dist, giving
	    		// d[pos-1] < dist <= d[pos].
	    		for ( ; pos < routeSize; pos++) 
	            {
	                double distFromGPS = fullNavDistances[pos];
	                if (distFromGPS >= dist) break;
	            }
	
	    		VRDoublePoint interpPos = null;
	            // Falls back to the last point past the end; pos is 0 only when dist is 0.
	            if (pos >= routeSize) {
	            	interpPos = pointsArrayCopy.elementAt(routeSize-1).getCenterPoint().asDoublePoint();
	            } else if (pos == 0) {
	            	interpPos = pointsArrayCopy.firstElement().getCenterPoint().asDoublePoint();
	            } else {
	            	// interp lies in (0,1]; with [0, 3, 3.5] and dist 2, pos is 1 and interp is
	            	// 2/3, two-thirds of the way from point 0 to point 1.
	            	double interp = (dist - fullNavDistances[pos-1]) / (fullNavDistances[pos]-fullNavDistances[pos-1]);
	            	VRDoublePoint lowPos = pointsArrayCopy.elementAt(pos-1).getCenterPoint().asDoublePoint();
	            	VRDoublePoint highPos = pointsArrayCopy.elementAt(pos).getCenterPoint().asDoublePoint();
	            	interpPos = VRDoublePoint.add((VRDoublePoint.multiply(lowPos, 1.0 - interp)),
	            										(VRDoublePoint.multiply(highPos, interp)));
	            	// Since interp never exceeds 1, every metre in the segment overwrites this
	            	// entry, leaving the last one.
	            	if(interp <= 2){
	            		int index = pos-1;
	            		fullNavImages[index] = dist;
	            	}
	            }
	
	            // pointIndex advances once per metre, so it always equals dist.
	            double height = instance.getHeightEastingNorthingBlocking(interpPos.x, interpPos.y, true);
                fullHeightNavArray[pointIndex] = height;
                pointIndex++;
	        }
		}
        return true;
    }
    
	/**
	 * mNavigationIndexPosition must lie between 0 and routeSize, because it marks where the fix is
	 * inserted among the route points.
	 */
	public static synchronized boolean generateHeightsForRoute(int mNavigationIndexPosition, VRIntegerPoint gps_pos, VRRoute mRouteObject,CancelIndicator cancelIndicator)  {
    	if (gps_pos == null) {        	
    		return false;
    	}
    	if (cancelIndicator != null && cancelIndicator.isCancelled()) {
    		return false;
    	}
    	Vector<VRUserMarkerPoint> pointsArrayCopy;
        try {
        	pointsArrayCopy = new Vector<VRUserMarkerPoint>((Vector<VRUserMarkerPoint>) mRouteObject.getRouteArrayBlocking().clone());
        }catch (Exception e) {// if concurrentaccess not worth showing height
        	return false;
        }
        mRouteObject.needPointData();
        int routeSize = pointsArrayCopy.size();
        if (routeSize < 2)
        	return false; // won't produce anything sensible
                
        CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
       		
        // Rebuilds unless the arrays exist for the same POIID and navigation index and the fix has
        // moved less than DISTANCE_TO_RECALCULATE metres; otherwise the previous arrays stand.
        if (mHeightNavArray == null || mNavDistances == null || POIID != mRouteObject.getPOIID() || mNavGpsPosition != mNavigationIndexPosition
        		|| last_gpsPoint == null || coordConvertor.distanceBetweenPointsMetres(last_gpsPoint, gps_pos) >= DISTANCE_TO_RECALCULATE) {
        	
	    	POIID = mRouteObject.getPOIID();
			last_gpsPoint = gps_pos;
            // Each of the DISTANCE_TO_GENERATE_HEIGHT steps writes exactly one slot, so a
            // completed rebuild overwrites the whole array.
            createOrReSizeHeightNavArray(DISTANCE_TO_GENERATE_HEIGHT);
            HeightProvider instance = HeightProvider.getInstance();
        	// Example with navigation index 2 and 4 points: [2] is 0 for the fix, [1] is fix to
        	// p1, [0] adds p1 to p0, [3] is fix to p2 and [4] adds p2 to p3.
        	mNavDistances = new double[routeSize+1];
	        initNavImages(routeSize);
	        mNavDistances[mNavigationIndexPosition] = 0;
	        VRIntegerPoint lastPoint = gps_pos;
	        // For indices below the navigation index, table index i is route point i.
	        for (int i = mNavigationIndexPosition-1; i >= 0; i--) 
	        {
	            VRIntegerPoint thisPoint = pointsArrayCopy.get(i).getCenterPoint();
	            double dist = coordConvertor.distanceBetweenPointsMetres(lastPoint, thisPoint);
	            mNavDistances[i] = dist + mNavDistances[i+1];
	            lastPoint = thisPoint;
	        }
	        lastPoint = gps_pos;
	        // For indices above the navigation index, table index i is route point i-1.
	        for (int i = mNavigationIndexPosition + 1; i < mNavDistances.length; i++) 
	        {
	            VRIntegerPoint thisPoint = pointsArrayCopy.elementAt(i-1).getCenterPoint();
	            double dist = coordConvertor.distanceBetweenPointsMetres(lastPoint, thisPoint);
	            mNavDistances[i] = dist + mNavDistances[i-1];
	            lastPoint = thisPoint;
	        }
	        // Steps below DISTANCE_BEFORE_GPS_HEIGHT sample behind the fix, the step equal to it
	        // is the fix, and higher steps sample ahead at step minus that distance.
	        for (int step = 0; step < DISTANCE_TO_GENERATE_HEIGHT; step++) 
	        {
	        	if(cancelIndicator != null && cancelIndicator.isCancelled()){
	        		return false;
	        	}
	        	boolean cont = false;
	        	int pos = 0;
	        	int pointIndex = 0;
	        	double originalDist = step;
	        	double dist = step;
	        	if(dist < DISTANCE_BEFORE_GPS_HEIGHT){
	        		// Searches outward from the fix for the first point farther than dist, so all
	        		// nearer entries are at most dist and the pair brackets dist. If no point
	        		// qualifies, cont stays false and the slot becomes NaN.
	        		for(pos=mNavigationIndexPosition-1; pos >= 0; pos--){
	        			double distFromGPS = mNavDistances[pos];
		                if (distFromGPS > dist){
		                	cont = true;
		                	break;
		                }else{
		                	cont = false;
		                }
	        		}
	        		// pointIndex records the side, -1 behind and 1 ahead, and chooses the slot
	        		// formula below.
	        		pointIndex = -1;
	        	}else if(dist > DISTANCE_BEFORE_GPS_HEIGHT){
	        		dist = dist - DISTANCE_BEFORE_GPS_HEIGHT;
	        		// Forward search over table indices, using dist rebased to the fix.
	        		for(pos =mNavigationIndexPosition+1; pos < routeSize + 1; pos++){
	        			double distFromGPS = mNavDistances[pos];
		                if (distFromGPS > dist) {
		                	cont = true;
		                	break;
		                }else{
		                	cont = false;
		                }
	        		}
	        		pointIndex = 1;
	        	}else{
	        		pos = mNavigationIndexPosition;
	        		cont = true;
	        	}
	        	
	        	// NaN marks slots beyond either end of the route, so the graph can leave them
	        	// blank.
	        	if(!cont){
	        		if(pointIndex == -1){
	        			mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1] = Double.NaN;
	        		}else if(pointIndex == 1){
	        			mHeightNavArray[(int)originalDist] = Double.NaN;
	        		}else{
	        			mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT] = Double.NaN;
	        		}
	        		continue;
	        	}
	        	
	    		VRDoublePoint interpPos = null;
	            if (pos == mNavigationIndexPosition) {
	            	interpPos = gps_pos.asDoublePoint();
	            } else if (pos < 0) {
	            	interpPos = pointsArrayCopy.firstElement().getCenterPoint().asDoublePoint();
	            	if (mNavDistances[pos] - dist <= 1)
	            	{	            		
	            		if (pointIndex != 1)
	            			mNavImages[0] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1; 
	            		else
	            			mNavImages[0] = (int)originalDist;
	            	}
	            } else if (pointIndex == 1) {	            	
	            	// Ahead, d[pos-1] <= dist < d[pos], so interp lies in [0,1). Table index pos
	            	// is route point pos-1, and index pos-1 is route point pos-2 unless it is the
	            	// fix.
	            	double interp = (dist - mNavDistances[pos-1]) / (mNavDistances[pos]-mNavDistances[pos-1]);
	            	VRDoublePoint lowPos = null;
	            	if (pos-1 == mNavigationIndexPosition)
	            	{
	            		lowPos = gps_pos.asDoublePoint();
	            		// On the segment leaving the fix, the marker is set only within 1 m of the
	            		// point.
	            		if (mNavDistances[pos] - dist <= 1 )
	            		{
	            			mNavImages[pos-1] = (int)originalDist;		            		
	            		}
	            	}
	            	else
	            	{
	            		lowPos = pointsArrayCopy.elementAt(pos-2).getCenterPoint().asDoublePoint();
	            		// This test always passes, so each step overwrites the marker, leaving the
	            		// step nearest to route point pos-1.
	            		if(interp <= 1){
	            			int index = pos-1;
	            			mNavImages[index] = (int)originalDist;
	            		}	            		
	            	}
	            	
	            	VRDoublePoint highPos = pointsArrayCopy.elementAt(pos-1).getCenterPoint().asDoublePoint();
	            	interpPos = VRDoublePoint.add((VRDoublePoint.multiply(lowPos, 1.0 - interp)),
	            										(VRDoublePoint.multiply(highPos, interp)));
	            	
	            }else{
                    VRDoublePoint lowPos = null;
	            	// Behind, table index pos+1 is the nearer end and pos the farther, with
	            	// d[pos+1] <= dist < d[pos].
	            	double interp = (dist - mNavDistances[pos+1]) / (mNavDistances[pos]-mNavDistances[pos+1]);
	            	if (pos+1 == mNavigationIndexPosition)
	            	{
	            		lowPos = gps_pos.asDoublePoint();
	            		if (mNavDistances[pos] - dist <= 1 )
	            		{		            			
	            			// Behind slots run in reverse: step s lands in slot
	            			// DISTANCE_BEFORE_GPS_HEIGHT-1-s, so step 10 goes to slot 489.
	            			mNavImages[pos] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1;
	            		}
	            	}
	            	else
	            	{
	            		lowPos = pointsArrayCopy.elementAt(pos+1).getCenterPoint().asDoublePoint();
	            		// Again always true, so the last step before reaching route point pos
	            		// wins.
	            		if(interp <= 1){
	            			mNavImages[pos] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1;
	            		}
	            	}

                    VRDoublePoint highPos = pointsArrayCopy.elementAt(pos).getCenterPoint().asDoublePoint();
	            	
	            	interpPos = VRDoublePoint.add((VRDoublePoint.multiply(lowPos, 1.0 - interp)),
												(VRDoublePoint.multiply(highPos, interp)));
	            }
	
	            // The height goes to the slot that matches the side chosen above.
	            double height = instance.getHeightEastingNorthingBlocking(interpPos.x, interpPos.y, true);
	            if(pointIndex == -1){
	        		mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1] = height;
	        	}else if (pointIndex == 1){
	        		mHeightNavArray[(int)originalDist] = height;
	        	}else{
	        		mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT] = height;
	        	}
	        }
        }	        
        return true;
    }
	
	
	/**
	 * Treats the target as a single straight segment from the fix. Slots behind the fix are always
	 * NaN, and slots ahead are filled only up to the target's distance.
	 */
	public static synchronized boolean generateHeightsForPOI(VRIntegerPoint gps_pos, VRBaseObject mPOIObject,CancelIndicator cancelIndicator)  {
    	if (gps_pos == null || mPOIObject == null) {        	
    		return false;
    	}
    	if (cancelIndicator != null && cancelIndicator.isCancelled()) {
    		return false;
    	}
        
        CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
       		
        // Uses the same cache test as the route sampler, but against navigation index 0.
        if (mHeightNavArray == null || mNavDistances == null || POIID != mPOIObject.getPOIID() || mNavGpsPosition != 0
        		|| last_gpsPoint == null || coordConvertor.distanceBetweenPointsMetres(last_gpsPoint, gps_pos) >= DISTANCE_TO_RECALCULATE) {
        	
	    	POIID = mPOIObject.getPOIID();
			last_gpsPoint = gps_pos;
            createOrReSizeHeightNavArray(DISTANCE_TO_GENERATE_HEIGHT);
            HeightProvider instance = HeightProvider.getInstance();
        	// Two entries: the fix at 0 and the straight-line distance to the target.
        	mNavDistances = new double[2];
	        initNavImages(1);
	        mNavDistances[0] = 0;
	        VRIntegerPoint thisPoint =mPOIObject.getCenterPoint();
	        double dist = coordConvertor.distanceBetweenPointsMetres(gps_pos, thisPoint);
	        mNavDistances[1] = dist;
	        for (int i = 0; i < DISTANCE_TO_GENERATE_HEIGHT; i++) 
	        {
	        	if(cancelIndicator != null && cancelIndicator.isCancelled()){
	        		return false;
	        	}
	        	boolean cont = false;
	        	int pos = 0;
	        	int pointIndex = 0;
	        	double originalDist = i;
	        	double stepDist = i;
	        	// cont stays false on this branch, so every behind slot is written as NaN.
	        	if(stepDist < DISTANCE_BEFORE_GPS_HEIGHT){
	        		pos = -1;
	        		pointIndex = -1;
	        	}else if(stepDist > DISTANCE_BEFORE_GPS_HEIGHT){
	        		stepDist = stepDist - DISTANCE_BEFORE_GPS_HEIGHT;
	        		// A single comparison: the step is sampled while it is still short of the
	        		// target, otherwise it becomes NaN.
	        		for(pos=1; pos < 2; pos++){
	        			double distFromGPS = mNavDistances[pos];
		                if (distFromGPS > stepDist){
		                	cont = true;
		                	break;
		                }else{
		                	cont = false;
		                }
	        		}
	        		pointIndex = 1;
	        	}else{
	        		pos = 0;
	        		cont = true;
	        	}
	        	
	        	if(!cont){
	        		if(pointIndex == -1){
	        			mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1] = Double.NaN;
	        		}else if(pointIndex == 1){
	        			mHeightNavArray[(int)originalDist] = Double.NaN;
	        		}else{
	        			mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT] = Double.NaN;
	        		}
	        		continue;
	        	}
	    		VRDoublePoint interpPos = null;
	            if (pos == 0) {
	            	interpPos = gps_pos.asDoublePoint();
	            } else if (pos <= 0) {
	            	interpPos = mPOIObject.getCenterPoint().asDoublePoint();
	            	if(pointIndex != 1){
	                	mNavImages[0] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1;
	            	}else{
	            		mNavImages[0] = (int)originalDist;
	            	}
	            } else if (pointIndex == 1) {	            	
	            	// The interpolation fraction here is stepDist divided by the target distance.
	            	double interp = (stepDist - mNavDistances[pos-1]) / (mNavDistances[pos]-mNavDistances[pos-1]);
	            	VRDoublePoint lowPos = null;
	            	if (pos-1 == 0)
	            	{
	            		lowPos = gps_pos.asDoublePoint();
	            		if(pos == 1){
		            		// For a target 3.5 m away, steps 501 to 503 are sampled, and only step
		            		// 503 is within 1 m, so mNavImages[0] becomes 503.
		            		if (mNavDistances[pos] - stepDist <= 1 )
		            		{
		            			mNavImages[pos-1] = (int)originalDist;		            		
		            		}
	            		}else{
	            			mNavImages[pos-1] = (int)originalDist;
	            		}
	            	}
	            	else
	            	{
	            		lowPos = mPOIObject.getCenterPoint().asDoublePoint();
	            		mNavImages[pos-1] = (int)originalDist;
	            	}
	            	
	            	VRDoublePoint highPos = mPOIObject.getCenterPoint().asDoublePoint();
	            	interpPos = VRDoublePoint.add((VRDoublePoint.multiply(lowPos, 1.0 - interp)),
	            										(VRDoublePoint.multiply(highPos, interp)));
	            	
	            }else{
                    VRDoublePoint lowPos = null;
	            	double interp = (stepDist - mNavDistances[pos+1]) / (mNavDistances[pos]-mNavDistances[pos+1]);
	            	if (pos+1 == 0)
	            	{
	            		lowPos = gps_pos.asDoublePoint();
	            		if(interp <= 1){
	            			mNavImages[pos] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1;
	            		}
	            	}
	            	else
	            	{
	            		lowPos = mPOIObject.getCenterPoint().asDoublePoint();
	            		if(interp <= 1){
	            			mNavImages[pos] = DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1;
	            		}
	            	}

                    VRDoublePoint highPos = mPOIObject.getCenterPoint().asDoublePoint();
	            	
	            	interpPos = VRDoublePoint.add((VRDoublePoint.multiply(lowPos, 1.0 - interp)),
												(VRDoublePoint.multiply(highPos,interp)));
	            }
	
	            // The height goes to the same slot layout as in the route sampler.
	            double height = instance.getHeightEastingNorthingBlocking(interpPos.x, interpPos.y, true);
	            if(pointIndex == -1){
	        		mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT - (int)originalDist - 1] = height;
	        	}else if (pointIndex == 1){
	        		mHeightNavArray[(int)originalDist] = height;
	        	}else{
	        		mHeightNavArray[DISTANCE_BEFORE_GPS_HEIGHT] = height;
	        	}
	        }
        }	        
        return true;
    }
	
	/**
	 * Always allocates a new array, keeping the overlapping prefix and zeroing any extension.
	 * Arrays handed out earlier are therefore not written by the rebuild that follows.
	 */
	private static synchronized void createOrReSizeHeightNavArray(int length){
		if (mHeightNavArray == null) {
            mHeightNavArray = new double[length];
            Arrays.fill(mHeightNavArray, 0);
        } else {
            double[] newDataArray = new double[length];
            System.arraycopy(mHeightNavArray, 0, newDataArray, 0, Math.min(length, mHeightNavArray.length));
            if (length > mHeightNavArray.length)
                Arrays.fill(newDataArray, mHeightNavArray.length, newDataArray.length, 0);
            mHeightNavArray = newDataArray;
        }
	}
	
	/**
	 * Works the same way for the full-route heights.
	 */
	private static synchronized void createOrReSizeFullHeightNavArray(int length){
		if (fullHeightNavArray == null) {
            fullHeightNavArray = new double[length];
            Arrays.fill(fullHeightNavArray, 0);
        } else {
            double[] newDataArray = new double[length];
            System.arraycopy(fullHeightNavArray, 0, newDataArray, 0, Math.min(length, fullHeightNavArray.length));
            if (length > fullHeightNavArray.length)
                Arrays.fill(newDataArray, fullHeightNavArray.length, newDataArray.length, 0);
            fullHeightNavArray = newDataArray;
        }
	}
	
	/**
	 * Sets every entry to -1, meaning no slot has been recorded for that point.
	 */
	private static void initNavImages(int routeSize){
		mNavImages = new double[routeSize];
		for(int i=0; i< mNavImages.length; i++){
			mNavImages[i] = -1;
		}
	}
	/**
	 * Does the same for the full-route markers.
	 */
	private static void initFullNavImages(int routeSize){
		fullNavImages = new double[routeSize];
		for(int i=0; i< fullNavImages.length; i++){
			fullNavImages[i] = -1;
		}
	}
    /**
     * Mirrors the windowed rebuild test without the POIID check and only reads the cached state;
     * gps_prev is compared with the fix from the last rebuild.
     */
    public static boolean shouldUpdateHeightGraph(int gpsPosition, VRIntegerPoint gps_prev) {
        CoordConvertor coordConvertor = UserSettings.getInstance().getCoordConvertor();
        if (mHeightNavArray == null || mNavDistances == null || mNavGpsPosition != gpsPosition
		|| last_gpsPoint == null || coordConvertor.distanceBetweenPointsMetres(last_gpsPoint, gps_prev) >= DISTANCE_TO_RECALCULATE) {
            return true;
        }
        return false;
    }
}
