/*
 * Lists the table classes whose migrate methods build and upgrade the config database.
 * DatabaseHelper walks the list in order and skips any class that does not implement
 * DatabaseMigration. It creates each remaining class reflectively, so every entry needs an
 * accessible no-argument constructor.
 */
package net.vallara.autopilot.core.database;

import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModelImp;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJobImpl;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSyncImpl;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTaskImpl;
import net.vallara.autopilot.core.module.component.common.foreground.ForegroundTaskImpl;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModelImpl;
import net.vallara.autopilot.core.topic.sensitivity.TopicManagerImpl;
import net.vallara.autopilot.core.topic.lifetime.LocalLifeTimeTopicCase;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModuleImpl;
import net.vallara.autopilot.core.module.component.remote.analytics.AnalyticsModuleImpl;

import java.util.ArrayList;
import java.util.List;

public final class ConfigMigrations {
    static final List<Class> getMigrations() {
        // A new list is built on each call, so a caller that changes it does not change what other
        // callers get.
        List<Class> migrationClasses = new ArrayList<>();
        // The order here is the order the migrations run on create and on upgrade.
        migrationClasses.add(TopicEventMetaModelImpl.class);
        migrationClasses.add(LocalLifeTimeTopicCase.class);
        migrationClasses.add(AnalyticsModuleImpl.class);
        migrationClasses.add(ConfigModuleImpl.class);
        migrationClasses.add(TopicManagerImpl.class);
        migrationClasses.add(BackgroundTaskImpl.class);
        migrationClasses.add(BackgroundJobImpl.class);
        migrationClasses.add(BackgroundSyncImpl.class);
        migrationClasses.add(ForegroundTaskImpl.class);
        migrationClasses.add(TopicUpdateInfoModelImp.class);
        return migrationClasses;
    }
}
