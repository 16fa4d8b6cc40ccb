/*
 * Holds one topic case (id, category, availability and JSON config) plus the topic type, and
 * serves typed variation values from that config. Each getter finds the named variation object and
 * may pick one element of its "values" array by "strategy". It then reads "value" and logs the
 * result at debug level. logVariation uses the display mode to decide whether to save a
 * VariationEntry and whether to send a "test" event. The object can be written to a Parcel and
 * rebuilt in the same field order.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.component.local.task.VariationEntry;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;

public final class TopicConfig implements Parcelable {
    private final String topicId;
    private final String category;
    private final boolean available;
    private final JsonObject config;
    private final TopicType2 topicType;

    /**
     * This field is not set by the public constructor and stays null until setExtraData. It is
     * parceled and copied into every "test" event.
     */
    private String extraData;


    /**
     * When this is ModuleName.EMPTY, logValue leaves the account out of the log line.
     */
    private ModuleName account;

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order must match the Parcel constructor exactly. config, topicType and account
     * must be non-null here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(topicId);
        parcel.writeString(category);
        // Written as 1 or 0 and read back as "== 1".
        parcel.writeInt(available ? 1 : 0);
        // The config travels as JSON text and is re-parsed with JsonHelper.parseJsonObject on the
        // read side.
        parcel.writeString(config.toString());
        parcel.writeString(topicType.getValue());
        parcel.writeString(extraData);
        // Only the name is written, and ModuleName.forName rebuilds the account on read.
        parcel.writeString(account.getName());
    }

    public static final Parcelable.Creator<TopicConfig> CREATOR = new Parcelable.Creator<TopicConfig>() {
        @Override
        public TopicConfig createFromParcel(Parcel in) {
            return new TopicConfig(in);
        }

        @Override
        public TopicConfig[] newArray(int size) {
            return new TopicConfig[size];
        }
    };

    public TopicConfig(ModuleName account, TopicCase testCase, Topic topic) {
        topicId = testCase.getTopicId();
        category = testCase.getCategory();
        available = testCase.isAvailable();
        config = testCase.getConfig();
        topicType = topic.getType();
        this.account = account;
    }

    /**
     * shouldDeliver may save the entry first, and its result then decides the "test" event for the
     * LIFE_TIME and ONE_DAY modes.
     */
    public void logVariation(EventLogComponent eventLog, BackgroundTask store) {
        boolean sentTest = shouldDeliver(store, new VariationEntry(topicId, category, available));
        logTestEvent(eventLog, sentTest);
    }

    private JsonObject getVariationJson(String name) {
        return JsonHelper.getJsonObject(config, name);
    }

    /**
     * ONE_TIME and RTOT_POPUP deliver when nothing is stored or the case id differs. LIFE_TIME and
     * ONE_DAY deliver when nothing is stored, or when the case id differs and the new entry is not
     * available. For example, stored "A" and a new available "B" is not delivered, so "A" stays.
     * Other modes never deliver. Only a delivered entry is saved.
     */
    private boolean shouldDeliver(BackgroundTask store, VariationEntry entry) {
        VariationEntry selected = store.getVariationEntry(entry.getTopicId());
        boolean delivered = false;

        switch (topicType.getDisplayMode()) {
            case ONE_TIME:
            case RTOT_POPUP:
                if (selected == null) {
                    delivered = true;
                } else if (!TextUtils.equals(entry.getCaseId(), selected.getCaseId())) {
                    delivered = true;
                }
                break;
            case LIFE_TIME:
            case ONE_DAY:
                if (selected == null) {
                    delivered = true;
                } else if (!TextUtils.equals(entry.getCaseId(), selected.getCaseId()) && !entry.isAvailable()) {
                    delivered = true;
                }
                break;
            default:
                break;
        }

        if (delivered) {
            store.saveVariation(entry);
        }

        return delivered;
    }

    private static void logMissingVariation(Context context, String topicId, String variationName) {
        AssertionReporter.reportAssertion(context, "getVariation error: variation '" + variationName + "' is not found in topic '" + topicId + "'.");
    }

    private TopicConfig(Parcel parcel) {
        topicId = parcel.readString();
        category = parcel.readString();
        available = parcel.readInt() == 1;
        config = JsonHelper.parseJsonObject(parcel.readString());
        topicType = TopicType2.fromValue(parcel.readString());
        extraData = parcel.readString();
        account = ModuleName.forName(parcel.readString());
    }

    /**
     * ONE_TIME sends a "test" event on every call, whether or not anything was delivered.
     * RTOT_POPUP never sends. LIFE_TIME and ONE_DAY send only when shouldDeliver saved a new
     * entry, and other modes send nothing.
     */
    private void logTestEvent(EventLogComponent eventLog, boolean sentTest) {
        boolean shouldSendEvent = false;

        switch (topicType.getDisplayMode()) {
            case ONE_TIME:
                shouldSendEvent = true;
                break;
            case RTOT_POPUP:
                return;
            case LIFE_TIME:
            case ONE_DAY:
                shouldSendEvent = sentTest;
                break;
            default:
                break;
        }

        if (shouldSendEvent) {
            AutopilotEvent.Builder builder = AutopilotEvent.newBuilder(topicId, "test");
            builder.setExtraData(extraData);
            eventLog.logEvent(builder.build());
        }
    }

    /**
     * A non-empty localized string from "langs", checked first, or from "language" wins. Otherwise
     * "value" is read, after an optional pick from "values". An empty or missing "value" returns
     * defaultValue without an assertion, unlike getDouble and getBoolean.
     */
    public String getString(Context context, String variationName, String defaultValue) {
        JsonObject object = getVariationJson(variationName);
        if (object == null) {
            logMissingVariation(context, topicId, variationName);
            return defaultValue;
        }

        String language = null;
        if (object.has("langs")) {
            //langs multi language support
            language = getLocalizedValue(object, AppUtils.getLanguageTag());
        } else if (object.has("language")) {
            //language support
            language = getLanguageValue(object, AppUtils.getLanguageTag());
        }

        if (!TextUtils.isEmpty(language)) {
            return logValue(account, topicId, variationName, language);
        }

        String result;
        JsonArray values = JsonHelper.getJsonArray(object, "values");
        if (values != null) {
            String strategy = getStrategy(object);
            int which = pickIndex(strategy, values.size());
            // pickIndex returns 0 for an empty array, and this guard then keeps the variation
            // object itself, so "value" is read from it.
            if (which < values.size()) {
                object = JsonHelper.toJsonObject(values.get(which));
            }
        }

        result = JsonHelper.getString(object, "value");
        if (TextUtils.isEmpty(result)) {
            return logValue(account, topicId, variationName, defaultValue);
        } else {
            return logValue(account, topicId, variationName, result);
        }
    }

    public double getDouble(Context context, String variationName, double defaultValue) {
        JsonObject object = getVariationJson(variationName);
        if (object == null) {
            logMissingVariation(context, topicId, variationName);
            return defaultValue;
        }

        double result;

        JsonArray values = JsonHelper.getJsonArray(object, "values");
        if (values != null) {
            String strategy = getStrategy(object);
            int which = pickIndex(strategy, values.size());
            if (which < values.size()) {
                object = JsonHelper.toJsonObject(values.get(which));
            }
        }

        Double obj = JsonHelper.getDouble(object, "value");
        // A variation that exists but has no numeric "value" reports the same missing-variation
        // assertion as an absent variation.
        if (obj == null) {
            logMissingVariation(context, topicId, variationName);
            return defaultValue;
        } else {
            result = obj;
            return logValue(account, topicId, variationName, result);
        }
    }

    public boolean getBoolean(Context context, String variationName, boolean defaultValue) {
        JsonObject object = getVariationJson(variationName);
        if (object == null) {
            logMissingVariation(context, topicId, variationName);
            return defaultValue;
        }

        boolean result;

        JsonArray values = JsonHelper.getJsonArray(object, "values");
        if (values != null) {
            String strategy = getStrategy(object);
            int which = pickIndex(strategy, values.size());
            if (which < values.size()) {
                object = JsonHelper.toJsonObject(values.get(which));
            }
        }

        Boolean obj = JsonHelper.getBoolean(object, "value");
        // As in getDouble, a missing or non-boolean "value" is reported as a missing variation.
        if (obj == null) {
            logMissingVariation(context, topicId, variationName);
            return defaultValue;
        } else {
            result = obj; // unboxing
            return logValue(account, topicId, variationName, result);
        }
    }

    /**
     * Returns null without any assertion when the variation is missing.
     */
    public Resource getResource(Context context, String variationName) {
        Resource result = null;

        JsonObject object = getVariationJson(variationName);
        if (object == null) {
            result = null;
        } else {
            JsonArray values = JsonHelper.getJsonArray(object, "values");
            if (values != null) {
                String strategy = getStrategy(object);
                int which = pickIndex(strategy, values.size());
                if (which < values.size()) {
                    object = JsonHelper.toJsonObject(values.get(which));
                }
            }

            // Resource.create receives the selected array element, or the variation object when
            // there is no usable "values" entry.
            result = Resource.create(context, topicId, object);
            return logValue(account, topicId, variationName, result);
        }

        return result;
    }

    /**
     * "language" maps language tags straight to strings. "" comes back when the object is absent,
     * and getString treats that as no localized value.
     */
    private String getLanguageValue(JsonObject object, String language) {
        JsonObject languageObject = JsonHelper.getJsonObject(object, "language");
        if (languageObject != null) {
            return JsonHelper.getString(languageObject, language);
        }
        return "";
    }

    /**
     * The strategy comes from the variation object, not from "langs", and applies to the array
     * stored under the current language tag.
     */
    private String getLocalizedValue(JsonObject object, String language) {
        JsonObject langs = JsonHelper.getJsonObject(object, "langs");
        JsonArray values = JsonHelper.getJsonArray(langs, language);
        if (values != null) {
            String strategy = getStrategy(object);
            int which = pickIndex(strategy, values.size());
            if (which < values.size()) {
                return JsonHelper.asString(values.get(which));
            }
        }
        return "";
    }

    private String getStrategy(JsonObject object) {
        return JsonHelper.getString(object, "strategy");
    }

    /**
     * "random" picks uniformly from 0 to total minus 1, e.g. total 3 gives 0, 1 or 2. "sole",
     * unknown and missing strategies give 0. Getters check the index, since an empty array gives 0
     * too.
     */
    private int pickIndex(String strategy, int total) {
        int result = 0;

        switch (strategy == null ? "" : strategy) {
            case "random":
                // Math.random is below 1, so the index is always below total. For example, total 3
                // gives at most (int) 2.99 = 2, and total 0 gives 0.
                result = (int) (Math.random() * total);
                break;
            case "sole":
                result = 0;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns its argument unchanged so that getters can log and return in one step. Only the
     * debug log is written.
     */
    private static <T> T logValue(ModuleName module, final String topicId, final String variationName, final T value) {
        StringBuilder log = new StringBuilder();

        if (!ModuleName.EMPTY.equals(module)) {
            log.append("accountId = '").append(module.getName()).append("', ");
        }

        log.append("mTopicId = '").append(topicId)
                .append("', variationName = '").append(variationName)
                .append("', value = '").append(value).append("'");

        final String message = log.toString();

        AutopilotLog.logDebug("Autopilot-Variation", message);
        return value;
    }
}
