/*
 * Pairs a topic id with an integer type code; only this package can create it and read the id.
 */
package net.vallara.autopilot.core.topic.sensitivity;

public final class TopicTypeCode {

    private final String topicId;
    private final int typeCode;

    TopicTypeCode(String topicId, int typeCode) {
        this.topicId = topicId;
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    String getTopicId() {
        return topicId;
    }
}
