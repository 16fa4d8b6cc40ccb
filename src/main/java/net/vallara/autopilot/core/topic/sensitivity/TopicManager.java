/*
 * Contract for a cached topic module that also creates its database schema and reacts to remote
 * config. It looks up topics by id, by variation name or by TopicType2, or returns every topic.
 */
package net.vallara.autopilot.core.topic.sensitivity;

import java.util.List;

import net.vallara.autopilot.core.database.DatabaseMigration;
import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

public abstract class TopicManager extends CachedModule implements DatabaseMigration, ConfigListener {

    public abstract String getTopicIdForVariation(final String variationName);

    public abstract Topic getTopic(final String topicId);

    public abstract List<Topic> getAllTopics();

    public abstract List<Topic> getTopicsByType(TopicType2 type);
}
