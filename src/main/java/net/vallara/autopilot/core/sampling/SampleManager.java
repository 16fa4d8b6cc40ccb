/*
 * Service contract for deciding whether app events and per-topic events may be logged under
 * sampling, while listening for remote config updates.
 */
package net.vallara.autopilot.core.sampling;

import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

public abstract class SampleManager extends Service implements ConfigListener {
    public abstract boolean isEventAllowed(String eventName);
    public abstract boolean isTopicEventAllowed(String topicId, String eventName);
    public abstract boolean hasSampleConfig();
    public abstract boolean isDefaultAllowed();
}
