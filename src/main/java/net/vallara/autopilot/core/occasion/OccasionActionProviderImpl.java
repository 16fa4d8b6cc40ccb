/*
 * Decides, per trigger key, whether to offer one occasion action, and records each handled action.
 * getOccasionActions reads the key's counters from a SharedPreferences file chosen by module name
 * and feeds them into the served value strategy. It then checks the result against the served
 * constraints. handleAction writes the same three "<triggerKey>." entries back, so the counters
 * that the next getOccasionActions call sees come only from handled actions. Both served configs
 * are read through topicManager and caseStore, which are set only when onInit returns true.
 */
package net.vallara.autopilot.core.occasion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import g.a.a.f_2;
import g.a.a.o.b.d_2;
import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.OccasionActionImpl;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.LocaleConfigFilter;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicCaseManager;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfigStore;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.utils.AppUtils;

/**
 * Values a trigger key with the served OCCASION_VALUE_MGT case's floating_fun.funs[triggerKey]
 * ("exps" over "vars" naming current_day_count, life_time_count and second_since_last_action of
 * that key), and offers one action when the served OCCASION_CONSTRAINT_MGT case's min_action_value
 * and action_interval (seconds) allow it. Handled actions advance the key's counters.
 */
public class OccasionActionProviderImpl extends OccasionActionProvider {

    /**
     * Supplies the topics of a given type; getServedConfig walks them in the order returned.
     */
    private TopicManager topicManager;
    /**
     * Built in onInit from the local, remote and default stores; looks up the served case for a
     * topic id.
     */
    private TopicConfigStore caseStore;

    @Override
    protected boolean onInit() {
        topicManager = getService(TopicManager.class);
        BackgroundJob localStore = getService(BackgroundJob.class);
        BackgroundSync remoteStore = getService(BackgroundSync.class);
        ConfigModule defaultStore = getService(ConfigModule.class);
        // Any missing service makes init fail, and caseStore is then never built.
        if (topicManager == null || localStore == null || remoteStore == null || defaultStore == null) {
            return false;
        }
        caseStore = new TopicCaseManager(context, localStore, remoteStore, defaultStore, new LocaleConfigFilter());
        return true;
    }

    private SharedPreferences getPrefs() {
        // Each module name keeps its own counters: ModuleName.EMPTY uses the base file, and any
        // other module appends its name, e.g. "PREFS_AUTO_PILOT_OCCASION_" followed by that name.
        String prefsName = getName().equals(ModuleName.EMPTY) ? "PREFS_AUTO_PILOT_OCCASION" :
                "PREFS_AUTO_PILOT_OCCASION_" + getName().getName();
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Config of the first topic of the type that has a served case; null if none.
     */
    private JsonObject getServedConfig(TopicType2 type) {
        // The first topic that has a served case with a config wins, so the topic order decides
        // between several served cases. Topics without a case or config are skipped.
        for (Topic topic : topicManager.getTopicsByType(type)) {
            TopicCase topicCase = caseStore.getTopicConfigById(topic.getTopicId());
            if (topicCase != null && topicCase.getConfig() != null) {
                return topicCase.getConfig();
            }
        }
        return null;
    }

    /**
     * The "value" of a variation such as {"value": 60, "unit": "s"}; null if absent.
     */
    private static Double getVariationValue(JsonObject config, String variationName) {
        return JsonHelper.getDouble(JsonHelper.getJsonObject(config, variationName), "value");
    }

    @Override
    public List<OccasionActionImpl> getOccasionActions(String triggerKey, int occasionType) {
        JsonObject funs = JsonHelper.getJsonObject(JsonHelper.getJsonObject(
                getServedConfig(TopicType2.OCCASION_VALUE_MGT), "floating_fun"), "funs");
        // With no strategy for this key, no counter is read and no action is offered.
        JsonObject strategy = JsonHelper.getJsonObject(funs, triggerKey);
        if (strategy == null) {
            return Collections.emptyList();
        }

        SharedPreferences prefs = getPrefs();
        long now = System.currentTimeMillis();
        long lastActionTime = prefs.getLong(triggerKey + ".last_action_time", 0);
        // For a key never acted on, lastActionTime is 0, so the seconds count since the epoch. For
        // example, now = 1,000,000,000,000 ms gives 1,000,000,000 s, which clears any realistic
        // action_interval.
        long secondsSinceLastAction = (now - lastActionTime) / 1000;

        Map<String, Double> counters = new HashMap<>();
        // The day count restarts at 0 once the last action lies on another day by
        // AppUtils.isSameDay. Only handleAction overwrites the stored value.
        counters.put("current_day_count", (double) (AppUtils.isSameDay(now, lastActionTime)
                ? prefs.getInt(triggerKey + ".current_day_count", 0) : 0));
        counters.put("life_time_count", (double) prefs.getInt(triggerKey + ".life_time_count", 0));
        counters.put("second_since_last_action", (double) secondsSinceLastAction);

        // Maps each expression variable to one of the three counters by name. For example, {"n":
        // "life_time_count"} with 3 stored actions gives n = 3.0. A name that is not one of the
        // counters maps to null.
        Map<String, Double> vars = new HashMap<>();
        JsonObject varNames = JsonHelper.getJsonObject(strategy, "vars");
        if (varNames != null) {
            for (Map.Entry<String, JsonElement> entry : varNames.entrySet()) {
                vars.put(entry.getKey(), counters.get(JsonHelper.asString(entry.getValue())));
            }
        }

        double value;
        try {
            // If either of the two caught exception types is thrown while computing the value, no
            // action is offered.
            value = d_2.a(JsonHelper.getString(strategy, "exps")).evaluate(vars);
        } catch (g.a.a.o.a.c_2 | g.a.a.o.a.d_2 e) {
            return Collections.emptyList();
        }

        JsonObject constraints = getServedConfig(TopicType2.OCCASION_CONSTRAINT_MGT);
        Double minActionValue = getVariationValue(constraints, "min_action_value");
        // The comparison is strict, so a value equal to min_action_value passes: 0.5 against a
        // minimum of 0.5 yields an action. A missing min_action_value sets no lower bound.
        if (minActionValue != null && value < minActionValue) {
            return Collections.emptyList();
        }
        Double actionInterval = getVariationValue(constraints, "action_interval");
        // Interval in seconds, compared with the same elapsed count the strategy saw. An interval
        // of 60 with the last action 45 s ago offers nothing.
        if (actionInterval != null && secondsSinceLastAction < actionInterval) {
            return Collections.emptyList();
        }

        // OccasionActionImpl is filled only from a Parcel, so it is built through its CREATOR.
        Parcel parcel = Parcel.obtain();
        try {
            // The write order is occasion type, a fresh random id, key, value;
            // OccasionActionImpl's CREATOR must read in exactly this order.
            parcel.writeInt(occasionType);
            parcel.writeString(UUID.randomUUID().toString());
            parcel.writeString(triggerKey);
            parcel.writeDouble(value);
            // Rewinds to the start so that createFromParcel reads what was just written instead of
            // starting past the end.
            parcel.setDataPosition(0);
            return Collections.singletonList(OccasionActionImpl.CREATOR.createFromParcel(parcel));
        } finally {
            // The Parcel goes back to the pool even when createFromParcel throws.
            parcel.recycle();
        }
    }

    @Override
    public void handleAction(OccasionActionImpl action) {
        String triggerKey = action.getActionKey();
        SharedPreferences prefs = getPrefs();
        long now = System.currentTimeMillis();
        // Same day rule as getOccasionActions. For example, if the last action was yesterday with
        // a day count of 4, this stores 1, while the lifetime count still goes from n to n + 1.
        int dayCount = AppUtils.isSameDay(now, prefs.getLong(triggerKey + ".last_action_time", 0))
                ? prefs.getInt(triggerKey + ".current_day_count", 0) : 0;
        // All three entries change in one editor, so readers see them together. apply updates
        // memory at once and writes to disk in the background.
        prefs.edit()
                .putInt(triggerKey + ".current_day_count", dayCount + 1)
                .putInt(triggerKey + ".life_time_count", prefs.getInt(triggerKey + ".life_time_count", 0) + 1)
                .putLong(triggerKey + ".last_action_time", now)
                .apply();
    }

    /**
     * Nothing calls back through the listener.
     */
    @Override
    public void setListener(f_2 listener) {
    }
}
