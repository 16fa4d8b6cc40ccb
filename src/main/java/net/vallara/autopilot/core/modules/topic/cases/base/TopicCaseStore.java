/*
 * Base class for case stores that keep their cases in a CaseTable named by the subclass, with a
 * per-topic cache in front of reads. Subclasses supply the table name, whether pending cases
 * persist, and the resource state for each topic. Applying pending cases and archiving topics both
 * evict the cache before writing, so getTopicCase then rereads the table.
 */
package net.vallara.autopilot.core.modules.topic.cases.base;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.core.module.CachedModule;

/**
 * Cases kept in the table getCaseName() names. Cases applied as pending are handed out by
 * getPendingTopicCases; a store that is not persistent hands each of them out once.
 */
public abstract class TopicCaseStore extends CachedModule implements DatabaseMigration {

    /**
     * The resource state stored with a case of the topic.
     */
    public abstract CompletionState matchTopic(String topicId, JsonObject topicSpec);

    public abstract boolean isPersistent();

    /**
     * The table name.
     */
    public abstract String getCaseName();

    private CaseTable table() {
        // Builds a new CaseTable on each call; it holds only names and looks up its helper when
        // used.
        return new CaseTable(context, this, getName(), getCaseName());
    }

    protected void archiveTopicIds(List<String> topicIds) {
        for (String topicId : topicIds) {
            // Cache entries are removed first, so later reads fall through to the table.
            removeFromCache(topicId);
        }
        table().delete(topicIds);
    }

    protected void applyPendingEvents(List<TopicCase> topicCases) {
        List<TopicCase> cases = new ArrayList<>();
        for (TopicCase topicCase : topicCases) {
            removeFromCache(topicCase.getTopicId());
            // Each case is stored with the state matchTopic gives for its topic and config,
            // replacing the state it came with.
            cases.add(new TopicCaseBuilder(topicCase)
                    .setResourceStatus(matchTopic(topicCase.getTopicId(), topicCase.getConfig()))
                    .build());
        }
        table().save(cases, true);
    }

    public List<TopicCase> getPendingTopicCases() {
        CaseTable table = table();
        // Rows are read before the flag is cleared, so a non-persistent store returns them this
        // once and an empty list on the next call, unless new cases are applied in between.
        List<TopicCase> cases = table.query("PENDING = 1", null);
        if (!isPersistent()) {
            table.clearPending();
        }
        return cases;
    }

    public TopicCase getTopicCase(String topicId) {
        TopicCase topicCase = (TopicCase) getCache(topicId);
        if (topicCase == null) {
            topicCase = table().get(topicId);
            // A table read fills the cache for later calls.
            putCache(topicId, topicCase);
        }
        return topicCase;
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        // Both creation and upgrade only make sure the table exists; existing columns are not
        // changed.
        CaseTable.create(db, getCaseName());
    }

    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        CaseTable.create(db, getCaseName());
    }
}
