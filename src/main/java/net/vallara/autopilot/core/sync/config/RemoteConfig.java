package net.vallara.autopilot.core.sync.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.topic.eventmeta.TopicEventMeta;
import net.vallara.autopilot.core.engine.topic.data.rule.RuleSpec;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;

/**
 * Immutable holder of one synced configuration. Any field may be null. The sync tasks fill only
 * the parts they change and leave the rest unset.
 */
public final class RemoteConfig {
    private final List<TopicEventMeta> topicSpecs;
    private final List<TopicCase> activeEvents;
    private final List<TopicCase> pendingEvents;
    private final SyncSettings settings;
    private final EventSettings eventSettings;
    private final ServerConfig versionInfo;
    private final Map<String, String> extras;
    private final List<String> names;
    private final List<RuleSpec> ruleSpecs;
    private final List<Topic> eventSpecs;
    private final List<TopicCase> deletedEvents;

    /**
     * eventSpecs, topicSpecs, ruleSpecs, names, activeEvents and deletedEvents go through
     * wrapList, so their getters return read-only views. A null list stays null rather than
     * becoming empty, so readers must null-check.
     */
    public RemoteConfig(List<Topic> eventSpecs, List<TopicEventMeta> topicSpecs, List<RuleSpec> ruleSpecs,
                        List<String> names, List<TopicCase> deletedEvents, List<TopicCase> pendingEvents, List<TopicCase> activeEvents,
                        SyncSettings settings, EventSettings eventSettings, ServerConfig versionInfo, Map<String, String> extras, ConfigCallback callback) {
        this.eventSpecs = wrapList(eventSpecs);
        this.topicSpecs = wrapList(topicSpecs);
        this.ruleSpecs = wrapList(ruleSpecs);
        this.names = wrapList(names);
        this.pendingEvents = pendingEvents;
        this.activeEvents = wrapList(activeEvents);
        this.deletedEvents = wrapList(deletedEvents);
        this.settings = settings;
        this.eventSettings = eventSettings;
        this.versionInfo = versionInfo;
        this.extras = extras;
    }

    public List<RuleSpec> getRuleSpecs() {
        return ruleSpecs;
    }

    public SyncSettings getSettings() {
        return settings;
    }

    public List<TopicCase> getActiveEvents() {
        return activeEvents;
    }

    public List<TopicCase> getPendingEvents() {
        return pendingEvents;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public EventSettings getEventSettings() {
        return eventSettings;
    }

    public List<String> getNames() {
        return names;
    }

    public List<TopicCase> getDeletedEvents() {
        return deletedEvents;
    }

    public List<TopicEventMeta> getTopicSpecs() {
        return topicSpecs;
    }

    public List<Topic> getEventSpecs() {
        return eventSpecs;
    }

    public ServerConfig getVersionInfo() {
        return versionInfo;
    }

    /**
     * Returns a read-only view, not a copy. Writes through the view throw
     * UnsupportedOperationException, but later changes to the caller's list still show through.
     * Null maps to null.
     */
    private static <T> List<T> wrapList(List<? extends T> list) {
        return list == null ? null : Collections.unmodifiableList(list);
    }

    /**
     * Mutable builder with package-visible fields. Every setter stores its argument as is, and any
     * field never set reaches the constructor as null. build() can be called more than once, and
     * each result shares the same list instances.
     */
    public static final class Builder {
        List<Topic> eventSpecs;
        List<TopicEventMeta> topicSpecs;
        List<RuleSpec> ruleSpecs;
        List<String> names;
        List<TopicCase> deletedEvents;
        List<TopicCase> pendingEvents;
        List<TopicCase> activeEvents;
        SyncSettings settings;
        EventSettings eventSettings;
        ServerConfig versionInfo;
        Map<String, String> extras;
        private ConfigCallback callback;

        public Builder setRuleSpecs(List<RuleSpec> ruleSpecs) {
            this.ruleSpecs = ruleSpecs;
            return this;
        }

        public Builder setActiveEvents(List<TopicCase> activeEvents) {
            this.activeEvents = activeEvents;
            return this;
        }

        public Builder setPendingEvents(List<TopicCase> pendingEvents) {
            this.pendingEvents = pendingEvents;
            return this;
        }

        public Builder setNames(List<String> names) {
            this.names = names;
            return this;
        }

        public Builder setDeletedEvents(List<TopicCase> deletedEvents) {
            this.deletedEvents = deletedEvents;
            return this;
        }

        public Builder setTopicSpecs(List<TopicEventMeta> topicSpecs) {
            this.topicSpecs = topicSpecs;
            return this;
        }

        public Builder setEventSpecs(List<Topic> eventSpecs) {
            this.eventSpecs = eventSpecs;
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

        public Builder setVersionInfo(ServerConfig versionInfo) {
            this.versionInfo = versionInfo;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setCallback(ConfigCallback callback) {
            this.callback = callback;
            return this;
        }

        public RemoteConfig build() {
            return new RemoteConfig(eventSpecs, topicSpecs, ruleSpecs, names, deletedEvents, pendingEvents, activeEvents, settings, eventSettings, versionInfo,
                    extras, callback
            );
        }
    }

}
