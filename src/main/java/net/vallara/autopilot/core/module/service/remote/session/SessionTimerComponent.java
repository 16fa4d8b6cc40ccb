package net.vallara.autopilot.core.module.service.remote.session;

import net.vallara.autopilot.core.module.Service;

/**
 * Shared session timer, driven by the provider's session calls. It runs between a start or
 * resume and the next background or end, and fires onTrigger periodically while it runs.
 */
public abstract class SessionTimerComponent extends Service {

    public abstract void startSession(long elapsedMillis);

    public abstract void resumeSession();

    public abstract void recordSessionDuration(long millis);

    public abstract void closeSession();

    public abstract boolean isRunning();

    /**
     * Id of the current session, or null before the first start and after the end.
     */
    public abstract String getSessionId();

    public abstract void addListener(PopupTopicListener listener);

    public abstract void removeListener(PopupTopicListener listener);
}
