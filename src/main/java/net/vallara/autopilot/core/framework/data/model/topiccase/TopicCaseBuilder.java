/*
 * Gathers the fields of a TopicCase and passes them to its package-private constructor. A builder
 * starts either from defaults for a topic id or from every field of an existing case, and the
 * setters overwrite fields one at a time. The copy constructor takes the source case's config
 * object itself, not a copy, so changing that object changes both cases unless setConfig replaces
 * it.
 */
package net.vallara.autopilot.core.framework.data.model.topiccase;

import com.google.gson.JsonObject;

/**
 * Builds a TopicCase, from scratch or as a changed copy of another case.
 */
public final class TopicCaseBuilder {
    private String topicId;
    /**
     * A null set later ends up as "" as well, because TopicCase turns a null case id into "".
     */
    private String caseId = "";
    private String name;
    private String language;
    private JsonObject config = new JsonObject();
    private boolean isDefault;
    /**
     * With this default, isResourceReady() is true on the built case until another state is set.
     */
    private CompletionState state = CompletionState.NOT_INCLUDE;

    public TopicCaseBuilder(String topicId) {
        this.topicId = topicId;
    }

    public TopicCaseBuilder(TopicCase topicCase) {
        this.topicId = topicCase.getTopicId();
        this.caseId = topicCase.getCaseId();
        this.name = topicCase.getName();
        this.language = topicCase.getLanguage();
        this.config = topicCase.getConfig();
        this.isDefault = topicCase.isDefault();
        this.state = topicCase.getResourceStatus();
    }

    /**
     * Sets the case id.
     */
    public TopicCaseBuilder setCaseId(String caseId) {
        this.caseId = caseId;
        return this;
    }

    public TopicCaseBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public TopicCaseBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public TopicCaseBuilder setConfig(JsonObject config) {
        this.config = config;
        return this;
    }

    public TopicCaseBuilder setDefault(boolean isDefault) {
        this.isDefault = isDefault;
        return this;
    }

    public TopicCaseBuilder setResourceStatus(CompletionState state) {
        this.state = state;
        return this;
    }

    /**
     * Each call makes a new case from the current fields, and all of them share this builder's
     * config object.
     */
    public TopicCase build() {
        return new TopicCase(topicId, caseId, name, language, config, isDefault, state);
    }
}
