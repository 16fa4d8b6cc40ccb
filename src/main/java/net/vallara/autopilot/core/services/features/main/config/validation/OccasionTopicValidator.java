package net.vallara.autopilot.core.services.features.main.config.validation;

import android.content.Context;

import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;

/**
 * Checks the cases of the topic types it names.
 */
public interface OccasionTopicValidator {
    List<TopicType2> getTopicType();

    boolean validate(Context context, TopicCase topicCase);
}
