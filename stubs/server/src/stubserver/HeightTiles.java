/*
 * Stand-in part: the height tile server (https://height.maptiles.example/hm/<name>.vrzh, read by
 * network/api/HeightTileService and heightmap/HeightTileBitmap). A tile "heighttile[<lat>]x[<lon>]"
 * covers 0.2 x 0.2 degrees from that south-west corner. Its zip holds "<name>.info" (the grid as
 * JSON, GPS coordinates: x runs along latitude, y along longitude) and "<name>.img" (a PNG whose
 * pixel (x, y) holds 10000 + 4 x height in metres as RGB 565), from a terrain made in code.
 */
package stubserver;

import stubserver.Server.Resp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class HeightTiles {
    /** Samples per tile side (both edges included): 0.002 degrees apart. */
    static final int SIZE = 101;
    static final double SPAN = 0.2;
    private static final Pattern NAME = Pattern.compile("heighttile\\[(-?\\d+\\.\\d+)\\]x\\[(-?\\d+\\.\\d+)\\]");

    private HeightTiles() {
    }

    /** Height in metres of the made-up terrain: fells and valleys between 0 and about 800 m. */
    static double terrain(double lat, double lon) {
        double a = Math.sin(2 * Math.PI * lat / 0.6) * Math.cos(2 * Math.PI * lon / 0.9);
        double b = Math.sin(2 * Math.PI * (lat + lon) / 0.25);
        return Math.max(0, 380 + 300 * a + 120 * b);
    }

    static Resp tile(String name) {
        Matcher m = NAME.matcher(name);
        if (!m.matches()) return OutsideServers.notFound("height tile " + name);
        double lat0 = Double.parseDouble(m.group(1)), lon0 = Double.parseDouble(m.group(2));
        if (lat0 < -90 || lat0 >= 90 || lon0 < -180 || lon0 >= 180) return OutsideServers.notFound("height tile " + name);
        double step = SPAN / (SIZE - 1);
        int[] rgb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int v = (int) Math.round(10000 + 4 * terrain(lat0 + x * step, lon0 + y * step));
                rgb[y * SIZE + x] = ((v >> 11) & 0x1f) << 19 | ((v >> 5) & 0x3f) << 10 | (v & 0x1f) << 3;
            }
        }
        String info = String.format(Locale.ROOT, "{\"start_x\": %.6f, \"start_y\": %.6f, \"end_x\": %.6f, \"end_y\": %.6f, "
                + "\"step_x\": %.6f, \"step_y\": %.6f, \"country\": 0, \"uses_gps_coordinates\": true}",
                lat0, lon0, lat0 + SPAN, lon0 + SPAN, step, step);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry(name + ".info"));
                zip.write(info.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(name + ".img"));
                zip.write(Png.rgb(SIZE, SIZE, rgb));
                zip.closeEntry();
            }
            return OutsideServers.binary("application/zip", out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
