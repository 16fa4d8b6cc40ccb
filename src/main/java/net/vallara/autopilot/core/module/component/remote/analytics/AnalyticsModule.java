package net.vallara.autopilot.core.module.component.remote.analytics;

import net.vallara.autopilot.core.module.CachedModule;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

/**
 * Shared module registered in the remote table; LocalConfigModule hands it each RemoteConfig.
 */
public abstract class AnalyticsModule extends CachedModule implements ConfigListener {
}
