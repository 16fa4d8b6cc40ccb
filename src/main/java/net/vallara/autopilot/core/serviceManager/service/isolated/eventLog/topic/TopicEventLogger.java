/*
 * Decides whether a topic event may be logged and, if so, fills an AutopilotEventData builder for
 * it. logTopicEvent looks up the topic and its stored VariationEntry, applies the sampling gate,
 * and calls validateEvent to check the event name, parameter keys and object id against the
 * topic's metadata and source. Only after every check passes does it add the case, object ids and
 * indexed parameters to the builder. A rejected event leaves the builder untouched, and
 * logTopicEvent returns false. Failures report an assertion, except the sampling rejection, which
 * only writes a debug log.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.topic;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.core.event.data.EventCase;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMeta;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicSource;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.module.component.local.task.VariationEntry;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.RuleIdUtils;

/**
 * Validates topic events and fills the event builder with case and parameter data.
 */
class TopicEventLogger extends BaseEventLogger {

    /**
     * These names skip the event-meta check in validateEvent. TopicConfig.logTestEvent sends
     * "test", so that event passes even for a topic whose metadata does not list it.
     */
    private static final List<String> TEST_EVENT_NAMES = Collections.unmodifiableList(
            Arrays.asList("test", "test_sent"));

    private final TopicManager topicRegistry;
    /**
     * Holds one VariationEntry per topic id, and its case id becomes the EventCase case id.
     * Entries of this kind are written by saveVariation, as TopicConfig.shouldDeliver does.
     */
    private final BackgroundTask variationStore;
    private final SampleManager sampler;
    /**
     * Supplies the allowed event names per topic that checkEventInTopic compares against.
     */
    private final TopicEventMetaModel eventMetaStore;

    TopicEventLogger(Context context, ModuleName account, AppInfoModule appInfoModule, SessionTimerComponent sessionTimerComponent,
                     ConfigState configState, TopicManager topicRegistry, BackgroundTask variationStore,
                     SampleManager sampler, TopicEventMetaModel eventMetaStore) {
        super(context, account, appInfoModule, sessionTimerComponent, configState);
        this.topicRegistry = topicRegistry;
        this.variationStore = variationStore;
        this.sampler = sampler;
        this.eventMetaStore = eventMetaStore;
    }

    /**
     * Returns true only when the builder was filled. All lookups and validation run before the
     * first builder call, so a false result means nothing was added.
     */
    @Override
    protected boolean logTopicEvent(AutopilotEvent event, AutopilotEventData.Builder eventBuilder) {
        String topicId = event.getTopicId();
        String eventName = event.getEventName();
        Map<String, String> params = event.getParams();
        String objectId = event.getObjectId();

        Topic topic = topicRegistry.getTopic(topicId);
        if (topic == null) {
            AssertionReporter.reportAssertion(context, "logTopicEvent error: topic '" + topicId + "' is not found.");
            return false;
        }

        // Without an entry there is no case id to attach, so the event is dropped with an
        // assertion.
        VariationEntry variationEntry = variationStore.getVariationEntry(topicId);
        if (variationEntry == null) {
            AssertionReporter.reportAssertion(context,
                    "logTopicEvent error : PLEASE CALL (getString/getDouble/getBoolean/getMember/getResource) WITH topic '" + topicId + "'  FIRST!!!");
            return false;
        }

        // Both conditions must hold to drop the event. A sampled-out user still logs when the case
        // id is non-empty and not a rule id. A sampled-in user logs whatever the case id is.
        if (!sampler.isTopicEventAllowed(topicId, eventName) && (TextUtils.isEmpty(variationEntry.getCaseId()) || RuleIdUtils.isRuleId(variationEntry.getCaseId()))) {
            AutopilotLog.logDebug("EventLogger ", "NoSampleUser does not upload app_event with empty case_id");
            return false;
        }

        String caseId = variationEntry.getCaseId();
        TopicType2 type = topic.getType();
        TopicSource source = topic.getSource();

        boolean isObjects = type == TopicType2.OBJECTS;

        // validateEvent returns true on failure, so true here means reject.
        if (validateEvent(topicId, eventName, params, objectId, isObjects, source)) return false;

        eventBuilder.addCase(new EventCase(topicId, caseId, type.getValue()));
        // Validation has already required a non-empty objectId for OBJECTS topics.
        if (isObjects) {
            eventBuilder.addObjectId(objectId);
        }

        // This is a second addObjectId call, with the source's object id. An OBJECTS topic with
        // params therefore adds two object ids. validateEvent has already rejected unknown keys,
        // so each key here maps to an index.
        if (params != null && params.size() > 0 && source != null) {
            eventBuilder.addObjectId(source.getObjectId());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                int order = source.getParamIndex(entry.getKey());
                if (order != -1) {
                    eventBuilder.putParam(order, entry.getValue());
                }
            }
        }

        return true;
    }

    /**
     * Returns true on the first failed check, in this order: empty topic id, event name not listed
     * in the meta, an unknown parameter key, then an object id that does not fit the topic type.
     * Each failure reports its own assertion.
     */
    private boolean validateEvent(String topicId, String eventName, Map<String, String> params, String objectId, boolean isObjects, TopicSource source) {
        if (TextUtils.isEmpty(topicId)) {
            AssertionReporter.reportAssertion(context, "EventLogger topic_id not found");
            return true;
        }

        if (!TEST_EVENT_NAMES.contains(eventName)) {
            TopicEventMeta eventMeta = eventMetaStore.getTopicEventMeta(topicId);
            if (eventMeta == null) {
                AssertionReporter.reportAssertionWithHint(context, "EventLogger topicEventMeta is null");
                return true;
            }
            if (!checkEventInTopic(eventName, eventMeta)) return true;
        }

        // Holds the first unknown key, or, when the source is null, every key in list form, such
        // as "[a, b]".
        String missingParam = "";
        boolean paramIsMissing = false;
        if (params != null && params.size() > 0) {
            if (source != null) {
                for (String key : params.keySet()) {
                    int order = source.getParamIndex(key);
                    if (order == -1) {
                        paramIsMissing = true;
                        missingParam = key;
                        break;
                    }
                }
            } else {
                paramIsMissing = true;
                missingParam = params.keySet().toString();
            }
        }

        if (paramIsMissing) {
            AssertionReporter.reportAssertion(context, "logTopicEvent error: parameter/s '" + missingParam + "' is not found in topic '" + topicId + "'.");
            return true;
        }

        // TextUtils.isEmpty treats null and "" alike, so an OBJECTS topic needs a real object id
        // and any other topic must have none.
        if (isObjects && TextUtils.isEmpty(objectId)) {
            AssertionReporter.reportAssertion(context, "logTopicEvent error: topic event '"
                    + eventName + "' in objects topic '" + topicId + "' should be logged by using AutopilotObject");

            return true;
        }

        if (!isObjects && !TextUtils.isEmpty(objectId)) {
            AssertionReporter.reportAssertion(context, "logTopicEvent error: topic event '"
                    + eventName + "' in topic '" + topicId + "' should not be logged by using AutopilotObject");
            return true;
        }
        return false;
    }

    /**
     * Returns true when the event name is listed, which is the opposite sense to validateEvent. A
     * missing name is reported here, so the caller adds no second assertion.
     */
    private boolean checkEventInTopic(String eventName, TopicEventMeta eventMeta) {
        List<String> eventNames = eventMeta.getEventNames();
        boolean missingEvent = !eventNames.contains(eventName);
        if (missingEvent) {
            AssertionReporter.reportAssertion(context, "logTopicEvent error: topic event '"
                    + eventName + "' is not found in topic '" + eventMeta.getTopicId() + "'.");
        }
        return !missingEvent;
    }
}
