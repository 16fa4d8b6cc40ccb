/*
 * Implements the local case store by handing each call to a CaseTable bound to the
 * LOCAL_TOPIC_CASE table. table() builds a fresh CaseTable for every call, so the class keeps no
 * state of its own. Reads use get and getCases. Writes use save with false, and the single-case
 * methods wrap their argument in a one-element list so they run through the same batch paths. Both
 * migrate overloads run the same CaseTable.create call.
 */
package net.vallara.autopilot.core.module.component.local.job;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.modules.topic.cases.base.CaseTable;

/**
 * Local case store over the LOCAL_TOPIC_CASE table.
 */
public final class BackgroundJobImpl extends BackgroundJob implements DatabaseMigration {
    private static final String TABLE_NAME = "LOCAL_TOPIC_CASE";

    /**
     * A new CaseTable is built from the module's context, the module itself and its name on every
     * call, so nothing is held between calls.
     */
    private CaseTable table() {
        return new CaseTable(context, this, getName(), TABLE_NAME);
    }

    @Override
    public TopicCase getCase(String topicId) {
        return table().get(topicId);
    }

    @Override
    public List<TopicCase> getCases(List<String> topicIds) {
        return table().getCases(topicIds);
    }

    @Override
    public void saveCases(List<TopicCase> topicCases) {
        table().save(topicCases, false);
    }

    @Override
    public void putCase(TopicCase topicCase) {
        table().save(Collections.singletonList(topicCase), false);
    }

    @Override
    public void removeCase(String topicId) {
        table().delete(Collections.singletonList(topicId));
    }

    @Override
    public void removeCases(List<String> topicIds) {
        table().delete(topicIds);
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        CaseTable.create(db, TABLE_NAME);
    }

    @Override
    public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade path runs the same create as a fresh install, and the two version numbers
        // are not consulted.
        CaseTable.create(db, TABLE_NAME);
    }
}
