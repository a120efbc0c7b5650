// Stand-in for the ride-hailing backend, the Google web APIs the app calls and the SDK's
// backend: a small HTTP server on the JDK's com.sun.net.httpserver, with
// its state in memory (Store, seeded from data.json). Each area's routes live in their own class
// (AccountRoutes, HomeRoutes, ...), registered in the constructor below.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One endpoint: gets the parsed request, answers with the JSON object to send. */
    public interface Route {
        JsonObject handle(Call call) throws Exception;
    }

    /** A parsed request: query and form fields together, multipart files, the body as text, and the token's user (or null). */
    public static class Call {
        public final Map<String, String> form = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public String body;
        public String token;
        public JsonObject user;

        public String get(String name) {
            String value = form.get(name);
            return value == null ? "" : value.trim();
        }

        public double number(String name) {
            return Double.parseDouble(get(name));
        }
    }

    public final Store store;
    /** Pushes for the rider (JSON texts), queued by the routes; the host takes and delivers them. */
    public final Queue<String> pushes = new ConcurrentLinkedQueue<>();
    /** URL path -> the number of replies sent, so the host can tell when a request was answered. */
    public final Map<String, Integer> served = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public StubServer(Store store) {
        this.store = store;
        AccountRoutes.register(this);
        HomeRoutes.register(this);
        WalletRoutes.register(this);
        DrawerRoutes.register(this);
        PlaceRoutes.register(this);
        BookingRoutes.register(this);
        DriverRoutes.register(this);
        SignUpRoutes.register(this);
        ProfileRoutes.register(this);
        OutstationRoutes.register(this);
        HistoryRoutes.register(this);
        TrackingRoutes.register(this);
        ReceiptRoutes.register(this);
        SdkRoutes.register(this);
    }

    /** Starts a server with fresh seed data on 127.0.0.1 and the given port (0 = a free one). */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer(Store.load());
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in at " + server.url() + " (run the app with -Dridehub.server=" + server.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a route under the URL path the app uses, e.g. "/public/api/user/login". */
    public void on(String path, Route route) {
        routes.put(path, route);
    }

    public static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", "1");
        reply.addProperty("message", message);
        return reply;
    }

    public static JsonObject ok(String message, JsonElement data) {
        JsonObject reply = ok(message);
        reply.add("data", data);
        return reply;
    }

    public static JsonObject fail(String message) {
        JsonObject reply = ok(message);
        reply.addProperty("result", "0");
        return reply;
    }

    /** What routes that need a logged-in user answer when the call's token names none. */
    public static final String NOT_LOGGED_IN = "Your session has ended, please log in again";

    private void serve(HttpExchange exchange) {
        if (exchange.getRequestMethod().equals("GET") && picture(exchange)) {
            return;
        }
        int status = 200;
        JsonObject reply;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                status = 404;
                reply = fail("No such endpoint: " + exchange.getRequestURI().getPath());
            } else {
                Call call = parse(exchange);
                synchronized (store) {
                    call.user = store.userByToken(call.token);
                    reply = route.handle(call);
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = fail("Server error: " + e);
        }
        try {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    /**
     * Answers GET /public/PATH with the picture the server hands out under PATH: a user's upload as
     * stored, or a placeholder kept beside data.json (vehicle/, driver/, payment/). False for none.
     */
    private boolean picture(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/public/")) {
            return false;
        }
        String name = path.substring("/public/".length());
        try (InputStream file = StubServer.class.getResourceAsStream(name)) {
            byte[] bytes;
            synchronized (store) {
                bytes = store.uploads.get(name);
            }
            if (bytes == null && file == null) {
                return false;
            }
            bytes = bytes != null ? bytes : file.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            served.merge(path, 1, Integer::sum);
        } catch (Exception e) {
            exchange.close();
        }
        return true;
    }

    private static Call parse(HttpExchange exchange) throws Exception {
        Call call = new Call();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            call.token = auth.substring(7).trim();
        }
        fields(exchange.getRequestURI().getRawQuery(), call.form);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // ISO-8859-1 keeps every byte as one char, so file parts come back unchanged.
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        call.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && boundary.find()) {
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split < 0 || !name.find() || name.start() > split) {
                    continue;
                }
                byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, split).contains("filename=")) {
                    call.files.put(name.group(1), value);
                } else {
                    call.form.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
        } else if (type == null || !type.startsWith("application/json")) {
            fields(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), call.form);
        }
        return call;
    }

    private static void fields(String encoded, Map<String, String> into) throws Exception {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
