package net.vallara.autopilot.core.topicconfig;

import net.vallara.autopilot.core.topic.sensitivity.TopicType2;

/**
 * Fetch state of one topic: the case it holds, when it was last fetched and how often it may be
 * fetched.
 */
public final class TopicConfig {
    private final String topicId;
    private final String caseId;
    private final boolean isDefault;
    private final TopicType2 topicType;
    private final long lastFetchSuccessTime;
    private final long intervalSeconds;

    TopicConfig(String topicId, String caseId, boolean isDefault, TopicType2 topicType, long lastFetchSuccessTime, long intervalSeconds) {
        this.topicId = topicId;
        this.caseId = caseId;
        this.isDefault = isDefault;
        this.topicType = topicType;
        this.lastFetchSuccessTime = lastFetchSuccessTime;
        this.intervalSeconds = intervalSeconds;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getCaseId() {
        return caseId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public TopicType2 getTopicType() {
        return topicType;
    }

    public boolean isLanTopic() {
        return topicType == TopicType2.OBJECTS;
    }

    /**
     * True when a refresh is asked for, when the topic was never fetched, or when its interval has
     * passed since the last fetch.
     */
    public boolean shouldFetch(boolean refresh) {
        if (refresh || lastFetchSuccessTime <= 0) {
            return true;
        }
        return System.currentTimeMillis() - lastFetchSuccessTime >= intervalSeconds * 1000L;
    }
}
