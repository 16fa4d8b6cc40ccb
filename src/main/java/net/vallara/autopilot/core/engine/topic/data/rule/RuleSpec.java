package net.vallara.autopilot.core.engine.topic.data.rule;

/**
 * Element type of RemoteConfig's rule specs. No member is read anywhere.
 */
public final class RuleSpec {
}
