/*
 * Keeps TopicUpdateInfo records in a SQLite table keyed by TOPIC_ID, with the module cache in
 * front of it. Lookups by id serve cached entries first and query only the misses, and every row
 * read from the table is put into the cache. Writes and deletes change the cache first and then
 * the table inside a non-exclusive transaction, so the cache holds the new state even when the SQL
 * fails. migrate creates the table, and the versioned migrate adds IS_DEFAULT to databases at
 * version 1.
 */
package net.vallara.autopilot.core.topicinfo.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.CollectionUtils;
import net.vallara.autopilot.utils.CursorUtils;

public final class TopicUpdateInfoModelImp extends TopicUpdateInfoModel implements DatabaseMigration {
    //primary key 就是 topicId
    private final static String TABLE_NAME = "TOPIC_UPDATE_INFO";
    private final static String CASE_ID = "CASE_ID";
    private final static String TOPIC_ID = "TOPIC_ID";
    private final static String LAST_FETCH_SUCCESS_TIME = "LAST_FETCH_SUCCESS_TIME";
    private final static String DEF = "IS_DEFAULT";

    /**
     * Maps one row to a record. IS_DEFAULT is stored as 0 or 1, and any positive value reads as
     * true.
     */
    private TopicUpdateInfo readTopicUpdateInfo(Cursor cursor) {
        return new TopicUpdateInfo(
                CursorUtils.getStringColumn(cursor, TOPIC_ID),
                CursorUtils.getStringColumn(cursor, CASE_ID),
                CursorUtils.getLongColumn(cursor, LAST_FETCH_SUCCESS_TIME),
                CursorUtils.getIntColumn(cursor, DEF) > 0
        );
    }

    private TopicUpdateInfo findCachedInfo(String key) {
        return (TopicUpdateInfo) getCache(key);
    }

    /**
     * sqlBody is appended after the table name, so an empty body returns every row. On a SQLite
     * error the failure is reported and the rows read so far are returned, possibly none.
     */
    private List<TopicUpdateInfo> queryTopicUpdateInfos(String sqlBody) {
        List<TopicUpdateInfo> list = new ArrayList<>();
        String sql = "SELECT * FROM TOPIC_UPDATE_INFO " + sqlBody;
        Cursor cursor = null;
        try {
            final SQLiteDatabase databaseR = getDatabaseHelper().getReadableDatabase();
            cursor = databaseR.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                TopicUpdateInfo i = readTopicUpdateInfo(cursor);
                list.add(i);
                // Each row read refreshes the cache, so a full scan also warms it.
                putCache(i.getTopicId(), i);
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp getTopicUpdateInfos err:" + e
                    .getMessage() + "\nsqlStr = " + sql);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Passes this model to the provider as the DatabaseMigration for the helper registered under
     * getName().
     */
    private SQLiteOpenHelper getDatabaseHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }

    @Override
    public void updateTopicUpdateInfos(List<TopicUpdateInfo> list) {
        // A null or empty list does nothing, and null entries are skipped in both loops.
        if (CollectionUtils.isNullOrEmpty(list)) {
            return;
        }
        for (TopicUpdateInfo u : list) {
            if (u == null) {
                continue;
            }
            putCache(u.getTopicId(), u);
        }

        SQLiteDatabase database = null;
        SQLiteStatement statement = null;
        try {
            database = getDatabaseHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            {
                // REPLACE removes any row with the same TOPIC_ID primary key before inserting, so
                // this call both inserts and updates.
                statement = database.compileStatement(
                        "REPLACE INTO  TOPIC_UPDATE_INFO(TOPIC_ID, CASE_ID, LAST_FETCH_SUCCESS_TIME, IS_DEFAULT) " +
                                "VALUES (?, ?, ?, ?)");

                for (TopicUpdateInfo u : list) {
                    if (u == null) {
                        continue;
                    }
                    // A failed row is reported and skipped. The loop goes on and the transaction
                    // is still marked successful, so the other rows commit.
                    try {
                        statement.bindString(1, u.getTopicId());
                        statement.bindString(2, u.getCaseId());
                        statement.bindLong(3, u.getLastFetchSuccessTime());
                        statement.bindLong(4, u.isDefault() ? 1 : 0);
                        statement.execute();
                        // Clears the bindings so the reused statement starts each row empty.
                        statement.clearBindings();
                    } catch (SQLiteException e) {
                        AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp updateTopicUpdateInfos err:" + e
                                .getMessage() + "\ntopicId =" + u.getTopicId() +
                                "\nsqlStr = REPLACE INTO  TOPIC_UPDATE_INFO(TOPIC_ID, CASE_ID, LAST_FETCH_SUCCESS_TIME, IS_DEFAULT) " +
                                "VALUES (?, ?, ?, ?)");
                    }

                    putCache(u.getTopicId(), u);
                }

            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp updateTopicUpdateInfos err:" + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
            // endTransaction commits or rolls back; its exceptions are swallowed so that cleanup
            // never throws to the caller.
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The result holds cached hits first, in key order, then table rows for the misses in query
     * order, and keys found in neither place are absent. For example, keys [a, b'c] with a cached
     * give the query WHERE TOPIC_ID IN ('b''c') once the trailing comma is cut.
     */
    public List<TopicUpdateInfo> getTopicUpdateInfos(List<String> keys) {
        List<TopicUpdateInfo> list = new ArrayList<>();
        StringBuilder subSql = new StringBuilder();
        for (String key : keys) {
            TopicUpdateInfo u = findCachedInfo(key);
            if (u != null) {
                list.add(u);
            } else {
                subSql.append("'");
                // 转义单引号，避免拼接出非法 SQL
                subSql.append(String.valueOf(key).replace("'", "''"));
                subSql.append("'");
                subSql.append(",");
            }
        }
        // Every key was cached, so no query runs.
        if (subSql.length() <= 0) {
            return list;
        }
        subSql.deleteCharAt(subSql.length() - 1);
        list.addAll(queryTopicUpdateInfos("WHERE TOPIC_ID IN (" + subSql.toString() + ")"));
        return list;
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        try {
            // A freshly created table defaults IS_DEFAULT to 1, unlike the column that the upgrade
            // below adds.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    TOPIC_ID + " TEXT PRIMARY KEY, " +
                    CASE_ID + " TEXT NOT NULL, " +
                    LAST_FETCH_SUCCESS_TIME + " LONG DEFAULT 0, " +
                    DEF + " INTEGER NOT NULL DEFAULT 1)");
        } catch (SQLiteException e) {
            String sql =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                            TOPIC_ID + " TEXT PRIMARY KEY, " +
                            CASE_ID + " TEXT NOT NULL, " +
                            LAST_FETCH_SUCCESS_TIME + " LONG DEFAULT 0, " +
                            DEF + " INTEGER NOT NULL DEFAULT 1)";
            AssertionReporter.reportAssertion(context, "onCreate err:" + e.getMessage() + "\nsqlStr = " + sql);
        }
    }

    @Override
    public void migrate(SQLiteDatabase database, int oldVersion, int newVersion) {
        AutopilotLog.d("TopicUpdateInfoModelImp", "try to upgrade db from oldVersion:" + oldVersion + " to newVersion:" + newVersion);
        // Only version 1 is handled; other versions are just logged. Each step has its own try, so
        // the UPDATE still runs if the ALTER fails.
        if (oldVersion == 1) {
            String sql11 = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ DEF+" INTEGER NOT NULL DEFAULT 0";
            try {
                database.execSQL(sql11);
            } catch (SQLException e) {
                AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp onUpgrade err:" + e.getMessage() + "\nsql11 = " + sql11);
            }
            // The ALTER gives existing rows IS_DEFAULT 0. Rows with an empty case id are then
            // marked as default, matching how TopicUpdateInfo stores a null case id as an empty
            // string.
            String sql12 = "UPDATE TOPIC_UPDATE_INFO SET " + DEF + " = 1"+ " WHERE "+ CASE_ID + " = ''";
            try {
                database.execSQL(sql12);
            } catch (SQLException e) {
                AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp onUpgrade err:" + e.getMessage() + "\nsql12 = " + sql12);
            }

            AutopilotLog.d("TopicUpdateInfoModelImp", "upgrade to 2 succeed.");
        }
    }

    @Override
    public TopicUpdateInfo getTopicUpdateInfo(String topicId) {
        // A null or empty id returns null without touching the cache or the table.
        if (TextUtils.isEmpty(topicId)) {
            return null;
        }

        List<TopicUpdateInfo> list = getTopicUpdateInfos(Collections.singletonList(topicId));
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public List<TopicUpdateInfo> getAllTopicUpdateInfos() {
        // The empty body selects every row and puts each one into the cache.
        List<TopicUpdateInfo> list = queryTopicUpdateInfos("");
        return list;
    }

    @Override
    public void deleteTopicUpdateInfos(List<String> topicId) {
        // Cache entries are dropped first. If the delete below fails, later reads fall through to
        // the table and find the rows again.
        for (String key : topicId) {
            removeFromCache(key);
        }
        SQLiteDatabase database = null;
        try {
            database = getDatabaseHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            deleteRows(database, topicId);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp deleteTopicUpdateInfos err:" + e.getMessage());
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Does nothing for a null database or an empty list. Ids are quoted with single quotes
     * doubled, as in getTopicUpdateInfos, and the trailing comma is removed before the IN list is
     * closed.
     */
    private void deleteRows(SQLiteDatabase database, List<String> topics) {
        if (database == null || CollectionUtils.isNullOrEmpty(topics)) {
            return;
        }
        StringBuilder subSql = new StringBuilder();
        for (String key : topics) {
            subSql.append("'");
            // 转义单引号，避免拼接出非法 SQL
            subSql.append(String.valueOf(key).replace("'", "''"));
            subSql.append("'");
            subSql.append(",");
        }
        subSql.deleteCharAt(subSql.length() - 1);
        String sql = "DELETE FROM TOPIC_UPDATE_INFO WHERE TOPIC_ID IN(" + subSql.toString() + ")";
        SQLiteStatement statement = null;
        try {
            statement = database.compileStatement(sql);
            statement.executeUpdateDelete();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicUpdateInfoModelImp archiveTopics err:" +
                    e.getMessage() + "\nsqlStr = " + sql);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
