/*
 * Abstract base for local lifetime topic cases, adding nothing to TopicCaseStore.
 */
package net.vallara.autopilot.core.topic.lifetime;

import net.vallara.autopilot.core.modules.topic.cases.base.TopicCaseStore;

public abstract class AbstractLocalLifeTopicCase extends TopicCaseStore {
}
