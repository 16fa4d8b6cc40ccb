package net.vallara.autopilot.core.module.service.local.action;

import java.util.List;

import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.remoteconfig.update.ConfigRequestManager;
import net.vallara.autopilot.core.remoteconfig.update.RemoteConfigUpdater;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sync.upload.EventSyncTask;
import net.vallara.autopilot.core.sync.upload.TestEventSender;
import net.vallara.autopilot.core.topic.lifetime.AbstractLocalLifeTopicCase;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;

/**
 * Owns the account's fetch job: the request manager and the updater that sends, parses and stores
 * remote config. Fetched configs go to the account's SampleManager and topic config service.
 */
public final class ActionDispatcherImpl extends ActionDispatcher {
    private ConfigRequestManager requestManager;
    private RemoteConfigUpdater updater;

    @Override
    protected boolean onInit() {
        ConfigSettings configSettings = getModule(ConfigSettings.class);
        AppInfoModule appInfoModule = getModule(AppInfoModule.class);
        ConfigState configState = getModule(ConfigState.class);
        final SampleManager sampleManager = getModule(SampleManager.class);
        EventLogComponent eventLog = getModule(EventLogComponent.class);
        final AbstractTopicConfigService topicConfigService = getModule(AbstractTopicConfigService.class);
        SessionTimerComponent sessionTimer = getModule(SessionTimerComponent.class);
        TopicManager topicManager = getService(TopicManager.class);
        TopicUpdateInfoModel topicUpdateInfoModel = getService(TopicUpdateInfoModel.class);
        AbstractLocalLifeTopicCase lifeTimeCaseStore = getService(AbstractLocalLifeTopicCase.class);
        if (configSettings == null || appInfoModule == null || configState == null || sampleManager == null
                || eventLog == null || topicConfigService == null || sessionTimer == null || topicManager == null
                || topicUpdateInfoModel == null || lifeTimeCaseStore == null) {
            return false;
        }
        // Each config carries only its own part (sample settings or cases); each receiver ignores
        // the configs without its part.
        ConfigListener localForwarder = new ConfigListener() {
            @Override
            public void onUpdate(RemoteConfig config) {
                sampleManager.onUpdate(config);
                topicConfigService.onUpdate(config);
            }
        };
        // After an app upgrade, stored topic update infos are reconciled with the current topics.
        new EventSyncTask(configState, configSettings, getService(BackgroundJob.class), getService(BackgroundSync.class),
                topicUpdateInfoModel, topicManager, getService(ConfigModule.class), localForwarder).sync();
        // The local lifetime cases the bundled config assigned reach this account's topic config
        // service the same way as fetched cases.
        new TestEventSender(context, configState, eventLog, lifeTimeCaseStore, topicUpdateInfoModel, localForwarder).sendTestEvents();
        // The request manager loads the update infos the senders above stored.
        requestManager = new ConfigRequestManager(context, getName(), getRegistry(), topicUpdateInfoModel, topicManager,
                configSettings, appInfoModule, configState, sampleManager);
        updater = new RemoteConfigUpdater(context, localForwarder, requestManager, eventLog, appInfoModule, topicManager,
                configSettings, lifeTimeCaseStore, topicConfigService, sessionTimer, configState, new ResultChecker(context));
        return true;
    }

    @Override
    public void dispatch(int eventId) {
        updater.dispatchEvent(eventId);
    }

    @Override
    public void onTopicsUpdated(List<String> topicIds) {
        requestManager.refreshTopics(topicIds);
    }

    @Override
    protected void onDestroy() {
        if (updater != null) {
            updater.reset();
            updater.unregister();
        }
    }
}
