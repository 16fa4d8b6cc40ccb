package net.vallara.autopilot.core.module.component.common.foreground;

/**
 * Registered module with no reader in the tree.
 */
public final class ForegroundTaskImpl extends ForegroundTask {
}
