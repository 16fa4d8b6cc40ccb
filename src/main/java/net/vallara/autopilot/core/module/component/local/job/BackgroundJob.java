package net.vallara.autopilot.core.module.component.local.job;

import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.CachedModule;

/**
 * Local case store: the cases whose resources are ready, one per topic.
 */
public abstract class BackgroundJob extends CachedModule {

    public abstract TopicCase getCase(String topicId);

    /**
     * The stored cases of the topics; topics without one are skipped. Never null.
     */
    public abstract List<TopicCase> getCases(List<String> topicIds);

    public abstract void saveCases(List<TopicCase> topicCases);

    public abstract void putCase(TopicCase topicCase);

    public abstract void removeCase(String topicId);

    public abstract void removeCases(List<String> topicIds);
}
