package app.commons.core.analytics.store;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinia.app.framework.SessionLifecycle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * The host's local event log: one JSON line per event (name, params, time, session id) in
 * analytics_events.log of the app's files dir. start takes the current session id.
 */
public class EventStore {
    private static final Gson gson = new Gson();

    private final File file;
    private int sessionId;

    public EventStore(Context context) {
        this.file = new File(context.getFilesDir(), "analytics_events.log");
    }

    public synchronized void start(Context context) {
        this.sessionId = SessionLifecycle.getSessionCount();
    }

    public synchronized void logEvent(String eventName, Map<String, String> params) {
        JsonObject record = new JsonObject();
        record.addProperty("name", eventName);
        record.addProperty("session", sessionId);
        record.addProperty("time", System.currentTimeMillis());
        record.add("params", gson.toJsonTree(params));
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(record + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
