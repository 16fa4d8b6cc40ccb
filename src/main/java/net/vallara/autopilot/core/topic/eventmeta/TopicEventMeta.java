/*
 * Immutable pair of a topic id and the list of event names attached to it, built by the event-meta
 * model from the database or from remote config.
 */
package net.vallara.autopilot.core.topic.eventmeta;

import java.util.List;

public final class TopicEventMeta {
    private final String topicId;
    private final List<String> eventNames;

    public TopicEventMeta(String topicId, List<String> eventNames) {
        this.topicId = topicId;
        this.eventNames = eventNames;
    }

    public List<String> getEventNames() {
        return eventNames;
    }

    public String getTopicId() {
        return topicId;
    }
}
