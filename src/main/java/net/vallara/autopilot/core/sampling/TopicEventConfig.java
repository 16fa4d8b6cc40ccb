/*
 * Holds one topic's sampling flags, keyed by event name, and converts them to and from JSON text.
 * toString writes topicId and a topicEventStatus object whose values are each SampledEvent's own
 * JSON string, and fromJson reads that shape back. isEventSampled returns the flag for a listed
 * event and null for an unlisted one, so callers can fall back to a default.
 */
package net.vallara.autopilot.core.sampling;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.utils.CollectionUtils;

public final class TopicEventConfig {
    private final String topicId;
    private final Map<String, SampledEvent> eventStatuses;

    /**
     * The map is stored as given; fromJson uses this constructor.
     */
    public TopicEventConfig(String topicId, Map<String, SampledEvent> eventStatuses) {
        this.topicId = topicId;
        this.eventStatuses = eventStatuses;
    }

    /**
     * Constructor.
     *
     * @param topicId       Topic id.
     * @param eventStatuses Sampled events of the topic.
     */
    public TopicEventConfig(String topicId, List<SampledEvent> eventStatuses) {
        // Null entries are skipped, and when two events share a name the later one wins. The map
        // is wrapped by CollectionUtils.toImmutableMap.
        this.topicId = topicId;
        Map<String, SampledEvent> map = new HashMap<>();
        for (SampledEvent event : eventStatuses) {
            if (event != null) {
                map.put(event.getEventName(), event);
            }
        }

        this.eventStatuses = CollectionUtils.toImmutableMap(map);
    }

    public static TopicEventConfig fromJson(String jsonString) {
        JsonObject jsonObject = JsonHelper.parseJsonObject(jsonString);

        String topicId = JsonHelper.getString(jsonObject, "topicId");

        Map<String, SampledEvent> sampledEvents = new HashMap<>();
        JsonObject topicEventStatus = JsonHelper.getJsonObject(jsonObject, "topicEventStatus");
        // A missing topicEventStatus rejects the whole config. Entries that fail to parse are only
        // skipped one by one.
        if (topicEventStatus == null) {
            return null;
        }

        for (Map.Entry<String, JsonElement> entry : topicEventStatus.entrySet()) {
            SampledEvent sampledEvent = SampledEvent.fromJson(JsonHelper.asString(entry.getValue()));
            if (sampledEvent != null) {
                // Entries are keyed by the JSON key, not by the event_name inside each value.
                sampledEvents.put(entry.getKey(), sampledEvent);
            }
        }

        return new TopicEventConfig(topicId, sampledEvents);
    }

    /**
     * The id of the topic.
     *
     * @return The topic id.
     */
    public String getTopicId() {
        return topicId;
    }

    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("topicId", topicId);
        JsonObject eventsStatuesJsonObject = new JsonObject();
        for (Map.Entry<String, SampledEvent> entry : eventStatuses.entrySet()) {
            // Each value is added as a JSON string, so the result is JSON text nested inside JSON,
            // which fromJson unpacks with asString.
            eventsStatuesJsonObject.addProperty(entry.getKey(), entry.getValue().toString());
        }
        jsonObject.add("topicEventStatus", eventsStatuesJsonObject);
        return jsonObject.toString();
    }

    /**
     * Null means the event is not listed, which is different from false meaning it is listed but
     * not sampled.
     */
    public Boolean isEventSampled(String eventName) {
        if (!eventStatuses.containsKey(eventName)) {
            return null;
        }

        return eventStatuses.get(eventName).isSampled();
    }
}
