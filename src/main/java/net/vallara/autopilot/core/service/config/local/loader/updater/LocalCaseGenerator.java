/*
 * Builds local test cases from the bundled default config for topics of type LOCAL_LIFE_TIME and
 * hands them to the listener in one RemoteConfig. Nothing happens when the device info marks an
 * upgrade from an earlier app version, or when "local_testsets" or "topics" is missing. For each
 * local-lifetime topic, a debuggable build picks a test set using the stored index and the
 * "local_testsets_order" object. Other builds filter test sets against device parameters. A
 * non-empty result becomes a TopicCase if the topic is known and ResultChecker accepts it.
 */
package net.vallara.autopilot.core.service.config.local.loader.updater;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.framework.module.config.topic.TopicCaseFactory;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.RuleEvaluator;

final class LocalCaseGenerator {
    private final Context context;
    private final AppInfo deviceInfo;
    private final ConfigListener callback;
    private final LocalStorage storage;
    private final TopicManager topicConfig;
    private final ConfigSettings sdkConfig;
    private final JsonObject config;
    private final ResultChecker resultChecker;

    LocalCaseGenerator(Context context, AppInfo deviceInfo, LocalStorage storage, ConfigListener callback, TopicManager topicConfig, ConfigSettings sdkConfig, JsonObject defaultConfig, ResultChecker resultChecker) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.storage = storage;
        this.topicConfig = topicConfig;
        this.sdkConfig = sdkConfig;
        this.config = defaultConfig;
        this.resultChecker = resultChecker;
        this.callback = callback;
    }

    /**
     * The callback fires at most once per call, and only if at least one case passed every check.
     */
    void generateLocalCases() {
        AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Start to generate local cases");
        if (!this.deviceInfo.getDeviceInfo().isUpgradeFromAppVersion()) {
            JsonObject localTestSets = JsonHelper.getJsonObject(this.config, "local_testsets");
            JsonObject topics = JsonHelper.getJsonObject(this.config, "topics");
            if (localTestSets != null && topics != null) {
                // Built even in debuggable builds, where only the release path uses it.
                JsonObject deviceParams = buildDeviceParams(this.deviceInfo.getDeviceInfo());
                JsonObject runningTimes = null;
                int localTestsetIndex = 0;
                // Only debuggable builds read the order object and the stored test set index;
                // other builds keep an empty object and index zero.
                if (AppUtils.isDebuggable(this.context)) {
                    runningTimes = JsonHelper.getJsonObject(this.config, "local_testsets_order");
                    localTestsetIndex = this.storage.getLocalTestsetIndex();
                }
                // The empty-object fallback keeps getAsJsonArray below off null; a topic missing
                // from it then yields a null array for selectCase.
                if (runningTimes == null) {
                    runningTimes = new JsonObject();
                }
                List<TopicCase> cases = new ArrayList();
                for (Map.Entry<String, JsonElement> topicConfigEntry : topics.entrySet()) {
                    String topicId = topicConfigEntry.getKey();
                    TopicType2 type = TopicType2.fromName(JsonHelper.getString(JsonHelper.toJsonObject(topicConfigEntry.getValue()), "topic_type"));
                    // Topics whose type does not resolve to LOCAL_LIFE_TIME are skipped without
                    // logging.
                    if (type == TopicType2.LOCAL_LIFE_TIME) {
                        JsonObject testSets = JsonHelper.getJsonObject(localTestSets, topicId);
                        // Missing or empty test sets for a local topic are logged and the topic is
                        // skipped.
                        if (testSets == null || testSets.isEmpty()) {
                            AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Local test sets is empty for topic '" + topicId + "'");
                        } else {
                            JsonObject matches;
                            if (AppUtils.isDebuggable(this.context)) {
                                // Debuggable builds ignore device parameters and select by the
                                // topic's order array and the stored index.
                                matches = RuleEvaluator.selectCase(this.context, testSets, runningTimes.getAsJsonArray(topicId), localTestsetIndex);
                            } else {
                                matches = RuleEvaluator.filterVariations(this.context, deviceParams, testSets);
                            }
                            // An empty result means no test set applied, and the topic is skipped.
                            if (matches.size() > 0) {
                                if (AppUtils.isDebuggable(this.context)) {
                                    AutopilotLog.logDebug("LocalConfigUpdateMgr ", "Generate local case for topic '" + topicId + "' : \n" + JsonHelper.toJsonString(matches));
                                }
                                // Topics absent from the TopicManager are dropped even when a test
                                // set matched.
                                Topic topic = this.topicConfig.getTopic(topicId);
                                if (topic != null) {
                                    // The case is built with the topic's isSpLan flag and the
                                    // SDK-wide isSupportLanguages setting.
                                    TopicCase topicCase = TopicCaseFactory.create(topicId, matches, false, topic.isSpLan(), this.sdkConfig.isSupportLanguages());
                                    // A null from the factory or a rejected check drops only this
                                    // topic's case; the other topics still go through.
                                    if (topicCase != null && this.resultChecker.check(topicCase, TopicType2.LOCAL_LIFE_TIME)) {
                                        cases.add(topicCase);
                                    }
                                }
                            }
                        }
                    }
                }
                if (cases.size() > 0) {
                    // The RemoteConfig carries only the local cases; other builder fields keep
                    // their defaults.
                    RemoteConfig.Builder builder = new RemoteConfig.Builder();
                    builder.setLocalCases(cases);
                    this.callback.onUpdate(builder.build());
                }
            }
        }
    }

    /**
     * Collects the device attributes that filterVariations matches test set rules against, as a
     * flat JSON object.
     */
    private JsonObject buildDeviceParams(DeviceInfo deviceInfo) {
        JsonObject deviceParams = new JsonObject();
        // The timezone is stored as a Long value.
        JsonHelper.put(deviceParams, "time_zone", Long.valueOf(deviceInfo.getTimezone()));
        JsonHelper.put(deviceParams, "bundle_id", deviceInfo.getBundleId());
        // Region falls back to the locale country when the SIM country is null or empty; for
        // example, no SIM country and locale country "DE" gives "DE".
        String region = deviceInfo.getSimCountry();
        if (TextUtils.isEmpty(region)) {
            region = deviceInfo.getLocaleCountry();
        }
        JsonHelper.put(deviceParams, "region", region);
        JsonHelper.put(deviceParams, "platform", deviceInfo.getPlatform());
        JsonHelper.put(deviceParams, "os_version", deviceInfo.getOsVersion());
        JsonHelper.put(deviceParams, "app_version", deviceInfo.getAppVersion());
        JsonHelper.put(deviceParams, "device_brand", deviceInfo.getDeviceBrand());
        JsonHelper.put(deviceParams, "device_model", deviceInfo.getDeviceModel());
        deviceParams.addProperty("ap_segment", Integer.valueOf(deviceInfo.getApSegment()));
        return deviceParams;
    }
}
