// Stand-in for the remote service host's event submit endpoint (POST .../autopilot/v5/submit, plain or under /integration):
// validates the upload body, stores its events by event id (a resent event replaces its earlier copy) and answers
// {"meta":{"code":200},"data":{}}; a malformed body gets 400 {"meta":{"code":400,"error_message":...}}.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SubmitHandler implements HttpHandler {
    public static final String PATH = "/autopilot/v5/submit";

    /** Event id -> stored event (the event object plus "request_reason" and "account_id"). */
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    /** Accepted requests' reasons and event counts, oldest first. */
    private final List<String> reasons = new ArrayList<>();
    private final List<Integer> sizes = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request = StandInServer.readJsonObject(exchange);
        String error = validate(request);
        if (error != null) {
            StandInServer.respond(exchange, 400, StandInServer.meta(400, error));
            return;
        }
        String reason = request.getAsJsonObject("req_meta").get("request_reason").getAsString();
        JsonObject uids = request.getAsJsonObject("uids");
        String account = uids.has("account_id") ? uids.get("account_id").getAsString() : "";
        synchronized (this) {
            reasons.add(reason);
            sizes.add(request.getAsJsonArray("events").size());
            for (JsonElement e : request.getAsJsonArray("events")) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                event.addProperty("request_reason", reason);
                event.addProperty("account_id", account);
                events.put(event.get("id").getAsString(), event);
            }
        }
        JsonObject body = StandInServer.meta(200, null);
        body.add("data", new JsonObject());
        StandInServer.respond(exchange, 200, body);
    }

    /** Null when the body is a valid upload, else what is wrong. */
    private static String validate(JsonObject request) {
        if (request == null) {
            return "body is not a JSON object";
        }
        if (!isObject(request, "uids")) {
            return "missing uids";
        }
        if (!isObject(request, "req_meta") || !isPrimitive(request.getAsJsonObject("req_meta"), "request_reason")) {
            return "missing req_meta.request_reason";
        }
        if (!request.has("events") || !request.get("events").isJsonArray()) {
            return "events is not an array";
        }
        JsonArray list = request.getAsJsonArray("events");
        JsonObject meta = request.getAsJsonObject("req_meta");
        if (!isPrimitive(meta, "request_event_count") || meta.get("request_event_count").getAsInt() != list.size()) {
            return "req_meta.request_event_count does not match events";
        }
        for (JsonElement e : list) {
            if (!e.isJsonObject()) {
                return "event is not an object";
            }
            JsonObject event = e.getAsJsonObject();
            if (!isPrimitive(event, "id") || event.get("id").getAsString().isEmpty()
                    || !isPrimitive(event, "name") || event.get("name").getAsString().isEmpty()) {
                return "event without id or name";
            }
            if (!isPrimitive(event, "ts") || !event.getAsJsonPrimitive("ts").isNumber()) {
                return "event " + event.get("id").getAsString() + " without numeric ts";
            }
            if (!isObject(event, "data")) {
                return "event " + event.get("id").getAsString() + " without data";
            }
        }
        return null;
    }

    /** Stored events, in order of first arrival. */
    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(events.values());
    }

    public synchronized List<String> getReasons() {
        return new ArrayList<>(reasons);
    }

    public synchronized List<Integer> getRequestSizes() {
        return new ArrayList<>(sizes);
    }

    private static boolean isObject(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject();
    }

    private static boolean isPrimitive(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive();
    }
}
