package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog;

import java.util.Map;

import net.vallara.autopilot.core.module.Service;

/**
 * Per-account event log: builds, holds and hands events on to the shared event store.
 */
public abstract class EventLogComponent extends Service {

    public abstract void logEvent(AutopilotEvent event);

    /**
     * Rewrites the held events' case ids, local case id to remote case id.
     */
    public abstract void logCaseChanges(Map<String, String> caseIds);

    /**
     * Called once the account's first remote config for this kind of events is applied.
     */
    public abstract void onLanChanged(boolean isObjects);
}
