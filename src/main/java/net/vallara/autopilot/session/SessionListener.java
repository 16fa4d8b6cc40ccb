/*
 * Callbacks for session start and end and for the app's foreground and background changes.
 */
package net.vallara.autopilot.session;

public interface SessionListener {
    void startSession();
    void endSession(long sessionDuration);
    void enterForeground();
    void enterBackground();
}
