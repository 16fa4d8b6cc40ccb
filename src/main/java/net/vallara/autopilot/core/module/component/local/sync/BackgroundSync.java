package net.vallara.autopilot.core.module.component.local.sync;

import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.CachedModule;

/**
 * Remote case store: the fetched cases whose resources are not downloaded yet, one per topic.
 */
public abstract class BackgroundSync extends CachedModule {

    public abstract TopicCase getCase(String topicId);

    /**
     * The stored cases of the topics; topics without one are skipped. Never null.
     */
    public abstract List<TopicCase> getCases(List<String> topicIds);

    /**
     * Every stored case. Never null.
     */
    public abstract List<TopicCase> getAllCases();

    public abstract void saveCases(List<TopicCase> topicCases);

    public abstract void addCase(TopicCase topicCase);

    public abstract void removeCase(String topicId);

    public abstract void removeCases(List<String> topicIds);
}
