package net.vallara.autopilot.core.topicconfig;

import android.content.Context;

import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfo;

/**
 * Builds a topic's fetch state from its stored update info and the fetch interval of its type.
 */
public final class TopicConfigFactory {

    private TopicConfigFactory() {
    }

    /**
     * Null only for a null topic. Without update info the topic holds its default case and was
     * never fetched.
     */
    public static TopicConfig create(Context context, ConfigSettings settings, Topic topic, TopicUpdateInfo info) {
        if (topic == null) {
            return null;
        }
        int interval;
        switch (topic.getType()) {
            case OBJECTS:
                interval = settings.getObjectsGetInterval();
                break;
            case RTOT_POPUP:
                interval = settings.getRtotPopupGetInterval();
                break;
            case ONE_TIME:
                interval = settings.getOneTimeGetInterval();
                break;
            default:
                interval = settings.getTimerGetInterval();
                break;
        }
        if (info == null) {
            return new TopicConfig(topic.getTopicId(), "", true, topic.getType(), 0L, interval);
        }
        return new TopicConfig(topic.getTopicId(), info.getCaseId(), info.isDefault(), topic.getType(), info.getLastFetchSuccessTime(), interval);
    }
}
