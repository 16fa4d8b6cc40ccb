/*
 * Keeps the mapping from sensitivity variation name to topic id in a private SharedPreferences
 * file, with the variation name as key and the topic id as value. A config update removes the
 * mappings of removed topics first and then saves the new variation pairs, so a topic present in
 * both keeps its new mapping.
 */
package net.vallara.autopilot.core.topic.sensitivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AssertionReporter;

class SensitivityTopicIdStore {

    private final Context context;

    SensitivityTopicIdStore(Context context) {
        this.context = context;
    }


    /**
     * Returns an empty string when the variation has no saved topic id.
     */
    String getTopicIdForVariation(String variation) {
        return getPrefs().getString(variation, "");
    }

    void updateTopicIds(RemoteConfig config) {
        List<String> removeNames = config.getRemovedTopicIds();
        if (removeNames != null && removeNames.size() > 0) {
            removeTopicIds(removeNames);
        }
        Map<String, String> topicIdVar = config.getSensitivityVariations();
        if (topicIdVar != null && topicIdVar.size() > 0) {
            saveVariations(topicIdVar);
        }
    }


    /**
     * Entries arrive as topic id to variation and are stored inverted, keyed by variation name.
     */
    private void saveVariations(Map<String, String> topicIdVariationPairs) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, String> topicIdVarEntry : topicIdVariationPairs.entrySet()) {
            // In debuggable builds, reports when a variation is already saved for a different
            // topic; only committed values are read, so two entries of the same map that share a
            // variation are not compared, and one simply overwrites the other.
            if (AppUtils.isDebuggable(context)) {
                String sameVarTopicId = getPrefs().getString(topicIdVarEntry.getValue(), "");
                if (!TextUtils.isEmpty(sameVarTopicId) && !sameVarTopicId.equals(topicIdVarEntry.getKey())) {
                    AssertionReporter.reportAssertion(context, "SensitivityTopicIdMgr" + "Sensitivity" + "Topic " + sameVarTopicId + " and " + topicIdVarEntry.getKey() + " have the same variation name.");
                }
            }
           editor.putString(topicIdVarEntry.getValue(), topicIdVarEntry.getKey());
        }
        editor.apply();
    }

    /**
     * Since keys are variation names, removal scans all entries and matches on value: with {varA:
     * t1, varB: t2} and removed [t1], only varA is deleted.
     */
    private void removeTopicIds(List<String> topicIds) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String && topicIds.contains(value)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("PREFS_AUTOPILOT_SENSITIVITY_TOPIC_ID", Context.MODE_PRIVATE);
    }
    
}
