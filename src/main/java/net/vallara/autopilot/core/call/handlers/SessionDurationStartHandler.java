/*
 * Builds the call handler that starts a session of a given length: the incoming bundle may carry
 * the duration in milliseconds, which is passed to the SessionTimerComponent found through the
 * account's module registry. Like the close and resume handlers, it returns null and reports
 * itself as synchronous with priority 1.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;

public class SessionDurationStartHandler extends CallHandlerFactory<CallHandler> {
    @Override
    public CallHandler createHandler(Context context, AccountManager accountManager) {
        return new CallHandler(context, accountManager) {
            @Override
            public Bundle handle(Bundle bundle) {
                // Stays 0 when the bundle is null or lacks the key; for example, a bundle holding
                // 30000 under the key starts a 30000 ms session, while an empty bundle starts one
                // with 0.
                long duration = 0;

                if (bundle != null && bundle.containsKey("EXTRA_KEY_SESSION_DURATION_IN_MILLIS")) {
                    duration = bundle.getLong("EXTRA_KEY_SESSION_DURATION_IN_MILLIS");
                }

                SessionTimerComponent sessionTimerComponent = getAccountManager().getModuleRegistry()
                        .getService(SessionTimerComponent.class);
                if (null != sessionTimerComponent) {
                    sessionTimerComponent.startSession(duration);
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
