/*
 * Stand-in for the app's two servers (the JSON API at VRConfigure.getApiEndpoint() and the older
 * XML/PHP service at VRConfigure.getWebServiceBaseUrl()) and for the outside servers the code names
 * by fixed address (height and label tiles, the GPS altitude file, what3words: see OutsideServers),
 * for local runs and tests. Plain JDK (com.sun.net.httpserver), loopback only. State comes from
 * stubs/server/data/*.json and is changed by the app's writes (in memory). Paths ending in ".php" go
 * to the XML service (any prefix, so base URLs http://127.0.0.1:8765/ and http://127.0.0.1:8765/ws/
 * both work), "/tiles/..." and "/img/..." serve generated PNGs, "/unsafe/..." stands in for the
 * image-resizing server, "/hm/", "/live/", "/GPSAltitude.DAT" and "/v3/" for the outside servers,
 * everything else is the JSON API.
 *
 * Each port answers plain http and TLS alike: the first byte of a connection (0x16 starts a TLS
 * handshake) picks an inner http or https server on a loopback port, and the connection's bytes are
 * relayed to it. The certificate is stubs/server/tls/server.p12 (127.0.0.1, localhost and the
 * outside servers' host names). Beside the given port the server opens 443 and 80 for those host
 * names when it may (as root; a port it can't open is reported and skipped).
 *
 * Command line: java -cp <classes> stubserver.Server [port [dataDir]]   (port 8765 by default)
 * In-process (tests): Server.start(port) ... Server.stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    public static final int DEFAULT_PORT = 8765;
    /** The ports of the outside servers' schemes (https, http), opened beside the given one. */
    private static final int[] SCHEME_PORTS = {443, 80};
    private static final String TLS_PASSWORD = "changeit";

    private static HttpServer sPlain;
    private static HttpsServer sTls;
    private static ExecutorService sPool;
    private static final List<ServerSocket> sFronts = new ArrayList<>();
    private static final Set<Socket> sOpen = Collections.synchronizedSet(new HashSet<>());
    private static int sPort;
    private static State sState;

    private Server() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : null;
        start(port, data);
        System.out.println("stub server on http and https://127.0.0.1:" + sPort + "/ (data " + sState.dir + ")");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the data in stubs/server/data. */
    public static synchronized int start(int port) throws IOException {
        return start(port, null);
    }

    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        sState = State.load(dataDir != null ? dataDir : State.defaultDir());
        // A thread per call as needed, so one slow call (a TLS handshake, a large tile) holds up no other.
        sPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        sPlain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sTls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sTls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(sState.dir)));
        for (HttpServer s : new HttpServer[] {sPlain, sTls}) {
            s.createContext("/", Server::handle);
            s.setExecutor(sPool);
            s.start();
        }
        sPort = listen(port);
        for (int extra : SCHEME_PORTS) {
            if (extra == sPort) continue;
            try {
                listen(extra);
            } catch (IOException e) {
                System.err.println("stub server: port " + extra + " not opened (" + e.getMessage() + "); the outside servers' stand-ins answer on " + sPort + " only");
            }
        }
        return sPort;
    }

    public static synchronized void stop() {
        for (ServerSocket s : sFronts) {
            try { s.close(); } catch (IOException ignored) { }
        }
        sFronts.clear();
        synchronized (sOpen) {
            for (Socket s : sOpen) {
                try { s.close(); } catch (IOException ignored) { }
            }
            sOpen.clear();
        }
        for (HttpServer s : new HttpServer[] {sPlain, sTls}) if (s != null) s.stop(0);
        sPlain = null;
        sTls = null;
        if (sPool != null) sPool.shutdownNow();
        sPool = null;
    }

    /** The state of the running server, for tests that set it up or look at it. */
    public static State state() {
        return sState;
    }

    /** The key and certificate of tls/server.p12 beside the data folder (or -Dstubserver.tls=file). */
    private static SSLContext tlsContext(File dataDir) throws IOException {
        String prop = System.getProperty("stubserver.tls");
        File f = prop != null ? new File(prop) : new File(dataDir.getAbsoluteFile().getParentFile(), "tls/server.p12");
        try (InputStream in = new FileInputStream(f)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, TLS_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, TLS_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("can't use " + f + ": " + e, e);
        }
    }

    /** Opens 127.0.0.1:port; each connection is relayed to the inner https or http server. */
    private static int listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        sFronts.add(ss);
        ExecutorService pool = sPool;
        Thread accept = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    pool.execute(() -> relay(c, pool));
                } catch (Exception e) {
                    if (!ss.isClosed()) e.printStackTrace();
                }
            }
        }, "stubserver-accept-" + ss.getLocalPort());
        accept.setDaemon(true);
        accept.start();
        return ss.getLocalPort();
    }

    private static void relay(Socket c, ExecutorService pool) {
        Socket back = new Socket();
        sOpen.add(c);
        sOpen.add(back);
        try {
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0) throw new IOException("closed");
            HttpServer inner = first == 0x16 ? sTls : sPlain;
            back.connect(new InetSocketAddress("127.0.0.1", inner.getAddress().getPort()));
            c.setTcpNoDelay(true);
            back.setTcpNoDelay(true);
            OutputStream out = back.getOutputStream();
            out.write(first);
            out.flush();
            pool.execute(() -> pipe(back, c));
            pipe(c, back);
        } catch (Exception e) {
            close(c, back);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            close(from, to);
        }
    }

    private static void close(Socket a, Socket b) {
        for (Socket s : new Socket[] {a, b}) {
            try { s.close(); } catch (IOException ignored) { }
            sOpen.remove(s);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = Req.read(ex);
            State st = sState;
            String first = req.segs.isEmpty() ? "" : req.segs.get(0);
            if (req.badBody) {
                resp = Resp.json(400, Json.obj("title", "Bad Request", "status", 400, "detail", "Body is not valid JSON"));
            } else if ((resp = OutsideServers.handle(req, first, st)) != null) {
                // answered by an outside server's stand-in (no state is changed there)
            } else synchronized (st) {
                String last = req.segs.isEmpty() ? "" : req.segs.get(req.segs.size() - 1);
                if (last.endsWith(".php")) {
                    resp = OldService.handle(req, last, st);
                } else if (first.equals("tiles") || first.equals("img")) {
                    resp = Resp.png(Png.tile(req.path));
                } else if (first.equals("unsafe")) {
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
        public String scheme;
        public boolean badBody;

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            for (String s : r.path.split("/")) if (!s.isEmpty()) r.segs.add(dec(s));
            r.scheme = ex instanceof HttpsExchange ? "https" : "http";
            r.host = ex.getRequestHeaders().getFirst("Host");
            if (r.host == null) r.host = "127.0.0.1:" + sPort;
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

        /** scheme://host:port of this request, for URLs that point back at this server. */
        public String base() {
            return scheme + "://" + host;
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
