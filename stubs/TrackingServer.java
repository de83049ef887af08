/*
 * Stand-in for the tracking server that the SDK (RequestClient, CrashHandler, CrashReporter) posts
 * to. It serves only what the SDK sends, on 127.0.0.1, with the JDK's own HTTP server: it stores
 * every request, gives each session a new id and token, answers checkpoints with the names that
 * device has passed, and lists the screens whose screenshots earlier sessions have uploaded. It
 * refuses (400) a body that is not what its Content-Encoding says and a crash report with no trace.
 * Run it alone with `java stubs/TrackingServer.java <port>` and start the app with
 * -Ddraveza.server=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class TrackingServer {

    /** One stored request: its method, path, url-encoded form fields and raw body size. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> form;
        public final int size;

        Request(String method, String path, Map<String, String> form, int size) {
            this.method = method;
            this.path = path;
            this.form = form;
            this.size = size;
        }
    }

    private static final Map<String, String> RECORD_PREFIXES = Map.of(
            "/app_survey_results.json", "app_survey_result",
            "/app_survey_exposures.json", "app_survey_exposure",
            "/app_tester_meta_data.json", "app_tester_meta_data",
            "/app_crashes.json", "app_crash");

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Set<String>> screensWithImage = new LinkedHashMap<>();
    private final Map<String, Set<String>> passedCheckpoints = new LinkedHashMap<>();
    private int lastId = 0;

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests stored so far under this path, oldest first. */
    public synchronized List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests)
            if (r.path.equals(path))
                found.add(r);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        int status = 201;
        try {
            // A body declared gzip is decoded, as a server that honours Content-Encoding does.
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            synchronized (this) {
                answer = answer(method, path, body);
            }
            if (answer == null)
                status = 404;
        } catch (IOException | IllegalArgumentException refused) {
            System.out.println("[stub] " + method + " " + path + " -> 400 " + refused);
            status = 400;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Stores the request and gives the JSON answer, or null for anything the SDK does not send. */
    private String answer(String method, String path, byte[] body) {
        boolean post = method.equals("POST");
        if (post && path.equals("/app_screen_activities.json")) {
            store(method, path, new LinkedHashMap<>(), body.length);
            return "{\"id\":" + lastId + ",\"size\":" + body.length + "}";
        }
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String apiKey = form.getOrDefault("app_session[api_key]", "");
        if (post && path.equals("/app_sessions.json")) {
            store(method, path, form, body.length);
            return "{\"id\":" + received(path).size() + ",\"access_token\":" + quote(UUID.randomUUID().toString())
                    + ",\"screenshot_exist_app_views\":" + array(screensWithImage.getOrDefault(apiKey, Set.of())) + "}";
        }
        if (method.equals("PUT") && path.equals("/app_sessions/1.json")) {
            store(method, path, form, body.length);
            String screens = form.get("online_session[app_view_activity]");
            if ("delete".equals(form.get("online_session[action]")) && screens != null) {
                Object parsed = new Json(screens).value();
                if (parsed instanceof Map)
                    for (Map.Entry<?, ?> screen : ((Map<?, ?>) parsed).entrySet())
                        if (screen.getValue() instanceof Map && ((Map<?, ?>) screen.getValue()).get("encodedImage") != null)
                            screensWithImage.computeIfAbsent(apiKey, k -> new LinkedHashSet<>()).add((String) screen.getKey());
            }
            return "{\"id\":" + lastId + ",\"action\":" + quote(form.get("online_session[action]")) + "}";
        }
        if (post && path.equals("/app_checkpoints.json")) {
            store(method, path, form, body.length);
            Set<String> passed = passedCheckpoints.computeIfAbsent(apiKey + "\n" + form.get("app_session[device_id]"), k -> new LinkedHashSet<>());
            passed.add(form.get("app_checkpoint[name]"));
            return "{\"id\":" + lastId + ",\"completed_checkpoint_names\":" + array(passed) + "}";
        }
        String prefix = post ? RECORD_PREFIXES.get(path) : null;
        if (prefix != null) {
            if (prefix.equals("app_crash") && form.getOrDefault("app_crash[stacktrace]", "").isBlank())
                throw new IllegalArgumentException("a crash report needs its stacktrace");
            store(method, path, form, body.length);
            StringBuilder record = new StringBuilder("{\"id\":").append(lastId);
            for (Map.Entry<String, String> field : form.entrySet())
                if (field.getKey().startsWith(prefix + "["))
                    record.append(',').append(quote(field.getKey().substring(prefix.length() + 1, field.getKey().length() - 1)))
                            .append(':').append(quote(field.getValue()));
            return record.append('}').toString();
        }
        System.out.println("[stub] " + method + " " + path + " -> 404");
        return null;
    }

    private void store(String method, String path, Map<String, String> form, int size) {
        requests.add(new Request(method, path, form, size));
        lastId++;
        StringBuilder line = new StringBuilder("[stub] #" + lastId + " " + method + " " + path + " (" + size + " bytes)");
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("app_session[") && !field.getKey().equals("app_session[api_key]"))
                continue;
            String value = String.valueOf(field.getValue()).replace('\n', ' ');
            line.append(' ').append(field.getKey()).append('=').append(value.length() > 160 ? value.substring(0, 160) + "..." : value);
        }
        System.out.println(line);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String array(Set<String> values) {
        StringBuilder json = new StringBuilder("[");
        for (String value : values)
            json.append(json.length() > 1 ? "," : "").append(quote(value));
        return json.append(']').toString();
    }

    private static String quote(String value) {
        if (value == null)
            return "null";
        StringBuilder json = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\')
                json.append('\\').append(c);
            else if (c < 0x20)
                json.append(String.format("\\u%04x", (int) c));
            else
                json.append(c);
        }
        return json.append('"').toString();
    }

    /** Just enough of a JSON reader to see which uploaded screens carry an image. */
    private static final class Json {
        private final String text;
        private int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    at--;
                    String key = (String) value();
                    next(); // the ':'
                    object.put(key, value());
                    if (next() != ',')
                        at--;
                }
                return object;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    at--;
                    list.add(value());
                    if (next() != ',')
                        at--;
                }
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0)
                at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word;
        }

        private char next() {
            skipSpace();
            return text.charAt(at++);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
                at++;
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub] tracking server on http://127.0.0.1:" + server.port());
    }
}
