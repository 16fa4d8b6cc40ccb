package net.vallara.autopilot.core.database;

import net.vallara.autopilot.core.data.topic.background.worker.BackgroundWorkerB;
import net.vallara.autopilot.core.data.topic.config.main.MainMigrationStep1;

import java.util.ArrayList;
import java.util.List;

public final class MainMigrations {
    /**
     * Migrations run in this order on the main database. The same list decides what the provider
     * routes to the main helper.
     */
    static final List<Class> getMigrations() {
        List<Class> migrationClasses = new ArrayList<>();
        migrationClasses.add(MainMigrationStep1.class);
        migrationClasses.add(BackgroundWorkerB.class);
        return migrationClasses;
    }
}
