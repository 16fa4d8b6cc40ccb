/*
 * Fixed list of module classes that LocalConfigModule tries to resolve and subscribe as config
 * listeners.
 */
package net.vallara.autopilot.core.service.config.local.loader;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.module.service.remote.appinfo.AppInfo;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.module.component.remote.analytics.AnalyticsModule;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModel;
import net.vallara.autopilot.core.topic.lifetime.AbstractLocalLifeTopicCase;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;

// Modules that are notified when local cases are generated
class ModuleRegistry {

    /**
     * Builds a new list on each call, so the caller may change it freely. The order here sets the
     * order in which listeners receive updates. TopicManager, ConfigSettings and AppInfo also
     * appear here as well as being fetched as dependencies.
     */
    static final List<Class> getModuleClasses() {
        List<Class> moduleClasses = new ArrayList<>();
        moduleClasses.add(TopicEventMetaModel.class);
        moduleClasses.add(AbstractLocalLifeTopicCase.class);
        moduleClasses.add(AnalyticsModule.class);
        moduleClasses.add(ConfigModule.class);
        moduleClasses.add(TopicManager.class);
        moduleClasses.add(ConfigSettings.class);
        moduleClasses.add(AppInfo.class);
        return moduleClasses;
    }
}
