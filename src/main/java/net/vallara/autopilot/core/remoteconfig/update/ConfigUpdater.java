package net.vallara.autopilot.core.remoteconfig.update;

import java.util.Map;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;

/**
 * An interface that can update configuration values
 */
interface ConfigUpdater {

    /**
     * Apply an update received from the server
     * @param request : The request used for the update
     * @param overridingValues : The topic cases returned for the request, by topic id
     */
    void applyUpdate(ConfigRequest request, Map<String, TopicCase> overridingValues);
}
