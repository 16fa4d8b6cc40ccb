package net.vallara.autopilot.core.module.component.local.worker;

import java.util.List;

import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.module.CachedModule;

/**
 * Per-account queue that holds logged events until EventDispatcher hands them to the shared
 * EventStore. Events are kept in two queues, selected by isObjects.
 */
public abstract class BackgroundWorker extends CachedModule {

    public abstract void add(AutopilotEventData event);

    /**
     * The queued events of one kind, oldest first, each with its queue row id as cid.
     */
    public abstract List<AutopilotEventData> loadEvents(boolean isObjects);

    /**
     * Deletes the events of one kind that the last loadEvents returned; events added since stay.
     */
    public abstract void deleteEvents(boolean isObjects);

    /**
     * Rewrites each event's stored text, matched by cid.
     */
    public abstract void updateEvents(List<AutopilotEventData> events);
}
