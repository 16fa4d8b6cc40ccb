/*
 * Lazily creates one EventTracker behind a process-wide singleton and routes start and event calls
 * to it. An event is dropped unless consent is ACCEPTED at the moment it is logged; otherwise it
 * is handed to BackgroundExecutor, so the call returns before the tracker runs. The tracker is
 * built on first need, by either a start call or an event, using the context of that first call.
 */
package app.analytics;

import android.content.Context;

import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.GdprConsentManager;
import lib.common.support.utils.BackgroundExecutor;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
    private static AnalyticsManager instance;
    private boolean initialized;
    private EventTracker tracker;

    private AnalyticsManager() {
        initialized = false;
    }

    /**
     * Synchronized so that concurrent first calls build only one EventTracker; once initialized is
     * set, later contexts are ignored.
     */
    private synchronized void ensureInitialized(Context context) {
        if (!initialized) {
            tracker = new EventTracker(context);
            initialized = true;
        }
    }

    public void startTracking(Context context) {
        ensureInitialized(context);
        tracker.start(context);
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    public void start(Context context) {
        ensureInitialized(context);
        tracker.start(context);
    }

    /**
     * Reads the varargs as key, value pairs. For ("a","1","b") the size is 3, trimmed to 2, so
     * only a=1 is kept. A repeated key keeps its last value, and null or no params give an empty
     * map.
     */
    public void logEvent(String eventName, String... stringParams) {
        Map<String, String> paramMap = new HashMap<String, String>();
        int size;
        if (stringParams != null && (size = stringParams.length) > 0) {
            if (size % 2 != 0) {
                size--;
            }
            for (int i = 0; i < size; i += 2) {
                paramMap.put(stringParams[i], stringParams[i + 1]);
            }
        }
        logEventWhenAccepted(eventName, paramMap);
    }

    public void logEventWhenAccepted(final String eventName, final Map<String, String> params) {
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread, so the tracker exists even when no start call
                // came first.
                ensureInitialized(AppContext.getContext());
                tracker.logEvent(eventName, params);
            }
        });
    }
}
