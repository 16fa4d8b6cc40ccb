/*
 * Moves stored events from the two local queues to the EventStore. Construction schedules a
 * background flush of the non-objects queue and then the objects queue. flushIfNeeded skips a
 * queue while app info marks it as a new initial user. Otherwise uploadPending loads the queue and
 * rewrites each event's entry time relative to the last launch. It prunes sampled-out events to
 * their valid cases, hands the rest to the uploader, then deletes the whole queue. replaceCaseIds
 * rewrites case ids inside stored non-objects events in place.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.event.data.EventCase;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;

/**
 * Uploads stored events after sampling filters them and rebases their entry time. Events are kept
 * in two queues, selected by isObjects.
 */
public class EventDispatcher {

    /**
     * Receives each event that passes filtering, through addEvent.
     */
    private final EventStore uploader;
    private final BackgroundWorker eventStorage;
    private final SampleManager filter;
    private final AppInfoModule appInfoModule;
    private final ConfigState configState;

    public EventDispatcher(Context context, EventStore uploader, BackgroundWorker eventStorage,
                           SampleManager filter, AppInfoModule appInfoModule, ConfigState configState) {
        this.uploader = uploader;
        this.eventStorage = eventStorage;
        this.filter = filter;
        this.appInfoModule = appInfoModule;
        this.configState = configState;

        // The constructor starts a background flush of the non-objects queue and then the objects
        // one.
        scheduleFlush();
    }

    private void scheduleFlush() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flushIfNeeded(false);
                flushIfNeeded(true);
            }
        });
    }

    public void flushIfNeeded(boolean isObjects) {
        // While isNewInitialUser returns true for this queue (no remote config yet), nothing is uploaded
        // or deleted; the events wait for a later call.
        boolean isConfigRefreshing = appInfoModule.getAppInfo().isNewInitialUser(isObjects);
        if (!isConfigRefreshing) {
            uploadPending(isObjects);
        }
    }

    public void uploadPending(boolean isObjects) {
        List<AutopilotEventData> rawEvents = eventStorage.loadEvents(isObjects);

        if (rawEvents.isEmpty()) {
            return;
        }

        List<AutopilotEventData> pendingEvents = new ArrayList<AutopilotEventData>();
        List<AutopilotEventData> corruptedEvents = new ArrayList<AutopilotEventData>();
        splitEvents(rawEvents, pendingEvents, corruptedEvents);

        for (final AutopilotEventData pendingEvent : pendingEvents) {
            uploader.addEvent(pendingEvent);
        }
        // The whole queue is deleted after every kept event has been handed to the uploader.
        // Events put only in the delete list are dropped by this call.
        eventStorage.deleteEvents(isObjects);
    }

    private void splitEvents(List<AutopilotEventData> inputEvents, List<AutopilotEventData> uploadEvents, List<AutopilotEventData> deleteEvents) {
        for (AutopilotEventData event : inputEvents) {

            // Entry times become offsets from the last launch. For example, entry 5000 with last
            // launch 3000 gives 2000, and an event older than the last launch gets a negative
            // value.
            long eventTime = event.getEntryTime() - configState.getLastLaunchTimestamp();

            AutopilotEventData.Builder builder = event.toBuilder();
            builder.setEntryTime(eventTime);
            builder.setNeedToFix(false);
            // An event that passes sampling keeps all its cases. Otherwise removeInvalidCases
            // strips cases, and the event is uploaded only if at least one case remains.
            if (shouldUpload(filter, event)) {
                uploadEvents.add(builder.build());
                continue;
            }
            builder.removeInvalidCases();
            if (builder.getCases().size() <= 0) {
                deleteEvents.add(builder.build());
            } else {
                uploadEvents.add(builder.build());
            }
        }
    }

    /**
     * Type 0 is filtered by event name, type 1 by the topic of its first case plus the event name,
     * and type 2 by the default rule. Any other type returns false and falls through to case
     * pruning. Type 1 calls get(0), which throws on an event with no cases.
     */
    private static boolean shouldUpload(SampleManager filter, AutopilotEventData event) {
        switch (event.getType()) {
            case 0:
                return filter.isEventAllowed(event.getName());
            case 1:
                EventCase caseInfo = event.getCases().get(0);
                return filter.isTopicEventAllowed(caseInfo.getTopicId(), event.getName());
            case 2:
                return filter.isDefaultAllowed();
            default:
                return false;
        }
    }

    /**
     * Only the non-objects queue is rewritten, and only events changed by at least one
     * replaceCaseId call are passed to updateEvents.
     */
    public void replaceCaseIds(Map<String, String> caseIds) {
        // Only the non-objects queue (false) is loaded, so objects events keep their old case ids.
        List<AutopilotEventData> rawEvents = eventStorage.loadEvents(false);

        List<AutopilotEventData> updatedEvents = new ArrayList<>();
        for (final AutopilotEventData event : rawEvents) {
            AutopilotEventData.Builder builder = event.toBuilder();
            boolean modified = false;
            for (Map.Entry<String, String> caseId : caseIds.entrySet()) {
                // The |= applies every mapping to each event, even after an earlier one has
                // matched.
                modified |= builder.replaceCaseId(caseId.getKey(), caseId.getValue());
            }

            if (modified) {
                updatedEvents.add(builder.build());
            }
        }

        // Called even when nothing changed, with an empty list.
        eventStorage.updateEvents(updatedEvents);
    }
}
