/*
 * Table contract: migrate(db) on creation, the versioned form on upgrade.
 */
package net.vallara.autopilot.core.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseMigration {
    void migrate(SQLiteDatabase db);

    void migrate(SQLiteDatabase db, int oldVersion, int newVersion);
}
