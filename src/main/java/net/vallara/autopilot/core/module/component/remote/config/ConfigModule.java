package net.vallara.autopilot.core.module.component.remote.config;

import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

/**
 * Default-case store: each topic's default case from the bundled config, kept up to date through
 * config updates.
 */
public abstract class ConfigModule extends CachedModule implements ConfigListener {

    public abstract TopicCase getDefaultCase(String topicId);

    /**
     * The default cases of the topics; topics without one are skipped. Never null.
     */
    public abstract List<TopicCase> loadTopicCases(List<String> topicIds);

    /**
     * The default cases that the last update replaced or removed. Never null.
     */
    public abstract List<TopicCase> getDeletedTopicCases();
}
