/*
 * Replies with the session end delay from the default registry's ConfigSettings, in milliseconds,
 * under EXTRA_GET_SESSION_END_DELAY. The input bundle is never read.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerProvider;

public class SessionEndDelayHandler implements CallHandlerProvider<CallHandler> {

  @Override
  public CallHandler provide(final Context context, final AccountManager accountManager) {
    return new CallHandler(context, accountManager) {

      @Override
      public Bundle handle(Bundle bundle) {
        // When ConfigSettings is absent, an empty Bundle comes back rather than null, so callers
        // must check for the key.
        Bundle result = new Bundle();
        // A setting of 30 comes back as 30000.
        ConfigSettings component = accountManager.getDefaultRegistry().getComponent(ConfigSettings.class);
        if (component != null) {
          // the setting is in seconds, the caller expects milliseconds
          result.putLong("EXTRA_GET_SESSION_END_DELAY", component.getSessionEndDelay() * 1000);
        }
        return result;
      }

      @Override
      public int getPriority() {
        return 0;
      }

      @Override
      public boolean isSynchronous() {
        return true;
      }
    };
  }

}
