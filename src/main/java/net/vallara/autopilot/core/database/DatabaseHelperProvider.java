/*
 * Process-wide registry that gives each module one config database helper and one main database
 * helper, created on first request and reused afterwards. getHelperFor picks the main helper when
 * the exact class of the migration appears in MainMigrations, and the config helper otherwise.
 * Both lookups use double-checked creation. They first read the ConcurrentHashMap without a lock,
 * then check again under the provider's lock, so two threads cannot build two helpers for one
 * module.
 */
package net.vallara.autopilot.core.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import net.vallara.autopilot.core.module.ModuleName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DatabaseHelperProvider {

    public static DatabaseHelperProvider getInstance() {
        return Holder.INSTANCE;
    }

    private volatile Map<ModuleName, SQLiteOpenHelper> helpers;
    private volatile Map<ModuleName, SQLiteOpenHelper> fallbackHelpers;
    /**
     * This list is compared with contains, so a subclass of a listed class is routed to the config
     * helper.
     */
    private List<Class> specialClasses;

    private DatabaseHelperProvider() {
        helpers = new ConcurrentHashMap<>();
        fallbackHelpers = new ConcurrentHashMap<>();
        specialClasses = MainMigrations.getMigrations();
    }

    public <T extends DatabaseMigration> SQLiteOpenHelper getHelperFor(Context context, T migration, ModuleName moduleName) {
        return isSpecialClass(migration.getClass()) ? getFallbackHelper(context, moduleName) : getHelper(context, moduleName);
    }

    private boolean isSpecialClass(Class migrationClass) {
        return specialClasses.contains(migrationClass);
    }

    /**
     * The context is used only when the helper is first created; later calls for the same module
     * return the stored helper and ignore it.
     */
    public SQLiteOpenHelper getHelper(Context context, ModuleName moduleName) {
        if (helpers.containsKey(moduleName)) {
            return helpers.get(moduleName);
        } else {
            synchronized (DatabaseHelperProvider.this) {
                if (helpers.containsKey(moduleName)) {
                    return helpers.get(moduleName);
                }
                // One helper per file for all threads: write-ahead logging lets its connection pool
                // serve concurrent readers beside the writer.
                DatabaseHelper helper = new ConfigDatabaseHelper(context, moduleName);
                helpers.put(moduleName, helper);
                return helper;
            }
        }
    }

    public SQLiteOpenHelper getFallbackHelper(Context context, ModuleName moduleName) {
        if (fallbackHelpers.containsKey(moduleName)) {
            return fallbackHelpers.get(moduleName);
        } else {
            synchronized (DatabaseHelperProvider.this) {
                if (fallbackHelpers.containsKey(moduleName)) {
                    return fallbackHelpers.get(moduleName);
                }
                DatabaseHelper helper = new MainDatabaseHelper(context, moduleName);
                fallbackHelpers.put(moduleName, helper);
                return helper;
            }
        }
    }

    /**
     * The holder class defers building the singleton until getInstance first runs, and class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        static final DatabaseHelperProvider INSTANCE = new DatabaseHelperProvider();
    }
}
