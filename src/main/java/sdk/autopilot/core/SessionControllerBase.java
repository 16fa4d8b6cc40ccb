/*
 * Fans out the four session callbacks, start, end, foreground and background, to a shared list of
 * listeners.
 */
package sdk.autopilot.core;

import net.vallara.autopilot.session.SessionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each session event to every registered listener, in registration order.
 */
public abstract class SessionControllerBase implements SessionListener {

    /**
     * CopyOnWriteArrayList lets listeners be added or removed during a dispatch; each loop runs
     * over a snapshot taken when it starts. Duplicates are allowed, and remove drops only the
     * first match.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void startSession() {
        for (SessionListener listener : listeners) {
            listener.startSession();
        }
    }

    @Override
    public void endSession(long sessionDuration) {
        // Every listener gets the same duration value, unchanged.
        for (SessionListener listener : listeners) {
            listener.endSession(sessionDuration);
        }
    }

    @Override
    public void enterForeground() {
        for (SessionListener listener : listeners) {
            listener.enterForeground();
        }
    }

    @Override
    public void enterBackground() {
        for (SessionListener listener : listeners) {
            listener.enterBackground();
        }
    }
}
