// Stand-in for the remote service host (https://service.example, which cannot be reached here): a small JDK HttpServer on
// 127.0.0.1 that answers the config fetch (POST .../autopilot/v5/get) from the request and its own test-set file.
// Start alone:   java -cp <test class path> standin.server.StandInServer [--testset FILE] [--port N] [--min-sdk X.Y.Z]
//                [--sample-rate R]
// From code:     StandInServer server = StandInServer.start("--min-sdk", "1.0.0"); ... server.getBaseUrl(); server.stop();
// Event submit: POST .../autopilot/v5/submit is answered by SubmitHandler (getSubmitHandler()).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final String DEFAULT_TEST_SET = "stubs/standin/server/testset.json";
    public static final String CONFIG_PATH = "/autopilot/v5/get";

    private final HttpServer server;
    /** Path suffix -> handler. */
    private final Map<String, HttpHandler> routes;
    private final JsonObject testSet;
    private final String minSdk;
    private final double sampleRate;
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> audiences = new ConcurrentHashMap<>();
    private final Map<String, Integer> segments = new ConcurrentHashMap<>();
    private final List<JsonObject> configRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> configAnswers = Collections.synchronizedList(new ArrayList<>());
    private final SubmitHandler submitHandler = new SubmitHandler();

    private StandInServer(int port, JsonObject testSet, String minSdk, double sampleRate) throws IOException {
        this.testSet = testSet;
        this.minSdk = minSdk;
        this.sampleRate = sampleRate;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        this.server.createContext("/", this::dispatch);
        this.routes = Map.of(CONFIG_PATH, this::handleConfig, SubmitHandler.PATH, submitHandler);
    }

    /** Options as for main(). */
    public static StandInServer start(String... args) throws IOException {
        String testSetPath = DEFAULT_TEST_SET;
        int port = 0;
        String minSdk = null;
        double sampleRate = 1.0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--testset": testSetPath = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--min-sdk": minSdk = args[i + 1]; break;
                case "--sample-rate": sampleRate = Double.parseDouble(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        JsonObject testSet = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(testSetPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        StandInServer s = new StandInServer(port, testSet, minSdk, sampleRate);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args);
        System.out.println("[server] listening on " + s.getBaseUrl());
        System.out.println("[server] config fetch URL: " + s.getBaseUrl() + "/integration" + CONFIG_PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Bodies of the config requests received so far, oldest first. */
    public List<JsonObject> getConfigRequests() {
        synchronized (configRequests) {
            return new ArrayList<>(configRequests);
        }
    }

    /** The event submit endpoint, with the events it has stored. */
    public SubmitHandler getSubmitHandler() {
        return submitHandler;
    }

        /** The answers (HTTP 200 only) sent for config requests so far, oldest first. */
    public List<JsonObject> getConfigAnswers() {
        synchronized (configAnswers) {
            return new ArrayList<>(configAnswers);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            HttpHandler handler = null;
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                if (path.endsWith(route.getKey())) {
                    handler = route.getValue();
                    break;
                }
            }
            if (handler == null || !"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 404, meta(404, "no route for " + exchange.getRequestMethod() + " " + path));
                return;
            }
            handler.handle(exchange);
        } finally {
            exchange.close();
        }
    }

    /** Reads the request body as a JSON object; null if it is not one. */
    public static JsonObject readJsonObject(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JsonElement e = JsonParser.parseString(new String(out.toByteArray(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"meta":{"code":code[,"error_message":message]}} */
    public static JsonObject meta(int code, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        if (message != null) {
            meta.addProperty("error_message", message);
        }
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        return body;
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        JsonObject request = readJsonObject(exchange);
        String missing = request == null ? "body" : !isString(request, "json_id") ? "json_id"
                : !isString(request, "sdk_version") ? "sdk_version"
                : !(request.has("uids") && request.get("uids").isJsonObject()) ? "uids" : null;
        if (missing != null) {
            respond(exchange, 400, meta(400, "missing or malformed " + missing));
            return;
        }
        configRequests.add(request);
        String sdkVersion = request.get("sdk_version").getAsString();
        if (minSdk != null && compareVersions(sdkVersion, minSdk) < 0) {
            respond(exchange, 409, meta(409, "SDK version " + sdkVersion + " is below " + minSdk + ", please upgrade the SDK"));
            return;
        }
        String jsonId = request.get("json_id").getAsString();
        JsonObject uids = request.getAsJsonObject("uids");
        String inputs = jsonId + "|" + string(uids, "client_device_id") + "|" + string(uids, "ap_uid") + "|" + string(uids, "account_id");
        String deviceId = string(uids, "device_id");
        if (deviceId.isEmpty()) {
            deviceId = sha1Hex(inputs).substring(0, 32);
        }
        String apUid = string(uids, "ap_uid");
        if (apUid.isEmpty()) {
            apUid = sha1Hex("ap_uid|" + inputs).substring(0, 32);
        }
        long timestamp = firstSeen.computeIfAbsent(deviceId, k -> System.currentTimeMillis());
        if (request.has("audience") && request.get("audience").isJsonObject()) {
            audiences.put(deviceId, request.getAsJsonObject("audience"));
        }
        if (request.has("ap_segment") && request.get("ap_segment").isJsonPrimitive()) {
            segments.put(deviceId, request.get("ap_segment").getAsInt());
        }

        JsonObject data = new JsonObject();
        data.add("topics", pickTopics(request, deviceId));
        if (request.has("get_sample_data") && request.get("get_sample_data").getAsBoolean()) {
            data.add("sample", sample(request, deviceId));
        }
        JsonObject outUids = new JsonObject();
        outUids.addProperty("device_id", deviceId);
        outUids.addProperty("ap_uid", apUid);
        data.add("uids", outUids);
        data.addProperty("timestamp", timestamp);
        JsonObject body = meta(200, null);
        body.add("data", data);
        configAnswers.add(body);
        respond(exchange, 200, body);
    }

    private JsonObject pickTopics(JsonObject request, String deviceId) {
        Set<String> wanted = new LinkedHashSet<>();
        for (String key : new String[]{"capacity", "lan_topics"}) {
            if (request.has(key) && request.get(key).isJsonArray()) {
                for (JsonElement e : request.getAsJsonArray(key)) {
                    wanted.add(e.getAsString());
                }
            }
        }
        JsonObject scene = request.has("scene") && request.get("scene").isJsonObject() ? request.getAsJsonObject("scene") : new JsonObject();
        JsonObject audience = audiences.get(deviceId);
        int segment = segments.getOrDefault(deviceId, 0);
        JsonObject testSets = object(testSet, "testsets");
        JsonObject topics = new JsonObject();
        for (String topicId : wanted) {
            JsonObject topicSets = object(testSets, topicId);
            if (topicSets.size() == 0) {
                continue;
            }
            JsonArray pool = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : topicSets.entrySet()) {
                JsonObject seg = entry.getValue().getAsJsonObject();
                if (seg.has("max_test_user_ratio") && segment >= seg.get("max_test_user_ratio").getAsInt()) {
                    continue;
                }
                if (matches(object(seg, "audience"), audience) && seg.has("cases")) {
                    pool.addAll(seg.getAsJsonArray("cases"));
                }
            }
            if (pool.size() == 0) {
                continue;
            }
            JsonElement picked = null;
            String current = string(scene, topicId);
            for (JsonElement c : pool) {
                if (!current.isEmpty() && current.equals(string(c.getAsJsonObject(), "case_id"))) {
                    picked = c;
                }
            }
            if (picked == null) {
                picked = pool.get((int) (hash32(deviceId + topicId) % pool.size()));
            }
            topics.add(topicId, picked.deepCopy());
        }
        return topics;
    }

    private static boolean matches(JsonObject conditions, JsonObject audience) {
        for (Map.Entry<String, JsonElement> entry : conditions.entrySet()) {
            if (audience == null) {
                return false;
            }
            JsonElement value = "region".equals(entry.getKey())
                    ? object(object(audience, "location"), "region").get("locale")
                    : audience.get(entry.getKey());
            if (value == null || !value.isJsonPrimitive()) {
                return false;
            }
            JsonObject condition = entry.getValue().getAsJsonObject();
            boolean and = !condition.has("operation") || "and".equals(condition.get("operation").getAsString());
            boolean result = and;
            for (JsonElement v : condition.has("values") ? condition.getAsJsonArray("values") : new JsonArray()) {
                boolean one = test(entry.getKey(), value.getAsString(), v.getAsJsonObject());
                if (and && !one) {
                    result = false;
                    break;
                }
                if (!and && one) {
                    result = true;
                    break;
                }
            }
            if (!result) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(String key, String actual, JsonObject condition) {
        String op = condition.get("op").getAsString();
        JsonElement expected = condition.get("value");
        if ("in".equals(op) || "ni".equals(op)) {
            boolean found = false;
            for (JsonElement e : expected.getAsJsonArray()) {
                found |= compare(key, actual, e.getAsString()) == 0;
            }
            return "in".equals(op) == found;
        }
        int c = compare(key, actual, expected.getAsString());
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            case "le": return c <= 0;
            default: return false;
        }
    }

    private static int compare(String key, String actual, String expected) {
        switch (key) {
            case "time_zone":
                return Long.compare(Long.parseLong(actual), Long.parseLong(expected));
            case "app_version":
            case "os_version":
                return compareVersions(actual, expected);
            default:
                return actual.toLowerCase().compareTo(expected.toLowerCase());
        }
    }

    private JsonObject sample(JsonObject request, String deviceId) {
        double r = request.has("sample_random") ? request.get("sample_random").getAsDouble()
                : hash32(deviceId) / 4294967296.0;
        JsonObject section = object(testSet, "sample");
        JsonObject event = new JsonObject();
        event.add("app_event", object(section, "app_event").deepCopy());
        event.add("topic_event", object(section, "topic_event").deepCopy());
        event.addProperty("default", r < sampleRate);
        JsonObject sample = new JsonObject();
        sample.add("event", event);
        return sample;
    }

    static int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseIntOrZero(a[i]) : 0;
            int y = i < b.length ? parseIntOrZero(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isString(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && ((JsonPrimitive) o.get(key)).isString();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first 32 bits of sha1(text), unsigned. */
    private static long hash32(String text) {
        return Long.parseLong(sha1Hex(text).substring(0, 8), 16);
    }
}
