/*
 * Carries one configuration update as a bundle: topics, event metadata, rule specs, removed topic
 * ids, three groups of topic cases, sync and event settings, user-property config and sensitivity
 * variations. Callers fill a Builder with only the parts they have. build() passes every field
 * positionally to the constructor, leaving each unset part null. The sync tasks in this package
 * hand the result to a listener's onUpdate, and readers get the stored values back through plain
 * getters.
 */
package net.vallara.autopilot.core.sync.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.topic.eventmeta.TopicEventMeta;
import net.vallara.autopilot.core.engine.topic.data.rule.RuleSpec;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;

public final class RemoteConfig {
    private final List<TopicEventMeta> topicEventMetas;
    private final List<TopicCase> defaultCases;
    private final List<TopicCase> localCases;
    private final SyncSettings settings;
    private final EventSettings eventSettings;
    private final ServerConfig userPropertyConfig;
    private final Map<String, String> sensitivityVariations;
    private final List<String> removedTopicIds;
    private final List<RuleSpec> ruleSpecs;
    private final List<Topic> topics;
    private final List<TopicCase> fetchedCases;

    /**
     * topics, topicEventMetas, ruleSpecs, removedTopicIds, defaultCases and fetchedCases go through
     * wrapList, so their getters return read-only views. A null list stays null rather than
     * becoming empty, so readers must null-check.
     */
    public RemoteConfig(List<Topic> topics, List<TopicEventMeta> topicEventMetas, List<RuleSpec> ruleSpecs,
                        List<String> removedTopicIds, List<TopicCase> fetchedCases, List<TopicCase> localCases, List<TopicCase> defaultCases,
                        SyncSettings settings, EventSettings eventSettings, ServerConfig userPropertyConfig, Map<String, String> sensitivityVariations, ConfigCallback callback) {
        this.topics = wrapList(topics);
        this.topicEventMetas = wrapList(topicEventMetas);
        this.ruleSpecs = wrapList(ruleSpecs);
        this.removedTopicIds = wrapList(removedTopicIds);
        // localCases, like the settings objects and the sensitivity map, is stored as passed with
        // no read-only view, so a caller still holding the original can change what getLocalCases
        // returns.
        this.localCases = localCases;
        this.defaultCases = wrapList(defaultCases);
        this.fetchedCases = wrapList(fetchedCases);
        this.settings = settings;
        this.eventSettings = eventSettings;
        this.userPropertyConfig = userPropertyConfig;
        this.sensitivityVariations = sensitivityVariations;
    }

    public List<RuleSpec> getRuleSpecs() {
        return ruleSpecs;
    }

    public SyncSettings getSettings() {
        return settings;
    }

    public List<TopicCase> getDefaultCases() {
        return defaultCases;
    }

    public List<TopicCase> getLocalCases() {
        return localCases;
    }

    public Map<String, String> getSensitivityVariations() {
        return sensitivityVariations;
    }

    public EventSettings getEventSettings() {
        return eventSettings;
    }

    public List<String> getRemovedTopicIds() {
        return removedTopicIds;
    }

    public List<TopicCase> getFetchedCases() {
        return fetchedCases;
    }

    public List<TopicEventMeta> getTopicEventMetas() {
        return topicEventMetas;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public ServerConfig getUserPropertyConfig() {
        return userPropertyConfig;
    }

    /**
     * The wildcard bound lets a list of a subtype be returned as List<T>. The unmodifiable view
     * reflects later changes to the source list but throws UnsupportedOperationException on writes
     * through it.
     */
    private static <T> List<T> wrapList(List<? extends T> list) {
        return list == null ? null : Collections.unmodifiableList(list);
    }

    /**
     * Fields are package-private and every setter returns this so calls can be chained. A Builder
     * with nothing set builds a RemoteConfig whose getters all return null. Setters store
     * references without copying, and build() can be called more than once on the same Builder.
     */
    public static final class Builder {
        List<Topic> topics;
        List<TopicEventMeta> topicEventMetas;
        List<RuleSpec> ruleSpecs;
        List<String> removedTopicIds;
        List<TopicCase> fetchedCases;
        List<TopicCase> localCases;
        List<TopicCase> defaultCases;
        SyncSettings settings;
        EventSettings eventSettings;
        ServerConfig userPropertyConfig;
        Map<String, String> sensitivityVariations;
        private ConfigCallback callback;

        public Builder setRuleSpecs(List<RuleSpec> ruleSpecs) {
            this.ruleSpecs = ruleSpecs;
            return this;
        }

        public Builder setDefaultCases(List<TopicCase> defaultCases) {
            this.defaultCases = defaultCases;
            return this;
        }

        public Builder setLocalCases(List<TopicCase> localCases) {
            this.localCases = localCases;
            return this;
        }

        public Builder setRemovedTopicIds(List<String> removedTopicIds) {
            this.removedTopicIds = removedTopicIds;
            return this;
        }

        public Builder setFetchedCases(List<TopicCase> fetchedCases) {
            this.fetchedCases = fetchedCases;
            return this;
        }

        public Builder setTopicEventMetas(List<TopicEventMeta> topicEventMetas) {
            this.topicEventMetas = topicEventMetas;
            return this;
        }

        public Builder setTopics(List<Topic> topics) {
            this.topics = topics;
            return this;
        }

        public Builder setSettings(SyncSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder setEventSettings(EventSettings eventSettings) {
            this.eventSettings = eventSettings;
            return this;
        }

        public Builder setUserPropertyConfig(ServerConfig userPropertyConfig) {
            this.userPropertyConfig = userPropertyConfig;
            return this;
        }

        public Builder setSensitivityVariations(Map<String, String> sensitivityVariations) {
            this.sensitivityVariations = sensitivityVariations;
            return this;
        }

        public Builder setCallback(ConfigCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The argument order must match the constructor's parameter list. fetchedCases, localCases
         * and defaultCases share a type, so swapping two of them would still compile.
         */
        public RemoteConfig build() {
            return new RemoteConfig(topics, topicEventMetas, ruleSpecs, removedTopicIds, fetchedCases, localCases, defaultCases, settings, eventSettings, userPropertyConfig,
                    sensitivityVariations, callback
            );
        }
    }

}
