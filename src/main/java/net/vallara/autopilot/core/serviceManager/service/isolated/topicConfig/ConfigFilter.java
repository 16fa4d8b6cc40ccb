package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;

/**
 * Filter configurations.
 */
public interface ConfigFilter {

    /**
     * Check if a specified configuration matches this filter.
     *
     * @param config Configuration to test.
     * @return True if configuration matches this filter, false if it does not.
     */
    boolean matches(TopicCase config);
}
