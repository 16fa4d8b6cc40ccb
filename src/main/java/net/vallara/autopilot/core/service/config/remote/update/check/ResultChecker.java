/*
 * ResultChecker holds one fixed list of two validators and runs, in order, those whose type set
 * contains the topic type, stopping at the first rejection.
 */
package net.vallara.autopilot.core.service.config.remote.update.check;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.occasion.OccasionConstraintValidator;
import net.vallara.autopilot.core.occasion.OccasionValueValidator;
import net.vallara.autopilot.core.services.features.main.config.validation.OccasionTopicValidator;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;

/**
 * Checks a parsed case before it is stored. Every validator that covers the topic type must accept
 * the case; types that no validator covers pass.
 */
public final class ResultChecker {
    private final Context context;
    private final List<OccasionTopicValidator> validators;

    public ResultChecker(Context context) {
        // Keeps the application context, so a shorter-lived context passed in is not retained.
        this.context = context.getApplicationContext();
        this.validators = Arrays.asList(new OccasionConstraintValidator(), new OccasionValueValidator());
    }

    public boolean check(TopicCase topicCase, TopicType2 type) {
        // A null case fails even for a type that no validator covers.
        if (topicCase == null) {
            return false;
        }
        for (OccasionTopicValidator validator : validators) {
            // A validator is skipped unless its type set contains the type.
            if (validator.getTopicType().contains(type) && !validator.validate(context, topicCase)) {
                return false;
            }
        }
        return true;
    }
}
