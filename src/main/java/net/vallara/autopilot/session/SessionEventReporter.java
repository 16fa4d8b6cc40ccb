/*
 * Forwards each session event to AutopilotProvider as a content-provider call. For end and
 * background events it adds the duration in milliseconds under
 * EXTRA_KEY_SESSION_DURATION_IN_MILLIS. It keeps its own session start time, set in startSession
 * and cleared in endSession, to compute the background duration.
 */
package net.vallara.autopilot.session;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.ProviderUtils;

public final class SessionEventReporter implements SessionListener {

    private Context appContext;

    public SessionEventReporter(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Set by startSession and zeroed by endSession; enterBackground measures the elapsed time from
     * it.
     */
    private long sessionStartMs = 0L;

    @Override
    public void startSession() {
        sessionStartMs = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        ProviderUtils.callProvider(appContext, AutopilotProvider.getUri(appContext), "CALL_SESSION_START", null, bundle);
    }

    @Override
    public void endSession(long sessionDuration) {
        sessionStartMs = 0L;
        Bundle bundle = new Bundle();
        // The duration is the one the caller passes, not one computed from sessionStartMs.
        bundle.putLong("EXTRA_KEY_SESSION_DURATION_IN_MILLIS", sessionDuration);
        ProviderUtils.callProvider(appContext, AutopilotProvider.getUri(appContext), "CALL_SESSION_END", null, bundle);
    }

    @Override
    public void enterForeground() {
        Bundle bundle = new Bundle();
        ProviderUtils.callProvider(appContext, AutopilotProvider.getUri(appContext), "CALL_SESSION_ENTER_FOREGROUND", null, bundle);
    }

    @Override
    public void enterBackground() {
        // For example, a session started at 1000 ms and sent to the background at 61000 ms reports
        // 60000.
        long sessionDurationInMillis = System.currentTimeMillis() - sessionStartMs;
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_KEY_SESSION_DURATION_IN_MILLIS", sessionDurationInMillis);
        ProviderUtils.callProvider(appContext, AutopilotProvider.getUri(appContext), "CALL_SESSION_ENTER_BACKGROUND", null, bundle);
    }
}
