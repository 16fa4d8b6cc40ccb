/*
 * Topic case that never matches a topic and is not persistent; it only reacts to remote config.
 * Each update first archives the removed topic ids, then applies the config's local cases through
 * inherited store methods, and either step is skipped when its list is null or empty.
 */
package net.vallara.autopilot.core.topic.lifetime;

import com.google.gson.JsonObject;

import java.util.List;

import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.utils.CollectionUtils;

public final class LocalLifeTimeTopicCase extends AbstractLocalLifeTopicCase implements ConfigListener {

    /**
     * Returns NOT_INCLUDE for every topic id and spec, so this case never claims a topic.
     */
    @Override
    public CompletionState matchTopic(String topicId, JsonObject topicSpec) {
        return CompletionState.NOT_INCLUDE;
    }

    @Override
    public void onUpdate(RemoteConfig config) {
        // Removal is handled before the new local cases are applied.
        handleTopicIds(config);
        handleTopicCases(config);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }


    @Override
    public String getCaseName() {
        return "LOCAL_LIFE_TIMETOPIC_CASE";
    }

    private void handleTopicIds(RemoteConfig config) {
        List<String> topicIds = config.getRemovedTopicIds();
        if (CollectionUtils.isNullOrEmpty(topicIds)) {
            return;
        }
        archiveTopicIds(topicIds);
    }

    private void handleTopicCases(RemoteConfig config) {
        List<TopicCase> topicCases = config.getLocalCases();
        if (CollectionUtils.isNullOrEmpty(topicCases)) {
            return;
        }
        applyPendingEvents(topicCases);
    }
}
