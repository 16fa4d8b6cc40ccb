/*
 * Counts visible activities and turns the counts into session events on one background thread.
 * onActivityStart and onActivityStop post work to workerHandler. The first key added to
 * activeActivities calls enterForeground, which starts a session if none is active, and removing
 * the last key calls enterBackground, which posts a delayed endSession. Both handlers share one
 * looper, so the set and the session fields are touched only on that thread, while the separate
 * endDelayHandler lets enterForeground cancel just the pending end. The delay defaults to 10000 ms
 * and is read from AutopilotProvider on the first startSession.
 */
package net.vallara.autopilot.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import sdk.autopilot.core.SessionControllerBase;

import java.util.HashSet;
import java.util.Set;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ProviderUtils;

public final class SessionController extends SessionControllerBase {

    /**
     * volatile, so the double-checked locking in getInstance cannot hand out a partly built
     * controller.
     */
    private static volatile SessionController instance = null;

    private long sessionStartMs;
    private boolean sessionActive = false;
    /**
     * Milliseconds the app must stay in the background before the session ends.
     */
    private long endDelayMs = 10000;
    private boolean endDelayLoaded;
    /**
     * Keys from buildActivityKey for activities started and not yet stopped; the size going from 0
     * to 1 and from 1 to 0 marks foreground and background.
     */
    private Set<String> activeActivities = new HashSet<>();

    private Handler workerHandler;
    private Handler endDelayHandler;
    private Context appContext;

    private SessionController(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        appContext = context.getApplicationContext();
        HandlerThread handlerThread = new HandlerThread("AutopilotSessionControl");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        // A separate handler on the same looper, so that removeCallbacksAndMessages(null) in
        // enterForeground clears only pending session ends and not queued start or stop work.
        endDelayHandler = new Handler(handlerThread.getLooper());
    }

    private void loadEndDelay() {
        Bundle bundle = new Bundle();
        // callProvider never returns null, so containsKey is safe here; a reply without the key
        // keeps the current delay.
        bundle = ProviderUtils.callProvider(appContext, AutopilotProvider.getUri(appContext), "CALL_GET_SESSION_END_DELAY", null, bundle);
        if (bundle.containsKey("EXTRA_GET_SESSION_END_DELAY")) {
            endDelayMs = bundle.getLong("EXTRA_GET_SESSION_END_DELAY", -1);
            AutopilotLog.logDebug("DefaultAutopilotSessionController", "updateEndDelay() config session end delay = " + endDelayMs);
            // A negative value falls back to 10000 ms, and so does the -1 default that getLong
            // returns when the stored value is not a long.
            if (endDelayMs < 0) {
                endDelayMs = 10000;
            }
        }
    }

    @Override
    public void startSession() {
        sessionStartMs = System.currentTimeMillis();
        sessionActive = true;
        super.startSession();
        AutopilotLog.logDebug("DefaultAutopilotSessionController", "startSession() mSessionStartMs = " + sessionStartMs);
        // The delay is loaded once per controller, since endDelayLoaded is never reset.
        if (!endDelayLoaded) {
            loadEndDelay();
            endDelayLoaded = true;
        }
    }

    public static SessionController getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (SessionController.class) {
                if (instance == null) {
                    instance = new SessionController(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void endSession(final long sessionDuration) {
        sessionStartMs = 0L;
        // Clearing sessionActive lets the next enterForeground start a new session.
        sessionActive = false;
        super.endSession(sessionDuration);
        AutopilotLog.logDebug("DefaultAutopilotSessionController", "endSession() duration = " + sessionDuration / 1000d);
    }

    @Override
    public void enterForeground() {
        if (sessionActive) {
            AutopilotLog.logDebug("DefaultAutopilotSessionController", "enterForeground() duration = " + (System.currentTimeMillis() - sessionStartMs) / 1000d);
        }

        // Cancels a pending session end scheduled by enterBackground()
        endDelayHandler.removeCallbacksAndMessages(null);

        super.enterForeground();

        // If the pending end was cancelled in time, sessionActive is still true and the same
        // session continues; otherwise a new one starts.
        if (!sessionActive) {
            startSession();
        }
    }

    @Override
    public void enterBackground() {
        AutopilotLog.logDebug("DefaultAutopilotSessionController", "enterBackground() duration = " + (System.currentTimeMillis() - sessionStartMs) / 1000d);
        super.enterBackground();
        // The session ends only if the app stays in the background for the whole delay
        endDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The duration includes the delay: a session started at t=0 whose last activity
                // stops at 60000 ms, with a delay of 10000, gives endSession(70000).
                endSession(System.currentTimeMillis() - sessionStartMs);
            }
        }, endDelayMs);
    }

    void onActivityStart(final String activityName) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked before adding, so only the first key into an empty set brings the app to
                // the foreground; a duplicate key is not added again and so is never counted
                // twice.
                if (activeActivities.size() == 0) {
                    enterForeground();
                }
                if (!activeActivities.add(activityName)) {
                    AutopilotLog.logDebug("DefaultAutopilotSessionController", "onActivityStart(), activityName = " + activityName
                            + " currentActivities contains this activitythread id = " + Thread.currentThread().getId());
                }
                AutopilotLog.logDebug("DefaultAutopilotSessionController", "onActivityStart(), activityCounter = " + activeActivities.size()
                        + " activityName = " + activityName + ", thread id = " + Thread.currentThread().getId());
            }
        });
    }

	void onActivityStop(final String activityName) {
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				// An unknown key is only logged; it did not count, so it cannot end the foreground.
				if (!activeActivities.remove(activityName)) {
					AutopilotLog.logDebug("DefaultAutopilotSessionController", "onActivityStop()-end, activityName = " + activityName
							+ " currentActivities not contains this activitythread id = " + Thread.currentThread().getId());
				} else if (activeActivities.size() == 0) {
					// The last counted stop posts the delayed end; only enterForeground clears it.
					enterBackground();
				}
				AutopilotLog.logDebug("DefaultAutopilotSessionController", "onActivityStop(), activity counter = " + activeActivities.size()
						+ " activityName = " + activityName + ", thread id = " + Thread.currentThread().getId());
			}
		});
    }
}
