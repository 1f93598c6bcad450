// Stand-in for the app's backend server. It listens on loopback only: POST /api/<endpoint> with the
// form values p0, p1, ... answers JSON (see Api); any other GET path is one of the web pages
// (see Pages). The starting state comes from stubs/server/data.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BackendServer {
    public static final String DATA_FILE = "stubs/server/data.json";

    private final HttpServer http;
    private final Api api;
    private final Pages pages;
    private final Map<String, String> replies = new HashMap<>(); // endpoint -> the reply a test set

    private BackendServer(int port, String dataFile) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api = new Api(dataFile, "http://127.0.0.1:" + http.getAddress().getPort());
        pages = new Pages(api);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state from stubs/server/data.json; port 0 picks a free port. */
    public static BackendServer start(int port) throws Exception {
        return start(port, DATA_FILE);
    }

    public static BackendServer start(int port, String dataFile) throws Exception {
        return new BackendServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("[backend] listening on http://127.0.0.1:" + s.port() + " (API at /api/<endpoint>, data "
                + (args.length > 1 ? args[1] : DATA_FILE) + ")");
    }

    // ---- test-facing helpers

    public synchronized void setMaintenance(boolean on) throws Exception {
        api.cfg.getJSONObject("version").put("IsMaintain", String.valueOf(on));
    }

    public synchronized void setLatestVersion(String version, boolean upgrade) throws Exception {
        api.cfg.getJSONObject("version").put("LatestVersion", version).put("Upgrade", String.valueOf(upgrade));
    }

    /** The last SMS verification code the server made ("" if none). */
    public synchronized String lastSmsCode() {
        return api.lastCode;
    }

    /** Lets every session run out, as if its account had been idle longer than session_minutes. */
    public synchronized void expireSessions() {
        api.seen.replaceAll((token, lastSeen) -> 0L);
    }

    /** Marks a pending deposit (TransactionId, e.g. "D1004") paid; false if there is none such. */
    public synchronized boolean payDeposit(String transactionId) throws Exception {
        return api.payDeposit(transactionId);
    }

    /** Ends a room now with the given winning option and pays its bets out. */
    public synchronized void settleRoom(String roomId, String answer) throws Exception {
        api.settleRoom(roomId, answer);
    }

    /** From now on answers the endpoint with this JSON text instead of its own reply. */
    public synchronized void reply(String endpoint, String json) {
        replies.put(endpoint, json);
    }

    // ---- HTTP

    static Map<String, String> form(String text) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private void handle(HttpExchange x) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String query = x.getRequestURI().getRawQuery();
            Map<String, String> q = form((query == null ? "" : query) + "&" + body.toString("UTF-8"));
            String path = x.getRequestURI().getPath();
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    String[] p = new String[Math.max(40, q.size())];
                    Arrays.fill(p, "");
                    for (int i = 0; i < p.length; i++) if (q.containsKey("p" + i)) p[i] = q.get("p" + i);
                    api.ip = x.getRemoteAddress().getAddress().getHostAddress();
                    String reply = replies.containsKey(path.substring(5)) ? replies.get(path.substring(5)) : api.call(path.substring(5), p);
                    if (reply == null) {
                        code = 404;
                        reply = Api.fail("404", "Unknown endpoint " + path.substring(5));
                    }
                    out = reply.getBytes(StandardCharsets.UTF_8);
                } else {
                    Object[] page = pages.serve(path, q);
                    if (page == null) {
                        code = 404;
                        page = new Object[]{"text/html; charset=utf-8", Pages.page("Not found", "").getBytes(StandardCharsets.UTF_8)};
                    }
                    type = (String) page[0];
                    out = (byte[]) page[1];
                }
            }
            send(x, code, type, out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(x, 500, "application/json; charset=utf-8", new JSONObject().put("status", "false").put("err_code", "500")
                        .put("err_msg", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                x.close();
            }
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] out) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }
}
