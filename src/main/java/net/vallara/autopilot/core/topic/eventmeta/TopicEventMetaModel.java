/*
 * Contract for a cached module that looks up a topic's event metadata and reacts to remote config
 * updates.
 */
package net.vallara.autopilot.core.topic.eventmeta;

import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

public abstract class TopicEventMetaModel extends CachedModule implements ConfigListener {

    public abstract TopicEventMeta getTopicEventMeta(String topicId);
}
