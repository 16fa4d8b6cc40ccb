/*
 * Keeps upload-pending events in one EVENTS table that carries an ACCOUNT_ID per row, and notifies
 * listeners of each new row. addEvent inserts a row, takes the new row id as the cid and passes a
 * copy carrying that cid to every registered listener; an insert that fails notifies nobody.
 * countEvents and queryEvents read one kind and skip any row whose cid is in the caller's excluded
 * list, which toCids turns into a set. deleteEvents removes the given cids in one transaction, and
 * clearEvents drops every row of a kind.
 */
package net.vallara.autopilot.core.module.component.remote.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.event.data.AutopilotEventData;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CursorUtils;

/**
 * Keeps events in the EVENTS table of the main database. The row id is the event's cid;
 * AUTOINCREMENT keeps a deleted id from coming back while it may still sit in an in-flight list.
 */
public final class EventStoreImpl extends EventStore implements DatabaseMigration {

    /**
     * A copy-on-write list lets listeners be added or removed while addEvent is iterating, because
     * each iteration walks a snapshot.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addEvent(AutopilotEventData event) {
        final String sqlStr = "INSERT INTO EVENTS(TIMESTAMP, ACCOUNT_ID, IS_OBJECTS, NEED_TO_FIX, EVENT) VALUES (?, ?, ?, ?, ?)";
        long cid;
        SQLiteStatement statement = null;
        try {
            statement = getDbHelper().getWritableDatabase().compileStatement(sqlStr);
            statement.bindLong(1, event.getTimestamp());
            statement.bindString(2, event.getAccountId());
            statement.bindLong(3, event.isObjectsEvent() ? 1 : 0);
            statement.bindLong(4, event.isNeedToFix() ? 1 : 0);
            statement.bindString(5, event.toJson().toString());
            // executeInsert returns the new row id, or -1 when no row was inserted.
            cid = statement.executeInsert();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl addEvent err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
            // Returning from the catch skips the listeners, while the finally block still closes
            // the statement.
            return;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        // A -1 id means nothing was stored, so the listeners are not told.
        if (cid == -1) {
            return;
        }
        // The passed event is left as it was; listeners get a copy rebuilt with the stored cid.
        AutopilotEventData stored = event.toBuilder().setCid(cid).build();
        for (Listener listener : listeners) {
            // Listeners run synchronously on the caller's thread, so an exception from one skips
            // the rest and reaches the caller of addEvent.
            listener.onEventAdded(stored);
        }
    }

    @Override
    public int countEvents(boolean isObjects, List<AutopilotEventData> excluded) {
        Set<Long> excludedIds = toCids(excluded);
        // Only rows with NEED_TO_FIX = 0 are counted, while queryEvents can select either value.
        // For example, rows 1, 2 and 3 of the kind with excluded cids {2} give a count of 2.
        final String sqlStr = "SELECT ID FROM EVENTS WHERE IS_OBJECTS = ? AND NEED_TO_FIX = 0";
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sqlStr, new String[]{isObjects ? "1" : "0"});
            while (cursor.moveToNext()) {
                // Exclusion is checked in Java against the set, so every matching ID is read from
                // the cursor.
                if (!excludedIds.contains(cursor.getLong(0))) {
                    count++;
                }
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl countEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public List<AutopilotEventData> queryEvents(boolean isObjects, boolean needToFix, List<AutopilotEventData> excluded) {
        Set<Long> excludedIds = toCids(excluded);
        List<AutopilotEventData> events = new ArrayList<>();
        // Ordering by ID gives insertion order, because AUTOINCREMENT ids only rise.
        final String sqlStr = "SELECT * FROM EVENTS WHERE IS_OBJECTS = ? AND NEED_TO_FIX = ? ORDER BY ID";
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sqlStr, new String[]{isObjects ? "1" : "0", needToFix ? "1" : "0"});
            while (cursor.moveToNext()) {
                long cid = CursorUtils.getLongColumn(cursor, "ID");
                // Excluded rows are skipped before their text is parsed.
                if (excludedIds.contains(cid)) {
                    continue;
                }
                // Rows whose text no longer parses are left out.
                AutopilotEventData event = AutopilotEventData.fromJson(context, CursorUtils.getStringColumn(cursor, "EVENT"), cid,
                        CursorUtils.getLongColumn(cursor, "TIMESTAMP"), CursorUtils.getIntColumn(cursor, "NEED_TO_FIX") != 0,
                        CursorUtils.getStringColumn(cursor, "ACCOUNT_ID"));
                if (event != null) {
                    events.add(event);
                }
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl queryEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    @Override
    public void deleteEvents(boolean isObjects, List<AutopilotEventData> events) {
        // IS_OBJECTS is part of the condition, so an event passed under the wrong kind is not
        // deleted.
        final String sqlStr = "DELETE FROM EVENTS WHERE ID = ? AND IS_OBJECTS = ?";
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            statement = database.compileStatement(sqlStr);
            for (AutopilotEventData event : events) {
                statement.bindLong(1, event.getCid());
                statement.bindLong(2, isObjects ? 1 : 0);
                // A cid with no matching row deletes nothing and raises no error.
                statement.executeUpdateDelete();
                statement.clearBindings();
            }
            // All the deletes commit together; a failure partway through rolls every one of them
            // back.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl deleteEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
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
    public void clearEvents(boolean isObjects) {
        final String sqlStr = "DELETE FROM EVENTS WHERE IS_OBJECTS = ?";
        try {
            // Removes every row of the kind for all accounts, need-to-fix rows included.
            getDbHelper().getWritableDatabase().execSQL(sqlStr, new Object[]{isObjects ? 1 : 0});
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl clearEvents err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        }
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        // IS_OBJECTS and NEED_TO_FIX hold 1 or 0, matching how the statements above bind and
        // compare them.
        final String sqlStr = "CREATE TABLE IF NOT EXISTS EVENTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, "
                + "ACCOUNT_ID TEXT, IS_OBJECTS INTEGER, NEED_TO_FIX INTEGER, EVENT TEXT)";
        try {
            database.execSQL(sqlStr);
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "EventStoreImpl onCreate err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        }
    }

    /**
     * Upgrades make no schema change to EVENTS.
     */
    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null list gives an empty set, so a null excluded list excludes nothing; events sharing a
     * cid collapse into one entry.
     */
    private static Set<Long> toCids(List<AutopilotEventData> events) {
        Set<Long> cids = new HashSet<>();
        if (events != null) {
            for (AutopilotEventData event : events) {
                cids.add(event.getCid());
            }
        }
        return cids;
    }

    private SQLiteOpenHelper getDbHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }
}
