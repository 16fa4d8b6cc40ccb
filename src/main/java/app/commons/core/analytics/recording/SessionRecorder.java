package app.commons.core.analytics.recording;

import android.content.Context;

import com.google.gson.JsonObject;
import com.pelvinia.app.framework.SessionLifecycle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records the session figures each time the analytics agent starts (at session start and end): one
 * JSON line in analytics_sessions.log of the app's files dir.
 */
public class SessionRecorder {
    public static synchronized void start(Context context) {
        JsonObject record = new JsonObject();
        record.addProperty("session", SessionLifecycle.getSessionCount());
        record.addProperty("first_start", SessionLifecycle.getFirstSessionStartTime());
        record.addProperty("usage_seconds", SessionLifecycle.getTotalUsageSeconds());
        record.addProperty("time", System.currentTimeMillis());
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), "analytics_sessions.log"), true)) {
            writer.write(record + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
