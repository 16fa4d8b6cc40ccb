/*
 * Checks occasion constraint-management topic cases before they are used. Default cases only have
 * their interval units checked, while other cases must also use only a fixed set of top-level
 * keys. The objects under action_interval, trigger_interval and action_conditional_interval are
 * checked recursively: an object with a "unit" field must use "s", and an object without one has
 * each child value checked the same way. A failure is reported through AssertionReporter and makes
 * validate return false.
 */
package net.vallara.autopilot.core.occasion;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.services.features.main.config.validation.OccasionTopicValidator;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.utils.AssertionReporter;

public class OccasionConstraintValidator implements OccasionTopicValidator {
    /**
     * Intervals are checked before the allowed keys, so an interval error is reported first. A
     * null config is accepted once its intervals pass.
     */
    private static boolean checkConstraintVariations(Context context, JsonObject data) {
        if (!checkIntervals(context, data)) {
            return false;
        }

        if (data == null) {
            return true;
        }

        Set<String> keys = data.keySet();

        Set<String> supportedVariations = new HashSet<>(Arrays.asList(
                "user_active_time",
                "min_action_value",
                "trigger_interval",
                "action_interval",
                "action_conditional_interval",
                "action_active_time"
        ));
        // Any key outside the set fails, so {"trigger_interval":…, "foo":…} is rejected because of
        // "foo". An empty object passes.
        if (!supportedVariations.containsAll(keys)) {
            AssertionReporter.reportAssertion(context, "err: unsupported variation in occasion constraint management topic, please upgrade the Autopilot SDK to the latest version.");
            return false;
        }
        return true;
    }

    private static boolean checkIntervals(Context context, JsonObject data) {
        JsonObject action_interval = JsonHelper.getJsonObject(data, "action_interval");
        JsonObject trigger_interval = JsonHelper.getJsonObject(data, "trigger_interval");
        JsonObject action_conditional_interval =JsonHelper.getJsonObject(data, "action_conditional_interval");

        return checkIntervalUnit(context, action_interval) &&
                checkIntervalUnit(context, trigger_interval) &&
                checkIntervalUnit(context, action_conditional_interval);
    }

    @Override
    public List<TopicType2> getTopicType() {
        return Collections.singletonList(TopicType2.OCCASION_CONSTRAINT_MGT);
    }

    /**
     * A null interval is accepted, because the key is optional. For example,
     * {"daily":{"unit":"s"},"weekly":{"unit":"m"}} passes "daily", then reports 'm' and returns
     * false.
     */
    private static boolean checkIntervalUnit(Context context, JsonObject intervalData) {
        if (intervalData == null) {
            return true;
        }

        if (intervalData.has("unit")) {
            String intervalUnit = JsonHelper.getString(intervalData, "unit");
            if (!TextUtils.equals(intervalUnit, "s")) {
                AssertionReporter.reportAssertion(context, "err: unsupported occasion interval unit '" + intervalUnit + "', please upgrade the Autopilot SDK to latest version.");
                return false;
            }

            return true;
        }

        // Without a unit, each child is treated as a nested interval object, and checking stops at
        // the first failing child.
        for (Map.Entry<String, JsonElement> entry : intervalData.entrySet()) {
            if (!checkIntervalUnit(context, JsonHelper.toJsonObject(entry.getValue()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Default cases skip the key check, so they can carry keys that a non-default case would
     * reject.
     */
    @Override
    public boolean validate(Context context, TopicCase topicCase) {
        if (topicCase.isDefault()) {
            return checkIntervals(context, topicCase.getConfig());
        } else {
            return checkConstraintVariations(context, topicCase.getConfig());
        }
    }
}
