/*
 * Builds the call handler that ends the current session: each created handler asks the account's
 * module registry for the SessionTimerComponent and, when one is registered, calls closeSession on
 * it. The handler ignores its input bundle, returns no result bundle and reports itself as
 * synchronous with priority 1.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;

public class SessionCloseHandler extends CallHandlerFactory<CallHandler> {
    @Override
    public CallHandler createHandler(Context context, AccountManager accountManager) {
        return new CallHandler(context, accountManager) {
            @Override
            public Bundle handle(Bundle bundle) {
                SessionTimerComponent sessionTimerComponent = getAccountManager().getModuleRegistry()
                        .getService(SessionTimerComponent.class);
                // A missing component is skipped silently, so the call still completes and returns
                // null.
                if (null != sessionTimerComponent) {
                    sessionTimerComponent.closeSession();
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
