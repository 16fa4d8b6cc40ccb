/*
 * Turns a remote config response into local state, and decides which app events may start a config
 * fetch. dispatchEvent passes an event id through consent, session-timer and per-event throttle
 * checks before forwarding it to each ConfigFetchHandler. Each handler receives this object as its
 * result callback, and responses arrive through onConfigReady. handleConfig then applies, in
 * order, topic cases, sampling settings, user ids and config-state flags. When the response is a
 * new user's initial config, it also updates the app info, shows a debug toast and tells the event
 * log about the request's LAN flag. The constructor registers this object with the session timer,
 * and unregister removes it.
 */
package net.vallara.autopilot.core.remoteconfig.update;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.framework.module.config.topic.TopicCaseFactory;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.sync.config.EventSettings;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sampling.SampledEvent;
import net.vallara.autopilot.core.sampling.TopicEventConfig;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.modules.topic.cases.base.TopicCaseStore;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;

public class RemoteConfigUpdater implements ConfigResultCallback, PopupTopicListener {
    private final AppInfoModule userInfoStore;
    private final ConfigListener configStore;
    private final TopicCaseStore localConfigStore;
    private final ConfigUpdater topicNotifier;
    private final TopicManager topicManager;
    private final ConfigSettings remoteSettings;
    private final EventLogComponent eventLogger;
    private final SessionTimerComponent sessionTimer;
    private final Context appContext;
    private final ConfigState configState;
    private final ResultChecker topicFilter;
    /**
     * Holds the one handler added in the constructor; dispatchEvent and reset both fan out over
     * every entry.
     */
    private List<ConfigFetchHandler> fetchHandlers = new ArrayList<>();
    /**
     * Time in ms of the last 1004 event that passed shouldDispatch. It starts at 0, so the first
     * 1004 event passes for any normal interval.
     */
    private long lastEventTime;
    /**
     * Time in ms of the last 1005 event that passed shouldDispatch. setLastPopupTime lets outside
     * code move this throttle window.
     */
    private long lastPopupTime;

    public RemoteConfigUpdater(Context context, ConfigListener configStore,
                               ConfigRequestManager requestManager,
                               EventLogComponent eventLogger, AppInfoModule userInfo,
                               TopicManager topicManager, ConfigSettings remoteSettings, TopicCaseStore localConfigStore,
                               AbstractTopicConfigService topicConfigService, SessionTimerComponent sessionTimer,
                               ConfigState configState, ResultChecker topicFilter) {
        // Keeps the application context rather than the caller's, because this object outlives the
        // session and later shows toasts from a runnable posted to the main thread.
        this.appContext = context.getApplicationContext();
        this.configStore = configStore;
        this.topicNotifier = requestManager;
        this.userInfoStore = userInfo;
        this.topicManager = topicManager;
        this.remoteSettings = remoteSettings;
        this.localConfigStore = localConfigStore;
        this.eventLogger = eventLogger;
        this.sessionTimer = sessionTimer;
        this.configState = configState;
        this.topicFilter = topicFilter;
        // The request manager serves both as topicNotifier and as this handler's request source,
        // and this object is passed in as the result callback.
        this.fetchHandlers.add(new ConfigFetchHandler(context, requestManager, this, topicConfigService, configState, false));
        // Registering lets the session timer call onStart; unregister is the only place that
        // undoes it.
        this.sessionTimer.addListener(this);
    }

    private long getLastEventTime() {
        return lastEventTime;
    }

    private void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public void setLastPopupTime(long lastPopupTime) {
        this.lastPopupTime = lastPopupTime;
    }

    /**
     * Only on debuggable builds: shows the first two characters of the account id on the main
     * thread, and shows nothing when the id is empty.
     */
    private void showDeviceIdToast() {
        if (AppUtils.isDebuggable(appContext)) {
            TaskExecutor.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String accountId = userInfoStore.getAppInfo().getAccountId();
                    if (TextUtils.isEmpty(accountId)) {
                        return;
                    }
                    Toast.makeText(appContext, "device_id" + "前两位为: " + accountId.substring(0, 2) + "...", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void unregister() {
        sessionTimer.removeListener(this);
    }

    public long getLastPopupTime() {
        return lastPopupTime;
    }

    /**
     * 判定事件是否可以分发。
     */
    private boolean shouldDispatch(int eventId) {
        // Nothing is dispatched until the GDPR consent status is 1.
        if (userInfoStore.getAppInfo().getGdprConsentStatus() != 1) {
            return false;
        }
        // 计时器未运行时，只有 1001、1007、1008 这三种事件能通行。
        if (!sessionTimer.isRunning() && !Arrays.asList(1001,
                1007, 1008)
                .contains(eventId)) {
            return false;
        }
        // Throttle example: with an interval of 60 s and the last passing 1004 event 30 s ago,
        // 30000 < 60000, so the event is dropped. Only a passing event moves the stored time, so
        // dropped events don't extend the window.
        if (eventId == 1004) {
            final long lastEventTimeSnap = getLastEventTime();
            if (System.currentTimeMillis() - lastEventTimeSnap < remoteSettings.getCustomAudienceChangedInterval() * 1000L) {
                return false;
            }
            setLastEventTime(System.currentTimeMillis());
        } else if (eventId == 1005) {
            final long lastPopupTimeSnap = getLastPopupTime();
            if (System.currentTimeMillis() - lastPopupTimeSnap < remoteSettings.getConnectivityStatusChangedInterval() * 1000L) {
                return false;
            }
            setLastPopupTime(System.currentTimeMillis());
        }
        return true;
    }

    /**
     * Events that fail shouldDispatch are dropped silently. Each passing event becomes one
     * requestFetch call per handler.
     */
    public void dispatchEvent(int eventId) {
        if (!shouldDispatch(eventId)) {
            return;
        }
        for (ConfigFetchHandler listener : fetchHandlers) {
            listener.requestFetch(eventId);
        }
    }

    /**
     * Every response from a fetch handler goes straight into handleConfig; a null body is ignored
     * there.
     */
    @Override
    public void onConfigReady(ConfigRequest request, JsonObject dataJson) {
        handleConfig(request, dataJson);
    }

    /**
     * Reads sample.event. app_event maps event names to booleans, topic_event maps case ids to
     * maps of the same shape, and default is a boolean. The result is pushed to configStore as a
     * RemoteConfig that carries only event settings.
     */
    private void handleSampleConfig(JsonObject dataJson) {
        JsonObject configJson = JsonHelper.getJsonObject(dataJson, "sample");
        if (configJson == null) {
            // 没有数据，不处理。
            return;
        }
        JsonObject eventSample = JsonHelper.getJsonObject(configJson, "event");
        List<SampledEvent> universalEvents = new ArrayList<>();
        JsonObject universalJson = JsonHelper.getJsonObject(eventSample, "app_event");
        if (universalJson != null) {
            for (Map.Entry<String, JsonElement> e : universalJson.entrySet()) {
                String event = e.getKey();
                Boolean on = JsonHelper.toBoolean(e.getValue());
                // Entries with an empty name, or whose value toBoolean gives back as null, are
                // skipped rather than treated as false.
                if (TextUtils.isEmpty(event) || on == null) {
                    continue;
                }
                universalEvents.add(new SampledEvent(event, on));
            }
        }
        List<TopicEventConfig> configs = new ArrayList<>();
        JsonObject topicSample = JsonHelper.getJsonObject(eventSample, "topic_event");
        if (topicSample != null) {
            for (Map.Entry<String, JsonElement> e : topicSample.entrySet()) {
                String caseId = e.getKey();
                JsonObject topicConfig = JsonHelper.toJsonObject(e.getValue());
                if (TextUtils.isEmpty(caseId) || topicConfig == null) {
                    continue;
                }
                List<SampledEvent> constraints = new ArrayList<>();
                for (Map.Entry<String, JsonElement> cEntry : topicConfig.entrySet()) {
                    String event = cEntry.getKey();
                    Boolean on = JsonHelper.toBoolean(cEntry.getValue());
                    if (TextUtils.isEmpty(event) || on == null) {
                        continue;
                    }
                    constraints.add(new SampledEvent(event, on));
                }
                // A case whose entries were all skipped is still added, with an empty constraint
                // list.
                configs.add(new TopicEventConfig(caseId, constraints));
            }
        }
        // A missing default is taken as false.
        Boolean defNullable = JsonHelper.getBoolean(eventSample, "default");
        boolean def = defNullable == null ? false : defNullable;

        RemoteConfig.Builder builder = new RemoteConfig.Builder();
        builder.setEventSettings(new EventSettings(universalEvents, configs, def));
        final RemoteConfig remoteConfig = builder.build();
        configStore.onUpdate(remoteConfig);
    }

    /**
     * Forwards the reset to each fetch handler; this class keeps no throttle state of its own
     * here.
     */
    public void reset() {
        for (ConfigFetchHandler remoteConfigListener : fetchHandlers) {
            remoteConfigListener.reset();
        }
    }

    /**
     * Order matters here. isNewUserConfig is read before the app info flag is rewritten below, so
     * updateTopics and the new-user branch both see the state from before this response.
     */
    private void handleConfig(ConfigRequest request, JsonObject dataJson) {
        if (dataJson == null) {
            return;
        }
        final boolean isNewUserConfig = userInfoStore.getAppInfo().isNewInitialUser(request.isLanRequest());
        updateTopics(request, dataJson, isNewUserConfig);
        handleSampleConfig(dataJson);
        saveUids(dataJson);
        {
            // update config state
            final ConfigState.ConfigEditor configEditor = this.configState.edit();
            // Only a present timestamp overwrites the first-login time. markRequestedToday runs
            // for every non-null response.
            Long timestamp = JsonHelper.getLong(dataJson, "timestamp");
            if (timestamp != null) {
                configEditor.setFirstLoginTimestamp(timestamp);
            }
            configEditor.markRequestedToday();
            configEditor.apply();
        }
        if (isNewUserConfig) {
            showDeviceIdToast();
            {
                final AppInfoModule.AppInfoModuleEditor appInfo = userInfoStore.edit();
                appInfo.setNewInitialUser(request.isLanRequest());
                appInfo.apply();
            }
            // Tells the event log which LAN flag the request used.
            eventLogger.onLanChanged(request.isLanRequest());
        }
    }

    /**
     * Only non-empty ids overwrite stored ones, so a response without uids leaves the device id
     * and ap id unchanged. apply is called either way.
     */
    private void saveUids(JsonObject dataJson) {
        final AppInfoModule.AppInfoModuleEditor userInfoEditor = userInfoStore.edit();
        JsonObject uids = JsonHelper.getJsonObject(dataJson, "uids");
        String deviceId = JsonHelper.getString(uids, "device_id");
        if (!TextUtils.isEmpty(deviceId)) {
            userInfoEditor.setDeviceId(deviceId);
        }
        String apId = JsonHelper.getString(uids, "ap_uid");
        if (!TextUtils.isEmpty(apId)) {
            userInfoEditor.setApUid(apId);
        }
        userInfoEditor.apply();
    }

    /**
     * Collects the remote cases to apply, pushes them to configStore, then hands the same map,
     * keyed by topic id, to topicNotifier.
     */
    private void updateTopics(ConfigRequest request, JsonObject dataJson, boolean isNewUserConfig) {
        JsonObject remoteAllTopics = JsonHelper.getJsonObject(dataJson, "topics");
        // A missing topics object is reported and treated as empty, so configStore and
        // topicNotifier still receive an empty update.
        if (remoteAllTopics == null) {
            AssertionReporter.reportAssertion(appContext, "remoteAllTopics is null.");
            remoteAllTopics = new JsonObject();
        }
        // Only the first RTOT_POPUP topic is checked against the remote keys.
        final List<Topic> rtotTopics = topicManager.getTopicsByType(TopicType2.RTOT_POPUP);
        // 远端包含 RTOT_POPUP 类型的 topic 时，重置展示标记。
        if (rtotTopics.size() > 0 && remoteAllTopics.has(rtotTopics.get(0).getTopicId())) {
            final ConfigState.ConfigEditor editor = configState.edit();
            editor.setRtotShown(false);
            editor.apply();
        }
        // Maps an old local case id to its new remote case id. This covers a new user's
        // LOCAL_LIFE_TIME topics where the remote case is the default and the local one was not;
        // for example, local c7 and remote default d0 give {c7: d0}, which is logged as a case
        // change.
        Map<String, String> lifetimeCaseIds = new HashMap<>();
        Map<String, TopicCase> topics2update = new HashMap<>();
        for (Map.Entry<String, JsonElement> remoteTopicCase : remoteAllTopics.entrySet()) {
            String topicId = remoteTopicCase.getKey();
            JsonObject remoteCaseJson = JsonHelper.toJsonObject(remoteTopicCase.getValue());
            final Topic localTopic = topicManager.getTopic(topicId);
            // Remote topics that topicManager doesn't know, and cases the factory returns as null,
            // are skipped.
            if (localTopic == null) {
                continue;
            }
            TopicCase remoteCase = TopicCaseFactory.create(topicId, remoteCaseJson, false,
                    localTopic.isSpLan(), remoteSettings.isSupportLanguages());
            if (remoteCase == null) {
                continue;
            }
            // Only cases that topicFilter accepts for this topic type are applied. The lifetime
            // check below runs whether or not the filter accepted the case.
            if (topicFilter.check(remoteCase, localTopic.getType())) {
                topics2update.put(topicId, remoteCase);
            }
            if (isNewUserConfig &&
                    localTopic.getType() == TopicType2.LOCAL_LIFE_TIME &&
                    remoteCase.isDefault()) {
                TopicCase localCase = localConfigStore.getTopicCase(topicId);
                if (localCase != null && !TextUtils.isEmpty(localCase.getCaseId()) && !localCase.isDefault()) {
                    lifetimeCaseIds.put(localCase.getCaseId(), remoteCase.getCaseId());
                }
            }
        }
        if (lifetimeCaseIds.size() > 0) {
            eventLogger.logCaseChanges(lifetimeCaseIds);
        }
        {
            RemoteConfig.Builder builder = new RemoteConfig.Builder();
            builder.setFetchedCases(new ArrayList<>(topics2update.values()));
            final RemoteConfig remoteConfig = builder.build();
            configStore.onUpdate(remoteConfig);
        }
        AutopilotLog.d("RemoteConfigUpdateMgr", "updatePilotConfigFromRemote succeed.");
        topicNotifier.applyUpdate(request, topics2update);
    }


    /**
     * Runs when the session timer notifies its listeners of a start, and shows the debug toast
     * each time.
     */
    @Override
    public void onStart() {
        showDeviceIdToast();
    }
}
