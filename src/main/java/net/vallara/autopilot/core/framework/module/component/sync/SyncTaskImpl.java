/*
 * Connects the upload pipeline to the module system: onInit gathers five dependencies and builds
 * one EventUploadManager, and the session end, initial completion and destroy hooks forward to
 * that manager. All three hooks use the manager built in onInit, so they depend on init having
 * returned true.
 */
package net.vallara.autopilot.core.framework.module.component.sync;

import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.framework.module.component.sync.upload.EventUploadManager;
import net.vallara.autopilot.core.module.component.remote.store.EventStore;

/**
 *  同步任务的实现
 */
public class SyncTaskImpl extends SyncTask {
    private EventUploadManager uploadManager;

    /**
     * 模块的初始化方法
     *
     * @return 是否初始化成功
     */
    @Override
    protected boolean onInit() {
        // A missing dependency fails init before the manager is built; EventStore comes from
        // getService, while the others come from getModule.
        EventStore eventStore = getService(EventStore.class);
        if (eventStore == null) {
            return false;
        }
        SessionTimerComponent sessionTimerComponent = getModule(SessionTimerComponent.class);
        if (sessionTimerComponent == null) {
            return false;
        }

        AppInfo appInfo = getModule(AppInfo.class);
        if (appInfo == null) {
            return false;
        }

        ConfigSettings configSettings = getModule(ConfigSettings.class);
        if (configSettings == null) {
            return false;
        }

        LocalStorage localStorage = getModule(LocalStorage.class);
        if (localStorage == null) {
            return false;
        }

        // Building the manager registers its listeners and schedules the sdk_init uploads right
        // away.
        this.uploadManager = new EventUploadManager(context, eventStore, sessionTimerComponent, appInfo, configSettings, localStorage);
        return true;
    }

    /**
     * 会话结束时调用
     */
    @Override
    public void onSessionEnd() {
        uploadManager.onSessionEnd();
    }

    /**
     * SDK Init 结束后调用
     */
    @Override
    public void onInitialCompleted(boolean isObjects) {
        uploadManager.onInitialCompleted(isObjects);
    }

    /**
     * 模块的销毁
     */
    @Override
    protected void onDestroy() {
        // unregisterListeners() removes the manager's session and event store listeners. After
        // this, new events and background transitions no longer trigger uploads.
        uploadManager.unregisterListeners();
    }
}
