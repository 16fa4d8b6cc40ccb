package net.vallara.autopilot.core.framework.data.model.topiccase;

import com.google.gson.JsonObject;

/**
 * One case of a topic: its id, name, language and variations object ({name: variation}), whether it
 * is the topic's default case, and the state of its resources. Immutable; TopicCaseBuilder makes
 * changed copies.
 */
public final class TopicCase {
    private final String topicId;
    private final String caseId;
    private final String name;
    private final String language;
    private final JsonObject config;
    private final boolean isDefault;
    private final CompletionState state;

    TopicCase(String topicId, String caseId, String name, String language, JsonObject config, boolean isDefault, CompletionState state) {
        this.topicId = topicId;
        this.caseId = caseId == null ? "" : caseId;
        this.name = name;
        this.language = language;
        this.config = config;
        this.isDefault = isDefault;
        this.state = state;
    }

    public String getTopicId() {
        return topicId;
    }

    /**
     * "" for a default case.
     */
    public String getCaseId() {
        return caseId;
    }

    public String getCategory() {
        return caseId;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Stored with a served variation: a default case is the one a topic has before any case is
     * assigned.
     */
    public boolean isAvailable() {
        return isDefault;
    }

    /**
     * The variations object, keyed by variation name.
     */
    public JsonObject getConfig() {
        return config;
    }

    public CompletionState getResourceStatus() {
        return state;
    }

    public CompletionState getState() {
        return state;
    }

    /**
     * True unless some resource is still to be downloaded.
     */
    public boolean isResourceReady() {
        return state != CompletionState.NOT_COMPLETE;
    }
}
