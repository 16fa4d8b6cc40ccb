/*
 * Declares the abstract topic config service. It is a Service that also takes remote config
 * updates as a ConfigListener. It offers lookups of topics, variations and status, lists and
 * preloads resources, and keeps a preload topic set that callers add to and remove from.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import java.util.Collection;
import java.util.List;

import net.vallara.autopilot.core.TopicStatusImpl;
import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.resource.Resource;

public abstract class AbstractTopicConfigService extends Service implements ConfigListener {
    public abstract String getTopicId(String variationName);

    abstract public List<Resource> getResources(List<String> topicIds);

    public abstract TopicConfig getVariation(String topicId, String extraData);

    /**
     * In the shown implementation this is getVariation(topic, null), so no extra data is attached.
     */
    public abstract TopicConfig getTopicConfig(String topic);

    abstract public TopicStatusImpl getTopicStatus(String topic);

    abstract public void preloadResources(String topicId);

    abstract public void autoPreload();

    abstract public void updateTopics(List<String> topics);

    abstract public void addTopicsToPreload(Collection<? extends String> topics);

    abstract public void removeTopicsToPreload(Collection<? extends String> topics);
}
