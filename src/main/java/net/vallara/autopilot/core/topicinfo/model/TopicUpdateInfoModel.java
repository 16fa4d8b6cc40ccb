/*
 * Abstract store of TopicUpdateInfo records keyed by topic id, built on a cached module that also
 * takes database migration hooks; implementations insert or replace, look up one record or all of
 * them, and delete by a list of ids.
 */
package net.vallara.autopilot.core.topicinfo.model;

import java.util.List;

import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.module.CachedModule;

public abstract class TopicUpdateInfoModel extends CachedModule implements DatabaseMigration {
    /**
     * 更新或插入
     *
     * @param list topicUpdateInfos
     */
    public abstract void updateTopicUpdateInfos(List<TopicUpdateInfo> list);

    /**
     * 获取
     */
    public abstract TopicUpdateInfo getTopicUpdateInfo(String topicId);

    public abstract List<TopicUpdateInfo> getAllTopicUpdateInfos();

    public abstract void deleteTopicUpdateInfos(List<String> topicId);
}
