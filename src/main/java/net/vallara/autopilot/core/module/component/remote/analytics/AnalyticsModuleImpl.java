package net.vallara.autopilot.core.module.component.remote.analytics;

import net.vallara.autopilot.core.sync.config.RemoteConfig;

/**
 * Registered module with no reader in the tree; it takes config updates and keeps nothing.
 */
public final class AnalyticsModuleImpl extends AnalyticsModule {

    @Override
    public void onUpdate(RemoteConfig config) {
    }
}
