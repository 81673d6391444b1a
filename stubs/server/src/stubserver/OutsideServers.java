/*
 * Stand-in part: routes the requests meant for the outside servers that the code names by a fixed
 * address (resolved to this machine through the hosts file stubs/server/hosts) to their stand-ins:
 * height tiles (height.maptiles.example/hm/...), label tiles (tiles.example/live/...), the GPS
 * altitude correction file (maps.altitude-data.example and maps.example /GPSAltitude.DAT) and
 * what3words (api.what3words.com/v3/...). The path alone picks the stand-in, so they answer on
 * 127.0.0.1 too. None of them changes the state.
 */
package stubserver;

import stubserver.Server.Req;
import stubserver.Server.Resp;

final class OutsideServers {
    private OutsideServers() {
    }

    /** The stand-in's answer, or null when the path is none of theirs. */
    static Resp handle(Req r, String first, State st) {
        String last = r.segs.isEmpty() ? "" : r.segs.get(r.segs.size() - 1);
        if (first.equals("hm") && r.segs.size() == 2 && last.endsWith(".vrzh")) {
            return HeightTiles.tile(last.substring(0, last.length() - 5));
        }
        if (first.equals("live") && r.segs.size() == 2 && last.endsWith(".VRDT")) {
            return LabelTiles.tile(last.substring(0, last.length() - 5), st);
        }
        if (r.segs.size() == 1 && first.equals("GPSAltitude.DAT")) {
            return AltitudeFile.file();
        }
        if (first.equals("v3") && r.segs.size() == 2) {
            return What3Words.handle(r, last, st);
        }
        return null;
    }

    static Resp binary(String type, byte[] body) {
        Resp r = new Resp();
        r.type = type;
        r.body = body;
        return r;
    }

    static Resp notFound(String what) {
        Resp r = new Resp();
        r.status = 404;
        r.type = "text/plain; charset=utf-8";
        r.body = ("No " + what + " here\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return r;
    }
}
