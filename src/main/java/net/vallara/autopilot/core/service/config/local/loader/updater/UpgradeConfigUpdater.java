/*
 * update parses the bundled JSON in one pass and hands one RemoteConfig to the listener. Settings
 * are parsed first because is_support_languages is passed to every default case. Each topic with a
 * known type yields a Topic, a TopicEventMeta and, if set, a sensitivity variation. Its default
 * case is kept only if resultChecker accepts it for that type. Topics known to topicManager but
 * absent from the bundled topics are reported as removed.
 */
package net.vallara.autopilot.core.service.config.local.loader.updater;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.module.config.topic.TopicCaseFactory;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sync.config.ServerConfig;
import net.vallara.autopilot.core.sync.config.SyncSettings;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMeta;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicSource;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;
import net.vallara.autopilot.utils.AutopilotLog;

/**
 * Runs after an app version change. Delivers the bundled config as one RemoteConfig: the topics,
 * their event names, sensitivity variations and default cases, the ids of topics no longer in the
 * config, the SDK settings and the user-property metas.
 *
 * Keys read from the bundled config:
 * topics{id:{topic_type, topic_name, sp_lan, source{object_id, params[]}, events[], sensitivity_variation, variations}},
 * settings{custom_audience_changed_get_interval, connectivity_status_changed_get_interval, timer_get_interval,
 * session_end_delay, is_support_languages, rtot_popup_get_interval, one_time_get_interval, objects_get_interval,
 * download_url, upload_url}, user_properties{label, version, metas[]}.
 */
final class UpgradeConfigUpdater {
    private final Context context;
    private final TopicManager topicManager;
    private final ConfigListener listener;
    private final JsonObject config;
    private final ResultChecker resultChecker;

    UpgradeConfigUpdater(Context context, TopicManager topicManager, ConfigListener listener, JsonObject defaultConfig, ResultChecker resultChecker) {
        this.context = context;
        this.topicManager = topicManager;
        this.listener = listener;
        this.config = defaultConfig;
        this.resultChecker = resultChecker;
    }

    void update() {
        AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Start to apply the bundled config");
        // A missing "topics" object counts as empty, so every topic topicManager knows is then
        // reported as removed.
        JsonObject topicsJson = JsonHelper.getJsonObject(config, "topics");
        if (topicsJson == null) {
            topicsJson = new JsonObject();
        }
        SyncSettings settings = parseSettings(JsonHelper.getJsonObject(config, "settings"));
        // Without settings, or without a true is_support_languages, default cases are built with
        // language support off.
        boolean supportLanguages = settings != null && Boolean.TRUE.equals(settings.getSupportLanguages());

        List<Topic> topics = new ArrayList<>();
        List<TopicEventMeta> eventMetas = new ArrayList<>();
        List<TopicCase> defaultCases = new ArrayList<>();
        Map<String, String> sensitivityVariations = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : topicsJson.entrySet()) {
            String topicId = entry.getKey();
            JsonObject topicJson = JsonHelper.toJsonObject(entry.getValue());
            TopicType2 type = TopicType2.fromName(JsonHelper.getString(topicJson, "topic_type"));
            // A topic without a known type cannot be served; it is left out.
            if (topicJson == null || type == null) {
                AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Unknown topic type for topic '" + topicId + "'");
                continue;
            }
            // Only an explicit true enables sp_lan; an absent or false value gives false.
            boolean spLan = Boolean.TRUE.equals(JsonHelper.getBoolean(topicJson, "sp_lan"));
            Topic topic = new Topic(topicId, type, JsonHelper.getString(topicJson, "topic_name"), parseSource(JsonHelper.getJsonObject(topicJson, "source")), spLan);
            topics.add(topic);
            // Every kept topic gets an event meta, with an empty list when "events" is missing;
            // blank names are dropped.
            eventMetas.add(new TopicEventMeta(topicId, toStringList(JsonHelper.getJsonArray(topicJson, "events"))));
            String sensitivityVariation = JsonHelper.getString(topicJson, "sensitivity_variation");
            if (!TextUtils.isEmpty(sensitivityVariation)) {
                sensitivityVariations.put(topicId, sensitivityVariation);
            }
            // The topic's own variations form its default case.
            TopicCase defaultCase = TopicCaseFactory.create(topicId, topicJson, true, spLan, supportLanguages);
            // A rejected default case drops only the case. The topic and its event meta stay in
            // the config.
            if (defaultCase != null && resultChecker.check(defaultCase, topic.getType())) {
                defaultCases.add(defaultCase);
            }
        }
        List<String> removedTopicIds = new ArrayList<>();
        for (Topic known : topicManager.getAllTopics()) {
            // Checks the raw JSON keys, so a topic skipped above for an unknown type is still not
            // reported as removed.
            if (!topicsJson.has(known.getTopicId())) {
                removedTopicIds.add(known.getTopicId());
            }
        }

        RemoteConfig.Builder builder = new RemoteConfig.Builder();
        builder.setTopics(topics);
        builder.setTopicEventMetas(eventMetas);
        builder.setRemovedTopicIds(removedTopicIds);
        builder.setDefaultCases(defaultCases);
        builder.setSensitivityVariations(sensitivityVariations);
        // Settings and user property config may be null here, when the bundled config has no such
        // object.
        builder.setSettings(settings);
        builder.setUserPropertyConfig(parseUserProperties(JsonHelper.getJsonObject(config, "user_properties")));
        // The listener gets a single config per update, with every collection filled even when
        // empty.
        listener.onUpdate(builder.build());
    }

    private static TopicSource parseSource(JsonObject sourceJson) {
        // A topic without a "source" object is built with a null source.
        if (sourceJson == null) {
            return null;
        }
        return new TopicSource(JsonHelper.getString(sourceJson, "object_id"), toStringList(JsonHelper.getJsonArray(sourceJson, "params")));
    }

    private static SyncSettings parseSettings(JsonObject json) {
        if (json == null) {
            return null;
        }
        // The argument order must match the SyncSettings constructor. Each absent interval is
        // passed as null.
        return new SyncSettings(getInt(json, "custom_audience_changed_get_interval"),
                getInt(json, "connectivity_status_changed_get_interval"),
                getInt(json, "timer_get_interval"),
                getInt(json, "session_end_delay"),
                JsonHelper.getBoolean(json, "is_support_languages"),
                getInt(json, "rtot_popup_get_interval"),
                getInt(json, "one_time_get_interval"),
                getInt(json, "objects_get_interval"),
                JsonHelper.getString(json, "download_url"),
                JsonHelper.getString(json, "upload_url"));
    }

    private static ServerConfig parseUserProperties(JsonObject json) {
        if (json == null) {
            return null;
        }
        List<UserPropertyMeta> metas = new ArrayList<>();
        JsonArray metasJson = JsonHelper.getJsonArray(json, "metas");
        if (metasJson != null) {
            for (JsonElement element : metasJson) {
                JsonObject metaJson = JsonHelper.toJsonObject(element);
                if (metaJson != null) {
                    metas.add(UserPropertyMeta.fromJson(metaJson));
                }
            }
        }
        // A missing version becomes 0; the label may be null.
        Long version = JsonHelper.getLong(json, "version");
        return new ServerConfig(metas, null, JsonHelper.getString(json, "label"), version == null ? 0 : version.intValue());
    }

    private static Integer getInt(JsonObject json, String key) {
        Long value = JsonHelper.getLong(json, key);
        // Values outside the int range wrap: 4294967297 becomes 1.
        return value == null ? null : value.intValue();
    }

    private static List<String> toStringList(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                // Null and empty strings are dropped and the rest keep their order.
                String value = JsonHelper.asString(element);
                if (!TextUtils.isEmpty(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }
}
