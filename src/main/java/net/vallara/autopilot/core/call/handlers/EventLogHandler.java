/*
 * Takes an event for one account and passes it to that account's EventLogComponent. The bundle
 * names the account and holds a parcelled AutopilotEvent. The call returns null every time,
 * whether the event was logged or dropped because the bundle, registry, event or component was
 * missing.
 */
package net.vallara.autopilot.core.call.handlers;

import android.content.Context;
import android.os.Bundle;

import net.vallara.autopilot.core.module.AccountManager;
import net.vallara.autopilot.core.module.ModuleName;
import net.vallara.autopilot.core.module.ModuleRegistry;
import net.vallara.autopilot.core.call.CallHandler;
import net.vallara.autopilot.core.call.CallHandlerFactory;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;

public class EventLogHandler extends CallHandlerFactory<CallHandler> {

    @Override
    public CallHandler createHandler(final Context context, final AccountManager accountManager) {
        return new CallHandler(context, accountManager) {

            @Override
            public Bundle handle(Bundle bundle) {
                if (bundle != null) {
                    // This must be set before the first read, because a Bundle unparcels all its
                    // entries together on first access. Without this class loader, getParcelable
                    // below could not rebuild the AutopilotEvent.
                    bundle.setClassLoader(AutopilotEvent.class.getClassLoader());
                    String accountId = bundle.getString("EXTRA_KEY_ACCOUNT_ID");
                    ModuleRegistry registry = getAccountManager().getRegistry(ModuleName.forName(accountId));
                    if (registry == null) {
                        return null;
                    }

                    AutopilotEvent event = bundle.getParcelable("EXTRA_KEY_EVENT");
                    if (event == null) {
                        return null;
                    }

                    EventLogComponent component = registry.getComponent(EventLogComponent.class);
                    // A registry without an event log drops the event without any report.
                    if (component != null) {
                        component.logEvent(event);
                    }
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
