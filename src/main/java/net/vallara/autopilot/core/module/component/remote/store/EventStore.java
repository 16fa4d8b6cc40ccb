package net.vallara.autopilot.core.module.component.remote.store;

import java.util.List;

import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.module.CachedModule;

/**
 * Shared store of events waiting for upload. Events are told apart by their cid, the row id the
 * store gives them.
 */
public abstract class EventStore extends CachedModule {

    public interface Listener {
        void onEventAdded(AutopilotEventData event);
    }

    public abstract void addListener(Listener listener);

    public abstract void removeListener(Listener listener);

    /**
     * Stores the event and then tells every listener, on the caller's thread, with the stored cid.
     */
    public abstract void addEvent(AutopilotEventData event);

    /**
     * Counts stored events of one kind that are not in excluded.
     */
    public abstract int countEvents(boolean isObjects, List<AutopilotEventData> excluded);

    /**
     * Stored events of one kind that are not in excluded, oldest first.
     */
    public abstract List<AutopilotEventData> queryEvents(boolean isObjects, boolean needToFix, List<AutopilotEventData> excluded);

    public abstract void deleteEvents(boolean isObjects, List<AutopilotEventData> events);

    public abstract void clearEvents(boolean isObjects);
}
