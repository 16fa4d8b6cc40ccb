/*
 * Base SQLite helper that names the file per module, turns on write-ahead logging where available,
 * and hands out one cached writable connection for both read and write requests. Subclasses pass a
 * list of classes to createTables or upgradeTables. These instantiate each DatabaseMigration in
 * the list and call its migrate method.
 */
package net.vallara.autopilot.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import net.vallara.autopilot.core.module.ModuleName;

import java.lang.ref.SoftReference;
import java.util.List;

public abstract class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * If this reference is cleared or the database it holds is closed, getDatabase asks the
     * superclass for a connection again.
     */
    private SoftReference<SQLiteDatabase> cachedDatabase;

    /**
     * For a module whose getName returns ads, AutoPilot.db becomes ads_AutoPilot.db;
     * ModuleName.EMPTY keeps the bare file name.
     */
    DatabaseHelper(Context context, ModuleName moduleName, String name, int version) {
        // The application context is kept, so a cached helper does not hold on to an activity.
        super(context.getApplicationContext(), !moduleName.equals(ModuleName.EMPTY) ? (moduleName.getName() + "_" + name) : name, null, version);
        // Write-ahead logging needs API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(true);
        }
    }

    private SQLiteDatabase getDatabase() {
        if (cachedDatabase != null) {
            SQLiteDatabase database = cachedDatabase.get();
            if (database != null && database.isOpen()) {
                return database;
            }
        }
        // Readable requests also reach this line, so callers always receive a writable connection.
        SQLiteDatabase database = super.getWritableDatabase();
        cachedDatabase = new SoftReference<>(database);
        return database;
    }

    void createTables(List<Class> migrationClasses, SQLiteDatabase db) {
        // An InstantiationException or IllegalAccessException from any class ends the loop
        // silently, so the migrations after it do not run.
        try {
            for (Class migrationClass : migrationClasses) {
                if (!DatabaseMigration.class.isAssignableFrom(migrationClass)) {
                    continue;
                }
                ((DatabaseMigration) migrationClass.newInstance()).migrate(db);
            }
        } catch (InstantiationException | IllegalAccessException ignore) {
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    void upgradeTables(List<Class> migrationClasses, SQLiteDatabase db, int oldVersion, int newVersion) {
        // This is the same walk as createTables, but each migration receives both versions, for
        // example 3 and 6, and decides what to change.
        try {
            for (Class migrationClass : migrationClasses) {
                if (!DatabaseMigration.class.isAssignableFrom(migrationClass)) {
                    continue;
                }
                ((DatabaseMigration) migrationClass.newInstance()).migrate(db, oldVersion, newVersion);
            }
        } catch (InstantiationException | IllegalAccessException ignore) {
        }
    }
}
