/*
 * Stand-in part: the GPS altitude correction file (https://maps.altitude-data.example/GPSAltitude.DAT
 * and http://maps.example/GPSAltitude.DAT, read by location/VRGPSAltitudeConvertor and
 * VRGPSAltitudeCorrection): 721 rows from the north pole to the south pole, a quarter degree apart,
 * of 1440 little-endian shorts each (longitude 0 eastwards in quarter degrees), the height in metres
 * of the geoid above the ellipsoid. The field is made in code: a smooth made-up surface between
 * about -100 and +85 m, not a survey.
 */
package stubserver;

import stubserver.Server.Resp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AltitudeFile {
    static final int COLS = 1440, ROWS = 721;
    private static byte[] sFile;

    private AltitudeFile() {
    }

    /** The made-up geoid height (metres) at a latitude and longitude in degrees. */
    static double geoid(double lat, double lon) {
        double p = Math.toRadians(lat), l = Math.toRadians(lon);
        return -7 + 45 * Math.cos(2 * p) * Math.cos(l - 0.6) + 35 * Math.sin(p) * Math.sin(2 * l) + 15 * Math.cos(3 * p + l);
    }

    static synchronized Resp file() {
        if (sFile == null) {
            ByteBuffer b = ByteBuffer.allocate(COLS * ROWS * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int j = 0; j < ROWS; j++) {
                for (int i = 0; i < COLS; i++) b.putShort((short) Math.round(geoid(90 - j / 4.0, i / 4.0)));
            }
            sFile = b.array();
        }
        return OutsideServers.binary("application/octet-stream", sFile);
    }
}
