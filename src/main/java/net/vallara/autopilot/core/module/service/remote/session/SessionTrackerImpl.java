/*
 * Runs the shared session timer on its own HandlerThread and passes session events to the
 * registered listeners. startSession and resumeSession mark the timer running and restart the
 * periodic trigger; recordSessionDuration and closeSession stop it. The trigger notifies every
 * listener and then posts itself again, so one posted trigger keeps the cycle going until it is
 * removed or the looper quits.
 */
package net.vallara.autopilot.core.module.service.remote.session;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.framework.module.component.sync.SyncTask;
import net.vallara.autopilot.utils.AutopilotLog;

/**
 * Session timer of the shared registry. onTrigger fires every ConfigSettings.getTimerGetInterval()
 * seconds while the timer runs.
 */
public class SessionTrackerImpl extends SessionTimerComponent {

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the timer
     * thread iterates a snapshot.
     */
    private final List<PopupTopicListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile because session calls write these fields while isRunning and getSessionId may read
     * them from other threads.
     */
    private volatile boolean running = false;
    private volatile String sessionId;
    private volatile long sessionDuration;

    private Handler timerHandler;

    private final Runnable trigger = new Runnable() {
        @Override
        public void run() {
            for (PopupTopicListener listener : listeners) {
                listener.onTrigger();
            }
            // Rescheduling after the listeners run puts the next fire one full interval after this
            // one finished.
            scheduleTrigger();
        }
    };

    @Override
    protected boolean onInit() {
        HandlerThread handlerThread = new HandlerThread("AutopilotSessionTimer");
        handlerThread.start();
        timerHandler = new Handler(handlerThread.getLooper());
        return true;
    }

    /**
     * ConfigSettings is looked up here rather than in onInit, because it loads at a later level.
     */
    private void scheduleTrigger() {
        ConfigSettings configSettings = getModule(ConfigSettings.class);
        // Falls back to one hour when ConfigSettings is not available. An interval of 300 s posts
        // the trigger 300000 ms ahead, computed in long arithmetic.
        long intervalSeconds = configSettings != null ? configSettings.getTimerGetInterval() : 60 * 60;
        timerHandler.postDelayed(trigger, intervalSeconds * 1000L);
    }

    private void restartTrigger() {
        // Removing any pending trigger first keeps a single trigger scheduled, so repeated starts
        // or resumes do not stack extra fires.
        timerHandler.removeCallbacks(trigger);
        scheduleTrigger();
    }

    @Override
    public void startSession(long elapsedMillis) {
        // Every start gets a new id; resumes keep the current one.
        sessionId = UUID.randomUUID().toString();
        sessionDuration = elapsedMillis;
        running = true;
        AutopilotLog.logDebug("SessionTracker", "startSession() sessionId = " + sessionId);
        for (PopupTopicListener listener : listeners) {
            // Listeners receive onStart before the first trigger is scheduled.
            listener.onStart();
        }
        restartTrigger();
    }

    /**
     * The first foreground arrives before the start of its session, so resume works without one.
     */
    @Override
    public void resumeSession() {
        running = true;
        AutopilotLog.logDebug("SessionTracker", "resumeSession() sessionId = " + sessionId);
        restartTrigger();
    }

    @Override
    public void recordSessionDuration(long millis) {
        sessionDuration = millis;
        running = false;
        // Cancels the pending trigger before listeners hear of the background.
        timerHandler.removeCallbacks(trigger);
        AutopilotLog.logDebug("SessionTracker", "recordSessionDuration() duration = " + sessionDuration);
        long now = System.currentTimeMillis();
        for (PopupTopicListener listener : listeners) {
            listener.onEnterBackground(now);
        }
    }

    @Override
    public void closeSession() {
        running = false;
        timerHandler.removeCallbacks(trigger);
        AutopilotLog.logDebug("SessionTracker", "closeSession() sessionId = " + sessionId);
        SyncTask syncTask = getModule(SyncTask.class);
        if (syncTask != null) {
            syncTask.onSessionEnd();
        }
        // Cleared only after onSessionEnd, so the id is still set while that call runs.
        sessionId = null;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void addListener(PopupTopicListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PopupTopicListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onDestroy() {
        // Quitting the looper ends the timer thread and drops any trigger still posted.
        timerHandler.getLooper().quit();
    }
}
