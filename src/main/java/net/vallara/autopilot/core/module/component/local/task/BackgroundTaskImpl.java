/*
 * Stores each topic's last served case id and its availability flag in the TOPIC_VARIATION table,
 * with the module cache read before the database. getVariationEntry tries the cache first, then
 * queries by TOPIC_ID, and passes whatever it found to putCache. getVariations calls it once per
 * topic and drops the nulls. saveVariations updates the cache and replaces rows inside one
 * transaction, and saveVariation wraps a single entry into that path.
 */
package net.vallara.autopilot.core.module.component.local.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CursorUtils;

/**
 * Served-variation store over the TOPIC_VARIATION table, with the module cache in front.
 */
public final class BackgroundTaskImpl extends BackgroundTask implements DatabaseMigration {
    /**
     * TOPIC_ID is the primary key, so replaceOrThrow overwrites a topic's earlier row instead of
     * adding a second one; AVAILABLE holds 1 or 0.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS TOPIC_VARIATION (TOPIC_ID TEXT PRIMARY KEY, "
            + "CASE_ID TEXT NOT NULL DEFAULT '', AVAILABLE INTEGER NOT NULL DEFAULT 0)";

    private SQLiteOpenHelper getDbHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }

    @Override
    public VariationEntry getVariationEntry(String topicId) {
        VariationEntry entry = (VariationEntry) getCache(topicId);
        if (entry != null) {
            return entry;
        }
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery("SELECT * FROM TOPIC_VARIATION WHERE TOPIC_ID = ?", new String[]{topicId});
            // At most one row can match the primary key; when none matches, entry stays null.
            if (cursor.moveToNext()) {
                entry = new VariationEntry(topicId, CursorUtils.getStringColumn(cursor, "CASE_ID"),
                        CursorUtils.getIntColumn(cursor, "AVAILABLE") > 0);
            }
        } catch (SQLiteException e) {
            // A query failure is reported rather than thrown and leaves entry null, so the caller
            // gets null as for a missing topic.
            AssertionReporter.reportAssertion(context, "BackgroundTaskImpl getVariationEntry err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The result, null included, goes to putCache only after the cursor is closed.
        putCache(topicId, entry);
        return entry;
    }

    @Override
    public List<VariationEntry> getVariations(List<String> topicIds) {
        List<VariationEntry> entries = new ArrayList<>();
        for (String topicId : topicIds) {
            VariationEntry entry = getVariationEntry(topicId);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public void saveVariation(VariationEntry entry) {
        saveVariations(Collections.singletonList(entry));
    }

    @Override
    public void saveVariations(List<VariationEntry> entries) {
        // An empty list returns before the database is opened, so no empty transaction is begun.
        if (entries.isEmpty()) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            for (VariationEntry entry : entries) {
                // Each entry is cached as it is written, so a later getVariationEntry returns it
                // without a query.
                putCache(entry.getTopicId(), entry);
                ContentValues values = new ContentValues();
                values.put("TOPIC_ID", entry.getTopicId());
                values.put("CASE_ID", entry.getCaseId());
                // Stored as 1 or 0 and read back as AVAILABLE > 0; for example, true becomes 1 and
                // reads back as true.
                values.put("AVAILABLE", entry.isAvailable() ? 1 : 0);
                database.replaceOrThrow("TOPIC_VARIATION", null, values);
            }
            // This is reached only when every replace succeeded; otherwise endTransaction rolls
            // back all the rows written in this call.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "BackgroundTaskImpl saveVariations err:" + e.getMessage());
        } finally {
            if (database != null) {
                try {
                    // endTransaction commits only if the transaction was marked successful; its
                    // own exceptions are swallowed so the finally block cannot throw.
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS makes this a no-op on an upgrade where the table already
        // exists.
        db.execSQL(CREATE_SQL);
    }
}
