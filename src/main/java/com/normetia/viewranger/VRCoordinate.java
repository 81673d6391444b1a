/*
 * Base for an earth position that may be held in another form and turned into latitude and
 * longitude on first use. Every lat/lon getter calls the subclass's convertToLatLon while
 * mHasLatLon is false, then reads mLatitude and mLongitude. On top of that it offers spherical
 * geometry with radius 6371000 m: bearings, destination points, distances to and along a segment,
 * the nearest point on a segment, and interpolation. The segment helpers build on distanceTo and
 * getBearingTo, and sampleTo splits a line through the static getPointBetween.
 */
package com.normetia.viewranger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class VRCoordinate implements Serializable
{
    private static final long serialVersionUID = -8559966802029433813L;

    /**
     * Subclass code that reads these fields directly sees NaN until convertToLatLon has filled
     * them.
     */
    protected double mLatitude = Double.NaN;
    protected double mLongitude = Double.NaN;
    /**
     * Only subclass code can set this; while it stays false, every getter call repeats
     * convertToLatLon.
     */
    protected boolean mHasLatLon = false;

    @Override
    public String toString()
    {
        return "lat: " + getLatitude() + "; lon: " + getLongitude();
    }

    public VRDoublePoint getLatLon()
    {
        if ( ! mHasLatLon )
        {
            convertToLatLon();
        }
        return new VRDoublePoint( mLatitude, mLongitude );
    }


    public VRLatLonCoordinate asLatLon()
    {
        if ( ! mHasLatLon )
        {
            convertToLatLon();
        }

        return new VRLatLonCoordinate( mLatitude, mLongitude );
    }

    public double getLatitude()
    {
        if ( ! mHasLatLon )
        {
            convertToLatLon();
        }
        return mLatitude;
    }

    public double getLongitude()
    {
        if ( ! mHasLatLon )
        {
            convertToLatLon();
        }
        return mLongitude;
    }

    public abstract VRDoublePoint getEN( short country );

    protected abstract void convertToLatLon();

    public static VRCoordinate getPointBetween( VRCoordinate pt1, VRCoordinate pt2, double ratio )
    {
        // Grid interpolation is used only when both points are grid coordinates of the same
        // country and both lie inside it; any other mix falls through to the lat/lon blend below.
        if ( pt1 instanceof VRENCoordinate && pt2 instanceof VRENCoordinate &&
             ((VRENCoordinate)pt1).getCountry() == ((VRENCoordinate)pt2).getCountry() )
        {
            short country = ((VRENCoordinate)pt1).getCountry();

            final VRDoublePoint en1 = pt1.getEN( country );
            final VRDoublePoint en2 = pt2.getEN( country );

            if (CoordConvertor.isPointInsideCountry(en1.asIntegerPoint(), country) &&
                    CoordConvertor.isPointInsideCountry(en2.asIntegerPoint(), country)) {
                // A linear blend where ratio 0 gives pt1 and 1 gives pt2. Values outside 0..1 are
                // not clamped, so they extrapolate. For x of 1000 and 2000 with ratio 0.25, newX
                // is 1000·0.75 + 2000·0.25 = 1250.
                double newX = en1.x * ( 1 - ratio ) + en2.x * ratio;
                double newY = en1.y * ( 1 - ratio ) + en2.y * ratio;

                return new VRENCoordinate( newX, newY, country );
            }
        }

        // just convert to lat lon and interpolate
        double newLatitude = pt1.getLatitude() * ( 1 - ratio ) + pt2.getLatitude() * ratio;
        double newLongitude = pt1.getLongitude() * ( 1 - ratio ) + pt2.getLongitude() * ratio;

        return new VRLatLonCoordinate( newLatitude, newLongitude );
    }

    /**
     * Unlike the static form, the second argument is metres to travel from this point along the
     * initial bearing toward pt2, not a ratio. It is not capped at pt2, so a larger distance
     * passes beyond it.
     */
    public VRCoordinate getPointBetween( VRCoordinate pt2, double distanceFromHere )
    {
        double bearing = getBearingTo( pt2 );
        return getPointInDirectionRadians( Math.toRadians( bearing ), distanceFromHere );
    }

    public double distanceTo(VRCoordinate dest)
    {
        // The segment methods below divide this result by R in metres, so they rely on it being in
        // metres.
        return CoordConvertor.distanceBetweenLatLonDegreePointsInMetres(
                getLatitude(), getLongitude(),
                dest.getLatitude(), dest.getLongitude() );
    }

    public double distanceTo(HasCoordinate dest)
    {
        return distanceTo(dest.getCoordinate());
    }

    public VRCoordinate getPointInDirection( double bearingDegrees, double distanceFromHere )
    {
        return getPointInDirectionRadians( Math.toRadians( bearingDegrees ), distanceFromHere );
    }

    public VRCoordinate getPointInDirectionRadians( double bearingRad, double distanceFromHere )
    {
        double lat1 = Math.toRadians( getLatitude() );
        double lon1 = Math.toRadians( getLongitude() );

        // Worked case: from 0°, 0° with bearing π/2 and distance πR/2 (about 10007543 m), lat2 =
        // asin(0 + 1·1·cos(π/2)) = 0 and lon2 = atan2(1·1·1, 0 − 0) = π/2, giving 0°, 90°.
        // Longitude is not wrapped, so results may fall outside ±180°.
        double R = 6371000.0; // metres
        // destination point given start, bearing and distance on a sphere of radius R
        double lat2 = Math.asin( Math.sin( lat1 ) * Math.cos( distanceFromHere / R ) + Math.cos( lat1 ) * Math.sin( distanceFromHere / R ) * Math.cos( bearingRad ) );
        double lon2 = lon1 + Math.atan2( Math.sin( bearingRad ) * Math.sin( distanceFromHere / R ) * Math.cos( lat1 ), Math.cos( distanceFromHere / R ) - Math.sin( lat1 ) * Math.sin( lat2 ) );

        return new VRLatLonCoordinate( Math.toDegrees( lat2 ), Math.toDegrees( lon2 ) );
    }

    public double getBearingToRadians( VRCoordinate pt2 )
    {
        // φ is latitude, λ is longitude
        double φ1 = Math.toRadians( getLatitude() );
        double φ2 = Math.toRadians( pt2.getLatitude() );
        double λ1 = Math.toRadians( getLongitude() );
        double λ2 = Math.toRadians( pt2.getLongitude() );

        double Δλ = λ2 - λ1;
        double y = Math.sin( Δλ ) * Math.cos( φ2 );
        double x = Math.cos( φ1 ) * Math.sin( φ2 ) - Math.sin( φ1 ) * Math.cos( φ2 ) * Math.cos( Δλ );

        // atan2 gives a value in −π..π, for example −π/2 for a point due west, so the result goes
        // through VRMath.cap_to_0_to_2pi before return.
        return VRMath.cap_to_0_to_2pi( Math.atan2( y, x ) );
    }

    public double getBearingTo( VRCoordinate pt2 )
    {
        return Math.toDegrees( getBearingToRadians( pt2 ) );
    }

    public static double distanceAlongLineSegment( VRCoordinate pt_to_guess_distance_for, VRCoordinate line_seg_start, VRCoordinate line_seg_end )
    {

        double pt_seg_dist = line_seg_start.distanceTo( line_seg_end );
        double pt_line_dist = line_seg_start.distanceTo( pt_to_guess_distance_for );

        double R = 6371000.0;

        double angularDistance = pt_line_dist / R; // angular distance in radians

        double t13 = Math.toRadians( line_seg_start.getBearingTo( pt_to_guess_distance_for ) );
        double t12 = Math.toRadians( line_seg_start.getBearingTo( line_seg_end ) );

        // point lies behind the segment start
        double diff = Math.abs(t13-t12);
        // Folds the bearing difference into 0..π: bearings of 350° and 10° give 340°, which folds
        // to 20°. Above 90° the point lies behind the start, so the along-track distance is 0.
        if (diff>Math.PI)
            diff = Math.PI*2-diff;
        if (diff>Math.PI*0.5)
            return 0.0;

        // cross-track distance, then along-track distance
        double dsx = Math.asin ( Math.sin ( angularDistance ) * Math.sin( t13 - t12 ) ) * R;
        // dsx is the signed cross-track distance from the great circle through the segment, and da
        // is the distance from the start to the foot of the perpendicular. For a point on that
        // line, dsx is 0 and da equals pt_line_dist.
        double da = R * Math.acos (Math.cos ( angularDistance ) / Math.cos (dsx/R));

        // Clamped so that a point past the end reports the full segment length, which
        // getNearestCoordinateBetweenTwoCoordiates then treats as the end point.
        if(da > pt_seg_dist){
            da = pt_seg_dist;
        }

        return da;
    }

    public static double getDistanceToLineSegment( VRCoordinate pt_to_guess_distance_for, VRCoordinate line_seg_start, VRCoordinate line_seg_end )
    {
        double pt_seg_dist = line_seg_start.distanceTo( line_seg_end );
        double pt_line_dist = line_seg_start.distanceTo( pt_to_guess_distance_for );

        double R = 6371000.0;

        double angularDistance = pt_line_dist / R; // angular distance in radians

        double t13 = Math.toRadians( line_seg_start.getBearingTo( pt_to_guess_distance_for ) );
        double t12 = Math.toRadians( line_seg_start.getBearingTo( line_seg_end ) );

        double diff = Math.abs(t13-t12);
        if (diff>Math.PI)
            diff = Math.PI*2-diff;
        // Behind the start, the start is the nearest part of the segment, so the plain distance to
        // it is returned.
        if (diff>Math.PI*0.5)
            return pt_line_dist;

        // cross-track distance, then along-track distance
        double dsx = Math.asin ( Math.sin ( angularDistance ) * Math.sin( t13 - t12 ) ) * R;
        double da = R * Math.acos (Math.cos ( angularDistance ) / Math.cos (dsx/R));

        // Past the end, the end point is nearest. Otherwise the absolute cross-track distance is
        // returned, since dsx is negative on one side of the line.
        if(da > pt_seg_dist){
            return pt_to_guess_distance_for.distanceTo( line_seg_end );
        }
        else{
            return Math.abs(dsx);
        }
    }

    public static VRCoordinate getNearestCoordinateBetweenTwoCoordiates( VRCoordinate pt_to_guess_distance_for, VRCoordinate line_seg_start, VRCoordinate line_seg_end )
    {
        Double distance = VRCoordinate.distanceAlongLineSegment( pt_to_guess_distance_for, line_seg_start, line_seg_end);
        // Covers both a point behind the start, whose along distance is 0, and a point at the
        // start itself.
        if ( distance <= 0 )
            return line_seg_start;
        // distanceAlongLineSegment caps its result at the segment length, so a point past the end
        // reaches here through equality.
        if ( line_seg_start.distanceTo( line_seg_end ) <= distance )
            return line_seg_end;

        // Walks from the start along the bearing toward the end for the along-track distance,
        // giving the foot of the perpendicular.
        return line_seg_start.getPointInDirectionRadians( Math.toRadians( line_seg_start.getBearingTo( line_seg_end ) ), distance);
    }

    public List<VRCoordinate> sampleTo(VRCoordinate target, double length)
    {
        ArrayList<VRCoordinate> list;
        double d = this.distanceTo(target);
        // A target within one length, including the same point, gives just the two end points.
        if(d <= length){
            list = new ArrayList<VRCoordinate>(2);
            list.add(this);
            list.add(target);
        }else{
            // Example: d of 250 and length of 100 give 3 steps at ratios 0, 1/3 and 2/3, then the
            // target, for 4 points. Spacing is even in the interpolation space of getPointBetween,
            // grid or degrees, not exact metres. With a length of 0 and d above 0, d/length is
            // infinite and the cast gives Integer.MAX_VALUE. iterations+1 then overflows to a
            // negative value, and the ArrayList constructor throws IllegalArgumentException.
            int iterations = (int)(Math.ceil(d / length));
            list = new ArrayList<VRCoordinate>(iterations+1);
            for (int n = 0; n < iterations; ++n)
            {
                list.add(VRCoordinate.getPointBetween(this, target, n / (double) iterations));
            }
            list.add(target);
        }

        return list;
    }
}
