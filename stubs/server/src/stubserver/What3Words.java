/*
 * Stand-in part: the what3words API (https://api.what3words.com/v3/convert-to-3wa,
 * convert-to-coordinates and autosuggest, called by network/api/What3WordsService). It can't be
 * the real service: data/what3words.json gives an area, a cell size in degrees and a word list, and
 * each cell of the area maps to three words of the list and back (the cell number is spread over
 * the word triples by a fixed affine permutation, so neighbouring cells get unrelated words). Any
 * key is accepted; answers and errors take the v3 JSON form.
 */
package stubserver;

import stubserver.Server.Req;
import stubserver.Server.Resp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Api.cast;
import static stubserver.Api.list;
import static stubserver.Api.num;
import static stubserver.Json.obj;
import static stubserver.State.str;

/**
 * Imitates the what3words convert-to-3wa, convert-to-coordinates and autosuggest endpoints. Each
 * request rebuilds the grid from the what3words data. A cell number maps to a word triple by
 * multiplying it modulo the count of triples, and the inverse multiplier maps it back. Words
 * therefore name only cells of one configured area.
 */
final class What3Words {
    private final List<String> words = new ArrayList<>();
    private final double south, west, cell;
    private final long rows, cols, size, mult, inverse;
    private final String country;
    private final List<Map<String, Object>> places = new ArrayList<>();

    private What3Words(State st) {
        synchronized (st) {
            Map<String, Object> d = cast(st.data.get("what3words"));
            for (Object w : list(d.get("words"))) words.add(str(w).toLowerCase(Locale.ROOT));
            Map<String, Object> a = cast(d.get("area"));
            cell = num(d.get("cellDegrees"));
            south = num(a.get("south"));
            west = num(a.get("west"));
            rows = Math.round((num(a.get("north")) - south) / cell);
            cols = Math.round((num(a.get("east")) - west) / cell);
            country = str(d.get("country"));
            for (Map<String, Object> p : st.list("labels")) if (num(p.get("type")) == 2) places.add(p);
        }
        long n = words.size();
        size = n * n * n;
        if (rows * cols > size) throw new IllegalStateException("what3words.json: " + rows * cols + " cells but only " + size + " word triples");
        long m = 2654435761L % size;
        while (BigInteger.valueOf(m).gcd(BigInteger.valueOf(size)).intValue() != 1) m++;
        mult = m;
        inverse = BigInteger.valueOf(m).modInverse(BigInteger.valueOf(size)).longValue();
    }

    static Resp handle(Req r, String what, State st) {
        // Only an empty or absent key is refused and any other key passes, whereas the real
        // service checks the key against an account.
        if (r.p("key", "").isEmpty()) return error(401, "MissingKey", "Authentication failed; missing API key");
        What3Words w = new What3Words(st);
        switch (what) {
            case "convert-to-3wa": {
                String[] c = r.p("coordinates", "").split(",");
                double lat, lng;
                try {
                    lat = Double.parseDouble(c[0].trim());
                    lng = Double.parseDouble(c[1].trim());
                } catch (RuntimeException e) {
                    return error(400, "BadCoordinates", "coordinates must be two comma separated lat,lng coordinates");
                }
                long k = w.cellAt(lat, lng);
                // Positions outside the configured area are refused, unlike the real service,
                // which names a square anywhere on the globe.
                if (k < 0) return error(400, "BadCoordinates", "Coordinates outside the area of this stand-in");
                return Resp.json(w.square(k, r.p("language", "en")));
            }
            case "convert-to-coordinates": {
                long k = w.cellOf(r.p("words", ""));
                if (k < 0) return error(400, "BadWords", "Invalid or non-existent 3 word address");
                // The language is always reported as en here, whatever the words are, where the
                // real service reports the language the words belong to.
                return Resp.json(w.square(k, "en"));
            }
            case "autosuggest":
                return Resp.json(obj("suggestions", w.suggest(r)));
            default:
                return error(404, "NotFound", "No endpoint " + what);
        }
    }

    private static Resp error(int status, String code, String message) {
        return Resp.json(status, obj("error", obj("code", code, "message", message)));
    }

    /** The cell number at a position, -1 outside the area. */
    long cellAt(double lat, double lng) {
        long row = (long) Math.floor((lat - south) / cell), col = (long) Math.floor((lng - west) / cell);
        return row < 0 || col < 0 || row >= rows || col >= cols ? -1 : row * cols + col;
    }

    String wordsOf(long k) {
        long t = mulMod(k, mult), n = words.size();
        return words.get((int) (t / (n * n))) + "." + words.get((int) (t / n % n)) + "." + words.get((int) (t % n));
    }

    /** The cell three words name, -1 for words not in the list or naming no cell of the area. */
    long cellOf(String address) {
        String[] p = address.trim().replaceFirst("^/+", "").toLowerCase(Locale.ROOT).split("\\.");
        if (p.length != 3) return -1;
        long t = 0, n = words.size();
        for (String s : p) {
            int i = words.indexOf(s);
            if (i < 0) return -1;
            t = t * n + i;
        }
        long k = mulMod(t, inverse);
        return k < rows * cols ? k : -1;
    }

    private long mulMod(long a, long b) {
        return BigInteger.valueOf(a).multiply(BigInteger.valueOf(b)).mod(BigInteger.valueOf(size)).longValue();
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    private Map<String, Object> square(long k, String language) {
        double lat0 = round6(south + (k / cols) * cell), lng0 = round6(west + (k % cols) * cell), half = cell / 2;
        String w = wordsOf(k);
        return obj("country", country, "square", obj("southwest", obj("lng", lng0, "lat", lat0), "northeast", obj("lng", round6(lng0 + cell), "lat", round6(lat0 + cell))),
                "nearestPlace", nearest(lat0 + half, lng0 + half), "coordinates", obj("lng", round6(lng0 + half), "lat", round6(lat0 + half)),
                "words", w, "language", language, "map", "https://w3w.co/" + w);
    }

    private String nearest(double lat, double lng) {
        String best = "";
        double d = Double.MAX_VALUE;
        for (Map<String, Object> p : places) {
            double x = Api.km(lat, lng, num(p.get("lat")), num(p.get("lon")));
            if (x < d) {
                d = x;
                best = str(p.get("name"));
            }
        }
        return best;
    }

    /**
     * Addresses whose words match the input: a complete word as typed (or, for a typo, the words one
     * letter away), the last word also by its start; ranked by the typed address first, then by
     * distance to the focus when given.
     */
    private List<Object> suggest(Req r) {
        String[] parts = r.p("input", "").trim().toLowerCase(Locale.ROOT).replaceFirst("^/+", "").split("\\.", -1);
        List<Object> out = new ArrayList<>();
        if (parts.length != 3) return out;
        List<List<String>> cands = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            List<String> c = new ArrayList<>();
            if (words.contains(parts[i])) c.add(parts[i]);
            for (String w : words) if (c.size() < 8 && !c.contains(w) && (i == 2 && !parts[i].isEmpty() && w.startsWith(parts[i]) || oneApart(w, parts[i]))) c.add(w);
            if (c.isEmpty()) return out;
            cands.add(c);
        }
        String[] f = r.p("focus", "").split(",");
        double flat = Double.NaN, flng = Double.NaN;
        if (f.length == 2) {
            try {
                flat = Double.parseDouble(f[0].trim());
                flng = Double.parseDouble(f[1].trim());
            } catch (NumberFormatException ignored) { }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (String a : cands.get(0)) for (String b : cands.get(1)) for (String c : cands.get(2)) {
            long k = cellOf(a + "." + b + "." + c);
            if (k < 0) continue;
            Map<String, Object> sq = square(k, r.p("language", "en"));
            Map<String, Object> s = obj("country", country, "nearestPlace", sq.get("nearestPlace"), "words", sq.get("words"),
                    "language", sq.get("language"));
            if (!Double.isNaN(flat)) {
                Map<String, Object> co = cast(sq.get("coordinates"));
                s.put("distanceToFocusKm", Math.round(Api.km(flat, flng, num(co.get("lat")), num(co.get("lng")))));
            }
            found.add(s);
        }
        String typed = String.join(".", parts);
        found.sort((x, y) -> {
            int ex = typed.equals(x.get("words")) ? 0 : 1, ey = typed.equals(y.get("words")) ? 0 : 1;
            if (ex != ey) return ex - ey;
            return Double.compare(num(x.get("distanceToFocusKm")), num(y.get("distanceToFocusKm")));
        });
        int n = (int) Math.max(1, Math.min(r.l("n-results", 3), 100));
        for (int i = 0; i < Math.min(n, found.size()); i++) {
            found.get(i).put("rank", i + 1);
            out.add(found.get(i));
        }
        return out;
    }

    private static boolean oneApart(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1 || a.equals(b)) return false;
        int i = 0, j = 0, diff = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++diff > 1) return false;
            if (a.length() > b.length()) i++;
            else if (b.length() > a.length()) j++;
            else { i++; j++; }
        }
        return diff + (a.length() - i) + (b.length() - j) <= 1;
    }
}
