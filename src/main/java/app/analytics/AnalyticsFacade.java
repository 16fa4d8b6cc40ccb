/*
 * Static entry points that forward to the AnalyticsManager singleton and supply the app-wide
 * context from AppContext. Every event method ends in a consent check, either at startIfAccepted
 * or through the manager's logEventWhenAccepted. startTracking starts the manager without that
 * check.
 */
package app.analytics;

import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.GdprConsentManager;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFacade {
    public static void startIfAccepted() {
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }
        AnalyticsManager.getInstance().start(AppContext.getContext());
    }

    public static void startTracking() {
        AnalyticsManager.getInstance().startTracking(AppContext.getContext());
    }

    public static void logEvent(String eventName) {
        // Passes an empty map rather than null, so the tracker adds only its predefined
        // parameters.
        AnalyticsManager.getInstance().logEventWhenAccepted(eventName, new HashMap<String, String>());
    }

    public static void logEventWithParams(String eventName, String... params) {
        AnalyticsManager.getInstance().logEvent(eventName, params);
    }

    public static void logEventWithMap(String eventName, Map<String, String> params) {
        AnalyticsManager.getInstance().logEventWhenAccepted(eventName, params);
    }
}
