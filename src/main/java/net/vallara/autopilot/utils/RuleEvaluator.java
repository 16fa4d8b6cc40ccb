package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;

import c.e.d.i_2;
import c.e.d.l;
import c.e.d.o;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a test case from a match tree by checking each segment's audience conditions against
 * adExtras.
 */
public class RuleEvaluator {

    private static final List<String> timeZoneKeys = Collections.singletonList("time_zone");
    private static final List<String> deviceKeys = Arrays.asList(
            "bundle_id", "region",
            "platform", "device_type",
            "device_brand", "device_model");
    private static final List<String> versionKeys = Arrays.asList("app_version", "os_version");

    private interface ConditionOperator<T> {
        T extract(l element);

        boolean matches(T extracted, o matchInfo);
    }

    /**
     * LinkedHashMap keeps insertion order, so conditions run as time zone, then device keys, then
     * version keys.
     */
    private static final Map<String, ConditionOperator> operatorsByKey = new LinkedHashMap<>();

    static {
        for (String key : timeZoneKeys) {
            operatorsByKey.put(key, new ConditionOperator<Integer>() {
                @Override
                public Integer extract(l element) {
                    return element.e();
                }

                @Override
                public boolean matches(Integer extracted, o matchInfo) {
                    return matchInteger(extracted, matchInfo);
                }
            });
        }
        for (String key : deviceKeys) {
            operatorsByKey.put(key, new ConditionOperator<String>() {
                @Override
                public String extract(l element) {
                    return element.j();
                }

                @Override
                public boolean matches(String extracted, o matchInfo) {
                    return matchString(extracted, matchInfo);
                }

            });
        }
        for (String key : versionKeys) {
            operatorsByKey.put(key, new ConditionOperator<String>() {
                @Override
                public String extract(l element) {
                    return element.j();
                }

                @Override
                public boolean matches(String extracted, o matchInfo) {
                    return matchVersion(extracted, matchInfo);
                }
            });
        }
    }

    private static boolean matchString(String _value, o matchInfo) {
        // Both the actual value and every expected value are lowercased, so "eq", "ne", "in" and
        // "ni" ignore case.
        _value = _value.toLowerCase();
        String op = matchInfo.a("op").j();
        l jValue = matchInfo.a("value");
        switch (op) {
            case "eq":
                return TextUtils.equals(jValue.j().toLowerCase(), _value);
            case "ne":
                return !TextUtils.equals(jValue.j().toLowerCase(), _value);
            // An empty "in" array matches nothing; an empty "ni" array below matches everything.
            case "in":
                i_2 jArray = jValue.f();
                for (int i = 0; i < jArray.size(); i++) {
                    if (TextUtils.equals(_value, jArray.get(i).j().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            case "ni":
                jArray = jValue.f();
                for (int i = 0; i < jArray.size(); i++) {
                    if (TextUtils.equals(_value, jArray.get(i).j().toLowerCase())) {
                        return false;
                    }
                }
                return true;
            default:
                // Unknown ops throw AssertionError; filterVariations catches it, reports it and
                // returns an empty object for the whole tree.
                throw new AssertionError("Invalid op : " + op);
        }
    }

    private static boolean matchVersion(String _value, o matchInfo) {
        boolean result;
        String op = matchInfo.a("op").j();
        l jValue = matchInfo.a("value");
        switch (op) {
            case "gt":
                // compareVersions throws NumberFormatException on a non-numeric component;
                // filterVariations catches it.
                result = compareVersions(_value, jValue.j()) > 0;
                break;
            case "ge":
                result = compareVersions(_value, jValue.j()) >= 0;
                break;
            case "lt":
                result = compareVersions(_value, jValue.j()) < 0;
                break;
            case "le":
                result = compareVersions(_value, jValue.j()) <= 0;
                break;
            case "eq":
                result = compareVersions(_value, jValue.j()) == 0;
                break;
            case "ne":
                result = compareVersions(_value, jValue.j()) != 0;
                break;
            case "in": {
                i_2 jArray = jValue.f();
                for (int i = 0; i < jArray.size(); i++) {
                    if (compareVersions(_value, jArray.get(i).j()) == 0) {
                        return true;
                    }
                }
                return false;
            }
            case "ni": {
                i_2 jArray = jValue.f();
                for (int i = 0; i < jArray.size(); i++) {
                    if (compareVersions(_value, jArray.get(i).j()) == 0) {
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
     * Only ordering and equality ops are accepted for integers; "in" and "ni" reach the default
     * and throw.
     */
    private static boolean matchInteger(Integer _value, o matchInfo) {
        boolean result;
        String op = matchInfo.a("op").j();
        Integer jValue = matchInfo.a("value").e();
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

    private static o pickRandom(i_2 choices) {
        if (choices == null || choices.size() == 0) {
            return new o();
        }
        // Math.random() is in [0, 1), so the index stays in range: with 3 choices, 0.99 * 3 = 2.97
        // gives index 2.
        return choices.get((int) (Math.random() * choices.size())).g();
    }

    /**
     * Returns an empty object when cases is null, nothing is collected, or the JSON has the wrong
     * shape.
     */
    public static o selectCase(Context context, o segment, i_2 cases, int index) {
        if (cases == null) {
            return new o();
        }

        try {
            i_2 choices = new i_2();
            for (l caseName : cases) {
                o choice = segment.c(caseName.j());
                choices.a(choice.b("cases"));
            }

            if (choices.size() == 0) {
                return new o();
            }

            // The index wraps by modulo: index 7 with 3 choices picks 2. A negative index gives a
            // negative remainder.
            return choices.get(index % choices.size()).g();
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
        return new o();
    }

    public static o filterVariations(Context context, o adExtras, o matchTree) {
        try {
            i_2 originalCases = new i_2();

            for (Map.Entry<String, l> entry : matchTree.o()) {
                o segment = entry.getValue().g();
                int maxSegmentIndex = segment.a("max_test_user_ratio").e();
                // Only adExtras with ap_segment below max_test_user_ratio take part: a ratio of 30
                // admits 0 to 29.
                if (adExtras.a("ap_segment").e() >= maxSegmentIndex) {
                    continue;
                }
                o audience = segment.c("audience");

                // A segment matches only if every audience condition holds
                boolean matched = true;
                // After the first failing condition the loop keeps going but evaluates nothing
                // more.
                for (Map.Entry<String, ConditionOperator> opsEntry : operatorsByKey.entrySet()) {
                    if (matched) {
                        matched = matchCondition(opsEntry.getKey(), adExtras, audience, opsEntry.getValue());
                    }
                }

                if (matched) {
                    i_2 cases = segment.b("cases");
                    if (cases != null) {
                        originalCases.a(cases);
                    }
                }
            }
            // Every matching segment's cases go into one pool, and one case is picked at random
            // from it.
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

        return new o();
    }

    /**
     * A null audience, or one with no entry for this key, does not restrict the segment.
     */
    private static <T> boolean matchCondition(String key, o adExtras, o audience, ConditionOperator<T> opsHandler) {
        if (audience == null || audience.l()) {
            return true;
        }

        o valueCondition = audience.c(key);
        if (valueCondition == null) {
            return true;
        }
        T value = opsHandler.extract(adExtras.a(key));
        i_2 values = valueCondition.b("values");
        l operationPart = valueCondition.a("operation");
        // Defaults to "and". Any other value acts as "or", passing as soon as one value matches.
        String operation = operationPart == null ? "and" : operationPart.j();
        for (int i = 0; i < values.size(); i++) {
            o targetValueCondition = values.get(i).g();
            boolean result = opsHandler.matches(value, targetValueCondition);
            if (TextUtils.equals(operation, "and")) {
                if (!result) {
                    return false;
                }
            } else if (result) {
                return true;
            }
        }

        // With no values, "and" passes and "or" fails.
        return TextUtils.equals(operation, "and");
    }

    /**
     * Returns the difference of the first unequal components, not just its sign: "2.5" vs "2.1"
     * gives 4. Missing components count as 0, so "1.2" equals "1.2.0", and "1.10" is greater than
     * "1.9".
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
