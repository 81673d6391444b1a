/*
 * Stand-in part: the label tile server (https://tiles.example/live/<id>.VRDT, read by
 * network/api/LabelTileService and labels/LabelTile). A tile "labelTile<lat>x<lon>" covers one
 * degree square from that south-west corner; it is an SQLite file holding the Markers and
 * Translations tables the code queries, with the places of data/labels.json inside the square
 * (type 1 peak, 2 place, 3 water; Numfield its size, Numfield2 a place's category).
 */
package stubserver;

import stubserver.Server.Resp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Api.cast;
import static stubserver.Api.num;
import static stubserver.State.str;

final class LabelTiles {
    private static final Pattern NAME = Pattern.compile("labelTile(-?\\d+\\.\\d+)x(-?\\d+\\.\\d+)");

    private LabelTiles() {
    }

    static Resp tile(String name, State st) {
        Matcher m = NAME.matcher(name);
        if (!m.matches()) return OutsideServers.notFound("label tile " + name);
        double lat0 = Double.parseDouble(m.group(1)), lon0 = Double.parseDouble(m.group(2));
        List<Object[]> markers = new ArrayList<>(), translations = new ArrayList<>();
        long source = 0;
        List<Map<String, Object>> places;
        synchronized (st) {
            places = new ArrayList<>(st.list("labels"));
        }
        for (Map<String, Object> p : places) {
            double lat = num(p.get("lat")), lon = num(p.get("lon"));
            if (lat < lat0 || lat >= lat0 + 1 || lon < lon0 || lon >= lon0 + 1) continue;
            source++;
            markers.add(new Object[] {str(p.get("name")), lat, lon, str(p.get("uuid")), (long) num(p.get("type")),
                    p.get("size") == null ? null : num(p.get("size")), num(p.get("category")), null, source});
            Map<String, Object> tr = cast(p.get("translations"));
            if (tr != null) {
                for (Map.Entry<String, Object> e : tr.entrySet()) translations.add(new Object[] {source, e.getKey(), "Name", str(e.getValue())});
            }
        }
        byte[] db = SqliteFile.write(List.of(
                new SqliteFile.Table("Markers", "CREATE TABLE Markers (Cname TEXT, Latitude REAL, Longitude REAL, Uuid TEXT, Type INTEGER, "
                        + "Numfield REAL, Numfield2 REAL, Numfield3 REAL, SourceId INTEGER)", markers),
                new SqliteFile.Table("Translations", "CREATE TABLE Translations (SourceId INTEGER, LanguageCode TEXT, KKey TEXT, VValue TEXT)",
                        translations)));
        return OutsideServers.binary("application/octet-stream", db);
    }
}
