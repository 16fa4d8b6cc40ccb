package net.vallara.autopilot.core.module.component.local.task;

/**
 * The case served for a topic: its id and whether it was the default case.
 */
public final class VariationEntry {
    private final String topicId;
    private final String caseId;
    private final boolean available;

    public VariationEntry(String topicId, String caseId, boolean available) {
        this.topicId = topicId;
        this.caseId = caseId == null ? "" : caseId;
        this.available = available;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCaseId() {
        return caseId;
    }

    public boolean isAvailable() {
        return available;
    }
}
