/*
 * Maps each method string that AutopilotProvider.call receives to the provider that builds its
 * handler. The table is filled once in the static initializer and is read afterwards only through
 * get, a plain HashMap lookup. The user state entry builds its handler through an anonymous
 * provider.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerProvider;
import net.vallara.autopilot.core.module.AccountManager;

/**
 * AutopilotProvider's method names and the handler that answers each.
 */
public class CallHandlerTable {

    /**
     * Written only during class initialization, which the JVM finishes before any thread can read
     * it, so unsynchronized lookups from concurrent calls see the full table.
     */
    private static final Map<String, CallHandlerProvider<? extends CallHandler>> providers = new HashMap<>();

    static {
        providers.put("CALL_GET_SESSION_END_DELAY", new SessionEndDelayHandler());
        providers.put("CALL_SESSION_START", new SessionDurationStartHandler());
        providers.put("CALL_SESSION_ENTER_FOREGROUND", new SessionResumeHandler());
        providers.put("CALL_SESSION_ENTER_BACKGROUND", new SessionDurationHandler());
        providers.put("CALL_SESSION_END", new SessionCloseHandler());
        providers.put("CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK", new RemoteConfigFetchHandler());
        providers.put("CALL_GET_TOPIC_STATUS", new TopicStatusHandler());
        providers.put("CALL_GET_OCCASION_ACTIONS_TEST_NOW", new OccasionActionsHandler());
        providers.put("CALL_LOG_EVENT", new EventLogHandler());
        providers.put("CALL_HANDLE_OCCASION_ACTION", new OccasionActionHandler());
        providers.put("CALL_GET_TOPIC_CONFIG", new TopicConfigHandler());
        providers.put("CALL_PRELOAD_TOPIC_RESOURCES", new TopicPreloadHandler());
        providers.put("CALL_GET_TOPIC_ID", new TopicIdHandler());
        providers.put("CALL_REMOVE_TOPICS_TO_PRELOAD", new TopicIdListHandler());
        providers.put("CALL_GET_SP_VALUE", new SharedPreferenceHandler());
        // Builds a new UserStateHandler with the caller's context and account manager on every
        // call.
        providers.put("CALL_UPDATE_USER_STATE", new CallHandlerProvider<CallHandler>() {
            @Override
            public CallHandler provide(Context context, AccountManager accountManager) {
                return new UserStateHandler(context, accountManager);
            }
        });
    }

    /**
     * Null for an unknown method.
     */
    public static CallHandlerProvider<? extends CallHandler> get(String method) {
        // The lookup is exact and case-sensitive; a null method also gives null, since no null key
        // is stored.
        return providers.get(method);
    }
}
