/*
 * Stores each topic's event-name list in the SQLite table TOPIC_EVENT_META and keeps the inherited
 * module cache in front of it. A read checks the cache first, then runs a single-row query and
 * passes the outcome, found or not, to the cache. A remote config update first deletes removed
 * topic ids from cache and table, then puts the config's metas into the cache and upserts them
 * into the table in one transaction. Event names are saved as a JSON object holding a KEY_EVENTS
 * array, written by buildEventNamesBundle and read back by parseEventNames. SQLite errors are
 * reported through AssertionReporter and are not rethrown.
 */
package net.vallara.autopilot.core.topic.eventmeta;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CollectionUtils;
import net.vallara.autopilot.utils.CursorUtils;

public final class TopicEventMetaModelImpl extends TopicEventMetaModel implements DatabaseMigration, ConfigListener {

    /**
     * Returns null for a null or empty id without touching cache or database; otherwise a cache
     * hit skips the query.
     */
    @Override
    public TopicEventMeta getTopicEventMeta(final String topicId) {
        if (TextUtils.isEmpty(topicId)) {
            return null;
        }
        TopicEventMeta result = getCachedMeta(topicId);
        if (result != null) {
            return result;
        }
        final String sqlStr = "SELECT * FROM TOPIC_EVENT_META WHERE TOPIC_ID = ?";
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery(sqlStr, new String[]{topicId});
            // TOPIC_ID is the primary key, so at most one row can match and only the first is
            // read.
            if (cursor.moveToNext()) {
                result = readMeta(cursor);
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicEventMetaModelImpl getTopicEventMeta err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Caches the result even when it is null, which happens when no row matched or the query
        // threw.
        putCache(topicId, result);
        return result;
    }

    @Override
    public void onUpdate(RemoteConfig config) {
        // Deletion runs before insertion, so an id that is both removed and re-sent ends up
        // present, holding the new event names, in cache and table.
        archiveMetas(config);
        updateMetas(config);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        // IF NOT EXISTS lets this run again on an existing database without failing.
        final String sqlStr = "CREATE TABLE IF NOT EXISTS TOPIC_EVENT_META (TOPIC_ID TEXT PRIMARY KEY, EVENT_NAMES TEXT NOT NULL)";
        try {
            database.execSQL(sqlStr);
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicEventMetaModelImpl onCreate err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        }
    }

    /**
     * No upgrade steps: the table keeps the schema created above across version changes.
     */
    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
    }



    private TopicEventMeta readMeta(Cursor cursor) {
        String topicId = CursorUtils.getStringColumn(cursor, "TOPIC_ID");
        // The EVENT_NAMES column holds the JSON written by buildEventNamesBundle, e.g.
        // {"KEY_EVENTS":["a","b"]}.
        List<String> eventsName = parseEventNames(JsonHelper.parseJsonObject(CursorUtils.getStringColumn(cursor, "EVENT_NAMES")));
        return new TopicEventMeta(topicId, eventsName);
    }


    /**
     * Evicts each removed id from the cache and deletes all of them from the table with one IN
     * statement.
     */
    private void archiveMetas(RemoteConfig config) {
        List<String> names = config.getRemovedTopicIds();
        if (CollectionUtils.isNullOrEmpty(names)) {
            return;
        }
        StringBuilder topicIdSb = new StringBuilder();
        for (String s : names) {
            removeFromCache(s);
            // quoted and escaped SQL literal
            topicIdSb.append(DatabaseUtils.sqlEscapeString(String.valueOf(s))).append(",");
        }
        // Drops the trailing comma; the list is known to be non-empty here, so for ids a and b the
        // text becomes 'a','b'.
        topicIdSb.deleteCharAt(topicIdSb.length() - 1);
        final String deletedTopicIds = topicIdSb.toString();
        final String sqlStr = "DELETE FROM TOPIC_EVENT_META WHERE TOPIC_ID IN(" + deletedTopicIds + ")";
        SQLiteStatement statement = null;
        try {
            statement = getDbHelper().getWritableDatabase().compileStatement(sqlStr);
            statement.executeUpdateDelete();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicEventMetaModelImpl archiveTopicEventMetas err:" + e.getMessage() + "\nsqlStr = " + sqlStr);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    private void updateMetas(RemoteConfig config) {
        List<TopicEventMeta> topicEventsLists = config.getTopicEventMetas();
        if (CollectionUtils.isNullOrEmpty(topicEventsLists)) {
            return;
        }
        for (TopicEventMeta topicEventMeta : topicEventsLists) {
            // The cache is filled before the database write, so lookups see the new metas even if
            // the write below fails.
            putCache(topicEventMeta.getTopicId(), topicEventMeta);
        }
        // REPLACE overwrites any existing row with the same TOPIC_ID, so repeated updates act as
        // upserts.
        final String sqlStr = "REPLACE INTO  TOPIC_EVENT_META(TOPIC_ID, EVENT_NAMES) VALUES (?, ?)";
        SQLiteStatement statement = null;
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            statement = database.compileStatement(sqlStr);
            for (TopicEventMeta topicEventMeta : topicEventsLists) {
                // A failing row is reported and skipped, so the other rows are still written.
                try {
                    statement.bindString(1, topicEventMeta.getTopicId());
                    statement.bindString(2, buildEventNamesBundle(topicEventMeta.getEventNames()).toString());
                    statement.execute();
                    // Clears the bound values so the compiled statement can be reused for the next
                    // meta.
                    statement.clearBindings();
                } catch (SQLiteException e) {
                    AssertionReporter.reportAssertion(context, "TopicEventMetaModelImpl updateNewTopicEventMetas err:" + e.getMessage() + "\ntopicId =" + topicEventMeta.getTopicId() + "\nsqlStr = " + sqlStr);
                }
            }
            // Reached even when single rows failed, so the rows that succeeded are committed; an
            // exception outside the loop skips this and endTransaction rolls back.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicEventMetaModelImpl updateNewTopicEventMetas err:" + e.getMessage());
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ignored) {
                    // failures while ending the transaction are ignored
                }
            }
        }
    }


    /**
     * Yields an empty list when no KEY_EVENTS array is found, so callers never receive null from
     * here.
     */
    private List<String> parseEventNames(JsonObject eventNames) {
        List<String> events = new ArrayList<>();
        final JsonArray eventsArray = JsonHelper.getJsonArray(eventNames, "KEY_EVENTS");
        if (eventsArray != null) {
            for (JsonElement eventValue : eventsArray) {
                events.add(JsonHelper.asString(eventValue));
            }
        }
        return events;
    }


    /**
     * Wraps the names in a KEY_EVENTS array so that parseEventNames can read them back.
     */
    private JsonObject buildEventNamesBundle(List<String> eventNames) {
        final JsonObject eventBundle = new JsonObject();
        final JsonArray triggerArray = new JsonArray();
        for (String event : eventNames) {
            triggerArray.add(event);
        }
        eventBundle.add("KEY_EVENTS", triggerArray);
        return eventBundle;
    }


    private TopicEventMeta getCachedMeta(String topicId) {
        return (TopicEventMeta) getCache(topicId);
    }

    /**
     * Looks the helper up through DatabaseHelperProvider, passing this module, which implements
     * DatabaseMigration, together with its name.
     */
    private SQLiteOpenHelper getDbHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }
}
