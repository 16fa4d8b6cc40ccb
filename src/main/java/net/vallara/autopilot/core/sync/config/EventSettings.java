/*
 * Holds sampling settings for app events, keyed by event name, and for topic events, keyed by
 * topic id, plus a default sampling flag. toString writes the two maps to a JSON object whose
 * values are each entry's own toString text, and fromJson parses that text back. The two methods
 * must therefore agree on the keys appEvents, topicEvents and isSampleEventDefault. The public
 * constructor builds the maps from lists, while fromJson uses the private map constructor because
 * its keys come from the JSON.
 */
package net.vallara.autopilot.core.sync.config;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.sampling.SampledEvent;
import net.vallara.autopilot.core.sampling.TopicEventConfig;
import net.vallara.autopilot.utils.CollectionUtils;

public final class EventSettings {
    private final Map<String, SampledEvent> appEvents;
    private final Map<String, TopicEventConfig> topicEvents;
    private final boolean sampleEventDefault;

    public EventSettings(List<SampledEvent> appEvents, List<TopicEventConfig> topicEvents, boolean isSampleEventDefault) {
        Map<String, SampledEvent> appEventsMap = new HashMap<>();
        // Null entries are skipped, and if two events share a name, the later one in the list
        // replaces the earlier one.
        for (SampledEvent sampledEvent : appEvents) {
            if (sampledEvent != null) {
                appEventsMap.put(sampledEvent.getEventName(), sampledEvent);
            }
        }
        this.appEvents = CollectionUtils.wrapMap(appEventsMap);

        Map<String, TopicEventConfig> topicEventsMap = new HashMap<>();
        for (TopicEventConfig topicEventConfig : topicEvents) {
            if (topicEventConfig != null) {
                topicEventsMap.put(topicEventConfig.getTopicId(), topicEventConfig);
            }
        }
        this.topicEvents = CollectionUtils.wrapMap(topicEventsMap);
        this.sampleEventDefault = isSampleEventDefault;
    }

    public Map<String, SampledEvent> getAppEvents() {
        return appEvents;
    }

    public Map<String, TopicEventConfig> getTopicEvents() {
        return topicEvents;
    }

    public boolean isSampleEventDefault() {
        return sampleEventDefault;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        JsonObject appEventsJson = new JsonObject();
        JsonObject topicEventsJson = new JsonObject();
        for (Map.Entry<String, SampledEvent> entry : appEvents.entrySet()) {
            // Each value is stored as a JSON string holding its own serialized form rather than as
            // a nested object, which is why fromJson reads it with asString before parsing it
            // again.
            appEventsJson.addProperty(entry.getKey(), entry.getValue().toString());
        }
        for (Map.Entry<String, TopicEventConfig> entry : topicEvents.entrySet()) {
            topicEventsJson.addProperty(entry.getKey(), entry.getValue().toString());
        }
        json.add("appEvents", appEventsJson);
        json.add("topicEvents", topicEventsJson);
        json.addProperty("isSampleEventDefault", sampleEventDefault);
        return json.toString();
    }

    public static EventSettings fromJson(String str) {
        // Null or empty input yields null, as does input lacking either the appEvents or the
        // topicEvents object.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        JsonObject json = JsonHelper.parseJsonObject(str);
        JsonObject appEventsJson = JsonHelper.getJsonObject(json, "appEvents");
        JsonObject topicEventsJson = JsonHelper.getJsonObject(json, "topicEvents");
        if (appEventsJson == null || topicEventsJson == null) {
            return null;
        }
        // A missing flag defaults to false, so {"appEvents":{},"topicEvents":{}} gives two empty
        // maps and false.
        Boolean defaultValue = JsonHelper.getBoolean(json, "isSampleEventDefault");
        if (defaultValue == null) {
            defaultValue = false;
        }

        Map<String, SampledEvent> appEventsMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : appEventsJson.entrySet()) {
            SampledEvent sampledEvent = SampledEvent.fromJson(JsonHelper.asString(entry.getValue()));
            // Entries that fail to parse are dropped and the rest are kept, so one bad entry does
            // not reject the whole settings.
            if (sampledEvent != null) {
                appEventsMap.put(entry.getKey(), sampledEvent);
            }
        }

        Map<String, TopicEventConfig> topicEventsMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : topicEventsJson.entrySet()) {
            TopicEventConfig topicEventConfig = TopicEventConfig.fromJson(JsonHelper.asString(entry.getValue()));
            if (topicEventConfig != null) {
                topicEventsMap.put(entry.getKey(), topicEventConfig);
            }
        }

        // Both arguments are HashMaps, so overload resolution picks the private map constructor,
        // which keeps the JSON keys as given instead of reading them from each entry.
        return new EventSettings(appEventsMap, topicEventsMap, defaultValue);
    }

    private EventSettings(Map<String, SampledEvent> appEvents, Map<String, TopicEventConfig> topicEvents, boolean isSampleEventDefault) {
        this.appEvents = CollectionUtils.wrapMap(appEvents);
        this.topicEvents = CollectionUtils.wrapMap(topicEvents);
        this.sampleEventDefault = isSampleEventDefault;
    }
}
