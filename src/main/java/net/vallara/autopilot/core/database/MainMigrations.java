/*
 * Tables stored in the main database. DatabaseHelperProvider also uses this exact list to route
 * the migrations of these classes to MainDatabaseHelper instead of the config helper.
 */
package net.vallara.autopilot.core.database;

import net.vallara.autopilot.core.module.component.local.worker.BackgroundWorkerImpl;
import net.vallara.autopilot.core.module.component.remote.store.EventStoreImpl;

import java.util.ArrayList;
import java.util.List;

public final class MainMigrations {
    static final List<Class> getMigrations() {
        List<Class> migrationClasses = new ArrayList<>();
        migrationClasses.add(EventStoreImpl.class);
        migrationClasses.add(BackgroundWorkerImpl.class);
        return migrationClasses;
    }
}
