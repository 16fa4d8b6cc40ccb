package net.vallara.autopilot.core.remoteconfig.update;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfo;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.userproperty.CustomUserProperty;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfo;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topicconfig.TopicConfig;
import net.vallara.autopilot.core.topicconfig.TopicConfigFactory;
import net.vallara.autopilot.utils.AppUtils;

/**
 * RemoteConfig Manager
 * Keeps the config of every topic, builds the fetch requests for them and applies the fetch results.
 */
public final class ConfigRequestManager implements RequestBuilder, ConfigUpdater {

    /**
     * The topic configs, keyed by the topic's ID.
     * The map is immutable and replaced as a whole on every update.
     */
    private Map<String, TopicConfig> topicConfigs;
    private final Context context;
    private final TopicUpdateInfoModel cacheStore;
    private final TopicManager topicRegistry;
    private final ConfigSettings configSettings;
    private final AppInfoModule appInfoModule;
    private final ConfigState prefStore;
    private final SampleManager sampleManager;
    private final ModuleRegistry moduleRegistry;
    private final ModuleName moduleName;

    /**
     * Constructor
     *
     * @param context        Application context
     * @param moduleName     The module the requests are made for
     * @param moduleRegistry Passed on to the payload builder
     * @param cacheStore     Stores the update information of each topic
     * @param topicRegistry  A TopicManager instance
     * @param configSettings ap configurations, including urls for fetching config values
     * @param appInfoModule  A class which holds app information
     * @param prefStore      Stores the report times and versions
     * @param sampleManager  Tells whether a sample config exists
     */
    public ConfigRequestManager(final Context context, final ModuleName moduleName, final ModuleRegistry moduleRegistry,
            final TopicUpdateInfoModel cacheStore, final TopicManager topicRegistry,
            final ConfigSettings configSettings, final AppInfoModule appInfoModule, final ConfigState prefStore, SampleManager sampleManager) {

        // Keeps the application context, so the manager never holds on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.moduleName = moduleName;
        this.moduleRegistry = moduleRegistry;
        this.cacheStore = cacheStore;
        this.topicRegistry = topicRegistry;
        this.configSettings = configSettings;
        this.appInfoModule = appInfoModule;
        this.prefStore = prefStore;
        this.sampleManager = sampleManager;

        // Update configuration values
        loadTopics();
    }


    /**
     * Picks the topics for one request. isLanRequest true keeps only OBJECTS topics, and false
     * keeps every other type. isWifiOnly drops types not fetchable over Wi-Fi. The topic's own
     * shouldFetch check runs last. The map field is read once at the start of the loop, so a
     * replacement made meanwhile does not affect it.
     */
    private Map<String, TopicConfig> filterTopics(boolean isLanRequest, boolean refreshRequested, boolean isWifiOnly) {

        Map<String, TopicConfig> result = new HashMap<>();

        for (Map.Entry<String, TopicConfig> entry : topicConfigs.entrySet()) {

            String id = entry.getKey();
            TopicConfig config = entry.getValue();

            // The LAN request only takes OBJECTS topics, the other request only the rest
            if (isLanRequest == (config.getTopicType() != TopicType2.OBJECTS)) {
                continue;
            }
            // On a Wi-Fi only request, skip the topics that may not be fetched over Wi-Fi
            if (isWifiOnly && !config.getTopicType().isWifiFetchable()) {
                continue;
            }
            if (!config.shouldFetch(refreshRequested)) {
                continue;
            }
            result.put(id, config);
        }
        return result;
    }

    /**
     * This function creates a request that can be sent to the Autopilot server for fetching configurations
     *
     * @param refreshRequested : Passed on to each topic's fetch check
     * @param forceFetch : True for the LAN topics request
     * @param forceUseWifi : True to keep only the topics that may be fetched over Wi-Fi
     * @return The request, or null if there is nothing to fetch
     */
    @Override
    public ConfigRequest build(boolean refreshRequested, boolean forceFetch, boolean forceUseWifi) {

        String url = forceFetch ? configSettings.getObjectsDownloadUrl() : configSettings.getRemoteConfigDownloadUrl();

        // The argument order differs from build's: forceFetch is passed as the LAN flag and
        // refreshRequested as the refresh flag.
        Map<String, TopicConfig> keepList = filterTopics(forceFetch, refreshRequested, forceUseWifi);

        // Retrieve the custom user properties
        CustomUserProperty custom = appInfoModule.getAppInfo().getCustomUserProperty();

        int type;

        // The full report takes priority. Once per day type 1 is chosen even when the real-time
        // version has also changed.
        if (!AppUtils.isSameDay(System.currentTimeMillis(), prefStore.getFullPropertyReportTime())) {
            // Request a full report during the first request each day
            type = 1;

        } else if (appInfoModule.getAppInfo().getTotalCount() != prefStore.getRealTimeReportVersion()) {
            // Report real-time user properties
            type = 2;

        } else {
            // No update is necessary (i.e. nothing has changed)
            type = 0;
        }

        // A LAN request is sent only when it has topics. The other request is still sent without
        // topics when there is a type 1 or 2 report to deliver.
        if (forceFetch) {
            // If is lan request, no fetch request when keep list is empty.
            if (keepList.size() == 0) {
                return null;
            }
        } else if (keepList.size() == 0 && type == 0) {
            // Otherwise no fetch request when keep list is empty and there is nothing to report.
            return null;
        }

        // Create the payload
        JsonObject payload = buildPayload(keepList, custom.getUserProperty(), type);

        // The total count is captured at build time. applyUpdate stores this value, so properties
        // that change during the fetch make the next build report again.
        return new ConfigRequest(url, forceFetch, payload, network.http.client.request.BaseRequest.Method.POST, type, appInfoModule.getAppInfo()
                .getTotalCount());
    }


    //To update a list of topics in an atomic manner, we do two things:
    // 1. Create a new HashMap and add the new topics
    // 2. Update this.topicConfigs's reference
    private void updateTopicMap(List<TopicConfig> updates) {

        // Copies the current map and publishes a new unmodifiable one, so readers holding the old
        // map never see a partial update. Topics missing from updates keep their previous config.
        Map<String, TopicConfig> topics = new HashMap<>(topicConfigs);

        for (TopicConfig config : updates) {
            topics.put(config.getTopicId(), config);
        }

        // Publish an immutable copy
        topicConfigs = Collections.unmodifiableMap(topics);
    }

    /**
     *  Update local configuration values based on the update information
     *  @param request : The request from which the values were retrieved
     *  @param overridingValues : The topic cases returned for the request, by topic id
     */
    @Override
    public void applyUpdate(ConfigRequest request, Map<String, TopicCase> overridingValues) {


        List<TopicConfig> updatedTopics = new ArrayList<>();

        List<TopicUpdateInfo> updateInfoList = new ArrayList<>();

        // Extract all topics from the request payload
        List<String> topics = extractTopics(request.getPayload());

        // Build a list of TopicUpdateInfo objects
        for (String topic : topics) {

            // Retrieve a config object (if possible)
            TopicConfig config = topicConfigs.get(topic);

            String caseId;
            boolean isDefault;

            TopicCase tc = overridingValues.get(topic);

            if (tc != null) {
                // If a test case exists, use the case ID
                caseId = tc.getCaseId();
                isDefault = false;

            } else if (config != null) {
                // Keep the values of the current config
                caseId = config.getCaseId();
                isDefault = config.isDefault();

            } else {
                // Basic default values (as a fallback option)
                caseId = "";
                isDefault = true;
            }

            // Every topic in the sent payload gets the current time as its fetch time, including
            // topics the server returned no case for.
            TopicUpdateInfo info = new TopicUpdateInfo(topic, caseId, System.currentTimeMillis(), isDefault);

            // Topics the TopicManager no longer knows are skipped entirely: no update info is
            // stored for them and no config is built.
            Topic t = topicRegistry.getTopic(topic);
            if (t == null) {
                continue;
            }
            // The update info is stored even when the factory returns null. In that case the map
            // keeps the previous config for that topic.
            TopicConfig actualConfig = TopicConfigFactory.create(context, configSettings, t, info);
            // Update the information struct
            updateInfoList.add(info);

            if (actualConfig != null) {
                updatedTopics.add(actualConfig);
            }
        }

        updateTopicMap(updatedTopics);

        cacheStore.updateTopicUpdateInfos(updateInfoList);

        ConfigState.ConfigEditor spef = prefStore.edit();

        // Update the real-time user property version
        spef.setRealTimeReportVersion(request.getConfigVersion());

        // Only a mode 1 request marks today's full report. After a mode 2 or 0 request a full
        // report is still due that day.
        if (request.getMode() == 1) {
            // Update the time when the full report was sent
            spef.setFullPropertyReportTime(System.currentTimeMillis());
        }

        spef.apply();

        // Drops the stored sample_random after each applied update, so the next payloads go
        // without it until it is stored again.
        PayloadFactory.clearSamplePrefs(context, moduleName, appInfoModule);
    }


    // A method to generate a payload containing user configuration
    private JsonObject buildPayload(Map<String, TopicConfig> topicHashMap, JsonObject customProperty, int type) {

        // capacity collects the non-LAN topic ids and objects the LAN ids. scene maps a topic id
        // to its case id and leaves out topics with an empty case id.
        JsonArray capacity = new JsonArray();

        JsonArray objects = new JsonArray();

        JsonObject scene = new JsonObject();

        for (TopicConfig topic : topicHashMap.values()) {

            String topicId = topic.getTopicId();
            String sceneCode = topic.getCaseId();

            if (topic.isLanTopic()) {
                objects.add(topicId);
            } else {
                capacity.add(topicId);
            }


            if(!TextUtils.isEmpty(sceneCode)){
                scene.addProperty(topicId, sceneCode);
            }
        }
        // Request context
        AppInfo appInfo = appInfoModule.getAppInfo();

        // Create the request itself
        JsonObject payload = PayloadFactory.buildPayload(context, moduleName, moduleRegistry, sampleManager, appInfo, customProperty,
                type);

        // capacity and lan_topics are left out when empty, but scene is always sent, even as an
        // empty object. extractTopics treats a missing array as no topics.
        if (capacity.size() > 0) {
            payload.add("capacity", capacity);
        }
        payload.add("scene", scene);

        if (objects.size() > 0) {
            payload.add("lan_topics", objects);
        }

        return payload;
    }

    // A function to extract topic from the corresponding array in a JSON payload
    private List<String> extractTopics(JsonObject payload) {

        // The topic list is read back from the sent payload: capacity ids first, then lan_topics
        // ids. Empty ids are skipped, and a missing array adds nothing.
        List<String> result = new ArrayList<>();

        // Extract values for both the capacity array and the objects array
        JsonArray capacity = JsonHelper.getJsonArray(payload, "capacity");
        JsonArray objects = JsonHelper.getJsonArray(payload, "lan_topics");

        // Process extracted values

        if (capacity != null && capacity.size() > 0) {

            for (JsonElement e : capacity) {

                String topic = JsonHelper.asString(e);

                if (!TextUtils.isEmpty(topic)) {
                    // Add the extracted topic to the result array
                    result.add(topic);
                }
            }
        }

        if (objects != null && objects.size() > 0) {

            for (JsonElement e : objects) {

                String localTopic = JsonHelper.asString(e);

                if (!TextUtils.isEmpty(localTopic)) {
                    // Add the extracted topic to the result array
                    result.add(localTopic);
                }
            }
        }

        // Return the result array
        return result;
    }


    /**
     * Builds the first map from the stored update infos. Topics whose factory returns null get no
     * entry. The constructor calls this, so topicConfigs is set before any request is built.
     */
    private void loadTopics() {

        // The key is the topic's ID, while the value is a config object
        Map<String, TopicConfig> topics = new HashMap<>();

        // Get a list containing all topics
        List<Topic> allTopics = topicRegistry.getAllTopics();

        for (Topic topic : allTopics) {

            // Retrieve the topic's identifier (as a String)
            String topicId = topic.getTopicId();

            // Load update information for the topic
            TopicUpdateInfo info = cacheStore.getTopicUpdateInfo(topicId);

            // Generate configurations for the topic based on local configurations
            TopicConfig config = TopicConfigFactory.create(context, configSettings, topic, info);

            // Put the desired configuration into the map
            if (config != null) {
                topics.put(topicId, config);
            }
        }

        // Make the updated map accessible by other threads
        topicConfigs = Collections.unmodifiableMap(topics);
    }

    // A function which generates and updates topic configurations based on the provided topic information
    public void refreshTopics(List<String> details) {

        // For each listed id, sets the case id to null, keeps the last fetch time and default
        // flag, and rebuilds the config. Ids with no stored update info or no Topic are skipped. A
        // duplicate id is processed twice, and the later config wins in the map.
        List<TopicUpdateInfo> infoList = new ArrayList<>();

        List<TopicConfig> configs = new ArrayList<>();

        for (String id : details) {

            // Retrieve detailed information about the topic
            TopicUpdateInfo old = cacheStore.getTopicUpdateInfo(id);

            if (old == null) {
                // Skip if no topic information exists for the corresponding ID
                continue;
            }

            // Retrieve detailed topic information about the topic (from the topic manager)
            Topic t = topicRegistry.getTopic(id);

            // Skip if no topic exists for the specified ID
            if (t == null) {
                continue;
            }

            // Create a new topic information structure
            TopicUpdateInfo updateItem1 = new TopicUpdateInfo(old.getTopicId(), null,
                    old.getLastFetchSuccessTime(),old.isDefault());

            // Add the updated information to the array which will be used later
            infoList.add(updateItem1);

            // Update the config instance for the topic
            TopicConfig config = TopicConfigFactory.create(context, configSettings, t, updateItem1);

            if (config != null) {
                configs.add(config);
            }
        }

        // Update the cache
        cacheStore.updateTopicUpdateInfos(infoList);

        updateTopicMap(configs);
    }

}
