/*
 * Helper for the AutoPilotConfig.db file at schema version 3, named per module by DatabaseHelper.
 * Creation runs the one-argument migrate of each ConfigMigrations entry; upgrades pass the old and
 * new versions instead.
 */
package net.vallara.autopilot.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.vallara.autopilot.core.module.ModuleName;

public class ConfigDatabaseHelper extends DatabaseHelper {

    public ConfigDatabaseHelper(Context context, ModuleName moduleName) {
        super(context, moduleName, "AutoPilotConfig.db", 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.createTables(ConfigMigrations.getMigrations(), db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.upgradeTables(ConfigMigrations.getMigrations(), db, oldVersion, newVersion);
    }
}
