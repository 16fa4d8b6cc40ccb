/*
 * Builds stored event records from logged events for one account. create returns the only concrete
 * logger, and buildEvent picks the event type, hands topic events to the subclass, then stamps the
 * value, the occasion type, the session id, the account name and the current time.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.topic;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;

/**
 * Turns a logged AutopilotEvent into the stored AutopilotEventData of one account. Type 1 (topic
 * event) when a topic id is given, else type 2 when an action occasion type is given, else type 0.
 */
public abstract class BaseEventLogger {

    protected final Context context;
    private final ModuleName account;
    private final SessionTimerComponent sessionTimerComponent;

    BaseEventLogger(Context context, ModuleName account, AppInfoModule appInfoModule,
                    SessionTimerComponent sessionTimerComponent, ConfigState configState) {
        this.context = context;
        this.account = account;
        this.sessionTimerComponent = sessionTimerComponent;
    }

    /**
     * Always builds a TopicEventLogger and passes every argument on; the topic manager, the
     * variation store, the sample manager and the event meta model go only to that subclass.
     */
    public static BaseEventLogger create(Context context, ModuleName account, AppInfoModule appInfoModule,
                                         SessionTimerComponent sessionTimerComponent, ConfigState configState,
                                         TopicManager topicManager, BackgroundTask variationStore,
                                         SampleManager sampleManager, TopicEventMetaModel eventMetaModel) {
        return new TopicEventLogger(context, account, appInfoModule, sessionTimerComponent, configState,
                topicManager, variationStore, sampleManager, eventMetaModel);
    }

    /**
     * Adds the topic case to the builder; false rejects the event.
     */
    protected abstract boolean logTopicEvent(AutopilotEvent event, AutopilotEventData.Builder eventBuilder);

    /**
     * Returns null when a topic event is rejected.
     */
    public AutopilotEventData buildEvent(AutopilotEvent event) {
        int type;
        // A topic id wins: an event with both a topic id and an action occasion type is type 1,
        // and its occasion type is still copied into the record below.
        if (!TextUtils.isEmpty(event.getTopicId())) {
            type = 1;
        } else if (!TextUtils.isEmpty(event.getActionOccasionType())) {
            type = 2;
        } else {
            type = 0;
        }

        AutopilotEventData.Builder builder = AutopilotEventData.newBuilder(context, event.getEventName(), type);
        // The subclass runs before the common fields are set, so a rejected topic event returns
        // null without reading the session id; types 0 and 2 never reach it.
        if (type == 1 && !logTopicEvent(event, builder)) {
            return null;
        }

        // One clock read feeds both the entry time and the timestamp, so the two are equal in a
        // newly built record.
        long now = System.currentTimeMillis();
        builder.setValue(event.getValue())
                .setActionOccasionType(event.getActionOccasionType())
                .setSessionId(sessionTimerComponent.getSessionId())
                .setAccountId(account.getName())
                .setEntryTime(now)
                .setTimestamp(now);
        return builder.build();
    }
}
