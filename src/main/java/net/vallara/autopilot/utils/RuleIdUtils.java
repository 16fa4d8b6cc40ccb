/*
 * Treats an id as a rule id when it starts with "rule-"; null is never one.
 */
package net.vallara.autopilot.utils;

public class RuleIdUtils {
    private static final String RULE_ID_PREFIX = "rule-";

    public static boolean isRuleId(String hitId) {
        if (hitId == null) {
            return false;
        }
        return hitId.startsWith(RULE_ID_PREFIX);
    }
}
