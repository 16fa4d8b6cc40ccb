package sdk.core.api;

/**
 * Status of a topic as returned by the provider's CALL_GET_TOPIC_STATUS.
 */
public interface TopicStatus {
}
