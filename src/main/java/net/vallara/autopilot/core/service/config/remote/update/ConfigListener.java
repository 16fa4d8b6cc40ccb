package net.vallara.autopilot.core.service.config.remote.update;

import net.vallara.autopilot.core.sync.config.RemoteConfig;

/**
 * Receives each RemoteConfig built from the bundled config or from a fetch. A config carries only
 * the parts it changes; every other part is null.
 */
public interface ConfigListener {

    void onUpdate(RemoteConfig config);
}
