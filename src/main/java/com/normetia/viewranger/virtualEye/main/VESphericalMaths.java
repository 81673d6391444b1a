/*
 * Turns a geodetic position into a vector relative to the user for the 3D view. Both points are
 * converted to WGS-84 Earth-centred coordinates, and their difference is expressed in the user's
 * local east, north and up axes. The axes are then reordered and negated, and a fixed -90 degree
 * turn about z is applied. The matrix helpers store 4x4 matrices as 16-element column-major
 * arrays.
 */
package com.normetia.viewranger.virtualEye.main;

import com.normetia.viewranger.VRCoordinate;

import org.rajawali3d.math.vector.Vector3;

public class VESphericalMaths {

    /**
     * Rotation of -π/2 about the z axis; with cosine about 0 and sine -1 it maps (x, y, z) to (y,
     * -x, z).
     */
    private static double[] mDirectionTuneing = VESphericalMaths
            .matrixFromAngleAxis(-(float) (Math.PI / 2), 0, 0, 1);

    // WGS-84 geodetic constants
    private static double WGS84_A = 6378137.0; // WGS-84 Earth semimajor axis
                                               // (m)
    private static double WGS84_E = 8.1819190842622e-2; // WGS-84 first
                                                                // eccentricity

    public static Vector3 getSpherical(VRCoordinate userPos, VRCoordinate labelPos,
            Vector3 userCenter, double z) {
        Vector3 coordSystemPosition = latLonToEcef(labelPos.getLatitude(),
                labelPos.getLongitude(), z);
        return getSpherical(userPos, userCenter, coordSystemPosition);
    }

    public static Vector3 getSpherical(VRCoordinate userPos, VRCoordinate labelPos, double userZ,
            double z) {
        Vector3 userCenter = latLonToEcef(userPos.getLatitude(), userPos.getLongitude(), userZ);
        Vector3 coordSystemPosition = latLonToEcef(labelPos.getLatitude(),
                labelPos.getLongitude(), z);
        return getSpherical(userPos, userCenter, coordSystemPosition);
    }

    public static Vector3 getSpherical(VRCoordinate userPos, Vector3 userCenter,
            Vector3 coordSystemPosition) {
        Vector3 enu = ecefToEnu(userPos.getLatitude(), userPos.getLongitude(), userCenter.x,
                userCenter.y, userCenter.z, coordSystemPosition.x, coordSystemPosition.y,
                coordSystemPosition.z);

        // The ENU result is rearranged to (north, -east, -up), and after the fixed turn it becomes
        // (-east, -north, -up), so an ENU of (2, 1, 3) ends as (-2, -1, -3).
        Vector3 spherical = new Vector3(enu.y, -enu.x, -enu.z);
        spherical = fixSphericalForDirection(spherical);
        return spherical;
    }

    public static Vector3 fixSphericalForDirection(Vector3 spherical) {
        double[] spericalVec3 = spherical.toArray();
        double[] spivecCoord = VESphericalMaths.multiplyMatrixAndVector(mDirectionTuneing, spericalVec3);
        return new Vector3(spivecCoord[0], spivecCoord[1], spivecCoord[2]);
    }

    public static Vector3 latLonToEcef(double lat, double lon, double alt) {
        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);

        // A NaN altitude is treated as height 0 on the ellipsoid.
        if (Double.isNaN(alt)) {
            alt = 0.0;
        }

        double clat = Math.cos(lat);
        double slat = Math.sin(lat);
        double clon = Math.cos(lon);
        double slon = Math.sin(lon);

        // N is the prime vertical radius of curvature; at latitude 0, longitude 0 and altitude 0
        // the sine is 0, so N equals WGS84_A and the result is (6378137, 0, 0).
        double N = WGS84_A / Math.sqrt(1.0 - WGS84_E * WGS84_E * slat * slat);

        double x = (N + alt) * clat * clon;
        double y = (N + alt) * clat * slon;
        double z = (N * (1.0 - WGS84_E * WGS84_E) + alt) * slat;

        return new Vector3(x, y, z);
    }

    public static Vector3 ecefToEnu(double lat, double lon, double x0, double y0, double z0, double x1, double y1, double z1) {

        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);

        double clat = Math.cos(lat);
        double slat = Math.sin(lat);
        double clon = Math.cos(lon);
        double slon = Math.sin(lon);

        // The differences are the first point minus the second, so getSpherical, which passes the
        // user first, gets the user's offset from the label rather than the reverse.
        double dx = x0 - x1;
        double dy = y0 - y1;
        double dz = z0 - z1;

        double e = -slon * dx + clon * dy;
        double n = -slat * clon * dx - slat * slon * dy + clat * dz;
        double u = clat * clon * dx + clat * slon * dy + slat * dz;

        return new Vector3(e, n, u);
    }

    /**
     * Treats vec as a point with w = 1 and reads only its first three entries, so entries 12 to 14
     * act as a translation; the result has four entries.
     */
    public static double[] multiplyMatrixAndVector(double[] mat, double[] vec) {
        double[] res = new double[4];
        res[0] = mat[0] * vec[0] + mat[4] * vec[1] + mat[8] * vec[2] + mat[12] * 1.0;
        res[1] = mat[1] * vec[0] + mat[5] * vec[1] + mat[9] * vec[2] + mat[13] * 1.0;
        res[2] = mat[2] * vec[0] + mat[6] * vec[1] + mat[10] * vec[2] + mat[14] * 1.0;
        res[3] = mat[3] * vec[0] + mat[7] * vec[1] + mat[11] * vec[2] + mat[15] * 1.0;

        return res;
    }

    /**
     * Builds a rotation matrix from an angle in radians and an axis that is normalised first;
     * cosine and sine are rounded to float, so a quarter turn gives a cosine near, but not
     * exactly, 0.
     */
    public static double[] matrixFromAngleAxis(float angle, float x, float y, float z) {
        Vector3 axis = new Vector3(x, y, z);
        axis.normalize();
        double[] a = axis.toArray();
        final double theta = angle; // radian
        final float c = (float) Math.cos(theta);
        final float s = (float) Math.sin(theta);
        final double mC = (1.0f - c);
        final double[] m = new double[16];

        m[0] = ((a[0] * mC) * a[0]) + c;
        m[1] = ((a[0] * mC) * a[1]) + (a[2] * s);
        m[2] = ((a[0] * mC) * a[2]) - (a[1] * s);
        m[3] = 0;

        m[4] = ((a[0] * mC) * a[1]) - (a[2] * s);
        m[5] = ((a[1] * mC) * a[1]) + c;
        m[6] = ((a[1] * mC) * a[2]) + (a[0] * s);
        m[7] = 0;

        m[8] = ((a[0] * mC) * a[2]) + (a[1] * s);
        m[9] = ((a[1] * mC) * a[2]) - (a[0] * s);
        m[10] = ((a[2] * mC) * a[2]) + c;
        m[11] = 0;

        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
        return m;
    }
}
