/*
 * Four topic kinds; Topic itself uses TopicType2, not this enum.
 */
package net.vallara.autopilot.core.topic.sensitivity;

public enum TopicType {
    LIFE_TIME,
    ONE_DAY,
    ONE_TIME,
    RTOT_POPUP
}
