/*
 * Checks occasion value-management topic cases. Every case has its initial_value state_properties
 * and each floating_fun.funs entry checked, and non-default cases must also have only the keys
 * initial_value and floating_fun. Each fun entry must get past d_2.a with its "exps" string
 * without a d_2 exception, and its vars values must name known variables. A failure is reported
 * through AssertionReporter and returns false.
 */
package net.vallara.autopilot.core.occasion;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import g.a.a.o.b.d_2;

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

public class OccasionValueValidator implements OccasionTopicValidator {

    /**
     * The state and strategy checks run first, and a null config is then accepted without the key
     * check.
     */
    private static boolean checkValueVariations(Context context, JsonObject data) {
        if (!checkValueState(context, data)) {
            return false;
        }

        if (data == null) {
            return true;
        }

        Set<String> keys = data.keySet();

        Set<String> supportedVariations = new HashSet<>(Arrays.asList(
                "initial_value",
                "floating_fun"
        ));
        if (!supportedVariations.containsAll(keys)) {
            AssertionReporter.reportAssertion(context, "err: unsupported variation in occasion value management topic, please upgrade the Autopilot SDK to the latest version.");
            return false;
        }

        return true;
    }

    /**
     * A state_properties object is rejected only when it has at least one entry; an empty object
     * passes.
     */
    private static boolean checkValueState(Context context, JsonObject data) {
        JsonObject initial_value_data = JsonHelper.getJsonObject(data, "initial_value");
        JsonObject state_property_data = JsonHelper.getJsonObject(initial_value_data, "state_properties");
        if (state_property_data != null && state_property_data.size() > 0) {
            AssertionReporter.reportAssertion(context, "err: occasion trigger state is not supported in current version, please upgrade the Autopilot SDK to latest version.");
            return false;
        }

        JsonObject floating_fun_data = JsonHelper.getJsonObject(data, "floating_fun");
        JsonObject funs = JsonHelper.getJsonObject(floating_fun_data, "funs");
        if (funs != null) {
            for (Map.Entry<String, JsonElement> entry : funs.entrySet()) {
                if (!checkSlidingStrategy(context, JsonHelper.toJsonObject(entry.getValue()))) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public List<TopicType2> getTopicType() {
        return Collections.singletonList(TopicType2.OCCASION_VALUE_MGT);
    }

    /**
     * A c_2 exception from d_2.a is caught and ignored, so checking goes on to vars. Only a d_2
     * exception rejects the strategy.
     */
    private static boolean checkSlidingStrategy(Context context, JsonObject data) {
        String strategy = JsonHelper.getString(data, "exps");
        try {
            d_2.a(strategy);
        } catch (g.a.a.o.a.c_2 e) {

        } catch (g.a.a.o.a.d_2 e) {
            AssertionReporter.reportAssertion(context, "err: unsupported occasion sliding strategy '" + strategy + "', please upgrade the Autopilot SDK to latest version.");
            return false;
        }

        JsonObject vars = JsonHelper.getJsonObject(data, "vars");
        if (vars != null) {
            List<String> supportedVariables = Arrays.asList("current_day_count",
                    "life_time_count",
                    "second_since_last_action");
            // The values of vars are checked, not its keys. {"x":"life_time_count"} passes, while
            // {"x":"hours"} reports 'hours' and fails.
            for (Map.Entry<String, JsonElement> e : vars.entrySet()) {
                String v = JsonHelper.asString(e.getValue());
                if (!supportedVariables.contains(v)) {
                    AssertionReporter.reportAssertion(context, "err: unsupported variable '" + v + "' in occasion sliding strategy, please upgrade the Autopilot SDK to latest version.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Default cases run only the state and strategy checks, without the allowed-key check.
     */
    @Override
    public boolean validate(Context context, TopicCase topicCase) {
        if (topicCase.isDefault()) {
            return checkValueState(context, topicCase.getConfig());
        } else {
            return checkValueVariations(context, topicCase.getConfig());
        }
    }
}
