/*
 * Empty abstract Service subtype that LocalConfigModule extends.
 */
package net.vallara.autopilot.core.service.config.local.loader;

import net.vallara.autopilot.core.module.Service;

public abstract class LocalConfigBaseModule extends Service {
}
