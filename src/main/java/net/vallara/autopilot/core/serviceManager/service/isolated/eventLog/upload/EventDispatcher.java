package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.upload;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.event.data.AutopilotEvent2;
import net.vallara.autopilot.core.event.data.EventCase;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;

/**
 * Uploads stored events after sampling filters them and rebases their entry time. Events are kept
 * in two queues, selected by isOldEvent.
 */
public class EventDispatcher {

    private final EventStore uploader;
    private final BackgroundWorker eventStorage;
    private final SampleManager filter;
    private final AppInfoModule remoteSettings;
    private final ConfigState clock;

    public EventDispatcher(Context context, EventStore uploader, BackgroundWorker eventStorage,
                           SampleManager filter, AppInfoModule remoteSettings, ConfigState clock) {
        this.uploader = uploader;
        this.eventStorage = eventStorage;
        this.filter = filter;
        this.remoteSettings = remoteSettings;
        this.clock = clock;

        // The constructor starts a background flush of the new queue and then the old one.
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

    public void flushIfNeeded(boolean isOldEvent) {
        // While isNewInitialUser returns true for this queue (no remote config yet), nothing is uploaded
        // or deleted; the events wait for a later call.
        boolean isConfigRefreshing = remoteSettings.getAppInfo().isNewInitialUser(isOldEvent);
        if (!isConfigRefreshing) {
            uploadPending(isOldEvent);
        }
    }

    public void uploadPending(boolean isOldEvent) {
        List<AutopilotEvent2> rawEvents = eventStorage.loadEvents(isOldEvent);

        if (rawEvents.isEmpty()) {
            return;
        }

        List<AutopilotEvent2> pendingEvents = new ArrayList<AutopilotEvent2>();
        List<AutopilotEvent2> corruptedEvents = new ArrayList<AutopilotEvent2>();
        splitEvents(rawEvents, pendingEvents, corruptedEvents);

        for (final AutopilotEvent2 pendingEvent : pendingEvents) {
            uploader.addEvent(pendingEvent);
        }
        // The whole queue is deleted after the loop, so events in corruptedEvents are removed
        // without ever being uploaded.
        eventStorage.deleteEvents(isOldEvent);
    }

    private void splitEvents(List<AutopilotEvent2> inputEvents, List<AutopilotEvent2> uploadEvents, List<AutopilotEvent2> deleteEvents) {
        for (AutopilotEvent2 event : inputEvents) {

            // Entry time becomes relative to the last launch, e.g. entry 1,005,000 and last launch
            // 1,000,000 give 5,000.
            long eventTime = event.getEntryTime() - clock.getLastLaunchTimestamp();

            AutopilotEvent2.Builder builder = event.toBuilder();
            builder.setEntryTime(eventTime);
            builder.setNeedToFix(false);
            // Allowed events keep all their cases. Other events lose their invalid cases and are
            // uploaded only if at least one case remains.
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
     * Type 1 reads the first case, so a type 1 event with no cases throws
     * IndexOutOfBoundsException. Any unknown type is never uploaded unless it still has valid
     * cases.
     */
    private static boolean shouldUpload(SampleManager filter, AutopilotEvent2 event) {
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
     * Only the new queue is rewritten, and only events changed by at least one replaceCaseId call
     * are passed to updateEvents.
     */
    public void applyParams(Map<String, String> params) {
        List<AutopilotEvent2> rawEvents = eventStorage.loadEvents(false);

        List<AutopilotEvent2> updatedEvents = new ArrayList<>();
        for (final AutopilotEvent2 event : rawEvents) {
            AutopilotEvent2.Builder event2Builder = event.toBuilder();
            boolean modified = false;
            for (Map.Entry<String, String> param : params.entrySet()) {
                modified |= event2Builder.replaceCaseId(param.getKey(), param.getValue());
            }

            if (modified) {
                final AutopilotEvent2 updatedEvent = event2Builder.build();
                updatedEvents.add(updatedEvent);
            }
        }

        eventStorage.updateEvents(updatedEvents);
    }
}
