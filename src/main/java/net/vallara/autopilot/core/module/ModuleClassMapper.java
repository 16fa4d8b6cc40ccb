/*
 * Static tables that tell a ModuleManager which concrete classes to instantiate: each map entry is
 * keyed by the fully qualified name of an interface or abstract type and holds its implementation
 * class. getModuleClasses splits by remote or local and lazy or eager, and getServiceClasses
 * splits by remote or local and ServiceLevel. A fresh HashMap is built on every call, so callers
 * may keep or change it, and within one group it is the map's iteration order, not the order of
 * the put calls, that decides creation order.
 */
package net.vallara.autopilot.core.module;

import java.util.HashMap;
import java.util.Map;

import autopilot.api.annotation.service.ServiceLevel;
import net.vallara.autopilot.core.module.component.common.foreground.ForegroundTask;
import net.vallara.autopilot.core.module.component.common.foreground.ForegroundTaskImpl;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJobImpl;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSyncImpl;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTaskImpl;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorker;
import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorkerImpl;
import net.vallara.autopilot.core.module.component.remote.analytics.AnalyticsModule;
import net.vallara.autopilot.core.module.component.remote.analytics.AnalyticsModuleImpl;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModuleImpl;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModelImpl;
import net.vallara.autopilot.core.topic.lifetime.AbstractLocalLifeTopicCase;
import net.vallara.autopilot.core.topic.lifetime.LocalLifeTimeTopicCase;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;
import net.vallara.autopilot.core.module.component.remote.store.EventStoreImpl;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicManagerImpl;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModelImp;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcher;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcherImpl;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModuleImpl;
import net.vallara.autopilot.core.popup.PopupController;
import net.vallara.autopilot.core.popup.RtotPopupController;
import net.vallara.autopilot.core.occasion.OccasionActionProvider;
import net.vallara.autopilot.core.occasion.OccasionActionProviderImpl;
import net.vallara.autopilot.core.sampling.SampleManager;
import net.vallara.autopilot.core.sampling.SampleManagerImpl;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.config.MergedConfigState;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfoImpl;
import net.vallara.autopilot.core.service.config.local.loader.LocalConfigBaseModule;
import net.vallara.autopilot.core.service.config.local.loader.LocalConfigModule;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.module.service.remote.session.SessionTrackerImpl;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.config.settings.ConfigSettingsImpl;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorageImpl;
import net.vallara.autopilot.core.framework.module.component.sync.SyncTask;
import net.vallara.autopilot.core.framework.module.component.sync.SyncTaskImpl;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponentImpl;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.AbstractTopicConfigService;
import net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig.TopicConfigServiceImpl;

class ModuleClassMapper {

    /**
     * isRemote and isLazy are unboxed in the if tests, so null would throw NullPointerException;
     * ModuleManager passes autoboxed primitives.
     */
    static final Map<String, Class> getModuleClasses(Boolean isRemote, Boolean isLazy) {
        Map<String, Class> classMap = new HashMap<>();
        // Both lazy branches add nothing, so loadModules(true) in ModuleManager gets an empty map
        // and every module below is created eagerly.
        if (isLazy) {
            if (isRemote) {
                //NOTHING
            } else {
                //NOTHING
            }
        } else {
            if (isRemote) {
                // Remote modules. Because keys are the abstract types' names, a caller must ask
                // findModule for AbstractLocalLifeTopicCase, not LocalLifeTimeTopicCase, to get
                // that instance.
                classMap.put(TopicEventMetaModel.class.getName(), TopicEventMetaModelImpl.class);
                classMap.put(AbstractLocalLifeTopicCase.class.getName(), LocalLifeTimeTopicCase.class);
                classMap.put(AnalyticsModule.class.getName(), AnalyticsModuleImpl.class);
                classMap.put(ConfigModule.class.getName(), ConfigModuleImpl.class);
                classMap.put(EventStore.class.getName(), EventStoreImpl.class);
                classMap.put(TopicManager.class.getName(), TopicManagerImpl.class);
            } else {
                // Local modules, created by a non-remote manager such as DefaultModuleManager.
                classMap.put(BackgroundTask.class.getName(), BackgroundTaskImpl.class);
                classMap.put(BackgroundJob.class.getName(), BackgroundJobImpl.class);
                classMap.put(BackgroundSync.class.getName(), BackgroundSyncImpl.class);
                classMap.put(BackgroundWorker.class.getName(), BackgroundWorkerImpl.class);
                classMap.put(ForegroundTask.class.getName(), ForegroundTaskImpl.class);
                classMap.put(TopicUpdateInfoModel.class.getName(), TopicUpdateInfoModelImp.class);
            }
        }

        return classMap;
    }

    /**
     * Each service key appears under exactly one level, and ModuleManager.init walks the levels
     * from S through E and then LAZY, so the services of earlier levels are already registered
     * when a later level's services run init.
     */
    static final Map<String, Class> getServiceClasses(Boolean isRemote, ServiceLevel level) {
        Map<String, Class> classMap = new HashMap<>();
        if (isRemote) {
            // Remote LEVEL_S holds the storage and the session timer that the session call
            // handlers look up under the SessionTimerComponent key.
            if (level == ServiceLevel.LEVEL_S) {
                classMap.put(LocalStorage.class.getName(), LocalStorageImpl.class);
                classMap.put(SessionTimerComponent.class.getName(), SessionTrackerImpl.class);

            } else if (level == ServiceLevel.LEVEL_A) {
                classMap.put(ConfigSettings.class.getName(), ConfigSettingsImpl.class);
                classMap.put(AppInfo.class.getName(), AppInfoImpl.class);

            } else if (level == ServiceLevel.LEVEL_B) {
                classMap.put(SyncTask.class.getName(), SyncTaskImpl.class);

            } else if (level == ServiceLevel.LEVEL_C) {
            } else if (level == ServiceLevel.LEVEL_D) {
                // Remote LEVEL_C, LEVEL_E and LEVEL_LAZY add nothing; the local config loader is
                // created at LEVEL_D, after the settings, app info and sync task from levels A and
                // B.
                classMap.put(LocalConfigBaseModule.class.getName(), LocalConfigModule.class);

            } else if (level == ServiceLevel.LEVEL_E) {
            } else if (level == ServiceLevel.LEVEL_LAZY) {

            }
        } else {
            if (level == ServiceLevel.LEVEL_S) {
                // Local LEVEL_S creates MergedConfigState under the ConfigState key, which
                // DefaultModuleManager.onLoaded reads once all levels are loaded.
                classMap.put(ConfigState.class.getName(), MergedConfigState.class);

            } else if (level == ServiceLevel.LEVEL_A) {
                // SampleManager and AppInfoModule are built at LEVEL_A, after ConfigState, so
                // ConfigState can already be found while they initialise.
                classMap.put(SampleManager.class.getName(), SampleManagerImpl.class);
                classMap.put(AppInfoModule.class.getName(), AppInfoModuleImpl.class);

            } else if (level == ServiceLevel.LEVEL_B) {
                classMap.put(EventLogComponent.class.getName(), EventLogComponentImpl.class);

            } else if (level == ServiceLevel.LEVEL_C) {
                // The topic config service is created at LEVEL_C, after the LEVEL_B event log
                // component.
                classMap.put(AbstractTopicConfigService.class.getName(), TopicConfigServiceImpl.class);

            } else if (level == ServiceLevel.LEVEL_D) {
                classMap.put(PopupController.class.getName(), RtotPopupController.class);
            } else if (level == ServiceLevel.LEVEL_E) {
                // Local LEVEL_E creates the action dispatcher and occasion provider last among the
                // eager levels; the LAZY branch adds nothing, so ModuleManager defers no local
                // service.
                classMap.put(ActionDispatcher.class.getName(), ActionDispatcherImpl.class);
                classMap.put(OccasionActionProvider.class.getName(), OccasionActionProviderImpl.class);
            } else if (level == ServiceLevel.LEVEL_LAZY) {
            }
        }

        // A level matching none of the tests, including null, yields an empty map.
        return classMap;
    }
}
