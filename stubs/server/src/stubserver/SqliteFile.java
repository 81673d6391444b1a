/*
 * Stand-in part: writes a small SQLite 3 database file for the label tile stand-in (LabelTiles),
 * since the plain JDK that builds the server has no SQLite. The file format as the SQLite
 * documentation gives it: page 1 holds the 100-byte header and the sqlite_master table, then one
 * leaf page per table (its rows must fit one page). Values are text, integers, doubles or null.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class SqliteFile {
    static final int PAGE = 4096;

    static final class Table {
        final String name;
        final String sql;
        final List<Object[]> rows;

        Table(String name, String sql, List<Object[]> rows) {
            this.name = name;
            this.sql = sql;
            this.rows = rows;
        }
    }

    private SqliteFile() {
    }

    static byte[] write(List<Table> tables) {
        int pages = 1 + tables.size();
        ByteBuffer file = ByteBuffer.allocate(pages * PAGE);
        List<Object[]> master = new ArrayList<>();
        for (int t = 0; t < tables.size(); t++) {
            Table tb = tables.get(t);
            master.add(new Object[] {"table", tb.name, tb.name, (long) (t + 2), tb.sql});
            leaf(file, (t + 1) * PAGE, 0, tb.rows);
        }
        leaf(file, 0, 100, master);
        file.position(0);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        file.putShort((short) PAGE);                    // page size
        file.put((byte) 1).put((byte) 1);               // file format write / read version (rollback journal)
        file.put((byte) 0);                             // reserved bytes per page
        file.put((byte) 64).put((byte) 32).put((byte) 32); // payload fractions
        file.putInt(1);                                 // file change counter
        file.putInt(pages);                             // database size in pages
        file.putInt(0).putInt(0);                       // freelist trunk page, freelist page count
        file.putInt(1);                                 // schema cookie
        file.putInt(4);                                 // schema format
        file.putInt(0).putInt(0);                       // page cache size, largest root page (no auto-vacuum)
        file.putInt(1);                                 // text encoding: UTF-8
        file.putInt(0).putInt(0).putInt(0);             // user version, incremental vacuum, application id
        file.put(new byte[20]);                         // reserved
        file.putInt(1);                                 // version-valid-for (= change counter)
        file.putInt(3039000);                           // SQLite version number that wrote it
        return file.array();
    }

    /** A table b-tree leaf page at base; its header at base + hdr; rowids 1, 2, ... */
    private static void leaf(ByteBuffer file, int base, int hdr, List<Object[]> rows) {
        int content = PAGE;
        int[] ptr = new int[rows.size()];
        for (int k = 0; k < rows.size(); k++) {
            byte[] payload = record(rows.get(k));
            if (payload.length > PAGE - 35) throw new IllegalArgumentException("row too large for one page");
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            varint(cell, payload.length);
            varint(cell, k + 1);
            cell.write(payload, 0, payload.length);
            byte[] c = cell.toByteArray();
            content -= c.length;
            ptr[k] = content;
            file.position(base + content);
            file.put(c);
        }
        if (hdr + 8 + 2 * rows.size() > content) throw new IllegalArgumentException("too many rows for one page");
        file.position(base + hdr);
        file.put((byte) 13);                 // table leaf page
        file.putShort((short) 0);            // no freeblocks
        file.putShort((short) rows.size());  // cell count
        file.putShort((short) (content == PAGE ? 0 : content));
        file.put((byte) 0);                  // fragmented free bytes
        for (int p : ptr) file.putShort((short) p);
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                varint(types, 0);
            } else if (v instanceof String) {
                byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * b.length);
                body.write(b, 0, b.length);
            } else if (v instanceof Double) {
                varint(types, 7);
                body.write(ByteBuffer.allocate(8).putDouble((Double) v).array(), 0, 8);
            } else {
                long n = ((Number) v).longValue();
                if (n == 0 || n == 1) {
                    varint(types, 8 + n);
                } else {
                    int size = n == (byte) n ? 1 : n == (short) n ? 2 : n == (n << 40 >> 40) ? 3 : n == (int) n ? 4 : n == (n << 16 >> 16) ? 6 : 8;
                    varint(types, size == 6 ? 5 : size == 8 ? 6 : size);
                    for (int s = size - 1; s >= 0; s--) body.write((int) (n >> (8 * s)));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int headerSize = types.size() + 1;
        if (headerSize > 127) headerSize++;  // the size varint itself takes two bytes then
        varint(out, headerSize);
        out.write(types.toByteArray(), 0, types.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /** SQLite's big-endian varint: 7 bits a byte, high bit set on all but the last (values below 2^56). */
    private static void varint(ByteArrayOutputStream out, long v) {
        int n = 1;
        while (n < 8 && (v >>> (7 * n)) != 0) n++;
        for (int k = n - 1; k >= 0; k--) out.write((int) ((v >>> (7 * k)) & 0x7f) | (k > 0 ? 0x80 : 0));
    }
}
