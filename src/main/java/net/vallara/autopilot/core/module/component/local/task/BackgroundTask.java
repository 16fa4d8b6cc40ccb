package net.vallara.autopilot.core.module.component.local.task;

import java.util.List;

import net.vallara.autopilot.core.module.CachedModule;

/**
 * Served-variation store: the case last served for each topic.
 */
public abstract class BackgroundTask extends CachedModule {

    public abstract VariationEntry getVariationEntry(String topicId);

    /**
     * The stored entries of the topics; topics without one are skipped. Never null.
     */
    public abstract List<VariationEntry> getVariations(List<String> topicIds);

    public abstract void saveVariation(VariationEntry entry);

    public abstract void saveVariations(List<VariationEntry> entries);
}
