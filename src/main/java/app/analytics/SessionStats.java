/*
 * Exposes the session count, first start time and total usage seconds by passing straight through
 * to SessionLifecycle, and appends events as JSON lines to flyer_events.log in the app's files
 * dir. onEvent checks the preference flag on every call, merges the two parameter maps and writes
 * one record per event. The shared gson instance turns the merged map into the record's params
 * member.
 */
package app.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.SessionLifecycle;

import lib.common.support.utils.PreferenceStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Session figures for the analytics agents, and the "flyer" event sink: events go to the local
 * flyer log only when this install was picked for it (com.ihs.should.send.flyer, see EventTracker).
 */
public class SessionStats {
    private static final Gson gson = new Gson();

    public static int getSessionCount() {
        return SessionLifecycle.getSessionCount();
    }

    public static long getFirstSessionStartTime() {
        return SessionLifecycle.getFirstSessionStartTime();
    }

    public static float getTotalUsageSeconds() {
        return SessionLifecycle.getTotalUsageSeconds();
    }

    /**
     * Synchronized on the class so that concurrent events append whole lines one after another;
     * predefined must not be null, because the HashMap copy below throws on null.
     */
    public static synchronized void onEvent(String eventName, Map<String, String> predefined, Map<String, String> params) {
        Context context = AppContext.getContext();
        // With no stored application context, or with the flag absent or false, the event is
        // dropped without any trace.
        if (context == null || !PreferenceStore.getInstance(context).getBoolean("com.ihs.should.send.flyer", false)) {
            return;
        }
        // Predefined values are copied first and params added over them, so params wins on a
        // duplicate key; for example predefined {a=1} and params {a=2} log a=2.
        Map<String, String> all = new HashMap<>(predefined);
        if (params != null) {
            all.putAll(params);
        }
        JsonObject record = new JsonObject();
        record.addProperty("name", eventName);
        record.addProperty("time", System.currentTimeMillis());
        record.add("params", gson.toJsonTree(all));
        // FileWriter with append set to true adds to the existing log; on a write failure the
        // stack trace is printed and the event is lost.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), "flyer_events.log"), true)) {
            writer.write(record + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
