/*
 * Declares operations over topic configurations: lookups by topic id, preloading a list of topics,
 * saving a TopicCase with an optional local-storage update, applying a RemoteConfig, and
 * collecting resources for a list of topics.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.resource.Resource;

/**
 * Store of topic configurations.
 */
public interface TopicConfigStore {

    TopicCase getTopicConfigById(String topicId);

    void preloadTopics(List<String> topicIds);

    void saveTopicConfig(TopicCase topicCase, boolean updateLocalStorage);

    void applyUpdate(RemoteConfig remoteConfig);

    List<Resource> getResources(List<String> topics);

    TopicCase getTopicConfig(String topicId);
}
