/*
 * Helper for the AutoPilot.db file at schema version 6, named per module by DatabaseHelper. Its
 * creation and upgrade run the MainMigrations classes, and DatabaseHelperProvider builds one per
 * module as its fallback helper.
 */
package net.vallara.autopilot.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.vallara.autopilot.core.module.ModuleName;

public class MainDatabaseHelper extends DatabaseHelper {

    MainDatabaseHelper(Context context, ModuleName moduleName) {
        super(context, moduleName, "AutoPilot.db", 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.createTables(MainMigrations.getMigrations(), db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.upgradeTables(MainMigrations.getMigrations(), db, oldVersion, newVersion);
    }
}
