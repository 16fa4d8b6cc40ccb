/*
 * Service that, on init, resolves the topic manager, config settings, app info and storage, then
 * collects each module listed in ModuleRegistry that it can resolve as a config listener. It then
 * starts a LocalConfigUpdater. The updater gets a WeakListenerForwarder instead of this module.
 * Each update the updater reports is passed on to the collected listeners in registry order. Init
 * returns false if any of the four dependencies is missing.
 */
package net.vallara.autopilot.core.service.config.local.loader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.service.config.local.loader.updater.LocalConfigUpdater;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.service.remote.storage.LocalStorage;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.service.config.remote.update.check.ResultChecker;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;

public final class LocalConfigModule extends LocalConfigBaseModule {
    /**
     * Filled in onInit before the updater runs; the forwarder iterates it on each onUpdate call.
     */
    private List<ConfigListener> listeners;

    public LocalConfigModule() {
        this.listeners = new ArrayList();
    }

    /**
     * Any missing dependency returns false before a listener is collected or the updater is built.
     */
    @Override
    protected boolean onInit() {
        TopicManager topicManager = getService(TopicManager.class);
        if (topicManager == null) {
            return false;
        }
        ConfigSettings sdkConfig = getModule(ConfigSettings.class);
        if (sdkConfig == null) {
            return false;
        }
        AppInfo deviceInfo = getModule(AppInfo.class);
        if (deviceInfo == null) {
            return false;
        }
        LocalStorage storage = getModule(LocalStorage.class);
        if (storage == null) {
            return false;
        }
        ResultChecker resultChecker = new ResultChecker(this.context);
        // The CachedModule check comes first, so a class that is both goes through getService;
        // other Service classes use getModule, and classes that are neither are skipped. A null
        // lookup adds nothing.
        for (Class moduleClass : ModuleRegistry.getModuleClasses()) {
            if (CachedModule.class.isAssignableFrom(moduleClass)) {
                CachedModule module = getService(moduleClass);
                if (module != null) {
                    this.listeners.add((ConfigListener) module);
                }
            } else if (Service.class.isAssignableFrom(moduleClass)) {
                Service service = getModule(moduleClass);
                if (service != null) {
                    this.listeners.add((ConfigListener) service);
                }
            }
        }
        // The weak reference lets the updater hold a listener without keeping this module
        // reachable; once the module is collected, updates are dropped.
        ConfigListener weakProxy = new WeakListenerForwarder(this);
        // The updater is built and run in place; its local case pass calls the forwarder on this
        // thread before onInit returns.
        new LocalConfigUpdater(this.context, weakProxy, deviceInfo, topicManager, sdkConfig, storage, resultChecker).update();
        return true;
    }

    private static class WeakListenerForwarder implements ConfigListener {
        private final WeakReference<LocalConfigModule> listenerRef;

        WeakListenerForwarder(LocalConfigModule module) {
            this.listenerRef = new WeakReference(module);
        }

        @Override
        public void onUpdate(RemoteConfig config) {
            // Null once the module has been garbage collected, in which case the update is
            // ignored.
            LocalConfigModule module = this.listenerRef.get();
            if (module != null) {
                // Listeners are called in the order they were added, which follows
                // ModuleRegistry's list.
                for (ConfigListener listener : module.listeners) {
                    listener.onUpdate(config);
                }
            }
        }
    }
}
