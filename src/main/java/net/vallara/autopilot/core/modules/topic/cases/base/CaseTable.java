/*
 * Reads and writes one SQLite table of topic cases through the database helper of the owning
 * module. Each row is keyed by topic id and holds the case fields as JSON, the resource state as
 * an enum name, and a pending flag of 0 or 1. save replaces rows in one transaction, and query
 * rebuilds cases from rows and skips those it cannot read. SQLite errors are reported instead of
 * thrown, so reads return whatever rows were gathered before the error.
 */
package net.vallara.autopilot.core.modules.topic.cases.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CursorUtils;

/**
 * One table of topic cases, one row per topic: the case as JSON, its resource state and a pending
 * flag. The case stores share it; each names its own table.
 */
public final class CaseTable {
    private final Context context;
    /**
     * The migration owner whose helper opens the database; TopicCaseStore passes itself.
     */
    private final DatabaseMigration owner;
    private final ModuleName moduleName;
    private final String table;

    public CaseTable(Context context, DatabaseMigration owner, ModuleName moduleName, String table) {
        this.context = context;
        this.owner = owner;
        this.moduleName = moduleName;
        this.table = table;
    }

    public static void create(SQLiteDatabase db, String table) {
        // IF NOT EXISTS lets both migrate paths run this on every create or upgrade without
        // failing on an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (TOPIC_ID TEXT PRIMARY KEY, CASE_JSON TEXT NOT NULL, "
                + "RESOURCE_STATUS TEXT NOT NULL, PENDING INTEGER NOT NULL DEFAULT 0)");
    }

    private SQLiteOpenHelper getDbHelper() {
        // The helper is looked up on each call rather than held by this object.
        return DatabaseHelperProvider.getInstance().getHelperFor(context, owner, moduleName);
    }

    public TopicCase get(String topicId) {
        List<TopicCase> cases = query("TOPIC_ID = ?", new String[]{topicId});
        // TOPIC_ID is the primary key, so at most one row matches.
        return cases.isEmpty() ? null : cases.get(0);
    }

    /**
     * Rows matching the where clause (all rows when it is null); never null.
     */
    public List<TopicCase> query(String where, String[] args) {
        List<TopicCase> cases = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null where clause returns every row; the other null arguments select all columns,
            // with no grouping or order.
            cursor = getDbHelper().getReadableDatabase().query(table, null, where, args, null, null, null);
            while (cursor.moveToNext()) {
                TopicCase topicCase = read(CursorUtils.getStringColumn(cursor, "TOPIC_ID"),
                        JsonHelper.parseJsonObject(CursorUtils.getStringColumn(cursor, "CASE_JSON")),
                        CursorUtils.getStringColumn(cursor, "RESOURCE_STATUS"));
                // A row is left out when read returns null, which happens when the stored JSON
                // yields no object.
                if (topicCase != null) {
                    cases.add(topicCase);
                }
            }
        } catch (SQLiteException e) {
            // On an error the list keeps the rows read before it, so callers get a partial or
            // empty result rather than an exception.
            AssertionReporter.reportAssertion(context, "CaseTable query err:" + e.getMessage() + "\ntable = " + table);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cases;
    }

    public List<TopicCase> getAll() {
        return query(null, null);
    }

    public List<TopicCase> getCases(List<String> topicIds) {
        List<TopicCase> cases = new ArrayList<>();
        // A null id list gives an empty list. Ids without a row are skipped, so the result can be
        // shorter than the input; it keeps the input order.
        if (topicIds == null) {
            return cases;
        }
        for (String topicId : topicIds) {
            TopicCase topicCase = get(topicId);
            if (topicCase != null) {
                cases.add(topicCase);
            }
        }
        return cases;
    }

    /**
     * Replaces the rows of the cases' topics, in one transaction.
     */
    public void save(List<TopicCase> cases, boolean pending) {
        // Null or empty input opens no database.
        if (cases == null || cases.isEmpty()) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            // A non-exclusive begin lets other connections keep reading while the batch is
            // written.
            database.beginTransactionNonExclusive();
            for (TopicCase topicCase : cases) {
                ContentValues values = new ContentValues();
                values.put("TOPIC_ID", topicCase.getTopicId());
                values.put("CASE_JSON", write(topicCase).toString());
                values.put("RESOURCE_STATUS", topicCase.getResourceStatus().name());
                values.put("PENDING", pending ? 1 : 0);
                // Replace deletes any row with the same topic id before inserting, so saving a
                // topic again overwrites its case, state and pending flag.
                database.replaceOrThrow(table, null, values);
            }
            // If any insert throws, this line is skipped and endTransaction rolls back the whole
            // batch.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "CaseTable save err:" + e.getMessage() + "\ntable = " + table);
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void delete(List<String> topicIds) {
        if (topicIds == null || topicIds.isEmpty()) {
            return;
        }
        try {
            // Each id is a separate delete outside a transaction, so an error partway keeps the
            // deletes already done.
            SQLiteDatabase database = getDbHelper().getWritableDatabase();
            for (String topicId : topicIds) {
                database.delete(table, "TOPIC_ID = ?", new String[]{topicId});
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "CaseTable delete err:" + e.getMessage() + "\ntable = " + table);
        }
    }

    public void clearPending() {
        try {
            ContentValues values = new ContentValues();
            values.put("PENDING", 0);
            // Clears the flag on every row of the table, not only the pending ones.
            getDbHelper().getWritableDatabase().update(table, values, null, null);
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "CaseTable clearPending err:" + e.getMessage() + "\ntable = " + table);
        }
    }

    /**
     * The topic id and resource state live in their own columns, so the JSON holds only the
     * remaining case fields.
     */
    private static JsonObject write(TopicCase topicCase) {
        JsonObject json = new JsonObject();
        json.addProperty("case_id", topicCase.getCaseId());
        json.addProperty("name", topicCase.getName());
        json.addProperty("language", topicCase.getLanguage());
        json.addProperty("is_default", topicCase.isDefault());
        json.add("variations", topicCase.getConfig());
        return json;
    }

    private static TopicCase read(String topicId, JsonObject json, String status) {
        if (json == null) {
            return null;
        }
        // A missing is_default reads as false, and missing variations read as an empty object.
        Boolean isDefault = JsonHelper.getBoolean(json, "is_default");
        JsonObject variations = JsonHelper.getJsonObject(json, "variations");
        // CompletionState.valueOf needs the exact constant name, which save stores via name().
        return new TopicCaseBuilder(topicId)
                .setCaseId(JsonHelper.getString(json, "case_id"))
                .setName(JsonHelper.getString(json, "name"))
                .setLanguage(JsonHelper.getString(json, "language"))
                .setDefault(isDefault != null && isDefault)
                .setConfig(variations == null ? new JsonObject() : variations)
                .setResourceStatus(CompletionState.valueOf(status))
                .build();
    }
}
