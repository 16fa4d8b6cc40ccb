/*
 * Immutable record of which case a topic last fetched successfully, when that fetch happened and
 * whether the case was the default; a null case id is stored as an empty string, so it fits the
 * NOT NULL column.
 */
package net.vallara.autopilot.core.topicinfo.model;

public final class TopicUpdateInfo {

    private final String caseId;
    private final long lastFetchSuccessTime;
    private final String topicId;
    private final boolean isDefault;


    public TopicUpdateInfo(String topicId, String caseId, long lastFetchSuccessTime, boolean isDefault) {
        this.topicId = topicId;
        this.isDefault = isDefault;
        if (caseId != null) {
            this.caseId = caseId;
        } else {
            this.caseId = "";
        }
        this.lastFetchSuccessTime = lastFetchSuccessTime;
    }

    public String getCaseId() {
        return caseId;
    }

    public long getLastFetchSuccessTime() {
        return lastFetchSuccessTime;
    }

    public String getTopicId() {
        return topicId;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
