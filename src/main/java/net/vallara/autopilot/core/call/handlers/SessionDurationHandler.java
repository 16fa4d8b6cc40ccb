/*
 * Forwards a session length in milliseconds from the call bundle to the default registry's
 * SessionTimerComponent, and returns null.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;

public class SessionDurationHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                // A null bundle or an absent key leaves this at 0, and a zero-length session is
                // still recorded.
                long millis = 0;
                if (bundle!=null && bundle.containsKey("EXTRA_KEY_SESSION_DURATION_IN_MILLIS")) {
                    millis = bundle.getLong("EXTRA_KEY_SESSION_DURATION_IN_MILLIS");
                }

                // Unlike the per-account handlers, this one always targets the default registry
                // and ignores any account id in the bundle.
                SessionTimerComponent component = getAccountManager().getDefaultRegistry().getComponent(SessionTimerComponent.class);
                if (component != null) {
                    component.recordSessionDuration(millis);
                }

                return null;
            }

            @Override
            public int getPriority() {
                return 1;
            }

            @Override
            public boolean isSynchronous() {
                return true;
            }
        };
    }
}
