/*
 * Holds an account's logged events in the EVENT_STORAGE table in two kinds, told apart by
 * IS_OBJECTS. add inserts one row. loadEvents reads every row of one kind in ID order and records
 * the highest ID it saw in lastLoadedIds. deleteEvents then removes rows of that kind up to that
 * recorded ID, so rows added after the load survive, which means loadEvents must come before
 * deleteEvents for the same kind. Both methods are synchronized, so they never interleave on the
 * shared bound. updateEvents rewrites stored text by row id.
 */
package net.vallara.autopilot.core.module.component.local.worker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CursorUtils;

/**
 * Keeps the account's held events in the EVENT_STORAGE table of the account's main database.
 */
public final class BackgroundWorkerImpl extends BackgroundWorker implements DatabaseMigration {

    /**
     * Highest row id returned by the last loadEvents, per kind. deleteEvents stops there.
     */
    private final long[] lastLoadedIds = new long[2];

    @Override
    public void add(AutopilotEventData event) {
        // IS_OBJECTS is stored as 1 or 0 and EVENT as the event's JSON text; ID is assigned by the
        // table.
        final String sqlStr = "INSERT INTO EVENT_STORAGE(TIMESTAMP, IS_OBJECTS, EVENT) VALUES (?, ?, ?)";
        SQLiteStatement statement = null;
        try {
            statement = getDbHelper().getWritableDatabase().compileStatement(sqlStr);
            statement.bindLong(1, event.getTimestamp());
            statement.bindLong(2, event.isObjectsEvent() ? 1 : 0);
            statement.bindString(3, event.toJson().toString());
            // The returned row id is not kept here; loadEvents later hands each ID back as the
            // event's cid.
            statement.executeInsert();
        } catch (SQLiteException e) {
            // Failures are reported, not thrown, so the caller cannot tell that the insert failed.
            AssertionReporter.reportAssertion(context, "BackgroundWorkerImpl add err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    @Override
    public synchronized List<AutopilotEventData> loadEvents(boolean isObjects) {
        List<AutopilotEventData> events = new ArrayList<>();
        final String sqlStr = "SELECT * FROM EVENT_STORAGE WHERE IS_OBJECTS = ? ORDER BY ID";
        // Stays 0 when no rows match or the query fails, so the next deleteEvents of this kind
        // removes nothing, since AUTOINCREMENT ids start at 1.
        long lastId = 0;
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sqlStr, new String[]{isObjects ? "1" : "0"});
            while (cursor.moveToNext()) {
                long id = CursorUtils.getLongColumn(cursor, "ID");
                // Recorded before parsing, so a row whose text fails to parse still raises the
                // bound and is deleted with the rest, though it is not returned.
                lastId = id;
                // The row ID becomes the cid that updateEvents matches on. In the slots where
                // EventStoreImpl passes NEED_TO_FIX and ACCOUNT_ID, this call passes false and the
                // module name's getName().
                AutopilotEventData event = AutopilotEventData.fromJson(context, CursorUtils.getStringColumn(cursor, "EVENT"), id,
                        CursorUtils.getLongColumn(cursor, "TIMESTAMP"), false, getName().getName());
                if (event != null) {
                    events.add(event);
                }
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "BackgroundWorkerImpl loadEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Index 1 is the objects kind and 0 the other kind. For example, objects rows 3, 5 and 9
        // leave lastLoadedIds[1] = 9. This is written after the cursor is closed, even when the
        // read stopped on an error, so the bound is the last row read.
        lastLoadedIds[isObjects ? 1 : 0] = lastId;
        return events;
    }

    @Override
    public synchronized void deleteEvents(boolean isObjects) {
        final String sqlStr = "DELETE FROM EVENT_STORAGE WHERE IS_OBJECTS = ? AND ID <= ?";
        try {
            // With lastLoadedIds[0] = 9, rows 3, 5 and 9 of that kind are removed, while a row 12
            // added after the load stays for the next load.
            getDbHelper().getWritableDatabase().execSQL(sqlStr, new Object[]{isObjects ? 1 : 0, lastLoadedIds[isObjects ? 1 : 0]});
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "BackgroundWorkerImpl deleteEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        }
    }

    @Override
    public void updateEvents(List<AutopilotEventData> events) {
        final String sqlStr = "UPDATE EVENT_STORAGE SET EVENT = ? WHERE ID = ?";
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            // One transaction covers all the updates, so either every text is rewritten or, on a
            // failure, none is.
            database.beginTransactionNonExclusive();
            statement = database.compileStatement(sqlStr);
            for (AutopilotEventData event : events) {
                statement.bindString(1, event.toJson().toString());
                // Rows are matched by cid alone; a cid that matches no row updates nothing and
                // raises no error.
                statement.bindLong(2, event.getCid());
                statement.executeUpdateDelete();
                // Bindings are cleared so the compiled statement can be reused for the next event.
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "BackgroundWorkerImpl updateEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        // AUTOINCREMENT ensures a row added after a load always gets an ID above the recorded
        // bound, even after all earlier rows were deleted, so deleteEvents cannot remove it early.
        final String sqlStr = "CREATE TABLE IF NOT EXISTS EVENT_STORAGE (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, "
                + "IS_OBJECTS INTEGER, EVENT TEXT)";
        try {
            database.execSQL(sqlStr);
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "BackgroundWorkerImpl onCreate err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        }
    }

    /**
     * Upgrades make no schema change to EVENT_STORAGE.
     */
    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private SQLiteOpenHelper getDbHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }
}
