/*
 * Stand-in part: the map tiles and images of the local server standing in for the app's tile
 * servers. Each tile is a 256x256 PNG made here: one light colour picked from the tile's path, with
 * a darker one-pixel border so tile edges show.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Png {
    private Png() {
    }

    public static byte[] tile(String path) {
        int h = path.hashCode();
        int r = 160 + (h & 0x3f), g = 170 + ((h >> 6) & 0x3f), b = 150 + ((h >> 12) & 0x3f);
        return solid(256, r, g, b);
    }

    public static byte[] solid(int size, int r, int g, int b) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + size * 3];
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        boolean edge = x == 0 || y == 0 || x == size - 1 || y == size - 1;
                        row[1 + x * 3] = (byte) (edge ? r / 2 : r);
                        row[2 + x * 3] = (byte) (edge ? g / 2 : g);
                        row[3 + x * 3] = (byte) (edge ? b / 2 : b);
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(size);
            hd.writeInt(size);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
