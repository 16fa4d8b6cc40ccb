package net.vallara.autopilot.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleEvaluatorTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void onlySegmentsAdmittingTheDeviceGiveTheirCases() {
        JsonObject device = json("{\"ap_segment\":20,\"time_zone\":8,\"bundle_id\":\"Com.Pelvinia.App\","
                + "\"device_brand\":\"acme\",\"app_version\":\"1.10\"}");
        JsonObject tree = json("{"
                // Every condition holds: ratio 50 admits segment 20, case-insensitive "in", 1.10 > 1.9.
                + "\"match\":{\"max_test_user_ratio\":50,\"audience\":{"
                + "\"time_zone\":{\"values\":[{\"op\":\"ge\",\"value\":8}]},"
                + "\"bundle_id\":{\"values\":[{\"op\":\"in\",\"value\":[\"com.pelvinia.app\"]}]},"
                + "\"device_brand\":{\"operation\":\"or\",\"values\":[{\"op\":\"eq\",\"value\":\"x\"},{\"op\":\"eq\",\"value\":\"ACME\"}]},"
                + "\"app_version\":{\"values\":[{\"op\":\"gt\",\"value\":\"1.9\"}]}},"
                + "\"cases\":[{\"case_id\":\"a\"}]},"
                // Ratio 20 admits segments 0 to 19 only.
                + "\"ratio\":{\"max_test_user_ratio\":20,\"cases\":[{\"case_id\":\"b\"}]},"
                // "and" fails on the second value.
                + "\"and\":{\"max_test_user_ratio\":100,\"audience\":{\"time_zone\":{\"values\":["
                + "{\"op\":\"gt\",\"value\":0},{\"op\":\"lt\",\"value\":8}]}},\"cases\":[{\"case_id\":\"c\"}]},"
                // The device has no model, so a condition on it fails this segment alone.
                + "\"model\":{\"max_test_user_ratio\":100,\"audience\":{\"device_model\":{\"values\":["
                + "{\"op\":\"eq\",\"value\":\"x1\"}]}},\"cases\":[{\"case_id\":\"d\"}]}}");

        assertEquals(json("{\"case_id\":\"a\"}"),
                RuleEvaluator.filterVariations(RuntimeEnvironment.getApplication(), device, tree));
    }
}
