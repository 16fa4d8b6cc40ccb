/*
 * Immutable description of a topic: id, name, source, type and a flag. The constructor turns
 * ONE_TIME topics whose id starts with "topic-rp" into RTOT_POPUP.
 */
package net.vallara.autopilot.core.topic.sensitivity;

public final class Topic {
    private final String topicId;
    private final String topicName;
    private final TopicSource source;
    private final TopicType2 type;
    private final boolean spLan;

    public Topic(String topicId, TopicType2 type, String topicName, TopicSource source, boolean spLan) {
        this.topicId = topicId;
        // For example, "topic-rp-7" given as ONE_TIME is stored as RTOT_POPUP; every other type is
        // kept as given. topicId is only dereferenced when the type is ONE_TIME, where it must be
        // non-null.
        if (type == TopicType2.ONE_TIME && topicId.startsWith("topic-rp")) {
            this.type = TopicType2.RTOT_POPUP;
        } else {
            this.type = type;
        }
        this.topicName = topicName;
        this.source = source;
        this.spLan = spLan;
    }


    public String getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public TopicSource getSource() {
        return source;
    }

    public TopicType2 getType() {
        return type;
    }

    public boolean isSpLan() {
        return spLan;
    }

    @Override
    public String toString() {
        // The source is not included in this text.
        return "TopicId:" + this.topicId +
                "\n" + "TopicType:" + this.type.getValue() +
                "\n" + "TopicName:" + this.topicName +
                "\n" + "IsSpLan:" + this.spLan;
    }
}
