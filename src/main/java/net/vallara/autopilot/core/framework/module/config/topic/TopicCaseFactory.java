package net.vallara.autopilot.core.framework.module.config.topic;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.utils.TopicResourceUtils;

/**
 * Builds topic cases. A case object reads:
 * {"case_id": "...", "name": "...", "language": "...", "variations": {"name": variation}}.
 */
public final class TopicCaseFactory {

    private TopicCaseFactory() {
    }

    /**
     * Lays the case's variations over a copy of baseConfig, so the case wins, and sets the
     * resource state of the result. Default cases are NOT_INCLUDE. Null for a null case.
     */
    public static TopicCase create(Context context, TopicCase topicCase, JsonObject baseConfig) {
        if (topicCase == null) {
            return null;
        }
        JsonObject config = baseConfig == null ? new JsonObject() : baseConfig.deepCopy();
        for (Map.Entry<String, JsonElement> entry : topicCase.getConfig().entrySet()) {
            config.add(entry.getKey(), entry.getValue());
        }
        CompletionState state = topicCase.isDefault() ? CompletionState.NOT_INCLUDE
                : TopicResourceUtils.getResourceStatus(context, topicCase.getTopicId(), config);
        return new TopicCaseBuilder(topicCase).setConfig(config).setResourceStatus(state).build();
    }

    /**
     * Parses a case object; null when it is null or has no variations object. Localized texts
     * ("langs", "language" of each variation) are kept only when both the topic and the SDK
     * config support languages.
     */
    public static TopicCase create(String topicId, JsonObject caseJson, boolean isDefault, boolean spLan, boolean supportLanguages) {
        JsonObject variations = JsonHelper.getJsonObject(caseJson, "variations");
        if (variations == null) {
            return null;
        }
        variations = variations.deepCopy();
        if (!(spLan && supportLanguages)) {
            for (Map.Entry<String, JsonElement> entry : variations.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    entry.getValue().getAsJsonObject().remove("langs");
                    entry.getValue().getAsJsonObject().remove("language");
                }
            }
        }
        return new TopicCaseBuilder(topicId)
                .setCaseId(JsonHelper.getString(caseJson, "case_id"))
                .setName(JsonHelper.getString(caseJson, "name"))
                .setLanguage(JsonHelper.getString(caseJson, "language"))
                .setConfig(variations)
                .setDefault(isDefault)
                .setResourceStatus(CompletionState.NOT_INCLUDE)
                .build();
    }
}
