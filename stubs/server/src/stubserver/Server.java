/*
 * Stand-in for the app's two servers (the JSON API at VRConfigure.getApiEndpoint() and the older
 * XML/PHP service at VRConfigure.getWebServiceBaseUrl()), for local runs and tests. Plain JDK
 * (com.sun.net.httpserver), loopback only. State comes from stubs/server/data/*.json and is changed
 * by the app's writes (in memory). Paths ending in ".php" go to the XML service (any prefix, so
 * base URLs http://127.0.0.1:8765/ and http://127.0.0.1:8765/ws/ both work), "/tiles/..." and
 * "/img/..." serve generated PNGs, "/unsafe/..." stands in for the image-resizing server,
 * everything else is the JSON API.
 *
 * Command line: java -cp <classes> stubserver.Server [port [dataDir]]   (port 8765 by default)
 * In-process (tests): Server.start(port) ... Server.stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Server {
    public static final int DEFAULT_PORT = 8765;

    private static HttpServer sServer;
    private static State sState;

    private Server() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : null;
        start(port, data);
        System.out.println("stub server on http://127.0.0.1:" + sServer.getAddress().getPort() + "/ (data " + sState.dir + ")");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the data in stubs/server/data. */
    public static synchronized int start(int port) throws IOException {
        return start(port, null);
    }

    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        sState = State.load(dataDir != null ? dataDir : State.defaultDir());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        sServer = server;
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The state of the running server, for tests that set it up or look at it. */
    public static State state() {
        return sState;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = Req.read(ex);
            State st = sState;
            if (req.badBody) {
                resp = Resp.json(400, Json.obj("title", "Bad Request", "status", 400, "detail", "Body is not valid JSON"));
            } else synchronized (st) {
                String last = req.segs.isEmpty() ? "" : req.segs.get(req.segs.size() - 1);
                if (last.endsWith(".php")) {
                    resp = OldService.handle(req, last, st);
                } else if (!req.segs.isEmpty() && (req.segs.get(0).equals("tiles") || req.segs.get(0).equals("img"))) {
                    resp = Resp.png(Png.tile(req.path));
                } else if (!req.segs.isEmpty() && req.segs.get(0).equals("unsafe")) {
                    // The image server (thumborServerUrl): /unsafe/<options>/<image URL>, answered
                    // with the image that URL names when it is one of this server's.
                    int at = Math.max(req.path.lastIndexOf("/img/"), req.path.lastIndexOf("/tiles/"));
                    resp = Resp.png(Png.tile(at < 0 ? req.path : req.path.substring(at)));
                } else {
                    resp = Api.handle(req, st);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.json(500, Json.obj("title", "Internal error", "status", 500, "detail", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", resp.type);
        byte[] body = resp.body == null ? new byte[0] : resp.body;
        if ("HEAD".equals(ex.getRequestMethod()) || resp.status == 204) {
            ex.sendResponseHeaders(resp.status, -1);
        } else {
            ex.sendResponseHeaders(resp.status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** One request: path segments, query/form/multipart parameters, JSON body, cookies, headers. */
    public static final class Req {
        public String method;
        public String path;
        public List<String> segs = new ArrayList<>();
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, List<String>> multi = new LinkedHashMap<>();
        public Object json;
        public String body = "";
        public Map<String, String> cookies = new LinkedHashMap<>();
        public String auth;
        public String host;
        public boolean badBody;

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            for (String s : r.path.split("/")) if (!s.isEmpty()) r.segs.add(dec(s));
            r.host = ex.getRequestHeaders().getFirst("Host");
            if (r.host == null) r.host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            r.addForm(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (raw.length > 0) {
                if (ct != null && ct.startsWith("multipart/")) {
                    r.addMultipart(raw, ct);
                } else {
                    r.body = new String(raw, StandardCharsets.UTF_8);
                    if (ct != null && ct.contains("x-www-form-urlencoded")) {
                        r.addForm(r.body);
                    } else if (r.body.trim().startsWith("{") || r.body.trim().startsWith("[")) {
                        try {
                            r.json = Json.parse(r.body);
                        } catch (RuntimeException e) {
                            r.badBody = true;
                        }
                    }
                }
            }
            return r;
        }

        void put(String k, String v) {
            params.putIfAbsent(k, v);
            multi.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        void addForm(String q) {
            if (q == null || q.isEmpty()) return;
            for (String p : q.split("&")) {
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                put(dec(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : dec(p.substring(eq + 1)));
            }
        }

        void addMultipart(byte[] raw, String ct) {
            int bi = ct.indexOf("boundary=");
            if (bi < 0) return;
            String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int he = part.indexOf("\r\n\r\n");
                if (he < 0) continue;
                String head = part.substring(0, he);
                String val = part.substring(he + 4);
                if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) continue;
                String name = m.group(1);
                if (head.contains("filename=")) {
                    put(name, "file:" + val.length());
                    continue;
                }
                String v = new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                // Retrofit's Gson converter writes String parts as JSON strings ("\"abc\"").
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    try { v = (String) Json.parse(v); } catch (RuntimeException ignored) { }
                }
                put(name, v);
            }
        }

        public String p(String k) {
            return params.get(k);
        }

        public String p(String k, String def) {
            String v = params.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        public double d(String k, double def) {
            try { return Double.parseDouble(params.get(k)); } catch (Exception e) { return def; }
        }

        public long l(String k, long def) {
            try { return Long.parseLong(params.get(k).trim()); } catch (Exception e) { return def; }
        }

        /** http://host:port of this request, for URLs that point back at this server. */
        public String base() {
            return "http://" + host;
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }

    public static final class Resp {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] body;
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Resp json(int status, Object v) {
            Resp r = new Resp();
            r.status = status;
            r.body = Json.write(v).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Resp json(Object v) {
            return json(200, v);
        }

        public static Resp xml(String x) {
            Resp r = new Resp();
            r.type = "text/xml; charset=utf-8";
            r.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Resp png(byte[] data) {
            Resp r = new Resp();
            r.type = "image/png";
            r.body = data;
            return r;
        }

        public static Resp html(int status, String body) {
            Resp r = new Resp();
            r.status = status;
            r.type = "text/html; charset=utf-8";
            r.body = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Resp empty(int status) {
            Resp r = new Resp();
            r.status = status;
            return r;
        }
    }
}
