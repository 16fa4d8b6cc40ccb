/*
 * Keeps each topic's default case in the DEFAULT_TOPIC_CASE table and updates it from
 * RemoteConfig. getDefaultCase reads the module cache, then the table, and reports a topic without
 * a case. loadTopicCases reads the table directly, without the cache. onUpdate gathers the removed
 * topic ids plus the topics of incoming default cases, keeps their old rows as deletedCases,
 * evicts them from the cache, deletes them and saves the new default cases.
 */
package net.vallara.autopilot.core.module.component.remote.config;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.modules.topic.cases.base.CaseTable;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.utils.AssertionReporter;

/**
 * Default-case store over the DEFAULT_TOPIC_CASE table. Updates remove the cases of the removed
 * topics and store the default cases among the config's default cases.
 */
public final class ConfigModuleImpl extends ConfigModule implements DatabaseMigration {
    private static final String TABLE_NAME = "DEFAULT_TOPIC_CASE";

    /**
     * Replaced by each onUpdate that has ids to remove. It starts empty so getDeletedTopicCases
     * has a list to return before any update.
     */
    private List<TopicCase> deletedCases = new ArrayList<>();

    private CaseTable table() {
        return new CaseTable(context, this, getName(), TABLE_NAME);
    }

    /**
     * Every topic has a default case, so a topic without one is reported.
     */
    @Override
    public TopicCase getDefaultCase(String topicId) {
        TopicCase topicCase = (TopicCase) getCache(topicId);
        if (topicCase == null) {
            // On a cache miss the table is read and its result is handed to putCache.
            topicCase = table().get(topicId);
            putCache(topicId, topicCase);
        }
        if (topicCase == null) {
            AssertionReporter.reportAssertion(context, "getDefaultCase error: topic '" + topicId + "' has no default case.");
        }
        return topicCase;
    }

    @Override
    public List<TopicCase> loadTopicCases(List<String> topicIds) {
        return table().getCases(topicIds);
    }

    @Override
    public List<TopicCase> getDeletedTopicCases() {
        return deletedCases;
    }

    @Override
    public void onUpdate(RemoteConfig config) {
        List<String> removedIds = new ArrayList<>();
        if (config.getRemovedTopicIds() != null) {
            removedIds.addAll(config.getRemovedTopicIds());
        }
        List<TopicCase> defaultCases = new ArrayList<>();
        if (config.getDefaultCases() != null) {
            for (TopicCase topicCase : config.getDefaultCases()) {
                // Only cases flagged default are kept. Their topics join removedIds so the old row
                // is deleted before the new one is saved. For example, removed [a] with default
                // cases for b and c gives removedIds [a, b, c] and saves b and c.
                if (topicCase.isDefault()) {
                    defaultCases.add(topicCase);
                    removedIds.add(topicCase.getTopicId());
                }
            }
        }
        // With nothing to remove or replace, deletedCases keeps the previous update's list.
        if (removedIds.isEmpty()) {
            return;
        }
        CaseTable table = table();
        // Read before the delete, so the list holds the rows as they were before this update.
        deletedCases = table.getCases(removedIds);
        for (String topicId : removedIds) {
            // Cache entries are evicted so the next getDefaultCase reads the table again rather
            // than returning a replaced case.
            removeFromCache(topicId);
        }
        table.delete(removedIds);
        table.save(defaultCases, false);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        CaseTable.create(db, TABLE_NAME);
    }

    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        CaseTable.create(db, TABLE_NAME);
    }
}
