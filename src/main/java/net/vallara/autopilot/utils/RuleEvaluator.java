/*
 * Evaluates JSON targeting rules. filterVariations walks each segment of a match tree and skips
 * segments whose max_test_user_ratio is not above the user's ap_segment. For the rest it checks
 * each audience condition against values in adExtras and picks one case at random from every
 * matching segment. Condition checks go through per-key ConditionOperator objects held in a static
 * map. Each one pulls a typed value from adExtras and compares it with an {op, value} object as a
 * string, a dotted version or an integer. selectCase instead gathers cases from named segment
 * entries and picks one by index. Malformed JSON is caught, reported, and yields an empty
 * JsonObject.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RuleEvaluator {

    /**
     * The adExtras value under this key is read as an integer and compared numerically.
     */
    private static final List<String> timeZoneKeys = Collections.singletonList("time_zone");
    /**
     * These keys are compared as case-insensitive strings.
     */
    private static final List<String> deviceKeys = Arrays.asList(
            "bundle_id", "region",
            "platform", "device_type",
            "device_brand", "device_model");
    /**
     * These keys are compared component by component as dotted numbers via compareVersions.
     */
    private static final List<String> versionKeys = Arrays.asList("app_version", "os_version");

    /**
     * Pairs converting a raw adExtras element with testing the converted value against one {op,
     * value} object; T carries the converted type from the first step to the second.
     */
    private interface ConditionOperator<T> {
        T extract(JsonElement element);

        boolean matches(T extracted, JsonObject matchInfo);
    }

    /**
     * LinkedHashMap keeps insertion order, so conditions are checked as time zone, then device
     * keys, then versions. The raw type lets filterVariations pass each entry to the generic
     * matchCondition.
     */
    private static final Map<String, ConditionOperator> operatorsByKey = new LinkedHashMap<>();

    static {
        for (String key : timeZoneKeys) {
            operatorsByKey.put(key, new ConditionOperator<Integer>() {
                @Override
                public Integer extract(JsonElement element) {
                    // A non-numeric element throws NumberFormatException, which filterVariations
                    // catches and reports.
                    return element.getAsInt();
                }

                @Override
                public boolean matches(Integer extracted, JsonObject matchInfo) {
                    return matchInteger(extracted, matchInfo);
                }
            });
        }
        for (String key : deviceKeys) {
            operatorsByKey.put(key, new ConditionOperator<String>() {
                @Override
                public String extract(JsonElement element) {
                    return element.getAsString();
                }

                @Override
                public boolean matches(String extracted, JsonObject matchInfo) {
                    return matchString(extracted, matchInfo);
                }

            });
        }
        for (String key : versionKeys) {
            operatorsByKey.put(key, new ConditionOperator<String>() {
                @Override
                public String extract(JsonElement element) {
                    return element.getAsString();
                }

                @Override
                public boolean matches(String extracted, JsonObject matchInfo) {
                    return matchVersion(extracted, matchInfo);
                }
            });
        }
    }

    /**
     * Both sides are lowercased, so matching ignores case: "Samsung" eq "SAMSUNG" is true. eq and
     * ne expect value to be a single string, while in and ni expect an array. Any other op throws
     * AssertionError, which filterVariations catches.
     */
    private static boolean matchString(String _value, JsonObject matchInfo) {
        _value = _value.toLowerCase();
        String op = matchInfo.get("op").getAsString();
        JsonElement jValue = matchInfo.get("value");
        switch (op) {
            case "eq":
                return TextUtils.equals(jValue.getAsString().toLowerCase(), _value);
            case "ne":
                return !TextUtils.equals(jValue.getAsString().toLowerCase(), _value);
            case "in":
                JsonArray jArray = jValue.getAsJsonArray();
                for (int i = 0; i < jArray.size(); i++) {
                    if (TextUtils.equals(_value, jArray.get(i).getAsString().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            // The negation of in: true when no array element equals the value, and so also true
            // for an empty array.
            case "ni":
                jArray = jValue.getAsJsonArray();
                for (int i = 0; i < jArray.size(); i++) {
                    if (TextUtils.equals(_value, jArray.get(i).getAsString().toLowerCase())) {
                        return false;
                    }
                }
                return true;
            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }

    /**
     * The relational ops use the sign of compareVersions, which compares components numerically,
     * so "1.10" gt "1.9" is true because 10 > 9. Under in and ni an element counts as equal when
     * compareVersions returns 0, so "1.2" in ["1.2.0"] is true. Both return directly rather than
     * through result.
     */
    private static boolean matchVersion(String _value, JsonObject matchInfo) {
        boolean result;
        String op = matchInfo.get("op").getAsString();
        JsonElement jValue = matchInfo.get("value");
        switch (op) {
            case "gt":
                result = compareVersions(_value, jValue.getAsString()) > 0;
                break;
            case "ge":
                result = compareVersions(_value, jValue.getAsString()) >= 0;
                break;
            case "lt":
                result = compareVersions(_value, jValue.getAsString()) < 0;
                break;
            case "le":
                result = compareVersions(_value, jValue.getAsString()) <= 0;
                break;
            case "eq":
                result = compareVersions(_value, jValue.getAsString()) == 0;
                break;
            case "ne":
                result = compareVersions(_value, jValue.getAsString()) != 0;
                break;
            case "in": {
                JsonArray jArray = jValue.getAsJsonArray();
                for (int i = 0; i < jArray.size(); i++) {
                    if (compareVersions(_value, jArray.get(i).getAsString()) == 0) {
                        return true;
                    }
                }
                return false;
            }
            case "ni": {
                JsonArray jArray = jValue.getAsJsonArray();
                for (int i = 0; i < jArray.size(); i++) {
                    if (compareVersions(_value, jArray.get(i).getAsString()) == 0) {
                        return false;
                    }
                }
                return true;
            }
            default:
                throw new AssertionError("Invalid op : " + op);
        }

        return result;
    }

    /**
     * Only the six relational ops are handled, so in or ni on an integer key throws
     * AssertionError. The condition's value must also be numeric.
     */
    private static boolean matchInteger(Integer _value, JsonObject matchInfo) {
        boolean result;
        String op = matchInfo.get("op").getAsString();
        Integer jValue = matchInfo.get("value").getAsInt();
        switch (op) {
            case "gt":
                result = _value.compareTo(jValue) > 0;
                break;
            case "ge":
                result = _value.compareTo(jValue) >= 0;
                break;
            case "lt":
                result = _value.compareTo(jValue) < 0;
                break;
            case "le":
                result = _value.compareTo(jValue) <= 0;
                break;
            case "eq":
                result = _value.compareTo(jValue) == 0;
                break;
            case "ne":
                result = _value.compareTo(jValue) != 0;
                break;
            default:
                throw new AssertionError("Invalid op : " + op);
        }
        return result;
    }

    /**
     * Math.random() lies in [0, 1), so the index always falls in 0..size-1: with 3 choices, 0.7
     * gives index 2.
     */
    private static JsonObject pickRandom(JsonArray choices) {
        if (choices == null || choices.size() == 0) {
            return new JsonObject();
        }
        return choices.get((int) (Math.random() * choices.size())).getAsJsonObject();
    }

    /**
     * Each name in cases selects an entry of segment. That entry's own cases array is appended to
     * choices in order, and the combined list is indexed by index.
     */
    public static JsonObject selectCase(Context context, JsonObject segment, JsonArray cases, int index) {
        if (cases == null) {
            return new JsonObject();
        }

        try {
            JsonArray choices = new JsonArray();
            for (JsonElement caseName : cases) {
                JsonObject choice = segment.getAsJsonObject(caseName.getAsString());
                choices.addAll(choice.getAsJsonArray("cases"));
            }

            if (choices.size() == 0) {
                return new JsonObject();
            }

            // The modulo wraps indices past the end: with 5 choices, index 7 selects choice 2.
            return choices.get(index % choices.size()).getAsJsonObject();
        } catch (IllegalStateException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        } catch (ClassCastException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        }
        return new JsonObject();
    }

    /**
     * Returns one randomly chosen case from all cases of all matching segments. The result is an
     * empty object when no segment matches or the JSON is malformed.
     */
    public static JsonObject filterVariations(Context context, JsonObject adExtras, JsonObject matchTree) {
        try {
            JsonArray originalCases = new JsonArray();

            for (Map.Entry<String, JsonElement> entry : matchTree.entrySet()) {
                JsonObject segment = entry.getValue().getAsJsonObject();
                // A segment is tested only for users whose ap_segment is below its
                // max_test_user_ratio. With a limit of 30, ap_segment 0..29 is tested, and 30 or
                // above skips the segment.
                int maxSegmentIndex = segment.get("max_test_user_ratio").getAsInt();
                if (adExtras.get("ap_segment").getAsInt() >= maxSegmentIndex) {
                    continue;
                }
                JsonObject audience = segment.getAsJsonObject("audience");

                // A segment matches only if every audience condition holds
                boolean matched = true;
                // Once one condition fails, matched stays false and later operators are not run,
                // though the loop still steps through every key.
                for (Map.Entry<String, ConditionOperator> opsEntry : operatorsByKey.entrySet()) {
                    if (matched) {
                        matched = matchCondition(opsEntry.getKey(), adExtras, audience, opsEntry.getValue());
                    }
                }

                if (matched) {
                    // Cases from all matching segments are concatenated, so a segment with more
                    // cases has a larger share of the random pick.
                    JsonArray cases = segment.getAsJsonArray("cases");
                    if (cases != null) {
                        originalCases.addAll(cases);
                    }
                }
            }
            return pickRandom(originalCases);
        } catch (NullPointerException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        } catch (IllegalStateException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        } catch (ClassCastException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        } catch (AssertionError e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        } catch (NumberFormatException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            AssertionReporter.reportAssertion(context, e.toString());
        }

        return new JsonObject();
    }

    /**
     * A null audience, or one with no entry for this key, does not restrict the segment. A
     * condition on a key that adExtras lacks fails the segment.
     */
    private static <T> boolean matchCondition(String key, JsonObject adExtras, JsonObject audience, ConditionOperator<T> opsHandler) {
        if (audience == null || audience.isEmpty()) {
            return true;
        }

        // Each audience key maps to an object holding a values array of {op, value} conditions and
        // an optional operation that combines them.
        JsonObject valueCondition = audience.getAsJsonObject(key);
        if (valueCondition == null) {
            return true;
        }
        // The adExtras value is needed only once a condition exists for this key.
        if (!adExtras.has(key)) {
            return false;
        }
        T value = opsHandler.extract(adExtras.get(key));
        JsonArray values = valueCondition.getAsJsonArray("values");
        JsonElement operationPart = valueCondition.get("operation");
        // A missing operation defaults to and; any other string is treated as or.
        String operation = operationPart == null ? "and" : operationPart.getAsString();
        // Stops early: under and the first false condition returns false, and under or the first
        // true condition returns true.
        for (int i = 0; i < values.size(); i++) {
            JsonObject targetValueCondition = values.get(i).getAsJsonObject();
            boolean result = opsHandler.matches(value, targetValueCondition);
            if (TextUtils.equals(operation, "and")) {
                if (!result) {
                    return false;
                }
            } else if (result) {
                return true;
            }
        }

        // Reached when nothing stopped the loop: every condition held under and, giving true, or
        // none held under or, giving false. An empty values array therefore passes under and and
        // fails under or.
        return TextUtils.equals(operation, "and");
    }

    /**
     * Returns the difference of the first unequal components, not only -1, 0 or 1: "1.2.5" against
     * "1.2.3" returns 2, and "1.2" against "1.2.0" returns 0. A non-numeric component throws
     * NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);

        // Missing components count as 0
        for (int i = 0; i < maxLength; i++) {
            int part1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
            int part2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return 0;
    }
}
