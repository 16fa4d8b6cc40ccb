/*
 * Keeps topic rows in one SQLite table, with an in-memory cache that is filled on every read and
 * write. Lookups by id try the cache first, and list queries always read the table and refresh the
 * cache. A config update deletes the listed ids, then writes the sent topics in one transaction,
 * then passes the config to the variation store. SQLite errors are reported and never thrown, so a
 * failed read returns the rows collected so far.
 */
package net.vallara.autopilot.core.topic.sensitivity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.database.DatabaseHelperProvider;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CollectionUtils;
import net.vallara.autopilot.utils.CursorUtils;

/**
 * Topics in the TOPIC table, with the module cache in front, and the variation-to-topic-id pairs
 * of SensitivityTopicIdStore. Config updates remove the topics named and store the topics sent.
 */
public final class TopicManagerImpl extends TopicManager {
    /**
     * TOPIC_ID is the primary key, so a saved topic with an existing id replaces the old row.
     * TOPIC_TYPE holds the TopicType2 ordinal, which means reordering that enum changes the
     * meaning of stored rows. TOPIC_SOURCE holds JSON text, and SP_LAN holds 0 or 1.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS TOPIC (TOPIC_ID TEXT PRIMARY KEY, TOPIC_TYPE INTEGER NOT NULL, "
            + "TOPIC_NAME TEXT, TOPIC_SOURCE TEXT, SP_LAN INTEGER NOT NULL DEFAULT 0)";

    /**
     * Created in onInit, so getTopicIdForVariation and onUpdate need onInit to have run first.
     */
    private SensitivityTopicIdStore sensitivity;

    @Override
    protected boolean onInit() {
        sensitivity = new SensitivityTopicIdStore(context);
        return true;
    }

    /**
     * Fetched from the provider on each call, keyed by the context, this manager and its name.
     */
    private SQLiteOpenHelper getDbHelper() {
        return DatabaseHelperProvider.getInstance().getHelperFor(context, this, getName());
    }

    /**
     * The topic id that the variation name belongs to; "" if none.
     */
    @Override
    public String getTopicIdForVariation(String variationName) {
        return sensitivity.getTopicIdForVariation(variationName);
    }

    @Override
    public Topic getTopic(String topicId) {
        // On a cache miss, queryTopics caches the row it finds. An id with no row is not cached,
        // so every lookup of an unknown id queries the table again.
        Topic topic = (Topic) getCache(topicId);
        if (topic == null) {
            List<Topic> topics = queryTopics("TOPIC_ID = ?", new String[]{topicId});
            topic = topics.isEmpty() ? null : topics.get(0);
        }
        return topic;
    }

    @Override
    public List<Topic> getAllTopics() {
        // Null selection arguments read every row, and each row also replaces its cache entry.
        return queryTopics(null, null);
    }

    @Override
    public List<Topic> getTopicsByType(TopicType2 type) {
        List<Topic> topics = new ArrayList<>();
        // Types are compared by ordinal. For example, LIFE_TIME is ordinal 2 and matches rows with
        // TOPIC_TYPE 2. Each match then goes through getTopic, which may hit the cache or query
        // the table again.
        for (TopicTypeCode code : queryTypeCodes()) {
            if (code.getTypeCode() == type.ordinal()) {
                Topic topic = getTopic(code.getTopicId());
                if (topic != null) {
                    topics.add(topic);
                }
            }
        }
        return topics;
    }

    @Override
    public void onUpdate(RemoteConfig config) {
        // Deletes run before saves, so an id that is both removed and sent ends up stored with the
        // new values. The variation store is updated even when both lists are null or empty.
        List<String> names = config.getRemovedTopicIds();
        if (!CollectionUtils.isNullOrEmpty(names)) {
            deleteTopics(names);
        }
        List<Topic> topics = config.getTopics();
        if (!CollectionUtils.isNullOrEmpty(topics)) {
            saveTopics(topics);
        }
        sensitivity.updateTopicIds(config);
    }

    private List<TopicTypeCode> queryTypeCodes() {
        List<TopicTypeCode> codes = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getDbHelper().getReadableDatabase().rawQuery("SELECT TOPIC_ID, TOPIC_TYPE FROM TOPIC", null);
            while (cursor.moveToNext()) {
                codes.add(new TopicTypeCode(CursorUtils.getStringColumn(cursor, "TOPIC_ID"), CursorUtils.getIntColumn(cursor, "TOPIC_TYPE")));
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicManagerImpl getTopicsByType err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return codes;
    }

    private List<Topic> queryTopics(String where, String[] args) {
        List<Topic> topics = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null column list selects every column. TOPIC_TYPE must be a valid TopicType2
            // ordinal for the array lookup, and any SP_LAN above 0 reads as true.
            cursor = getDbHelper().getReadableDatabase().query("TOPIC", null, where, args, null, null, null);
            while (cursor.moveToNext()) {
                Topic topic = new Topic(CursorUtils.getStringColumn(cursor, "TOPIC_ID"),
                        TopicType2.values()[CursorUtils.getIntColumn(cursor, "TOPIC_TYPE")],
                        CursorUtils.getStringColumn(cursor, "TOPIC_NAME"),
                        readSource(CursorUtils.getStringColumn(cursor, "TOPIC_SOURCE")),
                        CursorUtils.getIntColumn(cursor, "SP_LAN") > 0);
                putCache(topic.getTopicId(), topic);
                topics.add(topic);
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicManagerImpl getTopics err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return topics;
    }

    /**
     * Each delete commits on its own with no transaction. If one delete throws, the loop stops:
     * earlier ids are gone, later ids stay in the table and their cache entries remain.
     */
    private void deleteTopics(List<String> topicIds) {
        try {
            SQLiteDatabase database = getDbHelper().getWritableDatabase();
            for (String topicId : topicIds) {
                removeFromCache(topicId);
                database.delete("TOPIC", "TOPIC_ID = ?", new String[]{topicId});
            }
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicManagerImpl archiveTopics err:" + e.getMessage());
        }
    }

    /**
     * Every row is written inside one non-exclusive transaction, and replaceOrThrow makes a failed
     * row abort the whole batch. Cache entries are put before each row is written, so they stay in
     * the cache even when the transaction rolls back.
     */
    private void saveTopics(List<Topic> topics) {
        SQLiteDatabase database = null;
        try {
            database = getDbHelper().getWritableDatabase();
            database.beginTransactionNonExclusive();
            for (Topic topic : topics) {
                putCache(topic.getTopicId(), topic);
                ContentValues values = new ContentValues();
                values.put("TOPIC_ID", topic.getTopicId());
                values.put("TOPIC_TYPE", topic.getType().ordinal());
                values.put("TOPIC_NAME", topic.getTopicName());
                values.put("TOPIC_SOURCE", writeSource(topic.getSource()));
                values.put("SP_LAN", topic.isSpLan() ? 1 : 0);
                database.replaceOrThrow("TOPIC", null, values);
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AssertionReporter.reportAssertion(context, "TopicManagerImpl updateTopics err:" + e.getMessage());
        } finally {
            if (database != null) {
                try {
                    // Commits only if setTransactionSuccessful was reached and rolls back
                    // otherwise; any exception from ending the transaction is ignored.
                    database.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A topic with source object "x" and params a and b is written as
     * {"object_id":"x","params":["a","b"]}; a null source leaves the column null.
     */
    private static String writeSource(TopicSource source) {
        if (source == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("object_id", source.getObjectId());
        json.add("params", JsonHelper.toJsonArray(source.getParams()));
        return json.toString();
    }

    /**
     * A column whose text does not parse to a JSON object, such as a null one, gives a null
     * source. A missing params array gives an empty list, which keeps the order of getParamIndex.
     */
    private static TopicSource readSource(String text) {
        JsonObject json = JsonHelper.parseJsonObject(text);
        if (json == null) {
            return null;
        }
        List<String> params = new ArrayList<>();
        JsonArray array = JsonHelper.getJsonArray(json, "params");
        if (array != null) {
            for (JsonElement element : array) {
                params.add(JsonHelper.asString(element));
            }
        }
        return new TopicSource(JsonHelper.getString(json, "object_id"), params);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        // Both the fresh-create path and the upgrade path only create the table if it is absent;
        // an existing table is never altered.
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_SQL);
    }
}
