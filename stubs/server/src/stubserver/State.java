/*
 * Stand-in part: the state of the local server standing in for the app's servers. Each
 * stubs/server/data/<name>.json file becomes one entry (usually a list of objects with an "id");
 * the app's writes change the copy in memory, never the files. Tokens and sessions issued by the
 * server are kept here too.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class State {
    public final File dir;
    public final Map<String, Object> data = new LinkedHashMap<>();
    /** access token -> {userId (null for a client-only token), expires (ms)} */
    public final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
    /** refresh token -> userId ("" for none) */
    public final Map<String, String> refreshTokens = new LinkedHashMap<>();
    /** old-service session id -> userId ("" for a device session without a user) */
    public final Map<String, String> sessions = new LinkedHashMap<>();

    private State(File dir) {
        this.dir = dir;
    }

    public static File defaultDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        for (String c : new String[] {"stubs/server/data", "../stubs/server/data", "data"}) {
            File f = new File(c);
            if (new File(f, "users.json").isFile()) return f;
        }
        return new File("stubs/server/data");
    }

    public static State load(File dir) throws IOException {
        State s = new State(dir);
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IOException("no data folder " + dir.getAbsolutePath());
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - 5);
            s.data.put(name, Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(String name) {
        Object v = data.get(name);
        if (v == null) {
            v = new ArrayList<Map<String, Object>>();
            data.put(name, v);
        }
        return (List<Map<String, Object>>) v;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> settings() {
        Object v = data.get("settings");
        if (v == null) {
            v = new LinkedHashMap<String, Object>();
            data.put("settings", v);
        }
        return (Map<String, Object>) v;
    }

    public Map<String, Object> find(String name, Object id) {
        if (id == null) return null;
        for (Map<String, Object> m : list(name)) {
            if (String.valueOf(m.get("id")).equals(String.valueOf(id))) return m;
        }
        return null;
    }

    public long nextId(String name) {
        long max = 0;
        for (Map<String, Object> m : list(name)) {
            try { max = Math.max(max, Long.parseLong(String.valueOf(m.get("id")))); } catch (NumberFormatException ignored) { }
        }
        return max + 1;
    }

    public Map<String, Object> userByName(String username) {
        if (username == null) return null;
        for (Map<String, Object> u : list("users")) {
            if (username.equalsIgnoreCase(str(u.get("username"))) || username.equalsIgnoreCase(str(u.get("email")))) return u;
        }
        return null;
    }

    /**
     * The app sends the password either as typed or as its lowercase SHA-1 hex (UserIdentity).
     * Accounts made or changed through the old service hold only that hash ("passwordSha1").
     */
    public static boolean passwordMatches(Map<String, Object> user, String given) {
        if (user == null || given == null) return false;
        String hash = str(user.get("passwordSha1"));
        if (!hash.isEmpty()) return hash.equalsIgnoreCase(given) || hash.equalsIgnoreCase(sha1(given));
        String pw = str(user.get("password"));
        return pw.equals(given) || sha1(pw).equalsIgnoreCase(given);
    }

    public String issueToken(Object userId, long lifetimeSeconds) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, Json.obj("userId", userId, "expires", System.currentTimeMillis() + lifetimeSeconds * 1000));
        return t;
    }

    /** The user a bearer header belongs to; null when absent, unknown, expired or client-only. */
    public Map<String, Object> userForAuth(String header) {
        Map<String, Object> t = tokenFor(header);
        return t == null ? null : find("users", t.get("userId"));
    }

    public Map<String, Object> tokenFor(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        Map<String, Object> t = tokens.get(header.substring(7).trim());
        if (t == null || ((Number) t.get("expires")).longValue() < System.currentTimeMillis()) return null;
        return t;
    }

    public static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
