package net.vallara.autopilot.core.framework.data.model.topiccase;

/**
 * Resource state of a topic case, as TopicResourceUtils.getResourceStatus reports it.
 */
public enum CompletionState {
    /**
     * Every downloadable resource of the case has a local file.
     */
    COMPLETE,
    /**
     * Some downloadable resource has no local file yet.
     */
    NOT_COMPLETE,
    /**
     * The case has no downloadable resource.
     */
    NOT_INCLUDE
}
