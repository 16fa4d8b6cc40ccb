package net.vallara.autopilot.core.database;

import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModelImp;
import net.vallara.autopilot.core.data.topic.background.job.BackgroundJobB;
import net.vallara.autopilot.core.data.topic.background.sync.BackgroundSyncB;
import net.vallara.autopilot.core.data.topic.background.task.BackgroundTaskB;
import net.vallara.autopilot.core.data.topic.common.legacy.ConfigMigrationStep9;
import net.vallara.autopilot.core.topic.eventmeta.TopicEventMetaModelImpl;
import net.vallara.autopilot.core.topic.sensitivity.ConfigMigrationStep5;
import net.vallara.autopilot.core.topic.lifetime.LocalLifeTimeTopicCase;
import net.vallara.autopilot.core.data.topic.config.segment.ConfigMigrationStep4;
import net.vallara.autopilot.core.data.topic.config.variation.ConfigMigrationStep3;

import java.util.ArrayList;
import java.util.List;

public final class ConfigMigrations {
    /**
     * Migrations run in this list order on create and upgrade. Entries that are not
     * DatabaseMigration are skipped. The version in ConfigDatabaseHelper must rise for existing
     * files to see new upgrade steps.
     */
    static final List<Class> getMigrations() {
        List<Class> migrationClasses = new ArrayList<>();
        migrationClasses.add(TopicEventMetaModelImpl.class);
        migrationClasses.add(LocalLifeTimeTopicCase.class);
        migrationClasses.add(ConfigMigrationStep3.class);
        migrationClasses.add(ConfigMigrationStep4.class);
        migrationClasses.add(ConfigMigrationStep5.class);
        migrationClasses.add(BackgroundTaskB.class);
        migrationClasses.add(BackgroundJobB.class);
        migrationClasses.add(BackgroundSyncB.class);
        migrationClasses.add(ConfigMigrationStep9.class);
        migrationClasses.add(TopicUpdateInfoModelImp.class);
        return migrationClasses;
    }
}
