package net.vallara.autopilot.core.module.component.common.foreground;

import net.vallara.autopilot.core.module.CachedModule;

/**
 * Local module registered in the local table.
 */
public abstract class ForegroundTask extends CachedModule {
}
