/*
 * onInit gathers nine dependencies and fails if any is missing; only then are logger and
 * dispatcher built. The three entry points rely on them being set. storage is shared state:
 * logEvent appends to it and the dispatcher, given the same BackgroundWorker, reads from it.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog;

import java.util.Map;

import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.framework.module.component.sync.SyncTask;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.topic.BaseEventLogger;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.upload.EventDispatcher;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;

/**
 * Builds each event with the account's logger, holds it in the account's queue and lets the
 * dispatcher move the queue into the shared EventStore once the account has its first config.
 * The three entry points share one lock, so a flush never deletes an event added meanwhile.
 */
public final class EventLogComponentImpl extends EventLogComponent {
    private BaseEventLogger logger;
    private BackgroundWorker storage;
    private EventDispatcher dispatcher;

    @Override
    protected boolean onInit() {
        AppInfoModule appInfoModule = getModule(AppInfoModule.class);
        ConfigState configState = getModule(ConfigState.class);
        SampleManager sampleManager = getModule(SampleManager.class);
        SessionTimerComponent sessionTimer = getModule(SessionTimerComponent.class);
        TopicManager topicManager = getService(TopicManager.class);
        TopicEventMetaModel eventMetaModel = getService(TopicEventMetaModel.class);
        BackgroundTask variationStore = getService(BackgroundTask.class);
        EventStore eventStore = getService(EventStore.class);
        storage = getService(BackgroundWorker.class);
        if (appInfoModule == null || configState == null || sampleManager == null || sessionTimer == null
                || topicManager == null || eventMetaModel == null || variationStore == null
                || eventStore == null || storage == null) {
            return false;
        }

        logger = BaseEventLogger.create(context, getName(), appInfoModule, sessionTimer, configState,
                topicManager, variationStore, sampleManager, eventMetaModel);
        dispatcher = new EventDispatcher(context, eventStore, storage, sampleManager, appInfoModule, configState);
        return true;
    }

    @Override
    public synchronized void logEvent(AutopilotEvent event) {
        // A null result drops the event: nothing is stored and no flush is tried.
        AutopilotEventData eventData = logger.buildEvent(event);
        if (eventData == null) {
            return;
        }
        // Storing before the flush check lets this event go out in the same flush.
        storage.add(eventData);
        // The event's kind selects which queue the dispatcher may flush.
        dispatcher.flushIfNeeded(eventData.isObjectsEvent());
    }

    @Override
    public synchronized void logCaseChanges(Map<String, String> caseIds) {
        // Runs under the same lock as logEvent, so case ids are not rewritten while an event is
        // being added or flushed.
        dispatcher.replaceCaseIds(caseIds);
    }

    @Override
    public synchronized void onLanChanged(boolean isObjects) {
        // Flushes the held events of this kind first, then notifies the sync task.
        dispatcher.flushIfNeeded(isObjects);
        // SyncTask is looked up on every call; without it, only the flush happens.
        SyncTask syncTask = getModule(SyncTask.class);
        if (syncTask != null) {
            syncTask.onInitialCompleted(isObjects);
        }
    }
}
